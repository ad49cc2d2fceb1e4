/*
 * A transaction's currency; its three values go out as the CurrencyAlpha, CurrencyFraction and
 * CurrencyNumeric fields.
 */
package com.sylavex.common.client.model;

public class Currency {

    public final String alphaCode;
    public final int fraction;
    public final int numericalCode;

    public Currency(final String alphaCode, final int fraction, final int numericalCode) {
        this.alphaCode = alphaCode;
        this.fraction = fraction;
        this.numericalCode = numericalCode;
    }
}
