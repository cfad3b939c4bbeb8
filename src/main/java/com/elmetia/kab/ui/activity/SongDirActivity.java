/*
 * Shows one row per album folder under a local base folder and keeps those folders in step with
 * the server's album list. onCreate starts PageTask, which fetches the server's album count in the
 * background. When that count is larger than the number of local folders, initView sends a list
 * request through the HttpController and shows a progress dialog. handleMMHttpEvent matches the
 * reply to that request, and onHttpResponse creates one folder per album before refreshPageUI
 * rescans the base folder. onResume registers the HTTP listeners and onPause removes them,
 * cancelling any pending request. Tapping a row opens SongListActivity for that folder.
 */
package com.elmetia.kab.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.elmetia.kab.BindingContainer;
import com.elmetia.kab.Controller;
import com.elmetia.kab.GlobalSettingParameter;
import com.elmetia.kab.KabApplication;
import com.elmetia.kab.KabService;
import com.elmetia.kab.R;
import com.elmetia.kab.http.HttpController;
import com.elmetia.kab.http.HttpEventListener;
import com.elmetia.kab.http.HttpRequest;
import com.elmetia.kab.http.HttpRequestBuilder;
import com.elmetia.kab.http.HttpTask;
import com.elmetia.kab.http.item.SubCategory;
import com.elmetia.kab.ui.widgets.DialogUtil;
import com.elmetia.kab.ui.widgets.ListviewTopLayout;
import com.elmetia.kab.util.MyLogger;
import com.elmetia.kab.util.Utt;
import com.elmetia.kab.util.XMLParser;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public class SongDirActivity extends AnimationListActivity implements
		HttpEventListener {

	private static final MyLogger logger = MyLogger.getLogger("SongDir");

	private ListviewTopLayout mSkipControl = null;
	/**
	 * Rows backing the adapter, each a map with an "icon" drawable id and a "title" folder name;
	 * GetFiles rebuilds it in place so the adapter built on this same list sees the change.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(
			2);
	/**
	 * Base folder for all albums; each album folder is fpath + name + "/", and isWithinBaseDir
	 * measures against it.
	 */
	private String fpath = "";
	private Controller mController = null;
	/**
	 * Number of folders counted by the last GetFiles, compared against server_size to decide
	 * whether the list is fetched.
	 */
	public int client_size;
	public int server_size;
	SimpleAdapter adapter = null;

	public String line;
	public int category;
	/**
	 * The pending list request; replies are matched against its transaction id, and it is
	 * cancelled on pause or when the progress dialog is dismissed.
	 */
	private HttpTask mCurrentTask = null;
	private HttpController mHttpController = null;

	/**
	 * The dialog CancelPreviousReq dismisses: the progress dialog, or the SD card error dialog
	 * from refreshPageUI.
	 */
	private Dialog mCurrentDialog = null;

	/**
	 * {@inheritDoc}
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);

		setContentView(R.layout.listview_layout);
		KabService.startService(this, true);
		mController = ((KabApplication) getApplication()).getController();
		mHttpController = mController.getHttpController();

		mSkipControl = (ListviewTopLayout) this
				.findViewById(R.id.skipcontrollorrelativelatout);
		mSkipControl.mMainMenu.setVisibility(View.GONE);
		mSkipControl.mPlayer.setVisibility(View.GONE);

		mSkipControl.setSkipInfo("有声读物专辑");

		fpath = GlobalSettingParameter.LOCAL_BASE_STORE_SD_DIR;
		String[] from = { "icon", "title" };
		int[] to = { R.id.listicon1, R.id.text1 };

		// The album count comes back on PageTask.onPostExecute; the catch ignores any failure to
		// start it, and the list then shows only the folders already on the card.
		try {
			PageTask task = new PageTask(this);
			task.execute(URL_LISTNUM);
		} catch (Exception e) {
		}
		// Binds "icon" to listicon1 and "title" to text1 in each row.
		adapter = new SimpleAdapter(this, list, R.layout.row_list_2, from, to);
		setListAdapter(adapter);

	}

	public SongDirActivity() {
		super();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		String wosong = list.get(position).get("title").toString();
		Intent intent = new Intent();
		Bundle myBund = new Bundle();
		myBund.putString("title", wosong);
		// The folder path passed on is built from the same base and name used when the folder was
		// created, with a trailing slash so SongListActivity can append file names.
		myBund.putString("mpath", fpath + wosong + "/");
		myBund.putString("line", this.line);
		myBund.putInt("category", this.category);

		intent.putExtras(myBund);
		intent.setClass(this, SongListActivity.class);
		startActivity(intent);

	}

	static final String URL_LIST = "http://www.audiobooks.example/android/mlisten.action?cid=0";
	static final String URL_LISTNUM = "http://www.audiobooks.example/android/subNum.action?cid=0";

	/**
	 * Sends the list request only when the BindingContainer holds no XML for the URL; with cached
	 * XML nothing is sent and no dialog is shown.
	 */
	private void initView() {
		HttpRequest req = HttpRequestBuilder.buildRequest(this.category);
		req.setURL(URL_LIST);

		String url = req.getURL();
		String xmlRawData = BindingContainer.getInstance().getXMLContent(url);

		if (null == xmlRawData) {
			mCurrentTask = mHttpController.sendRequest(req);
			showInitingDialog();
			setProgressBarIndeterminateVisibility(true);
		}

	}

	private void showInitingDialog() {
		logger.v("showInitingDialog() ---> Enter");

		// Dismissing the progress dialog cancels the request and calls onResume, which registers
		// the listeners again and rescans the folders.
		mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(this, 0,
				R.string.waitting, new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CancelPreviousReq();
						onResume();
					}

				});

		logger.v("showInitingDialog() ---> Exit");
	}

	/*********************************************************
	 * When activity call onResume
	 **********************************************************/
	@Override
	public void onResume() {

		logger.v("onResume() ---> Enter");
		super.onResume();
		MobclickAgent.onResume(this);

		// The same four codes are removed in onPause, so events reach this activity only while it
		// is resumed.
		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006, this);
		mController.addHttpEventListener(3007, this);

		this.refreshPageUI();

		logger.v("onResume() ---> Exit");
	}

	/*********************************************************
	 * Call this function when activity call onPause
	 ***********************************************************/
	@Override
	public void onPause() {
		logger.v("onPause() ---> Enter");

		super.onPause();
		MobclickAgent.onPause(this);

		// Cancels first so no request or dialog stays open while paused, then unregisters the
		// listeners.
		this.CancelPreviousReq();

		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3006, this);
		mController.removeHttpEventListener(3007, this);

		logger.v("onPause() ---> Exit");
	}

	/*********************************************************
	 * Handle http message about http request
	 * 
	 ********************************************************/
	public void handleUIEvent(Message msg) {
		// Any UI event cancels the pending request and closes its dialog.
		this.CancelPreviousReq();
	}

	public void handleMMHttpEvent(Message msg) {
		logger.v("handleMMHttpEvent() ---> Enter");
		HttpTask task = (HttpTask) msg.obj;
		// A reply is taken when its request type is 1026 or its transaction id equals the pending
		// task's; with no pending task only type 1026 passes.
		if (null != task
				&& (task.getRequest().getReqType() == 1026 || (mCurrentTask != null && task
						.getTransId() == mCurrentTask.getTransId()))) {
			// The pending task and dialog are cleared before dispatch, so a reply with any other
			// code still ends the wait.
			mCurrentTask = null;

			if (null != mCurrentDialog) {
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}

			switch (msg.what) {
			case 3003:
				logger.v("HTTP_EVENT_TASK_COMPLETE() ---> HTTP_EVENT_TASK_COMPLETE");
				onHttpResponse(task);
				break;
			case 3004:
				onSendHttpRequestFail(task);
				break;
			case 3006:
				onSendHttpRequestTimeOut(task);
				break;
			}

			logger.v("handleMMHttpEvent() ---> Exit");
		} else {
			logger.v("Thus http message is not for this activity");
		}
	}

	private void onHttpResponse(HttpTask task) {
		logger.v("onGotHttpResponse() ---> Enter");
		int type = task.getRequest().getReqType();
		logger.i("Response type is: " + type);
		byte[] data = task.getResponseBody();
		XMLParser xml = new XMLParser(data);
		// A reply without a "validerrorcode" tag counts as success; otherwise its "validerrorinfo"
		// text is shown in an error dialog.
		if (xml.getValueByTag("validerrorcode") == null) {
			List<SubCategory> songlist = xml.getListByTag("SubCategory",
					SubCategory.class);
			Iterator<SubCategory> it = songlist.iterator();
			while (it.hasNext()) {

				SubCategory wosong = it.next();
				// Example: an album named "Tales" becomes fpath + "Tales/".
				String sdPath = fpath + wosong.name + "/";

				File sdFolder = new File(sdPath);
				// Names that resolve outside the base folder, such as one built with "../", are
				// skipped and no folder is made for them.
				if (!isWithinBaseDir(sdFolder)) {
					continue;
				}
				if (!sdFolder.exists()) {
					sdFolder.mkdirs();
				}
			}
			// Rescans so the folders just created appear as rows.
			refreshPageUI();
		} else {
			DialogUtil.show1BtnDialogWithIconTitleMsg(SongDirActivity.this,
					R.drawable.dialog_notice,
					SongDirActivity.this.getText(R.string.title_error_common),
					xml.getValueByTag("validerrorinfo"),
					DialogUtil.defaultDismissListener);

		}

		logger.v("onGotHttpResponse() ---> Exit");
	}

	private boolean isWithinBaseDir(File dir) {
		try {
			// Compares canonical paths so "." and ".." segments are resolved before the check; any
			// IOException rejects the folder.
			String base = new File(fpath).getCanonicalPath();
			// The trailing separator stops a sibling with a longer name passing: with base
			// "/a/kab", "/a/kabx" fails while "/a/kab/x" passes.
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return dir.getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void refreshPageUI() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);

		// With the card mounted, a missing base folder is only created and the list is left as it
		// was; an existing one is scanned. Without the card, a dialog ends the activity when
		// clicked.
		if (sdCardExist)
			if (!(new File(fpath)).exists()) {
				(new File(fpath)).mkdirs();
			} else {
				GetFiles(fpath, "mp3", true);
				adapter.notifyDataSetChanged();
			}
		else {
			mCurrentDialog = DialogUtil.show1BtnDialogWithIconTitleMsg(
					SongDirActivity.this, R.drawable.dialog_notice, "文件错误",
					"无法正确访问SDCard", new Dialog.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							SongDirActivity.this.finish();
						}
					});
		}
		logger.v("refreshUI() ---> Exit");
	}

	private void onSendHttpRequestTimeOut(HttpTask task) {
		logger.v("onSendHttpRequestTimeOut() ---> Enter");
		// These dialogs are not kept in mCurrentDialog, so CancelPreviousReq does not close them.
		DialogUtil.show1BtnDialogWithIconTitleMsg(SongDirActivity.this,
				R.drawable.dialog_notice,
				SongDirActivity.this.getText(R.string.title_error_common),
				SongDirActivity.this.getText(R.string.connect_timeout_common),
				DialogUtil.defaultDismissListener);

		logger.v("onSendHttpRequestTimeOut() ---> Exit");
	}

	private void onSendHttpRequestFail(HttpTask task) {
		logger.v("onSendHttpRequestFail() ---> Enter");

		DialogUtil
				.show1BtnDialogWithIconTitleMsg(SongDirActivity.this,
						R.drawable.dialog_notice,
						SongDirActivity.this.getText(R.string.title_error_common),
						"错误", DialogUtil.defaultDismissListener);

		logger.v("onSendHttpRequestFail() ---> Exit");
	}

	/**
	 * Cancels the pending request and dismisses mCurrentDialog; both are nulled, so calling this
	 * twice does nothing more.
	 */
	public void CancelPreviousReq() {
		logger.v("call  CancelPreviousReq  with  mCurrentTask = " + mCurrentTask);
		if (null != mCurrentTask) {
			mHttpController.cancelTask(mCurrentTask);
			mCurrentTask = null;
		}

		if (null != mCurrentDialog) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
	}

	class PageTask extends AsyncTask<String, Integer, String> {
		public PageTask(Context context) {
		}

		protected void onPreExecute() {
		}

		/**
		 * Returns the raw body of the count request, or null when Utt.getWeb throws either
		 * exception.
		 */
		protected String doInBackground(String... params) {
			String url = params[0];

			String response = null;

			try {
				logger.d("try get web " + url);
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
			// trimmed, counts as zero, so no list request is made.
			if (result != null && result.length() <= 10) {
				try {
					server_size = Integer.parseInt(result.trim());
				} catch (NumberFormatException e) {
					server_size = 0;
				}
			} else {
				server_size = 0;
			}
			// Example: a reply of "12" with 10 local folders sends the list request; "10" or "abc"
			// sends nothing.
			if (server_size > client_size) {
				SongDirActivity.this.initView();
			}
		}
	}

	public void GetFiles(String Path, String Extension, boolean IsIterative) // 搜索目录，扩展名，是否进入子文件夹
	{

		// Rebuilds the rows from the subfolders of Path, newest first, and recounts client_size;
		// plain files are not listed.
		list.clear();
		File[] files = new File(Path).listFiles();
		Arrays.sort(files, new ComparatorByLastModified());
		client_size = 0;
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isDirectory()) // 检查此路径名的文件是否是一个目录(文件夹)
			{
				String ff = f.getName();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("icon", R.drawable.listbox);
				map.put("title", ff);
				// Each listed folder adds one to the count the server's total is compared against.
				client_size = client_size + 1;

				list.add(map);
			}
			else if (f.isDirectory())
			{
				f.getPath().indexOf("/.");
			}
		}
	}

	static class ComparatorByLastModified implements Comparator<File> {
		public int compare(File f1, File f2) {

			// Newer files sort first: f1 at 100 and f2 at 200 give diff 100, so compare returns 1
			// and f1 goes after f2.
			long diff = f2.lastModified() - f1.lastModified();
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
