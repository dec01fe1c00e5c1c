/*
 * Seek bar that draws chapter markers and a pair of clip handles on top of the stock bar, and
 * forwards seek events to one SeekListener. setChapters must run before any draw that shows
 * chapters or clip handles, because it loads both drawables and sets durationSec, which scales
 * every x-position; setClipState also sets durationSec and the clip bounds. onDraw paints chapter
 * markers first, then the stock bar, then the clip handles when clippingUiDisabled is false. The
 * view is its own change listener, so touch, key and progress events all pass through the
 * overrides here before reaching seekListener.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.res.ResourcesCompat;

import com.ralronia.aegis.R;
import com.ralronia.aegis.media.Chapter;

import java.util.ArrayList;
import java.util.List;

public class CustomAppCompatSeekbar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {
  /**
   * Total length in whole seconds, truncated from milliseconds; every marker and handle x-position
   * is a fraction of it.
   */
  public long durationSec;
  /**
   * Clip bounds in milliseconds, holding -1 until setClipState sets them.
   */
  public long clipStartMs = -1;
  public long clipEndMs = -1;
  /**
   * When true, onDraw skips the clip handles; onProgressChanged sets it back to true once progress
   * leaves the clip range.
   */
  public boolean clippingUiDisabled = true;
  public int clipTint = Color.WHITE;
  public Drawable chapterMarker;
  public Drawable clipHandle;
  public Paint paint;
  /**
   * Raw list cast to Chapter when drawn; each start time is parsed as a long and scaled against
   * durationSec, so it is read in seconds.
   */
  public List chapters;

  public SeekListener seekListener;

  public CustomAppCompatSeekbar(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    // Outside callers attach through setSeekBarChangeListener, so this registration stays in place
    // and all events reach the overrides below.
    super.setOnSeekBarChangeListener(this);
  }

  /**
   * Stores state for the next draw without invalidating; the clipped argument is stored as
   * clippingUiDisabled, so passing true hides the handles.
   */
  public void setClipState(long durationMs, long clipStartMs, long clipEndMs, boolean clipped, int tint) {
    this.durationSec = durationMs / 1000;
    this.clipStartMs = clipStartMs;
    this.clipEndMs = clipEndMs;
    this.clippingUiDisabled = clipped;
    this.clipTint = tint;
  }

  public void drawClipHandles(Canvas canvas) {
    // SRC_IN paints the drawable's visible pixels in clipTint, whatever its own colours.
    clipHandle.setColorFilter(clipTint, PorterDuff.Mode.SRC_IN);
    List<Long> notches = new ArrayList<>();
    long start = clipStartMs / 1000;
    long end = clipEndMs / 1000;
    if (start > durationSec || start == -1) {
      return;
    }
    // An end past the media end is clamped, e.g. end 130 s with duration 120 s puts the rear
    // handle at 120 s.
    if (start < durationSec && end > durationSec) {
      end = durationSec;
    }
    notches.add(start);
    notches.add(end);
    int markerW = clipHandle.getIntrinsicWidth();
    int markerH = clipHandle.getIntrinsicHeight();
    // A drawable with no intrinsic size reports a negative value, which falls back to 1 px.
    markerW = markerW < 0 ? 1 : markerW;
    markerH = markerH < 0 ? 1 : markerH;
    // Bounds span twice the intrinsic size around the origin, so the canvas origin becomes the
    // handle's centre.
    int markerL = -markerW;
    int markerT = -markerH;
    int markerR = markerW;
    int markerB = markerH;
    clipHandle.setBounds(markerL, markerT, markerR, markerB);
    float lineW = (float) getWidth() - getPaddingStart() - getPaddingEnd();
    // E.g. width 1000 px with 20 px padding on each side gives lineW 960, and a start at 30 s of
    // 120 s gives 960 * 30 / 120 + 20 = 260 px.
    float translationFromStart = lineW * (notches.get(0)) / this.durationSec + getPaddingStart();

    int saveCount = canvas.save();

    // front side
    canvas.translate(translationFromStart, 0);
    // centerX is 0 for these symmetric bounds, so this step only moves down to the bottom edge.
    canvas.translate(clipHandle.getBounds().centerX(), this.getHeight());
    clipHandle.draw(canvas);
    // rear side
    translationFromStart = lineW * (notches.get(1) - notches.get(0)) / this.durationSec;
    canvas.translate(translationFromStart, clipHandle.getBounds().centerY());
    clipHandle.draw(canvas);

    canvas.save();
    // Undoes both translations and the extra save, so later drawing starts from the canvas state
    // before this method.
    canvas.restoreToCount(saveCount);
  }

  /**
   * totalDuration is in milliseconds; the drawables are resolved against the current theme, and
   * invalidate schedules a redraw with the new markers.
   */
  public void setChapters(List chaps, long totalDuration) {
    this.chapters = chaps;
    this.durationSec = totalDuration / 1000;

    chapterMarker = ResourcesCompat.getDrawable(getResources(), R.drawable.vdo_chapter_marker, getContext().getTheme());
    clipHandle = ResourcesCompat.getDrawable(getResources(), R.drawable.vdo_clip_handle, getContext().getTheme());

    paint = new Paint();
    paint.setColor(Color.parseColor("#cc000000"));
    paint.setStrokeWidth(10);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);

    invalidate();
  }

  public boolean isClippingUiDisabled() {
    return clippingUiDisabled;
  }

  /**
   * Steps the canvas right by the gap between consecutive chapter starts instead of recomputing
   * each absolute x; fewer than two chapters draw nothing.
   */
  public void drawChapters(Canvas canvas) {
    if (chapters == null || chapters.size() <= 1) {
      return;
    }
    int t = 1;
    int count = chapters.size();
    int markerW = chapterMarker.getIntrinsicWidth();
    int markerH = chapterMarker.getIntrinsicHeight();
    // Half the intrinsic size centres the bounds on the origin; a negative size falls back to 1 px
    // each way.
    int halfW = markerW >= 0 ? markerW / 2 : 1;
    int halfH = markerH >= 0 ? markerH / 2 : 1;
    int markerL = -halfW;
    int markerT = -halfH;
    int markerR = halfW;
    int markerB = halfH;
    chapterMarker.setBounds(markerL, markerT, markerR, markerB);
    float lineW = (float) getWidth() - getPaddingStart() - getPaddingEnd();

    float translationFromStart = Long.parseLong(((Chapter) chapters.get(t - 1)).getStartTime()) * lineW / this.durationSec + getPaddingStart();

    int saveCount = canvas.save();
    // Markers are centred vertically in the view.
    canvas.translate(translationFromStart, this.getHeight() / 2.0F);
    // Each pass draws chapter t - 1 and then moves to chapter t; e.g. starts 0, 40 and 80 s of 120
    // s on a 960 px line step by 320 px twice.
    while (t < count) {
      chapterMarker.draw(canvas);
      translationFromStart = (Long.parseLong(((Chapter) chapters.get(t)).getStartTime())
          - Long.parseLong(((Chapter) chapters.get(t - 1)).getStartTime())) * lineW / this.durationSec;
      canvas.translate(translationFromStart, 0);
      t++;
    }
    chapterMarker.draw(canvas); // for the last marker
    canvas.restoreToCount(saveCount);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Markers go under the stock track and thumb; clip handles are drawn after super, so they sit
    // on top.
    if (chapters != null && !chapters.isEmpty()) {
      drawChapters(canvas);
    }
    super.onDraw(canvas);
    if (!clippingUiDisabled) {
      drawClipHandles(canvas);
    }
  }

  @Override
  public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    // Only focus loss is reported; gaining focus is not.
    if (!focused && seekListener != null) {
      seekListener.onFocusLost();
    }
  }

  // centre, space and enter end a key-driven seek; any other key starts one
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Every key-down other than these three, repeats included, reports tracking started again, and
    // the key still reaches the stock handling below.
    if (keyCode != KeyEvent.KEYCODE_ENTER
        && keyCode != KeyEvent.KEYCODE_SPACE
        && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
      onStartTrackingTouch(this);
    } else {
      onStopTrackingTouch(this);
    }

    return super.onKeyDown(keyCode, event);
  }

  // this is triggered also by user touch events
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (seekListener != null) {
      seekListener.onProgressChanged(this, progress, fromUser);
    }
    // Progress is compared with the clip bounds as stored; a progress of 0 never hides the
    // handles.
    if (progress > 0 && (progress < clipStartMs || progress > clipEndMs)) {
      clippingUiDisabled = true;
      this.invalidate();
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    if (seekListener != null) {
      // The current progress is passed as the position.
      seekListener.onTrackingStarted(this, this.getProgress());
    }
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    if (seekListener != null) {
      seekListener.onTrackingStopped(this, this.getProgress());
    }
  }

  /**
   * Does not invalidate; the change shows at the next draw.
   */
  public void setClippingUiDisabled(boolean toDisable) {
    this.clippingUiDisabled = toDisable;
  }

  public void setSeekBarChangeListener(SeekListener seekListener) {
    this.seekListener = seekListener;
  }

  /**
   * The bar passes itself as seekBar in each callback.
   */
  public interface SeekListener {
    void onProgressChanged(CustomAppCompatSeekbar seekBar, int progress, boolean fromUser);

    void onTrackingStarted(CustomAppCompatSeekbar seekBar, int position);

    void onTrackingStopped(CustomAppCompatSeekbar seekBar, int position);

    void onFocusLost();
  }

}
