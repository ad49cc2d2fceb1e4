/*
 * Opens a TCP socket to a host:port argument and exposes its streams; disconnect closes the
 * socket.
 */
package com.sylavex;

import static com.sylavex.NepLogger.LOG;

import java.io.IOException;
import java.net.Socket;

/**
 * A terminal reached at host:port
 */
public class TcpInterface extends PhysicalInterface {

    private Socket socket = null;

    @Override
    public int open(final String arg) {
        // The last colon splits host from port, e.g. "myhost:9100" gives host "myhost" and port
        // 9100.
        final int colon = arg.lastIndexOf(':');
        try {
            this.socket = new Socket(arg.substring(0, colon), Integer.parseInt(arg.substring(colon + 1)));
            this.input = this.socket.getInputStream();
            this.output = this.socket.getOutputStream();
            return 1;
        } catch (IOException | NumberFormatException e) {
            // A non-numeric port fails with NumberFormatException and returns -1, like a refused
            // connection.
            LOG.severe("TcpInterface cannot connect to " + arg + ": " + e);
            return -1;
        }
    }

    @Override
    public void disconnect() {
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
            LOG.warning("TcpInterface close failed: " + e);
        }
    }
}
