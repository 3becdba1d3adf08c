package io.flutter.embedding.android;

import android.app.Activity;

/**
 * Stand-in for the Flutter engine's host activity: the Flutter engine is not part of this build,
 * so this is a plain Activity that lets the Flutter side's MainActivity start.
 */
public class FlutterActivity extends Activity {
}
