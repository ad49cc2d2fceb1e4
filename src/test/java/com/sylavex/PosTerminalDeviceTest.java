/*
 * Tests how PosTerminalDevice chooses an attached USB terminal, how it reads model and serial, and
 * how it stores preferences. Mockito mocks stand in for UsbDevice and UsbInterface and are
 * registered with Robolectric's shadow UsbManager. LinksTest reuses the static helpers.
 */
package com.sylavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.provider.Settings;

import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PosTerminalDeviceTest {

    private static final Logger LOG = Logger.getLogger("test");

    /** A device attached to the application's UsbManager */
    static UsbDevice attach(String name, int vendorId, int productId, String productName, UsbInterface... interfaces) {
        // Only the getters stubbed here answer. Any other method of the mock returns Mockito's
        // default of null, 0 or false.
        UsbDevice device = mock(UsbDevice.class);
        when(device.getDeviceName()).thenReturn(name);
        when(device.getVendorId()).thenReturn(vendorId);
        when(device.getProductId()).thenReturn(productId);
        when(device.getProductName()).thenReturn(productName);
        when(device.getInterfaceCount()).thenReturn(interfaces.length);
        for (int i = 0; i < interfaces.length; i++) {
            // Interface i answers getInterface(i), in the order the interfaces were passed.
            when(device.getInterface(i)).thenReturn(interfaces[i]);
        }
        // The true argument grants permission for the device in the shadow manager.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /**
     * Takes flat pairs of type and direction: 4 ints give 2 endpoints, and endpoint i/2 is built
     * from ints i and i+1. An odd count leaves the last pair incomplete, and reading i+1 throws.
     */
    static UsbInterface usbInterface(int interfaceClass, int... endpointTypesAndDirections) {
        UsbInterface usbInterface = mock(UsbInterface.class);
        when(usbInterface.getInterfaceClass()).thenReturn(interfaceClass);
        when(usbInterface.getEndpointCount()).thenReturn(endpointTypesAndDirections.length / 2);
        for (int i = 0; i < endpointTypesAndDirections.length; i += 2) {
            UsbEndpoint endpoint = mock(UsbEndpoint.class);
            when(endpoint.getType()).thenReturn(endpointTypesAndDirections[i]);
            when(endpoint.getDirection()).thenReturn(endpointTypesAndDirections[i + 1]);
            when(usbInterface.getEndpoint(i / 2)).thenReturn(endpoint);
        }
        return usbInterface;
    }

    static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    @Test
    public void findConnectedDeviceRules() {
        // A null manager gives null.
        assertNull(PosTerminalDevice.findConnectedDevice(null, LOG));
        // Devices that match only the vendor or only the product are not chosen.
        attach("unknown-vendor", 1, 260, "Reader");
        attach("unknown-product", 7531, 1, "Reader");
        assertNull(PosTerminalDevice.findConnectedDevice(usbManager(), LOG));
        // Vendor and product both match here, yet going by its product name this device is still
        // not picked.
        attach("scanner", 7531, 260, "Symbol Bar Code Scanner 2");
        assertNull(PosTerminalDevice.findConnectedDevice(usbManager(), LOG));
        UsbDevice q20 = attach("q20", 1504, 4608, "q20");
        // With q20 still attached, the terminal attached next becomes the result.
        assertEquals(q20, PosTerminalDevice.findConnectedDevice(usbManager(), LOG));
        UsbDevice terminal = attach("terminal", 10355, 12337, "Terminal");
        assertEquals(terminal, PosTerminalDevice.findConnectedDevice(usbManager(), LOG));
    }

    @Test
    public void identity() {
        // ANDROID_ID is set after the device is built and still comes back below, so it is read on
        // each call.
        PosTerminalDevice device = new PosTerminalDevice(RuntimeEnvironment.getApplication());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "android-id");
        // FX100-2 is reported as FX100, paired with Build.SERIAL. Tablet gives Android and the
        // ANDROID_ID set above.
        ShadowBuild.setModel("FX100-2");
        assertEquals("FX100", device.getModel());
        assertEquals(Build.SERIAL, device.getDeviceSerial());
        ShadowBuild.setModel("Tablet");
        assertEquals("Android", device.getModel());
        assertEquals("android-id", device.getDeviceSerial());
    }

    @Test
    public void preferences() {
        PosTerminalDevice device = new PosTerminalDevice(RuntimeEnvironment.getApplication());
        device.writePreference("terminal", "BT Counter 1");
        assertEquals("BT Counter 1", device.readPreference("terminal", "none"));
        // A key that was never written returns the given default.
        assertEquals("none", device.readPreference("never-written", "none"));
    }
}
