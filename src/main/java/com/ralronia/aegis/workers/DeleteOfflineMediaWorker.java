/*
 * Removes an offline media item's downloads once DbAdapter allows it, then drops its
 * pending-deletion entry; while deletion is not allowed, it asks WorkManager to retry later.
 */
package com.ralronia.aegis.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.offline.VdoDownloadManager;

public class DeleteOfflineMediaWorker extends Worker {
  public final String mediaId;

  public DeleteOfflineMediaWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
    // Read from the media_id input key; null if the key is absent.
    mediaId = workerParams.getInputData().getString("media_id");
  }

  @Override
  public Result doWork() {

    DbAdapter dbAdapter = DbAdapter.getInstance(getApplicationContext());
    VdoDownloadManager downloadManager = VdoDownloadManager.getInstance(getApplicationContext());

    // Downloads are removed before the deletion entry, so the entry is only dropped after removal
    // ran.
    if (dbAdapter.canDelete(mediaId)) {
      downloadManager.removeDownloads(mediaId);
      dbAdapter.deleteDeletionEntry(mediaId);
      return Result.success();
    } else {
      return Result.retry();
    }
  }
}
