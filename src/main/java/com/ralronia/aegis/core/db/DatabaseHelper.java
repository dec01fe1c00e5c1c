/*
 * Creates and migrates the SQLite file vdo_offline.db, which holds offline video records, a
 * download queue, sessions, resume positions, deletion flags, usage and crash logs, media item
 * details and pre-cached album art rows. SQLiteOpenHelper calls onCreate when no database exists
 * and onUpgrade when the stored version is below 9, running each inside a transaction so a failing
 * statement rolls back and leaves the stored version unchanged. onCreate builds all nine tables at
 * their current shape. onUpgrade runs at most one branch, chosen by the exact old version, which
 * creates the tables and adds the columns listed for that version. The ALTER statements live in
 * instance fields that several upgrade branches share.
 */
package com.ralronia.aegis.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralronia.aegis.core.dash.VdoUtils;

public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The constructor does not open the file; the database is opened, and onCreate or onUpgrade
     * run, only on the first getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHelper(Context context){
        // Version 9 is what onUpgrade's oldVer values are measured against. Because each upgrade
        // branch matches one exact old version and the branches never chain, a schema change made
        // by raising this number needs a new branch for the current version, the same change added
        // to every existing branch, and the change in onCreate.
        super(context, "vdo_offline.db", null, 9);
    }

    /**
     * Runs only when no database file exists, so its statements alone must produce the full
     * current schema; nothing from onUpgrade is applied on a fresh install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        VdoUtils.logDebug("db", "create");
        // _id INTEGER PRIMARY KEY makes _id an alias of the SQLite rowid, so an insert without _id
        // gets the next free row id. No column here is UNIQUE, so the schema allows several rows
        // with the same mediaId.
        final String createTableVdos =
                "CREATE TABLE offline_vdos (" +
                        "_id INTEGER PRIMARY KEY," +
                        "mediaId TEXT," +
                        "filePath TEXT," +
                        "mtype TEXT," +
                        "manifest TEXT," +
                        "posters TEXT," +
                        "title TEXT," +
                        "description TEXT," +
                        "durationMs INTEGER," +
                        "cancelled INTEGER," +
                        "deleted INTEGER," +
                        "downloadStatus INTEGER," +
                        "dlspec TEXT," +
                        "dlIdentifiers TEXT," +
                        "status INTEGER," +
                        "reason INTEGER," +
                        "error TEXT," +
                        "mobileReso INTEGER," +
                        "keyId TEXT," +
                        "extras TEXT," +
                        "totalSize INTEGER," +
                        "bytesDownloaded INTEGER," +
                        "downloadPercent INTEGER," +
                        "lastModTime TEXT," +
                        "log TEXT" +
                        " )";
        // execSQL runs one statement and throws SQLException on failure; inside onCreate that
        // aborts the transaction, so no partly built schema is kept and the next open tries
        // onCreate again.
        db.execSQL(createTableVdos);
        // vdo_queue also has no UNIQUE constraint, and timeAdded is TEXT, so sorting on it
        // compares strings rather than numbers.
        final String createTableDlQueue =
                "CREATE TABLE vdo_queue (" +
                        "_id INTEGER PRIMARY KEY," +
                        "mediaId TEXT," +
                        "cancelled INTEGER," +
                        "deleted INTEGER," +
                        "dlspec TEXT," +
                        "timeAdded TEXT," +
                        "extras TEXT" +
                        " )";
        db.execSQL(createTableDlQueue);

        // UNIQUE(mediaId) allows one session row per mediaId; a plain insert of a second row for
        // the same mediaId fails with a constraint error unless the insert asks for a conflict
        // strategy such as replace.
        final String createSessionTable =
                "CREATE TABLE sessions (" +
                        "_id INTEGER PRIMARY KEY," +
                        "mediaId TEXT," +
                        "sessionId TEXT," +
                        " UNIQUE(mediaId)" +
                        " )";
        db.execSQL(createSessionTable);

        // Same one-row-per-mediaId rule as sessions. position is TEXT, so a numeric position
        // written here is stored as text.
        final String createAutoResumeTable =
                "CREATE TABLE auto_resume (" +
                        "_id INTEGER PRIMARY KEY," +
                        "mediaId TEXT," +
                        "position TEXT," +
                        "last_played_at TEXT," +
                        " UNIQUE(mediaId)" +
                        " )";
        db.execSQL(createAutoResumeTable);

        // SQLite has no boolean type, so the canDelete flag is held as an INTEGER; UNIQUE(mediaId)
        // keeps one flag per media id.
        final String createDeletionEntryTable =
                "CREATE TABLE deletion_entry (" +
                        "_id INTEGER PRIMARY KEY," +
                        "mediaId TEXT," +
                        "canDelete INTEGER," +
                        " UNIQUE(mediaId)" +
                        " )";

        db.execSQL(createDeletionEntryTable);

        // UNIQUE(hash) keys rows by the hash value, and count and is_updated default to 0 when an
        // insert leaves them out, so a new row starts at zero.
        final String createUsageLog =
                "CREATE TABLE usage_log (" +
                        "_id INTEGER PRIMARY KEY," +
                        "hash INTEGER," +
                        "method_name TEXT," +
                        "class_name INTEGER," +
                        "count INTEGER DEFAULT 0," +
                        "is_updated INTEGER DEFAULT 0," +
                        " UNIQUE(hash)" +
                        " )";

        db.execSQL(createUsageLog);

        // No UNIQUE constraint here, so every insert adds a row; is_handled defaults to 0 for rows
        // inserted without it.
        final String createCrashLog =
                "CREATE TABLE crash_log (" +
                        "_id INTEGER PRIMARY KEY," +
                        "stacktrace TEXT," +
                        "crash_data TEXT," +
                        "timestamp TEXT," +
                        "sdk_version TEXT," +
                        "is_handled INTEGER DEFAULT 0" +
                        " )";
        db.execSQL(createCrashLog);

        // UNIQUE(media_Id) keeps one detail row per media id; cs_session_id, meta_data and
        // b64Annotations are all TEXT.
        final String createMediaItemMetaTable =
                "CREATE TABLE media_item_detail (" +
                        "_id INTEGER PRIMARY KEY," +
                        "media_Id TEXT," +
                        "cs_session_id TEXT," +
                        "meta_data TEXT," +
                        "b64Annotations TEXT," +
                        " UNIQUE(media_Id)" +
                        " )";
        db.execSQL(createMediaItemMetaTable);

        // Only this table uses AUTOINCREMENT, so SQLite never reuses an _id even after the highest
        // row is deleted; UNIQUE is declared inline on media_id, which likewise limits it to one
        // row per media id.
        final String createPreCacheAlbumArtTable =
                "CREATE TABLE pre_cache_album_art (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        "media_id TEXT UNIQUE,"+
                        "uri TEXT,"+
                        "file_path TEXT,"+
                        "meta_url TEXT,"+
                        "language_code TEXT,"+
                        "meta_data TEXT"+
                        " )";
        db.execSQL(createPreCacheAlbumArtTable);
    }

    /**
     * Each if tests one exact old version, so for oldVer 1 to 8 exactly one branch runs and for
     * any other value none does; each branch therefore repeats every CREATE and ALTER needed to go
     * from that version straight to 9. The CREATE statements lack IF NOT EXISTS, so a branch
     * throws if the stored file already has one of its tables, and the surrounding transaction
     * then rolls the whole upgrade back.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        VdoUtils.logDebug("db", "upgrade");
        // Version 8 gets only the pre_cache_album_art table.
        if(oldVer == 8) {
            final String createPreCacheAlbumArtTable =
                    "CREATE TABLE pre_cache_album_art (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                            "media_id TEXT UNIQUE,"+
                            "uri TEXT,"+
                            "file_path TEXT,"+
                            "meta_url TEXT,"+
                            "language_code TEXT,"+
                            "meta_data TEXT"+
                            " )";
            db.execSQL(createPreCacheAlbumArtTable);
        }
        // Version 7 gets media_item_detail and pre_cache_album_art.
        if(oldVer == 7) {
            final String createMediaItemDetailTable =
                    "CREATE TABLE media_item_detail (" +
                            "_id INTEGER PRIMARY KEY," +
                            "media_Id TEXT," +
                            "cs_session_id TEXT," +
                            "meta_data TEXT," +
                            "b64Annotations TEXT," +
                            " UNIQUE(media_Id)" +
                            " )";
            db.execSQL(createMediaItemDetailTable);
            final String createPreCacheAlbumArtTable =
                    "CREATE TABLE pre_cache_album_art (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                            "media_id TEXT UNIQUE,"+
                            "uri TEXT,"+
                            "file_path TEXT,"+
                            "meta_url TEXT,"+
                            "language_code TEXT,"+
                            "meta_data TEXT"+
                            " )";
            db.execSQL(createPreCacheAlbumArtTable);
        }
        // Version 6 also adds sdk_version and is_handled to crash_log; ALTER TABLE ADD COLUMN
        // throws when the column already exists, so this branch needs a crash_log without those
        // two columns.
        if(oldVer == 6) {
            final String createMediaItemDetailTable =
                    "CREATE TABLE media_item_detail (" +
                            "_id INTEGER PRIMARY KEY," +
                            "media_Id TEXT," +
                            "cs_session_id TEXT," +
                            "meta_data TEXT," +
                            "b64Annotations TEXT," +
                            " UNIQUE(media_Id)" +
                            " )";
            db.execSQL(createMediaItemDetailTable);
            db.execSQL(addSdkVersionColumnSql);
            db.execSQL(addIsHandledColumnSql);
            final String createPreCacheAlbumArtTable =
                    "CREATE TABLE pre_cache_album_art (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                            "media_id TEXT UNIQUE,"+
                            "uri TEXT,"+
                            "file_path TEXT,"+
                            "meta_url TEXT,"+
                            "language_code TEXT,"+
                            "meta_data TEXT"+
                            " )";
            db.execSQL(createPreCacheAlbumArtTable);
        }
        // Example: a file at version 5 runs only this branch: media_item_detail is created,
        // crash_data, sdk_version and is_handled are added to crash_log in that order, then
        // pre_cache_album_art is created.
        if(oldVer == 5) {
            final String createMediaItemDetailTable =
                    "CREATE TABLE media_item_detail (" +
                            "_id INTEGER PRIMARY KEY," +
                            "media_Id TEXT," +
                            "cs_session_id TEXT," +
                            "meta_data TEXT," +
                            "b64Annotations TEXT," +
                            " UNIQUE(media_Id)" +
                            " )";
            db.execSQL(createMediaItemDetailTable);
            db.execSQL(addCrashDataColumnSql);
            db.execSQL(addSdkVersionColumnSql);
            db.execSQL(addIsHandledColumnSql);
            final String createPreCacheAlbumArtTable =
                    "CREATE TABLE pre_cache_album_art (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                            "media_id TEXT UNIQUE,"+
                            "uri TEXT,"+
                            "file_path TEXT,"+
                            "meta_url TEXT,"+
                            "language_code TEXT,"+
                            "meta_data TEXT"+
                            " )";
            db.execSQL(createPreCacheAlbumArtTable);
        }
        // Version 4 creates crash_log whole, with crash_data, sdk_version and is_handled already
        // in its CREATE, so none of the crash_log ALTER fields runs on this path.
        if(oldVer == 4) {
            final String createUsageLog =
                    "CREATE TABLE usage_log (" +
                            "_id INTEGER PRIMARY KEY," +
                            "hash INTEGER," +
                            "method_name TEXT," +
                            "class_name INTEGER," +
                            "count INTEGER DEFAULT 0," +
                            "is_updated INTEGER DEFAULT 0," +
                            " UNIQUE(hash)" +
                            " )";

            db.execSQL(createUsageLog);

            final String createCrashLog =
                    "CREATE TABLE crash_log (" +
                            "_id INTEGER PRIMARY KEY," +
                            "stacktrace TEXT," +
                            "crash_data TEXT," +
                            "timestamp TEXT," +
                            "sdk_version TEXT," +
                            "is_handled INTEGER DEFAULT 0" +
                            " )";
            db.execSQL(createCrashLog);
            final String createMediaItemMetaTable =
                    "CREATE TABLE media_item_detail (" +
                            "_id INTEGER PRIMARY KEY," +
                            "media_Id TEXT," +
                            "cs_session_id TEXT," +
                            "meta_data TEXT," +
                            "b64Annotations TEXT," +
                            " UNIQUE(media_Id)" +
                            " )";
            db.execSQL(createMediaItemMetaTable);
            final String createPreCacheAlbumArtTable =
                    "CREATE TABLE pre_cache_album_art (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                            "media_id TEXT UNIQUE,"+
                            "uri TEXT,"+
                            "file_path TEXT,"+
                            "meta_url TEXT,"+
                            "language_code TEXT,"+
                            "meta_data TEXT"+
                            " )";
            db.execSQL(createPreCacheAlbumArtTable);
        }
        // Version 3 runs an ALTER on auto_resume, so this path needs auto_resume to exist without
        // last_played_at; after that it creates the same four tables as the version 4 branch.
        if(oldVer == 3) {
            final String createDeletionEntryTable =
                    "CREATE TABLE deletion_entry (" +
                            "_id INTEGER PRIMARY KEY," +
                            "mediaId TEXT," +
                            "canDelete INTEGER," +
                            " UNIQUE(mediaId)" +
                            " )";
            db.execSQL(createDeletionEntryTable);

            db.execSQL(addLastPlayedAtColumnSql);

            final String createUsageLog =
                    "CREATE TABLE usage_log (" +
                            "_id INTEGER PRIMARY KEY," +
                            "hash INTEGER," +
                            "method_name TEXT," +
                            "class_name INTEGER," +
                            "count INTEGER DEFAULT 0," +
                            "is_updated INTEGER DEFAULT 0," +
                            " UNIQUE(hash)" +
                            " )";

            db.execSQL(createUsageLog);

            final String createCrashLog =
                    "CREATE TABLE crash_log (" +
                            "_id INTEGER PRIMARY KEY," +
                            "stacktrace TEXT," +
                            "crash_data TEXT," +
                            "timestamp TEXT," +
                            "sdk_version TEXT," +
                            "is_handled INTEGER DEFAULT 0" +
                            " )";
            db.execSQL(createCrashLog);
            final String createMediaItemMetaTable =
                    "CREATE TABLE media_item_detail (" +
                            "_id INTEGER PRIMARY KEY," +
                            "media_Id TEXT," +
                            "cs_session_id TEXT," +
                            "meta_data TEXT," +
                            "b64Annotations TEXT," +
                            " UNIQUE(media_Id)" +
                            " )";
            db.execSQL(createMediaItemMetaTable);
            final String createPreCacheAlbumArtTable =
                    "CREATE TABLE pre_cache_album_art (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                            "media_id TEXT UNIQUE,"+
                            "uri TEXT,"+
                            "file_path TEXT,"+
                            "meta_url TEXT,"+
                            "language_code TEXT,"+
                            "meta_data TEXT"+
                            " )";
            db.execSQL(createPreCacheAlbumArtTable);
        }
        // Versions 2 and 1 create auto_resume with last_played_at inside the CREATE, so
        // addLastPlayedAtColumnSql is not run for them.
        if (oldVer == 2) {
            final String createDeletionEntryTable =
                "CREATE TABLE deletion_entry (" +
                    "_id INTEGER PRIMARY KEY," +
                    "mediaId TEXT," +
                    "canDelete INTEGER," +
                    " UNIQUE(mediaId)" +
                    " )";
            db.execSQL(createDeletionEntryTable);

            final String createAutoResumeTable =
                "CREATE TABLE auto_resume (" +
                    "_id INTEGER PRIMARY KEY," +
                    "mediaId TEXT," +
                    "position TEXT," +
                    "last_played_at TEXT," +
                    " UNIQUE(mediaId)" +
                    " )";
            db.execSQL(createAutoResumeTable);

            final String createUsageLog =
                    "CREATE TABLE usage_log (" +
                            "_id INTEGER PRIMARY KEY," +
                            "hash INTEGER," +
                            "method_name TEXT," +
                            "class_name INTEGER," +
                            "count INTEGER DEFAULT 0," +
                            "is_updated INTEGER DEFAULT 0," +
                            " UNIQUE(hash)" +
                            " )";

            db.execSQL(createUsageLog);

            final String createCrashLog =
                    "CREATE TABLE crash_log (" +
                            "_id INTEGER PRIMARY KEY," +
                            "stacktrace TEXT," +
                            "crash_data TEXT," +
                            "timestamp TEXT," +
                            "sdk_version TEXT," +
                            "is_handled INTEGER DEFAULT 0" +
                            " )";
            db.execSQL(createCrashLog);
            final String createMediaItemMetaTable =
                    "CREATE TABLE media_item_detail (" +
                            "_id INTEGER PRIMARY KEY," +
                            "media_Id TEXT," +
                            "cs_session_id TEXT," +
                            "meta_data TEXT," +
                            "b64Annotations TEXT," +
                            " UNIQUE(media_Id)" +
                            " )";
            db.execSQL(createMediaItemMetaTable);
            final String createPreCacheAlbumArtTable =
                    "CREATE TABLE pre_cache_album_art (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                            "media_id TEXT UNIQUE,"+
                            "uri TEXT,"+
                            "file_path TEXT,"+
                            "meta_url TEXT,"+
                            "language_code TEXT,"+
                            "meta_data TEXT"+
                            " )";
            db.execSQL(createPreCacheAlbumArtTable);
        }
        // Version 1 is the only branch that also creates sessions. No branch alters offline_vdos
        // or vdo_queue, so their columns stay as the stored file has them.
        if (oldVer == 1) {
            final String createDeletionEntryTable =
                "CREATE TABLE deletion_entry (" +
                    "_id INTEGER PRIMARY KEY," +
                    "mediaId TEXT," +
                    "canDelete INTEGER," +
                    " UNIQUE(mediaId)" +
                    " )";
            db.execSQL(createDeletionEntryTable);

            final String createAutoResumeTable =
                "CREATE TABLE auto_resume (" +
                    "_id INTEGER PRIMARY KEY," +
                    "mediaId TEXT," +
                    "position TEXT," +
                    "last_played_at TEXT," +
                    " UNIQUE(mediaId)" +
                    " )";
            db.execSQL(createAutoResumeTable);

            final String createSessionTable =
                    "CREATE TABLE sessions (" +
                            "_id INTEGER PRIMARY KEY," +
                            "mediaId TEXT," +
                            "sessionId TEXT," +
                            " UNIQUE(mediaId)" +
                            " )";
            db.execSQL(createSessionTable);
            final String createUsageLog =
                    "CREATE TABLE usage_log (" +
                            "_id INTEGER PRIMARY KEY," +
                            "hash INTEGER," +
                            "method_name TEXT," +
                            "class_name INTEGER," +
                            "count INTEGER DEFAULT 0," +
                            "is_updated INTEGER DEFAULT 0," +
                            " UNIQUE(hash)" +
                            " )";

            db.execSQL(createUsageLog);

            final String createCrashLog =
                    "CREATE TABLE crash_log (" +
                            "_id INTEGER PRIMARY KEY," +
                            "stacktrace TEXT," +
                            "crash_data TEXT," +
                            "timestamp TEXT," +
                            "sdk_version TEXT," +
                            "is_handled INTEGER DEFAULT 0" +
                            " )";
            db.execSQL(createCrashLog);
            final String createMediaItemMetaTable =
                    "CREATE TABLE media_item_detail (" +
                            "_id INTEGER PRIMARY KEY," +
                            "media_Id TEXT," +
                            "cs_session_id TEXT," +
                            "meta_data TEXT," +
                            "b64Annotations TEXT," +
                            " UNIQUE(media_Id)" +
                            " )";
            db.execSQL(createMediaItemMetaTable);
            final String createPreCacheAlbumArtTable =
                    "CREATE TABLE pre_cache_album_art (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                            "media_id TEXT UNIQUE,"+
                            "uri TEXT,"+
                            "file_path TEXT,"+
                            "meta_url TEXT,"+
                            "language_code TEXT,"+
                            "meta_data TEXT"+
                            " )";
            db.execSQL(createPreCacheAlbumArtTable);
        }
    }

    /**
     * These ALTER strings are instance fields set during construction, before SQLiteOpenHelper can
     * call onUpgrade, since that happens only when the database is opened. last_played_at is added
     * this way only from version 3.
     */
    public String addLastPlayedAtColumnSql =
        "ALTER TABLE auto_resume ADD COLUMN last_played_at INTEGER";

    /**
     * crash_data is added this way only from version 5.
     */
    public String addCrashDataColumnSql =
            "ALTER TABLE crash_log ADD COLUMN crash_data TEXT";

    public String addSdkVersionColumnSql =
            "ALTER TABLE crash_log ADD COLUMN sdk_version TEXT";

    /**
     * sdk_version and is_handled are added together from versions 5 and 6. is_handled added this
     * way has no DEFAULT, so rows already in crash_log get NULL for it rather than 0.
     */
    public String addIsHandledColumnSql =
            "ALTER TABLE crash_log ADD COLUMN is_handled INTEGER";


}
