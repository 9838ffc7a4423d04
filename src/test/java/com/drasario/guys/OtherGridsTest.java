/*
 * Drives the secondary guy screens through Robolectric: favourites, blocked and global from the
 * main screen's floating menu, the travel search and its results, the tracks badge and list, and a
 * list adapter's row recycling. Every test signs in first through setUpAccount, which also resets
 * two process-wide statics. Navigation is checked the same way each time: take the intent an
 * activity started, assert its target class, then build that activity from the very same intent.
 * Premium screens are recognised by the upgrade message and by a click through to
 * SubscriptionsActivity.
 */
package com.drasario.guys;

import static com.drasario.guys.GuysJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.drasario.AppTestBase;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.adapters.GuysListAdapter;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.models.Guy;
import com.drasario.models.GuysModel;
import com.drasario.services.GetTracksCountService;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.views.GuysActivity;
import com.drasario.views.MainMaterialActivity;
import com.drasario.views.ProfileMaterialActivity;
import com.drasario.views.RestrictedFeatureActivity;
import com.drasario.views.TracksActivity;
import com.drasario.views.TravelResultsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The favourites, blocked, global, travel and tracks screens, their premium gates, the no-location offer, a guy changed on his profile. */
public class OtherGridsTest extends AppTestBase {

    /**
     * The WapoApplication statics live for the whole process and outlast a test. A
     * gDirtyGuyFromProfileFragment left over from an earlier test would satisfy the wait in
     * aGuyFavouritedOnHisProfileShowsAsFavouriteWhenTheGridResumes at once, so it is cleared here,
     * and the track count starts at zero.
     */
    @Before
    public void setUpAccount() {
        signIn(app);
        WapoApplication.gTrackCount = 0;
        WapoApplication.gDirtyGuyFromProfileFragment = null;
    }

    /**
     * Asks the adapter for a fresh view of the position, with no view to recycle, so the text read
     * is exactly what the adapter builds for that item.
     */
    static String row(ListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list));
    }

    /**
     * Builds the same gridType and freeTravelLoad extras that the no-location offer puts in its
     * intent, as withoutALocationTheGridOffersFreeTravel asserts. With true, the screen shows the
     * search and a first-time dialog rather than the upgrade layout.
     */
    Intent travel(boolean free) {
        return new Intent(app, GuysActivity.class).putExtra("gridType", 5).putExtra("freeTravelLoad", free);
    }

    /**
     * All three menu buttons are clicked on one main screen, and each started intent is opened on
     * its own. Favourites shows a single cell, blocked is empty and reports that with a toast, and
     * global, for an account without a subscription, is replaced by the upgrade layout.
     */
    @Test
    public void theFabMenuOpensFavouritesBlockedAndTheGlobalGridForSubscribersOnly() {
        MainMaterialActivity main = nearestScreen().get();
        main.findViewById(R.id.fab_favourites).performClick();
        GuysActivity favourites = open(startedOne(main, GuysActivity.class), GuysActivity.class);
        // The grid is read only after at least one favourites load has been recorded.
        settle(() -> loads("Favs") > 0);
        assertEquals("Favourites", title(favourites));
        assertEquals(Arrays.asList("Alex 0.3km"), cells(grid(favourites)));

        main.findViewById(R.id.fab_blocked).performClick();
        GuysActivity blocked = open(startedOne(main, GuysActivity.class), GuysActivity.class);
        settle(() -> loads("Blocks") > 0);
        // An empty block list leaves the grid with no items and says so in a toast rather than in
        // the grid itself.
        assertEquals(0, grid(blocked).getCount());
        assertEquals("You haven't blocked any guys.", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.fab_global).performClick();
        Intent global = startedOne(main, GuysActivity.class);
        GuysActivity upsell = open(global, GuysActivity.class);
        // A non-subscriber gets the upgrade layout inside the same GuysActivity, so the grid view
        // is absent (null), not merely empty.
        assertNull(grid(upsell));
        assertEquals("Upgrade", title(upsell));
        assertTrue(texts(upsell.findViewById(R.id.tbc_upgrade_message)).startsWith("Global Global is a premium feature"));
        click(upsell, R.id.bwibc_upgrade_now);
        startedOne(upsell, SubscriptionsActivity.class);
    }

    /**
     * The favourite tap on the profile must leave the changed guy in gDirtyGuyFromProfileFragment,
     * and the grid shows the change once it resumes. The main screen is paused before the tap and
     * the profile is paused before main resumes, the same order as leaving the grid and coming
     * back.
     */
    @Test
    public void aGuyFavouritedOnHisProfileShowsAsFavouriteWhenTheGridResumes() {
        ActivityController<MainMaterialActivity> screen = nearestScreen();
        GridView grid = grid(screen.get());
        // Chris, at position 2, starts out as a non-favourite, so his favourite mark is hidden.
        assertEquals(View.GONE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.guys_grid_item_isfavourite).getVisibility());
        shadowOf(grid).performItemClick(2);
        ActivityController<ProfileMaterialActivity> profile = Robolectric.buildActivity(ProfileMaterialActivity.class, startedOne(screen.get(), ProfileMaterialActivity.class)).setup();
        screen.pause();
        // One second of settling lets the profile finish loading before its favourite control is
        // clicked.
        settle(1000);
        // profile_isfavourite_no is the control shown while he is not a favourite; ProfileJobsTest
        // shows that tapping it favourites him.
        profile.get().findViewById(R.id.profile_isfavourite_no).performClick();
        settle(() -> WapoApplication.gDirtyGuyFromProfileFragment != null);
        profile.pause();
        screen.resume();
        settle(500);
        // A new view for the same position shows that the adapter's data changed, not just an
        // older view.
        View chris = grid.getAdapter().getView(2, null, grid);
        assertEquals("Chris", ((TextView) chris.findViewById(R.id.guys_grid_item_username)).getText());
        assertEquals(View.VISIBLE, chris.findViewById(R.id.guys_grid_item_isfavourite).getVisibility());
    }

    @Test
    public void travelOfferedFreeSearchesAPlaceAndShowsThePeopleThere() {
        // as the no-location dialog hands it over (see withoutALocationTheGridOffersFreeTravel)
        GuysActivity search = open(travel(true), GuysActivity.class);
        // Follows the free route from start to end: the first-time premium dialog is answered with
        // its negative button, a place search returns three rows, and choosing one opens the
        // results for that place.
        assertEquals("Travel", title(search));
        AlertDialog firstTime = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(firstTime).getMessage().toString().startsWith("Travel is a premium feature. Try it now"));
        firstTime.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        ((EditText) search.findViewById(R.id.edit_search)).setText("Paris");
        click(search, R.id.bwibc_search);
        ListView results = (ListView) search.findViewById(R.id.lv_results);
        settle(() -> results.getCount() == 3);
        assertEquals("Paris, France 48.8566, 2.3522", row(results, 1));
        assertEquals("Paris, TX, USA 33.6609, -95.5555", row(results, 2));

        // Choosing row 1 stores kHasUsedTravel at once, before the results screen is even built.
        shadowOf(results).performItemClick(1);
        assertTrue(PrimitiveDataStorage.getBoolean(app, "kHasUsedTravel"));
        // turned within the first second
        TravelResultsActivity there = Robolectric.buildActivity(TravelResultsActivity.class, startedOne(search, TravelResultsActivity.class)).setup().recreate().get();
        settle(() -> loads("Travel") > 0);
        assertEquals("Paris, France", title(there));
        // Distances are now measured from the chosen place, and Eli's cell carries none.
        assertEquals(Arrays.asList("Alex 343.9km", "Eli", "Sam 343.6km", "Chris 343.7km"), cells(grid(there)));
    }

    /**
     * Without the free flag, the fab route lands on the upgrade layout, so the search field does
     * not exist.
     */
    @Test
    public void travelFromTheFabMenuIsPremium() {
        MainMaterialActivity main = nearestScreen().get();
        main.findViewById(R.id.fab_travel).performClick();
        GuysActivity upsell = open(startedOne(main, GuysActivity.class), GuysActivity.class);
        assertNull(upsell.findViewById(R.id.edit_search));
        assertTrue(texts(upsell.findViewById(R.id.tbc_upgrade_message)).startsWith("Travel Travel is a premium feature"));
    }

    @Test
    public void withoutALocationTheGridOffersFreeTravel() {
        // Both the network and GPS providers are switched off, and gShouldShowSplashScreen is
        // cleared, before the main screen is built. The wait then lasts until the location offer
        // dialog exists.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        WapoApplication.gShouldShowSplashScreen = false;
        MainMaterialActivity main = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_cantfindlocation_entertravelmode), shadowOf(offer).getMessage().toString());
        // Collecting what the screen has started so far means the only start read after the button
        // click is the one the click caused.
        started(main);
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(100);
        Intent travel = startedOne(main, GuysActivity.class);
        // The offer hands over the same extras as travel(true): gridType 5 with freeTravelLoad
        // set.
        assertEquals(5, travel.getIntExtra("gridType", 0));
        assertTrue(travel.getBooleanExtra("freeTravelLoad", false));
    }

    @Test
    public void tracksArePremium() {
        MainMaterialActivity main = nearestScreen().get();
        // The tracks count service is run once by hand. The badge must read 1 before it is
        // clicked, and the click must open the restricted-feature upgrade screen rather than the
        // tracks list.
        Robolectric.buildIntentService(GetTracksCountService.class).handleIntent();
        settle(() -> badgeCount(main, "Tracks").equals("1"));
        badge(main.getWindow().getDecorView(), "Tracks").performClick();
        RestrictedFeatureActivity upsell = open(startedOne(main, RestrictedFeatureActivity.class), RestrictedFeatureActivity.class);
        assertEquals("Upgrade", title(upsell));
        assertTrue(texts(upsell.findViewById(R.id.tbc_upgrade_message)).startsWith("Tracks Tracks is a premium feature"));
        click(upsell, R.id.bwibc_upgrade_now);
        startedOne(upsell, SubscriptionsActivity.class);
    }

    @Test
    public void tracksThatFailToLoadOfferRetryAndOneVisitOfTheWebPage() {
        // A secure id that does not belong to this device makes the tracks load fail, which
        // reveals the unable-to-load panel.
        PrimitiveDataStorage.saveString(app, "kUdidSecure", "not-this-device");
        TracksActivity tracks = open(new Intent(app, TracksActivity.class), TracksActivity.class);
        View failed = tracks.findViewById(R.id.edit_profile_unableToLoad);
        settle(() -> failed.getVisibility() == View.VISIBLE);
        // Earlier starts are drained first, so the count of 1 after the click is exactly the
        // visit-web start.
        started(tracks);
        click(tracks, R.id.edit_profile_visitWapoWeb_button);
        assertEquals(1, started(tracks).size());

        // Signing in again restores a valid secure id, so the retry succeeds, hides the failure
        // panel and fills a single list row.
        signIn(app);
        click(tracks, R.id.edit_profile_unableToLoad_button);
        settle(() -> loads("Tracks") > 0);
        assertEquals(View.GONE, failed.getVisibility());
        assertEquals(1, ((ListView) tracks.findViewById(R.id.listview)).getCount());
    }

    @Test
    public void aRecycledListRowShowsOnlyItsOwnUser() {
        // Row 0 has a username and a photo, and row 1 has neither a username nor a real photo. Row
        // 1 is drawn into the view made for row 0, which the adapter must fully overwrite.
        Guy withPhoto = new Guy();
        withPhoto.setUid(101);
        withPhoto.setUsername("Alex");
        withPhoto.setPhotoFilename("seed101a.jpg");
        Guy noName = new Guy();
        noName.setUid(5);
        noName.setPhotoFilename("nophoto.jpg");
        GuysModel model = new GuysModel();
        model.setGuys(new ArrayList<>(Arrays.asList(withPhoto, noName)));
        GuysListAdapter adapter = new GuysListAdapter(app, R.layout.row_item_chats, model);
        ListView parent = new ListView(app);
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        // 1.5 s lets any image work started for row 0 finish. A late result landing in the reused
        // view would replace the TextDrawable that row 1 must keep.
        settle(1500);
        assertTrue(((ImageView) row.findViewById(R.id.guys_list_item_image_left)).getDrawable() instanceof TextDrawable);
    }
}
