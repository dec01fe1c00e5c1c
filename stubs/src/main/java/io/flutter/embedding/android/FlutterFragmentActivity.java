// Stand-in for the Flutter embedding (io.flutter), which no registry serves: the host activity
// that plugins needing a FragmentActivity run in.
package io.flutter.embedding.android;

import androidx.fragment.app.FragmentActivity;

public class FlutterFragmentActivity extends FragmentActivity {
}
