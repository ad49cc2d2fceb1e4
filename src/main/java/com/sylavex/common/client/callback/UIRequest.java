package com.sylavex.common.client.callback;

import com.sylavex.common.client.model.MessageCode;

import java.util.List;

/**
 * What the terminal asks the application to show, and the labels of the answers it takes
 */
public class UIRequest {

    public ActionType actionType;
    public String message;
    public MessageCode code = null;
    public List<String> labelList = null;
    public int timeoutMs = 0;
    public boolean authenticationNeeded = false;

    public UIRequest(final ActionType actionType, final String message) {
        this.actionType = actionType;
        this.message = message;
    }

    public boolean isAuthenticationNeeded() {
        return this.authenticationNeeded;
    }
}
