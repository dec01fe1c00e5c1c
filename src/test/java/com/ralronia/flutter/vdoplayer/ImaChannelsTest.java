/*
 * Exercises the interactive media ads plugin's Pigeon channels through PluginHost, with the test
 * sending and reading what Dart would. Each test gets a fresh host in setUp, which is closed in
 * tearDown. The single test waits for the loader's announcement and registers a host-made ads
 * request. It then asks the loader to request ads, drives the announced manager by its instance
 * id, and checks that an unregistered instance yields an error reply.
 */
package com.ralronia.flutter.vdoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The IMA plugin's Pigeon channels, attached as a registrant attaches it, with the test as Dart. */
@RunWith(RobolectricTestRunner.class)
public class ImaChannelsTest {
    /**
     * Prefix shared by every channel name; the class and method are appended, as in
     * AdsLoader.requestAds.
     */
    private static final String API = "dev.flutter.pigeon.interactive_media_ads.";

    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void adsRequestedOnTheHostsLoaderAreAnnouncedAndTheirManagerDriven() {
        host.idleUntil(() -> !host.messagesTo(API + "AdsLoader.pigeon_newInstance").isEmpty());
        // The loader's instance id is the first element of the first pigeon_newInstance message
        // sent to Dart.
        PluginHost.Instance loader = new PluginHost.Instance(
                (Long) ((List<?>) host.messagesTo(API + "AdsLoader.pigeon_newInstance").get(0)).get(0));
        // The IMA API that makes a request is not among the recovered files: the host makes it.
        AdsRequest request = ImaSdkFactory.getInstance().createAdsRequest();
        request.setAdTagUrl("https://ads.example/ad-tag");
        // addHostCreatedInstance registers the request in the plugin's instance manager and
        // returns the id by which Dart refers to it.
        PluginHost.Instance requestInstance = new PluginHost.Instance(host.ima.getRegistrar().getInstanceManager().addHostCreatedInstance(request));

        // A void Pigeon method replies with a one-element list holding null.
        assertEquals(Collections.singletonList(null), host.message(API + "AdsLoader.requestAds", Arrays.asList(loader, requestInstance)));
        host.idleUntil(() -> !host.messagesTo(API + "AdsManagerLoadedEvent.pigeon_newInstance").isEmpty());
        List<?> manager = (List<?>) host.messagesTo(API + "AdsManager.pigeon_newInstance").get(0);
        assertEquals(List.of(0.0), manager.get(1));
        List<?> event = (List<?>) host.messagesTo(API + "AdsManagerLoadedEvent.pigeon_newInstance").get(0);
        PluginHost.Instance managerInstance = new PluginHost.Instance((Long) manager.get(0));
        assertEquals(managerInstance, event.get(1));

        assertEquals(Collections.singletonList(null), host.message(API + "AdsManager.start", List.of(managerInstance)));
        assertEquals(Collections.singletonList(null), host.message(API + "AdsManager.skip", List.of(managerInstance)));
        // Reads the manager object behind the announced id to check its state on the host side.
        AdsManager adsManager = host.ima.getRegistrar().getInstanceManager().getInstance(managerInstance.id);
        assertEquals(List.of(), adsManager.getAdCuePoints());

        // Instance 99 was never registered, so the call fails; the error reply is a three-element
        // list whose first element is the exception's class name.
        List<?> error = (List<?>) host.message(API + "AdsManager.pause", List.of(new PluginHost.Instance(99)));
        assertEquals("NullPointerException", error.get(0));
        assertTrue(error.toString(), error.size() == 3);
    }
}
