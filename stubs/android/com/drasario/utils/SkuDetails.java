// Stand-in for the in-app billing helper's product details: the shown price, its ISO 4217 currency code and
// the amount. The stand-in's inventory holds only those a test gave it.
package com.drasario.utils;

public class SkuDetails {

    private final String mPrice;
    private final String mCurrencyCode;
    private final double mPriceAmount;

    public SkuDetails(String price, String currencyCode, double priceAmount) {
        mPrice = price;
        mCurrencyCode = currencyCode;
        mPriceAmount = priceAmount;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public double getPriceAmount() {
        return mPriceAmount;
    }
}
