/*
 * Result of an exchange: only a SUCCESS reply maps to SUCCESS.
 */
package com.sylavex.common.client.model;

public enum GlobalStatus {
    SUCCESS, FAILURE
}
