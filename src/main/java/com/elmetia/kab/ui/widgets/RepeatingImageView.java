package com.elmetia.kab.ui.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * A pressable image that, once held past the long-press time, reports to its RepeatListener every
 * interval until released. A short press stays an ordinary click.
 */
public class RepeatingImageView extends ImageView {

    /**
     * Gets the repeats of a held press.
     */
    public interface RepeatListener {
        /**
         * @param v the view held
         * @param howlong milliseconds since the repeating began
         * @param repcnt 0 for the first report, then 1, 2, ...; -1 once the press ends
         */
        void onRepeat(View v, long howlong, int repcnt);
    }

    private RepeatListener mListener = null;
    /**
     * The default of 500 ms is used until setRepeatListener sets another interval.
     */
    private long mInterval = 500;
    /** 0 while not repeating. */
    private long mStartTime = 0;
    private int mRepeatCount = 0;

    private final Runnable mRepeater = new Runnable() {
        public void run() {
            // Ends the repeating when the press has ended without an up or cancel reaching this
            // view.
            if (!isPressed()) {
                stopRepeating();
                return;
            }
            // The first run comes straight from post with no delay, so report 0 arrives at once.
            report(mRepeatCount++);
            postDelayed(this, mInterval);
        }
    };

    public RepeatingImageView(Context context) {
        this(context, null);
    }

    public RepeatingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // Without long-clickable, the view's touch handling would never call performLongClick.
        setLongClickable(true);
        setFocusable(true);
    }

    /**
     * @param interval milliseconds between two reports while held
     */
    public void setRepeatListener(RepeatListener l, long interval) {
        mListener = l;
        mInterval = interval;
    }

    /**
     * A long press starts the repeating instead of a long-click action; returning true keeps the
     * release from also counting as a click.
     */
    @Override
    public boolean performLongClick() {
        if (mListener == null) {
            return super.performLongClick();
        }
        mStartTime = SystemClock.uptimeMillis();
        mRepeatCount = 0;
        // Removed first, so a second long press cannot leave two repeaters running.
        removeCallbacks(mRepeater);
        post(mRepeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The repeating stops before super handles the release, so the listener gets -1 first.
            stopRepeating();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Center and Enter are the keys that press this view, so their release ends the repeating.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            stopRepeating();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void stopRepeating() {
        removeCallbacks(mRepeater);
        // mStartTime is 0 when no repeating began, so a short press reports no -1.
        if (mStartTime != 0) {
            report(-1);
            mStartTime = 0;
        }
    }

    private void report(int repcnt) {
        if (mListener != null) {
            mListener.onRepeat(this, SystemClock.uptimeMillis() - mStartTime, repcnt);
        }
    }
}
