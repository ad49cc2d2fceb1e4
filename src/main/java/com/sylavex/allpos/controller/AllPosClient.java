/*
 * Turns each NepClient request into a message exchange with the terminal through NepLibrary
 * handles: a message is created, filled with fields, sent with a MessageType, its reply read back
 * through the same handle, and then freed. Requests other than getVersion and abort are queued on
 * one single-thread executor, so exchanges never overlap; login, transaction, terminal information
 * and local count requests end in a UICallback call, while logoff and startUIRequest only log.
 * start must run first: it publishes context and callback in NepLibrary's static fields, which the
 * USB interfaces and NepProxy read, and creates the executor.
 */
package com.sylavex.allpos.controller;

import android.content.Context;

import com.sylavex.NepLibrary;
import com.sylavex.PosTerminalDevice;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.controller.NepClient;
import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * The client of a terminal: each request runs on one worker thread, in order, as message
 * exchanges through NepLibrary, and ends in its UICallback call
 */
public class AllPosClient implements NepClient {

    private static final String VERSION = "1.0.0";
    /**
     * Seconds passed to each receiveMessage call; exchange repeats the call while it returns 0, so
     * this bounds one wait, not the whole exchange.
     */
    private static final int RECEIVE_TIMEOUT_SEC = 10;

    private final UICallback callback;
    private final Logger logger;
    private final Context context;
    private final boolean debug;
    /**
     * One library instance per client; every handle comes from it and is freed through it.
     */
    private final NepLibrary nepLibrary = new NepLibrary();
    private final PosTerminalDevice posTerminalDevice;
    /**
     * Null until start, so any queued request made before start fails on execute with
     * NullPointerException.
     */
    private ExecutorService worker = null;

    public AllPosClient(final UICallback callback, final Logger logger, final Context context,
                        final boolean debug) {
        this.callback = callback;
        this.logger = logger;
        this.context = context;
        this.debug = debug;
        this.posTerminalDevice = new PosTerminalDevice(context);
    }

    @Override
    public void start() {
        // Set before the worker exists, so every queued task sees these static values.
        NepLibrary.context = this.context;
        NepLibrary.callback = this.callback;
        NepLibrary.debugEnabled = this.debug;
        this.worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public void login(final LoginRequest loginRequest) {
        this.worker.execute(() -> {
            final LoginResponse response = new LoginResponse();
            // A result of 0 or less skips the exchange and reports only the connection reason,
            // with globalStatus left unset here.
            if (this.nepLibrary.initNepLib(loginRequest.ipAddress) <= 0) {
                response.extendedResultList.add("Cannot connect to terminal " + loginRequest.ipAddress);
            } else {
                final long hMessage = this.nepLibrary.createMessage();
                this.nepLibrary.setField(hMessage, "MerchantId", loginRequest.merchantId);
                // Each URL adds another ServerUrl field, keeping array order; an empty array adds
                // none.
                for (String url : loginRequest.urls) {
                    this.nepLibrary.setField(hMessage, "ServerUrl", url);
                }
                // Sent by constant name, e.g. FIRST_ALIVE.
                this.nepLibrary.setField(hMessage, "LoadBalancing", loginRequest.loadBalancingAlgorithm.name());
                this.nepLibrary.setField(hMessage, "TerminalType", String.valueOf(loginRequest.terminalType));
                this.nepLibrary.setField(hMessage, "SilentMode", String.valueOf(loginRequest.silentMode));
                this.nepLibrary.setField(hMessage, "UpdateActivated", String.valueOf(loginRequest.updateActivated));
                response.globalStatus = exchange(hMessage, "LOGIN", response.extendedResultList);
                // Freed only on the connected branch, the only one that creates a handle.
                this.nepLibrary.freeMessage(hMessage);
            }
            this.callback.loginEnded(response);
        });
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public void fetchLocalTransactionList() {
        // Runs the LOCAL_TRANSACTIONS exchange on the worker and passes its count, or -1 on
        // failure, to the callback.
        this.worker.execute(() -> this.callback.fetchLocalTransactionListEnded(localTransactionsCount()));
    }

    @Override
    public void logoff() {
        this.worker.execute(() -> {
            final long hMessage = this.nepLibrary.createMessage();
            // The status is only logged; no callback reports the logoff.
            this.logger.info("Logoff: " + exchange(hMessage, "LOGOFF", new ArrayList<>()));
            this.nepLibrary.freeMessage(hMessage);
            // closeNepLib runs whatever the LOGOFF status was, after the handle is freed.
            this.nepLibrary.closeNepLib();
        });
    }

    @Override
    public void getTerminalInformation() {
        this.worker.execute(() -> {
            final int count = localTransactionsCount();
            TerminalInformation information = null;
            // A -1 count means the exchange failed, and the callback then gets null rather than a
            // partly filled object.
            if (count >= 0) {
                information = new TerminalInformation();
                information.clientVersion = getVersion();
                information.firmwareVersion = this.posTerminalDevice.getFirmwareName();
                information.model = this.posTerminalDevice.getModel();
                information.offlineTransactionsCount = count;
                information.serialNumber = this.posTerminalDevice.getDeviceSerial();
                information.supplier = this.posTerminalDevice.getManufacturer();
            }
            this.callback.getTerminalInformationEnded(information);
        });
    }

    @Override
    public void startUIRequest(final UIRequest request) {
        this.worker.execute(() -> {
            final long hMessage = this.nepLibrary.createMessage();
            this.nepLibrary.setField(hMessage, "ActionType", String.valueOf(request.actionType));
            this.nepLibrary.setField(hMessage, "Message", request.message);
            this.logger.info("UI request: " + exchange(hMessage, "START_UI_REQUEST", new ArrayList<>()));
            this.nepLibrary.freeMessage(hMessage);
        });
    }

    @Override
    public void abort() {
        // Runs on the calling thread, not the worker: the single worker may be inside a
        // transaction's exchange, and a queued abort would wait until that exchange ended. It only
        // sends; no reply is awaited.
        final long hMessage = this.nepLibrary.createMessage();
        this.nepLibrary.setField(hMessage, "MessageType", "ABORT");
        this.logger.info("Abort sent: " + this.nepLibrary.sendMessage(hMessage));
        this.nepLibrary.freeMessage(hMessage);
    }

    @Override
    public void startTransaction(final TransactionRequest request) {
        this.worker.execute(() -> {
            final TransactionResponse response = new TransactionResponse();
            final long hMessage = this.nepLibrary.createMessage();
            this.nepLibrary.setField(hMessage, "TransactionType", String.valueOf(request.transactionType));
            this.nepLibrary.setField(hMessage, "Amount", String.valueOf(request.amount));
            this.nepLibrary.setField(hMessage, "CurrencyAlpha", request.currency.alphaCode);
            this.nepLibrary.setField(hMessage, "CurrencyFraction", String.valueOf(request.currency.fraction));
            this.nepLibrary.setField(hMessage, "CurrencyNumeric", String.valueOf(request.currency.numericalCode));
            this.nepLibrary.setField(hMessage, "ForceCall", String.valueOf(request.forceCall));
            this.nepLibrary.setField(hMessage, "MerchantTransactionId", request.merchantTransactionId);
            this.nepLibrary.setField(hMessage, "CashierId", request.cashierID);
            if (request.adviceId != null) {
                this.nepLibrary.setField(hMessage, "AdviceId", request.adviceId);
            }
            // The fields below are read whatever the status, so the response is filled even after
            // a FAILURE.
            response.globalStatus = exchange(hMessage, "TRANSACTION", response.extendedResultList);
            response.authorizationCode = this.nepLibrary.getField(hMessage, "AuthorizationCode");
            response.merchantTicket = this.nepLibrary.getField(hMessage, "MerchantTicket");
            response.customerTicket = this.nepLibrary.getField(hMessage, "CustomerTicket");
            response.handWrittenTicket = this.nepLibrary.getField(hMessage, "HandWrittenTicket");
            response.smsTicket = this.nepLibrary.getField(hMessage, "SmsTicket");
            response.maskedPan = this.nepLibrary.getField(hMessage, "MaskedPan");
            response.cardEndOfValidity = this.nepLibrary.getField(hMessage, "CardEndOfValidity");
            // number turns a missing field into 0, and the cast narrows the long to int.
            response.localTransactionsCount = (int) number(hMessage, "LocalTransactionsCount");
            response.merchantLabel = this.nepLibrary.getField(hMessage, "MerchantLabel");
            response.initialDebitTransactionId = this.nepLibrary.getField(hMessage, "InitialDebitTransactionId");
            response.dateTime = this.nepLibrary.getField(hMessage, "DateTime");
            response.scheme = this.nepLibrary.getField(hMessage, "Scheme");
            response.aid = this.nepLibrary.getField(hMessage, "Aid");
            response.applicationName = this.nepLibrary.getField(hMessage, "ApplicationName");
            response.amount = number(hMessage, "Amount");
            response.tipsAmount = number(hMessage, "TipsAmount");
            response.adviceId = this.nepLibrary.getField(hMessage, "AdviceId");
            response.entryMode = this.nepLibrary.getField(hMessage, "EntryMode");
            // Boolean.parseBoolean is true only for "true" in any case, so a missing flag reads as
            // false.
            response.testCard = Boolean.parseBoolean(this.nepLibrary.getField(hMessage, "TestCard"));
            response.localMode = Boolean.parseBoolean(this.nepLibrary.getField(hMessage, "LocalMode"));
            response.trsRecorded = Boolean.parseBoolean(this.nepLibrary.getField(hMessage, "TrsRecorded"));
            this.nepLibrary.freeMessage(hMessage);
            this.callback.transactionEnded(response);
        });
    }

    /**
     * The terminal's count of local transactions, or -1 when it could not be asked
     */
    private int localTransactionsCount() {
        final long hMessage = this.nepLibrary.createMessage();
        int count = -1;
        // Only a SUCCESS reply is read; any other outcome keeps -1.
        if (exchange(hMessage, "LOCAL_TRANSACTIONS", new ArrayList<>()) == GlobalStatus.SUCCESS) {
            count = (int) number(hMessage, "LocalTransactionsCount");
        }
        this.nepLibrary.freeMessage(hMessage);
        return count;
    }

    private long number(final long hMessage, final String field) {
        final String value = this.nepLibrary.getField(hMessage, field);
        // A missing field gives 0; a present but non-numeric value throws NumberFormatException
        // out of the worker task.
        return value == null ? 0 : Long.parseLong(value);
    }

    /**
     * Sends the request set in hMessage and waits for the reply, which takes the same handle.
     * Returns the reply's status, and adds its reasons to reasons; a failed exchange is a FAILURE.
     */
    private GlobalStatus exchange(final long hMessage, final String messageType, final List<String> reasons) {
        this.nepLibrary.setField(hMessage, "MessageType", messageType);
        if (this.nepLibrary.sendMessage(hMessage) != 1) {
            reasons.add("Terminal not connected");
            return GlobalStatus.FAILURE;
        }
        int returnCode;
        // A 0 from receiveMessage repeats the wait; 1 is a reply, and any other value ends the
        // exchange as a FAILURE below.
        do {
            returnCode = this.nepLibrary.receiveMessage(hMessage, RECEIVE_TIMEOUT_SEC);
        } while (returnCode == 0);
        if (returnCode != 1) {
            reasons.add("No reply from terminal");
            return GlobalStatus.FAILURE;
        }
        String reason;
        // Every ExtendedResult occurrence is appended in order, e.g. two of them are indices 0 and
        // 1 and the loop stops at index 2.
        for (int i = 0; (reason = this.nepLibrary.getRepeatableField(hMessage, "ExtendedResult", i)) != null; i++) {
            reasons.add(reason);
        }
        // Only the exact text SUCCESS counts; a missing or different GlobalStatus field is a
        // FAILURE.
        return "SUCCESS".equals(this.nepLibrary.getField(hMessage, "GlobalStatus"))
                ? GlobalStatus.SUCCESS : GlobalStatus.FAILURE;
    }
}
