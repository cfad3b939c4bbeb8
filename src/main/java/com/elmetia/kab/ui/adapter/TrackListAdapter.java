/*
 * Binds each row of a track cursor to a list item, filling an icon, the title, a display form of
 * the artist and a formatted duration. The row whose _data path matches the player's current item,
 * ignoring case, gets a different icon, but only while the player reports itself initialized. Both
 * controllers are read once from the application when the adapter is built and are then reused for
 * every row.
 */
package com.elmetia.kab.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.elmetia.kab.KabApplication;
import com.elmetia.kab.R;
import com.elmetia.kab.database.DBController;
import com.elmetia.kab.playback.PlayerController;
import com.elmetia.kab.util.Util;

/**
 * 歌曲列表的显示，正在播放的歌曲使用不同的图标。
 * PlayerController 和 DBController 从传入的 KabApplication 中获取。
 */
public class TrackListAdapter extends SimpleCursorAdapter {
	/**
	 * Used in bindView to tell which row is playing; the null check there keeps binding working if
	 * the application gives no player controller.
	 */
	private PlayerController mPlayerController = null;
	/**
	 * Turns the raw artist value from the cursor into the text shown in the row.
	 */
	private DBController mDBController = null;

	/**
	 * Besides the usual SimpleCursorAdapter arguments, takes the application only to fetch the two
	 * controllers.
	 */
	public TrackListAdapter(KabApplication application, Context context,
							int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		mPlayerController = application.getController().getPlayerController();
		mDBController = application.getController().getDBController();
	}

	@Override
	public void bindView(View view, Context context, Cursor cur) {
		super.bindView(view, context, cur);
		TextView tv = null;
		ImageView iv = null;
		String path = cur.getString(cur
				.getColumnIndexOrThrow("_data"));
		// The default icon is set before the playing check because list rows are recycled, so a
		// reused view would otherwise keep the playing icon from an earlier row.
		int iconResId = R.drawable.list_music;
		iv = (ImageView) view.findViewById(R.id.listicon1);

		// 设定item的图标
		iv.setImageResource(iconResId);
		// Each null check guards the next part, and all four conditions must hold before the
		// playing icon replaces the default.
		if (mPlayerController != null && path != null
				&& mPlayerController.getCurrentPlayingItem() != null
				&& path.equalsIgnoreCase(mPlayerController.getCurrentPlayingItem().mUrl)
				&& mPlayerController.isInitialized()) {
			iv.setImageResource(R.drawable.status_music);
		}
		// 设定歌曲的名字
		tv = (TextView) view.findViewById(R.id.text1);
		String title = cur.getString(cur
				.getColumnIndexOrThrow("title"));
		tv.setText(title);

		// 设定歌手名字
		tv = (TextView) view.findViewById(R.id.text2);
		String artist = cur.getString(cur
				.getColumnIndexOrThrow("artist"));
		// The display name comes from DBController, not straight from the cursor.
		artist = mDBController.getDisplayedArtistName(artist);
		tv.setText(artist);

		tv = (TextView) view.findViewById(R.id.text3);
		int dur = cur.getInt(cur
				.getColumnIndexOrThrow("duration"));
		// The raw integer from the duration column goes to Util.makeTimeString unchanged.
		tv.setText(Util.makeTimeString(dur));
	}
}
