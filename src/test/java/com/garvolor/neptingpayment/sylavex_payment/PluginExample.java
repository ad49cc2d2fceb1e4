package com.garvolor.neptingpayment.sylavex_payment;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the engine's part and a Dart app's calls, against the terminal stand-in on a
 * loopback port. Run by the README's start command, left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws Exception {
        DartEnd dart = new DartEnd();
        System.out.println("getVersion -> " + dart.call("getVersion", null, true));
        System.out.println("login -> " + dart.login("M1", DartEnd.TERMINAL + dart.terminalPort));
        System.out.println("terminalInformation -> " + dart.call("terminalInformation", null, true));
        System.out.println("startTransaction -> " + dart.transaction("DEBIT", 1250, false));
        System.out.println("UI requests shown -> " + dart.uiRequests);
        System.out.println("fetchOfflineTransactionList -> " + dart.call("fetchOfflineTransactionList", null, true));
        System.out.println("startUIRequest -> "
                + dart.call("startUIRequest", Map.of("actionType", "MESSAGE", "message", "Thank you"), true));
        System.out.println("logoff -> " + dart.call("logoff", null, true));
        Thread.sleep(500);
    }
}
