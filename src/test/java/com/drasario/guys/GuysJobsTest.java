package com.drasario.guys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.drasario.AppTestBase;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.models.Guy;
import com.drasario.server.WapoServer;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.views.FilterActivity;
import com.drasario.views.MainMaterialActivity;
import com.drasario.views.ProfileMaterialActivity;
import com.mopub.mobileads.MoPubView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Nearest grid on the main screen: loading, paging, the cache, the filter, badges, banner, rater and errors. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GuysJobsTest extends AppTestBase {

    static final List<String> SEEDED = Arrays.asList("Alex 0.3km", "Sam", "Chris 5.9km", "Eli 343.6km");
    ActivityController<MainMaterialActivity> screen;

    @Before
    public void setUpGrid() {
        signIn(app);
        WapoApplication.gShouldShowSplashScreen = false;
        WapoApplication.gDtLastLoadedGuysNearest = null;
        WapoApplication.gDirtyGuyFromProfileFragment = null;
        WapoApplication.gPreferenceChanged = false;
        WapoApplication.gTrackCount = 0;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    MainMaterialActivity nearest() {
        int before = loads("Nearest");
        screen = Robolectric.buildActivity(MainMaterialActivity.class).setup();
        settle(() -> loads("Nearest") > before);
        return screen.get();
    }

    /** Fresh loads of a grid finished so far (each ends with its analytics event). */
    static int loads(String grid) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) if (item.msg.matches(".*aGuysView" + grid + "\\b.*")) n++;
        return n;
    }

    /** Runs a step that reloads the grid and waits for the reload to end. */
    static void reload(String grid, Runnable step) {
        int before = loads(grid);
        step.run();
        settle(() -> loads(grid) > before);
    }

    void resume() {
        screen.pause().resume();
    }

    static GridView grid(Activity a) {
        return (GridView) a.findViewById(R.id.gridview);
    }

    /** Each cell as the user sees it: name and distance, or the spinner. */
    static List<String> cells(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            TextView name = cell.findViewById(R.id.guys_grid_item_username);
            TextView stats = cell.findViewById(R.id.guys_grid_item_stats);
            out.add(name.getVisibility() == View.VISIBLE ? (name.getText() + " " + stats.getText()).trim() : "(loading)");
        }
        return out;
    }

    static View badge(View root, String label) {
        if (root instanceof TextView && root.getId() == R.id.actionbar_notifcation_button && ((TextView) root).getText().toString().equals(label)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = badge(((ViewGroup) root).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static String badgeCount(Activity a, String label) {
        TextView count = ((View) badge(a.getWindow().getDecorView(), label).getParent()).findViewById(R.id.actionbar_notifcation_textview);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** Other people sign up near the test account, as from their own phones. */
    static void addPeopleNearby(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            String udid = "extra-" + i;
            String created = http("accounts/CreateBoySecure?udid=" + udid, "{\"Username\":\"P" + i + "\",\"Role\":\"Versatile\"}");
            String uid = created.replaceAll(".*\"Uid\":(\\d+).*", "$1");
            http("usersnearest/GetBoysNearest?thisBoyId=" + uid + "&udid=" + udid + "&thisBoyLat=51.53&thisBoyLon=-0.12", null);
        }
    }

    static String http(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/" + path).openConnection(Proxy.NO_PROXY);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void nearestGridShowsPeopleWithDistanceAndATapOpensTheProfile() {
        MainMaterialActivity main = nearest();
        assertEquals(SEEDED, cells(grid(main)));
        ViewGroup banner = (ViewGroup) main.findViewById(R.id.adviewholder);
        assertTrue(banner.getChildAt(0) instanceof MoPubView);
        assertEquals(0, ((ViewGroup) banner.getChildAt(0)).getChildCount());

        shadowOf(grid(main)).performItemClick(0);
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileMaterialActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(101, ((Guy) profile.getParcelableExtra("Guy")).getUid());
    }

    @Test
    public void pullToRefreshFetchesNewPeopleAndScrollingPagesToTheEnd() throws Exception {
        MainMaterialActivity main = nearest();
        addPeopleNearby(50);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) main.findViewById(R.id.ptr_layout);
        reload("Nearest", () -> ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh());
        List<String> page = cells(grid(main));
        assertEquals(51, page.size());
        assertEquals("(loading)", page.get(50));

        grid(main).setSelection(50);
        settle(() -> grid(main).getCount() == 54);
        settle(1500);
        page = cells(grid(main));
        assertEquals(54, page.size());
        assertTrue(page.containsAll(SEEDED));
        assertFalse(page.contains("(loading)"));
    }

    static List<Intent> started(Activity a) {
        List<Intent> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(a.getApplication()).getNextStartedActivity()) != null; ) out.add(i);
        return out;
    }

    static Intent startedOne(Activity a, Class<?> screen) {
        for (Intent i : started(a)) if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        throw new AssertionError("not started: " + screen.getSimpleName());
    }

    @Test
    public void aFreshCachedGridShowsWithoutALoadAndStillPages() throws Exception {
        addPeopleNearby(50);
        nearest();
        screen = Robolectric.buildActivity(MainMaterialActivity.class).setup();
        MainMaterialActivity main = screen.get();
        settle(() -> grid(main).getCount() > 0);
        settle(1500);
        assertEquals(1, loads("Nearest"));
        assertEquals(51, grid(main).getCount());

        grid(main).setSelection(50);
        settle(() -> grid(main).getCount() == 54);
        assertEquals(54, grid(main).getCount());
    }

    @Test
    public void theMenuReloadsAndTheBadgesShowTracksAndUnreadMessages() throws Exception {
        MainMaterialActivity main = nearest();
        addPeopleNearby(1);
        reload("Nearest", () -> shadowOf(main).clickMenuItem(R.id.menu_refresh));
        assertTrue(cells(grid(main)).contains("P0 2.6km"));

        assertEquals("", badgeCount(main, "Tracks"));
        Robolectric.buildIntentService(com.drasario.services.GetTracksCountService.class).handleIntent();
        settle(() -> badgeCount(main, "Tracks").equals("1"));
        assertEquals("1", badgeCount(main, "Tracks"));

        PrimitiveDataStorage.saveInt(app, "kUnreadMessageCount", 2);
        app.sendBroadcast(new Intent("com.drasario.messagereceived"));
        settle(() -> badgeCount(main, "Inbox").equals("2"));
        assertEquals("2", badgeCount(main, "Inbox"));
        badge(main.getWindow().getDecorView(), "Inbox").performClick();
        startedOne(main, com.drasario.views.ChatsActivity.class);
    }

    @Test
    public void distancesShowInMilesForImperialSystems() {
        WapoApplication.setMeasurementSystem(app, 1);
        MainMaterialActivity main = nearest();
        assertEquals(Arrays.asList("Alex 0.2mi", "Sam", "Chris 3.6mi", "Eli 213.5mi"), cells(grid(main)));
    }

    @Test
    public void theFilterScreenReloadsTheGridWithItsSettings() {
        MainMaterialActivity main = nearest();
        main.findViewById(R.id.fab_filter).performClick();
        Intent open = startedOne(main, FilterActivity.class);
        ActivityController<FilterActivity> filter = Robolectric.buildActivity(FilterActivity.class, open).setup();
        ((CheckBoxPreference) filter.get().findPreference("checkbox_offline")).setChecked(false);
        ((ListPreference) filter.get().findPreference("listpreference_images_in_row")).setValue("4");
        filter.pause();
        reload("Nearest", this::resume);
        assertEquals("Settings changed. Reloading…", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Alex 0.3km", "Sam", "Ben 2.4km", "Chris 5.9km", "Dan 7.2km", "Felix 342.8km", "Eli 343.6km"), cells(grid(main)));
        assertEquals(4, grid(main).getNumColumns());
    }

    @Test
    public void theServerAppliesEachFilterSettingTheAppSends() throws Exception {
        MainMaterialActivity main = nearest();
        http("general/BlockBoy?thisBoyId=100&udid=" + WapoServer.TEST_UDID + "&thatBoyId=103", null);
        String[][] steps = {
                {"checkbox_favourites_top", "false", "Sam", "Alex 0.3km", "Chris 5.9km", "Eli 343.6km"},
                {"checkbox_active", "false", "Sam", "Chris 5.9km", "Eli 343.6km"},
                {"checkbox_blocked", "true", "Sam", "Eli 343.6km"},
                {"checkbox_active", "true", "Sam", "Alex 0.3km", "Eli 343.6km"},
                {"edittext_lowerage", "30", "Sam", "Eli 343.6km"},
                {"edittext_upperage", "30", "Sam"},
                {"checkbox_offline", "false", "Sam"},
                {"checkbox_filter", "false", "Sam", "Alex 0.3km", "Chris 5.9km", "Eli 343.6km"},
        };
        for (String[] step : steps) {
            if (step[1].matches("true|false")) PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(step[0], Boolean.parseBoolean(step[1])).commit();
            else PreferenceManager.getDefaultSharedPreferences(app).edit().putString(step[0], step[1]).commit();
            WapoApplication.gPreferenceChanged = true;
            reload("Nearest", this::resume);
            assertEquals(step[0], Arrays.asList(step).subList(2, step.length), cells(grid(main)));
        }
    }
}
