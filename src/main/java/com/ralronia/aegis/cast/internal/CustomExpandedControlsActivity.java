package com.ralronia.aegis.cast.internal;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * Full-screen controls of the media on the Cast device; opened from the Cast notification and
 * from CastConnectView.
 */
public class CustomExpandedControlsActivity extends ExpandedControllerActivity {
}
