/*
 * Pans and pinch-zooms the radar image by rewriting the ImageView's matrix from touch events. At
 * gesture start onTouch copies matrix into savedMatrix, and each move rebuilds matrix from that
 * snapshot plus the drag offset or the finger-spacing ratio, so changes don't compound between
 * moves. mode is 0 when idle, 1 while dragging and 2 while pinching. A zoom that leaves the image
 * shorter than the layout along its longer side is undone, and fitToScreen scales from the same
 * snapshot and the last pinch midpoint.
 */
package com.nortevia.radar;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nortevia.radar.activities.MainActivity;

public class MapTouchListener implements View.OnTouchListener {
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    int mode = 0;
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float startDistance = 1f;
    /**
     * Read once when the listener is built; a later change to MainActivity.currentActivity is not
     * seen here.
     */
    Activity activity = MainActivity.currentActivity;

    /**
     * Averages the first two pointers, so the event must carry at least two; it is only called
     * after a pointer-down.
     */
    private void setMidpoint(PointF point, MotionEvent event) {
        float x = (event.getX(0) + event.getX(1));
        float y = (event.getY(0) + event.getY(1));
        point.set(x/2, y/2);
    }


    private void logEvent(MotionEvent event) {
        String[] actionTexts = new String[]{
            "DOWN",
            "UP",
            "MOVE",
            "CANCEL",
            "OUTSIDE",
            "POINTER_DOWN",
            "POINTER_UP",
            "7?",
            "8?",
            "9?",
        };

        int action = event.getAction();
        // Masking keeps only the action code, which indexes actionTexts for codes 0 to 9.
        int actionMasked = action & MotionEvent.ACTION_MASK;
        StringBuilder sb = new StringBuilder();
        sb.append("event ACTION_").append(actionTexts[actionMasked]);

        if (actionMasked == MotionEvent.ACTION_POINTER_DOWN
            || actionMasked == MotionEvent.ACTION_POINTER_UP) {
            sb.append("(pid ").append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            sb.append(")");
        }
        sb.append("[");

        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("#").append(i);
            sb.append("(pid ").append(event.getPointerId(i)).append(")");
            sb.append("=").append((int) event.getX(i));
            sb.append(",").append((int) event.getY(i));

            if (i + 1 < event.getPointerCount()) {
                sb.append(";");
            }
        }

        sb.append("]");
    }

    /**
     * Straight-line distance between the first two pointers; e.g. fingers 30 px apart across and
     * 40 px apart down give 50.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Scales the snapshot so the image height fills a portrait layout or its width fills a
     * landscape one, about midPoint; e.g. a 1920 px tall layout with an 825 px image gives about
     * 2.33.
     */
    public void fitToScreen(){
        ImageView view = (ImageView) activity.findViewById(R.id.radarImage2);
        FrameLayout radarLayout = (FrameLayout) activity.findViewById(R.id.localRadarLayout);
        float deviceWidth = radarLayout.getWidth();
        float deviceHeight = radarLayout.getHeight();
        float imageHeight = RadarViewer.imageHeight;
        float imageWidth = RadarViewer.imageWidth;

        float scaling = 1F;
        if (deviceWidth < deviceHeight){
            scaling = deviceHeight / imageHeight;
        } else{
            scaling = deviceWidth / imageWidth;
        }

        matrix.set(savedMatrix);
        matrix.postScale(scaling, scaling, midPoint.x, midPoint.y);
        view.setImageMatrix(matrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        logEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                mode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = spacing(event);
                // Fingers 10 px apart or closer at the second touch don't start a pinch, so mode
                // stays as it was.
                if (startDistance > 10f) {
                    savedMatrix.set(matrix);
                    setMidpoint(midPoint, event);
                    mode = 2;
                }
                break;
            case MotionEvent.ACTION_UP:
                v.performClick();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger ends the gesture; moves then do nothing until a fresh
                // ACTION_DOWN sets mode again.
                mode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 1) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                } else if (mode == 2) {
                    float currentDistance = spacing(event);
                    if (currentDistance <= 10f) {
                        break;
                    }

                    float[] initialMatrixVals = new float[9];
                    matrix.getValues(initialMatrixVals);

                    matrix.set(savedMatrix);
                    // e.g. spacing grown from 100 px to 150 px gives 1.5, applied to the snapshot
                    // rather than to the current matrix.
                    float scale = currentDistance / startDistance;
                    matrix.postScale(scale, scale, midPoint.x, midPoint.y);

                    float[] newMatrixVals = new float[9];
                    matrix.getValues(newMatrixVals);

                    float scaleX = newMatrixVals[Matrix.MSCALE_X];
                    // MSKEW_Y together with MSCALE_X yields the scale size even under rotation;
                    // without rotation it is zero and currentScale equals MSCALE_X.
                    float scaleY = newMatrixVals[Matrix.MSKEW_Y];

                    float currentScale = (float) Math.sqrt(scaleX*scaleX + scaleY*scaleY);
                    FrameLayout radarLayout = (FrameLayout) activity.findViewById(R.id.localRadarLayout);

                    int deviceWidth = radarLayout.getWidth();
                    int deviceHeight = radarLayout.getHeight();

                    int imageHeight = (int) (RadarViewer.imageHeight * currentScale);
                    int imageWidth = (int) (RadarViewer.imageWidth * currentScale);

                    // The layout's longer side picks the test, a square counting as landscape;
                    // e.g. a 1920 px tall portrait layout rejects any scale below about 2.33 for
                    // an 825 px image.
                    boolean portraitTooSmall = (deviceHeight > deviceWidth) && (imageHeight < deviceHeight);
                    boolean landscapeTooSmall = (deviceHeight <= deviceWidth) && (imageWidth < deviceWidth);
                    if (portraitTooSmall || landscapeTooSmall)
                    {
                        matrix.setValues(initialMatrixVals);
                        break;
                    }
                }

                break;
        }

        // Applied on every event, even ignored or rejected moves; returning true keeps the
        // gesture's later events coming to this listener.
        view.setImageMatrix(matrix);
        return true;
    }
}
