/*
 * Gallery drag scrolling works only after a caller enables it with setScrollable, since the flag
 * starts false. Until then a drag is reported as not handled and the gallery stays put. Flings are
 * never handled, so the gallery never moves with momentum.
 */
package com.elmetia.kab.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 此类是一个只有在mIfScrollable为true时才响应滚动的Gallery控件，
 * 快速滑动事件始终被忽略。
 */
public class BubbleGallery extends Gallery {
	
	/**
	 * Read on every onScroll; false means drags are ignored.
	 */
	private boolean mIfScrollable = false;
	
	public BubbleGallery(Context context) {
		super(context);
	}

	public BubbleGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BubbleGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isScrollable() {
		return mIfScrollable;
	}

	public void setScrollable(boolean ifScrollable) {
		mIfScrollable = ifScrollable;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
	    //不管外界决定什么，滑动事件都不能够被响应
		return false;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Only when enabled does Gallery's own scrolling run; otherwise false reports the drag as
		// not consumed.
		if(mIfScrollable){
			return super.onScroll(e1, e2, distanceX, distanceY);
		}else{
			Log.v("[MobileMusic4]","[BubbleGallery:]onScroll()---->\ufffd\ufffd\ufffd\u027b\ufffd\ufffd\ufffd");
			return false;
		}
	}

}
