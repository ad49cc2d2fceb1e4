/*
 * Implements the terminal interface for an Android host: most queries return fixed defaults, and a
 * static helper picks a connected USB device by vendor and product id. findConnectedDevice scans
 * the UsbManager device list against the id constants, and the static predicates test one device
 * against narrower vendor/product pairings of the same constants. Instance state is only the
 * context, used for the device serial and for preferences, and a ready flag changed through
 * setReady. The serial source depends on the model that getModel derives from Build.MODEL.
 */
package com.sylavex;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

public class PosTerminalDevice implements PosTerminal {

    private static String USB_PERMISSION_ACTION = "com.sylavex.mpos.USB_PERMISSION";

    /**
     * Set only by the one-argument constructor; getDeviceSerial (for non-matching models) and the
     * preference methods read it.
     */
    private Context context;
    /**
     * Changes only through setReady; isReady reports it.
     */
    private boolean ready;

    public PosTerminalDevice() {
    }

    public PosTerminalDevice(Context ctx) {
        this.context = ctx;
    }

    private static final int VENDOR_ID_GROUP_1 = 7531;
    private static final int PRODUCT_ID_GROUP_1 = 260;

    private static final int VENDOR_ID_GROUP_2 = 1840;
    private static final int PRODUCT_ID_GROUP_2 = 56506;

    private static final int VENDOR_ID_GROUP_3 = 1504;
    private static final int PRODUCT_ID_GROUP_3 = 4608;

    private static final int VENDOR_ID_GROUP_4 = 10355;
    private static final int PRODUCT_ID_GROUP_4 = 12337;

    private static final int VENDOR_ID_GROUP_5 = 4660;
    private static final int PRODUCT_ID_GROUP_5 = 257;

    private static final int VENDOR_ID_GROUP_6 = 12216;
    private static final int PRODUCT_ID_GROUP_6 = 8549;
    /**
     * The last two product ids have no vendor of their own; the predicates pair them with
     * VENDOR_ID_GROUP_6.
     */
    private static final int PRODUCT_ID_GROUP_7 = 4353;

    private static final int PRODUCT_ID_GROUP_8 = 9112;

    /**
     * A recognized device is returned at once unless its name marks it as the scanner, which is
     * skipped, or it matches the string checked below, which is only remembered. A remembered
     * device is returned only when no other recognized device appears, and with several of them
     * the last one seen wins. Which device counts as first follows the map's iteration order. The
     * result is null when the manager is null, the list is empty, or nothing is recognized.
     */
    public static UsbDevice findConnectedDevice(UsbManager usbManager, Logger logger) {
        UsbDevice workingDevice = null;

        if (usbManager != null) {
            Map<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
            if (!usbDeviceList.isEmpty()) {
                for (Map.Entry<String, UsbDevice> keyValuePairUsbDevice : usbDeviceList.entrySet()) {
                    UsbDevice device = keyValuePairUsbDevice.getValue();
                    logger.info("Found connected device: key=" + keyValuePairUsbDevice.getKey());
                    logger.info(
                            "Found connected device: name=" + device.getDeviceName() +
                                    ", vendorId=" + device.getVendorId() +
                                    ", productId=" + device.getProductId());
                    // Vendor and product are checked separately, so any listed vendor paired with
                    // any listed product id passes, for example VENDOR_ID_GROUP_5 with
                    // PRODUCT_ID_GROUP_1.
                    if (device.getVendorId() == VENDOR_ID_GROUP_1 || device.getVendorId() == VENDOR_ID_GROUP_2 || device.getVendorId() == VENDOR_ID_GROUP_3 || device.getVendorId() == VENDOR_ID_GROUP_4
                            || device.getVendorId() == VENDOR_ID_GROUP_5 || device.getVendorId() == VENDOR_ID_GROUP_6) {
                        logger.info("Recognized vendor");
                        if (device.getProductId() == PRODUCT_ID_GROUP_1 || device.getProductId() == PRODUCT_ID_GROUP_2 || device.getProductId() == PRODUCT_ID_GROUP_3 || device.getProductId() == PRODUCT_ID_GROUP_4
                                || device.getProductId() == PRODUCT_ID_GROUP_6 || device.getProductId() == PRODUCT_ID_GROUP_7 || device.getProductId() == PRODUCT_ID_GROUP_5 || device.getProductId() == PRODUCT_ID_GROUP_8) {
                            logger.info("Recognized product " + device.getProductId() + " " + device.getVendorId());

                            if (device.getProductName() != null && device.getProductName().toUpperCase().startsWith("SYMBOL BAR CODE SCANNER")) {
                                logger.warning("Scanner xD found!");
                                // The barcode scanner is skipped.
                            } else if (device.getProductName() != null && device.getProductName().toUpperCase().equals("Q20")) {
                                // The loop keeps going, so any later recognized device that is not
                                // set aside takes precedence over this one.
                                workingDevice = device;
                            } else {
                                return device;
                            }
                        } else {
                            logger.info("Unknown ProductId");
                        }
                    } else {
                        logger.info("Unknown VendorId");
                    }
                }
            } else {
                logger.info("No USB device connected");
            }
        } else {
            logger.info("USB manager is null");
        }
        return workingDevice;
    }

    public static boolean isGroup2Product(UsbDevice device) {
        // Stricter than the scan: the product id must be paired with one of the first two vendors,
        // and either vendor is accepted.
        return (device.getVendorId() == VENDOR_ID_GROUP_1 || device.getVendorId() == VENDOR_ID_GROUP_2) && device.getProductId() == PRODUCT_ID_GROUP_2;
    }

    public static boolean isGroup1Product(UsbDevice device) {
        return (device.getVendorId() == VENDOR_ID_GROUP_1 || device.getVendorId() == VENDOR_ID_GROUP_2) && device.getProductId() == PRODUCT_ID_GROUP_1;
    }

    public static boolean isGroup3Or4Device(UsbDevice device) {
        // Either vendor with either product id gives four accepted combinations.
        return (device.getVendorId() == VENDOR_ID_GROUP_3 || device.getVendorId() == VENDOR_ID_GROUP_4) && (device.getProductId() == PRODUCT_ID_GROUP_3 || device.getProductId() == PRODUCT_ID_GROUP_4);
    }

    public static boolean isGroup6Or7Device(UsbDevice device) {
        return device.getVendorId() == VENDOR_ID_GROUP_6 && (device.getProductId() == PRODUCT_ID_GROUP_6 || device.getProductId() == PRODUCT_ID_GROUP_7);
    }

    public static boolean isGroup5Device(UsbDevice device) {
        return device.getVendorId() == VENDOR_ID_GROUP_5 && device.getProductId() == PRODUCT_ID_GROUP_5;
    }

    public static boolean isGroup8Device(UsbDevice device) {
        // Shares its vendor with isGroup6Or7Device, so the product id alone tells the two apart.
        return device.getVendorId() == VENDOR_ID_GROUP_6 && device.getProductId() == PRODUCT_ID_GROUP_8;
    }


    @Override
    public boolean isReady() {
        return this.ready;
    }

    /**
     * Connection, busy and open states are fixed at false because this class keeps no link state.
     */
    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public byte[] getPayload() {
        return new byte[0];
    }

    @Override
    public String getHeader() {
        return null;
    }

    @Override
    public int getBatteryLevel() {
        return 0;
    }

    @Override
    public String getDeviceSerial() {
        // getModel returns this exact string only when Build.MODEL starts with it, so every other
        // device takes the secure-settings branch.
        if (getModel().contentEquals("FX100")) {
            return Build.SERIAL;
        } else {
            // Reads the secure ANDROID_ID through the stored context, so this needs the
            // one-argument constructor.
            return Settings.Secure.getString(
                    this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    @Override
    public int getPrinterStatus() {
        // No printer on this device: always fails with an undeclared checked exception
        try {
            throw new Exception("Ignore No Printer");
        } catch (Exception e) {
            // sneakyThrow declares RuntimeException as its return type, so this throw statement
            // satisfies the compiler, yet the checked Exception created above is what reaches the
            // caller.
            throw sneakyThrow(e);
        }
    }

    @Override
    public boolean isPaperOut() {
        return false;
    }

    @Override
    public boolean isCoverOpen() {
        return false;
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public String getManufacturer() {
        return null;
    }

    @Override
    public String getProductName() {
        return null;
    }

    @Override
    public String getSerialNumber() {
        return null;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public String getModelName() {
        return null;
    }

    @Override
    public String getModel() {
        // A null Build.MODEL, like any non-matching model, reports "Android".
        if (Build.MODEL != null && Build.MODEL.startsWith("FX100")) {
            return "FX100";
        } else {
            return "Android";
        }
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    @Override
    public Date getLastUpdate() {
        return null;
    }

    @Override
    public int getSignalStrength() {
        return 0;
    }

    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public int getBaudRate() {
        return 0;
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public int getPaperWidth() {
        return 0;
    }

    @Override
    public int getMaxLength() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public int getBufferSize() {
        return 0;
    }

    @Override
    public int getErrorCode() {
        return 0;
    }

    @Override
    public String getFirmwareName() {
        return null;
    }

    @Override
    public int getFlags() {
        return 0;
    }

    @Override
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public void clearState() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void close() {
    }

    @Override
    public String readPreference(String key, String defaultValue) {
        // Delegates to PreferenceUtils with the stored context; the key, the default and the
        // storage rules are left to that class.
        return PreferenceUtils.read(this.context, key, defaultValue);
    }

    @Override
    public void writePreference(String key, String value) {
        PreferenceUtils.write(this.context, key, value);
    }

    // Throws any throwable without requiring it to be declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no check happens at runtime and the original
        // throwable propagates unchanged; T is inferred as an unchecked type at the call site, so
        // no throws clause is needed there.
        throw (T) thrown;
    }

}
