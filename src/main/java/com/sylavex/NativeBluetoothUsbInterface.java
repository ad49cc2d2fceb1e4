/*
 * Opens a terminal link either over Bluetooth RFCOMM, choosing a bonded device by name, or over
 * the bulk endpoints of a USB device, and exposes it as the input and output streams of
 * PhysicalInterface. Subclasses reuse connect and openUsb with their own device lookup, and share
 * usbManager and connection. close releases the USB resources that disconnect leaves held.
 */
package com.sylavex;

import static com.sylavex.NepLogger.LOG;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A terminal on USB ("USB") or paired on Bluetooth ("BT" followed by its name)
 */
public class NativeBluetoothUsbInterface extends PhysicalInterface {

    /**
     * Service record that connect creates the RFCOMM socket for.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    protected UsbManager usbManager = null;
    /**
     * Null until openUsb opens a device; subclasses also send control transfers through it.
     */
    protected UsbDeviceConnection connection = null;
    private UsbInterface claimedInterface = null;
    private UsbRequest request = null;
    private BluetoothSocket socket = null;

    @Override
    public int open(final String arg) {
        // An argument starting with "BT" is matched by name, e.g. "BTMyTerminal" looks for a
        // bonded device named "MyTerminal"; every other argument takes the USB path.
        if (arg.startsWith("BT")) {
            final String name = arg.substring(2);
            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                if (name.equals(device.getName())) {
                    return connect(device);
                }
            }
            LOG.warning("No bonded Bluetooth device named " + name);
            // 0, like a missing USB device below, counts as not open without an error being
            // raised.
            return 0;
        }
        this.usbManager = (UsbManager) NepLibrary.context.getSystemService(Context.USB_SERVICE);
        final UsbDevice device = PosTerminalDevice.findConnectedDevice(this.usbManager, LOG);
        if (device == null) {
            return 0;
        }
        // Devices of these groups are refused with IllegalStateException instead of a return code.
        if (PosTerminalDevice.isGroup6Or7Device(device) || PosTerminalDevice.isGroup8Device(device)) {
            throw new IllegalStateException("USB_PAX device " + device.getDeviceName());
        }
        return openUsb(device, device.getInterface(0));
    }

    /**
     * Connects to the device's serial port over RFCOMM; returns 1, or -1 when it fails
     */
    protected int connect(final BluetoothDevice device) {
        try {
            this.socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            this.socket.connect();
            this.input = this.socket.getInputStream();
            this.output = this.socket.getOutputStream();
            return 1;
        } catch (IOException | SecurityException e) {
            // A SecurityException, such as a missing Bluetooth permission, gives -1 like an I/O
            // failure.
            LOG.severe("Bluetooth connection failed: " + e);
            return -1;
        }
    }

    /**
     * Claims the interface and streams over its bulk endpoints; returns 1, or -1 when it fails
     */
    protected int openUsb(final UsbDevice device, final UsbInterface usbInterface) {
        this.connection = this.usbManager.openDevice(device);
        // Passing true forces the claim; when the device does not open or the claim is refused, no
        // stream is set.
        if (this.connection == null || !this.connection.claimInterface(usbInterface, true)) {
            LOG.severe("USB device cannot be opened: " + device.getDeviceName());
            return -1;
        }
        this.claimedInterface = usbInterface;
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            final UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        }
        this.request = new UsbRequest();
        this.request.initialize(this.connection, in);
        // Final copy, since the anonymous stream can only capture an effectively final variable
        // and out changes in the loop.
        final UsbEndpoint bulkOut = out;
        this.output = new OutputStream() {
            @Override
            public void write(final int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(final byte[] b, final int off, final int len) throws IOException {
                if (connection.bulkTransfer(bulkOut, b, off, len, 0) < 0) {
                    throw new IOException("USB write failed");
                }
            }
        };
        this.input = new InputStream() {
            @Override
            public int read() throws IOException {
                final byte[] b = new byte[1];
                read(b, 0, 1);
                // Masking keeps the result in 0..255, e.g. byte 0xFE gives 254 rather than -2, so
                // it is never the -1 of end of stream.
                return b[0] & 0xFF;
            }

            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                final ByteBuffer buffer = ByteBuffer.allocate(len);
                // Each read queues one request for up to len bytes on the IN endpoint and blocks
                // in requestWait; a refused queue or a null wait result is an IOException.
                if (!request.queue(buffer, len) || connection.requestWait() == null) {
                    throw new IOException("USB read failed");
                }
                buffer.flip();
                buffer.get(b, off, buffer.remaining());
                return len;
            }
        };
        return 1;
    }

    @Override
    public void disconnect() {
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
            LOG.warning("Bluetooth close failed: " + e);
        }
        // The claimed interface and the device connection stay held until close.
        if (this.request != null) {
            this.request.close();
        }
    }

    @Override
    public void close() {
        disconnect();
        // releaseInterface needs the open connection, so it must come before connection.close();
        // disconnect has already closed the socket and request.
        if (this.connection != null) {
            this.connection.releaseInterface(this.claimedInterface);
            this.connection.close();
        }
    }
}
