/*
 * Registers a fixed set of clips in the inherited SoundPool at construction: button clicks, right
 * and wrong results, and clips keyed s0 to s9, which Game5551 plays for slot values. It then
 * offers one play method per key. A second group of methods plays a clip through a short-lived
 * MediaPlayer instead of the pool.
 */
package com.elmetia.kab.game;

import android.content.Context;
import android.media.MediaPlayer;

import com.elmetia.kab.R;

public class Sounds extends SoundManager
{


	/**
	 * initSounds has to come first, because addSound needs the pool, map and context it sets up.
	 * SoundPool loads clips asynchronously, so a clip played right after construction may not
	 * sound yet.
	 */
	public Sounds(Context context)
	{
		initSounds(context);
		addSound("numbers", R.raw.buttonnumberclick);
		addSound("fail", R.raw.sound_wrong);
		addSound("clear", R.raw.buttonclearclick);
		addSound("enter", R.raw.sound_start);
		addSound("right", R.raw.sound_right);
		addSound("s0", R.raw.s0);			
		addSound("s1", R.raw.s1);			
		addSound("s2", R.raw.s2);			
		addSound("s3", R.raw.s3);			
		addSound("s4", R.raw.s4);			
		addSound("s5", R.raw.s5);			
		addSound("s6", R.raw.s6);			
		addSound("s7", R.raw.s7);			
		addSound("s8", R.raw.s8);			
		addSound("s9", R.raw.s9);			
	}
	
	/**
	 * Each playS method plays the clip under its matching key; all of them still pass through the
	 * enabled check in playSound.
	 */
	public void playS0()
	{
		playSound("s0");
	}
	
	public void playS1()
	{
		playSound("s1");
	}
	
	public void playS2()
	{
		playSound("s2");
	}
	
	public void playS3()
	{
		playSound("s3");
	}
	
	public void playS4()
	{
		playSound("s4");
	}
	
	public void playS5()
	{
		playSound("s5");
	}
	
	public void playS6()
	{
		playSound("s6");
	}
	
	public void playS7()
	{
		playSound("s7");
	}
	
	public void playS8()
	{
		playSound("s8");
	}
	
	public void playS9()
	{
		playSound("s9");
	}
	
	public void playButtonNumbersSound()
	{
        playSound("numbers");
	}

	public void playFailSound()
	{
        playSound("fail");
	}

	public void playRightSound()
	{
        playSound("right");
	}

	public void playClearSound()
	{
        playSound("clear");
	}

	public void playEnterSound()
	{
        playSound("enter");
	}

    	/**
    	 * Releases the player of a clip started below once the clip has ended.
    	 */
    	private static final MediaPlayer.OnCompletionListener RELEASE_WHEN_DONE = new MediaPlayer.OnCompletionListener()
    	{
    		public void onCompletion(MediaPlayer mp)
    		{
    			mp.release();
    		}
    	};

    	/**
    	 * Each of these four creates a new MediaPlayer for the click clip and starts it, only when
    	 * sounds are enabled; the player is released when the clip ends. They bypass the SoundPool.
    	 */
    	public void playPerfectSound(Context context)
    	{	
         if(isSoundsEnabled())
           { 
 	        MediaPlayer mp = MediaPlayer.create(context,R.raw.buttonnumberclick);	 
 	        mp.setOnCompletionListener(RELEASE_WHEN_DONE);
 	        // The player is not kept in any field, so only the completion listener releases it.
 	        mp.start();
           }
    	}
 
    	public void playOhdearSound(Context context)
    	{	
         if(isSoundsEnabled())
           {     	
 	        MediaPlayer mp = MediaPlayer.create(context,R.raw.buttonnumberclick);	 
 	        mp.setOnCompletionListener(RELEASE_WHEN_DONE);
 	        mp.start();    	 	
           }
    	}
 
    	public void playStartSound(Context context)
    	{	
         if(isSoundsEnabled())
           { 
 	        MediaPlayer mp = MediaPlayer.create(context,R.raw.buttonnumberclick);	 
 	        mp.setOnCompletionListener(RELEASE_WHEN_DONE);
 	        mp.start();    	 	
           }
    	}
 
    	public void playStupidSound(Context context)
    	{
         if(isSoundsEnabled())
            { 
 	        MediaPlayer mp = MediaPlayer.create(context,R.raw.buttonnumberclick);	 
 	        mp.setOnCompletionListener(RELEASE_WHEN_DONE);
 	        mp.start();    	 	
           }
    	}
}
