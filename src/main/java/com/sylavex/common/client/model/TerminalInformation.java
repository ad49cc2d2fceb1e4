/*
 * Carries a terminal's identity and its offline transaction count as public, uninitialised fields.
 */
package com.sylavex.common.client.model;

public class TerminalInformation {

    public String clientVersion;
    public String firmwareVersion;
    public String model;
    public int offlineTransactionsCount;
    public String serialNumber;
    public String supplier;
}
