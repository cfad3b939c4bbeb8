/*
 * Lists the .mp3 files in one album folder and starts playback of the chosen one. onCreate reads
 * the album title and folder from the intent extras and starts PageTask, which asks the server how
 * many tracks the album has. refreshPageUI rescans the folder through GetFiles and sets the player
 * button's icon according to whether the server has more tracks than the folder. GetFiles also
 * hands the matching database songs to the PlayerController as the now-playing list. The sort
 * order comes from an integer in the "user_info" preferences, which the options menu writes and
 * ComparatorBy reads on every comparison through the static mcontext.
 */
package com.elmetia.kab.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.elmetia.kab.Controller;
import com.elmetia.kab.KabApplication;
import com.elmetia.kab.R;
import com.elmetia.kab.database.DBController;
import com.elmetia.kab.database.Song;
import com.elmetia.kab.playback.PlayerController;
import com.elmetia.kab.ui.widgets.DialogUtil;
import com.elmetia.kab.ui.widgets.ListviewTopLayout;
import com.elmetia.kab.util.MyLogger;
import com.elmetia.kab.util.Utt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public class SongListActivity extends AnimationListActivity {
	private static final MyLogger logger = MyLogger.getLogger("SongList");
	/**
	 * Application context kept in a static field so the static preference helpers and ComparatorBy
	 * can reach the preferences.
	 */
	public static Context mcontext;// 上下文
	private ListviewTopLayout mSkipControl = null;
	private ImageButton mMainMenu = null;
	private ImageButton mPlayer = null;
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(
			2);
	private Controller mController = null;
	private DBController mDBController = null;
	private PlayerController mPlayerController = null;
	public int client_size;
	public int server_size;
	SimpleAdapter adapter = null;
	/**
	 * Album folder path ending in "/", passed in by SongDirActivity; file names are appended to it
	 * directly.
	 */
	public String mpath;
	public String line;

	public String title;
	public int category;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.listview_layout);
		// ReadSharedInt, WriteSharedInt and ComparatorBy all read this static field, so it must be
		// set before the first GetFiles.
		mcontext = getApplicationContext();
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();

		title = bundle.getString("title");
		mpath = bundle.getString("mpath");
		line = bundle.getString("line");
		category = bundle.getInt("category");

		mController = ((KabApplication) getApplication()).getController();
		mPlayerController = mController.getPlayerController();
		mDBController = mController.getDBController();

		mSkipControl = (ListviewTopLayout) this
				.findViewById(R.id.skipcontrollorrelativelatout);
		mSkipControl.setSkipInfo(title);
		mMainMenu = mSkipControl.mMainMenu;
		mPlayer = mSkipControl.mPlayer;
		mPlayer.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// When the server reports more tracks than are on the card, the button opens
				// UpdateListShowActivity for this album; otherwise it opens playback with a
				// slide-down animation.
				if (server_size > client_size) {
					Intent intent = new Intent();
					Bundle myBund = new Bundle();

					myBund.putString("title", title);
					myBund.putString("mpath", mpath);

					intent.putExtras(myBund);
					intent.setClass(SongListActivity.this,
							UpdateListShowActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(SongListActivity.this,
							PlaybackActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.back_slide_in_down,
							R.anim.back_slide_out_down);
				}

			}
		});
		mMainMenu.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SongListActivity.this.finish();

			}
		});
		String[] from = new String[] { "icon", "title" };
		int[] to = new int[] { R.id.listicon1, R.id.text1 };
		try {
			PageTask task = new PageTask(this);
			// The album title is appended to the query URL-encoded.
			task.execute(URL_AUDIONUM + Uri.encode(title));
		} catch (Exception e) {
		}

		// The adapter shares the list that refreshPageUI clears and GetFiles refills.
		adapter = new SimpleAdapter(this, list, R.layout.row_list_2, from, to);
		setListAdapter(adapter);

	}

	public SongListActivity() {
		super();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String wosong = list.get(position).get("title").toString();
		// Rows show names without ".mp3", so the extension is added back to find the file: row
		// "ch1" in folder "/x/" gives "/x/ch1.mp3".
		String wopath = mpath + wosong + ".mp3";
		logger.d("wopath ===" + wopath);
		Song song = mDBController.getSongByPath(wopath);
		// A file with no database entry is not played and only an error dialog is shown.
		if (song == null) {
			DialogUtil.show1BtnDialogWithIconTitleMsg(
					SongListActivity.this,
					R.drawable.dialog_notice,
					SongListActivity.this.getText(R.string.title_error_common),
					this.getText(R.string.can_not_play_complete_list_activity),
					DialogUtil.defaultDismissListener);

		} else {
			// A song already in the now-playing list is opened at its index; otherwise it is added
			// first and opened at the index add2NowPlayingList returns.
			int nowsong = mPlayerController.checkSongInNowPlayingList(song);
			if (nowsong > -1) {
				mPlayerController.open(nowsong);
			} else {
				mPlayerController
						.open(mPlayerController.add2NowPlayingList(song));
			}
			Intent intent = new Intent(SongListActivity.this,
					PlaybackActivity.class);
			intent.putExtra("judg", "judg");
			startActivity(intent);

		}

	}

	static final String URL_AUDIONUM = "http://www.audiobooks.example/android/contentNum.action?name=";

	class PageTask extends AsyncTask<String, Integer, String> {
		public PageTask(Context context) {

		}

		protected void onPreExecute() {

		}

		/**
		 * Returns the raw body of the track count request, or null when Utt.getWeb throws either
		 * exception.
		 */
		protected String doInBackground(String... params) {
			String url = params[0];
			logger.d(url);
			String response = null;

			try {
				response = Utt.getWeb(url);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(String result) {
			// A null reply, one longer than 10 characters, or one that is not a number once
			// trimmed, counts as zero.
			if (result != null && result.length() <= 10) {
				try {
					server_size = Integer.parseInt(result.trim());
				} catch (NumberFormatException e) {
					server_size = 0;
				}
			} else {
				server_size = 0;
			}

			// Rescans after the count arrives so the player button reflects the new server_size.
			refreshPageUI();
		}
	}

	public void handleDLEvent(Message msg) {
		// Only code 2021 rescans the folder; any other code, 2002 included, does nothing.
		if (msg.what != 2002) {
			switch (msg.what) {
			case 2021:
				refreshPageUI();
				break;
			}
		}

	}

	public void onPause() {

		super.onPause();

	}

	public void onResume() {

		super.onResume();
		this.refreshPageUI();
	}

	private void refreshPageUI() {

		// GetFiles only appends rows, so the list is cleared here first.
		list.clear();
		this.GetFiles(mpath, "mp3", true);

		adapter.notifyDataSetChanged();
		// Example: server_size 8 with 6 files shows the new-file icon; 6 or fewer shows the
		// playback icon.
		if (server_size > client_size) {
			mPlayer.setImageResource(R.drawable.nav_btn_newfile);
		} else {
			mPlayer.setImageResource(R.drawable.navi_playback_menu);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onOptionsMenuClosed(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.songlist_option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.name_asc:
			// Each menu item stores a sort mode from 0 to 3 under "asc", and the rescan sorts with
			// it at once.
			this.WriteSharedInt("asc", 0);
			this.refreshPageUI();
			break;
		case R.id.name_desc:
			this.WriteSharedInt("asc", 1);
			this.refreshPageUI();
			break;
		case R.id.time_asc:
			this.WriteSharedInt("asc", 2);
			this.refreshPageUI();
			break;
		case R.id.time_desc:
			this.WriteSharedInt("asc", 3);
			this.refreshPageUI();
			break;
		}
		return ret;
	}

	public static int ReadSharedInt(String key) {
		SharedPreferences user = mcontext.getSharedPreferences("user_info",
				MODE_PRIVATE);
		// A mode never written reads as 0, so names sort ascending by default.
		return user.getInt(key, 0);
	}

	public static void WriteSharedInt(String key, int val) {
		SharedPreferences user = mcontext.getSharedPreferences("user_info",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		editor.putInt(key, val);
		editor.commit();
	}

	public void GetFiles(String Path, String Extension, boolean IsIterative) // 搜索目录，扩展名，是否进入子文件夹
	{
		logger.v("GetFiles path =" + Path);
		// Collects one entry per listed file in the same order as the rows, handed to the
		// PlayerController as the new now-playing list.
		List<Song> listsong = new ArrayList<Song>();
		File[] files = new File(Path).listFiles();
		// A folder that is missing or unreadable lists as empty.
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files, new ComparatorBy());
		client_size = 0;
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isFile()) // 检查此路径名的文件是否是一个标准文件。
			{
				String ff = f.getName();
				// The check compares the name's end with "." + Extension and is case-sensitive,
				// so "a.MP3" is not listed.
				if (ff.endsWith("." + Extension)) { // 判断扩展名
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("icon", R.drawable.music);
					// The title is the name up to its last dot: "ch1.mp3" becomes "ch1".
					map.put("title", ff.substring(0, ff.lastIndexOf(".")));

					// getSongByPath is looked up with the same path form that onListItemClick
					// builds from mpath and the title.
					Song song = mDBController.getSongByPath(f.getPath());
					listsong.add(song);
					client_size = client_size + 1;

					list.add(map);
				}
			}

			// / 判断是文件还是文件夹
			else if (f.isDirectory()) // / 检查此路径名的文件是否是一个目录(文件夹)
			{
				if (f.getPath().indexOf("/.") == -1) // 忽略点文件（隐藏文件/文件夹）
				{
					// Subfolders whose path contains no "/." are passed to File.delete, which
					// removes a directory only when it is empty; folders with "/." in their path
					// are left alone.
					f.delete();
				}
			}
		}
		// Replaces the now-playing list on every rescan, so its order follows the current sort
		// mode.
		mPlayerController.setNowPlayingList(listsong);
	}

	static class ComparatorBy implements Comparator<File> {
		public int compare(File f1, File f2) {

			long diff;
			// The mode is read from preferences on each comparison: 0 name ascending, 1 name
			// descending, 2 oldest first, 3 newest first, any other value name ascending.
			switch (SongListActivity.ReadSharedInt("asc")) {
			case 0:
				diff = f1.getName().compareTo(f2.getName());
				break;
			case 1:
				diff = f2.getName().compareTo(f1.getName());
				break;
			case 2:
				diff = f1.lastModified() - f2.lastModified();
				break;
			case 3:
				diff = f2.lastModified() - f1.lastModified();
				break;
			default:
				diff = f1.getName().compareTo(f2.getName());
				break;
			}
			// The difference is reduced to its sign, so a large gap in modification times is never
			// cast down to an int.
			if (diff > 0)
				return 1;
			else if (diff == 0)
				return 0;

			return -1;
		}

		public boolean equals(Object obj) {
			return true;
		}
	}

}
