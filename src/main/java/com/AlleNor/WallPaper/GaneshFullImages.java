/*
 * Full-screen viewer for one image of MainActivity.onlineGanesh, chosen by the "id" extra, where a
 * horizontal fling moves to the neighbouring image. Each button tap sets one request flag and
 * starts DownloadFileFromURL for the current image. The background step writes the image to the
 * shared `file` field. onPostExecute then reads the flags to save it to the gallery, offer it as a
 * wallpaper, or share it, and resets each flag it handles. The fields file, filename and dir1 are
 * shared by the download, onPostExecute and galleryAddPic, so the download must set `file` before
 * the others use it.
 */
package com.AlleNor.WallPaper;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class GaneshFullImages extends AppCompatActivity {
	Animation animAlpha;
	ImageView imageView;
	ImageView adsImages;
	private GestureDetector gestureDetector;
	private static final int SWIPE_MAX_OFF_PATH = 200;
	/**
	 * Handles flings. Its return value reaches dispatchTouchEvent through the GestureDetector, so
	 * returning true consumes that touch and returning false lets it pass on to the views.
	 */
	private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// A fling that moves more than 200 px vertically is consumed and changes nothing, so a
			// mostly vertical swipe never changes the image.
			if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
			{
				return true;
			}
			// A leftward fling of more than 70 px shows the next image. For example, a start x of
			// 300 and an end x of 200 qualifies because 300 > 200 + 70. At index max-1 the fling
			// is consumed and the index stays put.
			if(e1.getX() > (e2.getX() + 70))
			{
				if(position==max-1)
				{
					return true;
				}
				position++;
				Picasso.with(getApplicationContext()).load(MainActivity.onlineGanesh.get(position).toString()).fit().
				placeholder(R.drawable.place_holder2).into(imageView);
				return false;
			}
			// A rightward fling of more than 70 px shows the previous image. At index 0 nothing
			// changes.
			if (e2.getX() > (e1.getX() + 70)) {
				if (position == 0) {
					return true;
				}
				position--;
				Picasso.with(getApplicationContext()).load(MainActivity.onlineGanesh.get(position).toString()).fit().
				placeholder(R.drawable.place_holder2).into(imageView);
				return false;
			}
			return false;
		}
	}
	/**
	 * Index of the shown image in MainActivity.onlineGanesh; the fling checks keep it within 0 to
	 * max-1.
	 */
	int position;
	int max;
	int height, width;
	public DisplayMetrics metrics = new DisplayMetrics();
    String filename;
    File file;
    File dir1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to be called before any content is set, which is why these
		// window calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		setContentView(R.layout.activity_online_love_full_images);
		animAlpha = AnimationUtils.loadAnimation(this,R.anim.anim_alpha);
		Intent i=getIntent();
		// Both "id" and "length" extras are required; if the intent has no extras, getExtras()
		// returns null and this line throws.
		position=i.getExtras().getInt("id");
		getSupportActionBar().hide();
		max=i.getExtras().getInt("length");
		imageView=findViewById(R.id.full_image_view);
		Picasso.with(this).load(MainActivity.onlineGanesh.get(position).toString()).fit().
		placeholder(R.drawable.place_holder2).into(imageView);
		name=MainActivity.onlineGanesh.get(position).toString();
		// Keeps the last path segment together with its leading slash, so ".../img/a.jpg" gives
		// "/a.jpg". A URL with no slash makes lastIndexOf return -1, and substring then throws.
		name=name.substring(name.lastIndexOf("/"));
		gestureDetector = new GestureDetector(new SwipeDetector());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The disclaimer case breaks out of the switch and still reaches
		// super.onOptionsItemSelected, while the two browser cases return true.
		switch (item.getItemId()) {
		case R.id.disclaimer:
			DialogOpen();
			break;
		case R.id.privacy:
			Intent browserintent = new Intent(
					Intent.ACTION_VIEW, Uri
					.parse("http://www.wallpaper-app.example/2016/12/privacy-policy-op.html"));
			startActivity(browserintent);
			return true;
		case R.id.allapps:
			Intent browserintent1 = new Intent(
					Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/store/apps/developer?id=SampleDeveloper&hl=en"));
			startActivity(browserintent1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	public void DialogOpen() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("All Pictures used in this Application have been taken from the Internet."
				+ " If any company,person has copyright to any particular picture and wants it "
				+ "to be removed from the App, Please mail us at support@mail.example with the specific Picture. We will instantly comply.");
		// The listener is empty; a click only closes the dialog.
		alert.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
			}
		});
		alert.create().show();
	}
	/**
	 * A value of 1 marks a pending request. Each is set by share1, save1 or setWallPaper and reset
	 * to 0 in onPostExecute, and every download task reads the same three fields.
	 */
	int shareRequested,saveRequested,wallpaperRequested;
	Display display;
	public void share1(View view)
	{
		shareRequested=1;
		// Each tap starts a new download with a new timestamped file name. The View argument is
		// not used.
		new DownloadFileFromURL().execute(MainActivity.onlineGanesh.get(position).toString());
	}
	public void save1(View view)
	{
		saveRequested=1;
		new DownloadFileFromURL().execute(MainActivity.onlineGanesh.get(position).toString());
	}
	public void setWallPaper(View view)
	{
		wallpaperRequested=1;
		new DownloadFileFromURL().execute(MainActivity.onlineGanesh.get(position).toString());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// Every touch goes to the detector first. Only the events it consumes, such as a vertical
		// fling or a fling at either end of the list, are withheld from the views.
		if(gestureDetector != null && gestureDetector.onTouchEvent(event)){
			return true;
		}else{
			//This will handle other touch events such as onCheckedChanged() et-cetera
			return super.dispatchTouchEvent(event);
		}
	}

	MotionEvent lastTouchEvent;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Keeps the latest event that reached the activity itself, meaning one that no view
		// consumed.
		this.lastTouchEvent = event;

		return gestureDetector.onTouchEvent(event);


	}
	Bitmap bmap,mBitmap;
	/**
	 * Downloads one URL off the UI thread into `file`. doInBackground returns the URL on success
	 * and null on any exception; onPostExecute treats null as failure.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			try {
				// Before Android Q the file goes in the public Pictures area and its parent
				// folders are created. From Q on it goes in this app's external files area.
				dir1 = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS + "/God Wallpapers");
				filename = "share_image_" + System.currentTimeMillis() + ".jpg";
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
					file = new File(getApplicationContext().getExternalFilesDir(
							Environment.DIRECTORY_PICTURES + "God Wallpaper" ),filename);
				}
				else{
					file = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES + "/God Wallpaper"),
							"share_image_" + System.currentTimeMillis() + ".jpg");
					file.getParentFile().mkdirs();
				}
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				// this will be useful so that you can show a tipical 0-100%
				// progress bar
				int lenghtOfFile = conection.getContentLength();
				// download the file
				InputStream input = conection.getInputStream();
				new SingleMediaScanner(getApplicationContext(),dir1);
				dir1.mkdirs();
				new SingleMediaScanner(getApplicationContext(),dir1);
				galleryAddPic();
				imageName = name;
				galleryAddPic();
				Log.e("TAG", imageName);
				OutputStream output = new FileOutputStream(file);
				byte data[] = new byte[1024];
				long total = 0;
				try {
					// Copies the body in 1 KB chunks until read returns -1; total counts the bytes
					// written so far.
					while ((count = input.read(data)) != -1) {
						total += count;
						// publishing the progress....
						publishProgress(""+(int)((total*100)/lenghtOfFile));
						output.write(data, 0, count);
					}
					// flushing output
					output.flush();
				} finally {
					// closing streams, also after a read or write error
					output.close();
					input.close();
				}
				// A non-null result is the success signal that onPostExecute checks.
				return f_url[0];
			} catch (Exception e) {
				// Toasts must be shown from the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),"Not Successful", Toast.LENGTH_SHORT).show();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			// onPostExecute runs on the UI thread, so the Toasts and startActivity calls below can
			// be made directly.
			// file_url is null when the download failed and "Not Successful" was shown. Then the
			// requests are dropped, and nothing is saved, set or shared.
			if(file_url==null)
			{
				saveRequested=0;
				wallpaperRequested=0;
				shareRequested=0;
				return;
			}
			// Saving copies the downloaded bytes into the gallery again through galleryAddPic
			// before the toast.
			if(saveRequested==1)
			{
				galleryAddPic();
				Toast.makeText(getApplicationContext(),"Image Saved", Toast.LENGTH_SHORT).show();
				saveRequested=0;
			}
        	new SingleMediaScanner(getApplicationContext(),dir1);
			// decodeFile returns null if the file cannot be decoded, for example when the server
			// sent no image. Then the file is kept as it came, and is neither set nor shared.
			Bitmap newBit = BitmapFactory.decodeFile(file.toString());
			if(newBit==null && (wallpaperRequested==1 || shareRequested==1))
			{
				Toast.makeText(getApplicationContext(),"Not Successful", Toast.LENGTH_SHORT).show();
				wallpaperRequested=0;
				shareRequested=0;
			}
			if(wallpaperRequested==1)
			{
				// A content uri from the FileProvider, with read permission granted, lets the
				// receiving app read the file, which may sit in this app's private folder.
				Uri uri=FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
				Intent setWallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
				setWallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					// Overwrites the file with the decoded bitmap re-encoded as JPEG at quality
					// 60, then adds that version to the gallery. Any exception here is ignored and
					// the chooser still opens.
					FileOutputStream out = new FileOutputStream(file);
					newBit.compress(Bitmap.CompressFormat.JPEG, 60, out);
					out.close();
					galleryAddPic();

				}
				catch (Exception e2)
				{

				}
				setWallpaperIntent.setDataAndType(uri, "image/jpg");
				setWallpaperIntent.putExtra("mimeType", "image/jpg");
				// The chooser is opened with request code 200.
				startActivityForResult(Intent.createChooser(setWallpaperIntent, "Set As"),
						200);
				wallpaperRequested=0;
			}
			if(shareRequested==1)
			{
				Intent shareIntent=new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				try {
					FileOutputStream out = new FileOutputStream(file);
					newBit.compress(Bitmap.CompressFormat.JPEG, 60, out);
					galleryAddPic();
					out.close();
				}
				catch (Exception e2)
				{

				}
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The shared content uri points at the same file that was just re-encoded above.
				shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file));
				startActivity(Intent.createChooser(shareIntent, "Share via"));
				shareRequested=0;
			}

		}

	}
	String name,imageName;
	/**
	 * From Android Q on, this inserts a new MediaStore image row under DCIM, copies the bytes of
	 * `file` into it, and then either publishes or deletes the row. Because every call inserts a
	 * new row, each call can add another gallery entry. Before Q it only asks the media scanner to
	 * index `file`.
	 */
	private void galleryAddPic() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, filename);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
		// DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so 5000 ms is stored as
		// 5 in DATE_ADDED.
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/God Wallpaper");
			values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
			// IS_PENDING hides the new entry from other apps until its bytes are written. It is
			// cleared only after a successful copy; after a failed one the entry is deleted.
			values.put(MediaStore.MediaColumns.IS_PENDING, true);
			Uri uri = getApplicationContext().getContentResolver().insert(collection, values);
			// If insert returns null, nothing is copied and the method ends quietly.
			if (uri != null) {
				try {
					OutputStream outputStream = getApplicationContext().getContentResolver().openOutputStream(uri);
					if (WriteFileToStream(file, outputStream)) {
						values.put(MediaStore.MediaColumns.IS_PENDING, false);
						getApplicationContext().getContentResolver().update(uri,values, null, null);
					}
					else {
						// A failed copy deletes the pending row, so no empty entry stays in the
						// gallery.
						getApplicationContext().getContentResolver().delete(uri, null, null);
					}
				} catch (Exception e) {
					Log.e("Unity", "Exception:", e);
					getApplicationContext().getContentResolver().delete(uri, null, null);
				}
			}
		}
		else{
			// Before Q, a scan broadcast with a file uri lets the media scanner pick up the file
			// in the public Pictures folder.
			Intent mediaScanIntent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri=Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			getApplicationContext().sendBroadcast(mediaScanIntent);
		}
	}
	/**
	 * Copies the whole of fromFile to toStream in 1 KB chunks and returns true only if reading
	 * reached the end without an exception. A missing file or a write error is logged and gives
	 * false. toStream is closed in every case, so the caller must not use it afterwards.
	 */
	private static boolean WriteFileToStream(File fromFile, OutputStream toStream) {
		boolean success = false;
		try {
			InputStream input = new FileInputStream(fromFile);
			try {
				byte[] bytesArray = new byte[1024];
				int len;
				// For a non-empty buffer, FileInputStream.read returns -1 at the end of the file,
				// so the test "> 0" ends the loop there.
				while((len = input.read(bytesArray)) > 0) {
					toStream.write(bytesArray, 0, len);
				}
				success = true;
			} finally {
				try {
					input.close();
				} catch (Exception e2) {
					Log.e("Unity", "Exception:", e2);
				}
			}
		} catch (Exception e) {
			Log.e("Unity", "Exception:", e);
		} finally {
			try {
				toStream.close();
			} catch (Exception e2) {
				Log.e("Unity", "Exception:", e2);
			}
		}
		return success;
	}
}
