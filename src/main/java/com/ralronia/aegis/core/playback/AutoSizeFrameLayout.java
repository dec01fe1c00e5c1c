/*
 * Abstract FrameLayout that forces its measured size to aspectRatio while respecting which sides
 * the parent has fixed. After the normal FrameLayout measure, a side whose spec is EXACTLY stays
 * as given and the other side is derived from it. When neither side is exact, the larger side
 * shrinks so the box fits the measured area. When both sides are exact, or the ratio already
 * matches within 1%, or aspectRatio is not positive, the first measurement stands. Otherwise the
 * view is measured again with both sides fixed.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ralronia.aegis.core.dash.VdoUtils;

public abstract class AutoSizeFrameLayout
        extends FrameLayout {

  /**
   * Width divided by height. A value of 0 or less turns the adjustment off.
   */
  public float aspectRatio;

  public AutoSizeFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AutoSizeFrameLayout(Context context, AttributeSet attrs,
                             int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    String measuredString= View.MeasureSpec.toString(widthMeasureSpec)
            .replace("MeasureSpec: ", "") + " x "
            + View.MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "");
    VdoUtils.logDebug("AutoSFL", "provided: " + measuredString);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (aspectRatio <= 0) {
      return;
    }

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int width = getMeasuredWidth();
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int height = getMeasuredHeight();
    VdoUtils.logDebug("AutoSFL", "measured: " + width + " x " + height);

    // A mismatch of 1% or less counts as already correct, so no second measure pass is made.
    if (Math.abs(aspectRatio / (width / (float) height) - 1) <= 0.01f) {
      VdoUtils.logDebug("AutoSFL", "skip measure");
      return;
    }

    if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
      // If both dimensions are EXACTLY, the size is already fixed.
      if (heightMode == MeasureSpec.EXACTLY) {
        // Only the height is fixed, so the width follows it. For example, a height of 900 at a
        // ratio of 16/9 gives a width of 1600.
        width = (int) (height * aspectRatio);
      } else if (widthMode == MeasureSpec.EXACTLY) {
        // Only the width is fixed. For example, a width of 1080 at 16/9 gives a height of 1080 /
        // 1.778 = 607.
        height = (int) (width / aspectRatio);
      } else {
        // Both are ATMOST and/or UNSPECIFIED.
        if (width > (height * aspectRatio)) {
          // shrink the width
          width = (int) (height * aspectRatio);
        } else {
          // shrink the height
          height = (int) (width / aspectRatio);
        }
      }
    }

    VdoUtils.logDebug("AutoSFL", "final " + width + " x " + height);
    // The derived size is applied as EXACTLY specs so the children measure against it.
    super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  public void setAspectRatio(float widthHeightRatio) {
    if (this.aspectRatio != widthHeightRatio) {
      this.aspectRatio = widthHeightRatio;
      requestLayout();
    }
  }
}
