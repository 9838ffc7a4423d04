/*
 * Tests the account-access screens against WapoServer: do-not-disturb, support, Digits login, the
 * banned and closed screens, and the URL handler. Most tests sign the seeded account in, build an
 * activity with Robolectric, act on views or dialogs, then settle until the server or the screen
 * shows the result. They assert again afterwards, because settle does not fail on a timeout.
 * Server state is read as JSON from WapoServer.state(). The drawer and dialog helpers come from
 * PasscodeTest.
 */
package com.drasario.access;

import static com.drasario.access.PasscodeTest.content;
import static com.drasario.access.PasscodeTest.drawerLocked;
import static com.drasario.access.PasscodeTest.latestMessage;
import static com.drasario.access.PasscodeTest.openFromDrawer;
import static com.drasario.access.PasscodeTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.DigitsAuthButton;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.drasario.AppTestBase;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.server.WapoServer;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;
import com.drasario.views.*;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

public class AccessScreensTest extends AppTestBase {

    /**
     * Finds the seeded uid in the server's boys array and returns its online flag. If the account
     * is missing, the test fails.
     */
    private static boolean online() {
        for (JsonElement boy : JsonParser.parseString(WapoServer.state()).getAsJsonObject().getAsJsonArray("boys")) {
            if (boy.getAsJsonObject().get("uid").getAsInt() == WapoServer.TEST_ID) return boy.getAsJsonObject().get("online").getAsBoolean();
        }
        throw new AssertionError();
    }

    private static String text(Activity screen, int id) {
        View view = screen.findViewById(id);
        // A Toolbar gives its title and anything else is read as a TextView. A null title becomes
        // the text "null".
        return String.valueOf(view instanceof Toolbar ? ((Toolbar) view).getTitle() : ((TextView) view).getText());
    }

    /** Types a number into the Digits stand-in's dialog and confirms it. */
    private static void enterPhone(String number) {
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.edit)).setText(number);
        // The positive button submits the number typed into the dialog's android.R.id.edit field.
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Opens a fresh login screen, taps login, checks that the purpose alert came first and
     * confirms it, then types the number. It returns the activity so the caller can wait for the
     * outcome.
     */
    private static LoginCreateActivity logInWith(String number) {
        LoginCreateActivity login = Robolectric.buildActivity(LoginCreateActivity.class).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.alert_login_purpose), latestMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        enterPhone(number);
        return login;
    }

    @Test
    public void doNotDisturbTakesTheUserOfflineWithTheDrawerLockedAndBackOnline() {
        signIn(app);
        // openFromDrawer selects the do-not-disturb item from the drawer of a new main screen.
        MainMaterialActivity main = openFromDrawer(Robolectric.buildActivity(MainMaterialActivity.class), R.string.do_not_disturb);
        Switch toggle = (Switch) content(main).findViewById(R.id.switch_do_not_disturb);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        // Waits for both effects, because the server's flag and the drawer lock change at
        // different times.
        settle(() -> !online() && drawerLocked(main));
        assertFalse(online());

        // reopened while offline: the switch is on, the drawer stays locked and its button explains why
        MainMaterialActivity again = Robolectric.buildActivity(MainMaterialActivity.class).setup().get();
        // A short wait for the second screen to read the stored state.
        settle(300);
        Switch switchAgain = (Switch) content(again).findViewById(R.id.switch_do_not_disturb);
        assertTrue(switchAgain.isChecked());
        assertTrue(drawerLocked(again));
        // While the drawer is locked, the home button shows an explanation instead of opening it.
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertEquals(again.getString(R.string.must_turn_off_do_not_disturb), latestMessage());

        switchAgain.performClick();
        settle(() -> online() && !drawerLocked(again));
        assertTrue(online());
        assertFalse(drawerLocked(again));
        // Do-not-disturb must not mark the account as logged out.
        assertFalse(PrimitiveDataStorage.getBoolean(app, "kIsLoggedOut"));
    }

    @Test
    public void supportShowsTheAccountIdTheSupportTweetAndTheFaq() {
        signIn(app);
        View screen = content(openFromDrawer(Robolectric.buildActivity(MainMaterialActivity.class), R.string.support));
        // Reads mTvBody directly, because the help box is a custom view.
        String help = ((TextBoxCustom) screen.findViewById(R.id.tbc_having_trouble)).mTvBody.getText().toString();
        assertTrue(help, help.contains("ID: " + WapoServer.TEST_ID));
        View tweet = screen.findViewById(R.id.holder_system_health_tweet);
        assertEquals(View.VISIBLE, tweet.getVisibility());
        // The expected tweet id comes from the remote config key support_tweet_id_en, so the test
        // follows whatever the config holds.
        assertNotNull(findByText(tweet, "Tweet " + WapoApplication.gFirebaseRemoteConfig.getLong("support_tweet_id_en")));

        ((ButtonWithImageBoxCustom) screen.findViewById(R.id.bwibc_faq)).getButton().performClick();
        // Walks the last child at each level of the FAQ dialog's window until it reaches the
        // WebView.
        View page = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        while (!(page instanceof WebView)) page = ((ViewGroup) page).getChildAt(((ViewGroup) page).getChildCount() - 1);
        // The FAQ link carries the secure udid and the account id as query parameters.
        assertEquals("https://localhost/faq/wapo_faq.aspx?iPhoneIdentifier=" + WapoServer.TEST_UDID_SECURE + "&boyId=" + WapoServer.TEST_ID,
                shadowOf((WebView) page).getLastLoadedUrl());
    }

    @Test
    public void aPhoneRegisteredToAProfileLogsInAndRestoresIt() {
        // the seeded account registers the number, as its edit-profile screen does, then the app is reinstalled
        signIn(app);
        // A one-element array lets the anonymous callback hand the session back out.
        DigitsSession[] session = new DigitsSession[1];
        // A DigitsAuthButton on a throwaway login screen runs the Digits flow directly, outside
        // the login button.
        DigitsAuthButton button = new DigitsAuthButton(Robolectric.buildActivity(LoginCreateActivity.class).setup().get(), null);
        button.setCallback(new AuthCallback() {
            public void success(DigitsSession s, String phoneNumber) { session[0] = s; }
            public void failure(DigitsException e) { }
        });
        button.performClick();
        // Registered here without spaces. The login below types the same number with spaces, so
        // the match must not depend on formatting.
        enterPhone("+447700900123");
        Map<String, String> params = new HashMap<>();
        params.put("boyId", String.valueOf(WapoServer.TEST_ID));
        params.put("udid", WapoServer.TEST_UDID_SECURE);
        params.put("oauthEchoTokenAndSecret", session[0].getAuthToken());
        params.put("appName", WapoApplication.gAppName);
        // The RegisterWithDigitsId call ties the session's token to the seeded id and secure udid
        // on the accounts server.
        new WebService(WapoApplication.gServerAccountsGetPut).webGet(true, WapoApplication.gRestServicePathAccountsGetPut, "RegisterWithDigitsId", params);
        // With the local profile gone, a successful login has to restore both ids from the server.
        WapoApplication.deleteProfileLocally(app);

        LoginCreateActivity login = logInWith("+44 7700 900123");
        settle(() -> login.getString(R.string.alert_loginrestoredprofilesuccess).equals(latestMessage()));
        assertEquals(WapoServer.TEST_ID, WapoApplication.getAccountId(app));
        assertEquals(WapoServer.TEST_UDID_SECURE, WapoApplication.getAccountUdidSecure(app));
        assertTrue(WapoApplication.isAccountSecureWithDigits(app));
        // The negative button closes the success alert, which finishes login and starts the main
        // screen, which opens on Nearest.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(login.isFinishing());
        MainMaterialActivity main = Robolectric.buildActivity(MainMaterialActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        settle(300);
        assertEquals(main.getString(R.string.nearest), String.valueOf(main.getSupportActionBar().getTitle()));
    }

    @Test
    public void anUnknownOrMissingPhoneIsRefusedWithItsReason() {
        LoginCreateActivity login = logInWith("+1 555 0100");
        String register = login.getString(R.string.alert_addingloginnoprofilealreadyexists);
        settle(() -> register.equals(latestMessage()));
        assertEquals(register, latestMessage());
        // No phone number is stored, and the account id stays at zero or below.
        assertEquals("", PrimitiveDataStorage.getString(app, "kRegisteredDigitsPhoneNumber"));
        assertTrue(WapoApplication.getAccountId(app) <= 0);

        // Each new login first closes the previous alert, so latestMessage refers to the new
        // attempt.
        press(AlertDialog.BUTTON_NEGATIVE);
        // An empty number fails locally, with its own reason text.
        logInWith("");
        assertEquals(login.getString(R.string.something_went_wrong) + " : No phone number was entered", latestMessage());

        String server = WapoApplication.gServerAccountsGetPut;
        // Points the accounts server at a port where nothing answers. The finally block restores
        // it for later tests.
        WapoApplication.gServerAccountsGetPut = "localhost:1";
        try {
            press(AlertDialog.BUTTON_NEGATIVE);
            logInWith("+1 555 0100");
            // A failed connection gives the generic error with an empty reason after the colon.
            settle(() -> (login.getString(R.string.something_went_wrong) + " : ").equals(latestMessage()));
            assertEquals(login.getString(R.string.something_went_wrong) + " : ", latestMessage());
        } finally {
            WapoApplication.gServerAccountsGetPut = server;
        }
    }

    @Test
    public void theBannedScreenShowsTheIdsAndWhy() {
        signIn(app);
        BannedActivity banned = Robolectric.buildActivity(BannedActivity.class).setup().get();
        // The banned screen shows the id, the udid and the secure udid, each with its own label
        // and line break.
        assertEquals(banned.getString(R.string.banned), text(banned, R.id.toolbar));
        assertEquals("ID: " + WapoServer.TEST_ID, text(banned, R.id.tvBannedAccountId));
        assertEquals("UDID:\n" + WapoServer.TEST_UDID, text(banned, R.id.tvBannedUdid));
        assertEquals("SUDID:\n" + WapoServer.TEST_UDID_SECURE, text(banned, R.id.tvBannedSudid));
        assertEquals(banned.getString(R.string.banned_message), text(banned, R.id.tvBanned));
    }

    private static ClosedActivity openClosed() {
        ClosedActivity closed = Robolectric.buildActivity(ClosedActivity.class).setup().get();
        // The content holder is filled later, so the helper waits until it has children.
        settle(() -> ((ViewGroup) closed.findViewById(R.id.ll_content_holder)).getChildCount() > 0);
        return closed;
    }

    /**
     * Clicks the parent of the matching text, because the tappable container is the parent.
     * Returns the next started intent, or null if none was started.
     */
    private static Intent tapButton(ClosedActivity closed, String text) {
        ((View) findByText(closed.findViewById(R.id.ll_content_holder), text).getParent()).performClick();
        return shadowOf(closed).getNextStartedActivity();
    }

    private static boolean upShown(ClosedActivity closed) {
        // The up arrow shows exactly when the DISPLAY_HOME_AS_UP bit is set.
        return (closed.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void theClosedScreenShowsTheServersDetailsAndItsButtonsOpenTheirLinks() {
        signIn(app);
        // Makes the server report the service as closed.
        WapoServer.setClosed(true);
        ClosedActivity closed = openClosed();
        assertEquals("We have moved", text(closed, R.id.toolbar));
        assertNotNull(findByText(closed.findViewById(R.id.ll_content_holder), "This service is closed. Thank you for using it."));
        assertTrue(upShown(closed));
        Intent download = tapButton(closed, "Get the new app");
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://localhost/download/newapp", download.getDataString());

        // the new app is not installed: its download is offered first
        assertEquals(null, tapButton(closed, "Move my profile"));
        // No activity was started. The dialog's positive button then opens the download link
        // instead.
        assertEquals("Install the new app first, then move your profile.", latestMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://localhost/download/newapp", shadowOf(closed).getNextStartedActivity().getDataString());
        PackageInfo newApp = new PackageInfo();
        newApp.packageName = "com.example.newapp";
        // Once a package with that name is installed, the same button starts the transfer link.
        shadowOf(closed.getPackageManager()).installPackage(newApp);
        assertEquals("newapp://transfer", tapButton(closed, "Move my profile").getDataString());

        long before = System.currentTimeMillis();
        closed.onBackPressed();
        assertTrue(closed.isFinishing());
        assertEquals(MainMaterialActivity.class.getName(), shadowOf(closed).getNextStartedActivity().getComponent().getClassName());
        // Back stores a time one day after the press. After subtracting 24 h it must lie between
        // before and now: a press at 1,000 stores 86,401,000, which gives back 1,000.
        long until = PrimitiveDataStorage.getLong(app, "kDateUntilNextShowClosedView") - 24 * 3600000L;
        assertTrue(until >= before && until <= System.currentTimeMillis());
    }

    @Test
    public void afterATransferTheClosedScreenOffersOnlyToDeleteTheApp() {
        signIn(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The persistent value is written while storage is mounted, then storage is made read-only
        // before the screen opens, and the screen still finds the value.
        PrimitiveDataStorage.saveStringPersistently(app, "kOijdoij", "transfercomplete");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        ClosedActivity closed = openClosed();
        assertEquals(closed.getString(R.string.transfer_complete), text(closed, R.id.toolbar));
        assertNotNull(findByText(closed.findViewById(R.id.ll_content_holder), closed.getString(R.string.your_profile_has_been_transferred)));
        // After a transfer there is no up arrow, and the only action deletes the app.
        assertFalse(upShown(closed));
        Intent delete = tapButton(closed, closed.getString(R.string.delete_app));
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + closed.getPackageName(), delete.getDataString());

        closed.onBackPressed();
        // Here Back does not postpone the screen: the stored time is not in the future.
        assertTrue(PrimitiveDataStorage.getLong(app, "kDateUntilNextShowClosedView") <= System.currentTimeMillis());
        // The persistent value is removed here, because setUpDevice does not reset it.
        PrimitiveDataStorage.deletePersistently(app, "kOijdoij");
        assertEquals("", PrimitiveDataStorage.getStringPersistently(app, "kOijdoij"));
    }

    @Test
    public void aWapoLinkOpensTheUrlHandlerWhichReadsOnlyLinksWithAVParameter() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("wapo://go?v=hello|2"));
        // The manifest routes wapo links to HandleURLActivity.
        assertEquals(HandleURLActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // The v=hello|2 link keeps the handler open and logs nothing. v=hello without a second
        // part, and a link with no v at all, both log "URL NOT RECOGNISED".
        assertFalse(Robolectric.buildActivity(HandleURLActivity.class, link).setup().get().isFinishing());
        assertFalse(logged());
        Robolectric.buildActivity(HandleURLActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("wapo://go?v=hello"))).setup();
        assertTrue(logged());
        // Clears the log, so the last check sees only the third link's entry.
        ShadowLog.reset();
        Robolectric.buildActivity(HandleURLActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("wapo://go?x=1"))).setup();
        assertTrue(logged());
    }

    /**
     * True when any captured log entry has exactly this message.
     */
    private static boolean logged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("URL NOT RECOGNISED".equals(item.msg)) return true;
        }
        return false;
    }
}
