// Stand-in for the Yandex MapKit library, which is not served: a balloon (a small view) shown above a
// point of the map. Subclasses may build their own view in inflateView by setting model.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BalloonItem {
    protected ViewGroup model;
    private final Context context;
    private final GeoPoint geoPoint;
    private CharSequence text;
    private TextView textView;
    private OnBalloonListener onBalloonListener;

    public BalloonItem(Context context, GeoPoint point) {
        this.context = context;
        this.geoPoint = point;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    /** Builds model; the default is a white box with the text. */
    public void inflateView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(0xffffffff);
        textView = new TextView(context);
        textView.setTextColor(0xff000000);
        textView.setText(text);
        layout.addView(textView);
        model = layout;
    }

    /** The balloon's view, built on first use. */
    public ViewGroup getView() {
        if (model == null)
            inflateView(context);
        return model;
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (textView != null)
            textView.setText(text);
    }

    public void setOnBalloonListener(OnBalloonListener onBalloonListener) {
        this.onBalloonListener = onBalloonListener;
    }

    public OnBalloonListener getOnBalloonListener() {
        return onBalloonListener;
    }
}
