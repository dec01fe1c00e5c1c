/*
 * Draws up to four text watermarks over its area, and each one blinks or jumps between positions
 * on its own timer. setWms fills the slots from configs and starts each item. Every item is a
 * Runnable that toggles its shown flag, picks a position, invalidates the view and posts itself
 * again. onDraw paints each shown item at its position, onLayout rescales the text to the view's
 * width relative to the screen's shorter side, and clearWatermarks stops all items and empties the
 * slots.
 */
package com.ralronia.aegis.core.watermark;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Px;

import com.ralronia.aegis.core.dash.VdoUtils;

import java.util.Locale;

public class WatermarkView extends View {

    /**
     * Fixed at four slots; a null slot is skipped when drawing, scaling and scheduling.
     */
    public WatermarkItem[] watermarks;

    public @Px float dimensionPx = 0f;
    public float screenMinSize;

    public final void initBaseSize() {
        // Taken once at construction; the shorter side is the same in portrait and landscape.
        screenMinSize = Math.min(getScreenWidth(), getScreenHeight());
    }

    private int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    private int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public WatermarkView(Context context) {
        super(context);
        watermarks = new WatermarkItem[4];
        initBaseSize();
    }

    public void clearWatermarks() {
        VdoUtils.logDebug("VO", "cleanUp");
        for (WatermarkItem watermark : watermarks) {
            if (watermark != null)
                watermark.cancel();
        }
        watermarks = new WatermarkItem[4]; // 4 spaces
        invalidate();
    }

    public int getWmDimensionDp() {
        // Converts back with rounding half up; for example, 105 px at density 2.625 gives 40 dp.
        return (int) (dimensionPx / getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (WatermarkItem watermark : watermarks) {
            // Hidden items are skipped, and save and restore keep each item's translation from
            // affecting the next one.
            if (watermark != null && watermark.isShown()) {
                canvas.save();
                canvas.translate(watermark.getX(), watermark.getY());
                watermark.getLayout().draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Example: with a shorter screen side of 1080, a view width of 540 gives 0.5, which is
        // raised to 0.6; a view 2340 wide gives 2.17, which is capped at 1.0.
        float scale = getWidth() / screenMinSize;
        scale = Math.max(scale, 0.6f);
        scale = Math.min(scale, 1.0f);
        for (WatermarkItem watermark : watermarks) {
            if (watermark != null)
                watermark.scaleText(scale);
        }
    }

    public void setWmDimensionDp(int wmDimensionDp) {
        dimensionPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                wmDimensionDp, getResources().getDisplayMetrics());
        VdoUtils.logDebug("VO", "dim px = " + dimensionPx);
        invalidate();
    }

    public void setWms(@NonNull WatermarkConfig[] watermarkConfigs) {
        VdoUtils.logDebug("VO", "setting wms");
        // Only the first min(4, configs) slots are replaced, and their earlier items stop. Slots
        // not overwritten keep their earlier item.
        for (int i = 0; i < watermarks.length & i < watermarkConfigs.length; i++) {
            // Replaced items are cancelled first so their old runnables stop posting.
            if (watermarks[i] != null) watermarks[i].cancel();
            watermarks[i] = new WatermarkItem(watermarkConfigs[i]);
        }

        // Every filled slot is rescheduled, including slots kept from before, so each one restarts
        // its cycle from now.
        for (WatermarkItem watermark : watermarks) {
            if (watermark != null)
                watermark.schedule();
        }
    }

    public static int randomBetween(int min, int max) {
        return randomInRange(min,max);
    }

    /**
     * Returns a value strictly between min and max: for 0 and 10, (int)(Math.random() * 9) is 0 to
     * 8, giving 1 to 9. When max is less than min plus 2, it returns min plus 1 even if that
     * passes max.
     */
    public static int randomInRange(int min, int max) {
        int range = max - min;
        if (range < 2)
            return min + 1;

        return min + 1 + (int) (Math.random() * (range - 1));
    }

    /**
     * Strips "%" and parses, so "30%" gives 30 and "-20%" gives 80. A null or unparsable string
     * gives 0, and updatePosition treats 0 as not pinned, the same as "0%".
     */
    public static int parsePercent(String percentStr) {
        try {
            int value = Integer.parseInt(percentStr.replace("%", ""));
            return value < 0 ? value + 100 : value;
        } catch (Exception ignore) {}
        return 0;
    }

    public class WatermarkItem implements Runnable {

        public final String text;
        public final int color;
        public final int alpha;
        public final int textSizeDp;
        public float textSizePx;

        public final int showDurationMs;
        public final int hideDurationMs;

        public boolean shown;

        public final TextPaint textPaint;
        public StaticLayout layout;

        public float textWidth;
        public float textHeight;

        public int x = 0;
        public int y = 0;

        public int xPercent;
        public int yPercent;

        public WatermarkItem(WatermarkConfig watermarkConfig) {

            textPaint = new TextPaint();
            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextAlign(Paint.Align.LEFT);

            text = watermarkConfig.text;
            color = watermarkConfig.color;
            alpha = watermarkConfig.alpha;
            textSizeDp = watermarkConfig.textSizeDp;
            // textSizePx keeps the unscaled size, so scaleText always starts from it and scales
            // never compound.
            textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    textSizeDp, getResources().getDisplayMetrics());

            VdoUtils.logDebug("VO", textSizeDp + " -> " + textSizePx + " px");

            textPaint.setTextSize(textSizePx);
            textPaint.setColor(color);
            textPaint.setAlpha(alpha);

            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            VdoUtils.logDebug("VO", String.format(Locale.US, "tadbl [%f, %f, %f, %f, %f]",
                    fontMetrics.top, fontMetrics.ascent, fontMetrics.descent, fontMetrics.bottom, fontMetrics.leading));

            showDurationMs = watermarkConfig.showDurationMs;
            hideDurationMs = watermarkConfig.hideDurationMs;

            // Measured against the current view width, which may still be 0 here; onLayout
            // remeasures once the width is known.
            measureLayout();

            xPercent = parsePercent(watermarkConfig.xPercent);
            yPercent = parsePercent(watermarkConfig.yPercent);
        }

        public void scaleText(float scale) {
            // Example: 42 px at scale 0.6 becomes 25 px.
            float textSizePxScaled = Math.round(textSizePx * scale);
            textPaint.setTextSize(textSizePxScaled);
            measureLayout();
        }

        public final boolean updatePosition() {
            // Alternates between shown and hidden, but stays shown on every run when
            // hideDurationMs is 0 or less.
            shown = !shown || hideDurationMs <= 0;

            int canvasWidth = WatermarkView.this.getWidth() -
                    WatermarkView.this.getPaddingLeft() - WatermarkView.this.getPaddingRight();
            int canvasHeight = WatermarkView.this.getHeight() -
                    WatermarkView.this.getPaddingTop() - WatermarkView.this.getPaddingBottom();
            int canvasTop = WatermarkView.this.getPaddingTop();
            int canvasLeft = WatermarkView.this.getPaddingLeft();

            // These bounds keep the text inside the padded area. x can reach the right edge minus
            // the first line's width, and y runs from the top plus the text size down to the
            // bottom minus the layout height.
            int maxX = (int)(canvasWidth + canvasLeft- textWidth);
            int minY = (int)(canvasTop + textSizePx);
            int maxY = (int)(canvasTop + canvasHeight - textHeight);
            // a random position unless both percentages pin it
            if (xPercent == 0 || yPercent == 0) {
                // A new random spot is picked each time the item turns visible, and hiding keeps
                // the old spot.
                if (shown) {
                    x = randomBetween(canvasLeft, maxX);
                    y = randomBetween(minY, maxY);
                }
            } else {
                // Pinned example: canvasLeft 0, maxX 800 and xPercent 50 give x = 400; minY 40,
                // maxY 640 and yPercent 25 give y = 190.
                x = canvasLeft + (maxX - canvasLeft) * xPercent / 100;
                y = minY + (maxY - minY) * yPercent / 100;
            }
            return shown;
        }

        public final void measureLayout() {
            // Only the first line's width is kept as textWidth, while textHeight covers all lines.
            layout = new StaticLayout(text, textPaint, WatermarkView.this.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1f, 0.0f, false);
            textWidth = layout.getLineWidth(0);
            textHeight = layout.getHeight();
        }

        @Override
        public void run() {
            boolean shown = updatePosition();
            WatermarkView.this.invalidate();
            // The next run comes after showDurationMs while shown and after hideDurationMs while
            // hidden.
            WatermarkView.this.postDelayed(this, shown ? showDurationMs : hideDurationMs);
        }

        public boolean isShown() {
            return shown;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public StaticLayout getLayout() {
            return layout;
        }

        // An item already scheduled starts again, so it never runs twice over.
        public void schedule() {
            removeCallbacks(this);
            post(this);
        }

        public void cancel() {
            // Only stops future runs; shown and the position stay as they were.
            WatermarkView.this.removeCallbacks(this);
        }
    }
}
