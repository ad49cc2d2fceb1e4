/*
 * Lists the two transaction types a request may carry: DEBIT and ADVICE_DEBIT.
 */
package com.sylavex.common.client.model;

public enum TransactionType {
    DEBIT, ADVICE_DEBIT
}
