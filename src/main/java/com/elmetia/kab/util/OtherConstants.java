/*
 * Shared constants for the music client: dotted key strings, string and integer codes for content
 * types, order and membership states, network request results, help and recommend categories,
 * download tab names and SMS compose values. Fields of an interface are implicitly public, static
 * and final, so implementing it or qualifying with its name gives read-only access.
 */
package com.elmetia.kab.util;

public interface OtherConstants {
    public static final String CURRENT_PAGE_OF_LIST =
            "com.elmetia.kab.anylistactivity.currentpage";

    public static final String IS_CONTENT_FROM_SERVER =
            "com.elmetia.kab.ui.activity.online.onlinemusicplaylistcontentactivity.from.server";
    public static final String SELECTED_PLAYLIST_POS =
            "com.elmetia.kab.ui.activity.online.onlinemusicplaylistcontentactivity.playlist.pos";


    /**
     * These codes are strings, so they must be compared with equals rather than ==.
     */
    public static final String CONTENT_INFO_TYPE_ONLINE_LISTEN = "1";
    public static final String CONTENT_INFO_TYPE_VIBRATE_TONE = "2";
    public static final String CONTENT_INFO_TYPE_MV = "3";

    /**
     * In the codes from "23" to "14", the second character matches the digit held by
     * WHOLE_SONG_PID_3 or WHOLE_SONG_PID_4, and the first character differs per order state.
     */
    public static final String WHOLE_SONG_NOT_ORDER = "00";
    public static final String WHOLE_SONG_PRE_UNORDER_PID_3 = "23";
    public static final String WHOLE_SONG_PRE_UNORDER_PID_4 = "24";
    public static final String WHOLE_SONG_PRE_ORDER_PID_3 = "33";
    public static final String WHOLE_SONG_PRE_ORDER_PID_4 = "34";
    public static final String WHOLE_SONG_ORDER_PID_3 = "13";
    public static final String WHOLE_SONG_ORDER_PID_4 = "14";
    public static final String WHOLE_SONG_PID_3 = "3";
    public static final String WHOLE_SONG_PID_4 = "4";


    /**
     * Levels rise with the number, from 0 for no membership to 2 for the highest, so they can be
     * compared numerically.
     */
    public static final int MEMBERSHIP_LEVEL_NOT_MEMBER = 0;
    public static final int MEMBERSHIP_LEVEL_NORMAL_MEMBER = 1;
    public static final int MEMBERSHIP_LEVEL_HIGN_MEMBER = 2;

    /**
     * The three results are distinct, running from 1 for a request just started down to -1 for
     * failure.
     */
    public static final int APN_REQUEST_STARTED = 1;
    public static final int APN_ALREADY_ACTIVE  = 0;
    public static final int APN_ALREADY_FAILURE = -1;

    public static final String APN_TYPE_WAP = "cmwap";

    public static final String NEWS_OF_THIS_PAGE =
            "com.elmetia.kab.onlinemusicinformationactivity.allnews";
    public static final String NEWS_CUR_POSTION =
            "com.elmetia.kab.onlinemusicinformationactivity.currentpos";
    public static final String NEWS_CUR_PAGE =
            "com.elmetia.kab.onlinemusicinformationactivity.currentpage";

    /**
     * Help types are the contiguous values 0 to 4.
     */
    public static final int HELP_TYPE_GET_HELP = 0;
    public static final int HELP_TYPE_GET_PRICE = 1;
    public static final int HELP_TYPE_GET_RIGHT = 2;
    public static final int HELP_TYPE_GET_CONSTITUTION = 3;
    public static final int HELP_TYPE_GET_RINGING = 4;

    /**
     * These state strings share "0" and "2" with the ONLINE_SONG_FLAG values, so a value alone
     * does not tell which group it came from.
     */
    public static final String STATE_ONLINE_SONG_NOT_ORDER = "0";
    public static final String STATE_ONLINE_SONG_ALREADLY_ORDER = "1";
    public static final String STATE_ONLINE_SONG_CANCEL_BUT_CAN_USE = "2";

    public static final int 
    		ONLINE_SONG_NO_RIGHT_LISTEN_TIME            = 30 * 1000; // milliseconds

    public static final String ONLINE_SONG_FLAG_NOT_HIGN_MEMBER = "0";
    public static final String ONLINE_SONG_FLAG_HIGN_MEMBER = "2";

    public static final String TAG_TYPE_OF_MULTI_PROCESS =
            "com.elmetia.kab.multiprocess.type";
    /**
     * Paired with the key string declared just above.
     */
    public static final int TAG_TYPE_OF_MULTI_PROCESS_LISTEN = 1;
    public static final int TAG_TYPE_OF_MULTI_PROCESS_DOWNLOAD = 2;

    public static final String TAG_ENTRY_TO_MULTI_PROCESS_ACTIVITY = "com.elmetia.kab.multiprocess.entry";
    public static final int TAG_ENTRY_TO_MULTI_PROCESS_ACTIVITY_FROM_CATALOG = 1;
    public static final int TAG_ENTRY_TO_MULTI_PROCESS_ACTIVITY_FROM_CONTENT = 2;

    public static final int ENTRY_TO_SUBSCRIBE_FROM_ENTRY_OPTION_MENU = 0;
    public static final int ENTRY_TO_SUBSCRIBE_FROM_DOWNLOAD_WITHOUGHT_RIGHT = 1;

    public static final String TAB_SPEC_KEY =
            "com.elmetia.kab.ui.activity.online.onlinemusicdownloadtabhostactivity.tabspec";

    public static final String TAB_COMPLETE_LIST = "complete_list";
    public static final String TAB_RUNNING_LIST  = "running_list";

    public static final int DRM_SONG_FREE_RENEW                 = 7;
    /**
     * A six-character string, matched by string equality and not as a number.
     */
    public static final String ORDER_WHOLE_SONG_RETCODE_SUCCESS = "000000";

    public static final String RECOMMEND_TYPE_KEY =
            "com.elmetia.kab.ui.activity.online.OnlineMusicRecommendActivity.tabspec";
    public static final String RECOMMEND_SONG_CONTENTID =
            "com.elmetia.kab.ui.activity.online.OnlineMusicRecommendActivity.cotentid";
    
    /**
     * Recommend types are the contiguous values 5 to 8.
     */
    public static final int RECOMMEND_TYPE_PRESENT_SONG         = 5;
    public static final int RECOMMEND_TYPE_RECOMMEND_SONG       = 6;
    public static final int RECOMMEND_TYPE_RECOMMEND_CLUB       = 7;
    public static final int RECOMMEND_TYPE_RECOMMEND_MOBILEMUSIC= 8;

    /**
     * Text placeholder for a value that is not available.
     */
    public static final String UNKNOWN_STRING = "<unknown>";
    
    /**
     * Prefix for an smsto URI; SMS_TYPE and SMS_BODY are the standard Android MIME type and extra
     * name for the messaging screen.
     */
    public static final String SMS_URI = "smsto://";
    public static final String SMS_TYPE = "vnd.android-dir/mms-sms";
    public static final String SMS_BODY = "sms_body";

}
