/*
 * Downloads a single URL to a local file on an AsyncTask. Data is written to a ".tmp" file first
 * and renamed to the target path only after the stream is fully read. downloadFile starts a
 * FileDownloadTask, whose doInBackground does the I/O and logs failures instead of throwing.
 * onPostExecute then reports the downloadId to the listener held by the outer helper; the listener
 * is read when the task finishes, so one set after downloadFile still receives the callback.
 */
package com.ralronia.aegis.core.download;

import android.os.AsyncTask;
import android.util.Log;

import com.ralronia.aegis.core.dash.VdoUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

public class FileDownloadHelper {

    private static final String TAG = "FileDownloadHelper";

    public void setListener(FileDownloadListener listener) {
        this.listener = listener;
    }

    public interface FileDownloadListener {
        public void onDownloaded(String downloadId);
    }

    /**
     * Shared by every task this helper starts and may be null, in which case finished tasks report
     * nothing.
     */
    public FileDownloadListener listener;

    /**
     * The path argument is the destination file path. Data goes to that path plus ".tmp" and is
     * renamed only after a full read.
     */
    public void downloadFile(String url, String path, String downloadId) {
        // Each call creates a new task, since an AsyncTask instance can be executed only once.
        FileDownloadTask task = new FileDownloadTask(url, path, downloadId);
        task.execute();
    }

    public class FileDownloadTask extends AsyncTask<Void, String, Void> {

        public final String url;
        public final String path;
        public final String downloadId;

        public FileDownloadTask(String url, String path, String downloadId) {
            this.url = url;
            this.path = path;
            this.downloadId = downloadId;
        }

        @Override
        public Void doInBackground(Void... voids) {
            URL url;
            try {
                url = new URL(this.url);
            } catch (MalformedURLException e) {
                Log.e(TAG, "malformed url error", e);
                return null;
            }
            // try-with-resources closes both streams on success and on error.
            try (InputStream in = url.openStream(); DataInputStream dis = new DataInputStream(in)) {

                // Copies in 1 KB chunks.
                byte[] buffer = new byte[1024];
                int length;
                File f = new File(path + ".tmp");
                // The path must include a parent directory; otherwise getParentFile returns null,
                // and requireNonNull throws an exception that neither catch clause handles.
                if (!Objects.requireNonNull(f.getParentFile()).exists()) {
                    if (!f.getParentFile().mkdirs()) {
                        VdoUtils.logError(TAG, "Failed to create parent directories");
                    }
                }
                // createNewFile returns false when the .tmp file already exists; this is only
                // logged, and FileOutputStream truncates the file before writing.
                if (!f.createNewFile()) {
                    VdoUtils.logError(TAG, "Failed to create file");
                }

                try (FileOutputStream fos = new FileOutputStream(f)) {
                    // read returns -1 at end of stream, which ends the copy.
                    while ((length = dis.read(buffer)) > 0) {
                        fos.write(buffer, 0, length);
                    }
                }
                String absPath = f.getAbsolutePath();
                // Cuts at the last ".tmp", so /a/b/v.mp4.tmp becomes /a/b/v.mp4. Only the rename
                // result is logged, and a failed rename leaves the data under the .tmp name.
                String toPath = absPath.subSequence(0, absPath.lastIndexOf(".tmp")).toString();
                VdoUtils.logDebug(TAG, "file renamed: " + f.renameTo(new File(toPath)));
            } catch (IOException e) {
                // Errors are logged, and onPostExecute still notifies the listener.
                Log.e(TAG, "io error" + e.getMessage(), e);
            } catch (SecurityException se) {
                Log.e(TAG, "security error", se);
            }
            return null;
        }

        /**
         * Called for every outcome, including failures that returned early, so a call for downloadId
         * does not mean the file exists.
         */
        public void notifyResult(Void aVoid) {
            super.onPostExecute(aVoid);
            if (getListener() != null) {
                getListener().onDownloaded(downloadId);
            }
        }

        @Override
        public void onPostExecute(Void aVoid) {
            notifyResult(aVoid);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    private FileDownloadListener getListener() {
        return this.listener;
    }

}
