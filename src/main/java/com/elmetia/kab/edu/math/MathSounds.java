/*
 * Registers three raw sound resources under string keys when constructed, then plays each of them
 * by key through SoundManager's playSound.
 */
package com.elmetia.kab.edu.math;

import android.content.Context;

import com.elmetia.kab.R;
import com.elmetia.kab.game.SoundManager;

public class MathSounds extends SoundManager {

	public MathSounds(Context ctx) {
		super();
		initSounds(ctx);
		addSound("right", R.raw.math_right);
		addSound("wrong", R.raw.math_wrong);
		addSound("start", R.raw.sound_start);
	}

	public void playRight() {
		playSound("right");
	}

	public void playWrong() {
		playSound("wrong");
	}
	
	public void playStart() {
		playSound("start");
	}
}
