/*
 * A frame-layout view that shows the current cast session: the device name, the loaded media's
 * title or a status text, and a disconnect button. refreshState, stopCasting and the click handler
 * all read castContext, so setCastContext must be called first, and clicking the info view while
 * connected calls the listener set by setCastVideoPlayerListener. refreshState either shows the
 * loaded media's title or follows a LiveData status through showStatus. A single ClickHandler
 * routes the clicks of all child views.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.fetch.MediaMetadata2;
import com.ralronia.aegis.core.network.DrmHelper;

import org.json.JSONObject;

public class CastConnectView extends FrameLayout {
    public final LinearLayout container;
    public final View infoView;
    public final Button disconnectButton;
    public final TextView statusText;
    public final TextView deviceNameText;
    /**
     * This context supplies the config strings and starts the expanded controls activity.
     */
    public final Context hostContext;

    public CastContext castContext;
    /**
     * notifyListenerIfConnected calls this listener, which must be set before the info view is
     * clicked.
     */
    public VideoPlayerListener videoPlayerListener;
    /** The status followed since the last refreshState, while no media was loaded, and its observer. */
    public MutableLiveData observedStatus;
    public Observer<String> statusObserver;

    public CastConnectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CastConnectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // One handler serves every clickable view, and onClick tells the views apart by identity.
        final ClickHandler clickHandler = new ClickHandler();
        LayoutInflater.from(context).inflate(R.layout.vdo_cast_connect_view, this);

        container = findViewById(R.id.j);
        container.setVisibility(VISIBLE);
        container.setOnClickListener(clickHandler);

        infoView = findViewById(R.id.P);
        infoView.setOnClickListener(clickHandler);

        disconnectButton = findViewById(R.id.b);
        disconnectButton.setText(DrmHelper.AppConfig.getConfigString(context, "DISCONNECT", R.string.vdo_disconnect));
        disconnectButton.setOnClickListener(clickHandler);

        statusText = findViewById(R.id.u0);
        statusText.setVisibility(VISIBLE);

        deviceNameText = findViewById(R.id.k);

        deviceNameText.setVisibility(VISIBLE);
        deviceNameText.setOnClickListener(clickHandler);

        // The view itself is also registered, but onClick ignores it because it matches none of
        // the compared views.
        CastConnectView.this.setOnClickListener(clickHandler);

        hostContext = context;
    }

    private void setDeviceInfo(@Nullable CastSession castSession) {
        // A null session or a null device leaves the device name text unchanged.
        CastDevice castDevice = castSession != null ? castSession.getCastDevice() : null;
        if (castDevice != null) {
            // The prefix and the friendly name are joined with no separator.
            deviceNameText.setText(
                    String.format("%s%s", DrmHelper.AppConfig.getConfigString(hostContext, "CONNECT_WITH", R.string.vdo_connect_with), castDevice.getFriendlyName()));
        }
    }

    public final void stopCasting() {
        // Passing true also asks the Cast framework to stop the receiver application.
        castContext.getSessionManager().endCurrentSession(true);
    }

    /**
     * Used while no media is loaded: it shows the status text, hides the info view and refreshes
     * the device name.
     */
    public final void showStatus(CastSession castSession, String newStatusText) {
        statusText.setText(newStatusText);
        statusText.setVisibility(VISIBLE);
        infoView.setVisibility(View.GONE);
        setDeviceInfo(castSession);
    }

    // Without loaded media, the status text is taken from sessionStatus once it is posted.
    public void refreshState(boolean show, String pendingStatus, MutableLiveData sessionStatus) {
        container.setVisibility(show ? VISIBLE : GONE);

        // The observer lambda captures this session, so later status updates show the device name
        // of the session current at this call.
        CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        // Each call ends the observer of the call before, which showed the session of its time.
        if (observedStatus != null) observedStatus.removeObserver(statusObserver);
        try {
            // A missing session, media client or media info means no media is loaded, and the
            // status LiveData is followed instead. With a null LiveData nothing is observed and
            // the status text keeps its contents.
            if (castSession == null || castSession.getRemoteMediaClient() == null || castSession.getRemoteMediaClient().getMediaInfo() == null) {
                if (sessionStatus != null) {
                    observedStatus = sessionStatus;
                    statusObserver = status -> showStatus(castSession, status);
                    // observeForever is not tied to a lifecycle, so the observer stays registered
                    // until the next refreshState removes it.
                    sessionStatus.observeForever(statusObserver);
                }
                return;
            }

            JSONObject customData = castSession.getRemoteMediaClient().getMediaInfo().getCustomData();
            String playbackInfo = customData != null ? customData.optString("playbackInfo") : null;
            String meta = customData != null ? customData.optString("meta") : null;
            MediaMetadata2 movieMetadata = new MediaMetadata2(meta);

            statusText.setText(movieMetadata.getTitle());

            // pendingStatus must be non-null here. When it equals playbackInfo, the title is shown
            // and the info view hidden; otherwise the reverse happens. For example, "x" against
            // "y", or a null playbackInfo from missing custom data, shows only the info view.
            boolean pendingPlaybackInfoSet = pendingStatus.equals(playbackInfo);
            statusText.setVisibility(pendingPlaybackInfoSet ? View.VISIBLE : View.GONE);
            infoView.setVisibility(pendingPlaybackInfoSet ? View.GONE : VISIBLE);
            setDeviceInfo(castContext.getSessionManager().getCurrentCastSession());
        } catch (Exception e) {
            // Failures from the media JSON or the metadata are logged, and the views keep whatever
            // was set before the failure.
            VdoUtils.logError("CastConnectView", Log.getStackTraceString(e));
        }
    }

    public final void notifyListenerIfConnected() {
        // The session must be both present and connected before the listener is called.
        if (castContext.getSessionManager().getCurrentCastSession() != null && castContext.getSessionManager().getCurrentCastSession().isConnected()) {
            videoPlayerListener.onPlayRequested();
        }
    }

    public void setCastContext(CastContext context) {
        this.castContext = context;
    }

    public void setCastVideoPlayerListener(VideoPlayerListener listener) {
        videoPlayerListener = listener;
    }

    public interface VideoPlayerListener {
        void onPlayRequested();
    }

    public final class ClickHandler implements OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == disconnectButton) {
                stopCasting();
            } else if (view == infoView) {
                notifyListenerIfConnected();
            } else if (view == deviceNameText || view == container) {
                try {
                    // A null anywhere in this chain, or a missing meta key that makes getString
                    // throw, is caught, and then no activity starts.
                    JSONObject customData = castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo().getCustomData();
                    MediaMetadata2 movieMetadata = new MediaMetadata2(customData.getString("meta"));
                    // The intent carries no extras, so the activity gets no data from this view.
                    Intent intent = new Intent(hostContext, CustomExpandedControlsActivity.class);
                    hostContext.startActivity(intent);
                } catch (Exception ignored) {

                }
            }
        }
    }
}
