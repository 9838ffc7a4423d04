/*
 * Starts the app from its splash activity into the main screen and checks what launch does in each
 * stored and server state. The states covered are signed in or not, a stored frontal ad, a banned
 * account, a closed service, an unpaid subscription and a phone-secured profile that no longer
 * exists. Most tests sign in, set PrimitiveDataStorage keys or WapoServer flags, and then call
 * launch. The outcome is read from the action bar title, the fragment in content_frame, the
 * drawer, or the next activity started.
 */
package com.drasario.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.drasario.AppTestBase;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.server.WapoServer;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.views.AccountFragment;
import com.drasario.views.BannedActivity;
import com.drasario.views.ChatsFragment;
import com.drasario.views.ClosedActivity;
import com.drasario.views.LoginCreateActivity;
import com.drasario.views.MainMaterialActivity;
import com.drasario.views.SplashRealLoadingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTestBase {

    /**
     * Requires that the splash activity's next start is the main screen, then builds the main
     * screen from that same intent, so any extras the splash passes along reach it.
     */
    private MainMaterialActivity launch() {
        SplashRealLoadingActivity launcher = Robolectric.buildActivity(SplashRealLoadingActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainMaterialActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainMaterialActivity.class, next).setup().get();
    }

    /**
     * String.valueOf turns a null title into the text "null" instead of throwing.
     */
    private static String title(MainMaterialActivity main) {
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    /**
     * Peeks until something has been started, so nothing is consumed while waiting, then takes
     * that intent and checks its class. This covers starts that happen after setup, during later
     * resume work.
     */
    private Intent startedAfterResume(MainMaterialActivity main, Class<?> expected) {
        settle(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("nothing started", started);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * A signed-in launch shows the Nearest grid with Alex in it and stores 6 as the last drawer
     * position.
     */
    @Test
    public void launchWithAnAccountShowsTheNearestPeople() {
        signIn(app);
        MainMaterialActivity main = launch();
        GridView grid = (GridView) main.findViewById(R.id.gridview);
        settle(() -> grid.getCount() > 0);
        assertEquals(main.getString(R.string.nearest), title(main));
        assertNotNull(findByText(grid, "Alex"));
        assertEquals(6, PrimitiveDataStorage.getInt(app, "kStateLastSelectedDrawerPosition"));
        // the interstitial was preloaded; the ad stand-in has none to give
        assertTrue(WapoApplication.gDidInterstitialFail);

        // a later main screen hears the interstitial's answers, so it loads again on its next resume
        ActivityController<MainMaterialActivity> again = Robolectric.buildActivity(MainMaterialActivity.class).setup();
        settle(500);
        // Clearing the flag by hand means that only a new failure, after this resume, can set it
        // again.
        WapoApplication.gDidInterstitialFail = false;
        again.pause().resume();
        settle(500);
        assertTrue(WapoApplication.gDidInterstitialFail);
    }

    /**
     * The frontal ad keys make launch show a splash dialog for the stored 1000 ms. At 1500 ms the
     * dialog must be closed and the splash-gone broadcast must have been sent.
     */
    @Test
    public void aStoredFrontalAdShowsAsASplashThatEndsWithItsBroadcast() {
        signIn(app);
        PrimitiveDataStorage.saveInt(app, "kFrontalAdUid", 7);
        PrimitiveDataStorage.saveInt(app, "kFrontalAdDuration", 1000);
        PrimitiveDataStorage.saveString(app, "kBackgroundColor", "#336699");
        launch();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        settle(1500);
        assertFalse(splash.isShowing());
        boolean gone = false;
        // The splash broadcast need not be the last one sent, so every broadcast the application
        // sent is scanned and the matches are ORed together.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            gone |= MainMaterialActivity.BROADCAST_SPLASH_SCREEN_GONE.equals(sent.getAction());
        }
        assertTrue(gone);
    }

    /**
     * With no account, the main screen starts the login-or-create chooser and finishes itself.
     */
    @Test
    public void firstRunOffersLoginOrCreateAndCreateOpensTheLockedProfileForm() {
        MainMaterialActivity first = launch();
        Intent loginCreate = startedAfterResume(first, LoginCreateActivity.class);
        assertTrue(first.isFinishing());

        LoginCreateActivity chooser = Robolectric.buildActivity(LoginCreateActivity.class, loginCreate).setup().get();
        ((Button) chooser.findViewById(R.id.btn_create)).performClick();
        ((Button) chooser.findViewById(R.id.btn_create)).performClick();
        settle(() -> shadowOf(chooser).peekNextStartedActivity() != null);
        MainMaterialActivity main = Robolectric.buildActivity(MainMaterialActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();
        settle(500);
        // Create was clicked twice, yet only one start was recorded, so a double tap must not open
        // a second screen.
        assertNull(shadowOf(chooser).getNextStartedActivity());
        // The create route opens the account form in the content frame with the left drawer locked
        // closed.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AccountFragment);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
    }

    /**
     * Choosing Inbox in the drawer swaps in ChatsFragment and its title. A main screen built
     * afterwards opens on ChatsFragment again, because the drawer choice was stored.
     */
    @Test
    public void aDrawerItemSwapsTheScreenAndTitleAndIsReopenedNextTime() {
        signIn(app);
        MainMaterialActivity main = launch();
        settle(500);
        ((View) findByText(main.findViewById(R.id.left_drawer), main.getString(R.string.inbox)).getParent()).performClick();
        settle(500);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChatsFragment);
        assertEquals(main.getString(R.string.inbox), title(main));

        MainMaterialActivity again = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
        settle(500);
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChatsFragment);
    }

    @Test
    public void theDrawerHeaderShowsTheUsersNameAndOpensEditProfile() {
        signIn(app);
        MainMaterialActivity main = launch();
        View drawer = main.findViewById(R.id.left_drawer);
        // the daily refresh stores the name the server holds, and the header shows it
        settle(() -> findByText(drawer, "Sam") != null);
        // The header is the grandparent of the tap-to-edit label. Clicking it swaps in
        // AccountFragment under the Edit profile title.
        View header = (View) findByText(drawer, main.getString(R.string.tap_to_edit_profile)).getParent().getParent();
        assertNotNull(findByText(header, "Sam"));
        header.performClick();
        settle(500);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AccountFragment);
        assertEquals(main.getString(R.string.edit_profile), title(main));
    }

    @Test
    public void aBannedAccountLandsOnTheBannedScreen() {
        signIn(app);
        // The server is made to report the test account as banned before launch. The main screen
        // must then start BannedActivity and finish.
        WapoServer.setBanned(WapoServer.TEST_ID, true);
        MainMaterialActivity main = launch();
        startedAfterResume(main, BannedActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aClosedServiceLandsOnTheClosedScreenOnlyOnceItsWaitIsOver() {
        signIn(app);
        WapoServer.setClosed(true);
        // A kDateUntilNextShowClosedView one hour in the future keeps the closed screen away for
        // two seconds, even though the server says it is closed.
        PrimitiveDataStorage.saveLong(app, "kDateUntilNextShowClosedView", System.currentTimeMillis() + 3600000);
        MainMaterialActivity waiting = launch();
        settle(2000);
        assertNull(shadowOf(waiting).getNextStartedActivity());

        // With the date at zero and gShouldCheckIsBanned raised again, the next main screen built
        // must start ClosedActivity.
        PrimitiveDataStorage.saveLong(app, "kDateUntilNextShowClosedView", 0);
        WapoApplication.gShouldCheckIsBanned = true;
        MainMaterialActivity main = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
        startedAfterResume(main, ClosedActivity.class);
    }

    @Test
    public void theDailyCheckStoresAnUnpaidStatus() {
        signIn(app);
        // The premium flag is stored as true before launch. Once the daily check has written
        // kDtCheckedSubscriptionStatus, and 500 ms more have passed for what follows it, the
        // account must no longer count as subscribed.
        PrimitiveDataStorage.saveBoolean(app, "kIsPremium", true);
        launch();
        settle(() -> !PrimitiveDataStorage.getString(app, "kDtCheckedSubscriptionStatus").isEmpty());
        settle(500);
        assertFalse(WapoApplication.isUserSubscribed(app));
    }

    @Test
    public void aPhoneSecuredProfileThatNoLongerExistsGoesBackToLogin() {
        signIn(app);
        // A kDigitsUserId together with a secure id the server no longer knows sends the user back
        // to LoginCreateActivity and leaves the account id at zero or below.
        PrimitiveDataStorage.saveString(app, "kDigitsUserId", "555");
        PrimitiveDataStorage.saveString(app, "kUdidSecure", "no-longer-valid");
        MainMaterialActivity main = launch();
        startedAfterResume(main, LoginCreateActivity.class);
        assertTrue(WapoApplication.getAccountId(app) <= 0);
    }
}
