/*
 * Stand-in for the Flutter engine, which no registry here serves: only what the plugin calls.
 */
package io.flutter.embedding.android;

import android.app.Activity;

/** The activity that hosts the Flutter app: a plain Activity here */
public class FlutterActivity extends Activity {
}
