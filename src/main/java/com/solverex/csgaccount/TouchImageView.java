/*
 * An image view that supports pinch zoom, one-finger drag and a double-tap reset, all through its
 * image matrix. onMeasure fits the drawable into the view once per size change, centring it and
 * storing baseScale and the margins that the double tap restores. The touch listener passes each
 * event to the gesture detector first, then to the scale detector, and drags only while touchMode
 * is 1. Both dragging and scaling end with fixTrans, which clamps the translation so the image
 * stays within its allowed range. currentZoom is kept between minZoom and maxZoom, relative to the
 * fitted size.
 */
package com.solverex.csgaccount;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {
    /**
     * A single matrix shared by the scale listener, the touch listener and fixTrans; a double tap
     * replaces it and onMeasure resets its scale.
     */
    Matrix matrix;
    // 0 = none, 1 = drag, 2 = zoom
    int touchMode = 0;
    PointF lastPoint = new PointF();
    PointF startPoint = new PointF();
    /**
     * Zoom limits are relative to the fitted image, so 1 means the onMeasure fit; setMaxZoom
     * changes the upper bound.
     */
    float minZoom = 1f;
    float maxZoom = 3f;
    float currentZoom = 1f;
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;

    Context context;
    /**
     * Size of the fitted image at zoom 1; multiplied by currentZoom, it gives the shown content
     * size.
     */
    protected float origWidth, origHeight;
    int lastWidth, lastHeight;
    int viewWidth, viewHeight;
    /**
     * Switches to zoom mode when a pinch starts and applies each pinch step to the matrix.
     */
    private class ScaleListener  extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = 2;
            return true;
        }
        @Override
        public boolean onScale(ScaleGestureDetector detector){
            float scaleFactor = detector.getScaleFactor();
            float originalScale = currentZoom;
            // The factor is clamped so currentZoom stays in range; for example, at zoom 2.8 with
            // maxZoom 3, a factor of 1.2 would give 3.36, so currentZoom becomes 3 and the applied
            // factor is 3/2.8, about 1.07.
            currentZoom *= scaleFactor;
            if(currentZoom > maxZoom){
                currentZoom = maxZoom;
                scaleFactor = maxZoom / originalScale;
            }else if(currentZoom < minZoom){
                currentZoom = minZoom;
                scaleFactor = minZoom / originalScale;
            }
            rightLimit = viewWidth *(currentZoom) - viewWidth - marginX*2*currentZoom;
            bottomLimit = viewHeight *(currentZoom) - viewHeight - marginY*2*currentZoom;
            // While the content fits the view in either dimension, scaling pivots on the view
            // centre; otherwise it pivots on the pinch focus.
            if((origWidth * currentZoom <= viewWidth)||(origHeight*currentZoom <= viewHeight)){
                matrix.postScale(scaleFactor,scaleFactor,viewWidth/2,viewHeight/2);
            }else {
                matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            }
            fixTrans();
            return true;
        }
    }
    float rightLimit,bottomLimit,prevRightLimit,prevBottomLimit;


    public TouchImageView(Context context, AttributeSet attrs){
        super(context,attrs);
        init(context);
    }
    /**
     * Registers the scale detector, sets the MATRIX scale type so the matrix is applied as-is, and
     * sets the touch listener. gestureDetector is assigned after the listener but before any touch
     * can reach it.
     */
    private void init(final Context context){
        super.setClickable(true);
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context,new ScaleListener());
        matrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(matrix);
        setScaleType(ImageView.ScaleType.MATRIX);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // a double tap resets the image to its initial scale and position
                if(gestureDetector.onTouchEvent(motionEvent)){
                    touchMode = 0;
                    bottomLimit = prevBottomLimit;
                    rightLimit = prevRightLimit;
                    lastPoint = new PointF();
                    startPoint = new PointF();
                    matrixValues = new float[9];
                    currentZoom= 1f;
                    matrix = new Matrix();
                    // Restores the fit computed in onMeasure, namely baseScale and the centring
                    // offsets.
                    matrix.setScale(baseScale,baseScale);
                    matrix.postTranslate(transX,transY);
                    setImageMatrix(matrix);
                    invalidate();
                    return true;
                }
                // The scale detector sees every event, so a pinch can start during a drag.
                scaleDetector.onTouchEvent(motionEvent);
                PointF curPoint = new PointF(motionEvent.getX(),motionEvent.getY());
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        lastPoint.set(curPoint);
                        startPoint.set(lastPoint);
                        touchMode = 1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // dragDelta zeroes the movement along any axis where the content fits the
                        // view, and fixTrans then clamps what remains.
                        if(touchMode == 1){
                            float deltaX = curPoint.x - lastPoint.x;
                            float deltaY = curPoint.y - lastPoint.y;
                            float fixTransX = dragDelta(deltaX,viewWidth,origWidth*currentZoom);
                            float fixTransY = dragDelta(deltaY,viewHeight,origHeight*currentZoom);
                            matrix.postTranslate(fixTransX,fixTransY);
                            fixTrans();
                            lastPoint.set(curPoint.x,curPoint.y);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        int xDiff = (int)Math.abs(curPoint.x- startPoint.x);
                        int yDiff = (int)Math.abs(curPoint.y- startPoint.y);
                        // A release within 3 pixels of the press on both axes counts as a click.
                        if(xDiff < 3 && yDiff < 3){
                            performClick();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;
                }
                setImageMatrix(matrix);
                invalidate();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDoubleTapEvent(MotionEvent e){
                return true;
            }
        });
    }
    /**
     * Reads the matrix translation and adds getFixTrans's correction on each axis, using the
     * zoomed content size.
     */
    void fixTrans(){
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float fixTransX = getFixTrans(transX,viewWidth,origWidth*currentZoom);
        float fixTransY = getFixTrans(transY,viewHeight,origHeight*currentZoom);
        if(fixTransX != 0 || fixTransY != 0){
            matrix.postTranslate(fixTransX,fixTransY);
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        // The fit is redone only when the size changes, both dimensions are non-zero and an
        // image is set.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        if(lastWidth != viewWidth || lastHeight != viewHeight){
            if(viewWidth == 0|| viewHeight == 0 || getDrawable() == null) return;
            lastHeight = viewHeight;
            lastWidth = viewWidth;
            if(currentZoom == 1f){
                // The fit uses the shown image's size. For example, a 1000x800 view with a
                // 500x500 image gives scale min(2, 1.6) = 1.6 and an 800x800 image. That leaves
                // marginX 100 and marginY 0.
                int bmWidth = getDrawable().getIntrinsicWidth();
                int bmHeight =  getDrawable().getIntrinsicHeight();
                // The view size is replaced by the size resolved against the drawable's own size,
                // and the fit below uses that resolved size.
                viewWidth = ImageView.resolveSize(bmWidth,widthMeasureSpec);
                viewHeight = ImageView.resolveSize(bmHeight,heightMeasureSpec);
                float scaleX = (float)viewWidth / (float) bmWidth;
                float scaleY = (float)viewHeight/(float) bmHeight;
                float scale = Math.min(scaleX,scaleY);
                matrix.setScale(scale,scale);
                currentZoom = 1f;
                baseScale = scale;
                marginY = viewHeight -  scale * bmHeight ;
                marginX = viewWidth -  scale * bmWidth;
                marginY /= 2;
                marginX /= 2;
                transX = marginX;transY = marginY;
                matrix.postTranslate(marginX , marginY);
                // The fitted image size is the view size minus both margins.
                origWidth = viewWidth- 2 * marginX;
                origHeight = viewHeight- 2 * marginY;
                rightLimit = viewWidth *(currentZoom) - viewWidth - marginX*2*currentZoom;
                bottomLimit = viewHeight *(currentZoom) - viewHeight - marginY*2*currentZoom;
                // The limits at zoom 1 are kept so the double tap can restore them.
                prevRightLimit = rightLimit; prevBottomLimit = bottomLimit;
                setImageMatrix(matrix);
            }
            fixTrans();
        }

   }

   float marginX,marginY;
   float transX,transY;
    float baseScale;
    float[] matrixValues;
    public void setMaxZoom(float x){
        maxZoom = x;
    }
    /**
     * Returns the drag delta, or 0 when the content is no larger than the view on that axis.
     */
    float dragDelta(float delta,float viewSize,float contentSize){
        if(contentSize <= viewSize){
            return 0;
        }
        return delta;
    }
    /**
     * Returns the shift that brings trans back into range. Content smaller than the view may sit
     * anywhere in [0, viewSize - contentSize]; larger content must cover the view, so trans must
     * lie in [viewSize - contentSize, 0]. For example, a 1000 view with 1600 content allows -600
     * to 0, so trans 50 returns -50 and trans -700 returns 100.
     */
    float getFixTrans(float trans,float viewSize,float contentSize){
        float minTrans, maxTrans;
        if(contentSize <= viewSize){
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        }else{
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }
        if(trans < minTrans){
            return -trans + minTrans;
        }
        if(trans > maxTrans) {
            return -trans + maxTrans;
        }
        return 0;
    }
}
