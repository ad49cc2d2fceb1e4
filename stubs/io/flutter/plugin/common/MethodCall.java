/*
 * Stand-in for the Flutter engine, which no registry here serves: only what the plugin calls.
 */
package io.flutter.plugin.common;

/** A call from Dart: the method's name and its arguments */
public final class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
