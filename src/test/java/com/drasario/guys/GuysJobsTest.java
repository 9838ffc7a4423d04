/*
 * Drives the signed-in main screen's Nearest grid under Robolectric, through loading,
 * pull-to-refresh, paging, the serialised cache, menu items, toolbar badges, the filter screen,
 * server-side filter settings, the rate prompt and a failed load. A grid load is detected by
 * counting the FirebaseAnalytics log lines it writes, and reload wraps any step so the test waits
 * until one more load has finished. Cells and badges are read back as the text a user would see.
 * Started activities are drained from the shadow application queue. The http helper calls the
 * local server directly to add people or block someone, as another phone would. Static
 * WapoApplication flags are reset before each test because they outlive a single activity.
 */
package com.drasario.guys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasario.AppTestBase;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.models.Guy;
import com.drasario.server.WapoServer;
import com.drasario.services.GetTracksCountService;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.views.*;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Nearest grid on the main screen: loading, paging, the cache, the menu, badges, the filter, the rater, errors. */
public class GuysJobsTest extends AppTestBase {

    /**
     * Expected cells for the seeded account with default settings, in display order; Sam has no
     * distance.
     */
    static final List<String> SEEDED = Arrays.asList("Alex 0.3km", "Sam", "Chris 5.9km", "Eli 343.6km");
    /**
     * Kept so tests can pause and resume the same main screen to make it reload.
     */
    ActivityController<MainMaterialActivity> screen;

    @Before
    public void setUpGrid() {
        signIn(app);
        // These statics persist between tests; gTrackCount at 0 is why the Tracks badge starts
        // empty, and gPreferenceChanged false keeps a resume from reloading.
        WapoApplication.gDirtyGuyFromProfileFragment = null;
        WapoApplication.gPreferenceChanged = false;
        WapoApplication.gTrackCount = 0;
    }

    MainMaterialActivity nearest() {
        screen = nearestScreen();
        return screen.get();
    }

    /** The main screen of a signed-in user, once its Nearest grid has loaded. */
    static ActivityController<MainMaterialActivity> nearestScreen() {
        WapoApplication.gShouldShowSplashScreen = false;
        // Clearing the last load time forces a fresh load; the cache test relies on it being set
        // by the first screen so a second screen skips loading.
        WapoApplication.gDtLastLoadedGuysNearest = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Counted before setup because setup itself can start the load, and counting afterwards
        // could miss it.
        int before = loads("Nearest");
        ActivityController<MainMaterialActivity> main = Robolectric.buildActivity(MainMaterialActivity.class).setup();
        settle(() -> loads("Nearest") > before);
        return main;
    }

    /** Fresh loads of a grid finished so far (each ends with its analytics event). */
    static int loads(String grid) {
        int n = 0;
        // The word boundary stops a longer event name that begins with the grid name from being
        // counted.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) if (item.msg.matches(".*aGuysView" + grid + "\\b.*")) n++;
        return n;
    }

    static void reload(Runnable step) {
        int before = loads("Nearest");
        step.run();
        settle(() -> loads("Nearest") > before);
    }

    static GridView grid(Activity a) {
        return (GridView) a.findViewById(R.id.gridview);
    }

    /** Each cell as the user sees it: name and distance, or the spinner. */
    static List<String> cells(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // A null convertView makes the adapter build every cell afresh, so rows that are not
            // on screen are read too.
            View cell = grid.getAdapter().getView(i, null, grid);
            TextView name = cell.findViewById(R.id.guys_grid_item_username);
            // A hidden username marks the trailing spinner cell; otherwise an empty stats text is
            // trimmed away, giving "Sam".
            out.add(name.getVisibility() != View.VISIBLE ? "(loading)"
                    : (name.getText() + " " + ((TextView) cell.findViewById(R.id.guys_grid_item_stats)).getText()).trim());
        }
        return out;
    }

    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder out = new StringBuilder();
        // Children are joined with spaces and runs of spaces collapsed, so children "2" and a
        // hidden one read as "2".
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(" ").append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString().trim().replaceAll(" +", " ");
    }

    static View badge(View root, String label) {
        // Depth-first search that returns the first notification button whose text equals the
        // label, or null.
        if (root.getId() == R.id.actionbar_notifcation_button && ((TextView) root).getText().toString().equals(label)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = badge(((ViewGroup) root).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static String badgeCount(Activity a, String label) {
        // The count is a sibling of the labelled button under the same parent; a hidden count
        // reads as "".
        return texts(((View) badge(a.getWindow().getDecorView(), label).getParent()).findViewById(R.id.actionbar_notifcation_textview));
    }

    static void click(Activity a, int buttonBox) {
        ((ButtonWithImageBoxCustom) a.findViewById(buttonBox)).getButton().performClick();
    }

    static List<Intent> started(Activity a) {
        List<Intent> out = new ArrayList<>();
        // Each call consumes the queue, so a later call sees only activities started after it.
        for (Intent i; (i = shadowOf(a.getApplication()).getNextStartedActivity()) != null; ) out.add(i);
        return out;
    }

    static Intent startedOne(Activity a, Class<?> screen) {
        // Every drained intent that does not match is discarded along with the rest of the queue.
        for (Intent i : started(a)) if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        throw new AssertionError("not started: " + screen.getSimpleName());
    }

    static <T extends Activity> T open(Intent intent, Class<T> screen) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String title(Activity a) {
        return String.valueOf(((AppCompatActivity) a).getSupportActionBar().getTitle());
    }

    /** A call to the server as another phone would make it. */
    static String http(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/" + path).openConnection(Proxy.NO_PROXY);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes("UTF-8")); }
        }
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Other people sign up 2.6 km from the test account. */
    static void addPeopleNearby(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // The whole response is replaced by the captured digits of its Uid field, leaving only
            // the new user's id.
            String uid = http("accounts/CreateBoySecure?udid=p" + i, "{\"Username\":\"P" + i + "\"}").replaceAll(".*\"Uid\":(\\d+).*", "$1");
            // Reporting a location through the nearest call is what places each new person at the
            // stated distance.
            http("usersnearest/GetBoysNearest?thisBoyId=" + uid + "&udid=p" + i + "&thisBoyLat=51.53&thisBoyLon=-0.12", null);
        }
    }

    @Test
    public void nearestGridShowsPeopleWithDistanceAndPhotoAndATapOpensTheProfile() {
        MainMaterialActivity main = nearest();
        assertEquals(SEEDED, cells(grid(main)));
        ImageView photo = (ImageView) grid(main).getChildAt(0).findViewById(R.id.guys_grid_item_image);
        // The photo loads asynchronously, so the test waits for the bitmap to arrive.
        settle(() -> photo.getDrawable() instanceof BitmapDrawable);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        ViewGroup banner = (ViewGroup) main.findViewById(R.id.adviewholder);
        assertTrue(banner.getChildAt(0) instanceof MoPubView);
        // The banner view exists but holds no ad content.
        assertEquals(0, ((ViewGroup) banner.getChildAt(0)).getChildCount());

        shadowOf(grid(main)).performItemClick(0);
        assertEquals(101, ((Guy) startedOne(main, ProfileMaterialActivity.class).getParcelableExtra("Guy")).getUid());
    }

    @Test
    public void pullToRefreshFetchesNewPeopleAndScrollingPagesToTheEnd() throws Exception {
        MainMaterialActivity main = nearest();
        addPeopleNearby(50);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) main.findViewById(R.id.ptr_layout);
        // The refresh listener is fetched by reflection and called directly, standing in for a
        // swipe gesture.
        reload(() -> ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh());
        List<String> page = cells(grid(main));
        // Fifty new people fill the first page, and the cell after them is the spinner for the
        // next page.
        assertEquals(51, page.size());
        assertEquals("(loading)", page.get(50));

        grid(main).setSelection(50);
        // Scrolling to the spinner requests the next page: 50 plus the 4 seeded people gives 54,
        // with no spinner left.
        settle(() -> grid(main).getCount() == 54);
        // An extra wait so any further page load would show up before the cells are read again.
        settle(1500);
        page = cells(grid(main));
        assertEquals(54, page.size());
        assertTrue(page.containsAll(SEEDED) && !page.contains("(loading)"));
    }

    @Test
    public void aFreshCachedGridShowsWithoutALoadAndStillPages() throws Exception {
        addPeopleNearby(50);
        nearest();
        MainMaterialActivity main = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
        settle(() -> grid(main).getCount() > 0);
        settle(1500);
        // Two screens but only one load logged, so the second grid came from the serialised cache
        // in the cache directory.
        assertEquals(1, loads("Nearest"));
        assertEquals(51, grid(main).getCount());
        assertTrue(new File(app.getCacheDir(), "WapoSerialisation").list().length > 0);

        grid(main).setSelection(50);
        settle(() -> grid(main).getCount() == 54);
        assertEquals(54, grid(main).getCount());
    }

    @Test
    public void theMenuReloadsFiltersUpgradesAndTheBadgesShowTracksAndUnreadMessages() throws Exception {
        MainMaterialActivity main = nearest();
        addPeopleNearby(1);
        // Refreshing from the menu picks up P0, added after the first load, at 2.6 km.
        reload(() -> shadowOf(main).clickMenuItem(R.id.menu_refresh));
        assertTrue(cells(grid(main)).contains("P0 2.6km"));
        shadowOf(main).clickMenuItem(R.id.menu_filter);
        startedOne(main, FilterActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_upgrade);
        startedOne(main, SubscriptionsActivity.class);

        assertEquals("", badgeCount(main, "Tracks"));
        // One run of the service is enough to raise the Tracks badge from empty to 1.
        Robolectric.buildIntentService(GetTracksCountService.class).handleIntent();
        settle(() -> badgeCount(main, "Tracks").equals("1"));
        assertEquals("1", badgeCount(main, "Tracks"));

        PrimitiveDataStorage.saveInt(app, "kUnreadMessageCount", 2);
        // The Inbox badge is updated from the stored unread count when this broadcast arrives.
        app.sendBroadcast(new Intent("com.drasario.messagereceived"));
        settle(() -> badgeCount(main, "Inbox").equals("2"));
        assertEquals("2", badgeCount(main, "Inbox"));
        badge(main.getWindow().getDecorView(), "Inbox").performClick();
        startedOne(main, ChatsActivity.class);
    }

    @Test
    public void theFilterScreenReloadsTheGridWithItsSettings() {
        MainMaterialActivity main = nearest();
        main.findViewById(R.id.fab_filter).performClick();
        ActivityController<FilterActivity> filter = Robolectric.buildActivity(FilterActivity.class, startedOne(main, FilterActivity.class)).setup();
        ((CheckBoxPreference) filter.get().findPreference("checkbox_offline")).setChecked(false);
        ((ListPreference) filter.get().findPreference("listpreference_images_in_row")).setValue("4");
        // Pausing the filter screen is the point at which the changed settings take effect for the
        // next resume of the main screen.
        filter.pause();
        reload(() -> screen.pause().resume());
        assertEquals("Settings changed. Reloading…", ShadowToast.getTextOfLatestToast());
        // Turning off checkbox_offline adds Ben, Dan and Felix, and the grid switches to four
        // columns.
        assertEquals(Arrays.asList("Alex 0.3km", "Sam", "Ben 2.4km", "Chris 5.9km", "Dan 7.2km", "Felix 342.8km", "Eli 343.6km"), cells(grid(main)));
        assertEquals(4, grid(main).getNumColumns());
    }

    @Test
    public void theServerAppliesEachFilterSettingTheAppSendsAndDistancesFollowTheMeasurementSystem() throws Exception {
        MainMaterialActivity main = nearest();
        // The test account blocks user 103 before the steps run, so the blocked setting has
        // someone to show or hide.
        http("general/BlockBoy?thisBoyId=" + WapoServer.TEST_ID + "&udid=" + WapoServer.TEST_UDID + "&thatBoyId=103", null);
        String[][] steps = {
                {"checkbox_favourites_top", "false", "Sam", "Alex 0.3km", "Chris 5.9km", "Eli 343.6km"},
                {"checkbox_active", "false", "Sam", "Chris 5.9km", "Eli 343.6km"},
                {"checkbox_blocked", "true", "Sam", "Eli 343.6km"},
                {"checkbox_active", "true", "Sam", "Alex 0.3km", "Eli 343.6km"},
                {"edittext_lowerage", "30", "Sam", "Eli 343.6km"},
                {"edittext_upperage", "30", "Sam"},
                {"checkbox_offline", "false", "Sam"},
                {"checkbox_filter", "false", "Sam", "Alex 0.3km", "Chris 5.9km", "Eli 343.6km"},
                {"measurement", "1", "Sam", "Alex 0.2mi", "Chris 3.6mi", "Eli 213.5mi"},
        };
        // Settings accumulate across steps, so each expected list reflects every earlier step as
        // well; for example, turning checkbox_blocked on removes Chris from the list left by the
        // step before.
        for (String[] step : steps) {
            // "true" and "false" are stored as booleans and other values, such as the ages, as
            // strings; the measurement step goes through the application so distances change from
            // km to mi.
            if (step[0].equals("measurement")) WapoApplication.setMeasurementSystem(app, 1);
            else if (step[1].matches("true|false")) prefs().putBoolean(step[0], Boolean.parseBoolean(step[1])).commit();
            else prefs().putString(step[0], step[1]).commit();
            // The flag the resumed screen checks before reloading with the new settings.
            WapoApplication.gPreferenceChanged = true;
            reload(() -> screen.pause().resume());
            // The setting name is the failure message, so a failing step names itself.
            assertEquals(step[0], Arrays.asList(step).subList(2, step.length), cells(grid(main)));
        }
    }

    android.content.SharedPreferences.Editor prefs() {
        // A new editor each call; commit writes before the reload begins.
        return android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    @Test
    public void theRatePromptComesAfterSevenLoadsOverThreeDaysUntilDeclined() {
        // A stored first launch at 1 ms is long past, so only the launch count holds the prompt
        // back: 5 stored, the first load makes 6 and no prompt, and the refresh makes 7 and shows
        // it.
        PrimitiveDataStorage.saveLong(app, "kAppRaterLaunchCount", 5);
        PrimitiveDataStorage.saveLong(app, "kAppRaterDateFirstLaunch", 1);
        MainMaterialActivity main = nearest();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        reload(() -> shadowOf(main).clickMenuItem(R.id.menu_refresh));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Wapo", shadowOf(rate).getTitle().toString());
        // Declining, then clearing the recorded dialogs, so a null afterwards proves that no new
        // prompt appeared.
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowAlertDialog.reset();
        reload(() -> shadowOf(main).clickMenuItem(R.id.menu_refresh));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aFailedLoadOffersRetryAndOneVisitOfTheWebPage() {
        // A different device id makes the server reject the load, which shows the unable-to-load
        // view.
        PrimitiveDataStorage.saveString(app, "kUdidSecure", "not-this-device");
        WapoApplication.gShouldShowSplashScreen = false;
        MainMaterialActivity main = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
        View failed = main.findViewById(R.id.edit_profile_unableToLoad);
        settle(() -> failed.getVisibility() == View.VISIBLE);
        // Drains activities started so far, so only the web-page visit is counted.
        started(main);
        click(main, R.id.edit_profile_visitWapoWeb_button);
        List<Intent> visits = started(main);
        assertEquals(1, visits.size());
        assertEquals(Intent.ACTION_VIEW, visits.get(0).getAction());

        // Restoring the account's credentials lets the retry button load the seeded grid.
        signIn(app);
        reload(() -> click(main, R.id.edit_profile_unableToLoad_button));
        assertEquals(View.GONE, failed.getVisibility());
        assertEquals(SEEDED, cells(grid(main)));
    }
}
