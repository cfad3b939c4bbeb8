package com.elmetia.kab.download;

import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Message;

import com.elmetia.kab.BindingContainer;
import com.elmetia.kab.GlobalSettingParameter;
import com.elmetia.kab.KabApplication;
import com.elmetia.kab.database.DBController;
import com.elmetia.kab.database.DBControllerImpl;
import com.elmetia.kab.dispatcher.Dispatcher;
import com.elmetia.kab.util.MyLogger;
import com.elmetia.kab.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the download items (stored in the downloadlist table) and runs one DownloadTask at a time,
 * each on its own thread and tracked in BindingContainer by url. Task callbacks are moved to the
 * dispatcher's thread, where every item change happens, and reported as dispatcher codes: 2002 list
 * changed, 2003 a download started, 2004 ended, 2007 canceled, 2006 failed (obj is the task), 2021
 * nothing left to download. Error codes on the task: -2 no space, -3 network, -5 the file exists,
 * -6 already in the download list.
 */
public class DLController implements DLTaskListener
{
    private static final MyLogger logger = MyLogger.getLogger("DLController");
    private static DLController sInstance = null;
    
    
    private KabApplication mApp = null;
    private Dispatcher mDispatcher = null;
    private DBController mDBController = null;
    /**
     * Every item, complete ones included, in the order they were added.
     */
    private ArrayList<DownloadItem> mItemList = new ArrayList<DownloadItem>();
    
    /**
     * Loads the stored items. Nothing runs after a restart, so an item stored as downloading comes
     * back paused.
     */
    private DLController(KabApplication app)
    {
        mApp = app;
        mDispatcher = app.getEventDispatcher();
        mDBController = DBControllerImpl.getInstance(app);
        
        Cursor c = mDBController.queryDBDownloadList(null);
        if (c != null)
        {
            while (c.moveToNext())
            {
                // Column indexes follow the constructor's parameters, 0 the id through 16 the
                // artist.
                DownloadItem item = new DownloadItem(c.getLong(0), c.getInt(1), c.getString(2), c.getLong(3),
                    c.getLong(4), c.getString(5), c.getString(6), c.getString(7), c.getLong(8), c.getLong(9),
                    c.getLong(10), c.getString(11), c.getInt(12), c.getInt(13), c.getString(14), c.getString(15),
                    c.getString(16));
                if (item.getStatus() == 1)
                {
                    item.setStatus(3);
                    // The row is rewritten as well, so the table agrees with the list.
                    mDBController.updateDBDownloadItem(item);
                }
                mItemList.add(item);
            }
            c.close();
        }
        logger.d("loaded download items: " + mItemList.size());
    }
    
    /**
     * The instance is created on the first call only; later calls ignore app.
     */
    public static DLController getInstance(KabApplication app)
    {
        if (sInstance == null)
        {
            sInstance = new DLController(app);
        }
        return sInstance;
    }
    
    /**
     * Starts the task unless its file exists (false, -5) or the space is short (false, -2). When
     * another item for the same file is listed, the task is moved to that item so the list shows
     * its progress, and the code is -6 (true); so is it when that file is already downloading,
     * which is then not started a second time.
     */
    public boolean submitMediaDlTask(DownloadTask task)
    {
        logger.v("submitMediaDlTask() ---> Enter");
        DownloadItem item = task.getDownloadItem();
        
        if (isTheFileExist(item))
        {
            task.setErrCode(-5);
            return false;
        }
        
        // Only the bytes still to fetch must fit. A 10 MB file with 4 MB in its .part needs 6 MB
        // free above RESERVE_SPACE. A missing .part has length 0.
        long partSize = new File(item.getFilePath() + item.getFileName() + ".part").length();
        if (Util.getFreeSpace(item.getFilePath()) - GlobalSettingParameter.RESERVE_SPACE < item.getFileSize() - partSize)
        {
            task.setErrCode(-2);
            return false;
        }
        
        DownloadItem listed = isTheFileInDownloadList(item);
        // An item that is already the listed one is not swapped for itself.
        if (listed != null && listed != item)
        {
            task.setDownloadItem(listed);
            task.setErrCode(-6);
            // From here on the listed item is the one started and tracked.
            item = listed;
        }
        // Keyed by the URL of the item that may have been swapped; a running task for it means
        // this one is not started.
        if (BindingContainer.getInstance().getDownloadTask(item.getUrl()) != null)
        {
            task.setErrCode(-6);
            return true;
        }
        
        item.setStatus(1);
        item.setTimeStartDL(System.currentTimeMillis());
        // Counters of this run restart here: start time is now and the size since start is 0.
        item.setSizeFromStart(0);
        task.setTransId(KabApplication.getTransId());
        task.setDownloadListener(this);
        // Registered before the thread starts, so the task's first callback finds it.
        BindingContainer.getInstance().addDownloadTask(item.getUrl(), task);
        updateDownloadItem(item);
        new Thread(task).start();
        
        logger.v("submitMediaDlTask() ---> Exit");
        return true;
    }
    
    /**
     * The task's taskCanceled callback, called here on this thread, moves its item to paused, or to
     * waiting when the task was marked with setWaitOrNot(true). A null task is ignored.
     */
    public void cancelSingleTask(DownloadTask task)
    {
        if (task != null)
        {
            task.cancelTask();
        }
    }
    
    /**
     * Pauses every waiting and downloading item.
     */
    public void cancelAllTask()
    {
        logger.v("cancelAllTask() ---> Enter");
        // Waiting items are paused first, so no canceled task starts one of them.
        for (DownloadItem item : mItemList)
        {
            if (item.getStatus() == 2)
            {
                item.setStatus(3);
                mDBController.updateDBDownloadItem(item);
            }
        }
        // Walks a copy, because each cancelTask runs taskCanceled on this thread before the loop
        // goes on.
        for (DownloadItem item : new ArrayList<DownloadItem>(mItemList))
        {
            if (item.getStatus() == 1)
            {
                DownloadTask task = BindingContainer.getInstance().getDownloadTask(item.getUrl());
                if (task != null)
                {
                    task.cancelTask();
                }
                else
                {
                    item.setStatus(3);
                    mDBController.updateDBDownloadItem(item);
                }
            }
        }
        sendDLEvent(2002, null);
        logger.v("cancelAllTask() ---> Exit");
    }
    
    /**
     * Queues every paused item and starts the first waiting one when nothing runs.
     */
    public void startAllTask()
    {
        logger.v("startAllTask() ---> Enter");
        for (DownloadItem item : mItemList)
        {
            if (item.getStatus() == 3)
            {
                // Items are only queued here; startNextWaitingTask runs them one at a time.
                item.setStatus(2);
                mDBController.updateDBDownloadItem(item);
            }
        }
        sendDLEvent(2002, null);
        startNextWaitingTask();
        logger.v("startAllTask() ---> Exit");
    }
    
    /**
     * Stores the item and lists it; it gets the row id. An item already listed is only updated.
     */
    public void addDownloadItem(DownloadItem item)
    {
        if (mItemList.contains(item))
        {
            updateDownloadItem(item);
            return;
        }
        // The store's row id becomes the item id that removeDownloadItem deletes by.
        item.setItemId(mDBController.addDBDownloadItem(item));
        mItemList.add(item);
        sendDLEvent(2002, null);
    }
    
    public void updateDownloadItem(DownloadItem item)
    {
        mDBController.updateDBDownloadItem(item);
        sendDLEvent(2002, null);
    }
    
    public void removeDownloadItem(DownloadItem item)
    {
        // Only the row and list entry go; the .part file stays, see removeCacheSong.
        mDBController.deleteDBDlItemById(item.getItemId());
        mItemList.remove(item);
        sendDLEvent(2002, null);
    }
    
    public void removeDownloadItems(List<DownloadItem> items)
    {
        // Walks a copy, so the passed list may be one that the removal changes.
        for (DownloadItem item : new ArrayList<DownloadItem>(items))
        {
            removeDownloadItem(item);
        }
    }
    
    /**
     * Deletes the item's partial file.
     */
    public void removeCacheSong(DownloadItem item)
    {
        File part = new File(item.getFilePath() + item.getFileName() + ".part");
        // A missing .part is not an error; only a failed delete is logged.
        if (part.exists() && !part.delete())
        {
            logger.e("can not delete " + part.getPath());
        }
    }
    
    public void removeCacheSongs(List<DownloadItem> items)
    {
        for (DownloadItem item : items)
        {
            removeCacheSong(item);
        }
    }
    
    /**
     * A new list of the listed items that are not complete. The items themselves are the ones the
     * running task updates.
     */
    public ArrayList<DownloadItem> getAllNoneCompleteItems()
    {
        ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();
        for (DownloadItem item : mItemList)
        {
            if (item.getStatus() != 4)
            {
                list.add(item);
            }
        }
        return list;
    }
    
    /**
     * The first item added with this status, or null.
     */
    public DownloadItem getFirstDownloadItemByStatus(int status)
    {
        for (DownloadItem item : mItemList)
        {
            if (item.getStatus() == status)
            {
                return item;
            }
        }
        return null;
    }
    
    /**
     * True when the finished file is on disk.
     */
    public boolean isTheFileExist(DownloadItem item)
    {
        // Only the finished name is checked, not the .part file.
        return new File(item.getFilePath() + item.getFileName()).exists();
    }
    
    /**
     * The listed item for the same file, or null.
     */
    public DownloadItem isTheFileInDownloadList(DownloadItem item)
    {
        String path = item.getFilePath() + item.getFileName();
        for (DownloadItem listed : mItemList)
        {
            // Items match by joined path and name; the URL is not compared.
            if (path.equals(listed.getFilePath() + listed.getFileName()))
            {
                return listed;
            }
        }
        return null;
    }
    
    /**
     * When nothing runs, starts the first waiting item. A waiting item whose file exists becomes
     * complete and the next one is tried; short space pauses it. Both are reported with 2006. With
     * no unfinished item left, 2021 is sent.
     */
    private void startNextWaitingTask()
    {
        // Loops only to skip items whose file already exists. Every other outcome returns.
        while (BindingContainer.getInstance().isDownloadTaskListEmpty())
        {
            DownloadItem item = getFirstDownloadItemByStatus(2);
            if (item == null)
            {
                // 2021 is sent only when no listed item is unfinished, an empty list included.
                if (getAllNoneCompleteItems().isEmpty())
                {
                    sendDLEvent(2021, null);
                }
                return;
            }
            DownloadTask task = new DownloadTask(item);
            // Also true for -6, when the task was moved to another listed item or that file
            // already runs.
            if (submitMediaDlTask(task))
            {
                return;
            }
            // -5 means the file is already there, so the item is complete; -2 pauses it.
            item.setStatus(task.getErrCode() == -5 ? 4 : 3);
            updateDownloadItem(item);
            sendDLEvent(2006, task);
            if (task.getErrCode() != -5)
            {
                return;
            }
        }
    }
    
    private void sendDLEvent(int what, Object obj)
    {
        Message msg = mDispatcher.obtainMessage(what, obj);
        mDispatcher.sendMessage(msg);
    }
    
    /**
     * True while the task is the one tracked for its url, so late callbacks of a canceled task are
     * dropped.
     */
    private boolean isTracked(DownloadTask task)
    {
        // Compared by identity: a newer task for the same URL makes the older task's callbacks
        // stale.
        return BindingContainer.getInstance().getDownloadTask(task.getDownloadItem().getUrl()) == task;
    }
    
    @Override
    public void taskProgress(DownloadTask p_downloadTask, long p_cur, long p_max)
    {
        // The list reads progress from the item itself.
    }
    
    @Override
    public void taskStarted(final DownloadTask p_downloadTask)
    {
        // Callbacks come on the task's thread; posting moves the work onto the dispatcher's
        // thread.
        mDispatcher.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isTracked(p_downloadTask))
                {
                    sendDLEvent(2003, p_downloadTask);
                }
            }
        });
    }
    
    /**
     * The part file has been renamed. The media scanner is told about the new file, and the next
     * waiting item starts.
     */
    @Override
    public void taskCompleted(final DownloadTask p_downloadTask)
    {
        mDispatcher.post(new Runnable()
        {
            @Override
            public void run()
            {
                logger.d("taskCompleted(): " + p_downloadTask.getDownloadItem().getFileName());
                DownloadItem item = p_downloadTask.getDownloadItem();
                if (isTracked(p_downloadTask))
                {
                    // Untracked only when still tracked, so a newer task for the URL is left
                    // alone.
                    BindingContainer.getInstance().removeDownloadTask(item.getUrl());
                }
                // The item is marked complete whether or not the task was still tracked.
                item.setStatus(4);
                updateDownloadItem(item);
                // Tells the media scanner about the finished file so it reaches the media store.
                MediaScannerConnection.scanFile(mApp, new String[] { item.getFilePath() + item.getFileName() },
                    null, null);
                sendDLEvent(2004, p_downloadTask);
                // Runs after the task is untracked, so the empty check in startNextWaitingTask can
                // pass.
                startNextWaitingTask();
            }
        });
    }
    
    /**
     * Called on the canceling thread, so the task is untracked before cancelTask returns. A task
     * marked to wait goes back to waiting; otherwise its item is paused and the next waiting item
     * starts.
     */
    @Override
    public void taskCanceled(DownloadTask p_downloadTask)
    {
        // Not posted: the URL must be free when cancelTask returns, so cancelAllTask and a new
        // submit see nothing running.
        if (!isTracked(p_downloadTask))
        {
            return;
        }
        DownloadItem item = p_downloadTask.getDownloadItem();
        BindingContainer.getInstance().removeDownloadTask(item.getUrl());
        item.setStatus(p_downloadTask.getWaitOrNot() ? 2 : 3);
        updateDownloadItem(item);
        sendDLEvent(2007, p_downloadTask);
        // A task sent back to waiting does not start the queue again.
        if (!p_downloadTask.getWaitOrNot())
        {
            startNextWaitingTask();
        }
    }
    
    /**
     * The item is paused with its partial file kept; the queue stops until the user starts it again.
     */
    @Override
    public void taskFailed(final DownloadTask p_downloadTask, Throwable p_error)
    {
        // Logged at once on the task's thread; the state change itself is posted.
        logger.e("taskFailed(), error code " + p_downloadTask.getErrCode(), p_error);
        mDispatcher.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isTracked(p_downloadTask))
                {
                    return;
                }
                DownloadItem item = p_downloadTask.getDownloadItem();
                BindingContainer.getInstance().removeDownloadTask(item.getUrl());
                item.setStatus(3);
                updateDownloadItem(item);
                sendDLEvent(2006, p_downloadTask);
            }
        });
    }
    
    @Override
    public void taskEndAsWapClosed(DownloadTask p_downloadTask)
    {
        // A closed WAP connection is handled as a failure with no error: the item is paused.
        taskFailed(p_downloadTask, null);
    }
}
