/*
 * Runs the account's subscription requests against a remote web service on one background thread
 * and reports each outcome through notifyOutboxHandlers as a DONE or ERROR code. handleMessage
 * decodes the request payload, and one of four private methods posts a Runnable to the worker
 * Handler. That Runnable builds a parameter map from the account id and udid held by
 * WapoApplication, calls WebService.webGet and reads the JSON reply with Jackson. Since all
 * requests share one HandlerThread, they run one at a time in posting order. The status request
 * also persists premium state, and the SKU request falls back to a built-in product list when the
 * server yields none.
 */
package com.drasario.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasario.WapoApplication;
import com.drasario.models.SubscriptionSKUModel;
import com.drasario.models.SubscriptionSKUsModel;
import com.drasario.models.SubscriptionsModel;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Owns a worker thread from construction on; call dispose once the controller is no longer needed
 * so that thread's looper stops.
 */
public class SubscriptionsController extends Controller {

	/**
	 * Held only to be returned by getModel; none of the request methods here read or write it.
	 */
	private SubscriptionsModel mModel;
	/**
	 * Used on the worker thread for the account id, udid, build-flavour checks and storage writes.
	 */
	Context mContext;

	public SubscriptionsModel getModel() {
		return mModel;
	}

	/**
	 * Created together in the constructor; every request method posts to mWorkerHandler, so
	 * network calls and JSON parsing happen off the calling thread.
	 */
	private HandlerThread mWorkerThread;
	private Handler mWorkerHandler;
	
	/**
	 * Codes come in triples: a request code that handleMessage accepts, then a DONE and an ERROR
	 * code sent to outbox handlers when that request's work finishes.
	 */
	public static final int MESSAGE_LOAD_EXISTING_SUBSCRIPTIONS = 0;
	public static final int MESSAGE_LOAD_EXISTING_SUBSCRIPTIONS_DONE = 1;
	public static final int MESSAGE_LOAD_EXISTING_SUBSCRIPTIONS_ERROR = 2;
	
	public static final int MESSAGE_SEND_SUBSCRIPTION = 4;
	public static final int MESSAGE_SEND_SUBSCRIPTION_DONE = 5;
	public static final int MESSAGE_SEND_SUBSCRIPTION_ERROR = 6;
	
	public static final int MESSAGE_LOAD_SUBSCRIPTION_SKUS = 7;
	public static final int MESSAGE_LOAD_SUBSCRIPTION_SKUS_DONE = 8;
	public static final int MESSAGE_LOAD_SUBSCRIPTION_SKUS_ERROR = 9;
	
	public static final int MESSAGE_APPLY_UPGRADE_CODE = 10;
	public static final int MESSAGE_APPLY_UPGRADE_CODE_DONE = 11;
	public static final int MESSAGE_APPLY_UPGRADE_CODE_ERROR = 12;
	

	
	/**
	 * Product ids used only for the built-in SKU list in loadSubscriptionsSKUs; each of the four
	 * build flavours has a trial, a monthly and a yearly id.
	 */
	public static String PRODUCT_WAPO_WEEK_TRIAL_THEN_MONTHLY_299 = "com.drasario.wapo.weektrial1month.299";
	public static String PRODUCT_WAPA_WEEK_TRIAL_THEN_MONTHLY_299 = "com.drasario.wapa.weektrial1month.299";
	public static String PRODUCT_WAPOSA_WEEK_TRIAL_THEN_MONTHLY_99 = "com.drasario.waposa.weektrial1month.99";
	public static String PRODUCT_WAPASA_WEEK_TRIAL_THEN_MONTHLY_99 = "com.drasario.wapasa.weektrial1month.99";
	
	public static String PRODUCT_WAPO_MONTHLY_299 = "com.drasario.wapo.1month.299";
	public static String PRODUCT_WAPA_MONTHLY_299 = "com.drasario.wapa.1month.299";
	public static String PRODUCT_WAPOSA_MONTHLY_99 = "com.drasario.waposa.1month.99";
	public static String PRODUCT_WAPASA_MONTHLY_99 = "com.drasario.wapasa.1month.99";
	
	public static String PRODUCT_WAPO_YEARLY_1999 = "com.drasario.wapo.1year.1999";
	public static String PRODUCT_WAPA_YEARLY_1999 = "com.drasario.wapa.1year.1999";
	public static String PRODUCT_WAPOSA_YEARLY_999 = "com.drasario.waposa.1year.999";
	public static String PRODUCT_WAPASA_YEARLY_999 = "com.drasario.wapasa.1year.999";
	
	 
	/**
	 * The thread is started before the Handler is made because getLooper waits until the started
	 * thread has prepared its looper.
	 */
	public SubscriptionsController(SubscriptionsModel model, Context context) {
		mContext = context;
		mModel = model;
		mWorkerThread = new HandlerThread("Worker Thread");
		mWorkerThread.start();
		mWorkerHandler = new Handler(mWorkerThread.getLooper()); 

	}

	@Override
	public void dispose() {
		super.dispose();
		// Quitting the looper ends the worker thread; requests still queued are dropped and later
		// posts are not run.
		mWorkerThread.getLooper().quit();
	}

	@Override
	public boolean handleMessage(int msg, Object data) {
		boolean result = false;
		switch (msg) {
		
		case MESSAGE_LOAD_EXISTING_SUBSCRIPTIONS: {
			loadSubscriptions();
			result = true;
			break;
		}
		case MESSAGE_SEND_SUBSCRIPTION: {
			// Payload is "productId|orderId|purchaseState"; absent fields stay empty, e.g.
			// "sku1|ord9" gives purchaseState "". String.split drops trailing empty pieces, so
			// "sku1||" yields a single token.
			String[] tokens = ((String)data).split("\\|");
			String productId = "";
			String orderId = "";
			String purchaseState = "";
			if (tokens.length > 0) {
				productId = tokens[0];
			}
			if (tokens.length > 1) {
				orderId = tokens[1];
			}
			if (tokens.length > 2) {
				purchaseState = tokens[2];
			}
			sendSubscriptionToServer(productId, orderId, purchaseState);
			result = true;
			break;
		}
		case MESSAGE_LOAD_SUBSCRIPTION_SKUS: {
			// Payload is "offerCode|packageName"; both are taken only when there are exactly two
			// tokens, so "pkg" alone or three pieces send two empty strings. "|pkg" splits into ""
			// and "pkg", which still counts as two.
			String[] tokens = ((String)data).split("\\|");
			String offerCode = "";
			String packageName = "";
			if (tokens.length == 2) {
				offerCode = tokens[0];
				packageName = tokens[1];
			}
			loadSubscriptionsSKUs(offerCode, packageName);
			result = true;
			break;
		}
		case MESSAGE_APPLY_UPGRADE_CODE: {
			// The payload must be the upgrade code String itself.
			String code = (String)data;
			applyUpgradeCode(code);
			result = true;
			break;
		}
		}
		
		return result;
	}
	
	/**
	 * Sends the code to ApplySubscriptionFreeUpgradeCode and reports DONE or ERROR, with the
	 * server's Value text as the message payload.
	 */
	private void applyUpgradeCode(String upgradeCode) {
		
		mWorkerHandler.post(new Runnable() {
			
			@Override
			public void run() {
				boolean success = false;
				String message = "";
				// ApplySubscriptionFreeUpgradeCode
				final String methodName = "ApplySubscriptionFreeUpgradeCode";
				final Map<String, String> params = new HashMap<String, String>();
				params.put("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
				params.put("udid", WapoApplication.getAccountUdid(mContext));
				params.put("upgradeCode", upgradeCode);
				params.put("privateKey", WapoApplication.gPrivateKey);
				params.put("appName", WapoApplication.gAppName);
				WebService webService = new WebService(WapoApplication.gServerAccountsGetPut);
				String json = webService.webGet(true, WapoApplication.gRestServicePathAccountsGetPut, methodName, params);
				if (json != null && !json.equals("")) {
					Log.e(WapoApplication.getTag(), "ApplySubscriptionFreeUpgradeCode response: " + json);
					
					ObjectMapper mapper = new ObjectMapper();
					try {
						final JsonNode rootNode = mapper.readValue(json, JsonNode.class);
						// The Success value read here is replaced just below, so the outcome rests
						// only on whether Value is empty: {"Success":true,"Value":""} gives DONE,
						// and any non-empty Value gives ERROR carrying that text. path() on an
						// absent Value yields empty text, which also counts as success.
						success = rootNode.path("Success").asBoolean();
						message = rootNode.path("Value").asText();
						if (message.length() == 0) {
							success = true;
						} else {
							success = false;
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					} catch (JsonMappingException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					}
				}
				// A null or empty response skips parsing, so success stays false and ERROR carries
				// an empty message.
				if (success) {
					notifyOutboxHandlers(MESSAGE_APPLY_UPGRADE_CODE_DONE, 0, 0, message);
				} else {
					notifyOutboxHandlers(MESSAGE_APPLY_UPGRADE_CODE_ERROR, 0, 0, message);
				}
			}
		});
	}

	/**
	 * Registers a completed purchase with AddSubscription; the third payload field goes out under
	 * the purchaseToken key. Only the reply's Success flag decides DONE or ERROR, and neither
	 * message carries data.
	 */
	private void sendSubscriptionToServer(final String productId, final String orderId, final String purchaseState) {
		mWorkerHandler.post(new Runnable() {
			
			@Override
			public void run() {
				boolean success = false;
				// AddSubscription
				final String methodName = "AddSubscription";
				final Map<String, String> params = new HashMap<String, String>();
				params.put("orderId", orderId);
				params.put("purchaseToken", purchaseState);
				params.put("productId", productId);
				params.put("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
				params.put("udid", WapoApplication.getAccountUdid(mContext));
				params.put("privateKey", WapoApplication.gPrivateKey);
				params.put("appName", WapoApplication.gAppName);
				WebService webService = new WebService(WapoApplication.gServerAccountsGetPut);
				String json = webService.webGet(true, WapoApplication.gRestServicePathAccountsGetPut, methodName, params);
				if (json != null && !json.equals("")) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						final JsonNode rootNode = mapper.readValue(json, JsonNode.class);
						success = rootNode.path("Success").asBoolean();
					} catch (JsonParseException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					} catch (JsonMappingException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					}
				}
				if (success) {
					notifyOutboxHandlers(MESSAGE_SEND_SUBSCRIPTION_DONE, 0, 0, null);
				} else {
					notifyOutboxHandlers(MESSAGE_SEND_SUBSCRIPTION_ERROR, 0, 0, null);
				}
				
			}
		});
	}

	/**
	 * Fetches the SKUs for this account, offer code and package from GetSubscriptionSKUsAndroid,
	 * and sends a SubscriptionSKUsModel with DONE or with ERROR.
	 */
	private void loadSubscriptionsSKUs(final String offerCode, final String packageName) {
		mWorkerHandler.post(new Runnable() {
			
			@Override
			public void run() {
				boolean success = false;
				final String methodName = "GetSubscriptionSKUsAndroid";
				final Map<String, String> params = new HashMap<String, String>();
				params.put("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
				params.put("udid", WapoApplication.getAccountUdid(mContext));
				params.put("appName", WapoApplication.gAppName);
				params.put("offerCode", offerCode);
				params.put("packageName", packageName);
				WebService webService = new WebService(WapoApplication.gServerAccountsGetPut);
				String json = webService.webGet(true, WapoApplication.gRestServicePathAccountsGetPut, methodName, params);
				// skus is built even on failure: DONE carries it on success, ERROR on failure.
				SubscriptionSKUsModel skus = new SubscriptionSKUsModel();
				ArrayList<SubscriptionSKUModel> skusArray = new ArrayList<SubscriptionSKUModel>();
				if (json != null && !json.equals("")) {
					Log.e(WapoApplication.getTag(), "GetSubscriptionSKUsAndroid response: " + json);
					ObjectMapper mapper = new ObjectMapper();
					try {
						final JsonNode rootNode = mapper.readValue(json, JsonNode.class);
						Boolean isSuccessFul = rootNode.path("Success").asBoolean();
						// Only a true Success fills PromoText and the list; on false or on a parse
						// error both stay unset until the fallback below.
						if (isSuccessFul) {
							skus.setPromoText(rootNode.path("PromoText").asText());
							JsonNode skusArrayTemp = rootNode.path("Value");
							// Each element of Value becomes one SKU, kept in reply order;
							// elements() yields nothing when Value is absent or not an array,
							// which leaves the list empty.
							for (Iterator<JsonNode> it = skusArrayTemp.elements(); it.hasNext(); ) {
								final JsonNode currentSKUNode = it.next();
								 SubscriptionSKUModel currentSKU = new SubscriptionSKUModel();
								 currentSKU.setDurationType(currentSKUNode.path("DurationType").asText());
								 currentSKU.setIsLive(currentSKUNode.path("IsLive").asBoolean());
								 currentSKU.setSku(currentSKUNode.path("Sku").asText());
								 skusArray.add(currentSKU);
							 }
							skus.setSubscriptionSKUs(skusArray);
							// success is set even for an empty Value, so a DONE message can still
							// carry the built-in list.
							success = true;
						} else {
							success = false;
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					} catch (JsonMappingException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					}
				}
				// The built-in list is used whenever no SKUs were parsed, whether the request
				// failed or Success came with an empty Value.
				if (skusArray.size() == 0) {
					// HACK
					if (WapoApplication.isWapoOriginalBuild(mContext)) {
						// Order is week trial, monthly, yearly. The trial entry is not live, the
						// other two are. The same pattern repeats for each flavour below.
						SubscriptionSKUModel skuWAPO_WEEK_TRIAL_THEN_MONTHLY_299 = new SubscriptionSKUModel();
						skuWAPO_WEEK_TRIAL_THEN_MONTHLY_299.setDurationType("trial");
						skuWAPO_WEEK_TRIAL_THEN_MONTHLY_299.setIsLive(false);
						skuWAPO_WEEK_TRIAL_THEN_MONTHLY_299.setSku(PRODUCT_WAPO_WEEK_TRIAL_THEN_MONTHLY_299);
						
						SubscriptionSKUModel skuWAPO_MONTHLY_299 = new SubscriptionSKUModel();
						skuWAPO_MONTHLY_299.setDurationType("monthly");
						skuWAPO_MONTHLY_299.setIsLive(true);
						skuWAPO_MONTHLY_299.setSku(PRODUCT_WAPO_MONTHLY_299);
						
						SubscriptionSKUModel skuWAPO_YEARLY_1999 = new SubscriptionSKUModel();
						skuWAPO_YEARLY_1999.setDurationType("yearly");
						skuWAPO_YEARLY_1999.setIsLive(true);
						skuWAPO_YEARLY_1999.setSku(PRODUCT_WAPO_YEARLY_1999);
						
						skusArray.add(skuWAPO_WEEK_TRIAL_THEN_MONTHLY_299);
						skusArray.add(skuWAPO_MONTHLY_299);
						skusArray.add(skuWAPO_YEARLY_1999);
					} else if (WapoApplication.isWapaOriginalBuild(mContext)) {
						SubscriptionSKUModel skuWAPA_WEEK_TRIAL_THEN_MONTHLY_299 = new SubscriptionSKUModel();
						skuWAPA_WEEK_TRIAL_THEN_MONTHLY_299.setDurationType("trial");
						skuWAPA_WEEK_TRIAL_THEN_MONTHLY_299.setIsLive(false);
						skuWAPA_WEEK_TRIAL_THEN_MONTHLY_299.setSku(PRODUCT_WAPA_WEEK_TRIAL_THEN_MONTHLY_299);
						
						SubscriptionSKUModel skuWAPA_MONTHLY_299 = new SubscriptionSKUModel();
						skuWAPA_MONTHLY_299.setDurationType("monthly");
						skuWAPA_MONTHLY_299.setIsLive(true);
						skuWAPA_MONTHLY_299.setSku(PRODUCT_WAPA_MONTHLY_299);
						
						SubscriptionSKUModel skuWAPA_YEARLY_1999 = new SubscriptionSKUModel();
						skuWAPA_YEARLY_1999.setDurationType("yearly");
						skuWAPA_YEARLY_1999.setIsLive(true);
						skuWAPA_YEARLY_1999.setSku(PRODUCT_WAPA_YEARLY_1999);
						
						skusArray.add(skuWAPA_WEEK_TRIAL_THEN_MONTHLY_299);
						skusArray.add(skuWAPA_MONTHLY_299);
						skusArray.add(skuWAPA_YEARLY_1999);
					} else if (WapoApplication.isWapoSABuild(mContext)) {
						SubscriptionSKUModel skuWAPO_WEEK_TRIAL_THEN_MONTHLY_99 = new SubscriptionSKUModel();
						skuWAPO_WEEK_TRIAL_THEN_MONTHLY_99.setDurationType("trial");
						skuWAPO_WEEK_TRIAL_THEN_MONTHLY_99.setIsLive(false);
						skuWAPO_WEEK_TRIAL_THEN_MONTHLY_99.setSku(PRODUCT_WAPOSA_WEEK_TRIAL_THEN_MONTHLY_99);
						
						SubscriptionSKUModel skuWAPO_MONTHLY_99 = new SubscriptionSKUModel();
						skuWAPO_MONTHLY_99.setDurationType("monthly");
						skuWAPO_MONTHLY_99.setIsLive(true);
						skuWAPO_MONTHLY_99.setSku(PRODUCT_WAPOSA_MONTHLY_99);
						
						SubscriptionSKUModel skuWAPO_YEARLY_999 = new SubscriptionSKUModel();
						skuWAPO_YEARLY_999.setDurationType("yearly");
						skuWAPO_YEARLY_999.setIsLive(true);
						skuWAPO_YEARLY_999.setSku(PRODUCT_WAPOSA_YEARLY_999);
						
						skusArray.add(skuWAPO_WEEK_TRIAL_THEN_MONTHLY_99);
						skusArray.add(skuWAPO_MONTHLY_99);
						skusArray.add(skuWAPO_YEARLY_999);
					} else if (WapoApplication.isWapaSABuild(mContext)) {
						SubscriptionSKUModel skuWAPA_WEEK_TRIAL_THEN_MONTHLY_99 = new SubscriptionSKUModel();
						skuWAPA_WEEK_TRIAL_THEN_MONTHLY_99.setDurationType("trial");
						skuWAPA_WEEK_TRIAL_THEN_MONTHLY_99.setIsLive(false);
						skuWAPA_WEEK_TRIAL_THEN_MONTHLY_99.setSku(PRODUCT_WAPASA_WEEK_TRIAL_THEN_MONTHLY_99);
						
						SubscriptionSKUModel skuWAPA_MONTHLY_99 = new SubscriptionSKUModel();
						skuWAPA_MONTHLY_99.setDurationType("monthly");
						skuWAPA_MONTHLY_99.setIsLive(true);
						skuWAPA_MONTHLY_99.setSku(PRODUCT_WAPASA_MONTHLY_99);
						
						SubscriptionSKUModel skuWAPA_YEARLY_999 = new SubscriptionSKUModel();
						skuWAPA_YEARLY_999.setDurationType("yearly");
						skuWAPA_YEARLY_999.setIsLive(true);
						skuWAPA_YEARLY_999.setSku(PRODUCT_WAPASA_YEARLY_999);
						
						skusArray.add(skuWAPA_WEEK_TRIAL_THEN_MONTHLY_99);
						skusArray.add(skuWAPA_MONTHLY_99);
						skusArray.add(skuWAPA_YEARLY_999);
					} else {
						// No flavour matched, so the list stays empty and that empty list is still
						// set on skus below.
						Log.e(WapoApplication.getTag(), "SHOULD NEVER REACH HERE. SKUS ERROR");
					}
					// HACK END
					skus.setSubscriptionSKUs(skusArray);
				}
				if (success) {
					// The same skus object goes out for both outcomes; on ERROR it may hold the
					// built-in list but never a PromoText.
					notifyOutboxHandlers(MESSAGE_LOAD_SUBSCRIPTION_SKUS_DONE, 0, 0, skus);
				} else {
					notifyOutboxHandlers(MESSAGE_LOAD_SUBSCRIPTION_SKUS_ERROR, 0, 0, skus);
				}
			}
		});
	}

	/**
	 * Asks GetSubscriptionStatus for the account's subscription type, stores it locally, and sends
	 * DONE with that type or ERROR with null.
	 */
	private void loadSubscriptions() {
		mWorkerHandler.post(new Runnable() {
			
			@Override
			public void run() {
				boolean success = false;
				String subscriptionType = "";
				final String methodName = "GetSubscriptionStatus";
				final Map<String, String> params = new HashMap<String, String>();
				params.put("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
				params.put("udid", WapoApplication.getAccountUdid(mContext));
				params.put("privateKey", WapoApplication.gPrivateKey);
				params.put("appName", WapoApplication.gAppName);
				WebService webService = new WebService(WapoApplication.gServerAccountsGetPut);
				String json = webService.webGet(true, WapoApplication.gRestServicePathAccountsGetPut, methodName, params);
				if (json != null && !json.equals("")) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						final JsonNode rootNode = mapper.readValue(json, JsonNode.class);
						success = rootNode.path("Success").asBoolean();
						if (success) {
							// Value is saved under kPremiumType before the premium flag is worked
							// out; on any failure neither key is written, so earlier stored values
							// remain.
							subscriptionType = rootNode.path("Value").asText();
							PrimitiveDataStorage.saveString(mContext.getApplicationContext(), "kPremiumType", subscriptionType);
						} else {
							success = false;
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					} catch (JsonMappingException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					}
				}
				if (success) {
					// legacy, monthly, yearly and free, in any letter case, all set kIsPremium
					// true; anything else, an empty Value included, sets it false. E.g. "Yearly"
					// gives true, "none" gives false.
					if (subscriptionType.equalsIgnoreCase("legacy")) {
						PrimitiveDataStorage.saveBoolean(mContext, "kIsPremium", true);
					} else if (subscriptionType.equalsIgnoreCase("monthly")) {
						PrimitiveDataStorage.saveBoolean(mContext, "kIsPremium", true);
					} else if (subscriptionType.equalsIgnoreCase("yearly")) {
						PrimitiveDataStorage.saveBoolean(mContext, "kIsPremium", true);
					} else if (subscriptionType.equalsIgnoreCase("free")) {
						PrimitiveDataStorage.saveBoolean(mContext, "kIsPremium", true);
					} else {
						PrimitiveDataStorage.saveBoolean(mContext, "kIsPremium", false);
					}
					// DONE carries the raw type string as received.
					notifyOutboxHandlers(MESSAGE_LOAD_EXISTING_SUBSCRIPTIONS_DONE, 0, 0, subscriptionType);
				} else {
					notifyOutboxHandlers(MESSAGE_LOAD_EXISTING_SUBSCRIPTIONS_ERROR, 0, 0, null);
				}
			}
		});
	}
}
