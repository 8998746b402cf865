/*
 * A ViewFlipper subclass with no behaviour of its own: both constructors only hand their arguments
 * to ViewFlipper, the second one being the form used when a layout is inflated.
 */
package edu.evvavio.searcy_info;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The ViewFlipper that layout weatherveiws inflates for the weather pages.
 */
public class MyViewFlipper extends ViewFlipper {

	public MyViewFlipper(Context context) {
		super(context);
	}

	public MyViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
