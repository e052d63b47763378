/*
 * ImageView measured with the width constraint in both directions, and dimmed to half opacity
 * between touch down and up or cancel.
 */
package ru.pellario.android.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TitleButtonView extends ImageView {

    public TitleButtonView(Context context){
        super(context);
    }

    public TitleButtonView(Context context, AttributeSet attributeSet){
        this(context, attributeSet, 0);
    }

    public TitleButtonView(Context context, AttributeSet attributeSet, int def){
        super(context, attributeSet, def);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored and the width spec is passed twice, so an exact width yields
        // an equal height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Dims on touch down; up and cancel restore full opacity, and moves leave it
                // unchanged.
                setAlpha(0.5f);
                break;

            case MotionEvent.ACTION_UP:
                setAlpha(1.0f);
                break;

            case MotionEvent.ACTION_CANCEL:
                setAlpha(1.0f);
                break;
        }
        // The superclass result is returned, so the alpha change does not alter click handling.
        return super.onTouchEvent(event);
    }
}
