/*
 * Declares what the POS device offers: getters for readiness, connection, printer and paper state,
 * identity and model names, link settings and size limits, a few calls that set or reset state or
 * close the device, and string preferences read with a caller-given default and written by key.
 */
package com.sylavex;

import java.util.Date;

/**
 * A device that the POS runs on
 */
public interface PosTerminal {

    boolean isReady();
    boolean isConnected();
    boolean isBusy();
    boolean isOpen();
    byte[] getPayload();
    String getHeader();
    int getBatteryLevel();
    String getDeviceSerial();
    int getPrinterStatus();
    boolean isPaperOut();
    boolean isCoverOpen();
    int getVersion();
    int getCount();
    String getManufacturer();
    String getProductName();
    String getSerialNumber();
    String getLabel();
    int getMode();
    String getModelName();
    String getModel();
    boolean isDebugMode();
    Date getLastUpdate();
    int getSignalStrength();
    int getTimeout();
    int getBaudRate();
    int getRetryCount();
    int getPaperWidth();
    int getMaxLength();
    boolean isEnabled();
    int getBufferSize();
    int getErrorCode();
    String getFirmwareName();
    int getFlags();
    void setReady(boolean ready);
    void clearState();
    void reset();
    void close();
    String readPreference(String key, String defaultValue);
    void writePreference(String key, String value);
}
