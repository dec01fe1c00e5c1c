package com.ralronia.flutter.vdoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ralronia.aegis.R;
import com.ralronia.aegis.TestServer;
import com.ralronia.aegis.core.playback.PlayerSession;
import com.ralronia.aegis.offline.OfflineTestSupport;

import dev.flutter.packages.interactive_media_ads.InteractiveMediaAdsPlugin;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.LocalMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the engine's part for the plugins in a test, with the test as Dart: attaches them to a
 * FlutterFragmentActivity, sends Dart's calls and messages, and keeps what the plugins send to Dart.
 */
final class PluginHost {
    static final StandardMethodCodec METHODS = StandardMethodCodec.INSTANCE;
    /** Pigeon's codec as Dart reads and writes it: a host object (type 128) is an {@link Instance}. */
    static final StandardMessageCodec PIGEON = new StandardMessageCodec() {
        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            // The id after the tag may decode as an Integer or a Long depending on its size, so it
            // is read through Number.
            return type == (byte) 128 ? new Instance(((Number) readValue(buffer)).longValue()) : super.readValueOfType(type, buffer);
        }

        @Override
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            if (value instanceof Instance) {
                // Tag 128 is written and then the id, the mirror of the read above, so a
                // test-built Instance reaches the host as a reference.
                stream.write(128);
                writeValue(stream, ((Instance) value).id);
            } else {
                super.writeValue(stream, value);
            }
        }
    };

    final Application context = RuntimeEnvironment.getApplication();
    final FlutterFragmentActivity activity;
    final FrameLayout flutterView;
    final RalroniaFlutterPlugin plugin = new RalroniaFlutterPlugin();
    final InteractiveMediaAdsPlugin ima = new InteractiveMediaAdsPlugin();
    private final LocalMessenger engine = new LocalMessenger();
    /**
     * The two messengers are peers: what dart sends reaches handlers set on engine, and the
     * replies come back to it.
     */
    private final LocalMessenger dart = engine.getPeer();
    private final PlatformViewRegistry views = new PlatformViewRegistry();
    /** The channel and bytes of each message the plugins sent to Dart, in order. */
    private final List<Object[]> sent = new ArrayList<>();
    private final List<PlatformView> platformViews = new ArrayList<>();

    PluginHost() throws Exception {
        TestServer.start();
        FlutterHostExample.actAsDevice(context);
        TestServer.startWorkManager(context);
        ActivityController<FlutterFragmentActivity> controller = Robolectric.buildActivity(FlutterFragmentActivity.class);
        // The theme must be set before setup() runs onCreate, so the views built there use it.
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        activity = controller.setup().get();
        flutterView = new FrameLayout(activity);
        activity.setContentView(flutterView);
        // Every message from the plugins is recorded here before it goes on to Dart's side.
        BinaryMessenger toDart = new BinaryMessenger() {
            @Override
            public void send(String channel, ByteBuffer message, BinaryReply callback) {
                // The encoder leaves the buffer's position at its end. Flipping a duplicate keeps
                // a copy readable from 0 without moving the buffer passed on.
                sent.add(new Object[] {channel, message == null ? null : message.duplicate().flip()});
                engine.send(channel, message, callback);
            }

            @Override
            public void setMessageHandler(String channel, BinaryMessageHandler handler) {
                engine.setMessageHandler(channel, handler);
            }
        };
        // Both plugins share one binding, so their channels and platform views go through this
        // recording messenger and registry.
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(context, toDart, views);
        plugin.onAttachedToEngine(binding);
        plugin.onAttachedToActivity(() -> activity);
        ima.onAttachedToEngine(binding);
    }

    /**
     * Dart's method call; its reply (a result, "error <code>" or "notImplemented") lands in reply[0],
     * and reply[1] is true once it came.
     */
    Object[] call(String channel, String method, Object arguments) {
        // reply[1] is set only after reply[0], so it marks an answer even when the answer itself
        // is null.
        Object[] reply = new Object[2];
        dart.send(channel, METHODS.encodeMethodCall(new MethodCall(method, arguments)), bytes -> {
            try {
                // Null bytes are how a channel says no handler took the method.
                reply[0] = bytes == null ? "notImplemented" : METHODS.decodeEnvelope(bytes);
            } catch (RuntimeException e) {
                // decodeEnvelope throws FlutterException for an error envelope; its text becomes
                // "error io.flutter.plugin.common.FlutterException: <message>".
                reply[0] = "error " + e;
            }
            reply[1] = true;
        });
        return reply;
    }

    /** Dart's method call, waited for until it is answered. */
    Object callAndWait(String channel, String method, Object arguments) {
        Object[] reply = call(channel, method, arguments);
        idleUntil(() -> reply[1] != null);
        return reply[0];
    }

    /** Runs the main looper, and the services that the app starts, until the condition holds. */
    void idleUntil(BooleanSupplier condition) {
        TestServer.idleUntil(() -> {
            // Services are started on every pass, so ones the app asks for while waiting also run.
            TestServer.startServices(context);
            return condition.getAsBoolean();
        });
    }

    /** Dart's Pigeon message; its reply is returned once it comes. */
    Object message(String channel, Object message) {
        Object[] reply = new Object[1];
        // A Pigeon reply is always a list, so a non-null value marks its arrival.
        dart.send(channel, PIGEON.encodeMessage(message), bytes -> reply[0] = PIGEON.decodeMessage(bytes));
        idleUntil(() -> reply[0] != null);
        return reply[0];
    }

    /** The method calls (or events, as "event" calls) the plugins sent to Dart on the channel. */
    List<MethodCall> callsTo(String channel) {
        List<MethodCall> calls = new ArrayList<>();
        // A copy is walked because the plugins may add messages meanwhile.
        for (Object[] message : new ArrayList<>(sent)) {
            if (channel.equals(message[0])) {
                // Each read decodes a duplicate, so the stored buffer stays at position 0 for
                // later reads.
                ByteBuffer bytes = ((ByteBuffer) message[1]).duplicate();
                try {
                    calls.add(METHODS.decodeMethodCall(bytes));
                } catch (RuntimeException notACall) {
                    calls.add(new MethodCall("event", METHODS.decodeEnvelope(((ByteBuffer) message[1]).duplicate())));
                }
            }
        }
        return calls;
    }

    /** The arguments of the first call of the method sent on the channel, once it is sent. */
    Object awaitCall(String channel, String method) {
        idleUntil(() -> callsTo(channel).stream().anyMatch(c -> c.method.equals(method)));
        // Only the first such call counts; later repeats are ignored.
        return callsTo(channel).stream().filter(c -> c.method.equals(method)).findFirst().get().arguments;
    }

    /** The Pigeon messages the plugins sent to Dart on the channel. */
    List<Object> messagesTo(String channel) {
        List<Object> messages = new ArrayList<>();
        for (Object[] message : new ArrayList<>(sent)) {
            if (channel.equals(message[0])) {
                messages.add(PIGEON.decodeMessage(((ByteBuffer) message[1]).duplicate()));
            }
        }
        return messages;
    }

    /** A platform view as Dart creates it, added to the Flutter view. */
    View createView(String type, int id, Map<String, Object> params) {
        PlatformView platformView = views.createView(activity, type, id, params == null
                ? null : FlutterHostExample.bytes(FlutterHostExample.sent(StandardMessageCodec.INSTANCE.encodeMessage(params))));
        platformViews.add(platformView);
        View view = platformView.getView();
        // -1 is MATCH_PARENT for both width and height.
        flutterView.addView(view, new FrameLayout.LayoutParams(-1, -1));
        // Idling lets the attach callbacks run before the surfaces are made.
        shadowOf(Looper.getMainLooper()).idle();
        FlutterHostExample.createSurfaces(view);
        return view;
    }

    /**
     * Disposes the views as the engine does when Dart drops them, and ends the SDK's player session
     * and download singletons, which would keep this test's application and files.
     */
    void close() throws Exception {
        for (PlatformView view : platformViews) {
            view.dispose();
        }
        PlayerSession session = PlayerSession.instance;
        // The ids are copied, so destroying sessions cannot disturb the loop.
        for (String id : session == null ? new ArrayList<String>() : new ArrayList<>(session.ids)) {
            PlayerSession.destroy(context, id);
        }
        // Work posted by the disposals runs before the services stop.
        shadowOf(Looper.getMainLooper()).idle();
        TestServer.stopServices();
        OfflineTestSupport.reset();
    }

    /** A host object as Dart names it in a Pigeon message. */
    static final class Instance {
        final long id;

        Instance(long id) {
            this.id = id;
        }

        /**
         * Equality by id lets assertEquals match a decoded reference with one the test built.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Instance && ((Instance) other).id == id;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(id);
        }

        @Override
        public String toString() {
            return "instance " + id;
        }
    }
}
