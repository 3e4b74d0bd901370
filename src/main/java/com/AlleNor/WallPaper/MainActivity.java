/*
 * Reads the online_ganesh URLs into the static onlineGanesh list and shows one tile per entry in
 * the grid, loading each with Picasso. A tap starts GaneshFullImages with the tapped index as "id"
 * and the list's size as "length". The list is replaced on each onCreate, and both the adapter and
 * the click listener read it.
 */
package com.AlleNor.WallPaper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The launcher: a grid of every image of onlineGanesh, whose URLs come from the online_ganesh
 * string array. A tap opens GaneshFullImages at that image.
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * Public and static, so code outside this activity can read or change it after onCreate has
	 * filled it.
	 */
	public static ArrayList<String> onlineGanesh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		onlineGanesh = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.online_ganesh)));
		GridView grid = findViewById(R.id.grid);
		// Resource id 0 is passed because getView below builds its own ImageView and never
		// inflates a layout.
		grid.setAdapter(new ArrayAdapter<String>(this, 0, onlineGanesh) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView = (ImageView) convertView;
				// A recycled tile is reused as it is; only a new tile gets the full width and a
				// fixed height of 400 pixels.
				if (imageView == null) {
					imageView = new ImageView(MainActivity.this);
					imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, 400));
				}
				// fit() sizes the download to the tile, and centerCrop fills it without
				// distortion; place_holder2 shows until the image arrives.
				Picasso.with(MainActivity.this).load(getItem(position)).fit().centerCrop().
				placeholder(R.drawable.place_holder2).into(imageView);
				return imageView;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(MainActivity.this, GaneshFullImages.class);
				i.putExtra("id", position);
				// The size is read at tap time, so it matches whatever the list holds then.
				i.putExtra("length", onlineGanesh.size());
				startActivity(i);
			}
		});
	}
}
