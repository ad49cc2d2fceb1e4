package com.sylavex.common.client.callback;

import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionResponse;

/**
 * How the client answers the application
 */
public interface UICallback {

    /**
     * Shows a request of the terminal; returns the answer, or null when there is none
     */
    String postUIRequest(UIRequest request);

    void loginEnded(LoginResponse loginResponse);

    void transactionEnded(TransactionResponse transactionResponse);

    /**
     * terminalInformation is null when the terminal could not be asked
     */
    void getTerminalInformationEnded(TerminalInformation terminalInformation);

    /**
     * count is -1 when the terminal could not be asked
     */
    void fetchLocalTransactionListEnded(int count);
}
