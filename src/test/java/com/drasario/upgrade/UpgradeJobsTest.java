/*
 * Exercises the subscription screen, the view of a SubscriptionFragment, in its two hosts:
 * MainMaterialActivity opened through the splash screen and its drawer, and SubscriptionsActivity
 * started by an intent that may carry an offer or upgrade code. Static helpers, also used by
 * UpgradeRulesTest, find the fragment's view in a host, read and click its views, and wait on
 * outcomes: ready waits for the first status answer, and statusCheckedAfter waits for a fresh one
 * after an action. Billing answers come from IabHelper's test controls, and results are read from
 * the toasts and dialogs that Robolectric records.
 */
package com.drasario.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasario.AppTestBase;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.billing.SubscriptionFragment;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.utils.IabHelper;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.Purchase;
import com.drasario.utils.SkuDetails;
import com.drasario.views.MainMaterialActivity;
import com.drasario.views.SplashRealLoadingActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

public class UpgradeJobsTest extends AppTestBase {

    static final String MONTHLY = "com.drasario.waposa.1month.99", YEARLY = "com.drasario.waposa.1year.999";

    @After
    public void unpaidStore() {
        // IabHelper keeps these settings in static fields, so a test that turns subscriptions off
        // would otherwise pass that on to the next test; this restores support with no product
        // details.
        IabHelper.setStoreForTests(true, new HashMap<String, SkuDetails>());
    }

    static MainMaterialActivity fromDrawer() {
        // The main screen is built from the intent the splash screen started, so it gets whatever
        // that intent carries; the click below goes to the found label's parent view.
        SplashRealLoadingActivity launcher = Robolectric.buildActivity(SplashRealLoadingActivity.class).setup().get();
        MainMaterialActivity main = Robolectric.buildActivity(MainMaterialActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        settle(500);
        ((View) findByText(main.findViewById(R.id.left_drawer), main.getString(R.string.upgrade)).getParent()).performClick();
        return ready(main);
    }

    static SubscriptionsActivity upsell(String extra, String value) {
        Intent intent = extra == null ? new Intent() : new Intent().putExtra(extra, value);
        return Robolectric.buildActivity(SubscriptionsActivity.class, intent).setup().get();
    }

    /** Waits until the status check has answered (the screen's status text or its error toast). */
    static <A extends FragmentActivity> A ready(A a) {
        // screen(a) is tested first because text() dereferences it. shownToastCount counts every
        // toast since the last reset, so an earlier toast in the same test ends this wait at once;
        // tests that open a second screen reset toasts before calling this.
        settle(() -> screen(a) != null && (text(a, R.id.tv_existing_subscription).length() > 0 || ShadowToast.shownToastCount() > 0));
        return a;
    }

    static View screen(FragmentActivity a) {
        // Gives null until a SubscriptionFragment is added and its view created; null entries in
        // the fragment list fail instanceof and are skipped.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof SubscriptionFragment) return f.getView();
        }
        return null;
    }

    static String text(FragmentActivity a, int id) {
        return String.valueOf(((TextView) screen(a).findViewById(id)).getText());
    }

    static void click(FragmentActivity a, int id) {
        screen(a).findViewById(id).performClick();
    }

    /** Whether an alert (not a progress dialog) with this message was shown. */
    static boolean alerted(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is a subclass of AlertDialog, hence the second type check; the list
            // holds every dialog shown since the last reset, dismissed or not.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)
                    && message.contentEquals(shadowOf((AlertDialog) d).getMessage())) return true;
        }
        return false;
    }

    /** Clears the stored status, then waits for the screen to check it again with the server. */
    static void statusCheckedAfter(Runnable action) {
        // Blanking the value first means the "none" waited for below comes from a check made after
        // the action, not from the one the screen made on opening.
        PrimitiveDataStorage.saveString(WapoApplication.gApplicationContext, "kPremiumType", "");
        action.run();
        settle(() -> "none".equals(PrimitiveDataStorage.getString(WapoApplication.gApplicationContext, "kPremiumType")));
        assertEquals("none", PrimitiveDataStorage.getString(WapoApplication.gApplicationContext, "kPremiumType"));
    }

    @Test
    public void theDrawerOpensTheScreenWithTheUnpaidStatusAndTheStoresOffers() {
        signIn(app);
        // The premium flag is stored before the screen opens, yet the assertions below expect the
        // unpaid status and isUserSubscribed false after the screen's own check.
        PrimitiveDataStorage.saveBoolean(app, "kIsPremium", true);
        MainMaterialActivity main = fromDrawer();
        assertEquals(main.getString(R.string.upgrade), String.valueOf(main.getSupportActionBar().getTitle()));
        assertEquals(main.getString(R.string.not_subscribed), text(main, R.id.tv_existing_subscription));
        assertEquals(View.VISIBLE, screen(main).findViewById(R.id.subscriptions_holder).getVisibility());
        assertEquals(View.GONE, screen(main).findViewById(R.id.btn_manage_subscriptions).getVisibility());
        // the store gives no prices
        assertEquals("ERROR", text(main, R.id.btn_subscribe_monthly));
        assertFalse(WapoApplication.isUserSubscribed(app));
        // This path has no OfferCode extra, so the promo alert that the next test expects must not
        // appear.
        assertFalse(alerted("Spring offer: your first week is on us when you subscribe."));
    }

    @Test
    public void anUpsellOpensItUnderItsOwnToolbarWithTheOffersPromo() {
        signIn(app);
        SubscriptionsActivity a = ready(upsell("OfferCode", "SPRING"));
        assertEquals(a.getString(R.string.upgrade), String.valueOf(a.getSupportActionBar().getTitle()));
        assertEquals(a.getString(R.string.not_subscribed), text(a, R.id.tv_existing_subscription));
        assertTrue(alerted("Spring offer: your first week is on us when you subscribe."));
    }

    @Test
    public void buyingMonthlyYearlyOrTheTrialEndsUnpaidAndChecksTheStatusAgain() {
        signIn(app);
        SubscriptionsActivity a = ready(upsell(null, null));
        for (int button : new int[]{R.id.btn_subscribe_monthly, R.id.btn_subscribe_yearly_title, R.id.btn_subscribe_one_week_trial}) {
            // Reset per button so the latest toast read below belongs to this click; with nothing
            // queued, each purchase flow fails.
            ShadowToast.reset();
            statusCheckedAfter(() -> click(a, button));
            assertEquals(a.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(a.getString(R.string.not_subscribed), text(a, R.id.tv_existing_subscription));
        assertFalse(WapoApplication.isUserSubscribed(app));
    }

    @Test
    public void aPurchaseTheStoreReportsIsRefusedByTheServerAndStaysUnpaid() {
        signIn(app);
        SubscriptionsActivity a = ready(upsell(null, null));
        // The yearly price button is clicked, but the billing helper would report this purchase
        // for any SKU; it applies to the next flow only.
        IabHelper.queuePurchaseForNextFlow(new Purchase(YEARLY, "GPA.1234", "token-1"));
        statusCheckedAfter(() -> click(a, R.id.btn_subscribe_yearly));
        // The toast shows the store's report was taken as a completed upgrade; the status text and
        // flag below show that the later status check left it unpaid.
        assertTrue(ShadowToast.showedToast(a.getString(R.string.upgrade_complete)));
        assertEquals(a.getString(R.string.not_subscribed), text(a, R.id.tv_existing_subscription));
        assertFalse(WapoApplication.isUserSubscribed(app));
    }

    @Test
    public void whereBillingHasNoSubscriptionsBothHostsSaySo() {
        signIn(app);
        IabHelper.setStoreForTests(false, new HashMap<String, SkuDetails>());
        MainMaterialActivity main = fromDrawer();
        click(main, R.id.btn_subscribe_yearly);
        assertTrue(alerted(main.getString(R.string.subscriptions_not_supported)));

        // Clears the drawer host's alert so the next check can only pass on the alert from
        // SubscriptionsActivity.
        ShadowDialog.reset();
        SubscriptionsActivity a = ready(upsell(null, null));
        click(a, R.id.btn_subscribe_one_week_trial_title);
        assertTrue(alerted(a.getString(R.string.subscriptions_not_supported)));
        // No toast at all in this test: each ready call ended on the status text, and neither
        // click reached a purchase flow, which would toast its failure.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void anUpgradeCodeIsRefusedByTheServerWithItsMessage() {
        signIn(app);
        SubscriptionsActivity a = ready(upsell("UpgradeCode", "FREEMONTH"));
        assertTrue(alerted(a.getString(R.string.something_went_wrong)));
        // the status is checked after the refusal
        assertEquals(a.getString(R.string.not_subscribed), text(a, R.id.tv_existing_subscription));
        assertFalse(WapoApplication.isUserSubscribed(app));
    }

    @Test
    public void manageSubscriptionsOpensTheAppsStorePage() {
        signIn(app);
        MainMaterialActivity main = fromDrawer();
        // shown only to subscribers, which the server stand-in never has
        click(main, R.id.btn_manage_subscriptions);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }
}
