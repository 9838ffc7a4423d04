/*
 * Builds a preference screen from R.xml.filter. While it is resumed, it listens to its shared
 * preferences and turns each change into one of two WapoApplication flags. After every change, and
 * once at creation, it refreshes the two age summaries.
 */
package com.drasario.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.drasario.R;
import com.drasario.WapoApplication;

/**
 * The filter of the nearest and travel grids (GuysController reads these preferences). A change
 * flags the grid to reload, or, for the images-per-row setting, to resize, when it resumes.
 */
public class FilterActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.filter);

        // Shows the stored ages as soon as the screen opens, not only after the first edit.
        RefreshView();
    }

    /**
     * Copies each age field's text into its summary. findPreference only finds these keys after
     * addPreferencesFromResource has run, so this method must always come after it. A field with
     * no value yet shows no summary.
     */
    @SuppressWarnings("deprecation")
    private void RefreshView() {
        // Age fields show their value.
        EditTextPreference etpLowerAge = (EditTextPreference) findPreference("edittext_lowerage");
        etpLowerAge.setSummary(etpLowerAge.getText());

        EditTextPreference etpUpperAge = (EditTextPreference) findPreference("edittext_upperage");
        etpUpperAge.setSummary(etpUpperAge.getText());
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        WapoApplication.globalOnResume(getApplicationContext(), "FilterActivity");

        // The listener is registered here and removed in onPause, so only changes made while this
        // screen is in front set the flags.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();

        WapoApplication.globalOnPause(getApplicationContext(), "FilterActivity");

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // The images-per-row setting only resizes the grid; every other setting reloads it.
        if ("listpreference_images_in_row".equals(key)) {
            // The flags are only ever set to true here. Whatever reads them must clear them.
            WapoApplication.gPreferenceChangedImageSize = true;
        } else {
            WapoApplication.gPreferenceChanged = true;
        }

        // Refreshes after any change, because an edited age must show its new value in its
        // summary.
        RefreshView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        // Only the action bar's home item is handled, acting like Back. Every other item returns
        // false, and super is not consulted.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            consumed = true;
        }

        return consumed;
    }
}
