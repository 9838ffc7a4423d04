// Stand-in for Digits (Twitter's phone-number sign-in), a service that is gone: a plain dialog asks for the
// phone number and answers success with a session whose id and token are a SHA-256 digest of that number
// (digits and a leading '+' only), so the same number always gives the same session; an empty number answers
// failure. Digits.with(Application) is this stand-in's start-up call: it follows the resumed screen, on which
// authenticate() shows its dialog.
package com.digits.sdk.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digits {

    private static Activity sResumedActivity;

    public static class SessionManager {
        public void clearActiveSession() {
            // The stand-in keeps no session.
        }
    }

    private static final SessionManager sSessionManager = new SessionManager();

    public static void with(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) { sResumedActivity = activity; }
            public void onActivityPaused(Activity activity) { if (sResumedActivity == activity) sResumedActivity = null; }
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    public static SessionManager getSessionManager() {
        return sSessionManager;
    }

    public static void authenticate(DigitsAuthConfig config) {
        // Digits starts its own sign-in screens; here the dialog needs a resumed screen, so this
        // fails at once before with() is called or between screens.
        if (sResumedActivity == null) {
            config.mCallback.failure(new DigitsException("No screen to sign in on"));
            return;
        }
        askPhoneNumber(sResumedActivity, config.mCallback);
    }

    static void askPhoneNumber(Context context, final AuthCallback callback) {
        final EditText input = new EditText(context);
        input.setId(android.R.id.edit);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint("+1 555 0100");
        new AlertDialog.Builder(context)
                .setTitle("Your phone number")
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = input.getText().toString().replaceAll("[^0-9+]", "").replaceAll("(?<!^)\\+", "");
                        if (number.replace("+", "").length() == 0) {
                            callback.failure(new DigitsException("No phone number was entered"));
                        } else {
                            callback.success(sessionFor(number), number);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static DigitsSession sessionFor(String number) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(number.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            // Digits takes the id from its server; here 15 hex digits are 60 bits, so parseLong
            // never overflows and the id is never negative.
            return new DigitsSession(Long.parseLong(hex.substring(0, 15), 16), hex.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
