// Stand-in for the Answers (Fabric analytics) start-checkout event.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class StartCheckoutEvent extends AnswersEvent {

    public StartCheckoutEvent putTotalPrice(BigDecimal price) {
        mAttributes.put("totalPrice", price);
        return this;
    }

    public StartCheckoutEvent putCurrency(Currency currency) {
        mAttributes.put("currency", currency);
        return this;
    }
}
