/*
 * Holds the single java.util.logging logger, named com.sylavex.
 */
package com.sylavex;

import java.util.logging.Logger;

/**
 * The library's one logger
 */
public final class NepLogger {

    public static final Logger LOG = Logger.getLogger("com.sylavex");

    private NepLogger() {
    }
}
