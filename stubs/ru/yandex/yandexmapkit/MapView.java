// Stand-in for the Yandex MapKit library, which is not served: a map view without tiles. It draws a
// plain background and the markers of its overlays at their projected points, shows one balloon at a
// time as a child view, pans on drag, zooms on pinch and double tap, and reports those gestures to the
// controller's OnMapListeners. An api key attribute in the layout is accepted and ignored. It draws no
// zoom, traffic or find-me buttons: showZoomButtons, showJamsButton and showFindMeButton are accepted
// and change nothing.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Balloons appear and disappear at once, with no animation: showBalloon calls
 * onBalloonAnimationStart and onBalloonAnimationEnd back to back, straight after onBalloonShow,
 * while the MapKit balloon animates between those two callbacks.
 */
public class MapView extends FrameLayout {
    private static final int BACKGROUND = 0xffe8e4dc;

    private final MapController mapController;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private BalloonItem balloon;
    private boolean scrolled;

    private final Runnable repaint = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (balloon != null)
                requestLayout();
        }
    };

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        mapController = new MapController(this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress())
                    return true;
                for (Overlay overlay : mapController.getOverlayManager().getOverlays())
                    overlay.onScroll(e2.getX(), e2.getY(), distanceX, distanceY);
                mapController.scrollBy(distanceX, distanceY);
                scrolled = true;
                repaint.run();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                List<Overlay> overlays = mapController.getOverlayManager().getOverlays();
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onSingleTapUp(e.getX(), e.getY()))
                        return true;
                }
                hideBalloon();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mapController.setZoomCurrent(mapController.getZoomCurrent() + 1);
                mapController.fireEvent(MapEvent.MSG_ZOOM_END);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float steps = (float) (Math.log(detector.getScaleFactor()) / Math.log(2));
                mapController.setZoomCurrent(mapController.getZoomCurrent() + steps);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                mapController.fireEvent(MapEvent.MSG_SCALE_END);
            }
        });
    }

    public MapController getMapController() {
        return mapController;
    }

    public void showZoomButtons(boolean show) {
    }

    public void showJamsButton(boolean show) {
    }

    public void showFindMeButton(boolean show) {
    }

    /** Redraws on the UI thread; callable from any thread. */
    void repaint() {
        removeCallbacks(repaint);
        post(repaint);
    }

    void showBalloon(final BalloonItem balloonItem) {
        hideBalloon();
        balloon = balloonItem;
        View view = balloonItem.getView();
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OnBalloonListener listener = balloonItem.getOnBalloonListener();
                if (listener != null)
                    listener.onBalloonViewClick(balloonItem, v);
            }
        });
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        OnBalloonListener listener = balloonItem.getOnBalloonListener();
        if (listener != null) {
            listener.onBalloonShow(balloonItem);
            listener.onBalloonAnimationStart(balloonItem);
            listener.onBalloonAnimationEnd(balloonItem);
        }
    }

    void hideBalloon() {
        BalloonItem old = balloon;
        if (old == null)
            return;
        balloon = null;
        removeView(old.getView());
        OnBalloonListener listener = old.getOnBalloonListener();
        if (listener != null)
            listener.onBalloonHide(old);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (balloon != null) {
            // The balloon's bottom centre sits a little above its point.
            View view = balloon.getView();
            ScreenPoint p = mapController.getScreenPoint(balloon.getGeoPoint());
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            int x = Math.round(p.getX() - w / 2f);
            int y = Math.round(p.getY() - 12 * getResources().getDisplayMetrics().density);
            view.layout(x, y - h, x + w, y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        for (Overlay overlay : mapController.getOverlayManager().getOverlays()) {
            for (Object o : overlay.prepareDraw()) {
                OverlayItem item = (OverlayItem) o;
                Drawable drawable = item.getDrawable();
                if (drawable == null)
                    continue;
                drawable.setBounds(item.getRectBounds());
                drawable.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (Overlay overlay : mapController.getOverlayManager().getOverlays())
            overlay.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrolled) {
            scrolled = false;
            mapController.fireEvent(MapEvent.MSG_SCROLL_END);
        }
        return true;
    }
}
