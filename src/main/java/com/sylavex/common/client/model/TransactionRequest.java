/*
 * Describes one payment to run. Type, amount, currency, forceCall and merchant transaction id are
 * fixed by the constructor. cashierID and adviceId stay null until a caller assigns them.
 */
package com.sylavex.common.client.model;

public class TransactionRequest {

    public final TransactionType transactionType;
    public final long amount;
    public final Currency currency;
    public final boolean forceCall;
    public final String merchantTransactionId;
    /**
     * These two are the only mutable fields, and null is their starting value.
     */
    public String cashierID = null;
    public String adviceId = null;

    public TransactionRequest(final TransactionType transactionType, final long amount,
                              final Currency currency, final boolean forceCall,
                              final String merchantTransactionId) {
        this.transactionType = transactionType;
        this.amount = amount;
        this.currency = currency;
        this.forceCall = forceCall;
        this.merchantTransactionId = merchantTransactionId;
    }
}
