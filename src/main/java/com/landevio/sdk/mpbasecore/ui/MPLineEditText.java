/*
 * EditText that draws a light-gray underline along its bottom edge on top of the normal text
 * rendering.
 */
package com.landevio.sdk.mpbasecore.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class MPLineEditText extends EditText {
    private Paint mPaint;
    public MPLineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.rgb(229,229,229));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Using getHeight()-1 keeps the line on the last pixel row inside the view, running its
        // full width.
        canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, mPaint);
    }
}
