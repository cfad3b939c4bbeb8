/*
 * Lists the downloads that are not yet complete and lets the user pause, resume, queue, prioritise
 * and delete them. onResume registers the activity with the Controller for ten download event
 * codes and reloads the list from the DLController, and onPause undoes both and stops the refresh
 * loop. handleDLEvent routes each event: a list change reloads the adapter, a progress event
 * starts DownLoadingHandler, which redraws the downloading row once a second, and failures show
 * toasts or dialogs. The adapter's list, hasSendMessage, mCurrentDialog and the long-press
 * position are shared between the click listeners, the adapter and the event callbacks.
 */
package com.elmetia.kab.ui.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetia.kab.BindingContainer;
import com.elmetia.kab.Controller;
import com.elmetia.kab.KabApplication;
import com.elmetia.kab.R;
import com.elmetia.kab.download.DLController;
import com.elmetia.kab.download.DLEventListener;
import com.elmetia.kab.download.DownloadItem;
import com.elmetia.kab.download.DownloadTask;
import com.elmetia.kab.http.HttpTask;
import com.elmetia.kab.ui.widgets.DialogUtil;
import com.elmetia.kab.ui.widgets.ListviewTopLayout;
import com.elmetia.kab.util.MyLogger;
import com.elmetia.kab.util.Util;
import com.elmetia.kab.util.XMLParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Receives controller events through handleDLEvent as a DLEventListener, and only between onResume
 * and onPause, when it is registered.
 */
public class DownloadRunningListActivity extends ListActivity implements DLEventListener {

    private static final MyLogger logger = MyLogger.getLogger("DownloadRunning");
    /**
     * Item id of the only context menu entry; onContextItemSelected switches on it.
     */
    private final int CONTEXT_MENU_PRIORITY_DOWNLOAD = 0;
    private Controller mController = null;
    private DLController mDLController = null;
    private ListView mListView = null;
    /**
     * Stays -1 when the intent has no extras.
     */
    private int mLaunchType = -1;
    /**
     * Tracks at most one dialog. DeleteRunningFile, submitItemToDlController and most events in
     * handleDLEvent dismiss it before it is replaced or dropped.
     */
    private Dialog mCurrentDialog = null;
    private DownloadRunningListAdapter mListAdapter = null;
    private DownLoadingHandler mHandler = null;
    /**
     * Set once a progress tick has been posted, so getView starts the loop only on the first
     * downloading row it binds. Cleared in onPause so the loop can start again after the activity
     * resumes.
     */
    private boolean hasSendMessage = false;
    /**
     * Index into the adapter list, stored when the context menu is built and read back by
     * onContextItemSelected.
     */
    private int mCurLongPressSelectedPosition = -1;
    private ListviewTopLayout mSkipControl = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        logger.v("onCreate() ---> Enter");
        // Must run before setContentView; Android throws if a window feature is requested after
        // the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_tabhost_list_layout);

        mHandler = new DownLoadingHandler();
        mController = ((KabApplication) getApplication()).getController();
        mDLController = mController.getDLController();
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // getInt returns 0 when the key is missing, which matches neither branch, so nothing
            // is started or cancelled.
            mLaunchType = bundle.getInt("com.elmetia.kab.download.launchType");
            // launch type 1 starts all tasks, 2 cancels all tasks
            if (mLaunchType == 1) {
                mDLController.startAllTask();
            } else if (mLaunchType == 2) {
                mDLController.cancelAllTask();
            }
        }

        mListView = getListView();

        mListAdapter = new DownloadRunningListAdapter(this);

        // Starts empty so getCount works before onResume loads the real list.
        mListAdapter.mDownloadItemList = new ArrayList<DownloadItem>(0);

        setListAdapter(mListAdapter);

        mSkipControl = (ListviewTopLayout) this.findViewById(R.id.skipcontrollorrelativelatout);

        // Hides the menu and player controls of the shared top bar, leaving only the title set
        // below.
        mSkipControl.mMainMenu.setVisibility(View.GONE);

        mSkipControl.mPlayer.setVisibility(View.GONE);

        mSkipControl.setSkipInfo("下载列表");

        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                logger.d("onItemClick() ---> Enter");
                // The clicked item's status decides the action: downloading pauses, paused resumes
                // or queues, waiting pauses.
                DownloadItem item = (DownloadItem) parent.getAdapter().getItem(position);

                // status 1: downloading, 2: waiting, 3: paused
                if (item.getStatus() == 1) {
                    logger.d("pause the downloading item");
                    // Stops the one-second ticker before the cancel so it does not keep redrawing
                    // a row that is being stopped.
                    mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);

                    DownloadTask task = BindingContainer.getInstance().getDownloadTask(item.getUrl());

                    mDLController.cancelSingleTask(task);

                } else if (item.getStatus() == 3) {
                    logger.d("begin to download  :" + item.getShowName());

                    // A non-empty task list means another task is bound, so the resumed item is
                    // queued as waiting (2) and not started. With no bound task,
                    // submitItemToDlController starts it at once.
                    if (!BindingContainer.getInstance().isDownloadTaskListEmpty()) {
                        item.setStatus(2);
                        mDLController.updateDownloadItem(item);
                    } else {
                        submitItemToDlController(item);
                    }
                    mDLController.updateDownloadItem(item);
                } else if (item.getStatus() == 2) {
                    // Clicking a waiting item sets it to paused and saves the change through the
                    // controller.
                    item.setStatus(3);
                    mDLController.updateDownloadItem(item);
                }

                logger.d("onItemClick() ---> Exit");
            }
        });

        this.getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                logger.d("onCreateContextMenu() ---> Enter");
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // info.position indexes the same list the adapter shows.
                DownloadItem item = mListAdapter.mDownloadItemList.get(info.position);

                // Rows with status 1 get no entry and leave the stored position unchanged.
                if (item.getStatus() != 1) {
                    mCurLongPressSelectedPosition = info.position;
                    menu.add(Menu.NONE, CONTEXT_MENU_PRIORITY_DOWNLOAD, Menu.NONE, R.string.priority_download_running_list_activity);
                }

                logger.d("onCreateContextMenu() ---> Enter");

            }
        });

        logger.v("onCreate() ---> Exit");
    }

    @Override
    public void onResume() {
        logger.v("onResume() ---> Enter");

        super.onResume();

        // Each code registered here is removed again in onPause; handleDLEvent chooses the
        // reaction for each one.
        mController.addDLEventListener(2007, this);
        mController.addDLEventListener(2002, this);
        mController.addDLEventListener(2006, this);
        mController.addDLEventListener(2003, this);
        mController.addDLEventListener(2020, this);
        mController.addDLEventListener(2009, this);
        mController.addDLEventListener(2008, this);
        mController.addDLEventListener(2011, this);
        mController.addDLEventListener(2013, this);
        mController.addDLEventListener(2021, this);

        // Reloads on every resume because events that arrived while paused were not received.
        refreshUI();

        logger.v("onResume() ---> Exit");
    }

    @Override
    public void onPause() {

        logger.v("onPause() ---> Enter");

        super.onPause();

        // Lets the next getView of a downloading row restart the ticker after resume.
        hasSendMessage = false;

        mController.removeDLEventListener(2003, this);
        mController.removeDLEventListener(2007, this);
        mController.removeDLEventListener(2002, this);
        mController.removeDLEventListener(2006, this);
        mController.removeDLEventListener(2020, this);
        mController.removeDLEventListener(2009, this);
        mController.removeDLEventListener(2008, this);
        mController.removeDLEventListener(2011, this);
        mController.removeDLEventListener(2013, this);
        mController.removeDLEventListener(2021, this);

        // Removing the pending tick ends the loop, because each tick only reschedules itself from
        // inside handleMessage.
        mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);

        logger.v("onPause() ---> Exit");
    }


    private void refreshUI() {

        logger.v("refreshUI() ---> Enter");
        // The adapter takes the controller's list object itself, and notifyDataSetChanged makes
        // the visible rows bind again through getView.
        ArrayList<DownloadItem> list = mDLController.getAllNoneCompleteItems();

        mListAdapter.mDownloadItemList = list;
        mListAdapter.notifyDataSetChanged();

        logger.v("refreshUI() ---> Exit");
    }

    // Updates progress, elapsed time and rate of the visible row that is downloading.
    private void refreshDownloadingItem() {
        logger.v("refreshDownloadingItem() ---> enter");

        // No rows are laid out yet, so there is nothing to update.
        if (mListView.getChildCount() == 0) {
            return;
        }
        View downloadingView = null;
        DownloadItem item = null;

        int childViewCounts = mListView.getChildCount();
        for (int i = 0; i < childViewCounts; i++) {
            View childView = mListView.getChildAt(i);
            // getView tags each row with its current item under R.id.contenttype. The loop stops
            // at the first visible row whose item has status 1, so a downloading row that is
            // scrolled off screen is not updated.
            item = (DownloadItem) childView.getTag(R.id.contenttype);

            if (item.getStatus() == 1) {
                downloadingView = childView;
                break;
            }
        }

        if (downloadingView != null) {
            ListViewItemHolder holder = (ListViewItemHolder) downloadingView.getTag(R.layout.download_running_layout);

            // The row may have been bound before the item started downloading; this switches it
            // from the size and status texts to the progress views.
            if (holder.textContenttype.getVisibility() == View.VISIBLE) {
                holder.textDlsize.setVisibility(View.INVISIBLE);
                holder.textStatus.setVisibility(View.INVISIBLE);
                holder.textContenttype.setVisibility(View.INVISIBLE);
            }

            holder.progress.setVisibility(View.VISIBLE);
            holder.textDownloadtime.setVisibility(View.VISIBLE);
            holder.textRate.setVisibility(View.VISIBLE);

            holder.icon.setBackgroundResource(R.drawable.music_download);

            // The progress bar works in raw byte counts cast to int: the file size is the maximum
            // and the downloaded size is the position.
            holder.progress.setMax((int) item.getFileSize());
            holder.progress.setProgress((int) item.getDownloadSize());

            long currentTime = new Date().getTime();

            // Elapsed milliseconds since the download started, formatted by Util.makeTimeString.
            String downloadtime = Util.makeTimeString(currentTime - item.getTimeStartDL());

            holder.textDownloadtime.setText(downloadtime);

            // elapsed seconds, at least 1 to avoid dividing by zero
            int dividedTime = 0;
            // For example, 500 ms elapsed gives 0 whole seconds, so the divisor becomes 1.
            if ((currentTime - item.getTimeStartDL()) / 1000 == 0) {
                dividedTime = 1;
            } else {
                dividedTime = (int) (currentTime - item.getTimeStartDL()) / 1000;
            }

            // No bytes received since the start yet, so the connecting text is shown in place of a
            // rate.
            if (item.getSizeFromStart() == 0) {
                holder.textRate.setText(getText(R.string.downloading_connecting_common));
            } else {
                // Bytes since start divided by seconds and then by 1000; for example, 3,000,000
                // bytes over 30 s gives 100.0 for the format string.
                String rate = this.getString(R.string.downloading_rate_running_list_activity, (double) item.getSizeFromStart() / dividedTime / 1000);
                holder.textRate.setText(rate);
            }
        }
        logger.v("refreshDownloadingItem() ---> exit");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onOptionsMenuClosed(menu);
        // The inflated menu holds the start-all, stop-all and delete-all actions toggled in
        // onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.downloading_option_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onOptionsMenuClosed(menu);
        // Runs each time the menu is about to be shown, so the three bulk actions are hidden
        // whenever the adapter list is empty.
        if (mListAdapter.mDownloadItemList.isEmpty()) {
            menu.findItem(R.id.begin_all_download_item_dl_running_activity).setVisible(false);
            menu.findItem(R.id.delete_all_download_item_dl_running_activity).setVisible(false);
            menu.findItem(R.id.stop_all_download_item_dl_running_activity).setVisible(false);

        } else {
            menu.findItem(R.id.begin_all_download_item_dl_running_activity).setVisible(true);
            menu.findItem(R.id.delete_all_download_item_dl_running_activity).setVisible(true);
            menu.findItem(R.id.stop_all_download_item_dl_running_activity).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The superclass result is returned whichever case below runs.
        boolean ret = super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
        case R.id.begin_all_download_item_dl_running_activity:

            mDLController.startAllTask();

            break;

        case R.id.stop_all_download_item_dl_running_activity:

            // The ticker is stopped first so no tick redraws rows while every task is being
            // cancelled.
            mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
            mDLController.cancelAllTask();

            break;

        case R.id.delete_all_download_item_dl_running_activity:    

    		// Deletion happens only when the user confirms. The list is read again from the
    		// controller at that moment, so it reflects items added or finished after the menu
    		// opened.
    		DialogUtil.show2BtnDialogWithIconTitleMsg(this, R.drawable.dialog_question, getText(R.string.title_delete_running_list_activity), 
    				getText(R.string.confirm_delete_all_running_list_activity), 
    				new DialogInterface.OnClickListener() {

    			@Override
    			public void onClick(DialogInterface dialog, int which) 
    			{

    				ArrayList<DownloadItem> list = mDLController.getAllNoneCompleteItems();
    				// An empty list skips the cancel and removals.
    				if (!list.isEmpty()) {

    					// Running tasks are cancelled before their cached songs and items are
    					// removed.
    					mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
    					mDLController.cancelAllTask();

    					mDLController.removeCacheSongs(list);
    					mDLController.removeDownloadItems(list);
    				}
    			}
    		}, DialogUtil.defaultDismissListener);

    		break;

        default:
            break;
        }

        return ret;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        logger.v("onContextItemSelected() ---> Enter");

        switch (item.getItemId()) {
        case CONTEXT_MENU_PRIORITY_DOWNLOAD:
            DownloadItem dlItem = null;

            // put the running download back to waiting before starting the selected one
            if (!BindingContainer.getInstance().isDownloadTaskListEmpty()) {
                // Finds the item with status 1 and looks up its bound task by URL.
                dlItem = mDLController.getFirstDownloadItemByStatus(1);
                DownloadTask task = BindingContainer.getInstance().getDownloadTask(dlItem.getUrl());

                // Unlike the plain pause in the click handler, this flags the task with
                // setWaitOrNot(true) before cancelSingleTask.
                task.setWaitOrNot(true);

                mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);

                mDLController.cancelSingleTask(task);
            }

            // mCurLongPressSelectedPosition is set only when the priority entry was added in
            // onCreateContextMenu, so it always belongs to an item that was not downloading.
            dlItem = mListAdapter.mDownloadItemList.get(mCurLongPressSelectedPosition);
            // Submits the long-pressed item so it starts now and is marked downloading.
            submitItemToDlController(dlItem);
            break;
        }

        logger.v("onContextItemSelected() ---> Exit");

        // Returns the superclass result even after the priority entry was handled.
        return super.onContextItemSelected(item);
    }


    /**
     * Called by DeleteBtnListener when the finger lifts. Any dialog already open is dismissed so
     * only the new confirmation is tracked.
     */
    public void DeleteRunningFile(final DownloadItem item) 
    {
        if (mCurrentDialog != null) 
        {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;

        }

        mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(this, R.drawable.dialog_question, getText(R.string.title_delete_running_list_activity),getText(R.string.confirm_delete_item_common),
                new DialogInterface.OnClickListener() 
                { 
                    @Override 
                    public void onClick(DialogInterface dialog, int which) 
                    { 
                        // The status is read when the user confirms, not when the dialog opened,
                        // so an item that started downloading in between is cancelled first.
                        if (item.getStatus() == 1) 
                        { 
                            mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS); 

                            DownloadTask task = BindingContainer.getInstance().getDownloadTask(item.getUrl()); 

                            mDLController.cancelSingleTask(task); 
                         } 

                            // Items with status 4 stay in place; every other item has its cached
                            // song and its entry removed.
                            if (item.getStatus() != 4) 
                            {    
                                mDLController.removeCacheSong(item); 

                                mDLController.removeDownloadItem(item);
                            } 

                       } 
             }, 
             DialogUtil.defaultDismissListener);
        // Lets the back key close the confirmation without deleting.
        mCurrentDialog.setCancelable(true); 

    }

    @Override
    public void handleDLEvent(Message msg) {
        logger.v("handleDLEvent() ---> Enter : msg.what = " + msg.what);

        // Every event except 2002 and 2005 closes the tracked dialog. A list refresh (2002)
        // therefore leaves an open delete confirmation in place.
        if (msg.what != 2002 && msg.what != 2005) {

            if (mCurrentDialog != null) {
                mCurrentDialog.dismiss();
                mCurrentDialog = null;
            }
        }

        switch (msg.what) 
        {

            case 2006:
                // 2006 reports a failed task, handled by onDLTaskFail.
                onDLTaskFail(msg);
                break;

            case 2009:
                // 2009 carries either a text message or an HTTP response, handled by
                // onDLTaskGetRightsFail.
                onDLTaskGetRightsFail(msg);
                break;

            case 2011:
                onDLTaskReportVibrateToneFail(msg);
                break;

            case 2013:
                onDLTaskReportMVFail(msg);
                break;

            case 2008:
                // 2008 only shows a short toast.
                Toast.makeText(this, R.string.getting_rights_ok_running_list_activity, Toast.LENGTH_SHORT).show();
                break;

            case 2002:
                // Closing the context menu before the list is replaced keeps
                // mCurLongPressSelectedPosition pointing into the list it was taken from; a menu left
                // open across a refresh could act on whatever item now sits at that index.
                closeContextMenu();
                refreshUI();

                break;

            case 2003:
                // Removing and then sending keeps exactly one tick queued. The tick runs at once
                // and then repeats every second.
                hasSendMessage = true;
                mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
                mHandler.sendEmptyMessage(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
                break;

            case 2004:
            case 2007:
                // These codes stop the ticker but leave hasSendMessage set, so getView does not
                // restart it; a later 2003 or a pause and resume does.
                mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);

                break;

            case 2021:
                // 2021 closes this activity.
                finish();
                break;

            default:

                break;
        }

        logger.v("handleDLEvent() ---> Exit");
    }

    /**
     * msg.obj is the failed DownloadTask, and its error code picks the reaction. The ticker stops
     * for every code.
     */
    public void onDLTaskFail(Message msg) {

        logger.v("onDLTaskFail() ---> Enter");

        DownloadTask task = (DownloadTask) msg.obj;

        mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);

        switch (task.getErrCode()) {
        // -6 is ignored with no message shown.
        case -6:
            break;

        case -5:
        	// -5 shows a toast naming the item, using the fileexit string.
        	Toast.makeText(this, this.getString(R.string.fileexit, task.getDownloadItem().getShowName()), Toast.LENGTH_SHORT).show();
        	break;

        case -3:
            // -3 uses the network error text, -2 the not-enough-space text and any other code the
            // unknown error text. These dialogs are not stored in mCurrentDialog.
            DialogUtil.show1BtnDialogWithIconTitleMsg(this, R.drawable.dialog_notice, getText(R.string.title_error_common), this.getString(R.string.fail_to_down_download_running_list_activity, getText(R.string.network_error_common)), DialogUtil.defaultDismissListener);
            break;

        case -2:
            DialogUtil.show1BtnDialogWithIconTitleMsg(this, R.drawable.dialog_notice, getText(R.string.title_error_common), this.getString(R.string.fail_to_down_download_running_list_activity, getText(R.string.space_not_enough_common)), DialogUtil.defaultDismissListener);
            break;

        default:
            DialogUtil.show1BtnDialogWithIconTitleMsg(this, R.drawable.dialog_notice, getText(R.string.title_error_common), this.getString(R.string.fail_to_down_download_running_list_activity, getText(R.string.unknow_error_common)), DialogUtil.defaultDismissListener);
            break;
        }
        logger.v("onDLTaskFail() ---> Exit");

    }

    /**
     * msg.obj is either a ready message String or an HttpTask whose response body is XML.
     */
    public void onDLTaskGetRightsFail(Message msg) {
        logger.v("onDLTaskGetRightsFail() ---> Enter");

        String errorMsg = null;
        if (msg.obj instanceof String) {
            errorMsg = (String) msg.obj;
        } else {
            HttpTask task = (HttpTask) msg.obj;

            byte[] data = task.getResponseBody();
            XMLParser xml = new XMLParser(data);

            // The text of the memo tag is shown when present; otherwise a fixed fallback text is
            // used.
            String memo = xml.getValueByTag("memo");
            if (memo == null) {
				errorMsg = "错误";
			}else {
				errorMsg = xml.getValueByTag("memo");
			}
       }

        // Stored so the next event other than 2002 or 2005 dismisses it.
        mCurrentDialog = DialogUtil.show1BtnDialogWithIconTitleMsg(this, R.drawable.dialog_notice, getText(R.string.title_error_common), errorMsg, DialogUtil.defaultDismissListener);

        logger.v("onDLTaskGetRightsFail() ---> Exit");
    }

    /**
     * Shows the response's result tag text if present, else the vibrate-tone failure string.
     */
    public void onDLTaskReportVibrateToneFail(Message msg) {
        logger.v("onDLTaskReportVibrateToneFail() ---> Enter");

        HttpTask task = (HttpTask) msg.obj;
        byte[] data = task.getResponseBody();

        XMLParser xml = new XMLParser(data);

        String result = xml.getValueByTag("result");
        if (result != null) {
            mCurrentDialog = DialogUtil.show1BtnDialogWithIconTitleMsg(this, R.drawable.dialog_notice, getText(R.string.title_error_common), result, DialogUtil.defaultDismissListener);
        } else {
            mCurrentDialog = DialogUtil.show1BtnDialogWithIconTitleMsg(this, R.drawable.dialog_notice, getText(R.string.title_error_common), getText(R.string.fail_to_down_vibrate_tone_download_running_list_activity), DialogUtil.defaultDismissListener);
        }
        logger.v("onDLTaskReportVibrateToneFail() ---> Exit");
    }

    /**
     * Same flow as the vibrate-tone case, with the MV failure string as the fallback.
     */
    public void onDLTaskReportMVFail(Message msg) {
        logger.v("onDLTaskReportMVFail() ---> Enter");

        HttpTask task = (HttpTask) msg.obj;
        byte[] data = task.getResponseBody();
        XMLParser xml = new XMLParser(data);

        String result = xml.getValueByTag("result");
        if (result != null) {
            mCurrentDialog = DialogUtil.show1BtnDialogWithIconTitleMsg(this, R.drawable.dialog_notice, getText(R.string.title_error_common), result, DialogUtil.defaultDismissListener);
        } else {
            mCurrentDialog = DialogUtil.show1BtnDialogWithIconTitleMsg(this, R.drawable.dialog_notice, getText(R.string.title_error_common), getText(R.string.fail_to_down_mv_download_running_list_activity), DialogUtil.defaultDismissListener);
        }
        logger.v("onDLTaskReportMVFail() ---> Exit");
    }


    /**
     * Wraps the item in a new DownloadTask. On success the item becomes downloading (1) and is
     * saved. On -5 a toast is shown and the item is saved unchanged. On -2 any open dialog is
     * replaced by a space warning. Other failures show nothing.
     */
    private void submitItemToDlController(DownloadItem item) {
        logger.v("submitItemToDlController() ---> Enter");

        DownloadTask task = new DownloadTask(item);

        if (mDLController.submitMediaDlTask(task)) {
            item.setStatus(1);
            mDLController.updateDownloadItem(item);
        } 
        else if (task.getErrCode() == -5) 
        {
        	Toast.makeText(this, this.getString(R.string.fileexit, task.getDownloadItem().getShowName()), Toast.LENGTH_SHORT).show();
        	mDLController.updateDownloadItem(item);
        }
        else if (task.getErrCode() == -2) 
        {
            if (mCurrentDialog != null) 
            {
                mCurrentDialog.dismiss();
                mCurrentDialog = null;
            }

            mCurrentDialog = DialogUtil.show1BtnDialogWithIconTitleMsg(this, R.drawable.dialog_notice, getText(R.string.title_error_common), getText(R.string.space_not_enough_common), DialogUtil.defaultDismissListener);
        }

        logger.v("submitItemToDlController() ---> Exit");
    }

    /**
     * Row source for the list. refreshUI replaces its list wholesale, and each row tags itself
     * with its item for refreshDownloadingItem.
     */
    class DownloadRunningListAdapter extends BaseAdapter {
        private Context mContext = null;

        private LayoutInflater mInflater = null;

        /**
         * Package-private so the activity can assign it directly. It must be non-null before the
         * list view calls getCount.
         */
        List<DownloadItem> mDownloadItemList;


        public DownloadRunningListAdapter(Context context) {
            mContext = context;

            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mDownloadItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDownloadItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they do not follow an item across refreshes.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DownloadItem item = mDownloadItemList.get(position);

            ListViewItemHolder holder;

            // A recycled row reuses the holder stored under the R.layout.download_running_layout
            // key; a new row is inflated and its holder cached under that key.
            if (convertView != null) {
                holder = (ListViewItemHolder) convertView.getTag(R.layout.download_running_layout);
            } else {
                convertView = mInflater.inflate(R.layout.download_running_layout, parent, false);

                holder = new ListViewItemHolder();

                holder.icon = (ImageView) convertView.findViewById(R.id.listicon1);

                holder.textShowname = (TextView) convertView.findViewById(R.id.showname);

                holder.progress = (ProgressBar) convertView.findViewById(R.id.download_progress);
                holder.textDownloadtime = (TextView) convertView.findViewById(R.id.downloadtime);
                holder.textRate = (TextView) convertView.findViewById(R.id.rate);

                holder.textDlsize = (TextView) convertView.findViewById(R.id.downloadsize);

                holder.textStatus = (TextView) convertView.findViewById(R.id.status);

                holder.textContenttype = (TextView) convertView.findViewById(R.id.contenttype);

                holder.deleteButton = (Button) convertView.findViewById(R.id.delete_downloading_button);

                convertView.setTag(R.layout.download_running_layout, holder);
            }

            // Rewritten on every bind so a recycled row always carries the item it now shows.
            convertView.setTag(R.id.contenttype, item);

            String status = null;

            // show the file name without its extension
            if (item.getFileName().lastIndexOf(".") == -1) {
            	holder.textShowname.setText(item.getFileName());
            }
            else
            {
                 // For example, "song.mp3" shows "song" and "a.b.mp3" shows "a.b".
                 holder.textShowname.setText(item.getFileName().substring(0,item.getFileName().lastIndexOf(".")));	
            }

            // Both groups of views are set on each bind because a recycled row may come from an
            // item in the other state.
            if (item.getStatus() == 1) 
            {
                holder.textDlsize.setVisibility(View.INVISIBLE);
                holder.textStatus.setVisibility(View.INVISIBLE);
                holder.textContenttype.setVisibility(View.INVISIBLE);

                holder.progress.setVisibility(View.VISIBLE);
                holder.textDownloadtime.setVisibility(View.VISIBLE);
                holder.textRate.setVisibility(View.VISIBLE);

                // The first downloading row bound starts the one-second ticker, and the flag stops
                // later binds from queuing more ticks.
                if (!DownloadRunningListActivity.this.hasSendMessage) {
                    mHandler.sendEmptyMessage(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
                    hasSendMessage = true;
                }

                holder.icon.setBackgroundResource(R.drawable.music_download);

                holder.progress.setMax((int) item.getFileSize());
                holder.progress.setProgress((int) item.getDownloadSize());

                long currentTime = new Date().getTime();

                String downloadtime = Util.makeTimeString(currentTime - item.getTimeStartDL());

                holder.textDownloadtime.setText(downloadtime);

                int dividedTime = 0;
                if ((currentTime - item.getTimeStartDL()) / 1000 == 0) 
                {
                    dividedTime = 1;
                }
                else 
                {
                    dividedTime = (int) (currentTime - item.getTimeStartDL()) / 1000;
                }

                if (item.getSizeFromStart() == 0) 
                {
                    holder.textRate.setText(DownloadRunningListActivity.this.getText(R.string.downloading_connecting_common));
                }
                else 
                {
                    String rate = mContext.getString(R.string.downloading_rate_running_list_activity, (double) item.getSizeFromStart() / dividedTime / 1000);
                    holder.textRate.setText(rate);

                }
            } 
            else 
            {
                // The progress bar is GONE, giving up its space, while the time and rate texts
                // only turn INVISIBLE.
                holder.progress.setVisibility(View.GONE);
                holder.textDownloadtime.setVisibility(View.INVISIBLE);
                holder.textRate.setVisibility(View.INVISIBLE);

                holder.textDlsize.setVisibility(View.VISIBLE);
                holder.textStatus.setVisibility(View.VISIBLE);
                holder.textContenttype.setVisibility(View.VISIBLE);

                // For statuses other than 2 and 3, status stays null and the icon is not set here.
                if (item.getStatus() == 2) 
                {
                    status = "(" + mContext.getText(R.string.download_status_waiting_running_list_activity).toString() + ")";
                    holder.icon.setBackgroundResource(R.drawable.music_wait);
                }
                else if (item.getStatus() == 3) 
                {
                    status = "(" + mContext.getText(R.string.download_status_paused_running_list_activity).toString() + ")";
                    holder.icon.setBackgroundResource(R.drawable.toolbar_stop);
                }

                // Bytes converted to MiB; for example, 5,242,880 bytes gives 5.0.
                double downloadedSize= (double) item.getDownloadSize() / 1024 /1024;
                double fileSize = (double) item.getFileSize() / 1024 / 1024;
                String sizeDes = mContext.getString(R.string.downloaded_size_running_list_activity, downloadedSize , fileSize);

                holder.textDlsize.setText(sizeDes);

                holder.textStatus.setText(status);

                // content type -100: ringtone, -200: MV
                if (item.getContentType() == -100) 
                {
                    holder.textContenttype.setText(mContext.getText(R.string.download_content_type_ringtone_running_list_activity));
                }
                else if (item.getContentType() == -200) 
                {
                    holder.textContenttype.setText(mContext.getText(R.string.download_content_type_mv_running_list_activity));
                }
                else
                {
                    holder.textContenttype.setText("");
                }
            }

            // A new listener on each bind replaces the recycled row's old one, so delete acts on
            // the item now shown.
            holder.deleteButton.setOnTouchListener(new DeleteBtnListener(holder.deleteButton, item));

            return convertView;
        }
    }

    /**
     * Caches one row's child views so getView does not look them up again on each bind.
     */
    private class ListViewItemHolder {

        ImageView icon;

        TextView textShowname;

        ProgressBar progress;

        TextView textDownloadtime;

        TextView textRate;

        TextView textDlsize;

        TextView textStatus;

        TextView textContenttype;

        Button deleteButton;
    }

    /**
     * Created in onCreate, so it posts to the main thread's looper. Each tick redraws the
     * downloading row and queues the next; the loop ends only when MSG_DOWNLODING_PROGRESS is
     * removed.
     */
    private class DownLoadingHandler extends Handler {
        public static final int MSG_DOWNLODING_PROGRESS = 0;

        /**
         * Delay between ticks, in milliseconds.
         */
        public static final int MSG_DELAY_TIME = 1000;

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_DOWNLODING_PROGRESS) {

                refreshDownloadingItem();

                // Reschedules itself, which keeps the loop running about once a second.
                sendMessageDelayed(obtainMessage(MSG_DOWNLODING_PROGRESS), MSG_DELAY_TIME);
            }
        }
    }

    /**
     * Drives the delete button by touch: pressed image on down, delete prompt and normal image on
     * up, normal image on move.
     */
    private class DeleteBtnListener implements View.OnTouchListener {

        private DownloadItem mItem;
        private Button deleteButton;

        DeleteBtnListener(Button delBtn, DownloadItem item) {
            deleteButton = delBtn;
            mItem = item;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) 
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN) 
            {
                deleteButton.setBackgroundResource(R.drawable.btn_icon_del_click);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) 
            {
            	DeleteRunningFile(mItem);
                deleteButton.setBackgroundResource(R.drawable.btn_icon_del_nor);
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE) 
            {
                deleteButton.setBackgroundResource(R.drawable.btn_icon_del_nor);

            }

            // Returning true consumes every touch event, so the button's own click handling never
            // runs and delete starts only from ACTION_UP here.
            return true;
        }
    }

}
