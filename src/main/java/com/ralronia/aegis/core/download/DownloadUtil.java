/*
 * Holds process-wide, lazily created Media3 objects for offline playback and downloading: one
 * database provider, a no-evict download cache under offlineVdos/exoplayer, an optional no-evict
 * cache for an alternate download folder, a 200 MB LRU media cache under offlineVdos/cache, an
 * HTTP data source factory, and a DownloadManager with its DownloadTracker. The getters are
 * synchronized and create each object on first use, so the values resolved by the first call are
 * kept for the rest of the process. Playback reads go through getDataSourceFactory, which stacks
 * the secondary, download and media caches in front of the network. Per-download metadata (storage
 * folder, captions) is parsed from the JSON stored in DownloadRequest.data.
 */
package com.ralronia.aegis.core.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.network.SchemeRoutingDataSource;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadNotificationHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class is abstract, so it is used only through its static getters
 * and is never instantiated.
 */
public abstract class DownloadUtil {

    /**
     * Built once at class load and includes the device's Android release string.
     */
    public static final String USER_AGENT = "VdoPlayer/1.4.1 (Linux; Android " + Build.VERSION.RELEASE + ") AndroidXMedia3/1.4.1";

    /**
     * Shared by initDownloadManager, createDownloadManager and the DownloadTracker;
     * getHttpDataSourceFactory creates it once.
     */
    public static SchemeRoutingDataSource.RoutingDataSourceFactory httpDataSourceFactory;
    /**
     * One StandaloneDatabaseProvider backs every SimpleCache and DownloadManager created here, so
     * their indexes share one database.
     */
    public static DatabaseProvider databaseProvider;
    /**
     * Resolved once by getDownloadDirectory and reused as the root for both the download cache and
     * the media cache folders.
     */
    public static File downloadFolder;
    // cache for downloads; link with secondaryCache, mediaCache
    public static SimpleCache downloadCache;
    // optional cache for alternate download location; link with downloadCache
    public static SimpleCache secondaryCache;
    // cache for all others types of media data
    public static SimpleCache mediaCache;
    /**
     * Set only by initDownloadManager; the managers returned by createDownloadManager are separate
     * and are not stored here.
     */
    public static DownloadManager downloadManager;
    /**
     * Built together with downloadManager in initDownloadManager; getNotificationHelper reads its
     * service class.
     */
    public static DownloadTracker downloadNotifier;
    public static VdoDownloadNotificationHelper notificationHelper;

    /**
     * Creates a SimpleCache with LRU evictor
     */
    public static SimpleCache createCache(Context context, File cacheDirectory) {
        // 200 * 1024 * 1024 = 209,715,200 bytes; once the cache grows past this, the least
        // recently used spans are evicted.
        LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(200 * 1024 * 1024); // 200MB
        return new SimpleCache(cacheDirectory, evictor, getDatabaseProvider(context));
    }

    /**
     * Creates a secondary SimpleCache for an optional alternate download path
     */
    public static synchronized SimpleCache getSecondaryCache(Context context, String downloadLocation) {
        // The first call fixes the folder; a later call with a different downloadLocation still
        // gets the cache made on the first one.
        if (secondaryCache == null) {
            secondaryCache = createNoEvictCache(context, new File(downloadLocation));
        }
        return secondaryCache;
    }

    public static RenderersFactory createRenderersFactory(Context context) {
        // The application context keeps the factory from holding the caller's context; with
        // extension renderers off, only the built-in decoders are used.
        return new DefaultRenderersFactory(context.getApplicationContext())
                .forceEnableMediaCodecAsynchronousQueueing()
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
    }

    public static synchronized DownloadManager createDownloadManager(Context context, DownloadRequest downloadRequest) {
        // Same folder that getDownloadCache uses, which is what lets the equality check below
        // reuse that cache.
        File primaryDownloadFolder = new File(getDownloadDirectory(context), "exoplayer");
        File secondaryDownloadFolder;
        try {
            // A missing "localStorageFolder" key or malformed JSON falls back to the primary
            // folder, so the download goes into the shared download cache.
            JSONObject requestData = new JSONObject(new String(downloadRequest.data, Charsets.UTF_8));
            String localStorageFolder = requestData.getString("localStorageFolder");
            secondaryDownloadFolder = new File(localStorageFolder);
        } catch (JSONException jex) {
            VdoUtils.logError("DownloadUtil", Log.getStackTraceString(jex));
            secondaryDownloadFolder = primaryDownloadFolder;
        }
        // A SimpleCache folder can be held by only one instance at a time, so a second instance on
        // a folder that is already open would fail; the primary folder takes the shared cache.
        SimpleCache secondaryDownloadCache = secondaryDownloadFolder.equals(primaryDownloadFolder)
                ? getDownloadCache(context) : createNoEvictCache(context, secondaryDownloadFolder);
        // Each call builds a new manager with its own six-thread executor for download tasks.
        return new DownloadManager(context, getDatabaseProvider(context), secondaryDownloadCache,
                getHttpDataSourceFactory(), Executors.newFixedThreadPool(6));
    }

    public static synchronized SchemeRoutingDataSource.RoutingDataSourceFactory getHttpDataSourceFactory() {
        // The first call installs a process-wide default CookieHandler that accepts cookies only
        // from the original server; this affects every HttpURLConnection in the process, not only
        // media requests.
        if (httpDataSourceFactory == null) {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);
            // USER_AGENT is passed to setUrl as is.
            httpDataSourceFactory = new SchemeRoutingDataSource.RoutingDataSourceFactory().setUrl(USER_AGENT);
        }
        return httpDataSourceFactory;
    }

    /**
     * Each "captions" entry yields its caption_path paired with a Caption built from caption_info.
     * A JSON error stops parsing and returns the pairs collected so far, so if the third entry
     * lacks caption_path, the first two are returned. A missing "captions" array gives an empty
     * list.
     */
    public static List<Pair<String, Caption>> getCaptionPairs(DownloadRequest downloadRequest) {
        List<Pair<String, Caption>> captionPairs = new ArrayList<>();
        try {
            JSONObject requestData = new JSONObject(new String(downloadRequest.data, Charsets.UTF_8));
            JSONArray captionsJsonArray = requestData.getJSONArray("captions");
            for (int i=0; i<captionsJsonArray.length(); i++) {
                JSONObject captionJsonObject = captionsJsonArray.getJSONObject(i);
                String captionLocalPath = captionJsonObject.getString("caption_path");
                JSONObject captionInfoJsonObject = captionJsonObject.getJSONObject("caption_info");
                Caption caption = Caption.Companion.fromJson(captionInfoJsonObject);
                captionPairs.add(new Pair<>(captionLocalPath, caption));
            }
        } catch (JSONException jex) {
            VdoUtils.logError("DownloadUtil", Log.getStackTraceString(jex));
        }
        return captionPairs;
    }

    /**
     * Creates a SimpleCache with No Evict Policy
     */
    public static SimpleCache createNoEvictCache(Context context, File cacheDirectory) {
        // NoOpCacheEvictor never removes content, so downloaded data stays until it is deleted
        // explicitly.
        return new SimpleCache(cacheDirectory, new NoOpCacheEvictor(), getDatabaseProvider(context));
    }

    /**
     * reads and saves alternate download location path info in shared preferences
     * returns "none" if no alternate location could be found
     */
    public static String resolveSecondaryDownloadPath(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("vdo_download", Context.MODE_PRIVATE);
        // fetch from cache - returns empty string if not found
        String cachedPath = sharedPreferences.getString("secondaryDownloadPath", "");
        if (!cachedPath.trim().isEmpty()) return cachedPath; // fetched from cache

        // not found in cache. determine from download index and save
        String primaryStorageDir = getDownloadDirectory(context).getAbsolutePath() + File.separator + "exoplayer";
        String secondaryStorageDir = null;
        DownloadManager downloadManager = getDownloadManager(context);
        try (DownloadCursor downloadCursor = downloadManager.getDownloadIndex().getDownloads()) {
            int i = 0;
            // moveToNext runs before the bound check, and i counts only parsed entries in the
            // primary folder. Scanning therefore stops at the first entry in another folder or
            // after six primary-folder entries; entries whose data fails to parse are skipped
            // without being counted.
            while (downloadCursor.moveToNext() && i <= 5) {
                Download download = downloadCursor.getDownload();
                try {
                    JSONObject requestData = new JSONObject(new String(download.request.data, Charsets.UTF_8));
                    String localStorageFolder = requestData.getString("localStorageFolder");
                    if (!localStorageFolder.equals(primaryStorageDir)) {
                        secondaryStorageDir = localStorageFolder;
                        break;
                    }
                    i++;
                } catch (JSONException ignore) {}
            }
        } catch (IOException ignore) {}

        // Storing "none" instead of an empty string stops later calls from repeating the index
        // scan.
        if (secondaryStorageDir == null || secondaryStorageDir.isEmpty()) { secondaryStorageDir = "none"; }
        sharedPreferences.edit().putString("secondaryDownloadPath", secondaryStorageDir).apply();
        return secondaryStorageDir;
    }

    /**
     * Same parsing as getCaptionPairs but keeps only caption_path; a JSON error returns the paths
     * read before it.
     */
    public static List<String> getCaptionPaths(DownloadRequest downloadRequest) {
        List<String> captionPaths = new ArrayList<>();
        try {
            JSONObject requestData = new JSONObject(new String(downloadRequest.data, Charsets.UTF_8));
            JSONArray captionsJsonArray = requestData.getJSONArray("captions");
            for (int i=0; i<captionsJsonArray.length(); i++) {
                JSONObject captionJsonObject = captionsJsonArray.getJSONObject(i);
                String captionLocalPath = captionJsonObject.getString("caption_path");
                captionPaths.add(captionLocalPath);
            }
        } catch (JSONException jex) {
            VdoUtils.logError("DownloadUtil", Log.getStackTraceString(jex));
        }
        return captionPaths;
    }

    /**
     * Idempotent: the manager and the tracker are created together only on the first call, with
     * the tracker given the same manager and HTTP factory.
     */
    public static synchronized void initDownloadManager(Context context) {
        if (downloadManager == null) {
            downloadManager = new DownloadManager(context,
                    getDatabaseProvider(context),
                    getDownloadCache(context),
                    getHttpDataSourceFactory(),
                    Executors.newFixedThreadPool(6));
            downloadNotifier = new DownloadTracker(context, getHttpDataSourceFactory(), downloadManager);
        }
    }

    public static synchronized DataSource.Factory getDataSourceFactory(Context context) {
        Context appContext = context.getApplicationContext();

        String secondaryDownloadPath = DownloadUtil.resolveSecondaryDownloadPath(appContext);
        // Any value containing the substring "none", not just the exact marker, is treated as
        // having no alternate location.
        if (!secondaryDownloadPath.isEmpty() && !secondaryDownloadPath.contains("none")) {
            // create cache on secondary download path
            DownloadUtil.getSecondaryCache(appContext, secondaryDownloadPath);
        }

        SimpleCache downloadCache = DownloadUtil.getDownloadCache(appContext);

        // common cache for all media other than download data
        SimpleCache mediaCache = DownloadUtil.getMediaCache(appContext);
        // Innermost read layer: the null sink factory leaves this chain read-only, so network
        // reads that miss every cache are not written to the media cache.
        CacheDataSource.Factory mediaCacheDataSourceFactory =
                new CacheDataSource.Factory()
                        .setCache(mediaCache)
                        .setCacheWriteDataSinkFactory(null)
                        .setUpstreamDataSourceFactory(new SchemeRoutingDataSource.RoutingDataSourceFactory())
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

        // A miss in the download cache falls through to the media cache and then the network;
        // FLAG_IGNORE_CACHE_ON_ERROR makes cache read errors fall through the same way.
        CacheDataSource.Factory downloadCacheDataSourceFactory =
                new CacheDataSource.Factory()
                        .setCache(downloadCache)
                        .setCacheWriteDataSinkFactory(null)
                        .setUpstreamDataSourceFactory(mediaCacheDataSourceFactory)
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

        // When an alternate folder exists, the lookup order becomes secondary cache, download
        // cache, media cache, network.
        if (secondaryCache != null) {
            return new CacheDataSource.Factory()
                    .setCache(secondaryCache)
                    .setCacheWriteDataSinkFactory(null)
                    .setUpstreamDataSourceFactory(downloadCacheDataSourceFactory)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        }

        return downloadCacheDataSourceFactory;
    }

    public static synchronized DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new StandaloneDatabaseProvider(context);
        }
        return databaseProvider;
    }

    // returns downloadCache, creates if doesn't exist
    public static synchronized SimpleCache getDownloadCache(Context context) {
        // Uses offlineVdos/exoplayer, the folder the DownloadManager from initDownloadManager
        // writes to.
        if (downloadCache == null) {
            File cacheDirectory = new File(getDownloadDirectory(context), "exoplayer");
            downloadCache = createNoEvictCache(context, cacheDirectory);
        }
        return downloadCache;
    }

    public static synchronized File getDownloadDirectory(Context context) {
        if (downloadFolder == null) {
            String downloadsBasePath;
            // getExternalFilesDir(null) returns null when shared storage is unavailable; internal
            // storage is used then, for example <filesDir>/offlineVdos.
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                downloadsBasePath = externalFilesDir.getPath();
            } else {
                downloadsBasePath = context.getFilesDir().getPath();
            }
            downloadFolder = new File(downloadsBasePath + File.separator + "offlineVdos");
        }
        return downloadFolder;
    }

    public static synchronized DownloadManager getDownloadManager(Context context) {
        // Ensures the manager and tracker exist before returning, so callers never see a null
        // manager.
        initDownloadManager(context);
        return downloadManager;
    }

    public static synchronized VdoDownloadNotificationHelper getNotificationHelper(Context context) {
        if (notificationHelper == null) {
            // Reads downloadNotifier, which initDownloadManager sets, so the manager has to be
            // initialized before this runs.
            Class<?> downloadServiceClass = downloadNotifier.getServiceClass();
            if (downloadServiceClass != null) {
                try {
                    // The service class needs a public (Context, String) constructor. Any
                    // reflection failure is logged, and the base helper on "download_channel" is
                    // used instead.
                    notificationHelper = (VdoDownloadNotificationHelper) downloadServiceClass
                            .getConstructor(Context.class, String.class)
                            .newInstance(context, "download_channel");
                } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException |
                         InstantiationException itex) {
                    VdoUtils.logError("DownloadUtil", Log.getStackTraceString(itex));
                }
            }
            if (notificationHelper == null) {
                notificationHelper = new VdoDownloadNotificationHelper(context, "download_channel");
            }
        }
        return notificationHelper;
    }

    public static synchronized DownloadTracker getDownloadNotifier(Context context) {
        // Initializes the manager first because the tracker is created together with it.
        initDownloadManager(context);
        return downloadNotifier;
    }

    /**
     * Unlike getDataSourceFactory, this chain writes network reads into the media cache through a
     * CacheDataSink with a 20 * 1024 = 20,480 byte buffer.
     */
    public static synchronized CacheDataSource.Factory getCacheDataSourceFactory(Context context) {
        Context appContext = context.getApplicationContext();
        SimpleCache mediaCache = getMediaCache(appContext);
        return new CacheDataSource.Factory()
                .setCache(mediaCache)
                .setCacheWriteDataSinkFactory(new CacheDataSink.Factory()
                        .setCache(mediaCache)
                        .setBufferSize(20*1024)
                )
                .setUpstreamDataSourceFactory(new SchemeRoutingDataSource.RoutingDataSourceFactory())
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    public static synchronized SimpleCache getMediaCache(Context context) {
        if (mediaCache == null) {
            // A sibling of the download cache folder inside offlineVdos, limited by the 200 MB LRU
            // evictor from createCache.
            File cacheDirectory = new File(getDownloadDirectory(context), "cache");
            mediaCache = createCache(context, cacheDirectory);
        }
        return mediaCache;
    }

}
