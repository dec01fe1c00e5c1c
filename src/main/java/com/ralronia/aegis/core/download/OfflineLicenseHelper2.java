/*
 * Fetches an offline license for one OfflineItemInfo through LicenseDownloader and reports the
 * outcome to a LicenseCallback. Error codes 2036 and 2039 get one retry. The whole request runs
 * synchronously on the calling thread, so the callback fires on that thread before requestLicense
 * returns.
 */
package com.ralronia.aegis.core.download;

import android.content.Context;
import android.util.Log;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download2.DownloadException;
import com.ralronia.aegis.core.download2.LicenseDownloader;
import com.ralronia.aegis.core.download2.LicenseResult;
import com.ralronia.aegis.core.download2.OfflineItemInfo;

public class OfflineLicenseHelper2 {
    public final Context context;
    public final OfflineItemInfo request;
    /**
     * Counts retries for the life of this instance and is never reset, so calling requestLicense
     * again on the same instance will not retry.
     */
    public int retryCount = 0;
    public final LicenseCallback callback;

    public OfflineLicenseHelper2(Context context, OfflineItemInfo request, LicenseCallback licenseCallback) {
        this.context = context;
        this.request = request;
        this.callback = licenseCallback;
    }

    public interface LicenseCallback {
         void onSuccess(LicenseResult result);
         void onError(DownloadException ex);
    }

    public void requestLicense() {
        try {
            LicenseResult downloadLicenseResult =
                    LicenseDownloader.downloadLicenseSafely(
                            context,
                            request,
                            LicenseDownloader.createRequest(context, request));
            // If onSuccess throws, the exception reaches the generic catch below and is only
            // logged.
            callback.onSuccess(downloadLicenseResult);
            VdoUtils.logDebug("OffLicHlpr", "lic done");
        } catch (DownloadException e) {
            // retry once for these error codes
            if (retryCount == 0 && (e.errorCode == 2036 || e.errorCode == 2039)) {
                retryCount++;
                requestLicense(); // retry once
            } else {
                callback.onError(e);
            }
        } catch (Exception e) {
            // Exceptions other than DownloadException are only logged, and neither callback method
            // is called.
            Log.e("OffLicHlpr", Log.getStackTraceString(e));
        }
    }

}
