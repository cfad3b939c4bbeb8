/*
 * Loads the song list for the title passed in the launching intent, either from cached XML in
 * BindingContainer or through an HTTP request, and lists the songs whose .mp3 is not yet in the
 * mpath folder. onHttpResponse parses the reply and calls addRow for each item; addRow fills
 * myContacts, downMap, filesizeMap and mSelectedNames. The names are saved to the "smslist"
 * preference, and the start button later reads them back to queue downloads through DLController.
 * The button then opens the running download list and closes this screen. HTTP listeners live only
 * between onResume and onPause, which also cancels and later resends a pending request.
 */
package com.elmetia.kab.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.elmetia.kab.BindingContainer;
import com.elmetia.kab.Controller;
import com.elmetia.kab.KabApplication;
import com.elmetia.kab.R;
import com.elmetia.kab.download.DLController;
import com.elmetia.kab.download.DownloadItem;
import com.elmetia.kab.download.DownloadTask;
import com.elmetia.kab.http.HttpController;
import com.elmetia.kab.http.HttpEventListener;
import com.elmetia.kab.http.HttpRequest;
import com.elmetia.kab.http.HttpRequestBuilder;
import com.elmetia.kab.http.HttpTask;
import com.elmetia.kab.http.item.Audio;
import com.elmetia.kab.http.item.MyContact;
import com.elmetia.kab.ui.widgets.DialogUtil;
import com.elmetia.kab.util.MyLogger;
import com.elmetia.kab.util.Utt;
import com.elmetia.kab.util.XMLParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UpdateListShowActivity extends AnimationListActivity implements HttpEventListener  {
	private SharedPreferences settings;
	static final String pre_url = "http://www.musicapp.example/android/getList.action?name=";
	static final String download_url = "http://www.musicapp.example/android/mdownload.action?";
	static final String PW = "SECRET_PLACEHOLDER";
    static final String sn = "ddd";
	/**
	 * Number of items in the last parsed list, counting those that addRow skipped; it stays 0
	 * until a response arrives and bounds the paging in handleUIEvent.
	 */
	private int mPageTotalCount;
	private int mCurrentPageNo = 6;
	private int mTargetPageNo = 1;
	public String mpath;
	public int category;
	public String title;
	/**
	 * Only the first item queued by this instance gets status 1; every later item, even from a
	 * later click, gets status 2.
	 */
	private boolean mFirstItemPending = true;
	/** Set when onPause cancels the pending list request, so that onResume sends it again. */
	private boolean mResendOnResume = false;
	private static final MyLogger logger = MyLogger.getLogger("UpdateListShowActivity");
	private Controller mController = null;
	private HttpTask mCurrentTask = null;
	private HttpController mHttpController = null;
	private DLController mDLController = null;
	private DownloadTask mCurrentDownloadTask = null;
	private Dialog mCurrentDialog = null;
	/**
	 * Static, so it is shared by every instance of this screen; the list adapter shows it
	 * directly.
	 */
	public static List<MyContact> myContacts =  new ArrayList<MyContact>();
    private SendFriendListAdapter lvAdapter = null;
    private ListView mListView = null;
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(2);
	/**
	 * Song name to download URL, built in addRow; for a duplicate name the later entry wins.
	 */
	Map<String, String> downMap       = new HashMap<String, String>();
	/**
	 * Song name to file size as text; the click handler parses it with Integer.parseInt, so a
	 * non-numeric size throws there.
	 */
	Map<String, String> filesizeMap   = new HashMap<String, String>();

	public Button beginSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.v("onCreate() ---> Enter");
       // Window features must be requested before setContentView, which is called further down.
       requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        title = bundle.getString("title");
        mpath = bundle.getString("mpath");
        logger.d("title =" + title + " mpath = " + mpath);

        mController = ((KabApplication) this.getApplication()).getController();	
		mHttpController = mController.getHttpController();
		mDLController = mController.getDLController();
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		// Clears any list saved by an earlier visit, so only names from this instance's response
		// are queued.
		editor.putString("smslist", "");
		editor.commit();
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.updatelist);
        mListView = (ListView) findViewById(R.id.result);
        beginSend = (Button) findViewById(R.id.beginSearch);
        beginSend.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                	// "smslist" holds mSelectedNames.toString(), e.g. "[a, b]", which
                                	// becomes {"a", "b"}. A name containing ", " splits into parts
                                	// that have no size in filesizeMap, so those parts are skipped
                                	// below.
                                	String savedNames = settings.getString("smslist","");
                                	String tmp = savedNames.replace("[", "");
                                	tmp = tmp.replace("]", "");
                                	String[] savedNamesArr = tmp.split(", ");
                                	// Every running download task is cancelled before the selected
                                	// songs are queued again.
                                	mDLController.cancelAllTask();
                                    int msize = savedNamesArr.length;
                                    if( savedNames != ""){
                                    for(int i=0; i<msize; i++){
                                    String name = savedNamesArr[i];
                                    String tempurl = downMap.get(name);
                                    String tempfileSize = filesizeMap.get(name); 
                                    String tempfilename = name+ ".mp3";
                                    // Names with no recorded size are skipped. With an empty list,
                                    // "[]" becomes "" and then {""}, which has no size and is
                                    // dropped here.
                                    if(tempfileSize==null || tempfileSize.compareTo("")==0) continue;
                                    int dstatus;
                                    if(mFirstItemPending){
                                        dstatus=1;
                                        mFirstItemPending=false;
                                      }else{
                                          dstatus=2;
                                        }
                                    DownloadItem item = new DownloadItem(-1,dstatus,tempurl,new Date().getTime(),
                                    		new Date().getTime(),
                                    		mpath,tempfilename,name,Integer.parseInt(tempfileSize),0,0,"0.0.0.0",0,-50,
                                    		"-1","dd",title);
                                    
                                    logger.d("start download url ====== "+ tempurl);
                                    logger.d("add download itemfilepath ====== "+ item.getFilePath());
            						mCurrentDownloadTask = new DownloadTask(item);
            						
            						// With tasks already queued, the item joins the list instead
            						// of being submitted.
            						if(!BindingContainer.getInstance().isDownloadTaskListEmpty())
            						{
                                        if(!mDLController.isTheFileExist(item))
                                            {
                                        		DownloadItem oldItem = mDLController.isTheFileInDownloadList(item);
                                        		// A new entry is added with status 2, even when
                                        		// mFirstItemPending gave it status 1.
                                        		if(oldItem == null){
                                        			item.setStatus(2);
                                                    mDLController.addDownloadItem(item);
                                        		}else{
                                        			int status = oldItem.getStatus();
                                        			// For an entry with status 4, its progress and size
                                        			// fields are overwritten from the new item.
                                        			if(status == 4){
                                            			oldItem.setDownloadSize(item.getDownloadSize());
                                            			oldItem.setSizeFromStart(item.getSizeFromStart());
                                            			oldItem.setTimeStartDL(item.getTimeStartDL());
                                            			oldItem.setFileSize(item.getFileSize());
                                            		}
                                        			// Any existing entry not in status 1 is set to
                                        			// status 2; an entry in status 1 keeps its status.
                                        			if(status != 1){
                                                        oldItem.setStatus(2);
                                        			} 
                                        		}
            								}
                                        }
                                        else
                                        {
            							// no queued tasks yet: submit this one directly
            							if(!mDLController.submitMediaDlTask(mCurrentDownloadTask))
            							{
            								// When submission fails with error -5 or -2, the task
            								// reference is dropped; other error codes leave it
            								// set.
            								if(mCurrentDownloadTask.getErrCode() == -5 )
            								{
                                                mCurrentDownloadTask = null;

            								}
            								else if(mCurrentDownloadTask.getErrCode() == -2)
            								{
            				                    mCurrentDownloadTask = null;
            								}
            							}
            							else{

                                            if( mCurrentDownloadTask.getErrCode() == -6 ){
                                                // error -6: the item is not added to the download list
                                            }else {
                                                mDLController.addDownloadItem(item);
                                            }
            							}
           						}
                                  }
                             } 
                                    // The download list opens and this screen finishes whether or
                                    // not any item was queued.
                                    Intent intent = new Intent(UpdateListShowActivity.this, DownloadRunningListActivity.class);
                                    startActivity(intent); 
                                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                                    
                                    finish();
                                }
                                      });

        
        initView();
        logger.v("onCreate() ---> Exit");
    }

    /**
     * Builds the download URL for one song and records the song only when its name has no path
     * separator and no file of that name exists yet. The resid, sid, singerName and price
     * parameters and the list argument are not read.
     */
    private void addRow(List<Map<String, Object>> list,int resid,String name, String aid,String sid,String singerName,String price,String fileSize) {
    	// The md5 parameter is the value Utt.MD5 returns for aid, sn and PW joined in that order.
    	String temp= Utt.MD5(aid + sn + PW); 
        String url = download_url + "aid=" + aid + "&sn=" + sn + "&md5=" + temp;
           	logger.d("url========================================"+ url);
                String fileName  = name + ".mp3";
                // mpath is joined to the file name with no separator, so it must end with one for
                // the check to look inside that folder.
                String filePath  =  mpath +  fileName;
                File sdFile = new File(filePath);
                if(isPlainFileName(name) && !sdFile.exists()) { 
                    MyContact mcc = new MyContact();
                    mcc.setFirstName(name);
                    mcc.setaid(aid);
                    mcc.setfileSize(fileSize);
                    myContacts.add(mcc);
                    // mSelectedNames must already exist; onHttpResponse creates it before calling
                    // addRow. For a duplicate name the later URL and size replace the earlier
                    // ones, but the name is listed twice.
                    mSelectedNames.add(name);
                    downMap.put(name,url);
                    filesizeMap.put(name,fileSize);
                    }
                }

    /**
     * Returns true for null or for a name without '/' or '\\'. A null name still passes and
     * becomes "null.mp3" in addRow.
     */
    private static boolean isPlainFileName(String name) {
        return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0);
    }

    @Override
    public void onResume() {
        logger.v("onResume() ---> Enter");
        super.onResume();
        // Listeners are added here and removed in onPause, so responses that arrive while paused
        // are not handled. onPause also cancels the pending request, which is sent again here.
        mController.addHttpEventListener(3003, this);
        mController.addHttpEventListener(3004, this);
        mController.addHttpEventListener(3006, this);
        mController.addHttpEventListener(3007, this);
        if (mResendOnResume) {
            mResendOnResume = false;
            initView();
        }
        logger.v("onResume() ---> Exit");
    }
    
    @Override
    public void onPause() {
        logger.v("onPause() ---> Enter");
        super.onPause();
        // A request is resent on resume only if one was still pending here; a list built from
        // cached XML never sets mCurrentTask.
        mResendOnResume = (mCurrentTask != null);
        CancelPreviousReq();
        mController.removeHttpEventListener(3003, this);
        mController.removeHttpEventListener(3004, this);
        mController.removeHttpEventListener(3006, this);
        mController.removeHttpEventListener(3007, this);
        logger.v("onPause() ---> Exit");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // myContacts is static, so it is emptied after leaving or the next instance would start
        // with these rows.
        myContacts.clear();
        overridePendingTransition(R.anim.back_slide_in_down, R.anim.back_slide_out_down);
    	}
    
    private void initView() {
    	beginSend.setText("正在载入数据...");
    	beginSend.setEnabled(false);
    	// myContacts is static and addRow only appends to it, so it is cleared before each load
    	// and on back. Otherwise a later instance would show earlier rows.
    	myContacts.clear();
    	// The request URL is the list address plus the URI-encoded title, and it is also the key
    	// for the XML cache lookup.
    	HttpRequest req = HttpRequestBuilder.buildRequest(2011);
       	 String urlsearch = pre_url + Uri.encode(title);
	     req.setURL(urlsearch);
	     String url = req.getURL();
	     // With cached content for this URL, the list is built from it and no request is sent.
	     String xmlRawData = BindingContainer.getInstance().getXMLContent(url);
         if (xmlRawData != null) {
        	 logger.v("xmlRawData ==" +  xmlRawData);
        	 // With cached XML the response is handled at once, on this thread, through a task
        	 // whose body is the cached string's bytes; no dialog is shown.
        	 onHttpResponse(new HttpTask(req, null) {
        		 @Override
        		 public byte[] getResponseBody() {
        			 return xmlRawData.getBytes();
        		 }
        	 });
         }
         else
         {
        	 // mCurrentTask is kept so handleMMHttpEvent can match the reply by transaction id and
        	 // CancelPreviousReq can cancel it.
        	 mCurrentTask=  mHttpController.sendRequest(req);
             logger.v("start ============ ==" +  mCurrentTask);
             showInitingDialog();
 		   setProgressBarIndeterminateVisibility(true); 

         }
    }
    
    /**
     * Pages hold 6 items. From the start values (target 1, current 6), 4005 sets target 2 and
     * current 12. With 20 items in total, target 4 (current 24) is clamped to current 20 and
     * target 3. Going below page 1 resets to target 1 and current 6.
     */
    public void handleUIEvent(Message msg) {
        // Any pending list request and its dialog are dropped before the page changes.
        CancelPreviousReq();
        logger.v("mPageTotalCount == "+ mPageTotalCount);
        logger.v("mTargetPageNo == "+ mTargetPageNo + "mCurrentPageNo ==" + mCurrentPageNo);
        switch (msg.what) {
            case 4005:
            	mTargetPageNo = mTargetPageNo + 1;
                mCurrentPageNo = mTargetPageNo * 6;
                break;

            case 4006:
                mTargetPageNo--;
                mCurrentPageNo = mTargetPageNo * 6;
                break;
                
           default:
                break;
            }
        
        // The lower bound is checked first. With mPageTotalCount 0, message 4005 from target 1
        // sets current 12; 12 > 0, so current becomes 0 and target 0/6 = 0, which is not reset.
        if (mTargetPageNo < 1) {
            mCurrentPageNo = 6;
            mTargetPageNo = 1;

        } else if (mCurrentPageNo > mPageTotalCount) {

            mCurrentPageNo = mPageTotalCount;
            mTargetPageNo = (mPageTotalCount / 6);
        }
    }


    @Override
    public void handleMMHttpEvent(Message msg) {
        logger.v("handleMMHttpEvent() ---> Enter");

        HttpTask task = (HttpTask) msg.obj;

        if (task == null) {
            logger.v("Thus http message is not for this activity");
            return;
        }

        // Replies of request type 1026 skip the transaction check; any other reply must match the
        // pending task, or it is ignored.
        if (task.getRequest().getReqType() != 1026) {
            if ((mCurrentTask == null) || (task.getTransId() != mCurrentTask.getTransId())) {
                logger.v("Thus http message is not for this activity");
                return;
            }
        }

        // The pending task is cleared and its dialog dismissed before dispatch, so this happens
        // for every accepted event, including 3007, which has no case below.
        this.mCurrentTask = null;

        if (this.mCurrentDialog != null) {
            this.mCurrentDialog.dismiss();
            this.mCurrentDialog = null;
        }

        // 3003 parses the reply, 3004 shows a failure dialog and 3006 shows a timeout dialog.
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
                
            default:
                break;
        }
        logger.v("handleMMHttpEvent() ---> Exit");
    }

    
    /**
     * Created anew for each parsed list and filled by addRow; its toString is what "smslist"
     * stores.
     */
    private   ArrayList<String>    mSelectedNames;
    private void onHttpResponse(HttpTask task) {
        logger.v("onGotHttpResponse() ---> Enter");

        int type = task.getRequest().getReqType();
        logger.i("Response type is: " + type);

  
        byte[] data = task.getResponseBody();
        XMLParser xml = new XMLParser(data);
        // A validerrorcode tag in the reply means an error; its validerrorinfo text is then shown
        // in a dialog.
        String vc_error =xml.getValueByTag("validerrorcode");

        if(vc_error==null){
           List<Audio> songlist = xml.getListByTag("item", Audio.class);
           mSelectedNames =new ArrayList<String>();
           if(songlist != null){
        	   Iterator<Audio> iter = songlist.iterator();
        	   int j=0;
        	   while(iter.hasNext())
               {
        		   Audio wosong = iter.next();
        		   addRow(list, R.drawable.download_yes, wosong.name, wosong.id, wosong.id, wosong.id,
  					 	wosong.id,wosong.fileSize);
        		  j++;
        	   }
               // For example, 10 items with 3 already on disk give mPageTotalCount 10 but only 7
               // rows.
               mPageTotalCount = j;
           logger.i("findxml==" + "length === "+j);  
           // the list is stored as "[a, b, ...]" and split again when the download starts
           SharedPreferences.Editor editor = settings.edit();
           editor.putString("smslist", mSelectedNames.toString());
           editor.commit();
           // A new adapter is made over the shared myContacts each time a list is parsed.
           lvAdapter = new SendFriendListAdapter(getBaseContext(), myContacts); 
           mListView.setAdapter(lvAdapter);
           beginSend.setText("开始下载");
           beginSend.setEnabled(true);
           }else
           {
        	   // When the reply has no item list, the screen closes without showing a message.
        	   finish();  
           }
            
        }else
        {
      	  // The button keeps its loading label and stays disabled after this error dialog.
      	  String vc_errorinfo =xml.getValueByTag("validerrorinfo");
      	  DialogUtil.show1BtnDialogWithIconTitleMsg(UpdateListShowActivity.this,
              		R.drawable.dialog_notice, getText(R.string.title_error_common), vc_errorinfo,
             			DialogUtil.defaultDismissListener);
           }
        	   logger.v("onGotHttpResponse() ---> Exit");
    }

    
    /**
     * Shows a timeout dialog; the request is not retried.
     */
    private void onSendHttpRequestTimeOut(HttpTask task){
        logger.v("onSendHttpRequestTimeOut() ---> Enter");
        DialogUtil.show1BtnDialogWithIconTitleMsg(UpdateListShowActivity.this,
                R.drawable.dialog_notice, getText(R.string.title_error_common),
                getText(R.string.connect_timeout_common), DialogUtil.defaultDismissListener);
        logger.v("onSendHttpRequestTimeOut() ---> Exit");
    }


    /**
     * Shows a failure dialog; the task argument is not read.
     */
    private void onSendHttpRequestFail(HttpTask task){
        logger.v("onSendHttpRequestFail() ---> Enter");

        DialogUtil.show1BtnDialogWithIconTitleMsg(UpdateListShowActivity.this,
                R.drawable.dialog_notice, getText(R.string.title_error_common),
                "访问失败", DialogUtil.defaultDismissListener);
        logger.v("onSendHttpRequestFail() ---> Exit");
    }

    
    /**
     * Cancels the pending request through HttpController, clears it and dismisses any open dialog;
     * used by onPause, handleUIEvent and the progress dialog's cancel button.
     */
    public void CancelPreviousReq() {
        logger.v("call  CancelPreviousReq  with  mCurrentTask = " + mCurrentTask);
        if (null != mCurrentTask) {
        	mHttpController.cancelTask(mCurrentTask);
            mCurrentTask = null;
        }

        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }
    }
    
    /**
     * The returned dialog is kept in mCurrentDialog, so a reply or a cancel can dismiss it.
     */
    private void showInitingDialog(){
        logger.v("showInitingDialog() ---> Enter");
        mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(
                UpdateListShowActivity.this,
                0,
                R.string.waitting,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel the pending request when the user presses "Cancel".
                        CancelPreviousReq();
                        // onResume adds the listeners again but resends only when mResendOnResume
                        // is set, which CancelPreviousReq does not do.
                        onResume();
                    }
                });
        logger.v("showInitingDialog() ---> Exit");
    }

    private void refreshPageUI() {
        logger.v("refreshPageUI() ---> Enter");

        logger.v("refreshUI() ---> Exit");
    }

 
}
