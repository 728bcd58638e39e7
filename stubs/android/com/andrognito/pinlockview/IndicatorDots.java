// Stand-in for the PIN indicator view of com.andrognito.pinlockview, which no registry here serves.
// Draws pinLength dots, filled for the digits entered on the attached PinLockView. Only the members AppSecurity
// and PinLockView call.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorDots extends View {

    private int pinLength = 4;
    private int filled = 0;
    private final float dotSize;
    private final float spacing;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * dotSize, spacing and colours are fixed here, and attrs is passed only to View, whereas the
     * library's IndicatorDots reads its dot diameter, spacing and backgrounds from styled
     * attributes.
     */
    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotSize = 14 * density;
        spacing = 12 * density;
        fillPaint.setColor(Color.DKGRAY);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(Color.DKGRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * density);
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        requestLayout();
        invalidate();
    }

    void updateDots(int filled) {
        this.filled = filled;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (pinLength * dotSize + (pinLength - 1) * spacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) (dotSize + 4 * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = pinLength * dotSize + (pinLength - 1) * spacing;
        float x = (getWidth() - total) / 2 + dotSize / 2;
        float y = getHeight() / 2f;
        float radius = dotSize / 2 - strokePaint.getStrokeWidth() / 2;
        for (int i = 0; i < pinLength; i++) {
            canvas.drawCircle(x, y, radius, i < filled ? fillPaint : strokePaint);
            x += dotSize + spacing;
        }
    }
}
