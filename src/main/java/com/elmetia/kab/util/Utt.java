package com.elmetia.kab.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Small web helpers used by the list screens.
 */
public class Utt {

    /**
     * Fetches url with a GET and returns the body as text, or null when the server answers with
     * anything but 200.
     */
    public static String getWeb(String url) throws ClientProtocolException, IOException {
        // A fresh client on every call, with the timeouts and proxy of createHttpClient.
        DefaultHttpClient client = Util.createHttpClient();
        try {
            HttpResponse response = client.execute(new HttpGet(url));
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            // UTF-8 is used only when the reply declares no charset of its own.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } finally {
            // Shutting the manager down frees the connection on every path: a 200, another status,
            // or an exception.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * MD5 of the UTF-8 bytes of s as 32 lowercase hex digits.
     */
    public static String MD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two digits per byte, high nibble first. The & 0xf drops sign extension, so byte
                // 0x0a gives "0a" and -1 gives "ff".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5 and UTF-8, so neither catch is expected to run.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
