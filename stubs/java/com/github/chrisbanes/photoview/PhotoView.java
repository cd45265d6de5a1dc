// Stand-in for the PhotoView library's zoomable ImageView: pinch and double-tap zoom (1x to 3x),
// drag while zoomed, and a single tap performs the view's click.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private static final float MAX_SCALE = 3f;

    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float scale = 1f;
    // The scale type to restore when zoomed back to 1x; null while not zoomed.
    private ScaleType baseType;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap here toggles between 1x and 2x, whereas the library's PhotoView
                // steps from its minimum to its medium scale (1.75 by default), then to its
                // maximum, then back to the minimum.
                zoomTo(scale > 1f ? 1f : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (baseType == null) {
                    return false;
                }
                zoomMatrix.postTranslate(-dx, -dy);
                setImageMatrix(zoomMatrix);
                return true;
            }
        });
    }

    private void zoomTo(float target, float x, float y) {
        target = Math.max(1f, Math.min(target, MAX_SCALE));
        if (getDrawable() == null || target == scale) {
            return;
        }
        if (target == 1f) {
            resetZoom();
            return;
        }
        if (baseType == null) {
            // Start from the matrix the current scale type draws with.
            baseType = getScaleType();
            zoomMatrix.set(getImageMatrix());
            super.setScaleType(ScaleType.MATRIX);
        }
        zoomMatrix.postScale(target / scale, target / scale, x, y);
        scale = target;
        setImageMatrix(zoomMatrix);
    }

    private void resetZoom() {
        scale = 1f;
        if (baseType != null) {
            ScaleType type = baseType;
            baseType = null;
            super.setScaleType(type);
        }
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        resetZoom();
        super.setScaleType(scaleType);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        resetZoom();
        super.setImageDrawable(drawable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Keeps a pager from taking the gesture while zooming or dragging a zoomed image.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(baseType != null || event.getPointerCount() > 1);
        }
        return true;
    }
}
