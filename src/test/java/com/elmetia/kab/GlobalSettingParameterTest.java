/*
 * Checks that initServerParam parses a server reply's XML tags into GlobalSettingParameter's
 * static string fields and returns whether that worked. A null reply returns false. A reply with
 * member, port, order, bitrate and updateurl tags returns true and sets each matching field to the
 * tag's text. The MDN field, which has no tag in this reply, must be null.
 */
package com.elmetia.kab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalSettingParameterTest {

    @Test
    public void initServerParamPutsTagsIntoFields() {
        assertFalse(GlobalSettingParameter.initServerParam(null));
        // Each tag has a different value, so a tag written into the wrong field would fail one of
        // the checks below; for example, "10086" must land in the SMS port field.
        String xml = "<response><member>1</member><port>10086</port><order>2</order>"
                + "<bitrate>64</bitrate><updateurl>http://www.musicapp.example/u</updateurl></response>";
        assertTrue(GlobalSettingParameter.initServerParam(xml.getBytes()));
        assertEquals("1", GlobalSettingParameter.SERVER_INIT_PARAM_MEMBER);
        assertEquals("10086", GlobalSettingParameter.SERVER_INIT_PARAM_SMS_PORT);
        assertEquals("2", GlobalSettingParameter.SERVER_INIT_PARAM_ONLINE_MUSIC_ORDER_STATUS);
        assertEquals("64", GlobalSettingParameter.SERVER_INIT_PARAM_BITERATE);
        assertEquals("http://www.musicapp.example/u", GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_URL);
        assertNull(GlobalSettingParameter.SERVER_INIT_PARAM_MDN);
    }
}
