/*
 * Loads the Cast options provider the way CastContext does, by the class name in the application's
 * manifest meta-data, and checks the CastOptions it builds. These cover the receiver id, the
 * expanded controller activity, the notification actions with their compact indices, and the
 * absence of extra session providers. The test then checks which image the picker returns for each
 * hint type when the metadata holds zero, one or two images.
 */
package com.ralronia.aegis.cast.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VdoCastOptionsProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theManifestsOptionsProviderGivesTheReceiverControllerAndNotification() throws Exception {
        // CastContext finds the provider by this meta-data of the application
        String name = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
        // The test fails here if the named class cannot be found or has no accessible no-argument
        // constructor.
        OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();

        CastOptions options = provider.getCastOptions(context);

        assertEquals("CAST_RECEIVER_APP_ID", options.getReceiverApplicationId());
        CastMediaOptions media = options.getCastMediaOptions();
        assertEquals(CustomExpandedControlsActivity.class.getName(), media.getExpandedControllerActivityClassName());
        NotificationOptions notification = media.getNotificationOptions();
        assertEquals(Arrays.asList(
                "com.google.android.gms.cast.framework.action.SKIP_NEXT",
                "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                "com.google.android.gms.cast.framework.action.STOP_CASTING"), notification.getActions());
        // These are indices into the action list above: 1 and 2 are toggle playback and stop
        // casting, the actions the compact notification shows.
        assertArrayEquals(new int[] {1, 2}, notification.getCompatActionIndices());
        // Tapping the notification opens the same activity as the expanded controller.
        assertEquals(CustomExpandedControlsActivity.class.getName(), notification.getTargetActivityClassName());
        // The provider returns null here, not an empty list.
        assertNull(provider.getAdditionalSessionProviders(context));

        // the route dialog takes the first image, every other use the second; a single image serves all
        ImagePicker picker = media.getImagePicker();
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        // With no images the picker returns null instead of failing.
        assertNull(picker.onPickImage(metadata, new ImageHints(ImagePicker.IMAGE_TYPE_NOTIFICATION_THUMBNAIL, 0, 0)));
        metadata.addImage(new WebImage(Uri.parse("https://media.videoplatform.example/v/v1/poster.png")));
        // With a single image, the expanded controller background gets that image too.
        assertEquals("https://media.videoplatform.example/v/v1/poster.png",
                picker.onPickImage(metadata, new ImageHints(ImagePicker.IMAGE_TYPE_EXPANDED_CONTROLLER_BACKGROUND, 0, 0)).getUrl().toString());
        metadata.addImage(new WebImage(Uri.parse("https://media.videoplatform.example/v/v1/poster-hq.png")));
        assertEquals("https://media.videoplatform.example/v/v1/poster.png",
                picker.onPickImage(metadata, new ImageHints(ImagePicker.IMAGE_TYPE_MEDIA_ROUTE_CONTROLLER_DIALOG_BACKGROUND, 0, 0)).getUrl().toString());
        assertEquals("https://media.videoplatform.example/v/v1/poster-hq.png",
                picker.onPickImage(metadata, new ImageHints(ImagePicker.IMAGE_TYPE_EXPANDED_CONTROLLER_BACKGROUND, 0, 0)).getUrl().toString());
    }
}
