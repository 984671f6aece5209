/*
 * Draws a circled cross as a clickable close mark. The constructor works out every coordinate once
 * from a 20dp size. onDraw strokes a circle and two diagonals with one anti-aliased paint.
 */
package com.talrinix.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import app.util.DeviceUtil;

public class DrawCrossMarkView extends View {
    public float sizePx;
    public int armOffset;
    public int color;
    public Paint paint;

    public float centerX;
    public float radius;
    public RectF arcBounds;

    public int strokeWidth = 6;
    public int firstArmX = 0;
    public int firstArmY = 0;
    public int secondArmX = 0;
    public int secondArmY = 0;
    public float rightX;
    public float leftX;
    public float armY;

    public DrawCrossMarkView(Context context, int color) {
        super(context);
        this.sizePx = DeviceUtil.dpToPx(context, 20.0F);
        this.armOffset = (int) (2 * sizePx / 5);
        this.color = color;

        paint = new Paint();
        paint.setColor(this.color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        // For example, if dpToPx gives 60, then armOffset is 24, centerX is 30 and radius is 24.
        // rightX is 42, while armY and leftX are both 18. The arc bounds span 6 to 54, so the
        // lines run from (42,18) to (18,42) and from (18,18) to (42,42), crossing at the center.
        centerX = sizePx / 2;
        radius = centerX - strokeWidth;
        rightX = centerX + sizePx / 5;
        armY = centerX - sizePx / 5;
        leftX = centerX - sizePx / 5;
        arcBounds = new RectF((centerX - radius), (centerX - radius), (centerX + radius), (centerX + radius));

        setClickable(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A sweep of -360 closes the full circle, so the 235 start angle does not change the
        // shape.
        canvas.drawArc(arcBounds, 235, -360, false, paint);

        firstArmX = armOffset;
        firstArmY = armOffset;
        secondArmX = armOffset;
        secondArmY = armOffset;

        // 画第一条线
        canvas.drawLine(rightX, armY, rightX - firstArmX, armY + firstArmY, paint);

        // 画第二条线
        canvas.drawLine(leftX, armY, leftX + secondArmX, armY + secondArmY, paint);
    }
}
