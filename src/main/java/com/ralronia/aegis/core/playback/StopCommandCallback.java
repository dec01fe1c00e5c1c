/*
 * Adds a custom stop command to a media library session. onConnect grants the command to each
 * connecting controller, onPostConnect shows a Stop button in the controller's custom layout, and
 * onCustomCommand carries it out by ending session tracking and stopping the player. Both buttons
 * carry the same command and differ only in whether they are enabled, chosen by whether the player
 * is idle.
 */
package com.ralronia.aegis.core.playback;

import android.os.Bundle;

import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralronia.aegis.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StopCommandCallback implements MediaLibraryService.MediaLibrarySession.Callback{

    /**
     * May be null; onCustomCommand checks it before calling stopTracking.
     */
    public final PlaybackSessionTracker listener;

    /**
     * Its action string must equal STOP_CUSTOM_COMMAND_ACTION, or onCustomCommand reports the
     * command as unsupported.
     */
    public SessionCommand stopCommand = new SessionCommand("VDO_COMMAND_STOP", new Bundle());

    private static final String STOP_CUSTOM_COMMAND_ACTION = "VDO_COMMAND_STOP";

    public CommandButton stopButton = new CommandButton.Builder()
            .setDisplayName("Stop")
            .setEnabled(true)
            .setSessionCommand(stopCommand)
            .setIconResId(R.drawable.vdo_stop)
            .build();

    /**
     * Disabled variant, shown while the player is idle because there is nothing to stop.
     */
    public CommandButton pausedButton = new CommandButton.Builder()
            .setDisplayName("Stop")
            .setEnabled(false)
            .setSessionCommand(stopCommand)
            .setIconResId(R.drawable.vdo_stop)
            .build();

    /**
     * Index 0 is the enabled button and index 1 the disabled one. onConnect and onPostConnect
     * select by index, so this order matters.
     */
    public final List<CommandButton> buttons = Arrays.asList(stopButton, pausedButton);

    public StopCommandCallback(final PlaybackSessionTracker listener){
        this.listener = listener;
    }

    @Override
    public ListenableFuture<SessionResult> onCustomCommand(MediaSession session, MediaSession.ControllerInfo controller, SessionCommand customCommand, Bundle args){
        // A stop sent while the player is idle, or any other custom action, returns
        // RESULT_ERROR_NOT_SUPPORTED without touching the player.
        if (STOP_CUSTOM_COMMAND_ACTION.equals(customCommand.customAction)
                && session.getPlayer().getPlaybackState() != Player.STATE_IDLE) {
            if (listener!=null){
                // Tracking ends before the player is stopped.
                listener.stopTracking();
            }
            session.getPlayer().stop();
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
        }
        return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
    }

    @Override
    public void onPostConnect(MediaSession mediaSession, MediaSession.ControllerInfo controller) {
        boolean playEnabled = mediaSession.getPlayer().getPlaybackState() == Player.STATE_IDLE;
        // An idle player gets the disabled button, and any other state gets the enabled one.
        CommandButton menuItem = playEnabled ? buttons.get(1) : buttons.get(0);

        // Legacy controllers get no custom layout; they are still granted the command in
        // onConnect.
        if (controller.getControllerVersion() != MediaSession.ControllerInfo.LEGACY_CONTROLLER_VERSION) {
            mediaSession.setCustomLayout(controller, Collections.singletonList(menuItem));
        }
    }

    @Override
    public void onDisconnected(MediaSession session, MediaSession.ControllerInfo controller) {
        MediaLibraryService.MediaLibrarySession.Callback.super.onDisconnected(session, controller);
    }

    @Override
    public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
        // Starts from the default accepted commands and adds the selected button's stop command.
        // Both buttons share that command, so it is granted whatever the player state.
        MediaSession.ConnectionResult result = MediaLibraryService.MediaLibrarySession.Callback.super.onConnect(session, controller);
        SessionCommands.Builder sessionCommandsBuilder = result.availableSessionCommands.buildUpon();

        boolean playEnabled = session.getPlayer().getPlaybackState() == Player.STATE_IDLE;
        CommandButton menuItem = playEnabled ? buttons.get(1) : buttons.get(0);

        SessionCommand command = menuItem.sessionCommand;
        if (command != null) {
            sessionCommandsBuilder.add(command);
        }

        SessionCommands sessionCommands = sessionCommandsBuilder.build();
        return MediaSession.ConnectionResult.accept(sessionCommands, result.availablePlayerCommands);
    }
}
