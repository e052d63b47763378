package ru.raltevio.android;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Builds the banner's views in code (no layout resources) and places them: the close button and
 * the timeout line of the top bar, the larger see-through "real" close button, and the web view.
 */
class RalteVioUiBuilder {

    /**
     * The close button sits at the right end of the top bar.
     */
    static final RelativeLayout.LayoutParams CLOSE_BTN_LAYOUT_PARAMS = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    /**
     * The timeout line sits at the left end of the top bar.
     */
    static final RelativeLayout.LayoutParams TIMEOUT_LINE_LAYOUT_PARAMS = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    static {
        CLOSE_BTN_LAYOUT_PARAMS.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        CLOSE_BTN_LAYOUT_PARAMS.addRule(RelativeLayout.CENTER_VERTICAL);
        TIMEOUT_LINE_LAYOUT_PARAMS.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        TIMEOUT_LINE_LAYOUT_PARAMS.addRule(RelativeLayout.CENTER_VERTICAL);
        TIMEOUT_LINE_LAYOUT_PARAMS.leftMargin = 8;
    }

    private RalteVioUiBuilder() {
    }

    /**
     * @param resource background drawable of the button, or 0 for a plain "X" button
     */
    static Button buildCloseBtn(Context context, int resource) {
        Button button = new Button(context);
        setCloseButtonResource(button, resource);
        return button;
    }

    static void setCloseButtonResource(Button button, int resource) {
        if (resource != 0) {
            button.setText("");
            button.setBackgroundResource(resource);
        } else {
            button.setText("X");
        }
    }

    /**
     * The see-through touch target over the top-right corner; its size is set by the view from the
     * close button's.
     */
    static Button buildRealCloseBtn(Context context) {
        Button button = new Button(context);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    static TextView buildTimeoutLine(Context context) {
        TextView line = new TextView(context);
        line.setSingleLine(true);
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        line.setGravity(Gravity.CENTER_VERTICAL);
        return line;
    }

    static RalteVioWebView buildWebView(RalteVioView parent, Context context, RalteVioImageListener listener,
            int width, int height, int scale) {
        RalteVioWebView webView = new RalteVioWebView(context, parent, listener);
        webView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        if (scale > 0) {
            webView.setInitialScale(scale);
        }
        return webView;
    }

    static float resolveScale(int widthMeasureSpec, int heightMeasureSpec, int bannerWidth, int bannerHeight,
            int scale) {
        return resolveScale(widthMeasureSpec, heightMeasureSpec, bannerWidth, bannerHeight, 0, scale);
    }

    /**
     * The zoom at which a bannerWidth x bannerHeight banner fits the space the specs grant, less
     * topBarHeight of the height, at most RalteVioConfig.MAX_SCALE. A dimension with an
     * UNSPECIFIED spec does not limit it; with neither limited the zoom is scale percent.
     */
    static float resolveScale(int widthMeasureSpec, int heightMeasureSpec, int bannerWidth, int bannerHeight,
            int topBarHeight, int scale) {
        float result = Float.MAX_VALUE;
        if (bannerWidth > 0 && View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            result = Math.min(result, (float) View.MeasureSpec.getSize(widthMeasureSpec) / bannerWidth);
        }
        if (bannerHeight > 0 && View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            int height = View.MeasureSpec.getSize(heightMeasureSpec) - topBarHeight;
            result = Math.min(result, (float) height / bannerHeight);
        }
        if (result == Float.MAX_VALUE) {
            result = scale / 100F;
        }
        return Math.max(0F, Math.min(result, RalteVioConfig.MAX_SCALE));
    }

    /**
     * Lays the measured view out with its centre at (centerX, centerY).
     */
    static void layoutCentered(View view, int centerX, int centerY) {
        layoutCentered(view, centerX, centerY, 0, 0);
    }

    /**
     * Lays the measured view out with its centre at (centerX + dx, centerY + dy).
     */
    static void layoutCentered(View view, int centerX, int centerY, int dx, int dy) {
        int left = centerX - view.getMeasuredWidth() / 2 + dx;
        int top = centerY - view.getMeasuredHeight() / 2 + dy;
        layoutAt(view, left, top);
    }

    /**
     * Lays the measured view out with its top-left corner at (left, top).
     */
    static void layoutAt(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    /**
     * Lays the measured view out with its top-right corner at (right, top).
     */
    static void layoutCornered(View view, int right, int top) {
        layoutAt(view, right - view.getMeasuredWidth(), top);
    }
}
