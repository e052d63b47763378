/*
 * A clickable span that draws itself highlighted while pressed. onTouch records whether the last
 * event was a press, and updateDrawState chooses text and background colors from that flag.
 * Clicking does nothing.
 */
package ru.pellario.android.classes;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;

/**
 * Inline span for ListView realization with click onspan behaviour
 */
public class InternalURLSpan extends ClickableSpan implements View.OnTouchListener
{
    private boolean mIsPressed;
    @Override
    public boolean onTouch(View widget, MotionEvent event)
    {
        mIsPressed = event.getAction() == MotionEvent.ACTION_DOWN;
        // Returns false so the event is not consumed and the movement method goes on handling it.
        return false;
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        super.updateDrawState(ds);
        ds.setColor(mIsPressed ? 0xFFFFFFFF : 0xFF1C8ACA);
        ds.bgColor = mIsPressed ? 0xFFE5E5E5 : 0x00EEEEEE;
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget)
    {

    }
}
