/*
 * Stand-in for the Flutter engine, which no registry here serves: only what the plugin calls.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** What the engine hands an ActivityAware plugin: the activity it is attached to */
public interface ActivityPluginBinding {

    Activity getActivity();
}
