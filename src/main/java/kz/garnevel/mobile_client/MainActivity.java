package kz.garnevel.mobile_client;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Has no members of its own; all behaviour is inherited from FlutterActivity.
 */
public final class MainActivity extends FlutterActivity {

}
