/*
 * Stand-in for the payment terminal (a device): it speaks the library's protocol over a loopback
 * port or any stream pair, and computes each answer from the request.
 */
package com.sylavex.terminal;

import com.sylavex.NepMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

public class PaymentTerminal {

    private boolean loggedIn = false;
    private String merchantId = null;
    private int localTransactions = 0;
    private int authorizations = 0;

    /** Listens on the loopback port (0: any free one) and serves each connection; returns the port */
    public int start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> {
                        try {
                            serve(socket.getInputStream(), socket.getOutputStream());
                        } catch (IOException e) {
                            System.out.println("Terminal connection failed: " + e);
                        }
                    });
                }
            } catch (IOException e) {
                System.out.println("Terminal stopped: " + e);
            }
        });
        return server.getLocalPort();
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "payment terminal");
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers the requests read from input until it ends */
    public void serve(InputStream input, OutputStream output) {
        DataInputStream in = new DataInputStream(input);
        DataOutputStream out = new DataOutputStream(output);
        try {
            while (true) {
                NepMessage request = read(in);
                String type = request.getField("MessageType");
                NepMessage reply = new NepMessage();
                reply.setField("MessageType", type);
                if ("ABORT".equals(type) || "UI_RESULT".equals(type)) {
                    continue; // nothing runs that they could end or answer
                } else if ("LOGIN".equals(type)) {
                    login(request, reply);
                } else if (!loggedIn) {
                    status(reply, "FAILURE", "Not logged in");
                } else if ("LOCAL_TRANSACTIONS".equals(type)) {
                    status(reply, "SUCCESS", null);
                    reply.setField("LocalTransactionsCount", String.valueOf(localTransactions));
                } else if ("TRANSACTION".equals(type)) {
                    transaction(request, reply, in, out);
                } else if ("START_UI_REQUEST".equals(type)) {
                    System.out.println("Terminal display: " + request.getField("Message"));
                    status(reply, "SUCCESS", null);
                } else if ("LOGOFF".equals(type)) {
                    loggedIn = false;
                    status(reply, "SUCCESS", null);
                } else {
                    status(reply, "FAILURE", "Unknown message type " + type);
                }
                write(out, reply);
            }
        } catch (IOException e) {
            System.out.println("Terminal connection ended: " + e);
        }
    }

    private void login(NepMessage request, NepMessage reply) {
        merchantId = request.getField("MerchantId");
        if (merchantId == null || merchantId.isEmpty()) {
            status(reply, "FAILURE", "MerchantId missing");
        } else if (request.getField("ServerUrl") == null) {
            status(reply, "FAILURE", "ServerUrl missing");
        } else {
            loggedIn = true;
            status(reply, "SUCCESS", null);
        }
    }

    private void transaction(NepMessage request, NepMessage reply, DataInputStream in, DataOutputStream out)
            throws IOException {
        String type = request.getField("TransactionType");
        long amount = Long.parseLong(request.getField("Amount"));
        String adviceId = request.getField("AdviceId");
        if (!"DEBIT".equals(type) && !"ADVICE_DEBIT".equals(type)) {
            status(reply, "FAILURE", "Unknown transaction type " + type);
            return;
        }
        if (amount <= 0) {
            status(reply, "FAILURE", "Invalid amount");
            return;
        }
        if ("ADVICE_DEBIT".equals(type) && (adviceId == null || adviceId.isEmpty())) {
            status(reply, "FAILURE", "AdviceId missing");
            return;
        }
        String shown = BigDecimal.valueOf(amount, Integer.parseInt(request.getField("CurrencyFraction")))
                .toPlainString() + " " + request.getField("CurrencyAlpha");
        String answer = ask(in, out, "MESSAGE", "Present card", 1000);
        if (answer != null) {
            answer = ask(in, out, "QUESTION", "Confirm " + shown + "?", 20000, "YES", "NO");
        }
        if (answer == null) {
            status(reply, "FAILURE", "Aborted");
            return;
        }
        if (!answer.equals("YES")) {
            status(reply, "FAILURE", "Refused by customer");
            return;
        }
        boolean local = !Boolean.parseBoolean(request.getField("ForceCall"));
        if (local) {
            localTransactions++;
        }
        String code = String.format("%06d", ++authorizations);
        String ticket = "Merchant " + merchantId + " / Cashier " + request.getField("CashierId")
                + " / " + shown + " / Authorization " + code;
        status(reply, "SUCCESS", null);
        reply.setField("AuthorizationCode", code);
        reply.setField("MerchantTicket", "MERCHANT COPY / " + ticket);
        reply.setField("CustomerTicket", "CUSTOMER COPY / " + ticket);
        reply.setField("MaskedPan", "4970XXXXXXXX0001");
        reply.setField("LocalTransactionsCount", String.valueOf(localTransactions));
        reply.setField("DateTime", new Date().toString());
        reply.setField("Amount", String.valueOf(amount));
        if (adviceId != null) {
            reply.setField("AdviceId", adviceId);
        }
        reply.setField("TestCard", "true");
        reply.setField("LocalMode", String.valueOf(local));
        reply.setField("TrsRecorded", "true");
    }

    /** Sends a UI request and returns its answer ("" for none), or null when an ABORT comes first */
    private String ask(DataInputStream in, DataOutputStream out, String actionType, String message,
                       int timeoutMs, String... labels) throws IOException {
        NepMessage request = new NepMessage();
        request.setField("MessageType", "UI_REQUEST");
        request.setField("ActionType", actionType);
        request.setField("Message", message);
        for (String label : labels) {
            request.setField("Label", label);
        }
        request.setField("TimeoutMs", String.valueOf(timeoutMs));
        request.setField("AuthenticationNeeded", "false");
        write(out, request);
        while (true) {
            NepMessage answer = read(in);
            String type = answer.getField("MessageType");
            if ("ABORT".equals(type)) {
                return null;
            }
            if ("UI_RESULT".equals(type)) {
                String result = answer.getField("Result");
                return result == null ? "" : result;
            }
        }
    }

    private static void status(NepMessage reply, String globalStatus, String extendedResult) {
        reply.setField("GlobalStatus", globalStatus);
        if (extendedResult != null) {
            reply.setField("ExtendedResult", extendedResult);
        }
    }

    private static NepMessage read(DataInputStream in) throws IOException {
        NepMessage message = new NepMessage();
        message.content = in.readUTF();
        return message;
    }

    private static void write(DataOutputStream out, NepMessage message) throws IOException {
        out.writeUTF(message.content);
        out.flush();
    }
}
