/*
 * Wraps a SoundPool whose clips are registered under string keys. initSounds must run before
 * addSound or playSound, since it creates the pool, the key map and the audio manager those
 * methods use. Whether anything plays depends on a sounds flag kept in java.util.prefs user
 * preferences, which defaults to on.
 */
package com.elmetia.kab.game;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.prefs.Preferences;

public class SoundManager 
{


    public static boolean isSoundsEnabled() {
        return Preferences.userNodeForPackage(SoundManager.class).getBoolean("sounds", true);
    }

    public static void setSoundsEnabled(boolean enabled) {
        Preferences prefs = Preferences.userNodeForPackage(SoundManager.class);
        prefs.putBoolean("sounds", enabled);
    }


	private SoundPool mSoundPool;
	private HashMap<String, Integer> mSoundPoolMap;
	private AudioManager  mAudioManager;
	private Context mContext;
	
	
	public void addSound(String key,int SoundID)
	{
	
		// load returns the pool's ID for the clip, and that ID is stored under key; a repeated key
		// replaces the earlier ID.
		mSoundPoolMap.put(key, mSoundPool.load(mContext, SoundID, 1));
	}
	
	
	public void initSounds(Context theContext) 
	 { 
	     mContext = theContext;
	     // The pool plays at most five streams at once.
	     mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	     mSoundPoolMap = new HashMap<String, Integer>();
	     mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	 } 
	
	public void playSound(String key)
	 {
	     // Volume is the ring stream's current level over its maximum, used for both channels; for
	     // example, 5 of 7 gives about 0.71. A key that was never added makes get return null, and
	     // unboxing that throws a NullPointerException.
	     if(isSoundsEnabled())
	       {
	      float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);      
	      streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
	    
	      mSoundPool.play(mSoundPoolMap.get(key), streamVolume,streamVolume, 1, 0, 1f);  
	      }
	 }
}
