/*
 * Drives NepLibrary's message calls against a PaymentTerminal over loopback TCP. The sequence is:
 * create a handle, set fields, send, receive into the same handle, read fields, then free the
 * handle. It also pins the error values: -1 for bad handles or unsendable messages, null for
 * absent fields, and 0 or less for links that cannot open.
 */
package com.sylavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylavex.terminal.PaymentTerminal;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NepLibraryTest {

    private final NepLibrary library = new NepLibrary();

    @After
    public void close() {
        library.closeNepLib();
    }

    /** A LOGIN through the library's calls; returns the reply's handle */
    static long login(NepLibrary library, String merchantId) {
        // Sets the three fields that the terminal's LOGIN checks. The reply is read into the same
        // handle, with a wait of 5, in seconds as reportsItsErrors shows.
        long hMessage = library.createMessage();
        assertEquals(1, library.setField(hMessage, "MessageType", "LOGIN"));
        library.setField(hMessage, "MerchantId", merchantId);
        library.setField(hMessage, "ServerUrl", "https://first.example");
        assertEquals(1, library.sendMessage(hMessage));
        assertEquals(1, library.receiveMessage(hMessage, 5));
        return hMessage;
    }

    @Test
    public void exchangesOverTcp() throws IOException {
        int port = new PaymentTerminal().start(0);
        assertEquals(1, library.initNepLib("127.0.0.1:" + port));
        // An empty merchant id, so the terminal answers FAILURE with MerchantId missing.
        long hMessage = login(library, "");
        assertEquals("FAILURE", library.getField(hMessage, "GlobalStatus"));
        assertEquals("MerchantId missing", library.getRepeatableField(hMessage, "ExtendedResult", 0));
        assertEquals(1, library.freeMessage(hMessage));
        hMessage = login(library, "M1");
        assertEquals("SUCCESS", library.getField(hMessage, "GlobalStatus"));
        // A success carries no ExtendedResult, so reading index 0 gives null.
        assertEquals(null, library.getRepeatableField(hMessage, "ExtendedResult", 0));
        assertEquals(1, library.freeMessage(hMessage));
    }

    @Test
    public void reportsItsErrors() throws IOException {
        // Handle 42 was never created, so setField gives -1 and getField gives null.
        assertEquals(-1, library.setField(42, "MessageType", "LOGIN"));
        assertEquals(null, library.getField(42, "MessageType"));
        long hMessage = library.createMessage();
        // No link is open yet and no MessageType is set, and sending gives -1.
        assertEquals(-1, library.sendMessage(hMessage));
        assertEquals(1, library.freeMessage(hMessage));
        // The second free sees a handle that no longer exists.
        assertEquals(-1, library.freeMessage(hMessage));

        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        // Nothing listens on freePort. The failed open leaves physicalInterface null.
        assertTrue(library.initNepLib("127.0.0.1:" + freePort) <= 0);
        assertEquals(null, library.physicalInterface);
        assertEquals(0, library.initNepLib("COM"));

        // This ServerSocket is never accepted from or written to, so the link opens but no reply
        // ever comes.
        assertEquals(1, library.initNepLib("127.0.0.1:" + new ServerSocket(0).getLocalPort()));
        hMessage = library.createMessage();
        long start = System.currentTimeMillis();
        // A wait of 1 gives 0 after at least 1000 ms, so the unit is seconds. The 5000 ms bound
        // fails a wait that runs far past it.
        assertEquals(0, library.receiveMessage(hMessage, 1));
        long waited = System.currentTimeMillis() - start;
        assertTrue(waited >= 1000 && waited < 5000);
        library.closeNepLib();
        // After closeNepLib, sending the existing handle gives -1.
        assertEquals(-1, library.sendMessage(hMessage));
    }
}
