/*
 * Preference screen where the user turns the passcode on and edits the passcode, its confirmation
 * and a hint. These are stored under the same keys that LockAppFragment and LockedFragment read.
 * RefreshView recomputes the summaries and the status title from the current values. It runs once
 * in onCreate, and after every preference change through the listener, which is registered only
 * between onResume and onPause.
 */
package com.drasario.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.drasario.R;
import com.drasario.WapoApplication;

public class PasswordSettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.password);

        RefreshView();
    }

    @SuppressWarnings("deprecation")
    private void RefreshView() {
        // Use password listing.
        CheckBoxPreference cbpUsePassword = (CheckBoxPreference) findPreference("checkbox_use_password");
        cbpUsePassword.setSummary(WapoApplication.appify(getApplicationContext(), cbpUsePassword.getSummary().toString()));

        // Password field listing.
        EditTextPreference etpPassword = (EditTextPreference) findPreference("edittext_password");
        etpPassword.setSummary(null);

        // Password verification field listing.
        EditTextPreference etpPasswordConfirm = (EditTextPreference) findPreference("edittext_password_confirm");
        etpPasswordConfirm.setSummary(null);

        // Password hint field listing.
        EditTextPreference etpPasswordHint = (EditTextPreference) findPreference("edittext_password_hint");
        etpPasswordHint.setSummary(etpPasswordHint.getText());

        // Password status listing.
        EditTextPreference etpPasswordStatus = (EditTextPreference) findPreference("edittext_password_status");
        // The status item's editor is made multi-line, with at least five lines.
        etpPasswordStatus.getEditText().setMinLines(5);
        etpPasswordStatus.getEditText().setSingleLine(false);

        // Texts that were never written come back null and are replaced with "", so the length
        // checks below never run on null.
        if (etpPassword.getText() == null) { etpPassword.setText(""); }
        if (etpPasswordConfirm.getText() == null) { etpPasswordConfirm.setText(""); }

        // Status precedence is: off, then missing password, then missing confirmation, then match
        // or mismatch. For example, on/"1234"/"" gives the confirm prompt, on/"1234"/"1243" gives
        // the mismatch title, and on/"1234"/"1234" gives passcode set, the same state
        // LockAppFragment treats as protected.
        if (cbpUsePassword.isChecked()) {
            if (etpPassword.getText().length() == 0) {
                etpPasswordStatus.setTitle(getResources().getString(R.string.passcode_on_not_set));
            } else if (etpPasswordConfirm.getText().length() == 0) {
                etpPasswordStatus.setTitle(getResources().getString(R.string.confirm_passcode));
            } else {
                if (etpPasswordConfirm.getText().equals(etpPassword.getText())) {
                    etpPasswordStatus.setTitle(getResources().getString(R.string.passcode_set));
                } else {
                    etpPasswordStatus.setTitle(getResources().getString(R.string.passcodes_dont_match));
                }
            }
        } else {
            etpPasswordStatus.setTitle(getResources().getString(R.string.passcode_off));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        WapoApplication.globalOnResume(getApplicationContext(), "SettingsActivity");

        // RefreshView reacts to changes only while the activity is resumed; onPause removes this
        // same listener.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        WapoApplication.globalOnPause(getApplicationContext(), "SettingsActivity");

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // refresh all summaries on any change
        RefreshView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        // Only the action bar home item is consumed, by going back; other items return false.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            consumed = true;
        }

        return consumed;
    }
}
