/*
 * Covers its whole area with a solid black rectangle while the visible flag is set, and draws
 * nothing otherwise; show, hide and setVisibility each set the flag and then invalidate so that
 * onDraw repaints with it.
 */
package com.ralronia.aegis.core.albumart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class OverlayView extends View {

    public boolean visible = false;

    public Paint paint;

    public OverlayView(Context context) {
        super(context);
        initPaint();
    }

    public void hide() {
        visible = false;
        invalidate();
    }

    public final void initPaint() {
        paint = new Paint();
        paint.setColor(Color.BLACK);
    }

    public void show() {
        visible = true;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (visible)
            canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only VISIBLE turns the cover on, so INVISIBLE and GONE both clear the flag.
        visible = visibility == View.VISIBLE;
        invalidate();
    }

}
