/*
 * Keeps the view's measured size at a chosen width-to-height ratio. onMeasure first lets
 * FrameLayout measure normally. When the result is more than 1% off aspectRatio, it recomputes one
 * side according to resizeMode and measures again with both sides fixed as EXACTLY. Mode 3, or a
 * ratio of zero or less, keeps the normal measurement. setAspectRatio and setResizeMode call
 * requestLayout only when the value actually changes.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ralronia.aegis.core.dash.VdoUtils;

public final class AspectRatioFrameLayout
        extends FrameLayout {
  /**
   * Width divided by height. The default of 0 disables the ratio adjustment until setAspectRatio
   * supplies a positive value.
   */
  public float aspectRatio;
  public int resizeMode = 0;

  public AspectRatioFrameLayout(Context context) {
    this(context, null);
  }

  public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public int getResizeMode() {
    return resizeMode;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    String measuredString= View.MeasureSpec.toString(widthMeasureSpec)
            .replace("MeasureSpec: ", "") + " x "
            + View.MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "");
    VdoUtils.logDebug("ARFL", "provided: " + measuredString);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (resizeMode == 3 || aspectRatio <= 0) {
      return;
    }

    int width = getMeasuredWidth();
    int height = getMeasuredHeight();
    // A positive value means the wanted shape is wider than the measured one. For example, 1000 x
    // 1000 with a ratio of 16/9 gives 1.778 / 1 - 1 = 0.778.
    float aspectDeformation = aspectRatio / (width / (float) height) - 1;
    // Within 1% the first measurement stands, which avoids a second measure pass for
    // rounding-level differences.
    if (Math.abs(aspectDeformation) <= 0.01f) {
      VdoUtils.logDebug("ARFL", "skip measure");
      return;
    }

    // mode 1 adjusts the height, mode 2 adjusts the width,
    // mode 4 grows to cover the view, any other mode shrinks to fit inside it
    if (resizeMode == 1) {
      height = (int) (width / aspectRatio);
    } else if (resizeMode == 2) {
      width = (int) (height * aspectRatio);
    } else if (resizeMode == 4) {
      if (aspectDeformation > 0) {
        width = (int) (height * aspectRatio);
      } else {
        height = (int) (width / aspectRatio);
      }
    } else if (aspectDeformation > 0) {
      // The wanted shape is wider, so the height shrinks. In the 1000 x 1000 example at 16/9 this
      // gives 1000 / 1.778 = 562, so the view becomes 1000 x 562. Mode 4 would instead grow the
      // width to 1777.
      height = (int) (width / aspectRatio);
    } else {
      width = (int) (height * aspectRatio);
    }

    VdoUtils.logDebug("ARFL", "final " + width + " x " + height);
    // Measuring again with EXACTLY specs makes the children lay out inside the adjusted size.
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

  public void setResizeMode(final int resizeMode) {
    if (this.resizeMode != resizeMode) {
      this.resizeMode = resizeMode;
      requestLayout();
    }
  }
}
