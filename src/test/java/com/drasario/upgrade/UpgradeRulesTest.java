/*
 * Checks how the subscription screen turns store prices and a remote-config setting into its
 * texts, reusing UpgradeJobsTest's helpers. storePrices gives the billing helper product details
 * for both SKUs, and remoteConfig replaces the Firebase defaults with a single key. restore runs
 * after each test and puts back the empty store and the defaults from
 * R.xml.remote_config_defaults, since both live in static or singleton state that outlasts a test.
 */
package com.drasario.upgrade;

import static com.drasario.upgrade.UpgradeJobsTest.MONTHLY;
import static com.drasario.upgrade.UpgradeJobsTest.YEARLY;
import static com.drasario.upgrade.UpgradeJobsTest.click;
import static com.drasario.upgrade.UpgradeJobsTest.ready;
import static com.drasario.upgrade.UpgradeJobsTest.text;
import static com.drasario.upgrade.UpgradeJobsTest.upsell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drasario.AppTestBase;
import com.drasario.R;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.utils.IabHelper;
import com.drasario.utils.SkuDetails;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UpgradeRulesTest extends AppTestBase {

    @After
    public void restore() {
        IabHelper.setStoreForTests(true, new HashMap<String, SkuDetails>());
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
    }

    private static void storePrices() {
        Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
        // The expected "15" fits these numbers: twelve months at 0.99 make 11.88, and 9.99 is
        // about 15.9% below that.
        details.put(MONTHLY, new SkuDetails("£0.99", "GBP", 0.99));
        details.put(YEARLY, new SkuDetails("£9.99", "GBP", 9.99));
        IabHelper.setStoreForTests(true, details);
    }

    private static void remoteConfig(String key, Object value) {
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.singletonMap(key, value));
    }

    @Test
    public void storePricesShowTheYearlyIsCheaperVariantAndGoToCheckout() {
        signIn(app);
        storePrices();
        // the defaults' variant: "variantWith"
        SubscriptionsActivity a = ready(upsell(null, null));
        assertEquals("£0.99", text(a, R.id.btn_subscribe_monthly));
        assertEquals("£9.99", text(a, R.id.btn_subscribe_yearly));
        assertEquals(a.getString(R.string.one_year) + " - " + a.getString(R.string.percentage_cheaper, "15"),
                text(a, R.id.btn_subscribe_yearly_title));
        assertEquals(a.getString(R.string.percentage_cheaper_terms, "15") + "\n\n" + a.getString(R.string.subscription_terms),
                text(a, R.id.tb_disclaimer));
        click(a, R.id.btn_subscribe_yearly);
        // With no purchase queued, the flow fails and the screen toasts purchase_not_completed,
        // which ends this wait.
        settle(() -> ShadowToast.showedToast(a.getString(R.string.purchase_not_completed)));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.purchase_not_completed)));

        remoteConfig("experiment_upgradeview_year_is_cheaper_variation", "variantWithout");
        // Reset so that ready() on the new screen waits for its own status answer instead of
        // returning on the toast above.
        ShadowToast.reset();
        SubscriptionsActivity plain = ready(upsell(null, null));
        assertEquals(a.getString(R.string.one_year), text(plain, R.id.btn_subscribe_yearly_title));
        assertEquals(a.getString(R.string.subscription_terms), text(plain, R.id.tb_disclaimer));
    }

    @Test
    public void whenTheSkuListCannotLoadTheBuiltInMonthlyAndYearlyAreOffered() {
        // no account: the server refuses the SKU list and the status
        storePrices();
        SubscriptionsActivity a = ready(upsell(null, null));
        // Here the refused status check answers with this toast, which is enough to end ready().
        assertTrue(ShadowToast.showedToast(a.getString(R.string.subscription_status_not_checked)));
        assertEquals("£0.99", text(a, R.id.btn_subscribe_monthly));
        assertEquals("£9.99", text(a, R.id.btn_subscribe_yearly));
        // Cleared so that only toasts from the click below count.
        ShadowToast.reset();
        click(a, R.id.btn_subscribe_monthly);
        settle(() -> ShadowToast.showedToast(a.getString(R.string.purchase_not_completed)));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.purchase_not_completed)));
    }
}
