/*
 * Checks that NepLibrary picks the expected physical interface for Bluetooth and USB connection
 * strings and completes a LOGIN over each one. A PaymentTerminal serves the other end of
 * Robolectric's shadow Bluetooth socket or shadow USB connection streams. Each test sets the
 * library's static context first and closes the library afterwards. USB devices are mocked with
 * PosTerminalDeviceTest's helpers, and a recording shadow captures control transfers.
 */
package com.sylavex;

import static com.sylavex.PosTerminalDeviceTest.attach;
import static com.sylavex.PosTerminalDeviceTest.usbInterface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.sylavex.terminal.PaymentTerminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** Terminals on Bluetooth and USB, with the terminal stand-in on Robolectric's pipes */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * Type and direction pairs for one bulk IN and one bulk OUT endpoint, in the flat layout that
     * usbInterface expects.
     */
    private static final int[] BULK_PAIR = {UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_IN,
            UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT};
    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    private final NepLibrary library = new NepLibrary();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void context() {
        // A static field, so each test sets it again before the library is used.
        NepLibrary.context = RuntimeEnvironment.getApplication();
    }

    @After
    public void close() {
        library.closeNepLib();
    }

    private static void serve(InputStream input, OutputStream output) {
        // serve blocks until its input ends, so it runs on its own thread. A new PaymentTerminal
        // each time means no login state carries over.
        new Thread(() -> new PaymentTerminal().serve(input, output)).start();
    }

    /** Hangs a terminal on the socket that the next Bluetooth connection gets */
    private void hangTerminal() throws IOException {
        ShadowBluetoothDevice.reset();
        ShadowBluetoothSocket socket = shadowOf(adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // The streams are crossed: the terminal reads what the library writes to the socket and
        // writes what the socket feeds back to the library.
        serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
    }

    private void assertOpensAndExchanges(String arg, Class<?> physicalInterface) {
        // initNepLib returns 1 when the link opens. A LOGIN with merchant M1 must then come back
        // SUCCESS over that link.
        assertEquals(1, library.initNepLib(arg));
        assertEquals(physicalInterface, library.physicalInterface.getClass());
        long hMessage = NepLibraryTest.login(library, "M1");
        assertEquals("SUCCESS", library.getField(hMessage, "GlobalStatus"));
    }

    @Test
    public void bluetoothBondedByName() throws IOException {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // A bonded device named Counter 1, so BT followed by that name resolves to it through
        // NativeBluetoothUsbInterface.
        shadowOf(device).setName("Counter 1");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        hangTerminal();
        assertOpensAndExchanges("BTCounter 1", NativeBluetoothUsbInterface.class);
    }

    @Test
    public void bluetoothByAddress() throws IOException {
        hangTerminal();
        assertOpensAndExchanges("BT" + ADDRESS, BluetoothSppInterface.class);
        // hangTerminal serves only the next connection, so a new terminal is hung before the
        // second open.
        hangTerminal();
        // The btspp form carries the same address without colons, in lower case, and still goes
        // through BluetoothSppInterface.
        assertOpensAndExchanges("btspp://001122aabbcc", BluetoothSppInterface.class);
        // Text after BT that is neither a bonded name nor an address makes initNepLib return 0 or
        // less.
        assertTrue(library.initNepLib("BTnot an address") <= 0);
    }

    /** Records the control transfers of USB connections */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbDeviceConnection extends ShadowUsbDeviceConnection {
        /**
         * Static so the test can read it without reaching the shadow instance. It is never
         * cleared.
         */
        static final List<String> controlTransfers = new ArrayList<>();

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // Recorded as requestType/request/value, so an entry 33/34/3 means requestType 33,
            // request 34 and value 3.
            controlTransfers.add(requestType + "/" + request + "/" + value);
            // Returning length reports the whole buffer as transferred.
            return length;
        }
    }

    private void hangTerminalOnUsb() {
        // Reached through the library's interface field, so an initNepLib must have opened the USB
        // link before this call.
        ShadowUsbDeviceConnection connection = shadowOf(((NativeBluetoothUsbInterface) library.physicalInterface).connection);
        // The terminal reads the library's outgoing data and writes its replies back as incoming
        // data. The single-byte write goes through the array write.
        serve(connection.getOutgoingDataStream(), new OutputStream() {
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) {
                connection.writeIncomingData(Arrays.copyOfRange(b, off, off + len));
            }
        });
    }

    @Test
    @Config(shadows = RecordingUsbDeviceConnection.class)
    public void usb() {
        // With no device attached, USB init returns 0.
        assertEquals(0, library.initNepLib("USB"));
        // Vendor 7531 and product 260, with one class-255 interface that holds a bulk pair.
        UsbDevice terminal = attach("terminal", 7531, 260, "Terminal", usbInterface(255, BULK_PAIR));
        assertEquals(1, library.initNepLib("USB"));
        hangTerminalOnUsb();
        assertOpensAndExchanges("USB", NativeBluetoothUsbInterface.class);
        library.closeNepLib();

        shadowOf(PosTerminalDeviceTest.usbManager()).removeUsbDevice(terminal);
        // Vendor 12216 and product 8549, with a COMM interface holding an interrupt IN endpoint
        // and a CDC data interface holding a bulk pair. This layout leads to UsbPaxInterface.
        attach("pax", 12216, 8549, "PAX", usbInterface(UsbConstants.USB_CLASS_COMM,
                UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_DIR_IN), usbInterface(UsbConstants.USB_CLASS_CDC_DATA, BULK_PAIR));
        assertEquals(1, library.initNepLib("USB"));
        hangTerminalOnUsb();
        assertOpensAndExchanges("USB", UsbPaxInterface.class);
        // The list spans the whole test, so the first device made no control transfer and the
        // second made exactly one.
        assertEquals(List.of("33/34/3"), RecordingUsbDeviceConnection.controlTransfers);
    }
}
