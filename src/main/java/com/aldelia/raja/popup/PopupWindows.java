package com.aldelia.raja.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the popups in this package. It owns the PopupWindow and the window manager a subclass
 * uses to place it: the subclass sets its content with setContentView, calls preShow and then
 * shows mWindow itself. A touch outside the popup closes it.
 */
public class PopupWindows {
    protected PopupWindow mWindow;
    protected WindowManager mWindowManager;
    private View mContentView;

    public PopupWindows(Context context) {
        mWindow = new PopupWindow(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Readies the window for showing; setContentView must have been called.
     */
    protected void preShow() {
        if (mContentView == null) {
            throw new IllegalStateException("setContentView was not called before showing the popup");
        }
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
    }

    public void setContentView(View root) {
        mContentView = root;
        mWindow.setContentView(root);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
