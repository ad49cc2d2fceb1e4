/*
 * Enumerates message codes; BT_DISCOVERY_QR_CODE_ENTRY is the only one.
 */
package com.sylavex.common.client.model;

public enum MessageCode {
    BT_DISCOVERY_QR_CODE_ENTRY
}
