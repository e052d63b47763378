// Stand-in for the ImageViewTouch widget, which is not served: an ImageView that fits its bitmap
// (turned by a rotation) into the view, zooms by pinch (1x to 4x) and double tap, and pans while
// zoomed, through an image Matrix. A single tap is a click. While zoomed it tells a parent ViewPager
// that it can scroll, so dragging pans the image until an edge is reached.
package com.imagetouch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    /** Fits the rotated bitmap into the view. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and pan, applied after baseMatrix. */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];
    private Bitmap bitmap;
    private int rotation;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public ImageViewTouch(Context context) {
        super(context);
        init();
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageViewTouch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getScale() > 1.01f)
                    zoomTo(1f, getWidth() / 2f, getHeight() / 2f);
                else
                    zoomTo(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress() || getScale() <= 1.01f)
                    return false;
                suppMatrix.postTranslate(-distanceX, -distanceY);
                update();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1f, Math.min(MAX_SCALE, getScale() * detector.getScaleFactor()));
                zoomTo(scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * Shows the bitmap (null clears the view) turned by rotation degrees; reset drops the user's zoom
     * and pan.
     */
    public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
        this.bitmap = bitmap;
        this.rotation = rotation;
        super.setImageBitmap(bitmap);
        if (reset)
            suppMatrix.reset();
        computeBaseMatrix();
        update();
    }

    /** The user's zoom; 1 is the fitted image. */
    private float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomTo(float scale, float x, float y) {
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, x, y);
        update();
    }

    private int viewWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int viewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private void computeBaseMatrix() {
        baseMatrix.reset();
        if (bitmap == null || viewWidth() <= 0 || viewHeight() <= 0)
            return;
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        boolean turned = rotation % 180 != 0;
        float rw = turned ? bh : bw;
        float rh = turned ? bw : bh;
        float scale = Math.min(viewWidth() / rw, viewHeight() / rh);
        baseMatrix.postTranslate(-bw / 2, -bh / 2);
        baseMatrix.postRotate(rotation);
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate(viewWidth() / 2f, viewHeight() / 2f);
    }

    /** The bitmap's bounds on screen, before the bounds are fixed. */
    private RectF displayRect() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        displayMatrix.mapRect(rect);
        return rect;
    }

    /** Keeps the image centred where it is smaller than the view and its edges outside otherwise. */
    private void update() {
        if (bitmap != null) {
            RectF rect = displayRect();
            suppMatrix.postTranslate(fix(rect.left, rect.right, viewWidth()), fix(rect.top, rect.bottom, viewHeight()));
        }
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
    }

    private static float fix(float start, float end, int size) {
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            computeBaseMatrix();
            update();
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (bitmap == null || getScale() <= 1.01f)
            return false;
        RectF rect = displayRect();
        return direction < 0 ? rect.left < -0.5f : rect.right > viewWidth() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
