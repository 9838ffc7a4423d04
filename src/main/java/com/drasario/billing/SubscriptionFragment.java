/*
 * Runs the in-app subscription purchase screen, wiring a billing helper, a subscriptions
 * controller and a set of purchase buttons into one asynchronous chain. When billing setup
 * succeeds, the fragment asks the controller for the server's SKU list, and the answer arrives at
 * handleMessage (codes 8 or 9). It then queries the store inventory, whose listener saves prices,
 * binds the widgets, applies a remote-config experiment and forwards owned purchases for
 * verification. setupWidgets starts either a status check or an upgrade-code request, and the
 * reply (codes 1, 2, 11, 12) decides what the screen shows and whether "kIsPremium" is stored. The
 * shared fields (the loading dialog, the server SKU model, the prices and the currency) are filled
 * in this order and read by the later steps.
 */
package com.drasario.billing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.SubscriptionsController;
import com.drasario.models.OnChangeListener;
import com.drasario.models.SubscriptionSKUModel;
import com.drasario.models.SubscriptionSKUsModel;
import com.drasario.models.SubscriptionsModel;
import com.drasario.utils.IabHelper;
import com.drasario.utils.IabResult;
import com.drasario.utils.Inventory;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.Purchase;
import com.drasario.utils.SkuDetails;
import com.drasario.views.MainMaterialActivity;
import com.drasario.views.TextBoxCustom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;

/**
 * Acts as the click listener for every purchase button and as the Handler.Callback for the
 * controller's outbox. The model-listener role is registered but its onChange does nothing.
 */
public class SubscriptionFragment extends Fragment implements View.OnClickListener, OnChangeListener<SubscriptionsModel>, Handler.Callback {
	/**
	 * Tag used for the purchase and checkout log lines; other logs use WapoApplication.getTag().
	 */
	static final String TAG = "SubscriptionsFragment";
	
	/**
	 * Bound in setupWidgets, which also gives it a light typeface; the yearly-is-cheaper
	 * experiment rewrites its text.
	 */
	private TextView mTvDisclaimer;
	/**
	 * Shows the subscription state text chosen in handleMessage case 1.
	 */
	private TextView mTvExistingSubscription;
	private TextBoxCustom mTbcWhatDoYouGet;
	private TextBoxCustom mTbcExtraFeatures;
	/**
	 * Each plan has a title button and a price button, and onClick treats both buttons of a pair
	 * the same way.
	 */
	private Button mBtnSubscribeWeekTrialTitle;
	private Button mBtnSubscribeMonthlyTitle;
	private Button mBtnSubscribeYearlyTitle;
	private Button mBtnSubscribeWeekTrial;
	private Button mBtnSubscribeMonthly;
	private Button mBtnSubscribeYearly;
	/**
	 * Visible only for monthly or yearly subscribers; it opens the store listing through
	 * editSubscriptions.
	 */
	private Button mBtnEditSubscriptions;
	/**
	 * Shown instead of the scroll holder when billing setup fails.
	 */
	private TextView mTvSubsNotAvail;
	private ScrollView mLlSubsAvailHolder;
	private LinearLayout mLlSubscriptionsHolder;
	/**
	 * Created in onCreateView only on the billing branch, so it stays null when the not-available
	 * layout is used.
	 */
	private SubscriptionsController mController;
	private SubscriptionsModel mModel;
	private ProgressDialog mPdLoading;
	/**
	 * Handler used to post UI work from handleMessage, since the controller's messages may arrive
	 * on any thread.
	 */
	private Handler mHandler;
	private ActionBar mActionBar;
	/**
	 * Set only by handleMessage cases 8 and 9. onClick, setupWidgets and the inventory listener
	 * all read it, so they depend on the SKU list having arrived first.
	 */
	private SubscriptionSKUsModel mSkusServer;
	private View mViewer;
	/**
	 * Currency code of the last store price read; when both plans have details, the yearly one
	 * overwrites the monthly one.
	 */
	private String mCurrency = "";
	/**
	 * -1 means the store price is not yet known, and analytics events and the experiment are
	 * skipped while it stays at -1.
	 */
	private double mMonthlyPrice = -1;
	private double mYearlyPrice = -1;
	/**
	 * A non-empty value from the launching intent makes setupWidgets apply the code (controller
	 * message 10) instead of running a plain status check.
	 */
	private String mUpgradeCode = "";
	
	 // The helper object
    public IabHelper mIabHelper;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// With no activity, no resources, or premium features marked free, only the not-available
		// layout is inflated and logged. The controller, the billing helper and the widgets then
		// stay unset.
		if (getActivity() == null || getResources() == null || WapoApplication.arePremiumFeaturesFree(getActivity().getApplicationContext())) {
			mViewer = inflater.inflate(R.layout.fragment_subscriptionsnotavail, container, false);
			
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_ID, "aSubscriptionsNotAvailView");
			params.putString(FirebaseAnalytics.Param.ITEM_NAME, "SubscriptionsNotAvailView");
			params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
			WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
		}
		else {
			// Print a nice log to Firebase telling us that this screen has been viewed
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_ID, "aSubscriptionsView");
			params.putString(FirebaseAnalytics.Param.ITEM_NAME, "SubscriptionsView");
			params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
			WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

			// From here on, this branch builds the billing flow that the rest of the class depends
			// on.
			mViewer = inflater.inflate(R.layout.fragment_subscription, container, false);
			
			mTvSubsNotAvail = (TextView) mViewer.findViewById(R.id.subs_not_avail);
			mLlSubsAvailHolder = (ScrollView) mViewer.findViewById(R.id.subs_avail_holder);
	
			// The controller writes subscription state to this model, and the fragment listens to
			// it as well.
			mModel = new SubscriptionsModel();
			mModel.addListener(this);
			mController = new SubscriptionsController(mModel, getActivity().getApplicationContext());
			// Handler(this) routes every controller outbox message into handleMessage below, on
			// the looper of the thread running onCreateView.
			mController.addOutboxHandler(new Handler(this));
			mHandler = new Handler();
			
			// getString with a default gives an empty string, not null, when a key is absent, so
			// the later length checks need no null test.
			Bundle extras = getActivity().getIntent().getExtras();
			
			String offerCode = "";
			
			if (extras != null) {
				offerCode = extras.getString("OfferCode", "");
				mUpgradeCode = extras.getString("UpgradeCode", "");
				if (offerCode.length() > 0) Log.e(WapoApplication.getTag(), "OFFER CODE WAS PASSED IN: " + offerCode);
				if (mUpgradeCode.length() > 0) Log.e(WapoApplication.getTag(), "UPGRADE CODE WAS PASSED IN:  " + mUpgradeCode);
			}
	
			// The helper is built from the application context and a key value kept in
			// WapoApplication. It is also handed to the host activity's mParentIabHelper field
			// below.
			mIabHelper = new IabHelper(getActivity().getApplicationContext(), WapoApplication.bsixtyfourfin);
			
			// The check compares the exact class rather than using instanceof. Any other host is
			// cast to SubscriptionsActivity and also gets the layout's toolbar installed as its
			// action bar, titled "upgrade".
			if (getActivity().getClass() == MainMaterialActivity.class) {
				MainMaterialActivity mainActivity = (MainMaterialActivity) getActivity();
				mainActivity.mParentIabHelper = mIabHelper;
			}
			else {
				SubscriptionsActivity subscriptionsActivity = (SubscriptionsActivity) getActivity();
				subscriptionsActivity.mParentIabHelper = mIabHelper;

				Toolbar toolbar = (Toolbar) mViewer.findViewById(R.id.toolbar);
				toolbar.setVisibility(View.VISIBLE);
				if (toolbar != null) {
					((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
					mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
					mActionBar.setHomeButtonEnabled(true);
					mActionBar.setDisplayHomeAsUpEnabled(true);
					mActionBar.setTitle(getActivity().getResources().getString(R.string.upgrade));
					mActionBar.setDisplayUseLogoEnabled(false);
				}
			}
			
			mIabHelper.enableDebugLogging(false);
	
			// A final copy is needed so the anonymous setup listener can capture the offer code.
			final String offerCodeFinal = offerCode;
	
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				// Runs once setup completes, which may be after the fragment has detached, hence
				// the activity check.
				public void onIabSetupFinished(IabResult result) {
					if (getActivity() == null) {
						return;
					}
	
					// On failure the purchase UI is swapped for the not-available text, and no SKU
					// request is made.
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Log.e(WapoApplication.getTag(), "Problem setting up in-app billing: " + result);
						mLlSubsAvailHolder.setVisibility(View.GONE);
						mTvSubsNotAvail.setVisibility(View.VISIBLE);
						return;
					}
					
					mLlSubsAvailHolder.setVisibility(View.VISIBLE);
					mTvSubsNotAvail.setVisibility(View.GONE);
				
					if (mIabHelper == null) 
						return;
					
					// If the package name cannot be read, it stays empty and an empty package is
					// still sent to the controller.
					String packageName = "";
					try {
						packageName = getActivity().getPackageName();
					}
					catch (Exception e) {
						Log.e(WapoApplication.getTag(), "Couldn't get package name in SubscriptionFragment");
					}
					
					// Load the subscription SKUs from the server
					mPdLoading = ProgressDialog.show(getActivity(), "", getActivity().getApplicationContext().getResources().getString(R.string.loading), true, true);
					// Message 7 carries "offerCode|packageName". With no offer code and a package
					// such as "a.b", the payload is "|a.b". The loading dialog opened just before
					// is dismissed by the inventory listener.
					mController.handleMessage(7, offerCodeFinal + "|" + packageName);
				}
			});
		}
		return mViewer;
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	  }
	 
	@Override
	  public void onResume() {
	    super.onResume();
	    
	    // Reports the screen as "SubscriptionsActivity" whichever activity hosts the fragment, and
	    // onPause mirrors it.
	    WapoApplication.globalOnResume(getActivity().getApplicationContext(), "SubscriptionsActivity");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		WapoApplication.globalOnPause(getActivity().getApplicationContext(), "SubscriptionsActivity");
	}
	/**
	 * Called only from the inventory listener, after prices are saved, so the price labels read
	 * fresh values. Binding the click listeners here means the buttons cannot trigger purchases
	 * before mSkusServer exists.
	 */
	private void setupWidgets(View viewer) {
		// Widgets
		mTbcWhatDoYouGet = (TextBoxCustom) viewer.findViewById(R.id.tbc_what_do_you_get);
		mTbcExtraFeatures = (TextBoxCustom) viewer.findViewById(R.id.tbc_extra_features);
		mBtnSubscribeWeekTrialTitle = (Button) viewer.findViewById(R.id.btn_subscribe_one_week_trial_title);
		mBtnSubscribeWeekTrialTitle.setOnClickListener(this);
		mBtnSubscribeMonthlyTitle = (Button) viewer.findViewById(R.id.btn_subscribe_monthly_title);
		mBtnSubscribeMonthlyTitle.setOnClickListener(this);
		mBtnSubscribeYearlyTitle = (Button) viewer.findViewById(R.id.btn_subscribe_yearly_title);
		mBtnSubscribeYearlyTitle.setOnClickListener(this);
		mBtnSubscribeWeekTrial = (Button) viewer.findViewById(R.id.btn_subscribe_one_week_trial);
		mBtnSubscribeWeekTrial.setOnClickListener(this);
		mBtnSubscribeMonthly = (Button) viewer.findViewById(R.id.btn_subscribe_monthly);
		mBtnSubscribeMonthly.setOnClickListener(this);
		mBtnSubscribeYearly = (Button) viewer.findViewById(R.id.btn_subscribe_yearly);
		mBtnSubscribeYearly.setOnClickListener(this);
		mBtnEditSubscriptions = (Button) viewer.findViewById(R.id.btn_manage_subscriptions);
		mBtnEditSubscriptions.setOnClickListener(this);
		mTvExistingSubscription = (TextView) viewer.findViewById(R.id.tv_existing_subscription);
		mLlSubscriptionsHolder = (LinearLayout) viewer.findViewById(R.id.subscriptions_holder);
		
		// The body text embeds the stored monthly price string and is rendered as HTML after
		// appify.
		Spanned whatDoYouGetBodyStyled = Html.fromHtml(WapoApplication.appify(getActivity(), getString(R.string.upgrade_to_wapo_x_from_only_and_get_loads_of_ext,
				PrimitiveDataStorage.getString(getActivity(), "kMonthlyIabPrice"))));
		
		// An empty stored price shows "ERROR" on the button. For example, if the store returned no
		// details for the monthly SKU and nothing was saved earlier, the label reads "ERROR".
		mBtnSubscribeMonthly.setText((PrimitiveDataStorage.getString(getActivity(), "kMonthlyIabPrice").length() == 0) ? "ERROR" : PrimitiveDataStorage.getString(getActivity(), "kMonthlyIabPrice"));
		mBtnSubscribeYearly.setText((PrimitiveDataStorage.getString(getActivity(), "kYearlyIabPrice").length() == 0) ? "ERROR" : PrimitiveDataStorage.getString(getActivity(), "kYearlyIabPrice"));
		mTbcWhatDoYouGet.setTextBody(whatDoYouGetBodyStyled);
	
		// Both branches open a loading dialog. Message 0 (status check) or message 10 (apply the
		// code) is answered in handleMessage, which dismisses that dialog in cases 1, 2, 11 and
		// 12.
		if (mUpgradeCode.length() == 0) {
			// Load subscription status
			mPdLoading = ProgressDialog.show(getActivity(), "", getActivity().getApplicationContext().getResources().getString(R.string.checking_subscription), true, true);
			mController.handleMessage(0);
		}
		else {
			mPdLoading = ProgressDialog.show(getActivity(), "", getActivity().getApplicationContext().getResources().getString(R.string.applying_free_upgrade), true, true);
			mController.handleMessage(10, mUpgradeCode);
		}
		
		// Set the typeface for the text views
		String fontPath = "Roboto-Light.ttf";
		// The font is loaded from assets and applied to the existing-subscription text and the
		// disclaimer.
		Typeface tfThin = Typeface.createFromAsset(getActivity().getAssets(), fontPath);
		TextView tvExistingSubscriptionsText = (TextView) viewer.findViewById(R.id.tv_existing_subscription);
		mTvDisclaimer = (TextView) viewer.findViewById(R.id.tb_disclaimer);
		tvExistingSubscriptionsText.setTypeface(tfThin);
		mTvDisclaimer.setTypeface(tfThin);

		// If there's promo text, show it to them
		if (mSkusServer.getPromoText() != null && mSkusServer.getPromoText().length() > 0) {
			// Promo text comes from the server SKU model and is shown once per call in a dialog
			// that only has an OK button.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(mSkusServer.getPromoText())
	       		   .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	           			public void onClick(DialogInterface dialog, int id) {
	                		dialog.cancel();
	           			}
	       		   });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	public void onClick(View v) {
		// Figure out the SKUs - server sku -> IAB online sku.
		SubscriptionSKUModel skuWapxMonthlyServer = null;
		// Both are filled by scanning the server list: for each duration, the last live SKU in the
		// list wins if several match.
		SubscriptionSKUModel skuWapxYearlyServer = null;
		
		for (SubscriptionSKUModel skuServer : mSkusServer.getSubscriptionSKUs()) {
			if (skuServer.getDurationType().equalsIgnoreCase("monthly") && skuServer.getIsLive()) {
				skuWapxMonthlyServer = skuServer;
			}
			if (skuServer.getDurationType().equalsIgnoreCase("yearly") && skuServer.getIsLive()) {
				skuWapxYearlyServer = skuServer;
			}
		}
		
		String itemName = "";
		String sku = "";
		// Fixed request code handed to launchPurchaseFlow. The payload stays empty for every
		// purchase.
		int arbitraryRequestCode = 10002;
		String payLoad = "";
		
		// Yearly flow: check subscription support, log the begin-checkout analytics when the price
		// is known, then launch the "subs" purchase for the server's yearly SKU.
		if (v == mBtnSubscribeYearly || v == mBtnSubscribeYearlyTitle) {
			// When subscriptions are unsupported, the host activity's dialog id 3 is shown and no
			// purchase starts.
			if (!mIabHelper.subscriptionsSupported()) {
				Crashlytics.getInstance().core.log("Subscriptions not supported: 2");
				getActivity().showDialog(3);
				return;
			}
			itemName = WapoApplication.appify(getActivity(), (getActivity().getApplicationContext().getResources().getString(R.string.item_name_yearly_subscription)));
			sku = skuWapxYearlyServer.getSku();      
	        Log.e(TAG, "buying: " + itemName + " sku: " + sku);
	        
	        // The price and mCurrency are set together from the same store details, so
	        // Currency.getInstance receives a store-provided code whenever this runs.
	        if (mYearlyPrice != -1) {
		        Bundle params = new Bundle();
				params.putDouble(FirebaseAnalytics.Param.VALUE, mYearlyPrice);
				params.putString(FirebaseAnalytics.Param.CURRENCY, mCurrency);
				WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, params);
				
				// Crashlytics start checkout handler
				Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
				.putTotalPrice(BigDecimal.valueOf(mYearlyPrice))
				.putCurrency(Currency.getInstance(mCurrency)));
	        }
	        
			// The result arrives at mPurchaseFinishedListener.
			mIabHelper.launchPurchaseFlow(getActivity(), sku, "subs", arbitraryRequestCode, mPurchaseFinishedListener, payLoad);
			return;
		}
		// Monthly flow, the same as yearly but using the monthly server SKU and price.
		if (v == mBtnSubscribeMonthly || v == mBtnSubscribeMonthlyTitle) {
			if (!mIabHelper.subscriptionsSupported()) {
				Crashlytics.getInstance().core.log("Subscriptions not supported: 2");
				getActivity().showDialog(3);
			}
			else {
				itemName = WapoApplication.appify(getActivity(), (getActivity().getApplicationContext().getResources().getString(R.string.item_name_monthly_subscription)));
				sku = skuWapxMonthlyServer.getSku();      
		        Log.e(TAG, "buying: " + itemName + " sku: " + sku);
		        
		        if (mMonthlyPrice != -1) {
		        	Bundle params = new Bundle();
					params.putDouble(FirebaseAnalytics.Param.VALUE, mMonthlyPrice);
					params.putString(FirebaseAnalytics.Param.CURRENCY, mCurrency);
					WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, params);
					
					// Crashlytics start checkout handler
					Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
					.putTotalPrice(BigDecimal.valueOf(mMonthlyPrice))
					.putCurrency(Currency.getInstance(mCurrency)));
		        }
		        
				mIabHelper.launchPurchaseFlow(getActivity(), sku, "subs", arbitraryRequestCode, mPurchaseFinishedListener, payLoad);
			}
			return;
		}
		// The week-trial SKU does not come from the server list. It is a controller constant
		// picked by the first matching build check, and other builds get dialog 3. No checkout
		// analytics are logged for it.
		if (v == mBtnSubscribeWeekTrial || v == mBtnSubscribeWeekTrialTitle) {
			if (!mIabHelper.subscriptionsSupported()) {
				Crashlytics.getInstance().core.log("Subscriptions not supported: 4");
				getActivity().showDialog(3);
			}
			else {
				// The trial reuses the monthly item name because it becomes a monthly plan after
				// the trial.
				itemName = WapoApplication.appify(getActivity(), (getActivity().getApplicationContext().getResources().getString(R.string.item_name_monthly_subscription)));
				if (WapoApplication.isWapoOriginalBuild(getActivity())) {
					sku = SubscriptionsController.PRODUCT_WAPO_WEEK_TRIAL_THEN_MONTHLY_299;
					Log.e(TAG, "buying: " + itemName + " sku: " + sku);
					mIabHelper.launchPurchaseFlow(getActivity(), sku, "subs", arbitraryRequestCode, mPurchaseFinishedListener, payLoad);
				}
				else if (WapoApplication.isWapaOriginalBuild(getActivity())) {
					sku = SubscriptionsController.PRODUCT_WAPA_WEEK_TRIAL_THEN_MONTHLY_299;
					Log.e(TAG, "buying: " + itemName + " sku: " + sku);
					mIabHelper.launchPurchaseFlow(getActivity(), sku, "subs", arbitraryRequestCode, mPurchaseFinishedListener, payLoad);
				}
				else if (WapoApplication.isWapoSABuild(getActivity())) {
					sku = SubscriptionsController.PRODUCT_WAPOSA_WEEK_TRIAL_THEN_MONTHLY_99;
					Log.e(TAG, "buying: " + itemName + " sku: " + sku);
					mIabHelper.launchPurchaseFlow(getActivity(), sku, "subs", arbitraryRequestCode, mPurchaseFinishedListener, payLoad);
				}
				else if (WapoApplication.isWapaSABuild(getActivity())) {
					sku = SubscriptionsController.PRODUCT_WAPASA_WEEK_TRIAL_THEN_MONTHLY_99;
					Log.e(TAG, "buying: " + itemName + " sku: " + sku);
					mIabHelper.launchPurchaseFlow(getActivity(), sku, "subs", arbitraryRequestCode, mPurchaseFinishedListener, payLoad);
				}
				else {
					Crashlytics.getInstance().core.log("Subscriptions not supported: 3");
					getActivity().showDialog(3);
				}
			}
			return;
		}	
		// Any click that matches no button falls through and does nothing.
		if (v == mBtnEditSubscriptions) {
			editSubscriptions();
			return;
		}
	}
	
	private void editSubscriptions() {
		String packageName = getActivity().getPackageName();
		
		// Open the app's store listing
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		startActivity(i);
	}
	
    // Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Purchase outcome handler. A failure shows a toast and reruns the status check (message
        // 0). A success logs a purchase event and sends "sku|orderId|token" to the controller
        // (message 4).
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.e(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mIabHelper == null) return;
            
            // After a failed or cancelled purchase the status is rechecked, so the screen reflects
            // whatever the store and server still report.
            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing subscription");
                Toast.makeText(getActivity(), (getActivity().getApplicationContext().getResources().getString(R.string.purchase_not_completed)), Toast.LENGTH_LONG).show();

				mPdLoading = ProgressDialog.show(getActivity(), "", getActivity().getApplicationContext().getResources().getString(R.string.checking_subscription), true, true);
				mController.handleMessage(0);
            } else {
            	// Handshake with controller
            	Log.e(TAG, "Purchase successful: " +purchase.getSku() + "|" + purchase.getOrderId());
            	// The plan is recognised by the substrings "monthly" and "yearly" in the SKU, and
            	// the event is logged only if that plan's price was loaded.
            	if (purchase.getSku().contains("monthly")) {
            		if (mMonthlyPrice != -1) {
            			// Crashlytics purchase handler
	        			Answers.getInstance().logPurchase(new PurchaseEvent()
						.putItemPrice(BigDecimal.valueOf(mMonthlyPrice))
						.putCurrency(Currency.getInstance(mCurrency))
						.putSuccess(true));
            		}
            	}
            	if (purchase.getSku().contains("yearly")) {
            		if (mYearlyPrice != -1) {
	        			// Crashlytics purchase handler
	        			Answers.getInstance().logPurchase(new PurchaseEvent()
						.putItemPrice(BigDecimal.valueOf(mYearlyPrice))
						.putCurrency(Currency.getInstance(mCurrency))
						.putSuccess(true));
            		}
            	}
            	Toast.makeText(getActivity(), (getActivity().getApplicationContext().getResources().getString(R.string.upgrade_complete)), Toast.LENGTH_LONG).show();
            	// No loading dialog is opened here; the controller's later messages update the
            	// screen.
            	mController.handleMessage(4, purchase.getSku() + "|" + purchase.getOrderId() + "|" + purchase.getToken());
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    public IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // The loading dialog from the setup step is always dismissed first, whether the query
            // succeeded or not.
            if (mPdLoading != null) {
	            if (mPdLoading.isShowing()) {
	            	mPdLoading.dismiss();
	            }
	            mPdLoading = null;
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (mIabHelper == null) return;
            
            // Is it a failure?
            if (result.isFailure()) {
                // On failure only a log is written: setupWidgets is not called, so the buttons get
                // no click listeners and keep their layout text.
                Log.e(WapoApplication.getTag(), "Failed to query inventory: " + result);
            }
            else {
            	// BUILD THE PRODUCTS AND PRICES
            	
            	// Figure out the SKUs - server sku -> IAB online sku.
        		SubscriptionSKUModel skuWapxMonthlyServer = null;
        		SubscriptionSKUModel skuWapxYearlyServer = null;
        		
        		// Same resolution as in onClick: for each duration, the last live server SKU wins.
        		for (SubscriptionSKUModel skuServer : mSkusServer.getSubscriptionSKUs()) {
        			if (skuServer.getDurationType().equalsIgnoreCase("monthly") && skuServer.getIsLive()) {
        				skuWapxMonthlyServer = skuServer;
        			}
        			if (skuServer.getDurationType().equalsIgnoreCase("yearly") && skuServer.getIsLive()) {
        				skuWapxYearlyServer = skuServer;
        			}
        		}
        		
            	// Store details are looked up by the server SKU ids that case 8 or 9 passed to the
            	// inventory query.
            	SkuDetails skuDetailsWapxMonthlyGooglePlay = inventory.getSkuDetails(skuWapxMonthlyServer.getSku());
            	SkuDetails skuDetailsWapxYearlyGooglePlay = inventory.getSkuDetails(skuWapxYearlyServer.getSku());

            	// The display price string is persisted for setupWidgets, while the numeric amount
            	// and currency feed analytics and the experiment.
            	if (skuDetailsWapxMonthlyGooglePlay != null) {
	        		PrimitiveDataStorage.saveString(WapoApplication.gApplicationContext, "kMonthlyIabPrice", skuDetailsWapxMonthlyGooglePlay.getPrice());
	        		mCurrency = skuDetailsWapxMonthlyGooglePlay.getCurrencyCode();
	        		mMonthlyPrice = skuDetailsWapxMonthlyGooglePlay.getPriceAmount();
            	}
            	if (skuDetailsWapxYearlyGooglePlay != null) {
	        		PrimitiveDataStorage.saveString(WapoApplication.gApplicationContext, "kYearlyIabPrice", skuDetailsWapxYearlyGooglePlay.getPrice());
	        		mCurrency = skuDetailsWapxYearlyGooglePlay.getCurrencyCode();
	        		mYearlyPrice = skuDetailsWapxYearlyGooglePlay.getPriceAmount();
            	}
            	
	        	// Must run after the prices are saved, because the labels and body text read them
	        	// from storage.
	        	setupWidgets(mViewer);
	        	
            	// Yearly-is-cheaper experiment
	        	if (mMonthlyPrice != -1 && mYearlyPrice != -1) {
		    		// The experiment runs only when both prices are known. Its variant name comes
		    		// from remote config.
		    		String experimentUpgradeviewYearIsCheaperVariation = FirebaseRemoteConfig.getInstance().getString("experiment_upgradeview_year_is_cheaper_variation");
		    		// Example: monthly 2.99 and yearly 29.99 give 100 - 29.99/(2.99*12)*100 =
		    		// 16.41, which the int cast truncates to "16". A yearly price above twelve
		    		// months gives a negative figure.
		    		if (experimentUpgradeviewYearIsCheaperVariation.equalsIgnoreCase("variantWith")) {
		    			// Update button
		    			double percentageCheaper = 100.0 - (mYearlyPrice / (mMonthlyPrice * 12.0)) * 100.0;
		    			String percentageCheaperString = getString(R.string.percentage_cheaper, Integer.toString((int) percentageCheaper));
	    				mBtnSubscribeYearlyTitle.setText(getString(R.string.one_year) + " - " + percentageCheaperString);
		    			
		    			// Update disclaimer
		    			mTvDisclaimer.setText(getString(R.string.percentage_cheaper_terms, Integer.toString((int) percentageCheaper)) + "\n\n" + getString(R.string.subscription_terms));
		    			// The variant is recorded as a user property so analytics can split
		    			// results by it.
		    			WapoApplication.gFirebaseAnalytics.setUserProperty("Exp_UpgradeView_ChprMsg", experimentUpgradeviewYearIsCheaperVariation);
		    		}
			    	else if (experimentUpgradeviewYearIsCheaperVariation.equalsIgnoreCase("variantWithout")) {
		    			mBtnSubscribeYearlyTitle.setText(getString(R.string.one_year));
			    		mTvDisclaimer.setText(getString(R.string.subscription_terms));
			    		WapoApplication.gFirebaseAnalytics.setUserProperty("Exp_UpgradeView_ChprMsg", experimentUpgradeviewYearIsCheaperVariation);
		    		}
			    	else {
		    			// An unrecognised variant falls back to the plain yearly title and terms,
		    			// and its value is logged.
		    			mBtnSubscribeYearlyTitle.setText(getString(R.string.one_year));
			    		mTvDisclaimer.setText(getString(R.string.subscription_terms));
			    		Log.e(WapoApplication.getTag(), "Something wrong with experiment setup. Experiment not recognised: " + experimentUpgradeviewYearIsCheaperVariation);
		    		}
	        	}

            	
        		// CHECK FOR PURCHASES
            	// Do we have the premium upgrade?
        		for (SubscriptionSKUModel skuServer : mSkusServer.getSubscriptionSKUs()) {
        			// Each server SKU that the inventory shows as owned is sent as a separate
        			// message 4 for server verification.
        			Purchase purchaseWapx = inventory.getPurchase(skuServer.getSku());
        			if (purchaseWapx != null) {
        				// Verify with the server
                    	mController.handleMessage(4, purchaseWapx.getSku() + "|" + purchaseWapx.getOrderId() + "|" + purchaseWapx.getToken());
        			}
        		}
            }
        }
    };
    
	/**
	 * Left empty; subscription state reaches the UI through handleMessage instead.
	 */
	@Override
	public void onChange(SubscriptionsModel model) {
		
	}
	
	/**
	 * Dispatches controller outbox messages by code. The UI work is posted to mHandler and guarded
	 * against a detached fragment, and unknown codes return false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			// Case 1 carries the subscription type string. "legacy", "monthly", "yearly" and
			// "free" hide the offers and store kIsPremium as true, and only monthly and yearly
			// show the manage button. Any other string shows the offers and stores false.
			case 1:
			{
				// Captured as final before posting, because the Runnable runs later.
				final String type = (String) msg.obj;
				mHandler.post(new Runnable() {
					public void run() {
						if (mPdLoading != null) {
							if (mPdLoading.isShowing()) {
                            	mPdLoading.dismiss();
                            }
                            mPdLoading = null;
						}
						
						if (getActivity() != null && getActivity().getResources() != null) {
							if (type.equalsIgnoreCase("legacy")) {
								mTbcWhatDoYouGet.setVisibility(View.GONE);
								mTbcExtraFeatures.setVisibility(View.GONE);
								mBtnEditSubscriptions.setVisibility(View.GONE);
								mTvExistingSubscription.setText(getActivity().getApplicationContext().getResources().getString(R.string.subscribed_legacy));
								mLlSubscriptionsHolder.setVisibility(View.GONE);
								PrimitiveDataStorage.saveBoolean(getActivity().getApplicationContext(), "kIsPremium", true);
							}
							else if (type.equalsIgnoreCase("monthly")) {
								mTbcWhatDoYouGet.setVisibility(View.GONE);
								mTbcExtraFeatures.setVisibility(View.GONE);
								mBtnEditSubscriptions.setVisibility(View.VISIBLE);
								mTvExistingSubscription.setText(getActivity().getApplicationContext().getResources().getString(R.string.subscribed_monthly));
								mLlSubscriptionsHolder.setVisibility(View.GONE);
								PrimitiveDataStorage.saveBoolean(getActivity().getApplicationContext(), "kIsPremium", true);
							}
							else if (type.equalsIgnoreCase("yearly")) {
								mTbcWhatDoYouGet.setVisibility(View.GONE);
								mTbcExtraFeatures.setVisibility(View.GONE);
								mBtnEditSubscriptions.setVisibility(View.VISIBLE);
								mTvExistingSubscription.setText(getActivity().getApplicationContext().getResources().getString(R.string.subscribed_yearly));
								mLlSubscriptionsHolder.setVisibility(View.GONE);
								PrimitiveDataStorage.saveBoolean(getActivity().getApplicationContext(), "kIsPremium", true);
							}
							else if (type.equalsIgnoreCase("free")) {
								mTbcWhatDoYouGet.setVisibility(View.GONE);
								mTbcExtraFeatures.setVisibility(View.GONE);
								mBtnEditSubscriptions.setVisibility(View.GONE);
								mTvExistingSubscription.setText(Html.fromHtml(getActivity().getApplicationContext().getResources().getString(R.string.free_subscription_explanation)));
								mLlSubscriptionsHolder.setVisibility(View.GONE);
								PrimitiveDataStorage.saveBoolean(getActivity().getApplicationContext(), "kIsPremium", true);
							}
							else {
								// The fallback for every unmatched type, including an empty
								// string, treats the user as not subscribed.
								mTbcWhatDoYouGet.setVisibility(View.VISIBLE);
								mTbcExtraFeatures.setVisibility(View.VISIBLE);
								mBtnEditSubscriptions.setVisibility(View.GONE);
								mTvExistingSubscription.setText(getActivity().getApplicationContext().getResources().getString(R.string.not_subscribed));
								mLlSubscriptionsHolder.setVisibility(View.VISIBLE);
								PrimitiveDataStorage.saveBoolean(getActivity().getApplicationContext(), "kIsPremium", false);
							}
						}
					}
				});
				return true;
			}
			// Case 2: the status check failed, so a centred toast is shown and the loading dialog
			// is closed.
			case 2:
			{
				mHandler.post(new Runnable() {
					public void run() {
						if (getActivity() != null && getResources() != null) {
							Toast toast = Toast.makeText(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.subscription_status_not_checked), Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
		
		            		if (mPdLoading != null) {
			            		if (mPdLoading.isShowing()) {
			                    	mPdLoading.dismiss();
			                    }
			                    mPdLoading = null;
		            		}
						}
					}
				});
				return true;
			}
			// Cases 5 and 6 behave the same way: they reopen the loading dialog and request a
			// fresh status check.
			case 5:
			{
				mHandler.post(new Runnable() {
					public void run() {
						if (getActivity() != null && getActivity().getResources() != null) {
							mPdLoading = ProgressDialog.show(getActivity(), "", getActivity().getApplicationContext().getResources().getString(R.string.checking_subscription), true, true);
							mController.handleMessage(0);
						}
					}
				});
				return true;
			}
			case 6:
			{
				mHandler.post(new Runnable() {
					public void run() {
						if (getActivity() != null && getActivity().getResources() != null) {
							mPdLoading = ProgressDialog.show(getActivity(), "", getActivity().getApplicationContext().getResources().getString(R.string.checking_subscription), true, true);
							mController.handleMessage(0);
						}
					}
				});
				return true;
			}
			// Case 8: server SKUs loaded. The model is stored before posting, so the Runnable and
			// the inventory listener see it.
			case 8:
			{
				mSkusServer = (SubscriptionSKUsModel) msg.obj;

				mHandler.post(new Runnable() {
					public void run() {
						if (getActivity() != null && getResources() != null) {
							// SKUs to query
							ArrayList<String> skus = new ArrayList<String>();
							
							for (SubscriptionSKUModel skuServer : mSkusServer.getSubscriptionSKUs()) {
								skus.add(skuServer.getSku());
							}
							
							// The inventory query is skipped while the helper reports another
							// async operation running, and then the loading dialog stays up.
							if (!mIabHelper.mAsyncInProgress)
								mIabHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
						}
					}
				});
				return true;
			}
			// Case 9: the server load failed, and the message carries the fallback SKU list, which
			// is used exactly like case 8.
			case 9:
			{
				Log.e(WapoApplication.getTag(), "Error loading subscription SKUs from the server. Defaulting to hardcoded subscription SKUs");
				mSkusServer = (SubscriptionSKUsModel) msg.obj;

				mHandler.post(new Runnable() {
					public void run() {
						if (getActivity() != null && getResources() != null) {
							// SKUs to query
							ArrayList<String> skus = new ArrayList<String>();
							
							for (SubscriptionSKUModel skuServer : mSkusServer.getSubscriptionSKUs()) {
								skus.add(skuServer.getSku());
							}
							
							if (!mIabHelper.mAsyncInProgress)
								mIabHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
						}
					}
				});
				return true;
			}
			// Case 11: the upgrade code was already used. The dialog is closed, the message is
			// shown, and the status is rechecked.
			case 11:
			{
				mHandler.post(new Runnable() {
					public void run() {
						if (getActivity() != null && getResources() != null) {
							if (mPdLoading != null) {
								if (mPdLoading.isShowing()) {
	                            	mPdLoading.dismiss();
	                            }
	                            mPdLoading = null;
							}
	    					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    					builder.setMessage(getString(R.string.free_subscription_applied_error_code_used))
	    					       .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	    					           public void onClick(DialogInterface dialog, int id) {
	    					                dialog.cancel();
	    					           }
	    					       });
	    					AlertDialog alert = builder.create();
	    					alert.show();
	    					
	    					mPdLoading = ProgressDialog.show(getActivity(), "", getActivity().getApplicationContext().getResources().getString(R.string.checking_subscription), true, true);
	    					mController.handleMessage(0);
						}
					}
				});
				return true;
			}
			// Case 12: an upgrade-code error whose payload selects the message. "used" and
			// "alreadySubscribed" (case-insensitive) get their own text, and anything else gets a
			// generic error.
			case 12:
			{
				final String upgradeCodeErrorResponse = (String) msg.obj;
				mHandler.post(new Runnable() {
					public void run() {
						if (getActivity() != null && getResources() != null) {
							if (mPdLoading != null) {
								if (mPdLoading.isShowing()) {
	                            	mPdLoading.dismiss();
	                            }
	                            mPdLoading = null;
							}
							
							if (upgradeCodeErrorResponse.equalsIgnoreCase("used")){
		    					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    					builder.setMessage(WapoApplication.appify(getActivity(), (getString(R.string.free_subscription_applied_error_code_used))))
		    					       .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		    					           public void onClick(DialogInterface dialog, int id) {
		    					                dialog.cancel();
		    					           }
		    					       });
		    					AlertDialog alert = builder.create();
		    					alert.show();
							}
							else if (upgradeCodeErrorResponse.equalsIgnoreCase("alreadySubscribed")) {
		    					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    					builder.setMessage(WapoApplication.appify(getActivity(), (getString(R.string.free_subscription_error_already_subscribed))))
		    					       .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		    					           public void onClick(DialogInterface dialog, int id) {
		    					                dialog.cancel();
		    					           }
		    					       });
		    					AlertDialog alert = builder.create();
		    					alert.show();
							}
							else {
		    					// For an unrecognised error string the generic message is shown,
		    					// and the status recheck below still runs.
		    					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    					builder.setMessage(getString(R.string.something_went_wrong))
		    					       .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		    					           public void onClick(DialogInterface dialog, int id) {
		    					                dialog.cancel();
		    					           }
		    					       });
		    					AlertDialog alert = builder.create();
		    					alert.show();
							}
	    					
	    					// Every error outcome ends with a status recheck, so the subscription
	    					// UI is refreshed after the dialog.
	    					mPdLoading = ProgressDialog.show(getActivity(), "", getActivity().getApplicationContext().getResources().getString(R.string.checking_subscription), true, true);
	    					mController.handleMessage(0);
						}
					}
				});
				return true;
			}
			// Returning false lets the Handler deal with codes this fragment does not handle.
			default:
				return false;
		}
	}
}
