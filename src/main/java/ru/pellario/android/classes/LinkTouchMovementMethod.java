/*
 * Finds the ClickableSpan under a touch and selects its text on press, so the press shows. On
 * release it fires the span's click unless the finger moved more than 20 pixels on either axis
 * after the press. Spans that are also touch listeners receive the press and release events, plus
 * a cancel-like event, so they can draw a pressed state. dx, dy, eventClick and mPressedSpan carry
 * state from a press to the events after it. Subclasses override onClick and return true to handle
 * a click themselves.
 */
package ru.pellario.android.classes;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class LinkTouchMovementMethod extends LinkMovementMethod {
    /**
     * Span from the last press, told when the touch moves away or ends elsewhere so it can drop
     * its pressed look.
     */
    private View.OnTouchListener mPressedSpan;


    private float dx = 0, dy = 0;

    /**
     * Cleared by a move past the threshold and set again on each press over a span.
     */
    boolean eventClick = true;


    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
    {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)
        {
            // Converted to text layout coordinates: padding is subtracted and scroll added, so the
            // offset matches the text even when the view is scrolled.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
            if (links.length != 0)
            {
                if (action == MotionEvent.ACTION_UP)
                {
                    // Example: press at (100, 50), move to (125, 50); 25 > 20 clears eventClick,
                    // so the release fires no click.
                    if (eventClick && !onClick(links[0], widget))
                        links[0].onClick(widget);


                    Selection.removeSelection(buffer);
                }
                else if (action == MotionEvent.ACTION_DOWN)
                {
                    if (links[0] instanceof View.OnTouchListener)
                        mPressedSpan = (View.OnTouchListener)links[0];

                    eventClick = true;

                    dx = event.getX();
                    dy = event.getY();

                    Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                }

                // Press and release both reach the span, so InternalURLSpan sets its pressed flag
                // on press and clears it on release.
                if (links[0] instanceof View.OnTouchListener)
                    ((View.OnTouchListener)links[0]).onTouch(widget, event);

                return true;
            }
            else
            {
                Selection.removeSelection(buffer);
            }

        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // Moving too far cancels the click on the pressed span
            if (Math.abs(dx - event.getX()) > 20 || Math.abs(dy - event.getY()) > 20) {
                eventClick = false;

                if (mPressedSpan != null)
                    mPressedSpan.onTouch(widget, event);

                mPressedSpan = null;

                Selection.removeSelection(buffer);
            }
        } else
        {
            // Other actions, such as cancel, release the pressed span and clear the selection.
            if (mPressedSpan != null)
                mPressedSpan.onTouch(widget, event);

            mPressedSpan = null;

            Selection.removeSelection(buffer);
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Hook for subclasses; returning false lets the span's own onClick run.
     */
    protected boolean onClick(ClickableSpan span, View widget) {
        return false;
    }
}
