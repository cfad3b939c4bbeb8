/*
 * Checks the XML parser on non-XML input, null input and a small response body, and also checks
 * two helpers, Utt.MD5 and Util.makeTimeString. getListByTag builds one Audio per matching element
 * by setting fields from child elements of the same name, which Audio.toString then shows.
 */
package com.elmetia.kab.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.elmetia.kab.http.item.Audio;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the app itself is not needed here
public class XMLParserTest {

    @Test
    public void bytesThatAreNoXmlGiveNoRootAndNoValues() {
        // Bytes that do not parse leave the root null, and every lookup then returns null instead
        // of throwing.
        XMLParser xml = new XMLParser("12 albums".getBytes());
        assertNull(xml.getRoot());
        assertNull(xml.getValueByTag("validerrorcode"));
        assertNull(xml.getListByTag("item", Audio.class));
        // A null byte array is accepted and also gives no root.
        assertNull(new XMLParser(null).getRoot());
    }

    @Test
    public void listByTagFillsPublicFieldsFromSameNamedChildren() {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><memo>ok</memo>"
                + "<item><name>Ch 1</name><id>7</id><fileSize>300</fileSize></item>"
                + "<item><id>8</id><extra><name>inner</name></extra></item></response>";
        XMLParser xml = new XMLParser(body.getBytes());

        List<Audio> items = xml.getListByTag("item", Audio.class);

        assertEquals(2, items.size());
        assertEquals("name=Ch 1 | id=7 | fileSize=300", items.get(0).toString());
        // Only direct children count: the nested <name> does not fill the second item.
        assertEquals("name=null | id=8 | fileSize=null", items.get(1).toString());
        // memo is found even though it sits outside any item.
        assertEquals("ok", xml.getValueByTag("memo"));
        assertNull(xml.getValueByTag("validerrorcode"));
    }

    @Test
    public void md5IsLowercaseHexAndTimesShowMinutesOrHours() {
        // The digest comes back as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utt.MD5("abc"));
        // 5999 ms is cut down to 5 whole seconds, shown as minutes and two-digit seconds.
        assertEquals("0:05", Util.makeTimeString(5999));
        // 3660000 ms is 61 minutes, so an hours field appears: 1:01:00.
        assertEquals("1:01:00", Util.makeTimeString(3660000));
    }
}
