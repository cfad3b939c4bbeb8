/*
 * Checks that each MathSounds play method sends its own raw clip to the SoundPool, with sounds
 * switched on for the test and the global switch put back afterwards.
 */
package com.elmetia.kab.edu.math;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elmetia.kab.R;
import com.elmetia.kab.game.SoundManager;
import com.elmetia.kab.game.SoundManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MathSoundsTest {

    @Test
    public void eachPlayMethodPlaysItsOwnClip() throws Exception {
        // The on/off switch is static and persisted, so it outlives this test and must be saved
        // and restored.
        boolean before = SoundManager.isSoundsEnabled();
        SoundManager.setSoundsEnabled(true);
        try {
            MathSounds sounds = new MathSounds(RuntimeEnvironment.getApplication());
            ShadowSoundPool pool = SoundManagerTest.pool(sounds);
            sounds.playRight();
            assertTrue(pool.wasResourcePlayed(R.raw.math_right));
            // Playing the right clip must not also play the wrong clip.
            assertFalse(pool.wasResourcePlayed(R.raw.math_wrong));
            sounds.playWrong();
            sounds.playStart();
            assertTrue(pool.wasResourcePlayed(R.raw.math_wrong));
            assertTrue(pool.wasResourcePlayed(R.raw.sound_start));
        } finally {
            SoundManager.setSoundsEnabled(before);
        }
    }
}
