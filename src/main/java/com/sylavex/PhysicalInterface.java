package com.sylavex;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A link to the terminal; open sets the streams that the proxy reads and writes
 */
public abstract class PhysicalInterface {

    public InputStream input = null;
    public OutputStream output = null;

    /**
     * Returns above 0 when the link is open, 0 or below when it is not
     */
    public abstract int open(String arg);

    /**
     * Ends the link
     */
    public abstract void disconnect();

    /**
     * Disconnects and lets go of the device
     */
    public void close() {
        disconnect();
    }
}
