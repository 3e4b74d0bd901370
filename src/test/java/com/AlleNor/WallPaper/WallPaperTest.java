/*
 * Runs the app under Robolectric against a local HttpServer that is started once for the class and
 * records every path asked of it. Most tests go through open, which creates MainActivity, refills
 * onlineGanesh with server URLs, taps a tile and builds GaneshFullImages from the intent that tap
 * started. waitFor then idles the main looper while background work finishes, and assertions read
 * toasts, started intents, content resolver statements and the downloaded file. FileProvider's
 * cache is cleared before each test, so content uris resolve against that test's folders.
 */
package com.AlleNor.WallPaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The jobs of the app, with images served by an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WallPaperTest {
	/**
	 * Bytes served for every found path except /text; save compares the saved file with them byte
	 * for byte.
	 */
	static byte[] jpeg;
	static String server;
	/**
	 * Written from server threads and read on the test thread. Nothing here clears it, so each
	 * test asks for paths that no other test uses.
	 */
	static final List<String> requested = new CopyOnWriteArrayList<>();

	/** Serves the same real JPEG for every path, text that is no image under /text, and 404 under /missing. */
	@BeforeClass
	public static void serve() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 64 by 48 RGB picture is enough to give a decodable JPEG.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
		jpeg = out.toByteArray();
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requested.add(path);
			// Matched by prefix: /missing0 gets a 404, and /text0 gets a 200 with a text body.
			boolean found = !path.startsWith("/missing");
			byte[] body = path.startsWith("/text") ? "not an image".getBytes() : jpeg;
			// A length of -1 means no body, which is why nothing is written for a 404.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		http.start();
		// getAddress gives the port that was actually bound.
		server = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** FileProvider keeps its roots for the whole process, while Robolectric gives each test new folders. */
	@Before
	public void forgetFileProviderRoots() throws Exception {
		// The private static map is cleared, so the next call builds its roots again from the
		// current test's folders.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Idles the main looper until done holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 50 ms each. Idling runs the work posted to the main thread, and
		// sleeping gives background threads time. The assert below fails the test on timeout.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Starts the launcher with its images at these paths of the server, and taps image id. */
	static GaneshFullImages open(int id, String... paths) {
		// Only create runs, which fills onlineGanesh from resources. The list is then cleared and
		// refilled, so the "length" extra equals the number of paths.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		MainActivity.onlineGanesh.clear();
		for (String path : paths) {
			MainActivity.onlineGanesh.add(server + path);
		}
		((GridView) main.findViewById(R.id.grid)).performItemClick(null, id, id);
		Intent viewer = shadowOf(main).getNextStartedActivity();
		shadowOf(main).clearNextStartedActivities();
		// setup runs create, start, postCreate, resume and visible, so the viewer is fully started
		// and begins its download.
		return Robolectric.buildActivity(GaneshFullImages.class, viewer).setup().get();
	}

	/** Asserts that uri, handed on by intent, is a content uri that the receiver may read, and that it reads as file. */
	static void assertReadable(Intent intent, Uri uri, File file) throws Exception {
		assertEquals("content", uri.getScheme());
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading the uri through the app's resolver shows that the FileProvider uri maps to the
		// same bytes as file.
		assertArrayEquals(Files.readAllBytes(file.toPath()), RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).readAllBytes());
	}

	/**
	 * A down, one move halfway and an up within 20 ms make a quick swipe; for example, 400 to 300
	 * in x is 100 pixels to the left.
	 */
	static void fling(GaneshFullImages activity, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void browse() throws Exception {
		// Checks that the manifest names MainActivity as the launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.AlleNor.WallPaper");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).create();
		String[] urls = controller.get().getResources().getStringArray(R.array.online_ganesh);
		// Only create has run, so the list holds exactly the resource URLs.
		assertEquals(Arrays.asList(urls), MainActivity.onlineGanesh);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < urls.length; i++) {
			// Entries are replaced in place before the grid is shown, so its tiles ask the server
			// for /grid0, /grid1 and so on.
			MainActivity.onlineGanesh.set(i, server + "grid" + i);
			shown.add("/grid" + i);
		}
		controller.start().resume().visible();
		waitFor(() -> requested.containsAll(shown));
		GridView grid = controller.get().findViewById(R.id.grid);
		assertEquals(urls.length, grid.getCount());
		// Tapping the second tile must send id 1 and the full array size as length.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent viewer = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(GaneshFullImages.class.getName(), viewer.getComponent().getClassName());
		assertEquals(1, viewer.getIntExtra("id", -1));
		assertEquals(urls.length, viewer.getIntExtra("length", -1));
	}

	@Test
	public void view() throws Exception {
		GaneshFullImages activity = open(1, "view0", "view1");
		ImageView image = activity.imageView;
		// Just after setup the placeholder is showing, so the download has not yet replaced it.
		assertEquals(R.drawable.place_holder2, shadowOf(image.getDrawable()).getCreatedFromResId());
		waitFor(() -> requested.contains("/view1") && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.place_holder2);
		// Only the tapped image is fetched, not its neighbour.
		assertFalse(requested.contains("/view0"));
	}

	@Test
	public void swipe() throws Exception {
		GaneshFullImages activity = open(1, "swipe0", "swipe1", "swipe2");
		// A 100-pixel left swipe from index 1 moves to 2; a second one at the last index stays at
		// 2.
		fling(activity, 400, 300, 300, 300);
		assertEquals(2, activity.position);
		waitFor(() -> requested.contains("/swipe2"));
		fling(activity, 400, 300, 300, 300);
		assertEquals(2, activity.position);
		// Two right swipes go back to 0, and a third stays at 0.
		fling(activity, 300, 300, 400, 300);
		fling(activity, 300, 300, 400, 300);
		assertEquals(0, activity.position);
		fling(activity, 300, 300, 400, 300);
		assertEquals(0, activity.position);
		// A swipe of 250 pixels down and only 100 pixels left does not change the position.
		fling(activity, 400, 100, 300, 350);
		assertEquals(0, activity.position);
	}

	@Test
	public void save() throws Exception {
		GaneshFullImages activity = open(0, "save0");
		// Called with null where a tapped view would be passed.
		activity.save1(null);
		waitFor(() -> ShadowToast.showedToast("Image Saved"));
		assertArrayEquals(jpeg, Files.readAllBytes(activity.file.toPath()));
		ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		// The insert puts the picture under DCIM, and the later update clears IS_PENDING to
		// publish it.
		assertEquals("DCIM/God Wallpaper", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
		assertEquals(Boolean.FALSE, resolver.getUpdateStatements().get(0).getContentValues().getAsBoolean(MediaStore.MediaColumns.IS_PENDING));
	}

	@Test
	public void setAsWallpaper() throws Exception {
		GaneshFullImages activity = open(0, "wallpaper0");
		activity.setWallPaper(null);
		// The chooser starts only after the download ends, so the looper must be idled until it
		// appears.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(200, chooser.requestCode);
		assertEquals("Set As", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
		Intent attach = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		// The ATTACH_DATA intent wrapped in the chooser must carry a readable content uri for the
		// downloaded file.
		assertReadable(attach, attach.getData(), activity.file);
		assertEquals("image/jpg", attach.getType());
		// ImageIO can decode the file, so the download was kept as a real image.
		assertNotNull(ImageIO.read(activity.file));
	}

	@Test
	public void share() throws Exception {
		GaneshFullImages activity = open(0, "share0");
		activity.share1(null);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The stream extra must be a readable content uri for the same file that was downloaded.
		assertReadable(send, send.getParcelableExtra(Intent.EXTRA_STREAM), activity.file);
	}

	@Test
	public void optionsMenu() {
		GaneshFullImages activity = open(0, "menu0");
		// Disclaimer shows a dialog, while privacy and allapps each start a VIEW intent for a
		// fixed web page.
		shadowOf(activity).clickMenuItem(R.id.disclaimer);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("All Pictures used"));
		assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		shadowOf(activity).clickMenuItem(R.id.privacy);
		Intent privacy = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals("http://www.wallpaper-app.example/2016/12/privacy-policy-op.html", privacy.getDataString());
		shadowOf(activity).clickMenuItem(R.id.allapps);
		assertEquals("https://play.google.com/store/apps/developer?id=SampleDeveloper&hl=en", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void failedDownload() throws Exception {
		// A download that is no image is kept as it came, and not handed on. Robolectric's decoder
		// refuses it only when told to, as a device would.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		GaneshFullImages text = open(0, "text0");
		text.setWallPaper(null);
		// The request count falling back to 0 marks the attempt as finished; the toast and the
		// missing chooser show that it failed.
		waitFor(() -> text.wallpaperRequested == 0);
		assertEquals("Not Successful", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(text).peekNextStartedActivityForResult());
		assertEquals("not an image", new String(Files.readAllBytes(text.file.toPath())));
		// A 404 makes both save and share fail, each count returning to 0, and the activity stays
		// open.
		GaneshFullImages activity = open(0, "missing0");
		activity.save1(null);
		waitFor(() -> activity.saveRequested == 0);
		assertEquals("Not Successful", ShadowToast.getTextOfLatestToast());
		activity.share1(null);
		waitFor(() -> activity.shareRequested == 0);
		assertNull(shadowOf(activity).peekNextStartedActivity());
		assertFalse(activity.isFinishing());
	}
}
