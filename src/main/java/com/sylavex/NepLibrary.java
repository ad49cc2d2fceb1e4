/*
 * Manages a table of messages addressed by numeric handles and moves them over one physical link.
 * createMessage stores a new NepMessage under its hashCode as a long and returns that handle. The
 * field, send, receive and free calls look the handle up and report -1 or null when it is missing.
 * initNepLib chooses a transport from the prefix of its argument and builds a NepProxy over it
 * only when open returned a positive value. Sending and receiving need both the link and the
 * proxy, and closeNepLib releases both and drops every handle.
 */
package com.sylavex;

import static com.sylavex.NepLogger.LOG;

import android.content.Context;

import com.sylavex.common.client.callback.UICallback;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * The main Sylavex Library functions
 */
public final class NepLibrary {

    /**
     * Current application context, initialized by the application
     */
    public static Context context = null;

    /**
     * UI callback, initialized by the application
     */
    public static UICallback callback = null;

    /**
     * Debug flag handed to the proxy on initialization
     */
    public static boolean debugEnabled = false;

    /**
     * Set by initNepLib and reset to null by closeNepLib or by a failed open; sendMessage and
     * receiveMessage refuse to run while it is null.
     */
    public PhysicalInterface physicalInterface = null;
    /**
     * Created only after the physical interface opened with a positive result, so a non-null proxy
     * always wraps a live interface.
     */
    public NepProxy proxy = null;
    /**
     * Handle table: keys are int hash codes widened to long, and entries stay until freeMessage or
     * closeNepLib removes them.
     */
    final public Map<Long, NepMessage> messages = new HashMap<>();
    /**
     * The argument of the last initNepLib call, recorded before the open attempt, so it keeps a
     * failed argument; the skip check in initNepLib also needs a live proxy, so a failed argument
     * alone never skips a retry.
     */
    private String initArgument = null;

    /*unused*/
    private String getFieldNameAt(final long hMessage, final int i) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("GetNepFieldNameAt() called with " + hMessage + " " + i);
        }
        // An unknown handle yields null with a severe log instead of an exception.
        final NepMessage msg = this.messages.get(hMessage);
        if (msg == null) {
            LOG.severe("GetNepField() message not found");
            return null;
        }
        return msg.getFieldNameAt(i);
    }

    /**
     * Disconnect the terminal from the library
     */
    public final void disconnect() {
        // Unlike closeNepLib, this leaves both proxy and physicalInterface set, so the library
        // still counts as initialized afterwards.
        this.physicalInterface.disconnect();
    }

    public final int closeNepLib() {
        LOG.info("CloseNepLib() called");

        // The proxy is closed before the interface it was built on.
        if (this.proxy != null) {
            LOG.info("CloseNepLib() Proxy deletion needed");
            this.proxy.close();
            this.proxy = null;
        }
        if (this.physicalInterface != null) {
            LOG.info("CloseNepLib() Physical interface deletion needed");
            this.physicalInterface.close();
            this.physicalInterface = null;
        }
        // Handles still held by callers are only counted in a warning; after the clear, any call
        // with them reports "message not found".
        if (!this.messages.isEmpty())
            LOG.warning("CloseNepLib() Message not freed found :" + this.messages.size());
        this.messages.clear();
        LOG.info("CloseNepLib() returned " + 1);
        return 1;
    }

    public final int freeMessage(final long hMessage) {
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("FreeNepMessage() called with " + hMessage);

        int returnCode = 1;
        // remove both finds and drops the entry, so freeing the same handle a second time returns
        // -1.
        NepMessage msg = this.messages.remove(hMessage);
        if (msg == null) {
            LOG.severe("FreeNepMessage() message not found");
            returnCode = -1;
        }
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("FreeNepMessage() returned " + returnCode);
        }

        return returnCode;
    }

    public final int receiveMessage(final long hMessage, final int timeoutSec) {
        // PUBLIC FUNCTION
        int returnCode = -1;
        if (this.physicalInterface == null) {
            LOG.severe("ReceiveNepMessage() library not initialized step 1");
        } else if (this.proxy == null) {
            LOG.severe("ReceiveNepMessage() library not initialized step 2");
        } else {
            // The received content is copied into the caller's message object; the queued message
            // from the proxy is discarded.
            NepMessage msg = this.messages.get(hMessage);
            if (msg != null) {
                // The field is read once, so the loop keeps a non-null reference even if proxy is
                // replaced or cleared while it waits.
                final NepProxy currentProxy = this.proxy;
                final long start = System.currentTimeMillis();
                returnCode = 0;
                // Poll the proxy queue until a message arrives or the wait expires
                do {
                    // The queue is checked and its head removed under the proxy's lock, so the
                    // emptiness test and the removal cannot be split by another holder of that
                    // lock.
                    currentProxy.lock.lock();
                    if (!currentProxy.receivedMessages.isEmpty()) {
                        // Index 0 is taken first, so messages are handed out oldest first.
                        NepMessage received = currentProxy.receivedMessages.get(0);
                        currentProxy.receivedMessages.remove(0);
                        msg.content = received.content;
                        returnCode = 1;
                    }
                    currentProxy.lock.unlock();
                    // The pause happens only after an empty poll, and the do-while checks the
                    // queue once before the timeout is consulted, so even a zero timeout gets one
                    // attempt.
                    if (returnCode == 0) {
                        TimeUtils.pause(1);
                    }
                } while (returnCode == 0 && !TimeUtils.hasElapsed(start, timeoutSec));
                if (returnCode == 1) {
                    LOG.info("Message Received : " + msg.content);
                }
            } else {
                LOG.severe("ReceiveNepMessage() message not found");
            }
        }
        // PUBLIC FUNCTION OUTPUT

        if ((returnCode != 0) && LOG.isLoggable(Level.FINE)) {
            LOG.fine("ReceiveNepMessage() returned " + returnCode);
        }

        return returnCode;
    }

    public final int setField(final long hMessage, final String field, final String value) {
        // PUBLIC FUNCTION
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("SetNepField() called with " + hMessage + " " + field + " " + value);
        }

        final NepMessage msg = this.messages.get(hMessage);
        int returnCode = -1;
        // PUBLIC FUNCTION OUTPUT
        if (msg != null) {
            // The result comes straight from NepMessage.setField; -1 here only means the handle is
            // unknown.
            returnCode = msg.setField(field, value);
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("SetNepField() returned " + returnCode);
        }

        return returnCode;
    }

    public final int initNepLib(String arg) {
        // PUBLIC FUNCTION
        if ((this.initArgument != null) && (this.proxy != null) && this.initArgument.contentEquals(arg)
                && (this.physicalInterface != null)) {
            LOG.warning("InitNepLib() already running");
            return 1;
        }

        int returnCode = 0;

        this.initArgument = arg;

        LOG.info("InitNepLib() called with " + arg);
        // Even a re-init with a different argument clears all message handles through this close.
        closeNepLib();

        // "COM" and arguments that match no branch leave returnCode at 0 with no interface, so no
        // proxy is built.
        if (arg.contentEquals("COM")) {
            LOG.severe("InitNepLib() Search for Serial Port NOT YET DONE !!!");
        } else if (arg.startsWith("BT") || arg.startsWith("USB")) {
            try {
                this.physicalInterface = new NativeBluetoothUsbInterface();
                returnCode = this.physicalInterface.open(arg);
                if ((returnCode <= 0) && arg.startsWith("BT")) {
                    this.physicalInterface.close();
                    this.physicalInterface = new BluetoothSppInterface();
                    returnCode = this.physicalInterface.open(arg);
                }
            } catch (Exception e) {
                // Only an exception whose message contains this marker switches to the alternate
                // USB interface. Any other exception propagates to the caller. Either way the
                // interface that threw is closed first.
                this.physicalInterface.close();
                if ((e.getMessage() != null) && e.getMessage().contains("USB_PAX")) {
                    this.physicalInterface = new UsbPaxInterface();
                    returnCode = this.physicalInterface.open(arg);
                } else {
                    this.physicalInterface = null;
                    throw e;
                }
            }
        } else if (arg.startsWith("btspp://")) {
            // Unless the string already contains "authenticate", the connection options are
            // appended; initArgument keeps the caller's original string, so later re-init
            // comparisons use the unsuffixed form.
            if (!arg.contains("authenticate")) {
                arg = arg + ":1;authenticate=false;encrypt=false;master=false";
            }
            this.physicalInterface = new BluetoothSppInterface();
            returnCode = this.physicalInterface.open(arg);
        } else if (arg.contains(":")) {
            this.physicalInterface = new TcpInterface();
            returnCode = this.physicalInterface.open(arg);
        } else {
            LOG.severe("InitNepLib() Serial Port NOT YET DONE !!!");
        }

        // A failed open leaves proxy null (closeNepLib cleared it), so later send and receive
        // calls report "not initialized".
        if (returnCode <= 0) {
            if (this.physicalInterface != null) {
                this.physicalInterface.close();
                this.physicalInterface = null;
            }
        } else {
            // The static debugEnabled flag is read only here; changing it later does not affect a
            // proxy that already exists.
            this.proxy = new NepProxy(this.physicalInterface, debugEnabled);
        }
        LOG.info("InitNepLib() returned " + returnCode);

        return returnCode;
    }

    public final String getField(final long hMessage, final String fieldName) {
        // PUBLIC FUNCTION
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("getNepField() called with " + hMessage + " " + fieldName);
        }
        final NepMessage msg = this.messages.get(hMessage);
        // PUBLIC FUNCTION OUTPUT
        String returnCode = null;
        if (msg == null) {
            LOG.severe("GetNepField() message not found");
        } else {
            // A null result can mean an unknown handle or a missing field; only the logs tell them
            // apart.
            returnCode = msg.getField(fieldName);
            if (LOG.isLoggable(Level.FINE)) {
                if (returnCode != null) {
                    LOG.fine("GetNepField() returned " + returnCode);
                } else {
                    LOG.fine("GetNepField() field not found");
                }
            }
        }

        return returnCode;
    }

    public final String getRepeatableField(final long hMessage, final String nameFieldTag,
                                           final int numFieldTag) {
        // PUBLIC FUNCTION
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("GetRepeatableNepField() called with " + hMessage + " " + nameFieldTag
                    + " " + numFieldTag);
        }

        final NepMessage msg = this.messages.get(hMessage);
        // PUBLIC FUNCTION OUTPUT
        String returnCode = null;
        if (msg == null) {
            LOG.severe("GetRepeatableNepField() message not found");
        } else {
            // The index is passed through unchanged; the message decides what it means and what an
            // out-of-range value returns.
            returnCode = msg.getRepeatableField(nameFieldTag, numFieldTag);
            if (LOG.isLoggable(Level.FINE)) {
                if (returnCode != null) {
                    LOG.fine("GetRepeatableNepField() returned" + returnCode);
                } else {
                    LOG.fine("GetRepeatableNepField() field not found");
                }
            }

        }

        return returnCode;
    }

    public final int sendMessage(final long hMessage) {
        // PUBLIC FUNCTION
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("SendNepMessage() called with " + hMessage);
        }
        // PUBLIC FUNCTION OUTPUT
        int returnCode = -1;
        if (this.physicalInterface == null) {
            LOG.severe("SendNepMessage() library not initialized step 1");
        } else if (this.proxy == null) {
            LOG.severe("SendNepMessage() library not initialized step 2");
        } else {
            final NepMessage msg = this.messages.get(hMessage);
            if (msg != null) {
                LOG.info("Message to send : " + msg.content);
                // The return code is whatever the proxy's send reports.
                returnCode = this.proxy.send(msg);
            } else {
                LOG.severe("SendNepMessage() message not found");
            }
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("SendNepMessage() returned " + returnCode);
        }
        return returnCode;
    }

    public final long createMessage() {
        // PUBLIC FUNCTION
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("CreateNepMessage() called");
        }

        // PUBLIC FUNCTION OUTPUT
        final NepMessage mess = new NepMessage();
        this.messages.put((long) mess.hashCode(), mess);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("CreateNepMessage() returned " + mess);
        }
        // The int hash widens to the same long used as the map key, so the returned handle finds
        // the entry.
        return mess.hashCode();
    }

}
