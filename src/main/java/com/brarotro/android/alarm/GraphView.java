/*
 * Draws a scrolling plot of accelerometer distances with two horizontal threshold lines.
 * accelerometer() stores each value at the next x position and requests a redraw from any thread.
 * onDraw repaints the offscreen bitmap created in onSizeChanged and copies it to the screen.
 * Nothing is drawn until the view has a size.
 */
package com.brarotro.android.alarm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GraphView extends View {
    private Paint mPaint = new Paint();
    private Canvas mCanvas = new Canvas();
    private Bitmap mBitmap;
    private int mWidth = 256;
    private int mHeight;
    /**
     * Values are indexed by x pixel position, and only entries below the current position and the
     * width are plotted.
     */
    private float[] y = new float[8192];
    private float sensa;
    private float sensaTracking;
    private int xpos = 0;

    float[] gravity = new float[3];

    public GraphView(Context context, AttributeSet atts) {
        super(context, atts);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh){
        // resize our chart
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mCanvas.setBitmap(mBitmap);
        mCanvas.drawColor(0xffffffff);
        mWidth = w;
        mHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        synchronized (this){
            if (mBitmap != null) {
                mCanvas.drawColor(0xffffffff);
                mPaint.setColor(Color.RED);
                float[] arr = new float[mWidth*2];
                float SCALE_FACTOR = 20;
                for (int i = 0; i < Math.min(xpos, mWidth); i++) {
                    arr[i*2] = i;
                    // Values are scaled at 20 px per unit and measured up from the bottom edge;
                    // e.g. 2.5 on a 400 px tall view plots at y = 350.
                    int vpos = mHeight-Math.round(y[i]*SCALE_FACTOR);
                    arr[i*2+1] = vpos;
                    mCanvas.drawPoint(i, vpos, mPaint);
                }
                mPaint.setColor(Color.BLUE);
                // The dashed line shows the tracking threshold and the solid line the fixed one;
                // setSensability sets both to the same value.
                float lineY = mHeight - sensaTracking*SCALE_FACTOR;
                mPaint.setPathEffect(new DashPathEffect(new float[] {10, 20}, 0));
                mCanvas.drawLine(0, lineY, mWidth, lineY, mPaint);
                lineY = mHeight - sensa*SCALE_FACTOR;
                mPaint.setPathEffect(null);
                mCanvas.drawLine(0, lineY, mWidth, lineY, mPaint);

                canvas.drawBitmap(mBitmap, 0, 0, null);
            }
        }
    }

    public void accelerometer(float diff) {
        int vertical = xpos+1;
        // On wrap the buffer is replaced, so the plot restarts from the left; e.g. with width 256
        // and xpos 255 the next value goes to position 0 of a fresh array.
        if (vertical >= mWidth) {
            vertical %= mWidth;
            this.y = new float[8192];
        }
        this.xpos = vertical;
        y[vertical] = diff;
        postInvalidate();
    }

    public void setSensability(float sensability) {
        this.sensa = sensability;
        setSensaTracking(sensability);
    }

    public void setSensaTracking(float sensaTracking) {
        this.sensaTracking = sensaTracking;
    }
}
