/*
 * Stores and reads the app's local records through one SQLite database from DatabaseHelper. The
 * records cover deletion flags, resume positions, sessions, media item details, offline downloads
 * and their queue, pre-cached album art, usage counters and crash logs. Most readers open a
 * cursor, read the first row or every row, map columns into strings, pairs, maps or model objects,
 * and close the cursor in a finally block. Most writes go through the shared helpers insertRow,
 * insertRowOrReplace, deleteRows and updateByMediaId, which turn a row id or an affected-row count
 * into a boolean. Many methods are synchronized on the adapter, so they run one at a time against
 * each other, while the unsynchronized ones can interleave with them. getDownloadStatuses merges
 * queued entries from vdo_queue with rows from offline_vdos, filtered by media id and status code.
 */
package com.ralronia.aegis.core.download2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.db.DatabaseHelper;
import com.ralronia.aegis.core.fetch.MediaMetadata2;
import com.ralronia.aegis.core.model.DownloadInfo;
import com.ralronia.aegis.core.model.SessionInfo;
import com.ralronia.aegis.core.network.DrmHelper;
import com.ralronia.aegis.core.params.AuthParams;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.offline.DownloadStatus;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a single DatabaseHelper and asks it for a readable or writable database on every call
 * instead of holding one connection open.
 */
public class DbAdapter {

    private static final String TAG = "DbAdapter";

    /**
     * Carries the arguments of SQLiteDatabase.query for a lookup of a single column. The number of
     * "?" placeholders in selection must match the length of selectionArgs. queryValue reads only
     * the first row.
     */
    public static final class QueryParams {
        public final String table;
        public final String column;
        public final String selection;
        public final String[] selectionArgs;
        public final String groupBy;
        public final String having;
        public final String orderBy;
        public QueryParams(String table, String column, String selection, String[] selectionArgs,
                    String groupBy, String having, String orderBy) {
            this.table = table;
            this.column = column;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.groupBy = groupBy;
            this.having = having;
            this.orderBy = orderBy;
        }
    }

    /**
     * Source of every database handle in this class; it is created once per adapter in the
     * constructor.
     */
    public final DatabaseHelper dbHelper;

    //static instance
    public static DbAdapter instance;

    public DbAdapter(Context context) {
        this.dbHelper = new DatabaseHelper(context);
    }


    /**
     * The class-level lock keeps two first calls from each creating an adapter. Passing the
     * application context means the singleton holds the application context rather than the
     * caller's context.
     */
    public static synchronized DbAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new DbAdapter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the mediaId strings of all deletion_entry rows, whatever their canDelete value. An
     * empty table gives an empty list.
     */
    public List getDeletionEntries() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                "deletion_entry",
                new String[] {
                        "mediaId",
                        "canDelete"
                },
                null,
                null,
                null,
                null,
                null);

        List deletionEntries = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                String mediaId = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                deletionEntries.add(mediaId);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return deletionEntries;
    }

    /**
     * Stores the flag as 1 or 0. A row id of -1 from insertRow is logged again here with the media
     * id and reported as false.
     */
    public boolean insertDeletionEntry(String mediaId, boolean canDelete) {
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("canDelete", canDelete ? 1 : 0);
        boolean success = insertRow("deletion_entry", null, values);
        if (!success) {
            VdoUtils.logError(TAG, "Failed to create deletion entry for media id : " + mediaId);
            return false;
        }
        return true;
    }

    public void deleteDeletionEntry(String mediaId) {
        String whereClause = "mediaId" + " = " + "?";
        deleteRows("deletion_entry", whereClause, new String[] {mediaId});
    }

    /**
     * Returns true only when exactly one deletion_entry row changed. A missing entry gives false,
     * and no row is created.
     */
    public boolean setCanDelete(String mediaId, boolean canDelete) {
        ContentValues values = new ContentValues();
        values.put("canDelete", (canDelete ? 1 : 0));
        return updateByMediaId(values, "deletion_entry", mediaId);
    }

    /**
     * A missing row gives false after logging. A present row gives true only when the stored int
     * is exactly 1, so a stored 0 or 2 both give false.
     */
    public boolean canDelete(String mediaId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                "deletion_entry",
                new String[] {
                        "mediaId",
                        "canDelete"
                },
                "mediaId = ?",
                new String[] {mediaId},
                null, null,
                null);
        // This starting value is never returned unchanged, because the found branch overwrites it
        // and the not-found branch returns false.
        boolean canDelete = true;
        try {
            if (cursor.moveToFirst()) {
                int canDeleteInt = cursor.getInt(cursor.getColumnIndexOrThrow("canDelete"));
                canDelete = canDeleteInt == 1;
            }
            else {
                VdoUtils.logError(TAG, "no rows found");
                return false;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return canDelete;
    }

    /**
     * Returns a raw Pair of the position string and a Date, or null when no row matches. The Date
     * half is null when last_played_at cannot be parsed by parseTimestamp.
     */
    public Pair getAutoResume(String mediaId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "auto_resume",
                new String[] {
                        "mediaId",
                        "position",
                        "last_played_at"
                },
                "mediaId = ?",
                new String[] {mediaId},
                null, null,
                null);
        try {
            if (cursor.moveToFirst()) {
                String position = cursor.getString(cursor.getColumnIndexOrThrow("position"));
                String lastPlayedAt = cursor.getString(cursor.getColumnIndexOrThrow("last_played_at"));
                Date lastPlayedAtDate = parseTimestamp(lastPlayedAt);
                return new Pair(position, lastPlayedAtDate);
            }
            else {
                VdoUtils.logError(TAG, "no rows found");
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Adds a new row with last_played_at set to the current local time. Existing rows have to go
     * through updateAutoResume. A failure from insertRow or a thrown SQLiteException both give
     * false.
     */
    public boolean insertAutoResume(String mediaId, String position) {
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("position", position);
        // format as a readable string
        values.put("last_played_at", currentTimestamp());
        try {
            boolean success = insertRow("auto_resume", null, values);
            return success;
        }
        catch (SQLiteException sqle) {
            VdoUtils.logError(TAG, Log.getStackTraceString(sqle));
            return false;
        }
    }

    /**
     * Returns true only when exactly one row matched. When no entry exists yet, nothing is written
     * and the result is false, so callers need insertAutoResume for a first save.
     */
    public boolean updateAutoResume(String mediaId, String position) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        // format as a readable string
        String lastPlayedAt = currentTimestamp();
        values.put("last_played_at", lastPlayedAt);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int nRows;
        try {
            nRows = db.update(
                    "auto_resume",
                    values,
                    "mediaId = ?",
                    new String[] {mediaId}
            );
        }
        catch (SQLiteException sqle) {
            VdoUtils.logError(TAG, Log.getStackTraceString(sqle));
            return false;
        }

        return nRows == 1;
    }

    public void deleteSession(String mediaId) {
        String whereClause = "mediaId" + " = " + "?";
        deleteRows("sessions", whereClause, new String[] {mediaId});
    }

    /**
     * Removes every usage_log row and reports nothing about how many went.
     */
    public void clearUsageLog() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL("delete from " + "usage_log");
    }

    public void clearCrashLog() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL("delete from " + "crash_log");
    }

    /**
     * Packs each crash row into a DownloadInfo. mediaId holds the stack trace, licenseUrl the
     * timestamp, localPath the crash data, finished the handled flag and errorMessage the
     * sdk_version. Code reading this list must unpack it with the same mapping.
     */
    public List getCrashLogs() {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "crash_log",
                new String[] {
                        "stacktrace",
                        "timestamp",
                        "crash_data",
                        "is_handled",
                        "sdk_version"
                },
                null,
                null,
                null,
                null,
                null);

        List crashLogs = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                String stackTrace = cursor.getString(cursor.getColumnIndexOrThrow("stacktrace"));
                String crashTime = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
                String crashData = cursor.getString(cursor.getColumnIndexOrThrow("crash_data"));
                int isHandledInt = cursor.getInt(cursor.getColumnIndexOrThrow("is_handled"));
                boolean isHandled = isHandledInt == 1;
                String sdkVersion = cursor.getString(cursor.getColumnIndexOrThrow("sdk_version"));
                DownloadInfo entry = new DownloadInfo();
                entry.setMediaId(stackTrace);
                entry.setLicenseUrl(crashTime);
                entry.setLocalPath(crashData);
                entry.setFinished(isHandled);
                entry.setErrorMessage(sdkVersion);
                crashLogs.add(entry);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return crashLogs;
    }

    /**
     * Packs each usage row into a SessionInfo: title holds the class name, id the method name, and
     * position the call count.
     */
    public List getUsageLogs() {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "usage_log",
                new String[] {
                        "method_name",
                        "class_name",
                        "count"
                },
                null,
                null,
                null,
                null,
                null);

        List usageLogs = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                int count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                String methodName = cursor.getString(cursor.getColumnIndexOrThrow("method_name"));
                String className = cursor.getString(cursor.getColumnIndexOrThrow("class_name"));
                SessionInfo entry = new SessionInfo();
                entry.setTitle(className);
                entry.setId(methodName);
                entry.setPosition(count);
                usageLogs.add(entry);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return usageLogs;
    }

    /**
     * Does a read-modify-write of a counter keyed by the hashCode of methodName concatenated with
     * className. Being synchronized stops two calls on this adapter from reading the same count.
     * For example, the first call finds no row, logs it, and writes count 1; the next call reads 1
     * and writes 2.
     */
    public synchronized boolean incrementUsage(String methodName, String className) {

        int currentCount = 0;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "usage_log",
                new String[] {
                        "hash",
                        "count"
                },
                "hash" + " = ?",
                new String[] {String.valueOf((methodName + className).hashCode())},
                null,
                null,
                null);

        try {
            if (cursor.moveToFirst()) {
                currentCount = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            } else {
                VdoUtils.logError(TAG, "no rows found");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ContentValues values = new ContentValues();
        values.put("method_name", methodName);
        values.put("class_name", className);
        values.put("hash", (methodName + className).hashCode());
        values.put("count", ++currentCount);

        try {
            // Whether an existing row is replaced rather than a second row added depends on the
            // table's constraints raising a conflict for the same hash.
            return insertRowOrReplace("usage_log", null, values);
        }
        catch (SQLiteException sqle) {
            VdoUtils.logError(TAG, Log.getStackTraceString(sqle));
            return false;
        }
    }

    /**
     * Formats the current time in the device's time zone and default locale, without a zone in the
     * text. parseTimestamp reads it back in whatever zone is current at that moment. A fresh
     * SimpleDateFormat is made on each call because that class is not thread-safe.
     */
    public final String currentTimestamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return formatter.format(new Date());
    }

    /**
     * Reverses currentTimestamp using the same pattern. Text that does not match the pattern is
     * logged and gives null.
     */
    public final Date parseTimestamp(String timestamp) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date date = formatter.parse(timestamp);
            return date;
        } catch (ParseException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Returns the sessionId of the first row for the media id, or null after logging when there is
     * none.
     */
    public String getSessionId(String mediaId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "sessions",
                new String[] {
                        "mediaId",
                        "sessionId"
                },
                "mediaId = ?",
                new String[] {mediaId},
                null, null,
                null);
        try {
            if (cursor.moveToFirst()) {
                String sessionId = cursor.getString(cursor.getColumnIndexOrThrow("sessionId"));
                return sessionId;
            }
            VdoUtils.logError(TAG, "no rows found");
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Writes with replace-on-conflict, so a row that clashes on a constrained column is swapped
     * for this one. A -1 row id or a thrown SQLiteException gives false.
     */
    public boolean insertSession(String mediaId, String sessionId) {
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("sessionId", sessionId);
        try {
            return insertRowOrReplace("sessions", null, values);
        }
        catch (SQLiteException sqle) {
            VdoUtils.logError(TAG, Log.getStackTraceString(sqle));
            return false;
        }
    }

    /**
     * Returns the stored text as it is. Unlike getKeyId and getFilePath, an empty string is not
     * turned into null.
     */
    public String getDlIdentifiers(String mediaId) {
        return queryString(new QueryParams(
                "offline_vdos",
                "dlIdentifiers",
                "mediaId = ?",
                new String[] {mediaId},
                null,
                null,
                null
        ));
    }

    /**
     * Turns both a missing row and an empty or null column into null.
     */
    public String getKeyId(String mediaId) {
        String mediaKeyId = queryString(new QueryParams(
                "offline_vdos",
                "keyId",
                "mediaId = ?",
                new String[] {mediaId},
                null,
                null,
                null
        ));
        if (VdoUtils.isNullOrEmpty(mediaKeyId)) {
            return null;
        }
        return mediaKeyId;
    }

    /**
     * Builds AuthParams in column order: media_Id, cs_session_id, meta_data, b64Annotations. The
     * variable names on the next lines follow insertMediaItemDetail, whose first argument is
     * stored as media_Id and whose second is stored as cs_session_id.
     */
    public AuthParams getMediaItemDetail(String mediaId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "media_item_detail",
                new String[] {
                        "media_Id",
                        "cs_session_id",
                        "meta_data",
                        "b64Annotations"
                },
                "media_Id" + " = ?",
                new String[] {mediaId},
                null, null,
                null);
        try {
            if (cursor.moveToFirst()) {
                String csSessionId = cursor.getString(cursor.getColumnIndexOrThrow("media_Id"));
                String csAuthToken = cursor.getString(cursor.getColumnIndexOrThrow("cs_session_id"));
                String metaData = cursor.getString(cursor.getColumnIndexOrThrow("meta_data"));
                String b64Annotations = cursor.getString(cursor.getColumnIndexOrThrow("b64Annotations"));

                return new AuthParams(
                        csSessionId, csAuthToken, metaData, b64Annotations);
            }
            else {
                VdoUtils.logError(TAG, "no rows found");
                return null;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Empties the whole table before inserting, so at most one media item detail exists after this
     * call returns. The first argument becomes the media_Id key that the get, update and delete
     * methods look up.
     */
    public void insertMediaItemDetail(String csSessionId, String csAuthToken, String metaData, String b64Annotations) {
        clearMediaItemDetail();
        ContentValues values = new ContentValues();
        values.put("media_Id", csSessionId);
        values.put("cs_session_id", csAuthToken);
        values.put("meta_data", metaData);
        values.put("b64Annotations", b64Annotations);
        insertRowOrReplace("media_item_detail", null, values);
    }

    public void clearMediaItemDetail() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL("delete from " + "media_item_detail");
    }

    public void deleteMediaItemDetail(String mediaId) {
        String whereClause = "media_Id" + " = " + "?";
        deleteRows("media_item_detail", whereClause, new String[] {mediaId});
    }


    /**
     * Joins the two columns with the platform separator; for example, "/data/v1" and "m.mpd" give
     * "/data/v1/m.mpd". A missing row, or an empty filePath or manifest, gives null.
     */
    public synchronized String getOfflineManifestPath(String mediaId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "offline_vdos",
                new String[] {
                        "mediaId",
                        "filePath",
                        "manifest"
                },
                "mediaId = ?",
                new String[] {mediaId},
                null, null,
                null);
        try {
            if (cursor.moveToFirst()) {
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                String manifest = cursor.getString(cursor.getColumnIndexOrThrow("manifest"));
                if (VdoUtils.isNullOrEmpty(filePath) || VdoUtils.isNullOrEmpty(manifest)) {
                    return null;
                }
                return filePath + File.separator + manifest;
            }
            else {
                VdoUtils.logError(TAG, "no rows");
                return null;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Parses dlspec as a JSONObject and returns its "dss.meta" entry. A missing or empty column
     * gives null. Malformed JSON or a missing key throws JSONException to the caller.
     */
    public String getDssMeta(String mediaId) throws JSONException {
        String dlSpecJson = queryString(new QueryParams(
                "offline_vdos",
                "dlspec",
                "mediaId = ?",
                new String[] { mediaId },
                null,
                null,
                null
        ));
        if (dlSpecJson == null || dlSpecJson.isEmpty()) {
            return null;
        }
        JSONObject dlSpecJsonObject = new JSONObject(dlSpecJson);
        return dlSpecJsonObject.getString("dss.meta");
    }

    /**
     * Reads the same dlspec column as getDssMeta, but hands parsing to DownloadServiceSpec and
     * asks it for "dss.lic". A missing or empty column gives null.
     */
    public String getLicense(String mediaId) throws JSONException {
        String dlSpecJson = queryString(new QueryParams(
                "offline_vdos",
                "dlspec",
                "mediaId = ?",
                new String[] { mediaId },
                null, null, null
        ));

        if (VdoUtils.isNullOrEmpty(dlSpecJson)) {
            return  null;
        }
            DownloadServiceSpec serviceSpec = DownloadServiceSpec.fromJson(dlSpecJson);
            return serviceSpec.getValue("dss.lic");
    }

    /**
     * Writes one album-art row with replace-on-conflict. getAlbumArtFilePath later finds it by
     * uri, and getMetaData finds it by meta_url and language_code. This method does no size
     * limiting; counting and eviction live in getAlbumArtCount and removeOldestAlbumArt.
     */
    public synchronized void insertPreCacheAlbumArt(String mediaId, String uri, String filePath, String metaUrl, String languageCode, String metaData) {
        ContentValues values = new ContentValues();
        values.put("uri", uri);
        values.put("media_id", mediaId);
        values.put("file_path", filePath);
        values.put("meta_url", metaUrl);
        values.put("meta_data", metaData);
        values.put("language_code", languageCode);
        insertRowOrReplace("pre_cache_album_art", null, values);
    }

    /**
     * Turns a missing row or an empty path into null.
     */
    public String getFilePath(String mediaId) {
        String filePath = queryString(new QueryParams(
                "offline_vdos",
                "filePath",
                "mediaId = ?",
                new String[] {mediaId},
                null, null, null
        ));
        if (VdoUtils.isNullOrEmpty(filePath)) {
            return null;
        }
        return filePath;
    }

    public void deleteOfflineVdo(String mediaId) {
        String whereClause = "mediaId" + " = " + "?";
        deleteRows("offline_vdos", whereClause, new String[] {mediaId});
    }

    public void deleteQueueItem(String mediaId) {
        String whereClause = "mediaId" + " = " + "?";
        deleteRows("vdo_queue", whereClause, new String[] {mediaId});

    }

    /**
     * Soft delete: the offline_vdos row stays and only gets deleted set to 1. getDownloadStatuses
     * then skips it and getDeletedMediaIds collects it. The vdo_queue table is not touched.
     */
    public boolean markDeleted(String mediaId) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        return updateByMediaId(values, "offline_vdos", mediaId);
    }

    /**
     * Calls update directly rather than updateByMediaId, because this table's key column is
     * media_Id and that helper only matches mediaId. Returns true only when exactly one row
     * changed.
     */
    public boolean updateAnnotations(String mediaId, String b64Annotations) {
        ContentValues values = new ContentValues();
        // overwrite
        values.put("b64Annotations", b64Annotations);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int nRows = db.update(
                "media_item_detail",
                values,
                "media_Id" + " = ?",
                new String[] {mediaId}
        );

        if (nRows == 1) {
            return true;
        }
        return false;
    }

    /**
     * Reads the extras JSON for the media id. A missing row, empty text or absent annotationCode
     * key gives null. Malformed JSON throws JSONException.
     */
    public String getAnnotationCode(String mediaId) throws JSONException {
        // get extras field (JSON)
        // parse it
        // send code
        String extrasString = queryString(new QueryParams(
                "offline_vdos",
                "extras",
                "mediaId = ?",
                new String[] { mediaId },
                null, null, null
        ));
        if (VdoUtils.isNullOrEmpty(extrasString)) {
            return null;
        }
        JSONObject extrasJsonObject = new JSONObject(extrasString);
        if (!extrasJsonObject.has("annotationCode")) {
            return null;
        }
        return extrasJsonObject.getString("annotationCode");
    }

    /**
     * A null or empty mediaIds means every media id, and a null or empty statusCodes means every
     * status. Queued entries from vdo_queue come first in the list, followed by offline_vdos rows
     * whose status passes the filter. Both sources skip cancelled and deleted rows.
     */
    public synchronized List getDownloadStatuses(String[] mediaIds, int[] statusCodes) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {
                "mediaId",
                "title",
                "description",
                "durationMs",
                "filePath",
                "posters",
                "status",
                "reason",
                "error",
                "totalSize",
                "bytesDownloaded",
                "downloadPercent",
                "lastModTime",
        };

        // build where clause
        String whereClause;
        // These two values bind the cancelled = ? and deleted = ? placeholders. They must stay
        // first, because concatArrays appends the media ids after them in placeholder order.
        String[] defaultArgs = {String.valueOf(0), String.valueOf(0)};
        String[] selectionArgs = defaultArgs;
        if (mediaIds == null || mediaIds.length == 0) {
            // no id filter
            whereClause = "cancelled" + " = ? AND " +
                    "deleted" + " = ?";
        }
        else {
            // build whereClause and selectionArgs
            int nIds = mediaIds.length;
            // Builds one placeholder per id. For example, three ids give "(?,?,?)" and
            // selectionArgs {"0","0",id1,id2,id3}.
            StringBuilder inBuilder = new StringBuilder();
            inBuilder.append("(");
            inBuilder.append("?");
            for (int i = 1; i < nIds; i++) {
                inBuilder.append(",");
                inBuilder.append("?");
            }
            inBuilder.append(")");
            whereClause = "cancelled" + " = ? AND " +
                    "deleted" + " = ?" +
                    " AND " +
                    "mediaId" + " IN " +
                    inBuilder.toString();
            selectionArgs = concatArrays(defaultArgs, mediaIds);
        }

        Cursor cursor = db.query(
                "offline_vdos",
                columns,
                whereClause,
                selectionArgs,
                null,
                null,
                null
        );
        try{
            // create a media item from each cursor
            List<DownloadStatus> downloadStatuses = new ArrayList<>();

            // check if queued downloads are required by testing statusCodes
            if (statusCodes == null) {
                statusCodes = new int[0];
            }
            // Queued entries are added only when no status filter is given or when status code 2
            // is among the requested codes.
            if (statusCodes.length == 0 || containsInt(statusCodes, 2)) {
                // Passes the same database handle along. getQueuedDownloads also locks on this
                // adapter, and that works because the lock is already held here and Java monitors
                // are reentrant.
                downloadStatuses.addAll(getQueuedDownloads(mediaIds, db));
            }

            // An empty offline_vdos result still returns any queued entries that were collected
            // above.
            if (!cursor.moveToFirst()) {
                return downloadStatuses;
            }

            do {
                // get downloadState
                // skip if not required
                int statusCode = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                // In a do-while, continue jumps to the moveToNext condition, so skipped rows still
                // move the cursor forward.
                if (statusCodes.length != 0 && !containsInt(statusCodes, statusCode)) {
                    continue;
                }

                String mediaId = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                long durationMs = cursor.getLong(cursor.getColumnIndexOrThrow("durationMs"));
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow("reason"));
                String error = cursor.getString(cursor.getColumnIndexOrThrow("error"));
                long totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("totalSize"));
                long bytesDownloaded = cursor.getLong(cursor.getColumnIndexOrThrow("bytesDownloaded"));
                int percentDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow("downloadPercent"));
                String lastModTimeString = cursor.getString(cursor.getColumnIndexOrThrow("lastModTime"));
                // lastModTime is stored as text, so a non-numeric or null value becomes 0.
                long lastModTime = parseLongOrZero(lastModTimeString);

                // get first cover image abs path
                String posterFileName = cursor.getString(cursor.getColumnIndexOrThrow("posters"));
                // The posters column holds a JSON object whose first key is a poster file name
                // inside filePath.
                String posterAbsPath = getFirstKeyPath(filePath, posterFileName);

                // add to list
                MediaInfo iMediaInfo = new MediaInfo(
                        3, mediaId, title, description, durationMs);

                DownloadStatus item = new DownloadStatus(iMediaInfo, filePath,
                        statusCode, reason, error, 0, lastModTime,
                        totalSize, bytesDownloaded, percentDownloaded, posterAbsPath, false, null, null);
                downloadStatuses.add(item);
            } while (cursor.moveToNext());

            return downloadStatuses;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** get first key path: <filePath>/<firstKey in fileNames> */
    public static String getFirstKeyPath(String filePath, String fileNames) {
        // Returns null for an empty path or name list, for invalid JSON (which is logged), and for
        // an object with no keys. For example, "/dl/v1" and {"cover.jpg":1} give
        // "/dl/v1/cover.jpg".
        if (VdoUtils.isNullOrEmpty(fileNames) || VdoUtils.isNullOrEmpty(filePath)) {
            return null;
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(fileNames);
        } catch (JSONException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            return null;
        }
        Iterator iterator = jsonObject.keys();
        if (iterator.hasNext()) {
            String fileName = (String) iterator.next();
            return filePath + File.separator + fileName;
        }
        return null;
    }

    /**
     * For example, "1500" gives 1500, while "abc" or null give 0 instead of throwing.
     */
    public static long parseLongOrZero(String s) {
        try {
            return Long.parseLong(s);
        }
        catch (NumberFormatException | NullPointerException ignored) {}

        return 0;
    }

    /**
     * Linear scan; an empty array always gives false.
     */
    public static boolean containsInt(int[] ints, int x) {
        for (int i: ints) {
            if (i == x) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan using equals on each element, so the array must not contain null. A null s
     * matches nothing.
     */
    public static boolean containsString(String[] strings, String s) {
        for (String x : strings) {
            if (x.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies x first and then y. For example, {"0","0"} and {"a","b"} give {"0","0","a","b"}.
     * Neither array may be null.
     */
    public static String[] concatArrays(String[] x, String[] y) {
        int len1 = x.length;
        int len2 = y.length;
        String[] concat = new String[len1 + len2];
        System.arraycopy(x, 0, concat, 0, len1);
        System.arraycopy(y, 0, concat, len1, len2);
        return concat;
    }

    /**
     * Only cancelled and deleted are filtered in SQL; media ids are filtered in Java against the
     * caller's array. The caller supplies the open database. Each kept row becomes a downloading
     * status with zero progress, using the dss.loc path and the parsed timeAdded.
     */
    public final synchronized List getQueuedDownloads(String[] mediaIds, SQLiteDatabase db) {
        Cursor cursor = db.query(
                "vdo_queue",
                new String[] {
                        "mediaId",
                        "timeAdded",
                        "dlspec"
                },
                "cancelled" + " = ? AND " +
                        "deleted" + " = ?",
                new String[] {String.valueOf(0), String.valueOf(0)},
                null, null,
                null);

        try {
            List queuedDownloadStatuses = new ArrayList();
            // An empty queue returns before mediaIds is normalized, so a null filter never reaches
            // containsString.
            if (!cursor.moveToFirst()) {
                return queuedDownloadStatuses;
            }
            if (mediaIds == null) {
                mediaIds = new String[0];
            }
            do {
                // The try sits inside the loop, so one row with a bad dlspec is logged and skipped
                // while the remaining rows are still read.
                try {
                    String mediaId = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                    // discard unwanted mediaIds
                    if (mediaIds.length != 0 && !containsString(mediaIds, mediaId)) {
                        // continue inside the try still reaches the while condition, so the cursor
                        // keeps advancing.
                        continue;
                    }

                    String dlSpecJson = cursor.getString(cursor.getColumnIndexOrThrow("dlspec"));
                    String timeAdded = cursor.getString(cursor.getColumnIndexOrThrow("timeAdded"));

                    DownloadServiceSpec serviceSpec = DownloadServiceSpec.fromJson(dlSpecJson);
                    String dssLoc = serviceSpec.getValue("dss.loc");
                    String dssMeta = serviceSpec.getValue("dss.meta");
                    // Title, description and duration come from the dss.meta string inside dlspec,
                    // not from offline_vdos columns.
                    MediaMetadata2 meta = new MediaMetadata2(dssMeta);
                    String title = meta.getTitle();
                    String description = meta.getDescription();
                    long durationMs = meta.getDurationMs();

                    long timeAddedL = parseLongOrZero(timeAdded);
                    // add to list
                    MediaInfo iMediaInfo = new MediaInfo(
                            3, mediaId, title, description, durationMs);

                    DownloadStatus item = DownloadStatus.createDownloading(iMediaInfo, dssLoc, timeAddedL, 0L, 0L, false);
                    queuedDownloadStatuses.add(item);
                }
                catch (JSONException jsonException) {
                    VdoUtils.logError(TAG, Log.getStackTraceString(jsonException));
                }
            } while (cursor.moveToNext());

            return queuedDownloadStatuses;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null uri returns null without querying. Otherwise the file_path of the first matching row
     * is returned.
     */
    public synchronized String getAlbumArtFilePath(String uri) {
        if (uri == null) {
            return null;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "pre_cache_album_art",
                new String[] {
                        "file_path"
                },
                "uri" + " = ?",
                new String[] {uri},
                null,
                null,
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
                return filePath;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * With a null languageCode, only meta_url is matched, so a row in any language can be
     * returned. Otherwise the selection becomes "meta_url = ? AND language_code = ?" with two
     * arguments.
     */
    public synchronized String getMetaData(String downloadUrl, String languageCode) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selection = "meta_url" + " = ?";
        String[] selectionArgs = new String[]{downloadUrl};
        if (languageCode != null) {
            selection += " AND " + "language_code" + " = ?";
            selectionArgs = new String[]{downloadUrl, languageCode};
        }
        
        Cursor cursor = db.query(
                "pre_cache_album_art",
                new String[] {
                        "meta_data"
                },
                selection,
                selectionArgs,
                null,
                null,
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                String metaData = cursor.getString(cursor.getColumnIndexOrThrow("meta_data"));
                return metaData;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Treats the row with the smallest _id as the oldest. It deletes that row and then deletes the
     * file named in its file_path column through DrmHelper. An empty table changes nothing.
     */
    public synchronized void removeOldestAlbumArt(Context context) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + "pre_cache_album_art" + " ORDER BY " + "_id" + " ASC LIMIT 1", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                db.delete(
                        "pre_cache_album_art",
                        "_id" + " = ?",
                        new String[] {String.valueOf(id)});
                int filePathIndex = cursor.getColumnIndex("file_path");
                if (filePathIndex >= 0) {
                    DrmHelper.deleteFile(cursor.getString(filePathIndex));
                }
            }
            cursor.close();
        }
    }

    /**
     * COUNT(*) comes back as column 0. A null cursor or no result row leaves the count at 0.
     */
    public synchronized int getAlbumArtCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + "pre_cache_album_art", null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Builds one placeholder per id; for example, ids a and b give "in (?,?)", bound to the
     * varargs array. Ids with no auto_resume row are absent from the map, and a value is null when
     * the stored timestamp does not parse.
     */
    public Map getLastPlayedMap(String ... mediaIds) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuilder stringBuilder = new StringBuilder();
        for(int i = 0; i < mediaIds.length; i++){
            // bound as query arguments below
            stringBuilder.append("?");
            if(i != mediaIds.length - 1){
                stringBuilder.append(",");
            }
        }
        String query = "select * from " + "auto_resume" + " where " +
                "mediaId" + " in (" + stringBuilder + ") ";

        Cursor cursor = db.rawQuery(query, mediaIds);

        Map map = new HashMap<>();
        try{
            while (cursor.moveToNext()) {
                String lastPlayedAt = cursor.getString(cursor.getColumnIndexOrThrow("last_played_at"));
                String mId = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                map.put(mId, parseTimestamp(lastPlayedAt));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Collects the media ids of offline_vdos rows soft-deleted by markDeleted; no matches give an
     * empty set.
     */
    public synchronized HashSet getDeletedMediaIds() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "offline_vdos",
                new String[] {"mediaId"},
                "deleted" + " = ?",
                new String[] {String.valueOf(1)},
                null,
                null,
                null
        );

        HashSet set;
        try {
            set = new HashSet();
            if (!cursor.moveToFirst()) {
                return set;
            }
            do {
                String mediaId = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                set.add(mediaId);
            } while (cursor.moveToNext());
        } finally {
            // close cursor
            if (cursor != null) {
                cursor.close();
            }
        }
        return set;
    }

    /**
     * Hands the write to AsyncTask's default executor and returns at once. The caller cannot learn
     * whether the row was saved, and failures are only logged.
     */
    public void recordCrash(final Throwable t, final String crashData, final boolean isHandled) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                writeCrashLog(t, crashData, isHandled);
            }
        });
    }

    /**
     * Stamps the row in UTC ISO-8601 with Locale.US. This differs from currentTimestamp's
     * local-time format, so parseTimestamp cannot read this timestamp.
     */
    public final void writeCrashLog(final Throwable t, final String crashData, final boolean isHandled) {
        // make string from throwable
        String stacktrace = Log.getStackTraceString(t);
        ContentValues values = new ContentValues();
        values.put("stacktrace", stacktrace);
        values.put("crash_data", crashData);
        values.put("is_handled", isHandled ? 1 : 0);
        values.put("sdk_version", "1.28.11");

        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(timeZone);
        String iso8601Date = formatter.format(new Date());

        values.put("timestamp", iso8601Date);
        try {
            insertRow("crash_log", null, values);
        }
        catch(SQLiteException sqle) {
            VdoUtils.logError(TAG, Log.getStackTraceString(sqle));
        }
    }

    /**
     * Casts the result of queryValue to String. No row, or a null column, gives null.
     */
    public final String queryString(QueryParams queryParams) {
        String value = (String) queryValue(queryParams, String.class);
        return value == null ? null : value;
    }

    /**
     * Reads only the first row. Supports the String, Integer and Long types; any other type closes
     * the cursor and returns null. No matching row also gives null.
     */
    public final synchronized Object queryValue(QueryParams queryParams, Class type) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                queryParams.table,
                new String[] {
                        queryParams.column,
                },
                queryParams.selection,
                queryParams.selectionArgs,
                queryParams.groupBy,
                queryParams.having,
                queryParams.orderBy
        );
        try{
            if (!cursor.moveToFirst()) {
                return null;
            }
            if (type == String.class) {
                return cursor.getString(cursor.getColumnIndexOrThrow(queryParams.column));
            }
            else if (type == Integer.class) {
                return cursor.getInt(cursor.getColumnIndexOrThrow(queryParams.column));
            }
            else if (type == Long.class) {
                return cursor.getLong(cursor.getColumnIndexOrThrow(queryParams.column));
            }
        } finally {
            // close cursor
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * SQLiteDatabase.insert signals failure, such as a constraint violation, by returning -1
     * rather than throwing. That -1 is mapped to false here.
     */
    public final synchronized boolean insertRow(String table, String nullColumnHack, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert(table, nullColumnHack, values);
        if (rowId == -1) {
            VdoUtils.logError(TAG, "not created");
            return false;
        }
        VdoUtils.logDebug(TAG, "" + rowId);
        return true;
    }

    /**
     * With CONFLICT_REPLACE, a conflicting row is removed and a new row is inserted. Any columns
     * not included in values take their defaults rather than keeping the old row's values.
     */
    public final synchronized boolean insertRowOrReplace(String table, String nullColumnHack, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId == -1) {
            VdoUtils.logError(TAG, "not created");
            return false;
        }
        VdoUtils.logDebug(TAG, "" + rowId);
        return true;
    }

    /**
     * Ignores the number of deleted rows, so deleting something that does not exist is not
     * reported.
     */
    public final synchronized void deleteRows(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(table, whereClause, whereArgs);
    }

    /**
     * Matches only a column named mediaId, so tables keyed by media_Id cannot use it. Returns true
     * only for exactly one changed row. If several rows match, the changes are still written but
     * the result is false.
     */
    public final synchronized boolean updateByMediaId(ContentValues values, String table, String mediaId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int nRows = db.update(
                table,
                values,
                "mediaId" + " = ?",
                new String[] {
                        mediaId
                }
        );

        if (nRows != 1) {
            return false;
        }
        return true;
    }


}
