package com.sylavex;

import static com.sylavex.NepLogger.LOG;

import android.bluetooth.BluetoothAdapter;

/**
 * A terminal at a Bluetooth address: "btspp://" followed by its 12 hex digits, or "BT" followed
 * by the address AA:BB:CC:DD:EE:FF
 */
public class BluetoothSppInterface extends NativeBluetoothUsbInterface {

    @Override
    public int open(final String arg) {
        final String address = arg.startsWith("btspp://")
                ? arg.replaceFirst("btspp://(..)(..)(..)(..)(..)(..).*", "$1:$2:$3:$4:$5:$6").toUpperCase()
                : arg.substring(2);
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            LOG.severe("Invalid Bluetooth address " + address);
            return -1;
        }
        return connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }
}
