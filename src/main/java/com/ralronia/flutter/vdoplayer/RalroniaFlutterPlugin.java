/*
 * Bridges Flutter's Dart side to the Android player, offline-download, player-settings and
 * pre-caching SDK over several method channels. Engine attach opens the main channel handled by
 * onMethodCall, registers two platform view factories and sets up four more named channels, each
 * with its own handler lambda. Each lambda unpacks the map sent from Dart, calls the SDK and sends
 * events back with invokeMethod on that same channel. The UI view factory is the state shared
 * between engine and activity hooks: it is made at engine attach and handed the activity on each
 * activity attach, so engine attach must come first. Enqueueing a download fetches its options
 * first and starts the download from the options callback.
 */
package com.ralronia.flutter.vdoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.VdoPlayerSetting;
import com.ralronia.aegis.player.cache.Config;
import com.ralronia.aegis.player.cache.VdoPreCacheManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RalroniaFlutterPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
    /// The MethodChannel that handles the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the plugin is detached from the Flutter Engine
    public MethodChannel channel;
    public FlutterPluginBinding pluginBinding;
    /**
     * Null until onAttachedToEngine assigns it, and onAttachedToActivity dereferences it, so
     * activity attach relies on engine attach having run.
     */
    public VdoPlayerUiPlatformViewFactory uiPlatformViewFactory;
    /**
     * Set on every activity attach or reattach; none of the detach hooks reset it.
     */
    public Activity activity = null;

    /**
     * Maps the Dart enum's toString form to the SDK mode; any other text, including null, yields
     * DEFAULT. For example "VdoPlaybackMode.continuePlaybackOnAppExit" fails the first check,
     * passes the second and returns CONTINUE_PLAYBACK_ON_APP_EXIT.
     */
    public static VdoPlayerSetting.VdoPlaybackMode parsePlaybackMode(String vdoPlaybackMode) {
        // Default to VdoPlaybackMode.DEFAULT
        VdoPlayerSetting.VdoPlaybackMode playbackMode = VdoPlayerSetting.VdoPlaybackMode.DEFAULT;

        // The two checks are independent, but the literals differ, so at most one can match.
        if (vdoPlaybackMode != null && vdoPlaybackMode.equals("VdoPlaybackMode.continuePlaybackOnBackPress")) {
            playbackMode = VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS;
        }
        if (vdoPlaybackMode != null && vdoPlaybackMode.equals("VdoPlaybackMode.continuePlaybackOnAppExit")) {
            playbackMode = VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT;
        }

        return playbackMode;
    }

    /**
     * All calls on this channel share one OptionsDownloader and one callback, and results go back
     * to Dart as separate onOptionsReceived or onOptionsNotReceived invocations, not through the
     * call's result.
     */
    public final void registerOptionsDownloaderChannel(final Context context, BinaryMessenger messenger) {
        final MethodChannel channel = new MethodChannel(messenger, "com.ralronia.flutter.option_downloader");

        // Created once per registration, so every fetch on this channel reports to the same two
        // Dart method names whichever request produced it.
        final OptionsDownloader.Callback callback = new OptionsDownloader.Callback() {
            @Override public void onOptionsReceived(DownloadOptions options) {
                final Map<String, Object> arguments = new HashMap<>();
                arguments.put("downloadOptions", MessageUtils.encodeOptions(options));
                channel.invokeMethod("onOptionsReceived", arguments);
            }
            @Override public void onOptionsNotReceived(ErrorDescription errorDescription) {
                final Map<String, Object> arguments = new HashMap<>();
                arguments.put("errorDescription", MessageUtils.fromErrorDescription(errorDescription));
                channel.invokeMethod("onOptionsNotReceived", arguments);
            }
        };

        // Built once when the channel is registered; "cancel" releases this instance and later
        // fetches on the channel reuse it.
        final OptionsDownloader optionDownloader = new OptionsDownloader(context);
        channel.setMethodCallHandler((call, result) -> {
            switch(call.method) {
                case "downloadOptionsWithOtp":
                {
                    // The arguments must be a map of strings; any other type throws
                    // ClassCastException here.
                    final HashMap<String, String> arguments = (HashMap<String, String>) call.arguments;
                    final String otp = arguments.get("otp");
                    final String playbackInfo = arguments.get("playbackInfo");
                    final String customPlayerId = arguments.get("customPlayerId");
                    // Without both otp and playbackInfo the handler returns with no fetch and no
                    // reply; customPlayerId may be null and is passed on as is.
                    if (otp == null || playbackInfo == null) {
                        return;
                    }
                    optionDownloader.fetchWithPlaybackInfo(otp, playbackInfo, customPlayerId, callback);
                    break;
                }
                case "downloadOptionsWithToken": {
                    final HashMap<String, String> arguments =(HashMap<String, String>) call.arguments;
                    final String token = arguments.get("token");
                    final String videoId = arguments.get("videoId");
                    final String customPlayerId = arguments.get("customPlayerId");
                    // Same rule for the token path: a missing token or videoId ends the call with
                    // no fetch and no reply.
                    if (token == null || videoId == null) {
                        return;
                    }
                    optionDownloader.fetchWithVideoId(token, videoId, customPlayerId, callback);
                    break;
                }
                case "cancel": {
                    optionDownloader.release();
                    break;
                }
            }
        });
    }

    /**
     * Wires the download manager to Dart: one listener, made here, turns SDK events into channel
     * calls, and the handler maps Dart requests onto the manager.
     */
    public final void registerVideoDownloaderChannel(final Context context, BinaryMessenger messenger) {
        final MethodChannel channel = new MethodChannel(messenger, "com.ralronia.flutter.video_downloader");

        final VdoDownloadManager downloader = VdoDownloadManager.getInstance(context);
        // One listener object per registration, so addEventListener and removeEventListener both
        // act on this same instance.
        final com.ralronia.aegis.offline.VdoDownloadManager.EventListener listener =
                new com.ralronia.aegis.offline.VdoDownloadManager.EventListener() {
                    // The SDK start event is sent to Dart under the name "onQueued", and progress
                    // below under "onChanged".
                    @Override public void onStarted(String mediaId, DownloadStatus status) {
                        Map<String, Object> arguments = new HashMap<>();
                        arguments.put("mediaId", mediaId);
                        arguments.put("downloadStatus", MessageUtils.encodeStatus(status));
                        channel.invokeMethod("onQueued", arguments);
                    }

                    @Override public void onProgress(String mediaId, DownloadStatus status) {
                        Map<String, Object> arguments = new HashMap<>();
                        arguments.put("mediaId", mediaId);
                        arguments.put("downloadStatus", MessageUtils.encodeStatus(status));
                        channel.invokeMethod("onChanged", arguments);
                    }

                    @Override public void onCompleted(String mediaId, DownloadStatus status) {
                        Map<String, Object> arguments = new HashMap<>();
                        arguments.put("mediaId", mediaId);
                        arguments.put("downloadStatus", MessageUtils.encodeStatus(status));
                        channel.invokeMethod("onCompleted", arguments);
                    }

                    @Override public void onDeleted(String mediaId) {
                        Map<String, Object> arguments = new HashMap<>();
                        arguments.put("mediaId", mediaId);
                        channel.invokeMethod("onDeleted", arguments);
                    }

                    // Status updates are forwarded under the Dart method name "onFailed", with the
                    // encoded status.
                    @Override public void onStatusUpdate(String mediaId, DownloadStatus status) {
                        Map<String, Object> arguments = new HashMap<>();
                        arguments.put("mediaId", mediaId);
                        arguments.put("downloadStatus", MessageUtils.encodeStatus(status));
                        channel.invokeMethod("onFailed", arguments);
                    }
                };

        channel.setMethodCallHandler((call, result) -> {
            switch(call.method) {
                case "enqueue": {
                    // Expected shape is arguments → "arguments" → "downloadSelections" →
                    // "downloadOptions"; a missing level makes the next get throw
                    // NullPointerException.
                    final HashMap<String, Object> arguments = (HashMap<String, Object>) call.arguments;
                    HashMap<String, Object> map = (HashMap<String, Object>) arguments.get("arguments");
                    HashMap<String, Object> downloadSelections = (HashMap<String, Object>) map.get("downloadSelections");
                    HashMap<String, String> downloadOptions = (HashMap<String, String>) downloadSelections.get("downloadOptions");
                    String otp = downloadOptions.get("otp");
                    String token = downloadOptions.get("token");
                    // The video id is read from the "mediaId" key of the options map.
                    String videoId = downloadOptions.get("mediaId");
                    String playbackInfo = downloadOptions.get("playbackInfo");
                    String customPlayerId = downloadOptions.get("customPlayerId");

                    // A new callback per enqueue, capturing this call's result and arguments so a
                    // later failure replies to the right Dart call.
                    final OptionsDownloader.Callback callback = new OptionsDownloader.Callback() {
                        @Override public void onOptionsReceived(DownloadOptions options) {
                            final HashMap<String, Object> map = (HashMap<String, Object>) arguments.get("arguments");
                            // buildRequest turns the Dart map into a request; the request is then
                            // rebuilt so its selections hold the freshly fetched options while
                            // keeping the chosen indices, folder, save flag, title and
                            // description.
                            final DownloadRequest request = MessageUtils.buildRequest(options, map);
                            DownloadSelections selections = new DownloadSelections(options, request.selections.selectedIndices);
                            final DownloadRequest requestWithSavedOptions = new DownloadRequest(selections, request.storageFolder,
                                    request.saveOffline, request.title, request.description);
                            // A successful fetch starts the download but never answers the Dart
                            // call; progress arrives only through the listener's events.
                            downloader.startDownload(requestWithSavedOptions);
                        }
                        @Override public void onOptionsNotReceived(ErrorDescription errorDescription) {
                            result.error(String.valueOf(errorDescription.getCode()), errorDescription.getErrorMsg(),
                                    MessageUtils.fromErrorDescription(errorDescription));
                        }
                    };

                    // An otp with playbackInfo takes precedence; the token path is tried only when
                    // the otp is null or empty. If neither pair is complete, nothing is enqueued
                    // and no reply is sent; a failed options fetch is replied to as an error.
                    if (otp != null && !otp.isEmpty() && playbackInfo != null) {
                        // Each enqueue creates its own OptionsDownloader, separate from the
                        // instance the options channel shares.
                        OptionsDownloader optionsDownloader = new OptionsDownloader(context);
                        optionsDownloader.fetchWithPlaybackInfo(otp, playbackInfo, customPlayerId, callback);
                    } else if (token != null && !token.isEmpty() && videoId != null ) {
                        OptionsDownloader optionsDownloader = new OptionsDownloader(context);
                        optionsDownloader.fetchWithVideoId(token, videoId, customPlayerId, callback);
                    }
                    break;
                }
                case "resumeDownload": {
                    // The resume, stop and remove calls each take a bare media id string as their
                    // arguments.
                    final String mediaId = (String) call.arguments;
                    downloader.resumeDownload(mediaId);
                    break;
                }
                case "stopDownload": {
                    final String mediaId = (String) call.arguments;
                    // The Dart name "stopDownload" maps to pauseDownload.
                    downloader.pauseDownload(mediaId);
                    break;
                }
                case "remove": {
                    final String mediaId = (String) call.arguments;
                    downloader.removeDownloads(mediaId);
                    break;
                }
                case "query": {
                    // "statues" must be present, since its size is read before any check, while
                    // "mediaIds" may be null or empty.
                    final HashMap<String, Object> arguments = (HashMap<String, Object>) call.arguments;
                    final List<String> mediaIds = (List<String>) arguments.get("mediaIds");
                    final List<Integer> statues = (List<Integer>) arguments.get("statues");
                    final int[] tracks = new int[statues.size()];
                    // Each Integer is unboxed into the int array; a null element would throw
                    // NullPointerException.
                    for (int i = 0; i < statues.size(); i++) {
                        tracks[i] = statues.get(i);
                    }
                    VdoDownloadManager.Query query = new VdoDownloadManager.Query();
                    // Empty lists leave that filter unset on the query rather than setting an
                    // empty filter.
                    if (mediaIds != null && mediaIds.size() > 0) {
                        query.setMediaIds(mediaIds.toArray(new String[0]));
                    }
                    if (tracks.length > 0) {
                        query.setTracks(tracks);
                    }
                    // The reply is sent asynchronously from this callback, with each status
                    // encoded into a map; the switch breaks before it runs.
                    downloader.queryAllDownloads(query, downloadStatuses -> {
                                List<Map<String, Object>> downloadStatusesArray = new ArrayList<>();
                                for (DownloadStatus downloadStatus : downloadStatuses) {
                                    downloadStatusesArray.add(MessageUtils.encodeStatus(downloadStatus));
                                }
                                result.success(downloadStatusesArray);
                            }
                    );
                    break;
                }
                case "isExpired": {
                    final String mediaId = (String) call.arguments;
                    final String[] mediaIds = new String[] { mediaId };
                    // Queries the single id; with no stored download the answer is false,
                    // otherwise the first status's license check decides, so an unknown id reads
                    // as not expired.
                    downloader.queryAllDownloads(new com.ralronia.aegis.offline.VdoDownloadManager.Query().setMediaIds(mediaIds), downloadStatuses -> {
                        if (downloadStatuses.isEmpty()) {
                            result.success(false);
                        } else {
                            DownloadStatus status = downloadStatuses.get(0);
                            result.success(status.isLicenseExpired(context));
                        }
                    });
                    break;
                }
                case "addEventListener": {
                    // Adds the shared listener; removeEventListener below must pass the same
                    // object for the removal to match.
                    downloader.addListener(listener);
                    break;
                }
                case "removeEventListener": {
                    downloader.removeListener(listener);
                    break;
                }
            }
        });
    }

    /**
     * Applies playback settings from Dart to the SDK and records the chosen mode string in private
     * shared preferences.
     */
    public final void registerSettingsChannel(final Context context, BinaryMessenger messenger) {
        final String SHARED_PREFERENCES_NAME = "com.ralronia.flutter.sharedprefs";

        MethodChannel channel = new MethodChannel(messenger, "com.ralronia.flutter.vdo_player_settings");
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "applyVdoPlaybackSettings": {
                    HashMap<String, Object> props = (HashMap<String, Object>) call.arguments;
                    // A null argument map ends the call with no reply.
                    if (props == null) {
                        return;
                    }

                    // maxBufferMs must be present and arrive as an Integer; a null value throws on
                    // unboxing and another numeric type throws on the cast.
                    int maxBufferMs = (int) props.get("maxBufferMs");
                    String vdoPlaybackModeStr = (String) props.get("vdoPlaybackMode");

                    VdoPlayerSetting.VdoPlaybackMode vdoPlaybackMode;
                    vdoPlaybackMode = parsePlaybackMode(vdoPlaybackModeStr);

                    VdoPlayerSetting settings = new VdoPlayerSetting.Builder().setBufferMs(maxBufferMs)
                            .setPlaybackMode(vdoPlaybackMode).build();
                    // Settings are applied to the application context this channel was registered
                    // with.
                    settings.apply(context);

                    SharedPreferences prefs = context.getSharedPreferences(
                            SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE
                    );
                    // Stores the raw Dart string rather than the parsed mode, so an unknown or
                    // null string is saved even though the SDK got DEFAULT.
                    prefs.edit().putString("vdoPlaybackMode", vdoPlaybackModeStr).apply();
                    break;
                }
            }
        });
    }
    /**
     *
     * @param messenger used to create a channel for receiving message from Flutter
     */
    public final void registerPrecachingChannel(final Context context, BinaryMessenger messenger) {
        // Preloads one media item into the SDK cache; Dart gets no reply in any case.
        MethodChannel channel = new MethodChannel(messenger, "com.ralronia.flutter.vdo_player_precaching");
        channel.setMethodCallHandler((call, result) -> {
            switch(call.method) {
                case "vdoPlayerPreCaching":
                    HashMap<String, Object> props = (HashMap<String, Object>) call.arguments;
                    if (props == null) {
                        return;
                    }
                    // Without a "mediaId" key the call does nothing.
                    if (props.containsKey("mediaId")) {
                        final String mediaId = (String) props.get("mediaId");
                        String vdoLanguageCode = null;
                        String vdoCustomPlayerId = null;
                        // -1 marks an absent cache size, so an explicit cacheSizeInMb of -1 acts
                        // the same as leaving it out.
                        int cacheSize = -1;

                        if (props.containsKey("vdoLanguageCode")) {
                            vdoLanguageCode = (String) props.get("vdoLanguageCode");
                        }
                        if (props.containsKey("vdoCustomPlayerId")) {
                            vdoCustomPlayerId = (String)props.get("vdoCustomPlayerId");
                        }
                        if (props.containsKey("cacheSizeInMb")) {
                            // The value must be an Integer; for example 200 reaches
                            // setMaxSize(200) below.
                            cacheSize = (int)props.get("cacheSizeInMb");
                        }

                        // A new Config is built on every call and passed to getInstance each time.
                        final Config config = new Config();
                        if (cacheSize != -1) {
                            config.setMaxSize(cacheSize);
                        }
                        final VdoPreCacheManager manager = VdoPreCacheManager.getInstance(context, config);
                        // Argument order is media id, then custom player id, then language code;
                        // either optional value may be null.
                        manager.preloadMedia(mediaId,vdoCustomPlayerId,vdoLanguageCode);

                    }
                    break;
            }
        });
    }
    /**
     * Hands the activity to the UI view factory; the player view factory registered at engine
     * attach got null and is not updated here.
     */
    @Override public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        uiPlatformViewFactory.setActivity(activity);
    }

    /**
     * The activity reference is kept after detach; these hooks do not clear it. The activity made
     * after a configuration change replaces it.
     */
    @Override public void onDetachedFromActivityForConfigChanges() {
    }

    /**
     * Reattach repeats the first-attach steps, so the new activity replaces the old one in both
     * this plugin and the UI factory.
     */
    @Override public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override public void onDetachedFromActivity() {
    }

    /**
     * Runs once per engine: sets up the main channel, both view factories and the four feature
     * channels on one messenger.
     */
    @Override public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.ralronia.flutter");
        channel.setMethodCallHandler(this);

        pluginBinding = flutterPluginBinding;
        // The player view factory is built with null as its second argument, unlike the UI
        // factory, which is stored and later given the activity.
        flutterPluginBinding
                .getPlatformViewRegistry()
                .registerViewFactory(
                        "com.ralronia.flutter/vdoplayerview",
                        new VdoPlayerPlatformViewFactory(flutterPluginBinding.getBinaryMessenger(), null)
                );

        uiPlatformViewFactory = new VdoPlayerUiPlatformViewFactory(flutterPluginBinding.getBinaryMessenger(), null);
        flutterPluginBinding
            .getPlatformViewRegistry()
            .registerViewFactory("com.ralronia.flutter/vdoplayerui", uiPlatformViewFactory);

        // Each feature channel receives the application context rather than the activity, so their
        // SDK objects are not bound to any activity.
        registerOptionsDownloaderChannel(
                flutterPluginBinding.getApplicationContext(),
                flutterPluginBinding.getBinaryMessenger());

        registerVideoDownloaderChannel(
                flutterPluginBinding.getApplicationContext(),
                flutterPluginBinding.getBinaryMessenger());

        registerSettingsChannel(
            flutterPluginBinding.getApplicationContext(),
            flutterPluginBinding.getBinaryMessenger());


        registerPrecachingChannel(flutterPluginBinding.getApplicationContext(),flutterPluginBinding.getBinaryMessenger());
    }

    /**
     * Answers only "getNativeAndroidLibraryVersion"; every other method on the main channel
     * replies notImplemented.
     */
    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if (call.method.equals("getNativeAndroidLibraryVersion")) {
            // Replies with a fixed string literal, not a value read at runtime.
            result.success("2.7.8");
        } else {
            result.notImplemented();
        }
    }

    @Override public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clears only the main channel's handler; the four feature channels keep theirs, and the
        // download listener stays registered unless Dart removed it.
        channel.setMethodCallHandler(null);
    }
}
