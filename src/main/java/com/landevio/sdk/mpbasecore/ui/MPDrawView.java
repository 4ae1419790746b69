/*
 * Provides a transparent SurfaceView kept above other windows, on which a single green rectangle
 * outline can be drawn or cleared. Each draw locks the holder's canvas, wipes it, draws and posts
 * it back, so only the latest rectangle stays visible. The inner thread type repeats a
 * clear-and-post loop on a given holder until its volatile run flag is set false from another
 * thread.
 */
package com.landevio.sdk.mpbasecore.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Transparent overlay surface for drawing rectangles
 */
public class MPDrawView extends SurfaceView implements SurfaceHolder.Callback {
    protected SurfaceHolder mHolder;
    private int mWidth, mHeight;

    public MPDrawView(Context context) {
        super(context, null);
        mHolder = getHolder();
        mHolder.addCallback(this);

        // A transparent pixel format plus on-top Z order lets whatever lies beneath the view show
        // through cleared areas.
        mHolder.setFormat(PixelFormat.TRANSPARENT);
        // hold top
        setZOrderOnTop(true);

    }

    public MPDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHolder = getHolder();
        mHolder.addCallback(this);

        mHolder.setFormat(PixelFormat.TRANSPARENT);
        // hold top
        setZOrderOnTop(true);
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Latest surface size in pixels, recorded on each change.
        mWidth = w;
        mHeight = h;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public void clearDraw(){
        // Clears the whole surface to transparent.
        Canvas canvas = mHolder.lockCanvas();
        // lockCanvas can return null when the surface is not ready, in which case nothing is
        // drawn.
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mHolder.unlockCanvasAndPost(canvas);
        }
    }

    public void drawLine(int left, int top, int right, int bottom) {
        Canvas canvas = mHolder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT);

            Paint p = new Paint();
            // drawColor with TRANSPARENT under the default blend leaves old pixels in place, so
            // this CLEAR-mode paint is what wipes the previous rectangle.
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPaint(p);

            // SRC mode writes the green stroke as-is, replacing rather than blending with the
            // cleared pixels.
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

            p.setColor(Color.GREEN);
            p.setStrokeWidth(5);
            p.setStyle(Paint.Style.STROKE);
            // Coordinates are in surface pixels, and the 5-pixel stroke is centred on the
            // rectangle's edges.
            canvas.drawRect(new Rect(left, top, right, bottom), p);


            mHolder.unlockCanvasAndPost(canvas);
        }
    }


    public class DrawThread extends Thread {

        /**
         * volatile so that a setRun(false) from another thread is seen by the loop.
         */
        private volatile boolean run;
        private SurfaceHolder holder;

        public DrawThread(SurfaceHolder holder) {
            this.holder = holder;
            this.run = true;
        }


        @Override
        public void run() {
            Canvas c = null;
            while (run) {
                try {
                    try {
                        c = holder.lockCanvas();
                        c.drawColor(Color.TRANSPARENT);

                        Paint p = new Paint();
                        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        c.drawPaint(p);

                        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

                        p.setColor(Color.RED);
                        p.setTextSize(30);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                    // The canvas is posted back even if drawing throws, so the surface is not left
                    // locked.
                    if (c != null) {
                        holder.unlockCanvasAndPost(c);
                    }
                }

            }
        }


        public boolean isRun() {
            return run;
        }

        public void setRun(boolean run) {
            this.run = run;
        }
    }
}
