/*
 * Builds a geo URI from the three string extras and starts a view intent for it. It then finishes
 * at once, whether or not an app handled the intent, so this activity never shows a screen of its
 * own.
 */
package com.drasario.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.drasario.WapoApplication;

/**
 * Shows a location message's place: hands the Latitude and Longitude extras, labelled with the
 * Username extra, to the device's maps app and finishes.
 */
public class LocationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras nothing is started and the activity just finishes.
        if (extras != null) {
            String latitude = extras.getString("Latitude", "");
            String longitude = extras.getString("Longitude", "");
            String username = extras.getString("Username", "");

            // For latitude "51.5", longitude "-0.1" and username "user 7" this gives
            // geo:51.5,-0.1?q=51.5,-0.1(user%207). The q part drops a labelled pin. The name is
            // encoded because it sits inside the query.
            Uri geoUri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude
                    + "(" + Uri.encode(username) + ")");
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, geoUri));
            } catch (ActivityNotFoundException e) {
                Log.e(WapoApplication.getTag(), "No maps app to show a location");
            }
        }

        finish();
    }
}
