// Stand-in for the android-viewbadger library, which is not served: a small text badge drawn over a
// corner of a target view. The target is wrapped, at its place in its parent and with its layout
// params, in a FrameLayout that holds the target and its badges. The badge starts hidden.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    private int badgePosition = POSITION_TOP_RIGHT;
    private int badgeMargin;

    /** The FrameLayout that wraps a target. */
    private static class Container extends FrameLayout {
        Container(Context context) {
            super(context);
        }
    }

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        badgeMargin = Math.round(5 * density);
        int pad = Math.round(5 * density);
        setPadding(pad, 0, pad, 0);
        setTextColor(0xffffffff);
        setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xffcc0000);
        background.setCornerRadius(8 * density);
        ViewCompat.setBackground(this, background);
        // Raised above targets such as buttons, which have an elevation of their own.
        ViewCompat.setElevation(this, 8 * density);
        setVisibility(View.GONE);
        if (target != null)
            attach(target);
    }

    private void attach(View target) {
        ViewGroup container;
        if (target.getParent() instanceof Container) {
            container = (ViewGroup) target.getParent();
        } else if (target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            parent.removeView(target);
            container = new Container(getContext());
            parent.addView(container, index, lp);
            // A wrap-content side stays so; any other side fills the container, which took the
            // target's size.
            container.addView(target, new FrameLayout.LayoutParams(
                    lp != null && lp.width == ViewGroup.LayoutParams.WRAP_CONTENT ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT,
                    lp != null && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT ? lp.height : ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            return;
        }
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        applyLayout();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void setBadgePosition(int position) {
        badgePosition = position;
        applyLayout();
    }

    public void setBadgeMargin(int margin) {
        badgeMargin = margin;
        applyLayout();
    }

    private void applyLayout() {
        if (!(getLayoutParams() instanceof FrameLayout.LayoutParams))
            return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        switch (badgePosition) {
            case POSITION_TOP_LEFT:
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case POSITION_BOTTOM_LEFT:
                lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case POSITION_BOTTOM_RIGHT:
                lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            case POSITION_CENTER:
                lp.gravity = Gravity.CENTER;
                break;
            default:
                lp.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
        }
        lp.setMargins(badgeMargin, badgeMargin, badgeMargin, badgeMargin);
        setLayoutParams(lp);
    }
}
