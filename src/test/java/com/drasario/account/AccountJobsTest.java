package com.drasario.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drasario.AppTestBase;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.models.Photo;
import com.drasario.server.WapoServer;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.views.AccountFragment;
import com.drasario.views.ButtonWithImageBoxCustom;
import com.drasario.views.LoginCreateActivity;
import com.drasario.views.MainMaterialActivity;
import com.drasario.widgets.CoverFlow;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;

/** The profile editor's jobs, each from where a user starts it, against the server stand-in. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountJobsTest extends AppTestBase {
    static {
        // a spinner tells its listener only when its selection really changes, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    MainMaterialActivity main;

    /** First run: the login/create choice, then Create. */
    MainMaterialActivity firstRun() {
        MainMaterialActivity first = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
        settle(() -> shadowOf(first).peekNextStartedActivity() != null);
        LoginCreateActivity chooser = Robolectric.buildActivity(LoginCreateActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        ((Button) chooser.findViewById(R.id.btn_create)).performClick();
        settle(() -> shadowOf(chooser).peekNextStartedActivity() != null);
        main = Robolectric.buildActivity(MainMaterialActivity.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
        settle(() -> dialogText() != null);
        return main;
    }

    /** The signed-in user taps the drawer's profile header; the loaded profile fills the form. */
    MainMaterialActivity openFromDrawer(String username) {
        main = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
        View drawer = main.findViewById(R.id.left_drawer);
        String hint = main.getString(R.string.tap_to_edit_profile);
        settle(() -> findByText(drawer, hint) != null);
        ((View) findByText(drawer, hint).getParent().getParent()).performClick();
        settle(() -> username.equals(text(R.id.edit_profile_username)));
        return main;
    }

    /** The app started again: it comes back to the screen last chosen in the drawer. */
    MainMaterialActivity restart(String username) {
        main = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
        settle(() -> username.equals(text(R.id.edit_profile_username)));
        return main;
    }

    String text(int id) {
        View v = main.findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    void tap(int id) {
        main.findViewById(id).performClick();
        settle(100);
    }

    void select(int spinnerId, int position) {
        ((Spinner) main.findViewById(spinnerId)).setSelection(position);
        settle(200);
    }

    static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() || d instanceof ProgressDialog ? null : String.valueOf(shadowOf(d).getMessage());
    }

    void awaitDialog(int message) {
        String expected = main.getString(message);
        settle(() -> expected.equals(dialogText()));
        assertEquals(expected, dialogText());
    }

    /** Presses the showing alert's button with this label. */
    void press(int label) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button b = d.getButton(which);
            if (b != null && b.getVisibility() == View.VISIBLE && main.getString(label).contentEquals(b.getText())) {
                b.performClick();
                settle(100);
                return;
            }
        }
        fail("no button " + main.getString(label));
    }

    /** Save, then the saved notice. */
    void save() {
        tap(R.id.cv_bwibc_edit_profile_save);
        awaitDialog(R.string.your_changes_have_been_saved);
        press(R.string.ok);
    }

    static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a cover-flow slot, then the popup menu's item. */
    void tapSlot(int slot, int itemId) {
        CoverFlow flow = (CoverFlow) main.findViewById(R.id.coverflow);
        flow.performItemClick(flow, slot, slot);
        settle(100);
        ShadowWindowManagerImpl wm = Shadow.extract(main.getWindowManager());
        for (View root : wm.getViews()) {
            ListView list = findList(root);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    settle(100);
                    return;
                }
            }
        }
        fail("no menu item " + main.getResources().getResourceEntryName(itemId));
    }

    String slotImage(int slot) {
        return (String) ((CoverFlow) main.findViewById(R.id.coverflow)).getAdapter().getItem(slot);
    }

    /** A JPEG of one colour, written where a picker or camera would leave it. */
    static File jpeg(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The gallery answers the fragment's pick with this file. */
    void pickFromGallery(int slot, int itemId, File picked) {
        String before = slotImage(slot);
        ShadowToast.reset();
        tapSlot(slot, itemId);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle(() -> ShadowToast.getLatestToast() != null || !slotImage(slot).equals(before));
    }

    /** The device's media store, which Robolectric lacks: scanning a file answers with the file's own Uri. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        @Override public android.os.Bundle call(String method, String path, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** A device with its storage mounted and a media store. */
    static void cameraReady() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** The camera writes its picture where the fragment asked, then answers. */
    void takeWithCamera(int slot, int itemId, int color) throws Exception {
        ShadowToast.reset();
        tapSlot(slot, itemId);
        assertNull(ShadowToast.getTextOfLatestToast());
        Intent shot = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        jpeg(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), color);
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, null);
        settle(() -> slotImage(slot).startsWith("/"));
    }

    void signInAs(int id, String udid) {
        WapoApplication.setAccountId(app, id);
        PrimitiveDataStorage.saveString(app, "keyAccountUdid", udid);
    }

    static JsonObject boy(int uid) {
        for (JsonElement b : JsonParser.parseString(WapoServer.state()).getAsJsonObject().getAsJsonArray("boys")) {
            if (b.getAsJsonObject().get("uid").getAsInt() == uid) return b.getAsJsonObject();
        }
        return null;
    }

    static String photos(int uid) {
        StringBuilder s = new StringBuilder();
        for (JsonElement p : boy(uid).getAsJsonArray("photos")) {
            JsonObject o = p.getAsJsonObject();
            s.append(o.get("number").getAsInt()).append(':').append(o.get("rating").getAsInt()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void createAProfileAtFirstRunUploadsItsPhotoAndOpensNearest() throws Exception {
        firstRun();
        assertEquals(main.getString(R.string.createprofile), main.getSupportActionBar().getTitle());
        awaitDialog(R.string.alert_youmustbeover18);
        press(R.string.ok);
        tap(R.id.bwibc_edit_profile_create);
        awaitDialog(R.string.alert_youmustchooseausername);
        press(R.string.ok);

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
        JsonObject robin = boy(id);
        assertEquals("Robin", robin.get("username").getAsString());
        assertEquals(27, robin.get("age").getAsInt());
        assertEquals(175.0, robin.get("height").getAsDouble(), 0);
        assertEquals(70.0, robin.get("weight").getAsDouble(), 0);
        assertEquals(robin.get("secureUdid").getAsString(), PrimitiveDataStorage.getString(app, "kUdidSecure"));
        assertEquals("1:0", photos(id));

        press(R.string.ok);
        settle(600);
        assertEquals(main.getString(R.string.nearest), main.getSupportActionBar().getTitle());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.LEFT));
    }

    @Test
    public void aFailedLoadOffersRetryWhichLoadsTheProfileInEditMode() {
        signIn(app);
        PrimitiveDataStorage.saveInt(app, "kStateLastSelectedDrawerPosition", 2);
        WapoServer.stop();
        settle(() -> WapoServer.state() == null);
        try {
            main = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
            settle(() -> shown(R.id.edit_profile_unableToLoad));
            assertFalse(shown(R.id.edit_profile_form));
        } finally {
            WapoServer.start();
        }
        ((ButtonWithImageBoxCustom) main.findViewById(R.id.edit_profile_unableToLoad_button)).getButton().performClick();
        settle(() -> "Sam".equals(text(R.id.edit_profile_username)));
        assertEquals(main.getString(R.string.edit_profile), main.getSupportActionBar().getTitle());
        assertTrue(shown(R.id.edit_profile_form) && shown(R.id.cv_bwibc_edit_profile_save) && shown(R.id.cv_bwibc_edit_profile_delete));
        assertFalse(shown(R.id.bwibc_edit_profile_create) || shown(R.id.edit_profile_unableToLoad));
        assertEquals("30 Test account 180 75", text(R.id.edit_profile_age) + " " + text(R.id.edit_profile_tagline) + " "
                + text(R.id.height_row_centimetres_edittext) + " " + text(R.id.weight_row_kilograms_edittext));
        assertEquals(3, ((Spinner) main.findViewById(R.id.edit_profile_role)).getSelectedItemPosition());
    }

    @Test
    public void saveChangesWithTheAtHelperForSocialHandles() {
        signIn(app);
        openFromDrawer("Sam");
        assertTrue(shown(R.id.edit_profile_form_social));
        EditText instagram = (EditText) main.findViewById(R.id.edit_profile_instagram);
        EditText twitter = (EditText) main.findViewById(R.id.edit_profile_twitter);
        instagram.requestFocus();
        assertEquals("@", instagram.getText().toString());
        instagram.append("sam.ig");
        twitter.requestFocus();
        assertEquals("@", twitter.getText().toString());
        main.findViewById(R.id.edit_profile_tagline).requestFocus();
        assertEquals("", twitter.getText().toString());
        type(R.id.edit_profile_tagline, "Back in town");
        type(R.id.edit_profile_age, "31");
        save();
        JsonObject sam = boy(100);
        assertEquals("Back in town|31|@sam.ig|", sam.get("tagLine").getAsString() + "|" + sam.get("age").getAsInt() + "|"
                + sam.get("instagram").getAsString() + "|" + sam.get("twitter").getAsString());
    }

    @Test
    public void heightAndWeightInEachMeasurementSystem() {
        signIn(app);
        openFromDrawer("Sam");
        assertTrue(shown(R.id.height_row_centimetres_edittext) && shown(R.id.weight_row_kilograms_edittext));
        assertFalse(shown(R.id.height_row_feet_edittext) || shown(R.id.weight_row_stones_edittext));

        select(R.id.weight_measurement_system_spinner, 1);
        assertEquals(1, ((Spinner) main.findViewById(R.id.height_measurement_system_spinner)).getSelectedItemPosition());
        assertFalse(shown(R.id.height_row_centimetres_edittext) || shown(R.id.weight_row_kilograms_edittext) || shown(R.id.weight_row_allpounds_edittext));
        assertEquals("5 ft 11 in, 11 st 11 lb", imperial());
        type(R.id.height_row_feet_edittext, "6");
        type(R.id.height_row_inches_edittext, "0");
        type(R.id.weight_row_stones_edittext, "12");
        type(R.id.weight_row_pounds_edittext, "7");
        save();
        assertEquals(182.88, boy(100).get("height").getAsDouble(), 0.001);
        assertEquals(175 * 0.45359237, boy(100).get("weight").getAsDouble(), 0.001);
        assertEquals("6 ft 0 in, 12 st 7 lb", imperial());

        select(R.id.height_measurement_system_spinner, 2);
        assertEquals(2, WapoApplication.getMeasurementSystem(app));
        assertTrue(shown(R.id.weight_row_allpounds_edittext) && shown(R.id.height_row_feet_edittext));
        assertFalse(shown(R.id.weight_row_stones_edittext) || shown(R.id.weight_row_pounds_edittext));
        assertEquals("175", text(R.id.weight_row_allpounds_edittext));
        type(R.id.weight_row_allpounds_edittext, "200");
        save();
        assertEquals(200 * 0.45359237, boy(100).get("weight").getAsDouble(), 0.001);

        select(R.id.weight_measurement_system_spinner, 0);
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
        String[] names = {"", "Active", "Active/Versatile", "Versatile", "Passive/Versatile", "Passive"};
        for (int position : new int[]{0, 5, 4, 3, 2, 1}) {
            select(R.id.edit_profile_role, position);
            save();
            assertEquals(names[position], boy(100).get("role").getAsString());
        }
        select(R.id.edit_profile_role, 4);
        save();
        restart("Sam");
        assertEquals(4, ((Spinner) main.findViewById(R.id.edit_profile_role)).getSelectedItemPosition());
    }

    @Test
    public void deleteTheProfileAfterConfirmingGoesBackToAnEmptyCreateForm() throws Exception {
        signInAs(101, "seed-101");
        openFromDrawer("Alex");
        assertTrue(slotImage(0).endsWith("seed101a.jpg"));
        tap(R.id.cv_bwibc_edit_profile_delete);
        awaitDialog(R.string.alert_confirmdeleteprofile);
        press(R.string.yes);
        awaitDialog(R.string.your_profile_has_been_deleted_from_our_systems_fee);
        assertTrue(boy(101).get("deleted").getAsBoolean());
        assertTrue(WapoApplication.getAccountId(app) <= 0);
        assertEquals(main.getString(R.string.createprofile), main.getSupportActionBar().getTitle());
        assertTrue(shown(R.id.bwibc_edit_profile_create));
        assertFalse(shown(R.id.cv_bwibc_edit_profile_save) || shown(R.id.cv_bwibc_edit_profile_delete));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.LEFT));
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
        assertFalse(boy(100).get("deleted").getAsBoolean());
    }

    @Test
    public void photosFromGalleryAndCameraUploadOnSaveWithProgressAndDeleteOnTheNextSave() throws Exception {
        cameraReady();
        signIn(app);
        openFromDrawer("Sam");
        pickFromGallery(0, R.id.menu_options_no_photo_gallery, jpeg(new File(app.getCacheDir(), "red.jpg"), Color.RED));
        takeWithCamera(1, R.id.menu_options_no_photo_camera, Color.BLUE);
        save();
        assertEquals("1:0 2:0", photos(100));
        ProgressDialog upload = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) upload = (ProgressDialog) d;
        assertTrue(upload.getProgress() > 50);
        assertTrue(slotImage(0).startsWith("http") && slotImage(1).startsWith("http"));

        tapSlot(0, R.id.menu_options_with_photo_edit_delete);
        assertTrue(slotImage(0).endsWith(WapoApplication.gNoPhotoPlusFilename));
        save();
        assertEquals("2:0", photos(100));
    }

    /** Another device's call to the server stand-in, as that device's app would make it. */
    static void call(String path) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://localhost/" + path).openConnection(java.net.Proxy.NO_PROXY);
        assertTrue(new String(c.getInputStream().readAllBytes()).contains("\"Success\":true"));
    }

    static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void lockAndExtraSlotsArePremiumWhileUnpaidAndALockedPhotoUnlocks() throws Exception {
        signInAs(101, "seed-101");
        call("general/MakePhotoPrivate?thisBoyId=101&udid=seed-101&photoNumber=1");
        openFromDrawer("Alex");

        tapSlot(1, R.id.menu_options_with_photo_edit_lock);
        assertEquals(main.getString(R.string.premium_only_general), dialogText());
        press(R.string.not_now);
        tapSlot(5, R.id.menu_options_no_photo_gallery);
        assertEquals(main.getString(R.string.premium_only_extra_photos_with_profile), dialogText());
        press(R.string.not_now);
        tapSlot(5, R.id.menu_options_no_photo_camera);
        assertEquals(main.getString(R.string.premium_only_extra_photos_with_profile), dialogText());
        press(R.string.not_now);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("1:10 2:7", photos(101));

        tapSlot(0, R.id.menu_options_with_locked_photo_unlock);
        settle(() -> main.getString(R.string.aeab).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1:0 2:7", photos(101));
    }

    @Test
    public void registerAPhoneNumberOrBeToldToLogInWhenItBelongsToAnotherProfile() throws Exception {
        call("accounts/RegisterWithDigitsId?boyId=105&udid=seed-105&oauthEchoTokenAndSecret=" + sha256("+447700900105"));
        signIn(app);
        openFromDrawer("Sam");
        assertTrue(shown(R.id.profile_sharing_holder));
        assertFalse(shown(R.id.profile_sharing_registered_holder));

        enterPhoneNumber("+44 7700 900105");
        awaitDialog(R.string.alert_addingloginprofilealreadyexists);
        press(R.string.ok);
        assertEquals("", PrimitiveDataStorage.getString(app, "kRegisteredDigitsPhoneNumber"));
        assertEquals("", boy(100).get("phoneToken").getAsString());

        enterPhoneNumber("+44 7700 900100");
        awaitDialog(R.string.alert_addingloginprofilesuccess);
        press(R.string.ok);
        assertEquals(sha256("+447700900100"), boy(100).get("phoneToken").getAsString());
        assertTrue(shown(R.id.profile_sharing_registered_holder));
        assertFalse(shown(R.id.profile_sharing_holder));
        assertNotNull(findByText(main.findViewById(R.id.profile_sharing_registered_holder), main.getString(R.string.profile_sharing_registered_body) + " +447700900100"));
    }

    void enterPhoneNumber(String number) {
        tap(R.id.auth_button);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText(number);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void failedUploadsStoredOnTheDeviceAreRetriedAfterTheNextLoad() throws Exception {
        jpeg(new File(app.getFilesDir(), "kept.jpg"), Color.GREEN);
        java.util.ArrayList<Photo> dirty = new java.util.ArrayList<>();
        dirty.add(new Photo("kept.jpg", 2, false, true, false, false));
        dirty.add(new Photo("lost.jpg", 3, false, true, false, false));
        PrimitiveDataStorage.saveSerializable(app, "kDirtyPhotos", dirty);
        signIn(app);
        openFromDrawer("Sam");
        settle(() -> slotImage(2).startsWith("http"));
        assertEquals("3:0", photos(100));
        java.util.List<Photo> left = (java.util.List<Photo>) PrimitiveDataStorage.getSerializable(app, "kDirtyPhotos");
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
        assertEquals(main.getString(R.string.adz), ShadowToast.getTextOfLatestToast());
        assertTrue(slotImage(1).endsWith(WapoApplication.gNoPhotoPlusFilename));
        save();
        assertEquals("1:0", photos(100));
    }
}
