/*
 * Shows a bottom sheet that totals saved downloads and deletes those older than a week, older than
 * a month, or all of them. onViewCreated starts loadDownloads, which asks the download manager for
 * completed downloads and then for all downloads, and hands both lists to onDownloadsLoaded. That
 * method calls refreshStats, which rebuilds selectedIds, selectedStatuses and stats while leaving
 * out ids marked for deletion in DbAdapter. Deletes take effect at once, except for the media now
 * playing, whose removal is marked and handed to WorkManager with a delay.
 */
package com.ralronia.aegis.core.controls;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.binding.DownloadsSheetBinding;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.network.DrmHelper;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.workers.DeleteOfflineMediaWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DownloadsSheetFragment extends BottomSheetDialogFragment {

    /**
     * Rebuilt on each refreshStats and null until the first load finishes, which is why each
     * delete handler checks it.
     */
    public DownloadStats stats;

    /**
     * Ids and statuses currently counted; refreshStats replaces their contents, and deleteMedia
     * trims selectedIds before passing copies back in.
     */
    public final List<String> selectedIds = new ArrayList<>();
    public final List<DownloadStatus> selectedStatuses = new ArrayList<>();

    public DownloadsSheetBinding binding;
    public VdoDownloadManager downloadManager;

    /**
     * Id of the media now playing, taken from the arguments; deleteMedia schedules its removal
     * instead of removing it at once.
     */
    public String currentMediaId;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }

    public void bindClickListeners() {
        binding.deleteWeekButton.setOnClickListener(this::onDeleteOlderThanWeekClicked);
        binding.deleteMonthButton.setOnClickListener(this::onDeleteOlderThanMonthClicked);
        binding.deleteAllButton.setOnClickListener(this::onDeleteAllClicked);
    }

    /**
     * The three delete handlers pass the stats object's own lists, so deleteMedia edits those
     * lists directly; stats is replaced right after.
     */
    public final void onDeleteOlderThanWeekClicked(View view) {
        if (stats != null) {
            deleteMedia(stats.getWeekIds());
        }
    }

    public void markDeleting(String mediaId) {
        // Records the id among DbAdapter's deletion entries, which getPendingDeletionIds returns,
        // so refreshStats leaves it out of every count.
        DbAdapter.getInstance(requireContext()).insertDeletionEntry(mediaId, true);
    }

    public void deleteMedia(List<String> ids) {

        // The playing media is taken out of the list so that removeDownloads skips it. It stays in
        // selectedIds, so its exclusion from the figures depends on the deletion mark that
        // refreshStats filters on.
        if (currentMediaId != null && ids.contains(currentMediaId)) {
            ids.remove(currentMediaId);
            scheduleDelete(currentMediaId);
        }

        // remove downloads immediately
        downloadManager.removeDownloads(ids.toArray(new String[0]));

        // update present state
        selectedIds.removeAll(ids);
        // Copies are passed because refreshStats clears both fields before adding its arguments,
        // and passing the fields themselves would empty them first. Removed items keep their
        // statuses, but accumulate skips any status whose id is no longer selected.
        refreshStats(new ArrayList<>(selectedIds), new ArrayList<>(selectedStatuses));
    }

    /**
     * Receives the completed list first and the full list second; their ids and statuses are
     * joined in that order and counted together. The delete buttons are bound only here, after
     * stats exists.
     */
    public final void onDownloadsLoaded(List<DownloadStatus> selected, List<DownloadStatus> incomplete) {

        List<String> ids = new ArrayList<>();
        for (DownloadStatus status : selected)
            ids.add(status.mediaInfo.mediaId);
        for (DownloadStatus status : incomplete)
            ids.add(status.mediaInfo.mediaId);

        // This changes the caller's list in place, and refreshStats then keeps that list's items
        // as selectedStatuses.
        selected.addAll(incomplete);

        refreshStats(ids, selected);
        bindClickListeners();
    }

    @NonNull
    public final List<String> getPendingDeletionIds() {
        return DbAdapter.getInstance(requireContext()).getDeletionEntries();
    }

    public final void onDeleteOlderThanMonthClicked(View view) {
        if (stats != null) {
            deleteMedia(stats.getMonthIds());
        }
    }

    public void scheduleDelete(String mediaId) {
        // The mark is written first so refreshStats hides this id at once through
        // getPendingDeletionIds.
        markDeleting(mediaId);

        Constraints constraints = new Constraints.Builder().build();

        Data inputData = new Data.Builder().putString("media_id", mediaId).build();

        // The tag contains the id, so this deletion can be found or cancelled by tag. The first
        // run waits 30 minutes, and under linear backoff each retry waits 30 minutes longer than
        // the one before.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DeleteOfflineMediaWorker.class)
                .addTag(String.format("deletingSavedMedia_%s", mediaId))
                .setConstraints(constraints)
                .setInputData(inputData)
                .setInitialDelay(30, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.MINUTES)
                .build();

        WorkManager.getInstance(requireContext())
                .enqueue(request);
    }

    /**
     * removed holds the list that queryCompletedDownloads delivered; the second query fetches
     * every download before onDownloadsLoaded runs.
     */
    public final void queryStatuses(@NonNull List<DownloadStatus> removed) {
        downloadManager.queryAllDownloads(new VdoDownloadManager.Query(), allStatuses ->
                onDownloadsLoaded(removed, allStatuses));
    }

    /**
     * The caller's ids list is changed in place by the first step. Example: ids [a, b, c] with b
     * marked for deletion leaves selectedIds as [a, c], so b's bytes and count disappear even
     * though its status stays in incomplete.
     */
    public void refreshStats(List<String> ids, List<DownloadStatus> incomplete) {
        ids.removeAll(getPendingDeletionIds());
        selectedIds.clear();
        selectedIds.addAll(ids);
        selectedStatuses.clear();
        selectedStatuses.addAll(incomplete);

        // Dates are fetched only for the ids still selected. An id with no date counts toward the
        // total but never toward the week or month figures.
        Map<String, Date> dates = downloadManager.getStatusMap(selectedIds.toArray(new String[0]));

        stats = new DownloadStats(dates);

        stats.accumulate(incomplete, selectedIds);

        binding.weekSizeText.setText(stats.getWeekSizeText());
        binding.monthSizeText.setText(stats.getMonthSizeText());
        binding.totalSizeText.setText(stats.getTotalSizeText());

        binding.usedSpaceText.setText(stats.getTotalSizeText());

        String videoLabel = DrmHelper.AppConfig.getConfigString(requireContext(), "VIDEO", R.string.vdo_video);
        String videoLabelPlural = DrmHelper.AppConfig.getConfigString(requireContext(), "VIDEOS", R.string.vdo_videos);

        // The saved files count is the number of ids that accumulate actually counted, not the
        // length of ids.
        binding.savedFilesCountText.setText( String.format("%s", DownloadStats.allIdsOf(stats).size()));

        // The singular label is used only for a count of exactly 1, so a count of 0 is shown with
        // the plural label.
        int weekCount = DownloadStats.weekIdsOf(stats).size();
        binding.weekCountText.setText(String.format("%s %s",
                weekCount, weekCount == 1 ? videoLabel : videoLabelPlural));

        int monthCount = DownloadStats.monthIdsOf(stats).size();
        binding.monthCountText.setText(String.format("%s %s",
                monthCount, monthCount == 1 ? videoLabel : videoLabelPlural));

        int allCount = DownloadStats.allIdsOf(stats).size();
        binding.allCountText.setText(String.format("%s %s",
                allCount, allCount == 1 ? videoLabel : videoLabelPlural));
    }

    public void loadDownloads() {
        downloadManager.queryCompletedDownloads(new VdoDownloadManager.Query(), this::queryStatuses);
    }

    public final void onDeleteAllClicked(View view) {
        if (stats != null) {
            deleteMedia(stats.getAllIds());
        }
    }

    @Override
    public int getTheme() {
        return R.style.VdoBottomSheetTheme;
    }

    public final void onCloseClicked(View ignored) {
        this.dismiss();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = DownloadsSheetBinding.inflate(inflater, container, false);

        // Copying the activity's layout direction keeps the sheet in right-to-left order when the
        // activity uses it.
        int decorLayoutDir =
                requireActivity().getWindow().getDecorView().getLayoutDirection();

        binding.getRoot().setBackgroundResource(R.drawable.vdo_sheet_background);
        binding.getRoot().setLayoutDirection(decorLayoutDir);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The manager must be set before loadDownloads below and before any delete handler runs.
        downloadManager = VdoDownloadManager.getInstance(requireContext());

        binding.closeButton.setOnClickListener(this::onCloseClicked);

        Bundle arguments = requireArguments();
        // requireArguments throws if the sheet has no arguments. A missing key leaves
        // currentMediaId null, and then nothing is held back from immediate removal.
        currentMediaId = arguments.getString("current_playing_media_id");

        // Each heading text comes from DrmHelper.AppConfig by key, with a string resource also
        // passed in.
        String title = DrmHelper.AppConfig.getConfigString(requireContext(), "CLEAR_OFFLINE_VIDEOS", R.string.vdo_clear_offline_videos);
        binding.titleText.setText(title);

        String description = DrmHelper.AppConfig.getConfigString(requireContext(), "MANAGE_YOUR_SAVED_VIDEO_FILES", R.string.vdo_manage_saved_files);
        binding.descriptionText.setText(description);

        String weekServiceTitle = DrmHelper.AppConfig.getConfigString(requireContext(), "DELETE_VIDEOS_UNUSED_FROM_LAST_7_DAYS", R.string.vdo_delete_unused_week);
        binding.deleteWeekTitle.setText(weekServiceTitle);

        String savedFilesTitle = DrmHelper.AppConfig.getConfigString(requireContext(), "SAVED_FILES", R.string.vdo_saved_files);
        binding.savedFilesTitle.setText(savedFilesTitle);

        String usedSpaceTitle = DrmHelper.AppConfig.getConfigString(requireContext(), "USED_SPACE", R.string.vdo_used_space);
        binding.usedSpaceTitle.setText(usedSpaceTitle);

        String monthServiceTitle = DrmHelper.AppConfig.getConfigString(requireContext(), "DELETE_VIDEOS_UNUSED_FROM_LAST_ONE_MONTH", R.string.vdo_delete_unused_month);
        binding.deleteMonthTitle.setText(monthServiceTitle);

        String allServiceTitle = DrmHelper.AppConfig.getConfigString(requireContext(), "DELETE_ALL_SAVED_VIDEOS", R.string.vdo_delete_all_saved);
        binding.deleteAllTitle.setText(allServiceTitle);

        loadDownloads();

    }

    /**
     * Sorts the counted downloads by age into a week bucket and a month bucket, each with a byte
     * total. Month ids are always a subset of week ids, since more than 30 days is also more than
     * 7. Build it with the date map, then call accumulate once.
     */
    public static class DownloadStats {

        public final Map<String, Date> dates;

        public final List<String> allIds = new ArrayList<>();

        public final List<String> olderThanWeekIds = new ArrayList<>();
        public final List<String> olderThanMonthIds = new ArrayList<>();

        public long totalBytes = 0L;
        public long weekBytes = 0L;
        public long monthBytes = 0L;

        public DownloadStats(Map<String, Date> dates) {
            this.dates = dates;
        }

        /**
         * Returns whole days from date to now, truncated, so 7 days and 23 hours gives 7, and a
         * future date gives zero or less. If the reformat below fails, it returns
         * Integer.MAX_VALUE, which puts the item in both buckets.
         */
        public final long daysSince(Date date) {
            Calendar calendar = Calendar.getInstance();

            Date currentDate;
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                // Formatting and then parsing back through a pattern with no milliseconds drops
                // the milliseconds of the current time.
                currentDate = sdfDate.parse(sdfDate.format(calendar.getTime()));
            } catch (ParseException ex) {
                VdoUtils.logError("csbsf", Log.getStackTraceString(ex));
                currentDate = null;
            }

            if (currentDate == null) {
                return Integer.MAX_VALUE;
            }
            // Get the represented date in milliseconds
            long diff = currentDate.getTime() - date.getTime();
            // Convert milliseconds to days
            long days = diff / 1000 / 60 / 60 / 24;
            return days;
        }

        /**
         * Rounds at every step, so figures are whole numbers printed with ".0". Example: 1,500,000
         * bytes gives 1465 KB, then 1 MB, then 0 GB, so the result is "1.0 MB". 600 MB rounds up
         * to "1.0 GB", and 0 bytes gives "0.0 KB".
         */
        public String formatSize(long sizeInBytes) {
            double sizeKb = Math.round(sizeInBytes/1024.0);
            double sizeMb = Math.round(sizeKb/1024.0);
            double sizeGb = Math.round(sizeMb/1024.0);

            if (sizeGb > 0.0) {
                return sizeGb + " GB";
            }
            if (sizeMb > 0.0) {
                return sizeMb + " MB";
            }
            return sizeKb + " KB";
        }

        public List<String> getAllIds() {
            return allIds;
        }

        /**
         * Only statuses whose id is in selectedIds are counted, and only ages strictly above 7 and
         * 30 days qualify. Example: an item 10 days old adds its downloadedBytes to the week and
         * total figures, and one 40 days old adds them to week, month and total.
         */
        public void accumulate(@NonNull List<DownloadStatus> incomplete, List<String> selectedIds) {
            for (DownloadStatus status : incomplete) {
                if (!selectedIds.contains(status.mediaInfo.mediaId))
                    continue;

                Date date = dates.get(status.mediaInfo.mediaId);
                // Without a date the item still counts toward totalBytes and allIds below.
                if (date != null) {
                    long days = daysSince(date);
                    if (days > 7) {
                        weekBytes += status.downloadedBytes;
                        olderThanWeekIds.add(status.mediaInfo.mediaId);
                    }
                    if (days > 30) {
                        monthBytes += status.downloadedBytes;
                        olderThanMonthIds.add(status.mediaInfo.mediaId);
                    }
                }

                totalBytes += status.downloadedBytes;
                allIds.add(status.mediaInfo.mediaId);
            }
        }

        public List<String> getWeekIds() {
            return olderThanWeekIds;
        }

        public List<String> getMonthIds() {
            return olderThanMonthIds;
        }

        public String getTotalSizeText() {
            return formatSize(totalBytes);
        }

        public String getWeekSizeText() {
            return formatSize(weekBytes);
        }

        public String getMonthSizeText() {
            return formatSize(monthBytes);
        }

        public static List<String> allIdsOf(DownloadStats s) {
            return s.getAllIds();
        }

        public static List<String> weekIdsOf(DownloadStats s) {
            return s.olderThanWeekIds;
        }

        public static List<String> monthIdsOf(DownloadStats s) {
            return s.olderThanMonthIds;
        }
    }
}
