package com.elmetia.kab.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What HttpTask sends: a typed GET (or POST) to a URL with optional query parameters, body and
 * headers.
 */
public class HttpRequest {
    private int mReqType = 0;
    private String mURL = null;
    private final List<String[]> mUrlParams = new ArrayList<String[]>();
    private boolean mIsPost = false;
    private String mReqBodyString = null;
    private byte[] mReqBody = null;
    /**
     * Defaults that stay until changed; this class has no setters for them.
     */
    private String mContentType = "text/xml";
    private String mContentEncoding = "UTF-8";
    private final Map<String, String> mHeaders = new HashMap<String, String>();

    public int getReqType() {
        return mReqType;
    }

    public void setReqType(int reqType) {
        mReqType = reqType;
    }

    public String getURL() {
        return mURL;
    }

    public void setURL(String url) {
        mURL = url;
    }

    /**
     * Parameters are appended to the URL in the order added; a null value is sent empty.
     */
    public void addUrlParams(String name, String value) {
        mUrlParams.add(new String[] { name, value });
    }

    /**
     * The URL followed by the URL-encoded parameters, joined with '?' or, when the URL already has
     * a query, '&'.
     */
    public String getUrlWithParams() {
        if (mUrlParams.isEmpty()) {
            // With no parameters the URL is returned unchanged, null included.
            return mURL;
        }
        // A null URL counts as empty, so only the parameters come out, for example "?a=1".
        StringBuilder sb = new StringBuilder(mURL == null ? "" : mURL);
        // A URL that already holds a query gets '&': "p?x=1" plus b=2 gives "p?x=1&b=2".
        char sep = sb.indexOf("?") < 0 ? '?' : '&';
        for (String[] p : mUrlParams) {
            sb.append(sep).append(encode(p[0])).append('=').append(encode(p[1]));
            sep = '&';
        }
        return sb.toString();
    }

    private static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this unencoded fallback is not reached in
            // practice.
            return s;
        }
    }

    public boolean isPostMethod() {
        return mIsPost;
    }

    public String getReqBodyString() {
        return mReqBodyString;
    }

    public byte[] getReqBody() {
        return mReqBody;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getContentEncoding() {
        return mContentEncoding;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }
}
