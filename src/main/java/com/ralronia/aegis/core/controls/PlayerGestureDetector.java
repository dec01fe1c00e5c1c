package com.ralronia.aegis.core.controls;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.ui.view.VdoPlayerControlView;

import java.util.Locale;

/**
 * Gesture detectors for player UI. Define a listener object in order to receive callbacks as per usage within
 * player UI.
 */
public class PlayerGestureDetector extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Shared by every instance; changing it alters the step of all seek gestures.
     */
    public static int seekStepSeconds = 10;

    public final VdoPlayerControlView controlView;
    public final RelativeLayout overlayLayout;
    public final TextView rewindText, forwardText;
    public float pinchScale = 0;
    public boolean singleTapEnabled = true;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    public final PlayerGestureCallback gestureListener;
    public Handler handler = new Handler();
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public int seekOffset = 0, seekDirection = 0;
    public final Animation forwardAnimation, rewindAnimation;
    /**
     * Overlays are hidden 1.5 s after each animation starts, regardless of animation length.
     */
    public Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mainHandler.postDelayed(hideOverlaysRunnable, 1500);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    public Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // Posts one step per double tap; seekOffset only tracks the accumulated total for the
            // label.
            gestureListener.onSeek(seekDirection);
        }
    };

    /**
     * Runs once no double tap has arrived for 500 ms; clears the running offset so the next burst
     * counts from zero.
     */
    public Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            controlView.setSeekGestureInProgress(false);
            seekOffset = 0;
            singleTapEnabled = true;
            gestureListener.onSeekComplete();
        }
    };

    public Runnable hideOverlaysRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                overlayLayout.setVisibility(View.GONE);
                rewindText.setVisibility(View.GONE);
                forwardText.setVisibility(View.GONE);
            } catch(Exception e) {
                VdoUtils.logDebug("PlayerGestureDetector", e.getLocalizedMessage());
            }
        }
    };

    /**
     * Create a PlayerGestureDetector object for the given context object and listens to the events.
     * @param context Context.
     * @param controlView Player control view.
     * @param overlayLayout Layout where overlay message has to be shown.
     * @param forwardText TextView for the text displayed during forward seek.
     * @param rewindText TextView for the text displayed during rewind seek.
     * @param gestureListener Listener for any callback.
     */
    public PlayerGestureDetector(@NonNull Activity context, @NonNull VdoPlayerControlView controlView,
                                 RelativeLayout overlayLayout, TextView forwardText, TextView rewindText,
                                 @NonNull PlayerGestureCallback gestureListener) {
        this.controlView = controlView;
        this.overlayLayout = overlayLayout;
        this.rewindText = rewindText;
        this.forwardText = forwardText;
        scaleDetector = new ScaleGestureDetector(context.getBaseContext(), this);
        gestureDetector = new GestureDetector(context, this);
        this.gestureListener = gestureListener;

        forwardAnimation = AnimationUtils.loadAnimation(context, R.anim.seek_forward);
        rewindAnimation = AnimationUtils.loadAnimation(context, R.anim.seek_rewind);
        rewindAnimation.setAnimationListener(animationListener);
        forwardAnimation.setAnimationListener(animationListener);
    }

    /**
     * Listener for user interaction events.
     */
    public interface PlayerGestureCallback {
        /**
         * Callback fired when a pinch gesture ends with a scale factor above 1.
         * @see #onScaleEnd(ScaleGestureDetector)
         */
        void onZoomIn();

        /**
         * Callback fired when a pinch gesture ends with a scale factor of 1 or less.
         * @see #onScaleEnd(ScaleGestureDetector)
         */
        void onZoomOut();

        /**
         * Callback fired when double tap is detected for seeking purpose.
         * @param direction Seek step in seconds, negative for rewind.
         * @see android.view.GestureDetector.SimpleOnGestureListener#onDoubleTap(MotionEvent)
         */
        void onSeek(int direction);

        /**
         * Callback fired when seek operation is complete.
         */
        void onSeekComplete();
    }

    /**
     * Disable tap events from controls; they are enabled again 500 ms after the last call.
     */
    public final void lockControls() {
        singleTapEnabled = false;
        controlView.setSeekGestureInProgress(true);
        // Removing the pending reset first extends the lock window, so rapid taps accumulate into
        // one seek burst.
        mainHandler.removeCallbacks(resetRunnable);
        mainHandler.postDelayed(resetRunnable, 500);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (controlView.isControlsLocked()) {
            return false;
        }
        if (controlView.isAdPlaying()) {
            return false;
        }
        if (!controlView.isLive() && controlView.isSeekEnabled()) {
            int width = controlView.getWidth();
            int height = controlView.getHeight();
            // Only the left third, within the middle three fifths of the height, rewinds; e.g.
            // width 900 and height 500 need x < 300 and 100 < y < 400.
            if (e.getX() < (width / 3.0F) && (e.getY() > height / 5.0 && e.getY() < 4 * height / 5.0)) {
                lockControls();
                seekOffset = seekOffset - seekStepSeconds;
                seekDirection = -seekStepSeconds;
                handler.post(seekRunnable);
                overlayLayout.setVisibility(View.VISIBLE);
                rewindText.setVisibility(View.VISIBLE);
                // seekOffset is already negative here, so the label shows e.g. "-20 Seconds" after
                // two taps.
                rewindText.setText(String.format(Locale.getDefault(), "%d Seconds", seekOffset));
                rewindText.startAnimation(rewindAnimation);
            } else if (e.getX() > (2 * width / 3.0F) && (e.getY() > height / 5.0 && e.getY() < 4 * height / 5.0)) {
                lockControls();
                seekOffset = seekOffset + seekStepSeconds;
                seekDirection = seekStepSeconds;
                handler.post(seekRunnable);
                overlayLayout.setVisibility(View.VISIBLE);
                forwardText.setVisibility(View.VISIBLE);
                forwardText.setText(String.format(Locale.getDefault(), "+%d Seconds", seekOffset));
                forwardText.startAnimation(forwardAnimation);
            }
            // Returns true even for taps in the middle zone, consuming the double tap without
            // seeking.
            return true;
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true on down is required for the detector to deliver later tap and double tap
        // events.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Keeps only the last per-event factor, not the cumulative one, so zoom direction follows
        // the final movement.
        pinchScale = detector.getScaleFactor();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (pinchScale > 1.0f) {
            gestureListener.onZoomIn();
        } else {
            gestureListener.onZoomOut();
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Suppressed during a seek burst so taps in the series do not toggle the controls.
        if (singleTapEnabled) {
            controlView.performClick();
        }
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Both detectors see every event; returning true claims the whole touch stream for this
        // view.
        scaleDetector.onTouchEvent(motionEvent);
        gestureDetector.onTouchEvent(motionEvent);
        return true;
    }
}
