// Stand-in for the FinestWebView utilities' start-up holder: Base.initialize(Context), called once by the
// application, keeps the application context that ServiceUtil reads.
package com.thefinestartist;

import android.content.Context;

public class Base {

    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
