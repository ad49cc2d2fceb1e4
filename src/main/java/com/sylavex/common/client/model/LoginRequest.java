/*
 * Input of a login: the required values come through the constructor, and the three options keep
 * their defaults unless set; each is sent as text, e.g. "false", "0" and "true".
 */
package com.sylavex.common.client.model;

public class LoginRequest {

    public final String merchantId;
    /**
     * Each entry becomes its own ServerUrl field.
     */
    public final String[] urls;
    public final LoadBalancingAlgorithm loadBalancingAlgorithm;
    /**
     * The terminal's address: host:port, BT..., btspp://... or USB
     */
    public final String ipAddress;
    public boolean silentMode = false;
    public int terminalType = 0;
    public boolean updateActivated = true;

    public LoginRequest(final String merchantId, final String[] urls,
                        final LoadBalancingAlgorithm loadBalancingAlgorithm, final String ipAddress) {
        this.merchantId = merchantId;
        this.urls = urls;
        this.loadBalancingAlgorithm = loadBalancingAlgorithm;
        this.ipAddress = ipAddress;
    }

    public void setUpdateActivated(final boolean updateActivated) {
        this.updateActivated = updateActivated;
    }
}
