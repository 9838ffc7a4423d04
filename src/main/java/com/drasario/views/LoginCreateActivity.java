/*
 * First-run screen offering two routes into the app: logging in by phone through Digits, or
 * creating a profile. Login shows an explanatory dialog, runs Digits authentication, stores the
 * phone number and hands the session to LoginCreateController. The controller answers through the
 * outbox Handler, and handleMessage shows success or error dialogs, with success leading to
 * MainMaterialActivity. Create profile fetches Firebase remote config and opens
 * MainMaterialActivity once the fetch finishes, or at once on a second tap.
 * mDidTapCreateProfileAlready is the shared state that stops both of those paths from launching
 * the main activity.
 */
package com.drasario.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsAuthConfig;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.LoginCreateController;
import com.drasario.utils.PrimitiveDataStorage;

public class LoginCreateActivity extends ActionBarActivity implements Handler.Callback {
    private LoginCreateController mController;
    /**
     * Created on the main thread in onCreate; handleMessage posts all of its dialog work here.
     */
    private Handler mHandler;
    /**
     * True from the first create-profile tap until either the fetch callback or a second tap has
     * launched the main activity.
     */
    private Boolean mDidTapCreateProfileAlready = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_login_create);

        // Inbox Handler, Controller setup
        mHandler = new Handler();
        mController = new LoginCreateController(getApplicationContext());
        // Controller replies arrive at this activity's handleMessage through this handler.
        mController.addOutboxHandler(new Handler(this));

        // Listeners
        // Log in with Digits
        Button btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builderLoginAlert = new AlertDialog.Builder(LoginCreateActivity.this);
                builderLoginAlert.setMessage(getString(R.string.alert_login_purpose))
                        .setPositiveButton(getString(R.string.log_in), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Below AuthCallback is coming from digits
                                AuthCallback digitsCallback = new AuthCallback() {
                                    @Override
                                    public void success(DigitsSession session, String phoneNumber) {
                                        // Save the string
                                        PrimitiveDataStorage.saveString(LoginCreateActivity.this, "kRegisteredDigitsPhoneNumber", phoneNumber);

                                        // Tell the controller to take action associated with 1
                                        mController.handleMessage(LoginCreateController.MESSAGE_LOGIN_DIGITS, session);
                                    }
                                    @Override
                                    public void failure(DigitsException exception) {
                                        // Failures reported by Digits itself never reach the
                                        // controller. The user sees the exception's localized
                                        // message and stays on this screen.
                                        AlertDialog.Builder builderFailureAlert = new AlertDialog.Builder(LoginCreateActivity.this);
                                        builderFailureAlert.setMessage(getString(R.string.something_went_wrong) + " : " + exception.getLocalizedMessage())
                                                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                        AlertDialog alert = builderFailureAlert.create();
                                        alert.show();
                                    }
                                }; // end of digitsCallback

                                // The config below is coming from Digits
                                DigitsAuthConfig.Builder digitsAuthConfigBuilder = new DigitsAuthConfig.Builder()
                                        .withAuthCallBack(digitsCallback)
                                        .withEmailCollection(false)
                                        .withThemeResId(R.style.AppThemeWapoDigits);
                                // The outcome comes back through digitsCallback's success or
                                // failure method.
                                Digits.authenticate(digitsAuthConfigBuilder.build());
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builderLoginAlert.create();
                alert.show();
            }
        });

        // Create profile
        Button btnCreateProfile = (Button) findViewById(R.id.btn_create);
        btnCreateProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while the remote config fetch is still pending skips waiting and
                // opens the main activity right away.
                if (mDidTapCreateProfileAlready) {
                    WapoApplication.gHasShownLoginCreateView = true;

                    // CUSTOM ACTIVITY ---------
                    finish(); // Kill the login activity
                    Intent appActivityIntent = new Intent(LoginCreateActivity.this, MainMaterialActivity.class); // go to the main material activity
                    startActivity(appActivityIntent);  // Start main activity
                    // -------------------------

                    mDidTapCreateProfileAlready = false;
                } else {
                    mDidTapCreateProfileAlready = true;

                    long cacheExpiration = 3600; // 1 hour in seconds.
                    // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
                    // retrieve values from the service.
                    if (WapoApplication.gFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                        cacheExpiration = 0;
                    }
                    // Fetched values take effect only after activateFetched. A failed fetch still
                    // lets the user continue with whatever config is already active.
                    WapoApplication.gFirebaseRemoteConfig.fetch(cacheExpiration)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        Log.e(WapoApplication.getTag(), "Fetch Succeeded");
                                        WapoApplication.gFirebaseRemoteConfig.activateFetched();
                                    } else {
                                        Log.e(WapoApplication.getTag(), "Fetch failed");
                                    }

                                    // A second tap has already gone on to the main activity
                                    if (!mDidTapCreateProfileAlready) {
                                        return;
                                    }

                                    // Marks the login/create screen as shown in the app-wide state
                                    // before leaving, as the second-tap path does.
                                    WapoApplication.gHasShownLoginCreateView = true;

                                    // CUSTOM ACTIVITY ---------
                                    finish(); // Kill the login activity
                                    Intent appActivityIntent = new Intent(LoginCreateActivity.this, MainMaterialActivity.class); // go to the main material activity
                                    startActivity(appActivityIntent);  // Start main activity
                                    // -------------------------

                                    mDidTapCreateProfileAlready = false;
                                }
                            });
                }
            }
        });
    }

    // Outbox Handler
    public boolean handleMessage(Message msg) {
        // Returns true for the two controller replies handled here and false for any other code,
        // so the Handler can fall back to its default handling.
        boolean handled = true;
        switch (msg.what) {
            case LoginCreateController.MESSAGE_LOGIN_DIGITS_DONE: // restored profile success
                // The dialog is posted to the main-thread handler rather than shown inline.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginCreateActivity.this);
                        builder.setMessage(getString(R.string.alert_loginrestoredprofilesuccess))
                                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    // Only dismissing the success dialog closes this screen and
                                    // opens the main activity; until then the user stays here.
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();

                                        // CUSTOM ACTIVITY ---------
                                        finish(); // Kill the setup activity
                                        Intent appActivityIntent = new Intent(LoginCreateActivity.this, MainMaterialActivity.class);
                                        startActivity(appActivityIntent);
                                        // -------------------------
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
                break;
            case LoginCreateController.MESSAGE_LOGIN_DIGITS_ERROR: // Digits login error
                // Message data
                final String loginDigitsErrorString = (String)msg.obj;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The user has to register first.
                        if (loginDigitsErrorString.equals("userShouldRegister")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginCreateActivity.this);
                            builder.setMessage(getString(R.string.alert_addingloginnoprofilealreadyexists))
                                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            // General error.
                            AlertDialog.Builder builderFailureAlert = new AlertDialog.Builder(LoginCreateActivity.this);
                            builderFailureAlert.setMessage(getString(R.string.something_went_wrong) + " : " + loginDigitsErrorString)
                                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builderFailureAlert.create();
                            alert.show();
                        }
                    }
                });
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }
}
