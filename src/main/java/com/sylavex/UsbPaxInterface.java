/*
 * Opens the first connected USB terminal through its CDC data interface, ignoring arg, and then
 * raises the DTR and RTS lines with a control transfer.
 */
package com.sylavex;

import static com.sylavex.NepLogger.LOG;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * A PAX terminal on USB, a CDC-ACM serial device
 */
public class UsbPaxInterface extends NativeBluetoothUsbInterface {

    private static final int SET_CONTROL_LINE_STATE = 0x22;
    /**
     * Value whose two low bits are the two lines the name gives.
     */
    private static final int DTR_AND_RTS = 0x03;

    @Override
    public int open(final String arg) {
        this.usbManager = (UsbManager) NepLibrary.context.getSystemService(Context.USB_SERVICE);
        final UsbDevice device = PosTerminalDevice.findConnectedDevice(this.usbManager, LOG);
        if (device == null) {
            return 0;
        }
        // The CDC data interface is the one with the bulk endpoints
        UsbInterface dataInterface = device.getInterface(0);
        // The last CDC data interface found wins; with none, interface 0 is used.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                dataInterface = device.getInterface(i);
            }
        }
        final int returnCode = openUsb(device, dataInterface);
        // The control transfer runs only after openUsb succeeded, with a 1000 ms timeout; its
        // failure returns -1 while the interface stays claimed until close.
        if (returnCode > 0 && this.connection.controlTransfer(0x21, SET_CONTROL_LINE_STATE, DTR_AND_RTS,
                0, null, 0, 1000) < 0) {
            LOG.severe("USB PAX cannot raise DTR and RTS");
            return -1;
        }
        return returnCode;
    }
}
