/*
 * CoordinatorLayout behavior for a floating action button that keeps the default behavior and also
 * follows the AppBarLayout. As the app bar scrolls up, the button slides down by the same fraction
 * of its own height plus bottom margin. The toolbar height used as the full scroll range is read
 * once from the theme when the behavior is created.
 */
package ru.pellario.android.classes;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

import ru.pellario.android.R;

public class ScrollingFABBehavior extends FloatingActionButton.Behavior {

    private int toolbarHeight;

    /**
     * This two-argument signature lets a layout attach the behavior by class name.
     */
    public ScrollingFABBehavior(Context context, AttributeSet attrs) {
        super();
        this.toolbarHeight = ScrollingFABBehavior.getToolbarHeight(context);
    }

    /**
     * Reads the theme's actionBarSize in pixels, or 0 if unset; the TypedArray is recycled because
     * it is pooled.
     */
    public static int getToolbarHeight(Context context) {
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                new int[] { R.attr.actionBarSize });
        int toolbarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        return toolbarHeight;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        // Adds AppBarLayout as a dependency so onDependentViewChanged runs whenever it moves.
        return super.layoutDependsOn(parent, child, dependency) || (dependency instanceof AppBarLayout);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {

        boolean ret = super.onDependentViewChanged(parent, child, dependency);

        if (dependency instanceof AppBarLayout) {
            // Move the FAB off screen in proportion to how far the app bar has scrolled
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)child.getLayoutParams();

            int fabBottomMargin = lp.bottomMargin;
            int distanceToScroll = child.getHeight() + fabBottomMargin;
            // Example: toolbarHeight 56 with the app bar at y -28 gives a ratio of -0.5. With a 56
            // px button and a 16 px margin, distanceToScroll is 72 and the button moves 36 px
            // down; at y -56 it moves the full 72.
            float ratio = dependency.getY()/(float)toolbarHeight;
            child.setTranslationY(-distanceToScroll * ratio);
        }

        // The parent behavior's result is returned unchanged.
        return ret;
    }
}
