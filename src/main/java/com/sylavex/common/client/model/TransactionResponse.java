/*
 * Collects the outcome of a payment as public fields that are filled in after construction: a
 * status, extended results, ticket texts, card and amount data, and three flags. The is-getters
 * only return testCard, localMode and trsRecorded.
 */
package com.sylavex.common.client.model;

import java.util.ArrayList;
import java.util.List;

public class TransactionResponse {

    /**
     * Starts as FAILURE, so a response whose status is never set reads as failed.
     */
    public GlobalStatus globalStatus = GlobalStatus.FAILURE;
    /**
     * Final, so callers add entries to this list rather than replacing it.
     */
    public final List<String> extendedResultList = new ArrayList<>();
    public String authorizationCode;
    public String merchantTicket;
    public String customerTicket;
    public String handWrittenTicket;
    public String smsTicket;
    public String maskedPan;
    public String cardEndOfValidity;
    public int localTransactionsCount;
    public String merchantLabel;
    public String initialDebitTransactionId;
    public String dateTime;
    public String scheme;
    public String aid;
    public String applicationName;
    public long amount;
    public long tipsAmount;
    public String adviceId;
    public String entryMode;
    public boolean testCard;
    public boolean localMode;
    public boolean trsRecorded;

    public boolean isTestCard() {
        return this.testCard;
    }

    public boolean isLocalMode() {
        return this.localMode;
    }

    public boolean isTrsRecorded() {
        return this.trsRecorded;
    }
}
