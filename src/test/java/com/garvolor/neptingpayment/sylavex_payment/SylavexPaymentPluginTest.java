/*
 * Exercises the plugin end to end through DartEnd, which plays the Flutter side, against a
 * PaymentTerminal on loopback. Each test builds its own DartEnd, so the terminal's login state and
 * counters start fresh. Login and information calls reply with maps that hold success and data.
 * Transactions reply with JSON strings. startUIRequest and logoff reply with null. Failures that
 * DartEnd converts come back as plain strings.
 */
package com.garvolor.neptingpayment.sylavex_payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SylavexPaymentPluginTest {

    /**
     * The expected login reply: a success flag plus an empty data map.
     */
    private static final Map<String, Object> SUCCESS = Map.of("success", true, "data", Map.of());
    private static final Map<String, Object> FAILURE = Map.of("success", false, "data", Map.of());

    @Test
    public void login() throws Exception {
        DartEnd dart = new DartEnd();
        // The terminal rejects an empty merchantId, so this login gives FAILURE.
        assertEquals(FAILURE, dart.login("", DartEnd.TERMINAL + dart.terminalPort));
        int freePort;
        // Binding port 0 and closing the socket yields a port that was just free, so a login aimed
        // there cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        assertEquals(FAILURE, dart.login("M1", DartEnd.TERMINAL + freePort));
        // A failed login does not spoil the plugin; the same DartEnd logs in afterwards.
        assertEquals(SUCCESS, dart.login("M1", DartEnd.TERMINAL + dart.terminalPort));
    }

    @Test
    public void getVersion() throws Exception {
        assertEquals("1.0.0", new DartEnd().call("getVersion", null, true));
    }

    @Test
    public void terminalInformation() throws Exception {
        // Set before DartEnd is built, and the value comes back below as serialNumber.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "serial-7");
        DartEnd dart = new DartEnd();
        // Before any login this call fails.
        assertEquals(FAILURE, dart.call("terminalInformation", null, true));
        dart.login("M1", DartEnd.TERMINAL + dart.terminalPort);
        Map<String, Object> reply = (Map<String, Object>) dart.call("terminalInformation", null, true);
        Map<String, Object> data = (Map<String, Object>) reply.get("data");
        assertEquals(true, reply.get("success"));
        assertEquals("Android", data.get("model"));
        assertEquals("serial-7", data.get("serialNumber"));
        // No transaction has run yet, so the terminal's local count is 0.
        assertEquals(0, data.get("offlineTransactionsCount"));
    }

    @Test
    public void startTransaction() throws Exception {
        DartEnd dart = new DartEnd();
        dart.login("M1", DartEnd.TERMINAL + dart.terminalPort);
        // questionAnswer is still 0, so the QUESTION gets YES and the debit succeeds. It is this
        // terminal's first authorization, which makes the code 000001.
        JSONObject reply = dart.transaction("DEBIT", 1250, false);
        assertEquals("SUCCESS", reply.getString("globalStatus"));
        assertEquals(1250, reply.getLong("amount"));
        assertEquals("000001", reply.getString("authorizationCode"));
        // The terminal first shows a MESSAGE and then asks a QUESTION labelled YES and NO, in that
        // order.
        assertEquals("MESSAGE", dart.uiRequests.get(0).getString("actionType"));
        assertEquals("QUESTION", dart.uiRequests.get(1).getString("actionType"));
        assertEquals("[\"YES\",\"NO\"]", dart.uiRequests.get(1).getJSONArray("labelList").toString());

        // Index 1 picks NO, which the terminal reports as a refusal.
        dart.questionAnswer = 1;
        reply = dart.transaction("DEBIT", 1250, false);
        assertEquals("FAILURE", reply.getString("globalStatus"));
        assertEquals("Refused by customer", reply.getJSONArray("extendedResultList").getString(0));
        // Rejected before any UI request, because DartEnd always sends an empty adviceId.
        reply = dart.transaction("ADVICE_DEBIT", 1250, false);
        assertEquals("FAILURE", reply.getString("globalStatus"));
        assertEquals("AdviceId missing", reply.getJSONArray("extendedResultList").getString(0));
    }

    @Test
    public void abort() throws Exception {
        DartEnd dart = new DartEnd();
        dart.login("M1", DartEnd.TERMINAL + dart.terminalPort);
        // A negative answer makes DartEnd send abort instead of a label, so the transaction ends
        // as Aborted.
        dart.questionAnswer = -1;
        JSONObject reply = dart.transaction("DEBIT", 500, false);
        assertEquals("FAILURE", reply.getString("globalStatus"));
        assertEquals("Aborted", reply.getJSONArray("extendedResultList").getString(0));
    }

    @Test
    public void fetchOfflineTransactionList() throws Exception {
        DartEnd dart = new DartEnd();
        dart.login("M1", DartEnd.TERMINAL + dart.terminalPort);
        dart.transaction("DEBIT", 100, false);
        dart.transaction("DEBIT", 200, true);
        assertEquals(Map.of("success", true, "data", Map.of("offlineTransactionsCount", 1)),
                dart.call("fetchOfflineTransactionList", null, true));
    }

    @Test
    public void startUIRequest() throws Exception {
        // Captures System.out to see the terminal's print of the displayed message. The finally
        // block restores it even when an assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            DartEnd dart = new DartEnd();
            dart.login("M1", DartEnd.TERMINAL + dart.terminalPort);
            assertEquals(null, dart.call("startUIRequest", Map.of("actionType", "MESSAGE", "message", "Welcome"), true));
            // The print happens on the terminal's own thread, so the test polls for it for up to
            // 100 × 50 ms = 5 s.
            for (int i = 0; i < 100 && !printed.toString().contains("Terminal display: Welcome"); i++) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Terminal display: Welcome"));
    }

    @Test
    public void postUIRequestResult() throws Exception {
        DartEnd dart = new DartEnd();
        // A QUESTION posted straight to the plugin, with no terminal involved.
        UIRequest question = new UIRequest(ActionType.QUESTION, "Confirm?");
        question.labelList = List.of("YES", "NO");
        long start = System.currentTimeMillis();
        // On the main thread Dart answers before the plugin waits for it
        assertEquals("YES", dart.plugin.postUIRequest(question));
        // The elapsed-time bound shows that the answer arrived without waiting out a timeout.
        assertTrue(System.currentTimeMillis() - start < 10000);

        UIRequest keys = new UIRequest(ActionType.KEYS_ENTRY, "Code?");
        // The 20 s timeout leaves time for the answer that is posted below.
        keys.timeoutMs = 20000;
        // postUIRequest blocks until it is answered, so it runs on its own thread while this
        // thread pumps the main looper.
        FutureTask<String> entry = new FutureTask<>(() -> dart.plugin.postUIRequest(keys));
        new Thread(entry).start();
        // DartEnd does not auto-answer KEYS_ENTRY. Seeing a second request, after the earlier
        // QUESTION, means it has arrived, and only then is the result posted.
        while (dart.uiRequests.size() < 2) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        dart.call("postUIRequestResult", Map.of("result", "1234"), true);
        // The 10 s cap makes a lost answer fail the test instead of hanging it.
        assertEquals("1234", entry.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void logoff() throws Exception {
        DartEnd dart = new DartEnd();
        dart.login("M1", DartEnd.TERMINAL + dart.terminalPort);
        // logoff replies null. Afterwards the terminal refuses transactions until the next login.
        assertEquals(null, dart.call("logoff", null, true));
        assertEquals("FAILURE", dart.transaction("DEBIT", 100, false).getString("globalStatus"));
        assertEquals(SUCCESS, dart.login("M1", DartEnd.TERMINAL + dart.terminalPort));
        assertEquals("SUCCESS", dart.transaction("DEBIT", 100, false).getString("globalStatus"));
    }

    @Test
    public void unknownMethod() throws Exception {
        // An unknown method comes back through notImplemented, which DartEnd turns into this
        // string.
        assertEquals("notImplemented", new DartEnd().call("refund", null, true));
    }

    @Test
    public void followsTheActivity() throws Exception {
        DartEnd dart = new DartEnd();
        // A second activity plays the one recreated after a configuration change. The plugin's
        // activity field must then point to it.
        Activity recreated = Robolectric.buildActivity(io.flutter.embedding.android.FlutterActivity.class).setup().get();
        dart.plugin.onDetachedFromActivityForConfigChanges();
        dart.plugin.onReattachedToActivityForConfigChanges(() -> recreated);
        assertSame(recreated, dart.plugin.activity);
        dart.plugin.onDetachedFromActivity();
    }
}
