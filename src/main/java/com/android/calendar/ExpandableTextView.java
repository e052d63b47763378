/*
 * Shows text clipped to a fixed number of lines with a button that expands or collapses it, and
 * keeps links inside the text clickable. setText finds the child text and button views on first
 * use and flags a relayout. The next onMeasure measures the full text and, only if it wraps past
 * the limit, shows the button and applies the limit. Taps on the button, or on the text outside
 * any link, flip the collapsed state through onClick.
 */
package com.android.calendar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.pellario.android.R;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    ImageButton mButton;
    TextView mTv;
    /**
     * Set by setText so that onMeasure checks whether the button is needed once per new text.
     */
    private boolean mRelayout;
    private boolean mCollapsed;
    /**
     * Line limit while collapsed; each constructor sets it to 6.
     */
    private int mMaxCollapsedLines;
    private Drawable mExpandDrawable, mCollapseDrawable;
    
    public ExpandableTextView(Context context) {
        super(context);
        mRelayout = false;
        mCollapsed = true;
        mMaxCollapsedLines = 6;
        init();
    }
    
    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRelayout = false;
        mCollapsed = true;
        mMaxCollapsedLines = 6;
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        mRelayout = false;
        mCollapsed = true;
        mMaxCollapsedLines = 6;
        init();
    }
    
    void init() {
        mExpandDrawable = getResources().getDrawable(R.drawable.ic_arrow_down);
        mCollapseDrawable = getResources().getDrawable(R.drawable.ic_arrow_up);
    }

    @Override
    public void onClick(View v) {
        // The button is hidden when the text fits, so taps on the text then change nothing.
        if(mButton.getVisibility() != View.VISIBLE) {
            return;
        }
        
        mCollapsed = !mCollapsed; 
        mButton.setImageDrawable(mCollapsed ? mExpandDrawable : mCollapseDrawable );
        // Integer.MAX_VALUE removes the line cap; scrolling to 0,0 clears any offset left from the
        // previous state.
        mTv.setMaxLines(mCollapsed ? mMaxCollapsedLines : Integer.MAX_VALUE);
        mTv.scrollTo(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Ordinary measures, and any while the view is GONE, pass through unchanged.
        if(!mRelayout || getVisibility() == View.GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        mRelayout = false;

        // Measures once without a cap to get the real line count. With limit 6, text wrapping to 4
        // lines returns below with the button gone; text wrapping to 9 lines keeps the button
        // visible and, while collapsed, is cut to 6 lines before the second measure.
        mButton.setVisibility(View.GONE);
        mTv.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(mTv.getLineCount() <= mMaxCollapsedLines ) {
            return;
        }

        if(mCollapsed) {
            mTv.setMaxLines(mMaxCollapsedLines);
        }
        mButton.setVisibility(View.VISIBLE);

        // Re-measure with new setup
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void findViews() {
        mTv = (TextView) findViewById(R.id.expandable_text);
        mTv.setMovementMethod(LinkMovementMethod.getInstance());
        mButton = (ImageButton) findViewById(R.id.expand_collapse);
        mButton.setOnClickListener(this);
        mTv.setOnTouchListener(new OnTouchListener() {
            // Per-gesture state: the down position, and whether movement has stayed within 10
            // pixels.
            boolean eventClick = true;
            float dx = 0;
            float dy = 0;

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    eventClick = true;
                    dx = ev.getX();
                    dy = ev.getY();
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    // Movement beyond 10 pixels on either axis makes the gesture a drag, which is
                    // consumed and will not toggle.
                    if (Math.abs(dx - ev.getX()) > 10 || Math.abs(dy - ev.getY()) > 10) {
                        eventClick = false;
                        return true;
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    if (eventClick) {
                        try {
                            int x = (int) ev.getX();
                            int y = (int) ev.getY();

                            // Moves the touch point into the text layout's coordinates by removing
                            // padding and adding scroll, then finds the character offset under it.
                            x -= mTv.getTotalPaddingLeft();
                            y -= mTv.getTotalPaddingTop();

                            x += mTv.getScrollX();
                            y += mTv.getScrollY();

                            Layout layout = mTv.getLayout();
                            int line = layout.getLineForVertical(y);
                            int off = layout.getOffsetForHorizontal(line, x);

                            Spannable buffer = (Spannable) mTv.getText();
                            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                            // Toggle only when the tap is not on a link
                            if (link.length == 0) {
                                ExpandableTextView.this.onClick(v);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If the tapped position can't be resolved, treat it
                            // as a tap on non-clickable text
                            ExpandableTextView.this.onClick(v);
                        }
                    }
                }
                // Returning false lets the TextView's own handling, including LinkMovementMethod,
                // still receive the event.
                return false;
            }
        });
    }
    
    public void setText(CharSequence chars) {
        mRelayout = true;
        // The child views are looked up on the first setText, so expandable_text and
        // expand_collapse must exist by then.
        if(mTv == null) findViews();
        mTv.setText(chars);
        // Empty text hides the whole view; while GONE, onMeasure skips the pending relayout until
        // the view is visible again.
        setVisibility( chars.length() == 0 ? GONE : VISIBLE );
    }

    public CharSequence getText() {
        if (mTv == null) {
            // Returns an empty string before any text has been set.
            return "";
        }
        return mTv.getText();
    }
}
