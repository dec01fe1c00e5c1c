/*
 * A Media3 DownloadService that gets its DownloadManager and notification helper from
 * DownloadUtil. It converts Media3 Download objects into DownloadStatus values for the helper.
 * While downloads run, getForegroundNotification supplies the progress notification under id 1. A
 * NotificationListener attached to the manager posts a separate notification for each completed or
 * failed download. Those ids start at 2 and count upward, so they never replace the foreground
 * notification or each other.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;

import androidx.media3.common.util.NotificationUtil;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A service for downloading media.
 */
public class VdoDownloadService extends DownloadService {

  public VdoDownloadService() {
    // Foreground state is checked once, when the service is constructed. If the app is not in the
    // foreground, FOREGROUND_NOTIFICATION_ID_NONE makes Media3 run the service without a
    // foreground notification.
    super(
        // foreground notification id 1 only while the app is in the foreground
        isAppForeground()
            ? 1 : FOREGROUND_NOTIFICATION_ID_NONE,
        DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
        "download_channel",
        R.string.vdo_download_channel_name,
        0);
  }

  public static boolean isAppForeground() {
    ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
    // getMyMemoryState fills processInfo with the importance of this app's own process; only
    // IMPORTANCE_FOREGROUND counts as foreground.
    ActivityManager.getMyMemoryState(processInfo);
    return (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
  }

  @Override
  public DownloadManager getDownloadManager() {
    DownloadManager downloadManager = DownloadUtil.getDownloadManager(/* context= */ this);
    VdoDownloadNotificationHelper notificationHelper = DownloadUtil.getNotificationHelper(/* context= */ this);
    downloadManager.addListener(
        new VdoDownloadService.NotificationListener(this, notificationHelper, 2));
    return downloadManager;
  }

  @Override
  public PlatformScheduler getScheduler() {
    // PlatformScheduler relies on JobScheduler, which needs API 21; job id 1. On older devices
    // null means no scheduler.
    return Util.SDK_INT >= 21 ? new PlatformScheduler(this, 1) : null;
  }

  @Override
  public Notification getForegroundNotification(
      List<Download> downloads, int notMetRequirements) {
    List<DownloadStatus> downloadStatuses = new ArrayList<>();
    for (Download download : downloads) {
      downloadStatuses.add(DownloadStatus.fromDownload(download));
    }
    VdoDownloadNotificationHelper helper = DownloadUtil.getNotificationHelper(/* context= */ this);
    // The same helper instance comes from DownloadUtil each time, so this call rewrites its shared
    // builder.
    return helper.buildProgressNotification(/* context= */ this, downloadStatuses);
  }

  public static final class NotificationListener implements DownloadManager.Listener {

    public final Context context;
    public final VdoDownloadNotificationHelper helper;

    /**
     * Post-incremented after each notification, so successive completions or failures appear side
     * by side.
     */
    public int notificationId;

    public NotificationListener(
        Context context, VdoDownloadNotificationHelper notificationHelper, int firstNotificationId) {
      this.context = context.getApplicationContext();
      helper = notificationHelper;
      notificationId = firstNotificationId;
    }

    @Override
    public void onDownloadChanged(
        DownloadManager downloadManager, Download download, Exception finalException) {
      DownloadStatus downloadStatus = DownloadStatus.fromDownload(download);
      Notification notification;
      // Only terminal completed and failed states produce a notification; any other state returns
      // without posting.
      if (download.state == Download.STATE_COMPLETED) {
        notification = helper.buildCompletedNotification(context, downloadStatus);
      } else if (download.state == Download.STATE_FAILED) {
        notification = helper.buildFailedNotification(context, downloadStatus);
      } else {
        // Do nothing.
        return;
      }
      NotificationUtil.setNotification(context, notificationId++, notification);
    }
  }
}
