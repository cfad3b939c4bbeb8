/*
 * Holds app-wide constants and a set of mutable static fields that carry settings sent by the
 * server at startup. initServerParam parses an XML byte array with XMLParser and copies the text
 * of each known tag into its matching static field. The rest of the app shares these fields as
 * global state, so they only hold server values after initServerParam has run with non-null
 * content.
 */
package com.elmetia.kab;

import android.os.Environment;

import com.elmetia.kab.util.XMLParser;

public class GlobalSettingParameter {
    /**
     * Resolved once at class load: the external storage root path followed by "/kab/", ending in a
     * slash so file names can be appended directly.
     */
    public static final String LOCAL_BASE_STORE_SD_DIR = Environment.getExternalStorageDirectory() + "/kab/";
    /**
     * 2 * 1024 * 1024 = 2097152 bytes, that is 2 MiB.
     */
    public static final int RESERVE_SPACE = 2 * 1024 * 1024;
    public static final int NOTIFICATION_PLAYBACK_STATUS_ID = 0x01;
    /**
     * The two notification ids differ, so the playback and download notifications can be shown at
     * once without one replacing the other.
     */
    public static final int NOTIFICATION_DOWNLOAD_STATUS_ID = 0x02;
    /**
     * A mutable static flag, false until some code sets it.
     */
    public static boolean isSupportEQSetting = false;

    /**
     * Each server field stays null until initServerParam assigns it.
     */
    public static String SERVER_INIT_PARAM_MEMBER = null;
    public static String SERVER_INIT_PARAM_MDN = null;
    public static String SERVER_INIT_PARAM_TIMESTEP = null;
    public static String SERVER_INIT_PARAM_SMS_PORT = null;
    public static String SERVER_INIT_PARAM_SEND_INFO = null;
    public static String SERVER_INIT_PARAM_BITERATE = null;
    public static String SERVER_INIT_PARAM_QQORDER = null;
    public static String SERVER_INIT_PARAM_CANCELDES = null;
    public static String SERVER_INIT_PARAM_PACKAGE_SIZE = null;
    public static String SERVER_INIT_PARAM_SCROLL_INFO = null;
    public static String SERVER_INIT_PARAM_ITEM_COUNT = null;
    public static String SERVER_INIT_PARAM_BUFFER_SIZE = null;
    public static String SERVER_INIT_PARAM_SEARCH_INFO = null;
    public static String SERVER_INIT_PARAM_ORDER_INFO = null;
    public static String SERVER_INIT_PARAM_ONLINE_MUSIC_ORDER_STATUS = null;
    public static String SERVER_INIT_PARAM_DEVICE_CONTROL = null;
    public static String SERVER_INIT_PARAM_NEED_UPDATE = null;
    public static String SERVER_INIT_PARAM_UPDATE_INFO = null;
    public static String SERVER_INIT_PARAM_UPDATE_VERSION = null;
    public static String SERVER_INIT_PARAM_UPDATE_URL = null;

    /**
     * A fixed cap of 20 songs.
     */
    public static final int MAX_NUMBER_OF_SONG_IN_DEFAULT_PLAYLIST = 20;

    //local param tags
    public static final String LOCAL_PARAM_APN_TEST_FILE_PATH = "/opl/etc/apntest_config.xml";
    /**
     * Tag names to look up in the APN test config file named by LOCAL_PARAM_APN_TEST_FILE_PATH.
     */
    public static final String LOCAL_PARAM_APN_TEST_TAG_NAME = "NAME";
    public static final String LOCAL_PARAM_APN_TEST_TAG_HOST = "HOST";
    public static final String LOCAL_PARAM_APN_TEST_TAG_PORT = "PORT";
    public static final String LOCAL_PARAM_APN_TEST_TAG_TYPE = "TYPE";

    /**
     * Returns false only when xmlContent is null, and in that case every field keeps its previous
     * value.
     */
    public static boolean initServerParam(byte[] xmlContent) {
        boolean ret = false;
        if (xmlContent == null) {
            return ret;
        }

        // Each call builds a new parser and overwrites all nineteen fields with whatever
        // getValueByTag returns for this content.
        XMLParser xmlParser = new XMLParser(xmlContent);
        SERVER_INIT_PARAM_MEMBER = xmlParser.getValueByTag("member");
        SERVER_INIT_PARAM_MDN = xmlParser.getValueByTag("mdn");
        SERVER_INIT_PARAM_TIMESTEP = xmlParser.getValueByTag("timestep");
        // The "port" tag fills the SMS port field.
        SERVER_INIT_PARAM_SMS_PORT = xmlParser.getValueByTag("port");
        SERVER_INIT_PARAM_SEND_INFO = xmlParser.getValueByTag("sendinfo");
        SERVER_INIT_PARAM_QQORDER = xmlParser.getValueByTag("qqorder");
        SERVER_INIT_PARAM_CANCELDES = xmlParser.getValueByTag("canceldes");
        SERVER_INIT_PARAM_PACKAGE_SIZE = xmlParser.getValueByTag("packagesize");
        SERVER_INIT_PARAM_SCROLL_INFO = xmlParser.getValueByTag("scrollinfo");
        SERVER_INIT_PARAM_ITEM_COUNT = xmlParser.getValueByTag("itemcount");
        SERVER_INIT_PARAM_BUFFER_SIZE = xmlParser.getValueByTag("buffersize");
        SERVER_INIT_PARAM_SEARCH_INFO = xmlParser.getValueByTag("searchinfo");
        SERVER_INIT_PARAM_ORDER_INFO = xmlParser.getValueByTag("orderinfo");
        // The "order" tag fills the online order status, while "orderinfo" above fills ORDER_INFO.
        SERVER_INIT_PARAM_ONLINE_MUSIC_ORDER_STATUS = xmlParser.getValueByTag("order");
        SERVER_INIT_PARAM_DEVICE_CONTROL = xmlParser.getValueByTag("devicecontrol");
        SERVER_INIT_PARAM_NEED_UPDATE = xmlParser.getValueByTag("needupdate");
        SERVER_INIT_PARAM_UPDATE_INFO = xmlParser.getValueByTag("updateinfo");
        SERVER_INIT_PARAM_UPDATE_VERSION = xmlParser.getValueByTag("updateversion");
        SERVER_INIT_PARAM_UPDATE_URL = xmlParser.getValueByTag("updateurl");
        // The "bitrate" tag fills the field named BITERATE.
        SERVER_INIT_PARAM_BITERATE = xmlParser.getValueByTag("bitrate");

        // True for any non-null input, whichever tags were actually found.
        ret = true;

        return ret;
    }
}
