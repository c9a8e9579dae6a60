/*
 * A TextView that shrinks its font until the text fits on one line across its width, net of
 * padding. The size captured at construction is the starting point for every fit, so text can grow
 * back after getting shorter. A fit runs on each text change and on each width change.
 */
package com.tordaro.SmartQuickSettingsxiaomi.util;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FontFitTextView extends TextView {

	private float defaultTextSize;
	public FontFitTextView(Context context) {
		super(context);
		captureDefaultTextSize();
	}
	
	public FontFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		captureDefaultTextSize();
	}
	
	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		captureDefaultTextSize();
	}

	/**
	 * This must run in the constructors, before any fitting lowers the text size, so the baseline
	 * stays the size set by XML or the theme.
	 */
	private void captureDefaultTextSize () {
		defaultTextSize = getTextSize();
	}
	
	/**
	 * Lowers the size 1px at a time from the default until measureText fits targetWidth. For a
	 * default of 40px with text measuring 260px against a target of 200px, it steps down until the
	 * measurement is 200 or less. A width of 0, as before layout, skips the fit.
	 */
	private void fitTextToWidth(String text, int textViewWidth) {
		if (textViewWidth > 0) {
			TextPaint tp = new TextPaint();
			tp.set(this.getPaint());
			float newTextSize = defaultTextSize;
			int targetWidth = textViewWidth - this.getPaddingLeft() - this.getPaddingRight();
			while (true) {
				tp.setTextSize(newTextSize);
				if (tp.measureText(text) > targetWidth) {
					newTextSize -= 1.0f;
				} else {
					break;
				}
			}
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Height-only changes do not affect line width, so they do not trigger a refit.
		if (w != oldw) {
			fitTextToWidth(getText().toString(), w);
		}
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int lengthAfter) {
		super.onTextChanged(text, start, before, lengthAfter);
		// getWidth() is 0 before the first layout, so a fit from here is skipped until
		// onSizeChanged supplies the real width.
		fitTextToWidth(text.toString(), getWidth());
	}
}
