/*
 * Base class for tests of the profile editor that drive MainMaterialActivity the way a user does,
 * through Robolectric. Helpers build activities and follow each started intent into the next
 * activity. They tap views, choose spinner rows, answer alert dialogs and popup menus, and feed
 * gallery and camera results back to the screen. Almost every step ends with settle from
 * AppTestBase, either for a fixed time or until a condition holds, so posted UI work runs before
 * the next step. One of firstRun, openFromDrawer or restart must run first because the other
 * helpers read the activity they set. Static helpers parse WapoServer.state() as JSON to check
 * what the server holds for an account.
 */
package com.drasario.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import com.drasario.server.WapoServer;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.views.LoginCreateActivity;
import com.drasario.views.MainMaterialActivity;
import com.drasario.widgets.CoverFlow;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;

/** Drives the profile editor in MainMaterialActivity as a user does, and reads the server stand-in's state. */
public abstract class AccountScreen extends AppTestBase {

    /**
     * The activity that every lookup, tap and dialog label goes through; firstRun, openFromDrawer
     * and restart replace it, so views of an earlier instance are never read again.
     */
    MainMaterialActivity main;

    /** First run: the login/create choice, then Create. */
    void firstRun() {
        MainMaterialActivity first = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line still returns the same intent and builds the chooser from it.
        settle(() -> shadowOf(first).peekNextStartedActivity() != null);
        LoginCreateActivity chooser = Robolectric.buildActivity(LoginCreateActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        ((Button) chooser.findViewById(R.id.btn_create)).performClick();
        // Pressing Create starts another activity; its intent becomes the new main activity below.
        settle(() -> shadowOf(chooser).peekNextStartedActivity() != null);
        main = Robolectric.buildActivity(MainMaterialActivity.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
        // firstRun returns once a non-progress alert is showing, and leaves its text for the
        // caller to check.
        settle(() -> dialogText() != null);
    }

    /** The signed-in user taps the drawer's profile header and waits for the profile to load. */
    void openFromDrawer(String username) {
        main = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
        String hint = main.getString(R.string.tap_to_edit_profile);
        // The header is located by its hint text rather than by an id; the click goes to the
        // label's grandparent, so it lands on the header container and not on the bare TextView.
        settle(() -> byText(main.findViewById(R.id.left_drawer), hint) != null);
        ((View) byText(main.findViewById(R.id.left_drawer), hint).getParent().getParent()).performClick();
        // The username field showing the expected name is taken as the sign that the profile has
        // loaded, because the screen fills it asynchronously.
        settle(() -> username.equals(text(R.id.edit_profile_username)));
    }

    /** The app started again: it reopens the screen last chosen in the drawer. */
    void restart(String username) {
        // Built with no intent, so the screen that appears depends only on what the app stored
        // from the last drawer choice.
        main = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
        settle(() -> username.equals(text(R.id.edit_profile_username)));
    }

    /**
     * Writes the account id and udid into app storage; call it before building an activity so the
     * activity starts signed in as that account.
     */
    void signInAs(int id, String udid) {
        WapoApplication.setAccountId(app, id);
        PrimitiveDataStorage.saveString(app, "keyAccountUdid", udid);
    }

    /**
     * String.valueOf turns a null title into the text "null" rather than throwing.
     */
    String title() { return String.valueOf(main.getSupportActionBar().getTitle()); }
    /**
     * These one-line helpers cast without checking, so an id of the wrong view type throws
     * ClassCastException and an id that is absent from the layout throws NullPointerException.
     */
    String text(int id) { return ((TextView) main.findViewById(id)).getText().toString(); }
    boolean shown(int id) { return main.findViewById(id).getVisibility() == View.VISIBLE; }
    int position(int spinnerId) { return ((Spinner) main.findViewById(spinnerId)).getSelectedItemPosition(); }
    void type(int id, String text) { ((EditText) main.findViewById(id)).setText(text); }

    /**
     * No condition marks when a click is done, so a fixed 100 ms settle lets posted work run.
     */
    void tap(int id) {
        main.findViewById(id).performClick();
        settle(100);
    }

    void select(int spinnerId, int position) {
        ((Spinner) main.findViewById(spinnerId)).setSelection(position);
        // Spinner selection callbacks are posted rather than run inline, so this waits longer than
        // tap does.
        settle(200);
    }

    /**
     * Returns null when no alert exists, when the latest one is hidden, or when it is a
     * ProgressDialog (a subclass of AlertDialog). This way a loading spinner is never read as a
     * message.
     */
    static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() || d instanceof ProgressDialog ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * Settling alone never fails on timeout, so the assert afterwards reports the text that
     * actually showed.
     */
    void awaitDialog(int message) {
        String expected = main.getString(message);
        settle(() -> expected.equals(dialogText()));
        assertEquals(expected, dialogText());
    }

    /** Presses the showing alert's button with this label. */
    void press(int label) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Walks BUTTON_NEUTRAL, BUTTON_NEGATIVE and BUTTON_POSITIVE in that order and clicks the
        // first visible button whose label equals the resolved string; hidden or absent buttons
        // are skipped.
        for (int which = AlertDialog.BUTTON_NEUTRAL; which <= AlertDialog.BUTTON_POSITIVE; which++) {
            Button b = d.getButton(which);
            if (b != null && b.getVisibility() == View.VISIBLE && main.getString(label).contentEquals(b.getText())) {
                b.performClick();
                settle(100);
                return;
            }
        }
        // Reached only when no visible button carries the label, so the test fails with the label
        // it looked for.
        fail("no button " + main.getString(label));
    }

    /**
     * A save counts as done only after the confirmation dialog appears and is dismissed with OK,
     * so the next step starts with no alert showing.
     */
    void save() {
        tap(R.id.cv_bwibc_edit_profile_save);
        awaitDialog(R.string.your_changes_have_been_saved);
        press(R.string.ok);
    }

    /**
     * Depth-first, pre-order search that tests the root itself first and returns the first match
     * or null.
     */
    static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        // The instanceof check sits in the loop condition, so a leaf view ends the loop without a
        // cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * contentEquals compares against any CharSequence, so styled or spanned text still matches
     * plain text.
     */
    static View byText(View view, String text) {
        return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Taps a cover-flow slot, then the popup menu's item. */
    void tapSlot(int slot, int itemId) {
        // The slot is passed as both position and id.
        CoverFlow flow = (CoverFlow) main.findViewById(R.id.coverflow);
        flow.performItemClick(flow, slot, slot);
        settle(100);
        // The popup menu opens in a window of its own, not under the activity's decor view, so
        // every window root the shadow window manager tracks is searched. In each root the first
        // ListView is taken, and its adapter items are read as MenuItems matched by id.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
            ListView list = (ListView) find(root, v -> v instanceof ListView);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                    list.performItemClick(null, i, i);
                    settle(100);
                    return;
                }
            }
        }
        // Fails with the resource entry name of the menu item id, not its number, so the message
        // names the item.
        fail("no menu item " + main.getResources().getResourceEntryName(itemId));
    }

    /**
     * Each adapter item is a String that holds the slot's image; takeWithCamera waits for it to
     * become an absolute path.
     */
    String slotImage(int slot) {
        return (String) ((CoverFlow) main.findViewById(R.id.coverflow)).getAdapter().getItem(slot);
    }

    /** A JPEG of one colour, written where a picker or camera leaves it. */
    static File jpeg(File file, int color) throws Exception {
        // Creates missing folders and overwrites any existing file, so the same path can be
        // reused.
        file.getParentFile().mkdirs();
        // A 64 by 48 bitmap filled with one colour, saved as JPEG at quality 90.
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The gallery answers the fragment's pick with this file. */
    void pickFromGallery(int slot, int itemId, File picked) {
        // The slot's image before the pick, so the wait at the end can notice a change.
        String before = slotImage(slot);
        // Clearing old toasts keeps a stale toast from ending the wait below too early.
        ShadowToast.reset();
        tapSlot(slot, itemId);
        // The fragment must have asked for ACTION_PICK on external images; the answer then carries
        // a file Uri, not a media-store Uri.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The wait ends on either outcome: a toast (the pick was refused) or a changed slot image
        // (the pick was accepted).
        settle(() -> ShadowToast.getLatestToast() != null || !slotImage(slot).equals(before));
    }

    /** The device's media store, which Robolectric lacks: scanning a file answers with the file's own Uri. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Ignores the method name and extras and answers with the path argument as a file Uri
         * under EXTRA_STREAM; the other operations do nothing and return null or 0.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        /**
         * Returning true from onCreate lets the provider register.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The camera writes its picture where the fragment asked (storage mounted, a media store), then answers. */
    void takeWithCamera(int slot, int itemId, int color) throws Exception {
        // External storage is set to mounted and the provider is registered under
        // MediaStore.AUTHORITY before the tap, since the fragment asks for both while it starts
        // the camera.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowToast.reset();
        tapSlot(slot, itemId);
        // No toast means the fragment did not refuse to open the camera.
        assertNull(ShadowToast.getTextOfLatestToast());
        Intent shot = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // Writes the picture at the path from EXTRA_OUTPUT, and then answers with null data,
        // because the result is the file at that path.
        jpeg(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), color);
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, null);
        // The slot becomes an absolute file path once the fragment has taken the picture.
        settle(() -> slotImage(slot).startsWith("/"));
    }

    /** Another device's request to the server stand-in. */
    static void call(String path) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://localhost/" + path).openConnection(java.net.Proxy.NO_PROXY);
        assertTrue(new String(c.getInputStream().readAllBytes()).contains("\"Success\":true"));
    }

    /**
     * Parses the whole server state on each call and returns the first entry in "boys" with this
     * uid, or null; field and photos then throw NullPointerException for an unknown uid.
     */
    static JsonObject boy(int uid) {
        for (JsonElement b : JsonParser.parseString(WapoServer.state()).getAsJsonObject().getAsJsonArray("boys")) {
            if (b.getAsJsonObject().get("uid").getAsInt() == uid) return b.getAsJsonObject();
        }
        return null;
    }

    static String field(int uid, String name) {
        return boy(uid).get(name).getAsString();
    }

    /** The server's photos of an account as "number:rating ...". */
    static String photos(int uid) {
        // A space goes before every entry and trim strips the first one. For example, photos (1,
        // rating 5) and (2, rating 0) give "1:5 2:0", and no photos give "".
        StringBuilder s = new StringBuilder();
        for (JsonElement p : boy(uid).getAsJsonArray("photos")) {
            s.append(' ').append(p.getAsJsonObject().get("number").getAsInt()).append(':').append(p.getAsJsonObject().get("rating").getAsInt());
        }
        return s.toString().trim();
    }
}
