/*
 * URLSpan that also listens for touches on its view. It draws the link bold without underline
 * while pressed, and regular with underline otherwise; the look changes only once the text is
 * redrawn.
 */
package ru.pellario.android.classes;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;

public class OtherURLSpan extends URLSpan implements View.OnTouchListener {

    private boolean mIsPressed;

    public OtherURLSpan(String url) {
        super(url);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Only ACTION_DOWN counts as pressed; move, up and cancel all clear it. Returning false
        // leaves the event to other handlers, such as the one that opens the link.
        mIsPressed = (motionEvent.getAction() == MotionEvent.ACTION_DOWN);

        return false;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setTypeface(mIsPressed ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        ds.setUnderlineText(!mIsPressed);
    }
}
