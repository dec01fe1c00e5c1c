/*
 * Supplies the Cast framework options: a media notification with three actions, an image picker,
 * and the expanded-controls activity, which serves both as the notification's target and as the
 * expanded controller. The launch options mark the sender as compatible with Android receivers.
 * getAdditionalSessionProviders adds no session providers.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.Arrays;
import java.util.List;

public class VdoCastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(Arrays.asList(
                        MediaIntentReceiver.ACTION_SKIP_NEXT,
                        MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                        MediaIntentReceiver.ACTION_STOP_CASTING),
                        new int[]{1, 2})
                .setTargetActivityClassName(CustomExpandedControlsActivity.class.getName())
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setImagePicker(new CastImagePicker())
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(CustomExpandedControlsActivity.class.getName())
                .build();
        // Enabling Android receiver compatibility lets sessions launch on Android-based receivers
        // as well.
        LaunchOptions launchOptions = new LaunchOptions.Builder().setAndroidReceiverCompatible(true).build();
        return new CastOptions.Builder()
                .setLaunchOptions(launchOptions)
                .setReceiverApplicationId("CAST_RECEIVER_APP_ID")
                .setCastMediaOptions(mediaOptions).build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null adds no session providers beyond the default Cast one.
        return null;
    }

    public static class CastImagePicker extends ImagePicker {
        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints imageHints) {
            int imageType = imageHints.getType();
            // With no metadata or no images the result is null. A single image is returned for
            // every hint type. With two or more images, the route-controller dialog background
            // gets index 0 and every other type gets index 1; for example, three images requested
            // for a notification return images.get(1).
            if (mediaMetadata != null && mediaMetadata.hasImages()) {
                List<WebImage> images = mediaMetadata.getImages();
                if (images.size() == 1) {
                    // Only 1 image, return the found image for all cases
                    return images.get(0);
                }
                if (imageType == ImagePicker.IMAGE_TYPE_MEDIA_ROUTE_CONTROLLER_DIALOG_BACKGROUND) {
                    return images.get(0);
                } else {
                    return images.get(1);
                }
            }
            return null;
        }
    }
}
