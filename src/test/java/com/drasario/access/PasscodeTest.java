/*
 * Robolectric tests of the app-lock passcode, driven the way a user reaches it: from the main
 * screen's drawer into the lock screen, or straight into the passcode settings screen. The static
 * helpers open the drawer item, read the fragment in the content frame, and click buttons on the
 * latest alert dialog. The private ones tap a settings row and write the shared preferences that
 * the app reads. Each test starts from what `AppTestBase` prepares, signs in where it needs an
 * account, seeds preferences, then checks the screen, the dialogs and the stored values.
 */
package com.drasario.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.drasario.AppTestBase;
import com.drasario.R;
import com.drasario.controllers.LockedController;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.views.ButtonWithImageBoxCustom;
import com.drasario.views.LockAppFragment;
import com.drasario.views.MainMaterialActivity;
import com.drasario.views.PasswordSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PasscodeTest extends AppTestBase {

    /** Starts (or resumes) the main screen and picks a drawer item. */
    static MainMaterialActivity openFromDrawer(ActivityController<MainMaterialActivity> controller, int title) {
        // `setup()` takes the activity through create, start and resume, so the drawer and its
        // first fragment exist before the search.
        MainMaterialActivity main = controller.setup().get();
        settle(300);
        ((View) findByText(main.findViewById(R.id.left_drawer), main.getString(title)).getParent()).performClick();
        // The second wait lets the fragment swap run, so `content(main)` returns the newly chosen
        // screen.
        settle(300);
        return main;
    }

    static View content(MainMaterialActivity main) {
        // Reads the view of whatever fragment currently fills `content_frame`, so it reflects the
        // last drawer choice.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    static boolean drawerLocked(MainMaterialActivity main) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        return drawer.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }

    static String latestMessage() {
        // `String.valueOf` turns a missing message into the text "null", so a wrong dialog fails
        // the equality check instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs the work the click posted, so the callers' assertions see
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View screen, int id) {
        ((ButtonWithImageBoxCustom) screen.findViewById(id)).getButton().performClick();
        settle(300);
    }

    private static boolean shown(View screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void storePasscode(String password, String confirm) {
        // `commit()` writes synchronously, so the values are in place before the activity is built
        // and reads them; password and confirmation are stored separately, which lets a test store
        // a pair that does not match.
        prefs().edit().putBoolean("checkbox_use_password", true).putString("edittext_password", password)
                .putString("edittext_password_confirm", confirm).commit();
    }

    /** Taps a row of the passcode settings; for a text row, types into its dialog and confirms; returns the status line. */
    private static String setting(PasswordSettingsActivity settings, int row, String text) {
        // Row positions as the tests use them: 0 switches the passcode on, 1 is the passcode, 2
        // its confirmation, 3 the hint; `text` is null for the switch row, which opens no dialog.
        settings.getListView().performItemClick(null, row, 0);
        if (text != null) {
            ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.edit)).setText(text);
            press(AlertDialog.BUTTON_POSITIVE);
        }
        return status(settings);
    }

    private static String status(PasswordSettingsActivity settings) {
        return String.valueOf(settings.findPreference("edittext_password_status").getTitle());
    }

    private static boolean showing(MainMaterialActivity main, Class<?> screen) {
        return screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void anUnpaidUserIsOfferedTheUpgradeInsteadOfSettingAPasscode() {
        signIn(app);
        MainMaterialActivity main = openFromDrawer(Robolectric.buildActivity(MainMaterialActivity.class), R.string.lock_the_app);
        assertTrue(shown(content(main), R.id.holder_no_password_set));
        tap(content(main), R.id.bwibc_set_passcode);
        assertEquals(main.getString(R.string.premium_only_general), latestMessage());
        // No activity was started, so tapping "set passcode" while unpaid never reaches the
        // settings screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void thePasscodeSettingsTellWhereTheUserIsStepByStep() {
        PasswordSettingsActivity settings = Robolectric.buildActivity(PasswordSettingsActivity.class).setup().get();
        assertEquals(settings.getString(R.string.passcode_off), status(settings));
        assertEquals(settings.getString(R.string.passcode_on_not_set), setting(settings, 0, null));
        assertEquals(settings.getString(R.string.confirm_passcode), setting(settings, 1, "Tiger7"));
        // The check is case-sensitive: "tiger7" against "Tiger7" counts as a mismatch.
        assertEquals(settings.getString(R.string.passcodes_dont_match), setting(settings, 2, "tiger7"));
        assertEquals(settings.getString(R.string.passcode_set), setting(settings, 2, "Tiger7"));
        // Once set, neither passcode row shows a summary, so the entered text never appears on
        // screen.
        assertNull(settings.findPreference("edittext_password").getSummary());
        assertNull(settings.findPreference("edittext_password_confirm").getSummary());
        setting(settings, 3, "my first cat");
        assertEquals("my first cat", prefs().getString("edittext_password_hint", null));
    }

    @Test
    public void aStoredPasscodeDoesNotLockTheAppWhileTheUserIsUnpaid() {
        signIn(app);
        // The confirmation differs only in case from the passcode.
        storePasscode("Tiger7", "TIGER7");
        // Saving the lock item as the last drawer choice makes the main screen reopen on
        // `LockAppFragment`; the test checks that this happens without locking the drawer.
        PrimitiveDataStorage.saveInt(app, "kStateLastSelectedDrawerPosition", MainMaterialActivity.MENU_ITEM_INDEX_LOCK_THE_APP);
        assertFalse(LockedController.shouldLockApp(app));
        MainMaterialActivity main = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
        settle(300);
        assertTrue(showing(main, LockAppFragment.class));
        assertFalse(drawerLocked(main));
    }

    @Test
    public void changingNeedsNoUpgradeAndTurningOffClearsThePasscodeButKeepsTheHint() {
        signIn(app);
        storePasscode("Tiger7", "Tiger7");
        prefs().edit().putString("edittext_password_hint", "cat").commit();
        // a lapsed subscriber: the passcode no longer locks the app
        MainMaterialActivity main = openFromDrawer(Robolectric.buildActivity(MainMaterialActivity.class), R.string.lock_the_app);
        View screen = content(main);
        assertTrue(shown(screen, R.id.holder_password_set));

        tap(screen, R.id.bwibc_change_passcode);
        // "Change" opens the settings screen with no premium check, unlike "set" in the first
        // test.
        assertEquals(PasswordSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tap(screen, R.id.bwibc_disable_passcode);
        assertEquals(main.getString(R.string.we_have_turned_off_your_passcode), latestMessage());
        assertTrue(shown(screen, R.id.holder_no_password_set));
        assertFalse(shown(screen, R.id.holder_password_set));
        assertFalse(prefs().getBoolean("checkbox_use_password", true));
        // Turning the passcode off leaves an empty string rather than removing the key, which is
        // why the default `null` is not returned.
        assertEquals("", prefs().getString("edittext_password", null));
        assertEquals("cat", prefs().getString("edittext_password_hint", null));
    }
}
