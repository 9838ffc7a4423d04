/*
 * Robolectric tests of the profile editor on the main screen, run against a local `WapoServer`.
 * The helpers inherited from `AccountScreen` open the editor, type into fields, pick or take
 * photos, wait on dialogs and read records back from the server. Each test first walks one job end
 * to end as a user would start it: create, retry a failed load, save, change units, delete, log
 * out, register a phone, handle photos. It then checks both the screen and what the server stored.
 * Tests that change shared state put it back: the remote-config defaults after each test, and the
 * server process and accounts address inside `finally` blocks.
 */
package com.drasario.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;

import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.models.Photo;
import com.drasario.server.WapoServer;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.views.ButtonWithImageBoxCustom;
import com.drasario.views.LoginCreateActivity;
import com.drasario.views.MainMaterialActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The profile editor's jobs, each from where a user starts it, then the rules they rest on. */
public class AccountJobsTest extends AccountScreen {

    /**
     * Gives the left drawer's lock mode, so tests can tell a signed-out state (locked closed) from
     * a signed-in one (unlocked).
     */
    int drawerLock() {
        return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.LEFT);
    }

    @Test
    public void createAProfileAtFirstRunUploadsItsPhotoAndOpensNearest() throws Exception {
        firstRun();
        assertEquals(main.getString(R.string.createprofile), title());
        // At first run the age warning comes before anything else, and it must be dismissed before
        // the form can be used.
        awaitDialog(R.string.alert_youmustbeover18);
        press(R.string.ok);
        tap(R.id.bwibc_edit_profile_create);
        awaitDialog(R.string.alert_youmustchooseausername);
        press(R.string.ok);
        // Slot 5 is the extra slot that is premium; before a profile exists the dialog uses the
        // "without profile" wording.
        tapSlot(5, R.id.menu_options_no_photo_gallery);
        assertEquals(main.getString(R.string.premium_only_extra_photos_without_profile), dialogText());
        press(R.string.not_now);

        pickFromGallery(0, R.id.menu_options_no_photo_gallery, jpeg(new File(app.getCacheDir(), "me.jpg"), Color.RED));
        type(R.id.edit_profile_username, "Robin");
        type(R.id.edit_profile_age, "27");
        type(R.id.height_row_centimetres_edittext, "175");
        type(R.id.weight_row_kilograms_edittext, "70");
        tap(R.id.bwibc_edit_profile_create);
        awaitDialog(R.string.your_profile_has_been_created_check_out_whos_onlin);
        int id = WapoApplication.getAccountId(app);
        // Height and weight come back from the server as decimals, so "175" and "70" typed into
        // the form read as "175.0 70.0".
        assertEquals("Robin 27 175.0 70.0", field(id, "username") + " " + field(id, "age") + " " + field(id, "height") + " " + field(id, "weight"));
        // The server record carries the same secure UDID the device saved locally.
        assertEquals(field(id, "secureUdid"), PrimitiveDataStorage.getString(app, "kUdidSecure"));
        assertEquals("1:0", photos(id));

        press(R.string.ok);
        settle(600);
        assertEquals(main.getString(R.string.nearest), title());
        // Creating the profile unlocks the drawer, the reverse of what deleting does.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLock());
    }

    @Test
    public void aFailedLoadOffersRetryWhichLoadsTheProfileInEditMode() {
        signIn(app);
        // Saving drawer position 2 makes the main screen reopen on the profile editor, so the
        // failed load happens at startup.
        PrimitiveDataStorage.saveInt(app, "kStateLastSelectedDrawerPosition", 2);
        WapoServer.stop();
        // Waiting until the server reports no state makes sure the first load really fails.
        settle(() -> WapoServer.state() == null);
        try {
            main = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
            settle(() -> shown(R.id.edit_profile_unableToLoad));
            assertFalse(shown(R.id.edit_profile_form));
        } finally {
            // The server restarts in `finally`, so later tests still have it even if an assertion
            // above throws, and so the retry below can succeed.
            WapoServer.start();
        }
        ((ButtonWithImageBoxCustom) main.findViewById(R.id.edit_profile_unableToLoad_button)).getButton().performClick();
        settle(() -> "Sam".equals(text(R.id.edit_profile_username)));
        assertEquals(main.getString(R.string.edit_profile), title());
        assertTrue(shown(R.id.edit_profile_form) && shown(R.id.cv_bwibc_edit_profile_save) && shown(R.id.cv_bwibc_edit_profile_delete));
        assertFalse(shown(R.id.bwibc_edit_profile_create) || shown(R.id.edit_profile_unableToLoad));
        // Field values of the test account "Sam" as the retried load fills them in edit mode.
        assertEquals("30 Test account 180 75", text(R.id.edit_profile_age) + " " + text(R.id.edit_profile_tagline) + " "
                + text(R.id.height_row_centimetres_edittext) + " " + text(R.id.weight_row_kilograms_edittext));
        assertEquals(3, position(R.id.edit_profile_role));
    }

    @After
    public void restoreRemoteConfig() {
        // Puts back the bundled defaults after every test, since
        // `socialHandlesAreHiddenWhenRemoteConfigSaysSo` overrides them.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
    }

    @Test
    public void socialHandlesAreHiddenWhenRemoteConfigSaysSo() {
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.singletonMap("social_fields_enabled", (Object) false));
        signIn(app);
        openFromDrawer("Sam");
        assertFalse(shown(R.id.edit_profile_form_social));
    }

    @Test
    public void saveChangesWithTheAtHelperForSocialHandles() {
        signIn(app);
        openFromDrawer("Sam");
        assertTrue(shown(R.id.edit_profile_form_social));
        EditText instagram = (EditText) main.findViewById(R.id.edit_profile_instagram);
        EditText twitter = (EditText) main.findViewById(R.id.edit_profile_twitter);
        instagram.requestFocus();
        // Focusing an empty handle field fills in "@" as a prefix for the user.
        assertEquals("@", instagram.getText().toString());
        instagram.append("sam.ig");
        twitter.requestFocus();
        assertEquals("@", twitter.getText().toString());
        main.findViewById(R.id.edit_profile_tagline).requestFocus();
        // Leaving a field that holds only "@" clears it again, so the unused Twitter handle is
        // saved as an empty string.
        assertEquals("", twitter.getText().toString());
        type(R.id.edit_profile_tagline, "Back in town");
        type(R.id.edit_profile_age, "31");
        save();
        assertEquals("Back in town|31|@sam.ig|", field(WapoServer.TEST_ID, "tagLine") + "|" + field(WapoServer.TEST_ID, "age") + "|"
                + field(WapoServer.TEST_ID, "instagram") + "|" + field(WapoServer.TEST_ID, "twitter"));
    }

    @Test
    public void heightAndWeightInEachMeasurementSystemConvertBothWays() {
        signIn(app);
        openFromDrawer("Sam");
        assertTrue(shown(R.id.height_row_centimetres_edittext) && shown(R.id.weight_row_kilograms_edittext));
        assertFalse(shown(R.id.height_row_feet_edittext) || shown(R.id.weight_row_stones_edittext));

        select(R.id.weight_measurement_system_spinner, 1);
        // Changing the weight system moves the height spinner to the same position, so the two
        // stay in step.
        assertEquals(1, position(R.id.height_measurement_system_spinner));
        assertFalse(shown(R.id.height_row_centimetres_edittext) || shown(R.id.weight_row_kilograms_edittext) || shown(R.id.weight_row_allpounds_edittext));
        // Starting from 180 cm and 75 kg: 180 / 2.54 ≈ 70.9 in shows as 5 ft 11 in, and 75 kg ≈
        // 165.3 lb shows as 11 st 11 lb.
        assertEquals("5 ft 11 in, 11 st 11 lb", imperial());
        type(R.id.height_row_feet_edittext, "6");
        type(R.id.height_row_inches_edittext, "0");
        type(R.id.weight_row_stones_edittext, "12");
        type(R.id.weight_row_pounds_edittext, "7");
        save();
        // 6 ft 0 in is 72 in × 2.54 = 182.88 cm, and 12 st 7 lb is 12 × 14 + 7 = 175 lb, stored as
        // kilograms.
        assertEquals(182.88, boy(WapoServer.TEST_ID).get("height").getAsDouble(), 0.001);
        assertEquals(175 * 0.45359237, boy(WapoServer.TEST_ID).get("weight").getAsDouble(), 0.001);
        assertEquals("6 ft 0 in, 12 st 7 lb", imperial());

        select(R.id.height_measurement_system_spinner, 2);
        // Position 2 is kept as the app-wide measurement system, and it shows weight in pounds
        // alone with height still in feet.
        assertEquals(2, WapoApplication.getMeasurementSystem(app));
        assertTrue(shown(R.id.weight_row_allpounds_edittext) && shown(R.id.height_row_feet_edittext));
        assertFalse(shown(R.id.weight_row_stones_edittext) || shown(R.id.weight_row_pounds_edittext));
        // 175 lb, entered in stones and pounds, carries over into the pounds-only field.
        assertEquals("175", text(R.id.weight_row_allpounds_edittext));
        type(R.id.weight_row_allpounds_edittext, "200");
        save();
        assertEquals(200 * 0.45359237, boy(WapoServer.TEST_ID).get("weight").getAsDouble(), 0.001);

        select(R.id.weight_measurement_system_spinner, 0);
        // Back in metric, 182.88 cm shows as 182 and 200 lb ≈ 90.72 kg shows as 90, so these
        // fields drop the fraction rather than round it.
        assertEquals("182 90", text(R.id.height_row_centimetres_edittext) + " " + text(R.id.weight_row_kilograms_edittext));
    }

    String imperial() {
        return text(R.id.height_row_feet_edittext) + " ft " + text(R.id.height_row_inches_edittext) + " in, "
                + text(R.id.weight_row_stones_edittext) + " st " + text(R.id.weight_row_pounds_edittext) + " lb";
    }

    @Test
    public void eachRoleIsSavedByNameAndLoadsBackToItsPosition() {
        signIn(app);
        openFromDrawer("Sam");
        // The index into this array is the spinner position; position 0 saves an empty role.
        String[] names = {"", "Active", "Active/Versatile", "Versatile", "Passive/Versatile", "Passive"};
        // The positions are visited out of order so that each save changes the stored role; the
        // last one is 4, which the reload must restore.
        for (int p : new int[]{0, 5, 3, 2, 1, 4}) {
            select(R.id.edit_profile_role, p);
            save();
            assertEquals(names[p], field(WapoServer.TEST_ID, "role"));
        }
        restart("Sam");
        // After a restart the role saved by name, "Passive/Versatile", comes back as spinner
        // position 4.
        assertEquals(4, position(R.id.edit_profile_role));
    }

    @Test
    public void deleteTheProfileAfterConfirmingGoesBackToAnEmptyCreateForm() {
        signInAs(101, "seed-101");
        openFromDrawer("Alex");
        assertTrue(slotImage(0).endsWith("seed101a.jpg"));
        tap(R.id.cv_bwibc_edit_profile_delete);
        awaitDialog(R.string.alert_confirmdeleteprofile);
        press(R.string.yes);
        awaitDialog(R.string.your_profile_has_been_deleted_from_our_systems_fee);
        // The server marks the profile deleted, and locally the account id drops to zero or below.
        assertTrue(boy(101).get("deleted").getAsBoolean());
        assertTrue(WapoApplication.getAccountId(app) <= 0);
        assertEquals(main.getString(R.string.createprofile), title());
        assertTrue(shown(R.id.bwibc_edit_profile_create));
        assertFalse(shown(R.id.cv_bwibc_edit_profile_save) || shown(R.id.cv_bwibc_edit_profile_delete));
        // The editor falls back to an empty create form with the drawer locked closed, as at first
        // run.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLock());
        assertEquals("", text(R.id.edit_profile_username) + text(R.id.edit_profile_tagline) + text(R.id.edit_profile_age));
        assertTrue(slotImage(0).endsWith(WapoApplication.gNoPhotoPlusFilename));
    }

    @Test
    public void logOutOfThisDeviceReturnsToTheLoginScreen() {
        signIn(app);
        openFromDrawer("Sam");
        tap(R.id.cv_bwibc_log_out_from_device);
        awaitDialog(R.string.alert_areyousure_log_out);
        press(R.string.log_out);
        assertEquals(LoginCreateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(WapoApplication.getAccountId(app) <= 0);
        // Logging out only clears the local sign-in: the server profile is not marked deleted.
        assertFalse(boy(WapoServer.TEST_ID).get("deleted").getAsBoolean());
    }

    @Test
    public void photosFromGalleryAndCameraUploadOnSaveWithProgressAndADeletedOneGoesOnTheNextSave() throws Exception {
        signIn(app);
        openFromDrawer("Sam");
        pickFromGallery(0, R.id.menu_options_no_photo_gallery, jpeg(new File(app.getCacheDir(), "red.jpg"), Color.RED));
        takeWithCamera(1, R.id.menu_options_no_photo_camera, Color.BLUE);
        save();
        assertEquals("1:0 2:0", photos(WapoServer.TEST_ID));
        ProgressDialog upload = null;
        // The loop keeps the last progress dialog among those shown, which is the upload dialog
        // this save opened.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) upload = (ProgressDialog) d;
        assertTrue(upload.getProgress() > 50);
        // Once uploaded, both slots show server URLs instead of local files.
        assertTrue(slotImage(0).startsWith("http") && slotImage(1).startsWith("http"));

        tapSlot(0, R.id.menu_options_with_photo_edit_delete);
        // Deleting a photo clears its slot at once, but the server keeps it until the next save.
        assertTrue(slotImage(0).endsWith(WapoApplication.gNoPhotoPlusFilename));
        save();
        assertEquals("2:0", photos(WapoServer.TEST_ID));
    }

    @Test
    public void lockAndExtraSlotsArePremiumWhileUnpaidAndALockedPhotoUnlocks() throws Exception {
        signInAs(101, "seed-101");
        // Makes one of account 101's photos private on the server before the editor loads, so the
        // editor shows a locked photo.
        call("general/MakePhotoPrivate?thisBoyId=101&udid=seed-101&photoNumber=1");
        openFromDrawer("Alex");
        tapSlot(1, R.id.menu_options_with_photo_edit_lock);
        assertEquals(main.getString(R.string.premium_only_general), dialogText());
        press(R.string.not_now);
        for (int item : new int[]{R.id.menu_options_no_photo_gallery, R.id.menu_options_no_photo_camera}) {
            tapSlot(5, item);
            assertEquals(main.getString(R.string.premium_only_extra_photos_with_profile), dialogText());
            press(R.string.not_now);
        }
        // No picker or camera activity was started, so the premium prompts stop the job before any
        // photo is chosen.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("1:10 2:7", photos(101));

        tapSlot(0, R.id.menu_options_with_locked_photo_unlock);
        settle(() -> main.getString(R.string.photo_unlocked).equals(ShadowToast.getTextOfLatestToast()));
        // Unlocking slot 0's photo changes only its own entry, "1:10" to "1:0", and leaves "2:7"
        // as it was.
        assertEquals("1:0 2:7", photos(101));
    }

    static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each byte of the digest becomes two lowercase hex digits, so the result can be compared
        // with the server's `phoneToken`.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    void enterPhoneNumber(String number) {
        tap(R.id.auth_button);
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText(number);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void registerAPhoneNumberOrBeToldToLogInWhenItBelongsToAnotherProfile() throws Exception {
        // Registers the hash of this number to account 105 first, so the same number entered below
        // belongs to another profile.
        call("accounts/RegisterWithDigitsId?boyId=105&udid=seed-105&oauthEchoTokenAndSecret=" + sha256("+447700900105"));
        signIn(app);
        openFromDrawer("Sam");
        assertTrue(shown(R.id.profile_sharing_holder));
        assertFalse(shown(R.id.profile_sharing_registered_holder));

        // Typed with spaces, yet it must match the registration made without them, so the app
        // removes the spaces before hashing.
        enterPhoneNumber("+44 7700 900105");
        awaitDialog(R.string.alert_addingloginprofilealreadyexists);
        press(R.string.ok);
        // Both values must be empty: after a refusal neither the device nor the server keeps the
        // number.
        assertEquals("", PrimitiveDataStorage.getString(app, "kRegisteredDigitsPhoneNumber") + field(WapoServer.TEST_ID, "phoneToken"));

        String server = WapoApplication.gServerAccountsGetPut;
        // An address with port 1 makes the registration request fail; it is restored in `finally`
        // so the retry below and later tests reach the server again.
        WapoApplication.gServerAccountsGetPut = "localhost:1";
        try {
            enterPhoneNumber("+44 7700 900100");
            // The error dialog shows the generic message followed by " : " and an empty detail.
            String failed = main.getString(R.string.something_went_wrong) + " : ";
            settle(() -> failed.equals(dialogText()));
            assertEquals(failed, dialogText());
            press(R.string.ok);
        } finally {
            WapoApplication.gServerAccountsGetPut = server;
        }

        enterPhoneNumber("+44 7700 900100");
        awaitDialog(R.string.alert_addingloginprofilesuccess);
        press(R.string.ok);
        assertEquals(sha256("+447700900100"), field(WapoServer.TEST_ID, "phoneToken"));
        assertTrue(shown(R.id.profile_sharing_registered_holder));
        assertFalse(shown(R.id.profile_sharing_holder));
        assertNotNull(byText(main.findViewById(R.id.profile_sharing_registered_holder), main.getString(R.string.profile_sharing_registered_body) + " +447700900100"));
        tap(R.id.cv_bwibc_edit_profile_delete);
        // With a phone registered, deleting asks for the stronger confirmation text.
        awaitDialog(R.string.alert_confirmdeleteprofileelevated);
    }

    @Test
    public void saveAndDeleteFailWhenTheServerNoLongerKnowsTheProfile() throws Exception {
        signIn(app);
        openFromDrawer("Sam");
        // Deletes the profile on the server behind the open editor, so both save and delete below
        // reach a server that no longer knows it.
        call("accounts/DeleteBoy?boyId=" + WapoServer.TEST_ID + "&udid=test-secure-udid");
        tap(R.id.cv_bwibc_edit_profile_save);
        settle(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.alert_problemsavingprofile), ShadowToast.getTextOfLatestToast());
        tap(R.id.cv_bwibc_edit_profile_delete);
        press(R.string.yes);
        settle(() -> main.getString(R.string.alert_problemdeletingprofile).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(main.getString(R.string.alert_problemdeletingprofile), ShadowToast.getTextOfLatestToast());
        // A failed delete keeps the local sign-in.
        assertEquals(WapoServer.TEST_ID, WapoApplication.getAccountId(app));
    }

    @Test
    public void failedUploadsKeptOnTheDeviceAreRetriedAfterTheNextLoad() throws Exception {
        // Only "kept.jpg" is written to the files directory; "lost.jpg" has no file behind it.
        jpeg(new File(app.getFilesDir(), "kept.jpg"), Color.GREEN);
        ArrayList<Photo> dirty = new ArrayList<>();
        dirty.add(new Photo("kept.jpg", 2, false, true, false, false));
        dirty.add(new Photo("lost.jpg", 3, false, true, false, false));
        PrimitiveDataStorage.saveSerializable(app, "kDirtyPhotos", dirty);
        signIn(app);
        openFromDrawer("Sam");
        settle(() -> slotImage(2).startsWith("http"));
        assertEquals("3:0", photos(WapoServer.TEST_ID));
        // The entry whose upload succeeded is removed from the stored list, while the one with no
        // file stays in it for a later retry.
        List<Photo> left = (List<Photo>) PrimitiveDataStorage.getSerializable(app, "kDirtyPhotos");
        assertEquals(1, left.size());
        assertEquals("lost.jpg", left.get(0).getFilename());
    }

    @Test
    public void aPhotoAlreadyInAnotherSlotIsRefused() throws Exception {
        signIn(app);
        openFromDrawer("Sam");
        File red = jpeg(new File(app.getCacheDir(), "red.jpg"), Color.RED);
        pickFromGallery(0, R.id.menu_options_no_photo_gallery, red);
        pickFromGallery(1, R.id.menu_options_no_photo_gallery, red);
        // Picking the same file for a second slot shows a toast and leaves that slot empty, so
        // only one photo reaches the server.
        assertEquals(main.getString(R.string.photo_already_added), ShadowToast.getTextOfLatestToast());
        assertTrue(slotImage(1).endsWith(WapoApplication.gNoPhotoPlusFilename));
        save();
        assertEquals("1:0", photos(WapoServer.TEST_ID));
    }
}
