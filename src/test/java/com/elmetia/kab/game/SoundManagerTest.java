/*
 * Checks the SoundManager on/off switch and playback volume through Robolectric's SoundPool
 * shadow. When off, the setting is kept in the java.util.prefs node for SoundManager and nothing
 * plays. When on, a clip plays at the ring stream's volume over its maximum. The pool helper is
 * shared with other sound tests.
 */
package com.elmetia.kab.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import org.robolectric.RuntimeEnvironment;

import com.elmetia.kab.R;

import java.lang.reflect.Field;
import java.util.prefs.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    /** The pool a SoundManager plays through. */
    public static ShadowSoundPool pool(SoundManager sm) throws Exception {
        // The pool is a private field, so reflection reaches it.
        Field f = SoundManager.class.getDeclaredField("mSoundPool");
        f.setAccessible(true);
        return shadowOf((SoundPool) f.get(sm));
    }

    @Test
    public void onOffIsKeptAndOffStaysSilent() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        boolean before = SoundManager.isSoundsEnabled();
        try {
            Sounds sounds = new Sounds(ctx);
            SoundManager.setSoundsEnabled(false);
            // The off setting is written under the key "sounds" in the user preferences node for
            // SoundManager's package.
            assertFalse(Preferences.userNodeForPackage(SoundManager.class).getBoolean("sounds", true));
            sounds.playRightSound();
            assertFalse(pool(sounds).wasResourcePlayed(R.raw.sound_right));

            SoundManager.setSoundsEnabled(true);
            sounds.playRightSound();
            ShadowSoundPool.Playback p = pool(sounds).getResourcePlaybacks(R.raw.sound_right).get(0);
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // Left volume is the ring stream level divided by its maximum. For example, 5 of 7
            // gives about 0.714.
            assertEquals((float) am.getStreamVolume(AudioManager.STREAM_RING)
                    / am.getStreamMaxVolume(AudioManager.STREAM_RING), p.leftVolume, 1e-6f);
            // The switch is shared, so a newly built Sounds also reports it on.
            assertTrue(new Sounds(ctx).isSoundsEnabled());
        } finally {
            SoundManager.setSoundsEnabled(before);
        }
    }
}
