package com.sylavex.common.client.controller;

import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.TransactionRequest;

/**
 * A payment client; each request but getVersion and abort ends in a UICallback call
 */
public interface NepClient {

    void start();

    void login(LoginRequest loginRequest);

    String getVersion();

    void fetchLocalTransactionList();

    void logoff();

    void getTerminalInformation();

    void startUIRequest(UIRequest request);

    void abort();

    void startTransaction(TransactionRequest request);
}
