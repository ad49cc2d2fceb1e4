/*
 * Login's LoadBalancing value, sent by constant name; one choice only.
 */
package com.sylavex.common.client.model;

public enum LoadBalancingAlgorithm {
    FIRST_ALIVE
}
