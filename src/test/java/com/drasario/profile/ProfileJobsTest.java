/*
 * Exercises the profile screen, opened either from the nearest grid with a Guy parcel or from the
 * inbox with two ids. It covers the favourite, block, tracks, private-photo request, photo viewer,
 * social links, report menu, message and upgrade actions. Results are checked on both sides: on
 * screen through text, visibility and snackbars, and on the server by parsing WapoServer.state()
 * as JSON and searching its boys, tracks and messages arrays. The static helpers share the
 * Robolectric application and main looper. tap sends real touch events, so a view must actually be
 * shown, which a plain performClick would not require.
 */
package com.drasario.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.drasario.AppTestBase;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.models.Guy;
import com.drasario.server.WapoServer;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.views.ConversationActivity;
import com.drasario.views.FullScreenViewActivity;
import com.drasario.views.MainMaterialActivity;
import com.drasario.views.ProfileMaterialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.Arrays;

public class ProfileJobsTest extends AppTestBase {

    /** The next activity the app started, checked to be of the given class. */
    static Intent started(Class<?> type) {
        // getNextStartedActivity removes the start it returns, and it reads the application's
        // record rather than one activity's, so starts from any activity are taken in order.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the profile screen with the intent and lets it load. */
    static ProfileMaterialActivity open(Intent intent) {
        // The wait ends when the activity is finishing or the username field has text. A profile
        // that closes itself therefore ends the wait just as a loaded one does.
        ProfileMaterialActivity p = Robolectric.buildActivity(ProfileMaterialActivity.class, intent).setup().get();
        settle(() -> p.isFinishing() || ((TextView) p.findViewById(R.id.username)).length() > 0);
        return p;
    }

    /** Opens a profile by ids, the way the chats and the conversation do. */
    static ProfileMaterialActivity openIds(int thatBoyId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileMaterialActivity.class);
        // ThisBoyId is always the test account, and the Title extra carries Inbox.
        i.putExtra("ThisBoyId", WapoServer.TEST_ID);
        i.putExtra("ThatBoyId", thatBoyId);
        i.putExtra("Title", "Inbox");
        return open(i);
    }

    /** Opens a profile from a Guy, the way the grids do. */
    static ProfileMaterialActivity openGuy(Guy guy) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileMaterialActivity.class);
        // The cast picks putExtra's Parcelable overload, and Guy must implement Parcelable for it
        // to succeed.
        i.putExtra("Guy", (Parcelable) guy);
        return open(i);
    }

    /** A finger's tap: down and up on the view, which must be on screen. */
    static void tap(View v) {
        assertTrue(v.isShown());
        // Both events share one down time. The up event follows 50 ms later at (1,1), far short of
        // a long press. A View posts its click on ACTION_UP, so the looper is advanced 300 ms to
        // run it, and then settled 200 ms more.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        settle(200);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).isShown();
    }

    /** The text of the snackbar on screen, or null. */
    static String snackbar(Activity a) {
        // The search starts from the decor view, and the result is null when no snackbar text view
        // exists anywhere in it.
        View t = a.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return t == null ? null : ((TextView) t).getText().toString();
    }

    /** The server's state, as JSON. */
    static JsonObject server() {
        // The server state is parsed afresh on every call, so every lookup sees the latest writes.
        return JsonParser.parseString(WapoServer.state()).getAsJsonObject();
    }

    /**
     * Linear search of the boys array by uid; null when no boy matches.
     */
    static JsonObject boy(int uid) {
        for (JsonElement b : server().getAsJsonArray("boys"))
            if (b.getAsJsonObject().get("uid").getAsInt() == uid) return b.getAsJsonObject();
        return null;
    }

    /** The kind of the track the test account left for the user, or null. */
    static String track(int to) {
        // Only a track from TEST_ID to the given user counts, and the first match wins.
        for (JsonElement t : server().getAsJsonArray("tracks")) {
            JsonObject o = t.getAsJsonObject();
            if (o.get("from").getAsInt() == WapoServer.TEST_ID && o.get("to").getAsInt() == to) return o.get("track").getAsString();
        }
        return null;
    }

    /** Whether the server holds a request for private photos from the test account to the user. */
    static boolean requested(int to) {
        for (JsonElement m : server().getAsJsonArray("messages")) {
            JsonObject o = m.getAsJsonObject();
            if (o.get("from").getAsInt() == WapoServer.TEST_ID && o.get("to").getAsInt() == to && o.get("type").getAsString().equals("priva")) return true;
        }
        return false;
    }

    @Test
    public void theGridOpensAProfileFromItsGuyAndLeavesAViewTrack() {
        signIn(app);
        MainMaterialActivity main = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.gridview);
        settle(() -> grid.getCount() > 0);
        grid.performItemClick(null, 0, 0);
        ProfileMaterialActivity p = open(started(ProfileMaterialActivity.class));

        assertEquals("Alex", text(p, R.id.username));
        assertEquals("29.  Active.  178cm.  72kg", text(p, R.id.profile_item_stats_value));
        assertEquals("0.3 km away", text(p, R.id.profile_item_distance_value));
        assertEquals("Coffee first", text(p, R.id.profile_item_tagline_value));
        assertEquals("alex.ig", text(p, R.id.profile_item_instagram_value));
        assertEquals("alextw", text(p, R.id.profile_item_twitter_value));
        assertEquals(p.getString(R.string.ios_private_photo_singular), text(p, R.id.profile_item_photos_value));
        assertTrue(shown(p, R.id.profile_isfavourite));
        assertFalse(shown(p, R.id.profile_istravelling));
        ImageButton photo = (ImageButton) p.findViewById(R.id.profile_photos_button);
        // The photo button's image arrives asynchronously, so the non-null check waits for it.
        settle(() -> photo.getDrawable() != null);
        assertTrue(photo.getDrawable() != null);
        settle(() -> track(101) != null);
        assertEquals("view", track(101));
        // the ad stand-in never has an interstitial ready, so none is shown
        assertTrue(WapoApplication.gInterstitial != null);
        assertEquals("", PrimitiveDataStorage.getString(app, "kDtLastShowedFullScreenAdFromProfileView"));
    }

    @Test
    public void theInboxOpensAProfileByIds() {
        signIn(app);
        // With drawer position 13 stored, the main screen opens on android.R.id.list, whose rows
        // lead to chats.
        PrimitiveDataStorage.saveInt(app, "kStateLastSelectedDrawerPosition", 13);
        MainMaterialActivity main = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
        // The list is looked up again on every poll, and the poll stays false until the list
        // exists and has a laid-out row.
        settle(() -> { ListView l = (ListView) main.findViewById(android.R.id.list); return l != null && l.getChildCount() > 0; });
        // Tapping the first row's left image, not the row itself, is what must start the profile.
        tap(((ListView) main.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.chats_row_item_image_left));
        ProfileMaterialActivity p = open(started(ProfileMaterialActivity.class));
        assertEquals("Alex", text(p, R.id.username));
        assertEquals("Online now", text(p, R.id.onlinetext));
    }

    @Test
    public void favouriteAndBlockToggleWithSnackbarsAndBadges() {
        signIn(app);
        ProfileMaterialActivity p = openIds(101);
        tap(p.findViewById(R.id.profile_isfavourite));
        snackbarSays(p, R.string.toast_unfavourited);
        assertTrue(shown(p, R.id.profile_isfavourite_no));
        assertEquals(0, boy(WapoServer.TEST_ID).getAsJsonArray("favourites").size());
        tap(p.findViewById(R.id.profile_isfavourite_no));
        snackbarSays(p, R.string.toast_favourited);
        assertTrue(shown(p, R.id.profile_isfavourite));
        assertEquals(101, boy(WapoServer.TEST_ID).getAsJsonArray("favourites").get(0).getAsInt());
        assertEquals(101, WapoApplication.gDirtyGuyFromProfileFragment.getUid());

        tap(p.findViewById(R.id.profile_isblocked_no));
        snackbarSays(p, R.string.toast_blocked);
        assertTrue(shown(p, R.id.profile_isblocked));
        assertEquals(101, boy(WapoServer.TEST_ID).getAsJsonArray("blocked").get(0).getAsInt());
        tap(p.findViewById(R.id.profile_isblocked));
        snackbarSays(p, R.string.toast_unblocked);
        assertTrue(shown(p, R.id.profile_isblocked_no));
        assertEquals(0, boy(WapoServer.TEST_ID).getAsJsonArray("blocked").size());
    }

    @Test
    public void theTracksPopupLeavesEachTrack() {
        signIn(app);
        ProfileMaterialActivity p = openIds(101);
        // The popup's rows are taken in order: four track kinds, then a last row that clears the
        // track, which shows as null on the server.
        String[] kinds = {"hot", "wink", "meetlater", "drink", null};
        for (int i = 0; i < kinds.length; i++) {
            tap(p.findViewById(R.id.profile_tracks));
            ListView items = popupList();
            // Each pass opens the popup with a fresh tap. popupList then finds the newest window,
            // and row i is clicked with its own child view.
            items.performItemClick(items.getChildAt(i), i, i);
            snackbarSays(p, kinds[i] == null ? R.string.track_cleared : R.string.track_sent);
            // kind is copied into a final local so the lambda can capture it, and Objects.equals
            // lets the null clear match.
            final String kind = kinds[i];
            settle(() -> java.util.Objects.equals(kind, track(101)));
            assertEquals(kind, track(101));
        }
    }

    @Test
    public void requestingPrivatePhotosSendsTheRequest() {
        signIn(app);
        ProfileMaterialActivity p = openIds(101);
        tap(p.findViewById(R.id.profile_request_privates));
        snackbarSays(p, R.string.toast_requestsent);
        settle(() -> requested(101));
        assertTrue(requested(101));
    }

    @Test
    public void thePhotoOpensThePublicPhotosFullScreenOrTellsThereAreNone() {
        signIn(app);
        ProfileMaterialActivity p = openIds(101);
        tap(p.findViewById(R.id.profile_photos_button));
        Intent full = started(FullScreenViewActivity.class);
        assertEquals(Arrays.asList("seed101a.jpg"), full.getStringArrayListExtra("photoFilenames"));
        assertEquals(0, full.getIntExtra("position", -1));
        // The full-screen activity is built from the same intent so that the pages its ViewPager
        // adapter offers can be counted.
        View pager = Robolectric.buildActivity(FullScreenViewActivity.class, full).setup().get().findViewById(android.R.id.content);
        assertEquals(1, find(pager, ViewPager.class).getAdapter().getCount());

        tap(openIds(104).findViewById(R.id.profile_photos_button));
        assertEquals(p.getString(R.string.one_private_photo_to_request), ShadowToast.getTextOfLatestToast());
        tap(openIds(103).findViewById(R.id.profile_photos_button));
        assertEquals(p.getString(R.string.no_photos_yet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void instagramAndTwitterOpenInTheWebView() {
        signIn(app);
        ProfileMaterialActivity p = openIds(101);
        tap(p.findViewById(R.id.profile_view_instagram));
        assertEquals("http://instagram.com/alex.ig", webPage());
        tap(p.findViewById(R.id.profile_item_twitter));
        assertEquals("http://m.twitter.com/alextw", webPage());
    }

    @Test
    public void eachReportKindOpensItsPage() {
        signIn(app);
        PrimitiveDataStorage.saveString(app, "kUdidSecure", "not-this-device");
        Intent refused = new Intent(app, ProfileMaterialActivity.class).putExtra("ThisBoyId", WapoServer.TEST_ID).putExtra("ThatBoyId", 101);
        ProfileMaterialActivity none = Robolectric.buildActivity(ProfileMaterialActivity.class, refused).setup().get();
        settle(1000);
        menu(none).performIdentifierAction(R.id.menu_report_abusive, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        signIn(app);

        ProfileMaterialActivity p = openIds(101);
        int[] items = {R.id.menu_report_abusive, R.id.menu_report_photo, R.id.menu_report_myphotos,
                R.id.menu_report_oldprofile, R.id.menu_report_escort, R.id.menu_report_underage, R.id.menu_report_other};
        for (int kind = 0; kind < items.length; kind++) {
            assertTrue(menu(p).performIdentifierAction(items[kind], 0));
            Intent page = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https://reports.example/report.aspx?iPhoneIdentifier=test-secure-udid&otherBoyId=101&reportType="
                    + kind + "&thisBoyId=" + WapoServer.TEST_ID + "&appName=" + WapoApplication.gAppName, page.getDataString());
        }
    }

    @Test
    public void sendMessageOpensTheConversation() {
        signIn(app);
        ProfileMaterialActivity p = openIds(101);
        tap(p.findViewById(R.id.fab));
        Intent chat = started(ConversationActivity.class);
        assertEquals(WapoServer.TEST_ID, chat.getIntExtra("thisBoyId", -1));
        assertEquals(101, chat.getIntExtra("thatBoyId", -1));
        assertTrue(chat.getBooleanExtra("isFromProfile", false));
        assertEquals("Alex", chat.getStringExtra("usernameThatBoy"));
    }

    @Test
    public void upgradeOpensTheSubscriptions() {
        signIn(app);
        ProfileMaterialActivity p = openIds(101);
        assertTrue(menu(p).performIdentifierAction(R.id.menu_upgrade, 0));
        Intent upgrade = started(SubscriptionsActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, upgrade.getFlags());
    }

    static void snackbarSays(Activity a, int text) {
        // Waits for this exact string first, so that on a timeout the assertion reports the text
        // that was actually shown.
        settle(() -> a.getString(text).equals(snackbar(a)));
        assertEquals(a.getString(text), snackbar(a));
    }

    static Menu menu(Activity a) {
        // The report and upgrade items live in the toolbar's menu, so performIdentifierAction is
        // called there.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** The list of the popup window on top. */
    static ListView popupList() {
        // The last root name is taken as the top window, and the first ListView under that root is
        // returned.
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        return find(WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]), ListView.class);
    }

    /** The page the web view of the dialog on top loads. */
    static String webPage() {
        // The newest dialog's decor view is searched for its first WebView, and that view's last
        // loaded URL is returned.
        return shadowOf(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    /**
     * Depth-first and pre-order: the view itself, then each child in index order. The first match
     * wins, and null means nothing in the tree matched.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }
}
