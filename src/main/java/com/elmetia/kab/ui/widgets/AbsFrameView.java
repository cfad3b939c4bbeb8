/*
 * A Button subclass that adds nothing; both constructors only pass their arguments on.
 */
package com.elmetia.kab.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AbsFrameView extends Button {
	
	
	public AbsFrameView(Context context) {
		super(context);
	}

	public AbsFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
