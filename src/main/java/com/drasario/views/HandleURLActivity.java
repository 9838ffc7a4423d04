/*
 * Handles a VIEW intent from a URL intent filter by cutting a fixed 12-character prefix off the
 * data string, splitting the rest on "|" and reading a text part and a numeric part. Malformed
 * data is logged and the activity just shows its layout.
 */
package com.drasario.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.drasario.R;
import com.drasario.WapoApplication;

// This activity is used to handle URLs from an intent filter
public class HandleURLActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.handleurl_activity);

        // Process uri and extract parameters
        Intent intent = getIntent();
        if (intent.getAction() == Intent.ACTION_VIEW) {
            String dataString = intent.getDataString();

            // Only data strings containing "v=" are parsed; all others are logged as not
            // recognised.
            if (dataString.contains("v=")) {
                try {
                    // A string shorter than 12 characters, or one with no "|", throws an
                    // IndexOutOfBoundsException subclass; a non-numeric second part throws
                    // NumberFormatException; both are caught and logged.
                    String[] dataParts = dataString.substring(12).split("\\|");
                    String translationSubject = dataParts[0];
                    int phoneToUse = Integer.valueOf(dataParts[1]).intValue();
                } catch (IndexOutOfBoundsException | NumberFormatException e) {
                    Log.e(WapoApplication.getTag(), "URL NOT RECOGNISED");
                }
            } else {
                Log.e(WapoApplication.getTag(), "URL NOT RECOGNISED");
            }
        }
    }
}
