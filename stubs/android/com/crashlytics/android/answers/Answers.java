// Stand-in for Answers (Fabric analytics): no analytics service here, so events go to the log only.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers sInstance = new Answers();

    public static Answers getInstance() {
        return sInstance;
    }

    public void logContentView(ContentViewEvent event) {
        Log.i("Answers", "content view " + event);
    }

    public void logPurchase(PurchaseEvent event) {
        Log.i("Answers", "purchase " + event);
    }

    public void logStartCheckout(StartCheckoutEvent event) {
        Log.i("Answers", "start checkout " + event);
    }
}
