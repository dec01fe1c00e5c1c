/*
 * Background work that uploads stored crash records as one JSON array and clears them locally only
 * after the server answers 200. Each record becomes an object that combines DeviceInfo fields, the
 * package name, the session id, an optional toolkit object and values read from the record. All
 * records in a run share one upload timestamp, and every path returns success.
 */
package com.ralronia.aegis.workers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.model.DownloadInfo;
import com.ralronia.aegis.core.network.DrmHelper;
import com.ralronia.aegis.core.session.SessionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashLogSyncer extends Worker {

  public static final String TAG = CrashLogSyncer.class.getName();

  public CrashLogSyncer(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @Override
  public Result doWork() {

    Context context = getApplicationContext();

    DbAdapter dbAdapter = DbAdapter.getInstance(context);
    List<DownloadInfo> crashLogs = dbAdapter.getCrashLogs();

    String androidId = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    String packageName = this.getApplicationContext().getPackageName();

    JSONArray crashArray = new JSONArray();
    TimeZone timeZone = TimeZone.getTimeZone("UTC");
    // Formats UTC time with a literal T and Z; Locale.US keeps ASCII digits whatever the device
    // locale.
    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    sdf.setTimeZone(timeZone);
    String uploadTime = sdf.format(new Date());

    // Stays null if reading the toolkit config throws, and the toolkit field is then left out of
    // every record.
    JSONObject toolkit = null;
    try {
      toolkit = DrmHelper.AppConfig.getToolkitJson();
    } catch (Exception e) { // a JSONException, undeclared by the Kotlin method
      Log.e(TAG, Log.getStackTraceString(e));
    }

    // Crash records come back as DownloadInfo and are mapped as follows: error message to
    // sdk_version, media id to stack_trace, licence URL to crash_time, local path to crash_data,
    // and the finished flag to is_handled.
    for (DownloadInfo log : crashLogs) {
      JSONObject crashLog = new JSONObject();
      try {
        crashLog.put("device_id", androidId);
        crashLog.put("package_name", packageName);
        crashLog.put("sdk_version", log.getErrorMessage());
        crashLog.put("dev", DeviceInfo.device);
        crashLog.put("man", DeviceInfo.manufacturer);
        crashLog.put("model", DeviceInfo.model);
        crashLog.put("brand", DeviceInfo.brand);
        crashLog.put("prod", DeviceInfo.product);
        crashLog.put("type", DeviceInfo.getDeviceType(context));
        crashLog.put("primary_abi", DeviceInfo.getPrimaryAbi());
        crashLog.put("secondary_abi", DeviceInfo.getSecondaryAbi());
        crashLog.put("is_debug", DeviceInfo.isDebugBuild(context));
        crashLog.put("is_signed", DeviceInfo.isSigned(context));
        crashLog.put("vendor", DeviceInfo.getInstallerPackage(context));
        crashLog.put("api_level", Build.VERSION.SDK_INT);
        crashLog.put("stack_trace", log.getMediaId());
        crashLog.put("crash_time", log.getLicenseUrl());
        crashLog.put("crash_data", log.getLocalPath());
        crashLog.put("upload_time", uploadTime);
        crashLog.put("is_handled", log.isFinished());
        crashLog.put("sdkSessionId", SessionUtils.getSessionId());
        if (toolkit != null) {
          crashLog.put("toolkit", toolkit);
        }
        crashArray.put(crashLog);
      } catch (JSONException e) {
        Log.e(TAG, e.getLocalizedMessage());
      }
    }

    // No request is sent when no record could be built.
    if (crashArray.length() == 0) {
      return Result.success();
    }

    try {
      // Only a 200 response clears storage; an error code or an IOException keeps the records.
      if (postCrashLogs(crashArray)) {
        dbAdapter.clearCrashLog();
      }
    } catch (IOException e) {
      Log.e(TAG, e.getLocalizedMessage());
    }
    return Result.success();
  }

  /**
   * Follows the same request flow as the usage upload, with the array as the body; it returns true
   * only for 200 and lets IOException escape.
   */
  public final boolean postCrashLogs(JSONArray crashArray) throws IOException {
    URL url = new URL("https://stats.example/api/crash/log");

    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/json");
    OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
    out.write(crashArray.toString());
    out.flush();
    out.close();

    conn.connect();

    int status = conn.getResponseCode();
    if (status == HttpURLConnection.HTTP_OK) {
      InputStream ins = conn.getInputStream();
      BufferedReader in = new BufferedReader(new InputStreamReader(ins));
      StringBuilder content = new StringBuilder();

      String inputLine;
      while ((inputLine = in.readLine()) != null) {
        content.append(inputLine);
      }

      in.close();
      String response = content.toString();

      Log.i(TAG, "response: " + response);
      return true;
    } else {
      Log.e(TAG, "error response code = " + status);
      return false;
    }
  }
}
