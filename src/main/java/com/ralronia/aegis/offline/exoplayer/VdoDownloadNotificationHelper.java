/*
 * Builds the Android notifications for media downloads from one shared NotificationCompat.Builder.
 * buildProgressNotification folds a list of download statuses into one ongoing progress
 * notification. buildCompletedNotification and buildFailedNotification go through
 * createNotification, which yields a dismissible notification with a timestamp and no progress
 * bar. Every path ends in buildNotification, which sets the icon, title, content intent, style,
 * progress, ongoing flag and timestamp flag again on each call, so none of these seven values
 * carry over from the previous notification.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.C;

import com.ralronia.aegis.R;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.List;

/**
 * Helper for creating download notifications.
 */
public class VdoDownloadNotificationHelper {

  /**
   * Shared by every notification this helper builds; each build call overwrites the fields listed
   * in buildNotification.
   */
  public final NotificationCompat.Builder builder;

  public VdoDownloadNotificationHelper(Context context, String channelId) {
    // The application context is used so the builder does not keep a shorter-lived service or
    // activity context alive.
    builder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);
  }

  /**
   * Only active entries count toward progress, and entries with an unset percent still count in
   * the divisor. For example, with active downloads at 40% and unset, totalPercent is 40 and
   * downloadTaskCount is 2, so the bar shows 20.
   */
  public Notification buildProgressNotification(Context context, List<DownloadStatus> downloads) {
    int titleStringId = 0;
    boolean downloading = false;
    boolean removingDownloads = false;
    float totalPercent = 0;
    int downloadTaskCount = 0;
    boolean allDownloadPercentagesUnknown = true;
    boolean haveDownloadedBytes = false;
    for (int i = 0; i < downloads.size(); i++) {
      DownloadStatus download = downloads.get(i);
      // status codes: 7 is a download being removed, 8 and 3 are downloads in progress
      if (download.state == 7) {
        removingDownloads = true;
      } else if (download.state == 8
          || download.state == 3) {
        downloading = true;
        downloadTaskCount++;
        if (download.percent != C.PERCENTAGE_UNSET) {
          totalPercent += download.percent;
          allDownloadPercentagesUnknown = false;
        }
        if (download.downloadedBytes > 0) {
          haveDownloadedBytes = true;
        }
      }
    }
    // With neither active nor removing entries the title stays 0, which buildNotification turns into
    // no title.
    if (downloading) {
      titleStringId = R.string.vdo_downloading;
    } else if (removingDownloads) {
      titleStringId = R.string.vdo_removing_downloads;
    }
    int progress = 0;
    boolean indeterminate = true;
    if (downloading) {
      // downloading is true only after at least one count increment, so the divisor is never zero.
      // Example: 30% and 70% give 100 / 2 = 50.
      progress = (int) (totalPercent / downloadTaskCount);
      // The bar is indeterminate only when no active entry reports a percent but some bytes have
      // arrived. With no percent and no bytes it stays determinate at 0.
      indeterminate = allDownloadPercentagesUnknown && haveDownloadedBytes;
    }

    // The expanded text comes from the first entry whatever its state; an empty list gives null,
    // which removes the big-text style.
    String title = downloads.size() > 0 ? downloads.get(0).displayTitle : null;

    return buildNotification(
        context,
        R.drawable.vdo_download_ongoing,
        /* contentIntent= */ null,
        title,
        titleStringId,
        /* maxProgress= */ 100,
        progress,
        indeterminate,
        /* ongoing= */ true,
        /* showWhen= */ false);
  }

  public Notification buildCompletedNotification(Context context, DownloadStatus downloadStatus) {
    return createNotification(context, R.drawable.vdo_download_done, /* contentIntent= */ null,
            downloadStatus.displayTitle, R.string.vdo_download_completed);
  }

  public Notification buildFailedNotification(Context context, DownloadStatus downloadStatus) {
    return createNotification(context, R.drawable.vdo_download_done, /* contentIntent= */ null,
            downloadStatus.displayTitle, R.string.vdo_download_failed);
  }

  /**
   * Passing a max and current progress of 0 with indeterminate false makes NotificationCompat show
   * no progress bar. Not ongoing, so the user can swipe it away.
   */
  public Notification createNotification(
      Context context,
      int smallIcon,
      PendingIntent contentIntent,
      String message,
      int titleStringId) {
    return buildNotification(
        context,
        smallIcon,
        contentIntent,
        message,
        titleStringId,
        /* maxProgress= */ 0,
        /* currentProgress= */ 0,
        /* indeterminateProgress= */ false,
        /* ongoing= */ false,
        /* showWhen= */ true);
  }

  public Notification buildNotification(
      Context context,
      int smallIcon,
      PendingIntent contentIntent,
      String message,
      int titleStringId,
      int maxProgress,
      int currentProgress,
      boolean indeterminateProgress,
      boolean ongoing,
      boolean showWhen) {
    builder.setSmallIcon(smallIcon);
    // A title id of 0 means no title, rather than a resource lookup that would fail.
    builder.setContentTitle(titleStringId == 0 ? null : context.getResources().getString(titleStringId));
    builder.setContentIntent(contentIntent);
    // The message is shown as expandable big text; null clears any style left from the last build.
    builder.setStyle(message == null ? null : new NotificationCompat.BigTextStyle().bigText(message));
    builder.setProgress(maxProgress, currentProgress, indeterminateProgress);
    builder.setOngoing(ongoing);
    builder.setShowWhen(showWhen);
    return builder.build();
  }
}
