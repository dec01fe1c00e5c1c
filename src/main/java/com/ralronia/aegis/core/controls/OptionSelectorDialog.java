package com.ralronia.aegis.core.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.binding.SettingsBinding;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.network.DictionaryProvider;
import com.ralronia.aegis.core.network.DrmHelper;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * Fragment displaying a settings dialog having multiple item selection ability. Currently, supports only track selection
 * (of video and/or audio).
 * <p></p>
 * The {@link OnOptionsSelectedListener} interface can be attached in order to receive a callback when the items have
 * been selected.
 */
public class OptionSelectorDialog extends BottomSheetDialogFragment implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "OptionSelectorDialog";
    public SettingsBinding binding;

    public OnOptionsSelectedListener selectionListener;

    public DownloadOptions options;
    public final List<Integer> selectedIndices = new ArrayList<>();
    public final VdoPlayerUIFragment.OnSaveOfflineListenerV2 saveOfflineListenerV2;
    public final VdoPlayerUIFragment.OnSaveOfflineListener saveOfflineListener;
    public Boolean hasCustomMediaId = false;
    public String otp, mediaId, playbackInfo;

    public long duration;

    /**
     * Creates a fragment.
     * @param otp Valid otp to fetch available download options.
     * @param playbackInfo Playback info passed on to the options request.
     * @param optionSelectionListener Reference to hosting class implementing the {@link OnOptionsSelectedListener} interface.
     */
    public OptionSelectorDialog(@NonNull String otp, @NonNull String mediaId, @Nullable String playbackInfo, @NonNull OnOptionsSelectedListener optionSelectionListener,
                                @Nullable VdoPlayerUIFragment.OnSaveOfflineListenerV2 saveOfflineListenerV2, @Nullable VdoPlayerUIFragment.OnSaveOfflineListener saveOfflineListener) {
        this.selectionListener = optionSelectionListener;
        this.otp = otp;
        this.mediaId = mediaId;
        this.playbackInfo = playbackInfo;
        this.saveOfflineListener = saveOfflineListener;
        this.saveOfflineListenerV2 = saveOfflineListenerV2;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton instanceof RadioButton) {
            RadioButton button = (RadioButton) compoundButton;
            // The tag holds the track index set in addRadioButtons, so it is always an Integer
            // here.
            int index = (int) button.getTag();
            if (!button.isChecked()) {
                // The cast to Integer selects remove(Object); without it the index would be taken
                // as a list position and remove the wrong entry or throw.
                selectedIndices.remove((Integer) index);
                return;
            }
            // A button can report checked more than once, so the index is added only if absent to
            // keep the list free of duplicates.
            if (!(selectedIndices.contains(index))) {
                selectedIndices.add(index);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
        // Opens fully expanded so the whole option list is visible without dragging the sheet up.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }

    /**
     * Creates Radiobuttons for each track from given <code>videoOptions</code> indexes to <code>container</code>. Uses
     * given background (to render ripple effect for user selection). If <code>videOptions</code> is empty and
     * <code>audioOption</code> is non-null, then creates a single option for the audio track.
     */
    public final void addRadioButtons(ViewGroup container,
                                 @DrawableRes int selectableBackground,
                                 Track[] tracks,
                                 int[] videoOptions,
                                 @Nullable Track audioOption) {
        for (int i: videoOptions) {
            Track track = tracks[i];
            RadioButton radioButton = new RadioButton(requireContext());
            // Each video label adds the default audio bitrate, so the shown size covers what is
            // actually downloaded together.
            radioButton.setText(formatTrackLabel(requireContext(), track, audioOption, duration));
            radioButton.setBackgroundResource(selectableBackground);
            radioButton.setTag(i);
            radioButton.setPadding(10, 10, 10, 10);
            radioButton.setOnCheckedChangeListener(this);
            container.addView(radioButton);
        }

        // Audio-only media gets a single button, tagged with the audio track's index.
        if (videoOptions.length == 0 && audioOption != null) {
            RadioButton radioButton = new RadioButton(requireContext());
            radioButton.setText(formatTrackLabel(requireContext(), audioOption, null, duration));
            radioButton.setBackgroundResource(selectableBackground);
            radioButton.setTag(Arrays.asList(tracks).indexOf(audioOption));
            radioButton.setPadding(10, 10, 10, 10);
            radioButton.setOnCheckedChangeListener(this);
            container.addView(radioButton);
        }
    }

    /**
     * Adds option widgets (such as radio buttons) for user to select audio and video tracks.
     * @param container Unused; the widgets are added to the binding's option group.
     * @param context Context.
     * @param tracks All tracks for download.
     */
    public final void populateTrackOptions(ViewGroup container, Context context, Track[] tracks) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.selectableItemBackground}
        );
        // Falls back to 0 (no background) if the theme lacks the attribute; the array is recycled
        // right after reading.
        int backgroundResource = attributes.getResourceId(0, 0);
        attributes.recycle();

        // track type 1 is audio
        int[] audioIndices = findTrackIndices(tracks, 1);
        Log.i(TAG, audioIndices.length + " audio tracks at " + Arrays.toString(audioIndices));

        if (audioIndices.length != 0) {
            // auto-select any one audio
            selectedIndices.add(audioIndices[0]);
        }
        Track defaultAudio = audioIndices.length != 0 ? tracks[audioIndices[0]] : null;

        // track type 2 is video
        int[] videoIndices = findTrackIndices(tracks, 2);
        Log.i(TAG, videoIndices.length + " video tracks at " + Arrays.toString(videoIndices));

        // Buttons go into the binding's group, not the container argument.
        addRadioButtons(binding.firstRadioGroup, backgroundResource, tracks, videoIndices, defaultAudio);
    }

    /**
     * Filters and lists the tracks of given type.
     * @param tracks All available tracks.
     * @param trackType Type of track (1 for audio, 2 for video).
     * @return Indices of all tracks of the given <code>trackType</code>.
     */
    public static int[] findTrackIndices(Track[] tracks, int trackType) {
        // The list is copied into a primitive array because callers work with int[] indices.
        List<Integer> videoOptions = new ArrayList<>();
        for (int i = 0; i < tracks.length; i++) {
            if (trackType == tracks[i].type) {
                videoOptions.add(i);
            }
        }
        int[] videoOptionsArray = new int[videoOptions.size()];
        for (int idx = 0; idx < videoOptions.size(); idx++ ) {
            videoOptionsArray[idx] = videoOptions.get(idx);
        }
        return videoOptionsArray;
    }

    private void clearSelectionAndDismiss() {
        selectedIndices.clear();
        dismiss();
    }

    /**
     * Listener for the Cancel button of settings screen.
     */
    private void onCancelClick(View view) {
        clearSelectionAndDismiss();
    }

    /**
     * Listener for the Confirm button of settings screen.
     */
    private void onDownloadClick(View view) {
        downloadSelected();
    }

    /**
     * Initiate download using selected options. Present a toast if no option has been selected.
     */
    private void downloadSelected() {
        if (selectedIndices.size() < 1) {
            Toast.makeText(requireContext(), getResources().getString(R.string.no_option_selected), Toast.LENGTH_LONG).show();
            return;
        }
        // Sorted so the listener gets indices in track order regardless of click order, e.g.
        // clicks 5 then 2 give [2, 5].
        int[] optionsSelected = new int[selectedIndices.size()];
        for (int i = 0; i < selectedIndices.size(); i++) {
            optionsSelected[i] = selectedIndices.get(i);
        }
        Arrays.sort(optionsSelected);
        selectionListener.onDownloadRequested(options, optionsSelected, hasCustomMediaId);
        dismiss();
    }

    /**
     * Interface for listener class to receive callbacks when options have been selected
     */
    public interface OnOptionsSelectedListener {
        /**
         * Callback indicating that user has selected the given candidate options for download.
         * @param downloadOptions Options information as received in {@link OptionsDownloader.Callback#onOptionsReceived}.
         * @param selectedOptionIndices Indices of the <code>downloadOptions</code> that user has selected for download.
         * @param hasCustomMediaId Boolean flag indicating whether a save-offline listener supplied a custom id
         */
        void onDownloadRequested(@NonNull DownloadOptions downloadOptions, int[] selectedOptionIndices, boolean hasCustomMediaId);
    }

    /**
     * Returns string representation of a given track. String label includes track's bitrate in kbps and estimated size.
     * @param context Context object.
     * @param track The track for which string label is to be generated.
     * @param audioTrack Any audio track that includes estimated size to be added to that of given <code>track</code>.
     * @param duration Total duration of media.
     * @return A string label corresponding to bitrate and estimated size of given track.
     */
    public static String formatTrackLabel(Context context, Track track, @Nullable Track audioTrack, long duration) {
        // Bitrate is in bits per second; dividing by 1024 gives kbps, e.g. 1536000 + 131072 =
        // 1667072, shown as 1628 kbps.
        int size = track.bitrate + (audioTrack != null ? audioTrack.bitrate : 0);
        return DictionaryProvider.getInstance(context).getMessage("BITRATE", "Bitrate") + " : "
                + (track.bitrate + (audioTrack != null ? audioTrack.bitrate: 0)) / 1024 + " kbps"
                + ", " + "Size: " + DrmHelper.AppConfig.formatSize(size, duration);

    }

    /**
     * Stores the options and duration before populating, since labels and the download callback
     * read both.
     */
    public void onOptionsReceived(@NonNull DownloadOptions options, long totalDuration) {
        this.options = options;
        this.duration = totalDuration;
        populateTrackOptions(binding.secondLayout, requireContext(), this.options.tracks);
    }

    @Override
    public int getTheme() {
        return R.style.bottom_sheet_dialog_theme;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = SettingsBinding.inflate(inflater, container, false);
        // Copies the activity's layout direction so the sheet mirrors correctly in right-to-left
        // locales.
        int layoutDirection = requireActivity().getWindow().getDecorView().getLayoutDirection();
        binding.getRoot().setBackgroundResource(R.drawable.bottom_sheet_background);
        binding.getRoot().setLayoutDirection(layoutDirection);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.firstText.setText(DrmHelper.AppConfig.getConfigString(requireContext(), "AVAILABLE_TRACKS", R.string.available_tracks));
        binding.secondText.setText(
                DrmHelper.AppConfig.getConfigString(requireContext(), "SELECT_ANY_ONE_TO_DOWNLOAD", R.string.select_any_one_to_download));
        binding.button.setText(
                DrmHelper.AppConfig.getConfigString(requireContext(), "DOWNLOAD", R.string.download));
        binding.thirdText.setText(
                DrmHelper.AppConfig.getConfigString(requireContext(), "LOADING", R.string.loading));
        // Loading hint is shown and the list hidden until options arrive; onOptionsReceived swaps
        // them.
        binding.firstLayout.setVisibility(View.VISIBLE);
        binding.scrollView.setVisibility(View.GONE);

        binding.imageButton.setOnClickListener(this::onCancelClick);
        binding.button.setOnClickListener(this::onDownloadClick);

        // Available video and audio options are fetched in background; the list is shown once they arrive.
        try {
            fetchOptionsInBackground(otp, mediaId, playbackInfo);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Fetches options for download as per given <code>otp</code> in background.
     * @param otp Valid otp to fetch available download options.
     * @param playbackInfo Playback info passed on to the options request.
     */
    public void fetchOptionsInBackground(@NonNull String otp, @NonNull String mediaId, @Nullable String playbackInfo) {
        // A new thread is started per call and its looper is never quit, so each fetch leaves one
        // thread running.
        HandlerThread handlerThread = new HandlerThread("OptionSelectorDialog");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(() -> requestOptions(mediaId, otp, playbackInfo));
    }

    public OptionsDownloader.Callback optionsCallback = new OptionsDownloader.Callback() {
        @Override
        public void onOptionsNotReceived(ErrorDescription errorDescription) {
            String msg = "onOptionsNotReceived : " + errorDescription.toString();
            Log.e(TAG, msg);
            Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();
            OptionSelectorDialog.this.dismiss();
        }

        @Override
        public void onOptionsReceived(@NonNull DownloadOptions downloadOptions) {
            Log.i(TAG, "onOptionsReceived");
            binding.scrollView.setVisibility(View.VISIBLE);
            binding.firstLayout.setVisibility(View.GONE);
            try {
                OptionSelectorDialog.this.onOptionsReceived(downloadOptions, downloadOptions.mediaInfo.duration);
            } catch (IllegalStateException ie) {
                VdoUtils.logError(TAG, Log.getStackTraceString(ie));
            }
        }
    };

    public final void requestOptions(@NonNull String mediaId, @NonNull String otp, @Nullable String playbackInfo) {
        String customMediaId = null;
        String videoId = null;
        try {
            videoId = VdoUtils.decodeVideoId(mediaId);
            if (saveOfflineListener != null) {
                customMediaId = saveOfflineListener.resolveOfflineId(videoId);
            }
            // When both listeners are set, the V2 listener's id wins because it is assigned last.
            if (saveOfflineListenerV2 != null) {
                customMediaId = saveOfflineListenerV2.resolveOfflineId(videoId);
            }
        } catch (UnsupportedEncodingException | JSONException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        // A custom id marks the download so the listener can store it under that id instead of the
        // server one.
        hasCustomMediaId =  customMediaId != null ? true : false;
        // An id supplied by the save-offline listener replaces the otp
        if(hasCustomMediaId) {
            otp = customMediaId;
        }

        try {
            // JWT: fetch using the decoded video id
            if (VdoUtils.isJwt(otp)) {
                // JWT requests need the decoded video id; if decoding failed earlier it is still
                // null and the fetch is abandoned.
                if (videoId == null) {
                    throw new IllegalArgumentException("Invalid media id");
                }
                OptionsDownloader optionsDownloader = new OptionsDownloader(requireContext());
                optionsDownloader.fetchWithVideoId(otp, videoId, playbackInfo, optionsCallback);
            } else {
                OptionsDownloader optionsDownloader = new OptionsDownloader(requireContext());
                optionsDownloader.fetchWithPlaybackInfo(otp, mediaId, playbackInfo,
                        optionsCallback);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }
}
