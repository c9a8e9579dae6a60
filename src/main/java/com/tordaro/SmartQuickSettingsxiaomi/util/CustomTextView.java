/*
 * A text view that adds nothing to AppCompatTextView: each of its three constructors calls init(),
 * which is empty, so setup shared by all constructors belongs there.
 */
package com.tordaro.SmartQuickSettingsxiaomi.util;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CustomTextView extends AppCompatTextView {
	public CustomTextView(Context context) {
		super(context);
		init();
	}
	public CustomTextView(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle);
		init();
    }
	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
	}
}
