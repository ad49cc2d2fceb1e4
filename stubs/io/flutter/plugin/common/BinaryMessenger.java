/*
 * Stand-in for the Flutter engine, which no registry here serves: only what the plugin calls.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Joins each channel's platform end to its Dart end. The Dart end is played by the caller: it
 * calls a channel with call, and its handler receives what the plugin invokes.
 */
public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new ConcurrentHashMap<>();
    private final MethodChannel.MethodCallHandler dartHandler;

    public BinaryMessenger(MethodChannel.MethodCallHandler dartHandler) {
        this.dartHandler = dartHandler;
    }

    /** Dart calls the platform end of a channel; false when nothing takes the channel's calls */
    public boolean call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
        return true;
    }

    void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            platformHandlers.put(channel, handler);
        }
    }

    void sendToDart(String channel, MethodCall call) {
        dartHandler.onMethodCall(call, null);
    }
}
