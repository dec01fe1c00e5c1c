package com.ralronia.flutter.vdoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.LocalMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugin.platform.PlatformViewRegistry;

import androidx.startup.InitializationProvider;

import com.ralronia.aegis.R;
import com.ralronia.aegis.TestServer;
import com.ralronia.aegis.offline.OfflineTestSupport;

import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

import dev.flutter.packages.interactive_media_ads.InteractiveMediaAdsPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.server.VideoPlatformServer;

/**
 * Does the Flutter engine's part for the plugins, and no more: hosts them in a
 * FlutterFragmentActivity, delivers what Dart would send, as listed in the file of -Dcalls, and
 * prints every reply, every call or event the plugins send to Dart, and every error. A calls line is
 * a method call, a platform view to create, a message on a BasicMessageChannel or a wait (README,
 * "The start"). With -Dpng=FILE it writes a picture of the activity's window at the end. Relative
 * paths are taken from the project's root. It binds the app's services as a device does, and draws
 * in Robolectric's native graphics mode, in which views draw as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestServer.BoundServices.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlutterHostExample {
    private static final StandardMethodCodec METHODS = StandardMethodCodec.INSTANCE;
    private int logsShown;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        // Without -Dcalls the test is skipped, so ordinary test runs pass over it.
        Assume.assumeTrue("no -Dcalls file given", calls != null);
        VideoPlatformServer.start();
        actAsDevice(RuntimeEnvironment.getApplication());

        // The app's manifest starts WorkManager when the app starts (androidx.startup's provider);
        // Robolectric starts no providers, so the host starts it as Android would.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // The app's theme for the activity, as its manifest gives it.
        ActivityController<FlutterFragmentActivity> controller = Robolectric.buildActivity(FlutterFragmentActivity.class);
        // The theme is set before setup() creates the activity's views.
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        FlutterFragmentActivity activity = controller.setup().get();
        FrameLayout flutterView = new FrameLayout(activity);
        activity.setContentView(flutterView);
        LocalMessenger engine = new LocalMessenger();
        // Everything the plugins send to Dart passes through here, is printed, and then goes on to
        // the engine.
        BinaryMessenger toDart = new BinaryMessenger() {
            @Override
            public void send(String channel, ByteBuffer message, BinaryReply callback) {
                // The message's position is at the end of what was written, so it is read through
                // sent().
                print("to Dart on " + channel + ": " + show(sent(message)));
                engine.send(channel, message, callback);
            }

            @Override
            public void setMessageHandler(String channel, BinaryMessageHandler handler) {
                engine.setMessageHandler(channel, handler);
            }
        };
        PlatformViewRegistry views = new PlatformViewRegistry();
        FlutterPlugin.FlutterPluginBinding binding =
                new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), toDart, views);
        // The app's plugins, as its plugin registrant attaches them.
        InteractiveMediaAdsPlugin ima = new InteractiveMediaAdsPlugin();
        // Each plugin is attached on its own: one that throws is printed, and the other still
        // attaches.
        for (FlutterPlugin plugin : new FlutterPlugin[] {new RalroniaFlutterPlugin(), ima}) {
            try {
                plugin.onAttachedToEngine(binding);
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
                }
            } catch (RuntimeException e) {
                print("error registering plugin " + plugin.getClass().getName() + ": " + Log.getStackTraceString(e));
            }
        }

        // Dart's end of the messenger: each line is sent from it, as Dart would send it.
        LocalMessenger dart = engine.getPeer();
        for (String line : Files.readAllLines(file(calls).toPath())) {
            // A message line keeps its JSON whole as the third part. Other lines split into at
            // most four parts, so "call ch m {"a": 1}" gives call, ch, m and {"a": 1}. JSON with
            // spaces must therefore come last.
            String[] p = line.trim().split("\\s+", line.trim().startsWith("message") ? 3 : 4);
            // A blank line trims to one empty part; it is skipped, as are lines starting with #.
            if (p[0].isEmpty() || p[0].startsWith("#")) {
                continue;
            }
            print("> " + line.trim());
            try {
                switch (p[0]) {
                    case "call":
                        String method = p[2];
                        dart.send(p[1], METHODS.encodeMethodCall(new MethodCall(method, json(p, 3))),
                                reply -> print("reply to " + method + ": " + showReply(reply)));
                        break;
                    case "view":
                        Object params = json(p, 3);
                        // p[1] is the view type and p[2] the view id. The creation params go as
                        // the standard codec's bytes, read from the start.
                        View view = views.createView(activity, p[1], Integer.parseInt(p[2]), params == null
                                ? null : bytes(sent(StandardMessageCodec.INSTANCE.encodeMessage(params)))).getView();
                        flutterView.addView(view, new FrameLayout.LayoutParams(-1, -1));
                        // Lays the view out in its window before its surfaces are created.
                        runLooper(0);
                        createSurfaces(view);
                        break;
                    case "message":
                        dart.send(p[1], PluginHost.PIGEON.encodeMessage(json(p, 2)),
                                reply -> print("reply on " + p[1] + ": " + (reply == null ? null : show(reply))));
                        break;
                    case "adsrequest":
                        AdsRequest request = ImaSdkFactory.getInstance().createAdsRequest();
                        request.setAdTagUrl(p[1]);
                        // The printed identifier is what later lines pass as {"instance": N}.
                        print("ads request: instance " + ima.getRegistrar().getInstanceManager().addHostCreatedInstance(request));
                        break;
                    case "wait":
                        runLooper(Long.parseLong(p[1]));
                        break;
                    default:
                        print("error: unknown line");
                }
                // Due work runs after every line, whatever the line was.
                runLooper(0);
            } catch (Exception e) {
                print("error: " + Log.getStackTraceString(e));
            }
        }

        String png = System.getProperty("png");
        if (png != null) {
            View window = activity.getWindow().getDecorView();
            // createBitmap throws on a width or height of 0, so the window must have been laid
            // out.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            file(png).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file(png))) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            print("wrote " + file(png));
        }
    }

    /** What a device has and Robolectric lacks: an H.264 and an AAC decoder, and a validated network. */
    static void actAsDevice(Context context) {
        OfflineTestSupport.setNetwork(true);
        TestServer.addDecoders();
    }

    /** Gives each SurfaceView in the view its surface, as the device's window does once it is shown. */
    static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Runs what is due on the main looper, and keeps running it in step with the clock for ms. */
    private void runLooper(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The loop runs at least once, so runLooper(0) still runs what is due.
        do {
            try {
                // 10 ms of looper time and 10 ms of sleep per pass keep the looper's clock in step
                // with the wall clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                // Starts the services asked for during the pass.
                TestServer.startServices(RuntimeEnvironment.getApplication());
            } catch (RuntimeException e) {
                print("error: " + Log.getStackTraceString(e));
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            // logsShown lasts across calls, so each log is printed once.
            for (; logsShown < logs.size(); logsShown++) {
                ShadowLog.LogItem log = logs.get(logsShown);
                // Only errors and asserts are printed.
                if (log.type >= Log.ERROR) {
                    print("error logged by " + log.tag + ": " + log.msg
                            + (log.throwable == null ? "" : "\n" + Log.getStackTraceString(log.throwable)));
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private static String showReply(ByteBuffer reply) {
        if (reply == null) {
            // A null reply is how Flutter reports a method that no handler implements.
            return "not implemented";
        }
        try {
            // An error envelope throws FlutterException rather than returning a value.
            return String.valueOf(METHODS.decodeEnvelope(reply));
        } catch (FlutterException e) {
            return "error " + e.code + ": " + e.getMessage() + " " + e.details;
        }
    }

    /** A call, an event (a success envelope) or a plain message, as the bytes show. */
    private static String show(ByteBuffer message) {
        if (message == null) {
            return "null";
        }
        try {
            // Each attempt reads a duplicate, leaving the caller's position unchanged. The message
            // is read as a call, then as an event, then as a Pigeon message.
            MethodCall call = METHODS.decodeMethodCall(message.duplicate());
            return call.method + " " + call.arguments;
        } catch (RuntimeException notACall) {
            try {
                return "event " + METHODS.decodeEnvelope(message.duplicate());
            } catch (RuntimeException notAnEvent) {
                return String.valueOf(PluginHost.PIGEON.decodeMessage(message.duplicate()));
            }
        }
    }

    /** The bytes of a message as sent (before its position), to read from the start. */
    static ByteBuffer sent(ByteBuffer message) {
        // flip sets the limit to the written position and the position to 0, so 12 written bytes
        // read as bytes 0 to 11. The cast keeps this compiling where flip returns Buffer.
        return message == null ? null : (ByteBuffer) message.duplicate().flip();
    }

    static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        // Consumes the buffer: its position ends at its limit.
        buffer.get(bytes);
        return bytes;
    }

    private static Object json(String[] parts, int index) throws Exception {
        // A missing part gives null, so a line may leave its arguments out.
        return parts.length > index ? java(new JSONTokener(parts[index]).nextValue()) : null;
    }

    /**
     * JSON as the standard codec carries it: maps, lists, strings, numbers, booleans and null;
     * {"instance": N} is the host object with identifier N.
     */
    private static Object java(Object value) throws Exception {
        // Only an object whose single key is "instance" becomes a host object reference; with more
        // keys it stays a map.
        if (value instanceof JSONObject && ((JSONObject) value).length() == 1 && ((JSONObject) value).has("instance")) {
            return new PluginHost.Instance(((JSONObject) value).getLong("instance"));
        }
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            // HashMap does not keep the key order.
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, java(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(java(((JSONArray) value).get(i)));
            }
            return list;
        }
        // JSON null becomes Java null.
        return value == JSONObject.NULL ? null : value;
    }

    private static File file(String path) {
        File file = new File(path);
        // Relative paths start at the parent of the working directory, which is taken as the
        // project's root.
        return file.isAbsolute() ? file : new File(new File(System.getProperty("user.dir")).getParentFile(), path);
    }

    private static void print(String text) {
        System.out.println(text);
    }
}
