/*
 * Background work that uploads stored usage records as one JSON object and clears them locally
 * only after a successful upload. doWork reads the records from DbAdapter, keys each record's
 * position by title and id, adds device and app fields, and passes the object to postUsageLog.
 * postUsageLog POSTs the object and returns true only on HTTP 200. Every path returns success, so
 * a failed upload is not retried, and the records stay in the database.
 */
package com.ralronia.aegis.workers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.model.SessionInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUsageDataSyncer extends Worker {

  public static final String TAG = ApiUsageDataSyncer.class.getName();

  public ApiUsageDataSyncer(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @Override
  public Result doWork() {

    Context context = getApplicationContext();

    DbAdapter dbAdapter = DbAdapter.getInstance(getApplicationContext());

    List<SessionInfo> infos = dbAdapter.getUsageLogs();

    JSONObject usageLog = new JSONObject();
    JSONObject fns = new JSONObject();

    for (SessionInfo info : infos) {
      try {
        // Keys take the form title.id; records sharing both collapse to one key, and the later
        // position wins.
        fns.put(String.format("%s.%s", info.getTitle(), info.getId()), info.position);
      } catch (JSONException e) {
        VdoUtils.logError(TAG, Log.getStackTraceString(e));
      }
    }

    // Checked after the loop, so empty storage sends no request.
    if (infos.size() == 0) {
      return Result.success();
    }

    String androidId = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    String packageName = this.getApplicationContext().getPackageName();
    try {
      usageLog.put("device_id", androidId);
      usageLog.put("package_name", packageName);
      usageLog.put("sdk_version", "1.28.11");
      usageLog.put("os", "android");
      usageLog.put("device_type", DeviceInfo.getDeviceType(context));
      usageLog.put("api_level", Build.VERSION.SDK_INT);
      usageLog.put("fns", fns);
    } catch (JSONException e) {
      // A failing field is logged, and the object is sent without it and without any field after
      // it.
      Log.d(TAG, Log.getStackTraceString(e));
    }
    try {
      // Only a 200 response clears storage; an error code or an IOException keeps the records.
      if (postUsageLog(usageLog)) {
        dbAdapter.clearUsageLog();
      }
    } catch (IOException e) {
      VdoUtils.logError(TAG, Log.getStackTraceString(e));
    }

    return Result.success();
  }

  /**
   * Writes the body in UTF-8, then reads the whole response only to log it; network failures
   * propagate as IOException.
   */
  public final boolean postUsageLog(JSONObject usageBuffer) throws IOException {
    URL url = new URL("https://stats.example/api/usage/log/");

    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/json");

    OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
    out.write(usageBuffer.toString());
    out.flush();
    out.close();

    // Writing to getOutputStream has already opened the connection, so this call does nothing
    // further.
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
