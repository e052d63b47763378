/*
 * Link span that draws its underline only while a press flag is set; the touch listener sets the
 * flag on ACTION_DOWN and clears it on every other action.
 */
package ru.pellario.android.classes;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;

public class URLSpanNoUnderline extends URLSpan implements  View.OnTouchListener
{
	private boolean mIsPressed;


	public URLSpanNoUnderline(String url)
	{
		super(url);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		mIsPressed = (event.getAction() == MotionEvent.ACTION_DOWN);
		// Returning false leaves the event unconsumed, so other handlers still receive it.
		return false;
	}


	@Override
	public void updateDrawState(TextPaint ds)
	{
		super.updateDrawState(ds);
		ds.setUnderlineText(mIsPressed);
	}
}
