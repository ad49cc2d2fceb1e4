/*
 * Frames messages over an already opened PhysicalInterface. The reader thread, started by the
 * constructor, turns each UI_REQUEST frame into a UIRequest for NepLibrary.callback and replies
 * with a UI_RESULT frame, and appends every other frame to receivedMessages under lock. send may
 * be called from any thread.
 */
package com.sylavex;

import static com.sylavex.NepLogger.LOG;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.MessageCode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Carries messages over a physical interface. Each frame is written by
 * DataOutputStream.writeUTF. A reader thread queues what the terminal sends, and answers its UI
 * requests through NepLibrary.callback.
 */
public class NepProxy {

    /**
     * Guards receivedMessages; code that takes or inspects messages must hold it, since the reader
     * appends concurrently.
     */
    public final Lock lock = new ReentrantLock();
    public final List<NepMessage> receivedMessages = new ArrayList<>();

    private final PhysicalInterface physicalInterface;
    private final boolean debug;
    private volatile boolean closed = false;

    public NepProxy(final PhysicalInterface physicalInterface, final boolean debug) {
        this.physicalInterface = physicalInterface;
        this.debug = debug;
        final Thread reader = new Thread(this::read, "NepProxy reader");
        // A daemon thread, so a reader blocked in readUTF does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        // The input stream is taken once when the thread starts, so the interface must already be
        // open when the proxy is built.
        final DataInputStream in = new DataInputStream(this.physicalInterface.input);
        try {
            while (!this.closed) {
                final NepMessage msg = new NepMessage();
                // readUTF reads a two-byte length and then that many bytes of modified UTF-8, so
                // each call yields exactly one frame written by send.
                msg.content = in.readUTF();
                if (this.debug) {
                    LOG.info("NepProxy read: " + msg.content);
                }
                if ("UI_REQUEST".equals(msg.getField("MessageType"))) {
                    // Answered on its own thread, so that the reader goes on (an ABORT's reply)
                    new Thread(() -> answer(msg)).start();
                } else {
                    this.lock.lock();
                    this.receivedMessages.add(msg);
                    this.lock.unlock();
                }
            }
        } catch (IOException e) {
            if (!this.closed) {
                LOG.warning("NepProxy reader ended: " + e);
            }
        }
    }

    private void answer(final NepMessage msg) {
        // A missing ActionType field, or one naming no constant, makes valueOf throw and ends this
        // thread with no reply.
        final UIRequest request = new UIRequest(ActionType.valueOf(msg.getField("ActionType")),
                msg.getField("Message"));
        final String code = msg.getField("Code");
        request.code = code == null ? null : MessageCode.valueOf(code);
        final List<String> labels = new ArrayList<>();
        // Asks for occurrence labels.size() each time, e.g. labels "Yes" and "No" are indices 0
        // and 1, and stops at the first null.
        for (String label; (label = msg.getRepeatableField("Label", labels.size())) != null; ) {
            labels.add(label);
        }
        request.labelList = labels.isEmpty() ? null : labels;
        final String timeout = msg.getField("TimeoutMs");
        request.timeoutMs = timeout == null ? 0 : Integer.parseInt(timeout);
        request.authenticationNeeded = Boolean.parseBoolean(msg.getField("AuthenticationNeeded"));

        final String result = NepLibrary.callback.postUIRequest(request);
        final NepMessage reply = new NepMessage();
        reply.setField("MessageType", "UI_RESULT");
        // A null answer still sends a UI_RESULT, only without a Result field.
        if (result != null) {
            reply.setField("Result", result);
        }
        send(reply);
    }

    /**
     * Writes one frame; returns 1, or -1 when it could not be written
     */
    public synchronized int send(final NepMessage msg) {
        // Synchronized, so frames from answer threads and other callers never interleave on the
        // stream.
        try {
            final DataOutputStream out = new DataOutputStream(this.physicalInterface.output);
            // writeUTF prefixes a two-byte length, so content above 65535 encoded bytes throws
            // UTFDataFormatException, an IOException, and gives -1.
            out.writeUTF(msg.content);
            out.flush();
        } catch (IOException e) {
            LOG.severe("NepProxy send failed: " + e);
            return -1;
        }
        if (this.debug) {
            LOG.info("NepProxy wrote: " + msg.content);
        }
        return 1;
    }

    /**
     * Stops the reader, which ends when the interface is closed
     */
    public void close() {
        this.closed = true;
    }
}
