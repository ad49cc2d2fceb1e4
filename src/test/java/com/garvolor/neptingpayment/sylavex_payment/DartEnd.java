/*
 * Starts a PaymentTerminal on a free loopback port, attaches the plugin to a messenger whose
 * handler plays the Flutter side, and gives the plugin a Robolectric activity. Tests reach the
 * plugin through call, which blocks by pumping the main looper until the reply lands. Calls that
 * the plugin makes toward Dart arrive in the handler and are recorded in uiRequests. A QUESTION is
 * answered by calling back into the plugin from inside that handler. Each instance owns its own
 * terminal, so login state and counters are never shared between instances.
 */
package com.garvolor.neptingpayment.sylavex_payment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sylavex.terminal.PaymentTerminal;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the engine's part, and plays the Dart app: it calls the plugin on channel sylavex_payment,
 * and answers each QUESTION with the label at questionAnswer, or aborts when that is -1.
 */
class DartEnd {

    /**
     * Host prefix; tests append terminalPort to it to build the ipAddress given to login.
     */
    static final String TERMINAL = "127.0.0.1:";

    /**
     * A copy-on-write list lets a test read it while the handler adds entries from another thread,
     * as postUIRequestResult does when it polls the size.
     */
    final List<JSONObject> uiRequests = new CopyOnWriteArrayList<>();
    final SylavexPaymentPlugin plugin = new SylavexPaymentPlugin();
    /**
     * A fully set-up FlutterActivity from Robolectric, which the plugin receives as its activity.
     */
    final Activity activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
    final int terminalPort;
    int questionAnswer = 0;
    /**
     * Each call arrives with a JSON string as its arguments. Every call is recorded, but only a
     * QUESTION is answered; other action types get no reply from here.
     */
    private final BinaryMessenger messenger = new BinaryMessenger((call, result) -> {
        try {
            JSONObject request = new JSONObject((String) call.arguments);
            uiRequests.add(request);
            if (request.getString("actionType").equals("QUESTION")) {
                if (questionAnswer < 0) {
                    // Both branches await the plugin's reply, so the main looper is pumped again
                    // while this handler is still running.
                    call("abort", null, true);
                } else {
                    // An index past the end of labelList makes getString throw a JSONException,
                    // which surfaces below as an AssertionError.
                    call("postUIRequestResult", Map.of("result",
                            request.getJSONArray("labelList").getString(questionAnswer)), true);
                }
            }
        } catch (JSONException e) {
            // Rethrown unchecked so the lambda compiles and malformed JSON fails the test.
            throw new AssertionError(e);
        }
    });

    DartEnd() throws IOException {
        // start(0) binds any free loopback port and returns the port it got.
        terminalPort = new PaymentTerminal().start(0);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
        plugin.onAttachedToActivity(() -> activity);
    }

    /**
     * The URL and the EUR currency (fraction 2, numerical code 978) are fixed; only merchantId and
     * ipAddress vary. The cast expects a map, so an error or notImplemented reply, which call
     * turns into a String, throws ClassCastException.
     */
    Map<String, Object> login(String merchantId, String ipAddress) {
        return (Map<String, Object>) call("login", Map.of("sylavexUrl", "https://pay.example",
                "merchantId", merchantId, "ipAddress", ipAddress, "terminalType", 1, "alphaCode", "EUR",
                "fraction", 2, "numericalCode", 978), true);
    }

    JSONObject transaction(String type, int amount, boolean forceCall) throws JSONException {
        Map<String, Object> arguments = new HashMap<>(Map.of("type", type, "amount", amount,
                "forceCall", forceCall, "merchantTransactionId", "T" + amount, "cashierId", "C7", "adviceId", ""));
        return new JSONObject((String) call("startTransaction", arguments, true));
    }

    /** Calls the plugin; when a reply is awaited, runs the main looper until it comes */
    Object call(String method, Map<String, Object> arguments, boolean awaitReply) {
        // The one-slot array and the latch let the anonymous Result hand its value back to this
        // method, whichever thread replies.
        Object[] reply = new Object[1];
        CountDownLatch replied = new CountDownLatch(1);
        messenger.call("sylavex_payment", method, arguments == null ? null : new HashMap<>(arguments),
                new MethodChannel.Result() {
                    public void success(Object result) {
                        reply[0] = result;
                        replied.countDown();
                    }

                    public void error(String code, String message, Object details) {
                        // Errors and notImplemented are turned into plain-string successes, so
                        // tests compare strings such as notImplemented instead of handling a
                        // failure path.
                        success("error " + code + ": " + message);
                    }

                    public void notImplemented() {
                        success("notImplemented");
                    }
                });
        try {
            // Waits 20 ms at a time on the latch and idles the main looper between waits, so
            // replies posted to the main thread are delivered. It gives up after 30 s. When
            // awaitReply is false the loop never runs, and the result is null unless the reply
            // came synchronously.
            for (long end = System.currentTimeMillis() + 30000; awaitReply && !replied.await(20, TimeUnit.MILLISECONDS); ) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("No reply to " + method);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return reply[0];
    }
}
