/*
 * A RelativeLayout that inflates a top-bar layout into itself. It exposes the menu and player
 * image buttons as public fields for callers to wire up, and lets callers replace a text line or
 * hide the whole bar. Its only constructor takes an AttributeSet, the form used when the view is
 * inflated from XML.
 */
package com.elmetia.kab.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.kab.R;

public class ListviewTopLayout extends RelativeLayout{
	/**
	 * Public so callers can attach click listeners; null if the inflated layout lacks this id.
	 */
	public ImageButton mMainMenu=null;
	public ImageButton mPlayer=null;
	private TextView mCurrentTextView = null;

	public ListviewTopLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//把listview_toplayout.xml的内容转换为对象，并加入到当前布局中。
		inflater.inflate(R.layout.listview_toplayout, this);
		// Lookups run after inflating into this layout, so the views are found among its own
		// children.
		mMainMenu=(ImageButton)findViewById(R.id.menu_nor_button);
		mPlayer=(ImageButton)findViewById(R.id.player_nor_button);


        mCurrentTextView = (TextView) findViewById(R.id.current_textview);
	}
	
	/**
	 * Clears the text view and then shows info in it.
	 */
	public void setSkipInfo(String info){
		if(mCurrentTextView.getText() != null){
            mCurrentTextView.setText("");
        }
        mCurrentTextView.setText(info);
	}
	
	/**
	 * Hides the whole bar with GONE, so it also stops taking up layout space.
	 */
	public void setSkipControllorGone(){
		this.setVisibility(View.GONE);
	}

}
