/*
 * Robolectric tests of the profile screen. Each test signs in, then opens ProfileMaterialActivity
 * either from a Guy built here or by id through the helpers imported from ProfileJobsTest. It then
 * asserts what the views, toasts, menu and snackbar show. The tests cover unit conversion, which
 * profiles offer actions, the travelling badge, private-photo requests, deleted profiles, failed
 * favourite and block changes, and the error state when a profile cannot load.
 */
package com.drasario.profile;

import static com.drasario.profile.ProfileJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.drasario.AppTestBase;
import com.drasario.R;
import com.drasario.server.WapoServer;
import com.drasario.WapoApplication;
import com.drasario.models.Guy;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.views.ProfileMaterialActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class ProfileRulesTest extends AppTestBase {

    /**
     * Builds a profile where only uid, age, height, weight, distance and favourite state vary. The
     * fixed blank string and the handle padded with spaces are what the first test expects to be
     * hidden and trimmed.
     */
    private static Guy guy(int uid, int age, double height, double weight, double miles, boolean favourite) {
        return new Guy(uid, "Kim", " ", age, miles, 1, weight, height, "k1.jpg", true, false, favourite, false,
                "Online now", new ArrayList<>(Arrays.asList("k1.jpg")), null, null, "", " @kim ");
    }

    @Test
    public void statsAndDistanceFollowTheMeasurementSystem() {
        signIn(app);
        WapoApplication.setMeasurementSystem(app, 1);
        ProfileMaterialActivity p = openGuy(guy(500, 29, 178, 72, 2.5, false));
        // Setting 1 shows imperial stats. 178 cm is 70.1 inches, so 5' 10". 72 kg is about 158.7
        // lb, which rounds to 159 and splits as 11 st (154 lb) plus 5 lbs.
        assertEquals("29.  Active.  5' 10\".  11st 5lbs", text(p, R.id.profile_item_stats_value));
        assertEquals("2.5 miles away", text(p, R.id.profile_item_distance_value));
        WapoApplication.setMeasurementSystem(app, 2);
        // Setting 2 keeps feet and inches but gives the weight as plain pounds, the same 159.
        assertEquals("29.  Active.  5' 10\".  159lbs", text(openGuy(guy(500, 29, 178, 72, 2.5, false)), R.id.profile_item_stats_value));
        WapoApplication.setMeasurementSystem(app, 3);
        p = openGuy(guy(500, 29, 178, 72, 2.5, false));
        assertEquals("29.  Active.  178cm.  72kg", text(p, R.id.profile_item_stats_value));
        // Setting 3 switches to metric: 2.5 miles is about 4.02 km, shown rounded as 4.
        assertEquals("4 km away", text(p, R.id.profile_item_distance_value));
        // a blank tagline, an unknown distance: their rows are hidden; the handle shows without its spaces
        assertFalse(shown(p, R.id.profile_item_tagline_value));
        assertEquals("@kim", text(p, R.id.profile_item_twitter_value));
        // A distance of -1 is how the helper passes the unknown distance.
        assertFalse(shown(openGuy(guy(500, 29, 178, 72, -1, false)), R.id.profile_item_distance_value));
    }

    @Test
    public void theOwnAndTheSystemProfilesOfferNoActions() {
        signIn(app);
        // Opening the signed-in account's own id shows the own_profile toast, besides hiding the
        // actions checked below.
        ProfileMaterialActivity own = openIds(WapoServer.TEST_ID);
        assertEquals(own.getString(R.string.own_profile), ShadowToast.getTextOfLatestToast());
        // The profile with uid 2 is the one this test treats as the system profile; it goes
        // through the same checks as the own profile.
        ProfileMaterialActivity system = openGuy(guy(2, 29, 178, 72, 2.5, false));
        for (ProfileMaterialActivity p : Arrays.asList(own, system)) {
            for (int id : new int[]{R.id.profile_isfavourite, R.id.profile_isfavourite_no, R.id.profile_isblocked,
                    R.id.profile_isblocked_no, R.id.profile_tracks, R.id.profile_request_privates, R.id.fab})
                assertFalse(shown(p, id));
            assertEquals(0, menu(p).size());
            // Tapping the photos row must send no private-photo request on either profile, so no
            // snackbar appears.
            tap(p.findViewById(R.id.profile_item_photos));
            assertNull(snackbar(p));
        }
        // The system profile also hides its stats and distance rows, which the own profile is not
        // checked for.
        assertFalse(shown(system, R.id.profile_item_stats_value));
        assertFalse(shown(system, R.id.profile_item_distance_value));
    }

    @Test
    public void aTravellerShowsItsBadgeAndOthersOnlyTheirOwnState() {
        signIn(app);
        ProfileMaterialActivity p = openIds(106);
        // Profile 106 comes back as neither favourite nor blocked, so only the _no variants of
        // those badges show. Its travelling badge explains itself in a toast when tapped.
        assertEquals("Last seen 2 h ago", text(p, R.id.onlinetext));
        assertTrue(shown(p, R.id.profile_isfavourite_no));
        assertTrue(shown(p, R.id.profile_isblocked_no));
        assertFalse(shown(p, R.id.profile_isfavourite));
        tap(p.findViewById(R.id.profile_istravelling));
        assertEquals(p.getString(R.string.is_travelling), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(openIds(101), R.id.profile_istravelling));
    }

    @Test
    public void theRequestNeedsPrivatePhotos() {
        signIn(app);
        ProfileMaterialActivity p = openIds(103);
        // Profile 103 offers no request button, and tapping its photos sends nothing, as no
        // snackbar shows.
        assertFalse(shown(p, R.id.profile_request_privates));
        tap(p.findViewById(R.id.profile_item_photos));
        assertNull(snackbar(p));
        p = openIds(101);
        tap(p.findViewById(R.id.profile_item_photos));
        // For 101 the same tap sends a request. The snackbar confirms it, then the server records
        // it through requested. Profile 103 must still have none.
        snackbarSays(p, R.string.toast_requestsent);
        settle(() -> requested(101));
        assertFalse(requested(103));
    }

    @Test
    public void aDeletedProfileClosesWithItsToast() {
        signIn(app);
        // Opening id 999 finishes the activity at once and shows the deleted-profile toast.
        ProfileMaterialActivity p = openIds(999);
        assertTrue(p.isFinishing());
        assertEquals(p.getString(R.string.alert_deletedhisprofile), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedChangesTellSoAndKeepTheBadges() {
        signIn(app);
        // the grid showed someone whose profile has gone since
        ProfileMaterialActivity p = openGuy(guy(999, 29, 178, 72, 2.5, true));
        // The favourite badge is showing, so this tap tries to unfavourite. The change fails for
        // the gone profile, the unfavourite_failed toast appears and the badge stays as it was.
        tap(p.findViewById(R.id.profile_isfavourite));
        settle(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(p.getString(R.string.unfavourite_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(p, R.id.profile_isfavourite));
        tap(p.findViewById(R.id.profile_isblocked_no));
        // The first toast already counts, so waiting for a count above 1 waits for the block
        // attempt's own toast.
        settle(() -> ShadowToast.shownToastCount() > 1);
        assertEquals(p.getString(R.string.block_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(p, R.id.profile_isblocked_no));
    }

    @Test
    public void aProfileThatCannotLoadShowsTheErrorState() {
        signIn(app);
        // Replacing the stored kUdidSecure with another value makes loading profile 101 fail. The
        // fixed error texts then fill the name and online rows, and the action badges are hidden.
        PrimitiveDataStorage.saveString(app, "kUdidSecure", "another-device");
        ProfileMaterialActivity p = openIds(101);
        assertEquals("Uh-oh :-(", text(p, R.id.username));
        assertEquals("Something's gone wrong", text(p, R.id.onlinetext));
        assertFalse(shown(p, R.id.profile_isfavourite_no));

        // An intent carrying only an empty Title extra and no profile id ends in the same error
        // state, after an error toast.
        p = open(new Intent(app, ProfileMaterialActivity.class).putExtra("Title", ""));
        assertEquals("ERROR 465. Email help@support.example", ShadowToast.getTextOfLatestToast());
        assertEquals("Uh-oh :-(", text(p, R.id.username));
    }
}
