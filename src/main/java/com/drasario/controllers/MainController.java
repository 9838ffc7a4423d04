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
import com.drasario.models.MainModel;
import com.drasario.models.Photo;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Dispatches main-screen requests to a private worker thread. Each request is one web call whose
 * result is written to PrimitiveDataStorage, and some are announced with a DONE message.
 */
public class MainController extends Controller {

	private MainModel mModel;
	Context mContext;
	private HandlerThread mWorkerThread;
	private Handler mWorkerHandler;
	public static final int MESSAGE_CHECK_IS_BANNED = 0;
	public static final int MESSAGE_CHECK_IS_BANNED_DONE = 1;
	public static final int MESSAGE_LOAD_EXISTING_SUBSCRIPTIONS = 2;
	public static final int MESSAGE_UPDATE_USERS_PHOTOS_FROM_SERVER = 3;
	public static final int MESSAGE_CHECK_DOES_ELEVATED_PROFILE_EXIST = 4;
	public static final int MESSAGE_CHECK_DOES_ELEVATED_PROFILE_EXIST_DONE = 5;
	public static final int MESSAGE_CHECK_DOES_ELEVATED_PROFILE_EXIST_ERROR = 6;
	public static final int MESSAGE_UPDATE_USERS_PHOTOS_FROM_SERVER_DONE = 7;

	public MainModel getModel() {
		return this.mModel;
	}

	public MainController(final MainModel model, final Context context) {
		mContext = context;
		mModel = model;

		// Start up the worker thread.
		mWorkerThread = new HandlerThread("Worker Thread");
		mWorkerThread.start();
		// Requests posted here run one at a time in posting order, never on the caller's thread.
		mWorkerHandler = new Handler(mWorkerThread.getLooper());
	}

	@Override
	public void dispose() {
		super.dispose();
		// Quitting the looper drops requests not yet started, and later posts never run.
		mWorkerThread.getLooper().quit();
	}

	@Override
	public boolean handleMessage(int message, Object data) {
		boolean wasHandled = false;

		switch (message) {
			case MESSAGE_CHECK_IS_BANNED:
				checkIsBanned();
				wasHandled = true;
				break;
			case MESSAGE_LOAD_EXISTING_SUBSCRIPTIONS:
				loadSubscriptions();
				wasHandled = true;
				break;
			case MESSAGE_UPDATE_USERS_PHOTOS_FROM_SERVER:
				updateUsersPublicPhotoFromServerAndIfUserHasPrivatePhotos();
				wasHandled = true;
				break;
			case MESSAGE_CHECK_DOES_ELEVATED_PROFILE_EXIST:
				checkDoesElevatedProfileExist();
				wasHandled = true;
				break;
		}

		// Returns false for the DONE and ERROR codes, which are left to other handlers.
		return wasHandled;
	}

	private void checkDoesElevatedProfileExist() {
		// Move the HTTP requests off the main thread.
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				// Build the parameter list.
				String remoteMethodName = "DoesElevatedProfileExist";
				Map<String, String> params = new HashMap<String, String>();
				params.put("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
				params.put("udid", WapoApplication.getAccountUdid(mContext));

				// Send it to the web service.
				WebService ws = new WebService(WapoApplication.gServerGeneralGetPut);
				// A null or empty reply skips both the local delete and the DONE message.
				String result = ws.webGet(true, WapoApplication.gRestServicePathGeneralPut, remoteMethodName, params);

				// Check the result.
				if (result == null || result.equals("")) {
				} else {
					// Deserialize the JSON to our custom object.
					ObjectMapper mapper = new ObjectMapper();

					try {
						// Find the Value status.
						JsonNode rootNode = mapper.readValue(result, JsonNode.class);
						// A reply lacking a boolean Value reads as false. Any parseable reply
						// without it therefore deletes the local profile before DONE is posted.
						Boolean doesElevatedProfileExist = rootNode.path("Value").asBoolean();

						if (! doesElevatedProfileExist) {
							// The profile doesn't exist on the server. Delete this profile locally.
							WapoApplication.deleteProfileLocally(mContext);
						}

						// Notify ourselves (yes, we can do that with this messaging scheme).
						notifyOutboxHandlers(MESSAGE_CHECK_DOES_ELEVATED_PROFILE_EXIST_DONE, 0 , 0, doesElevatedProfileExist);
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
			}
		});
	}

	private void checkIsBanned() {
		// Move the HTTP requests off the main thread.
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				// Build the parameter list.
				String remoteMethodName = "IsWorking";
				Map<String, String> params = new HashMap<String, String>();
				// This call identifies the device by the legacy udid and sends no boyId.
				params.put("udid", WapoApplication.getAccountUdidLegacy(mContext));
				params.put("sharedKey", WapoApplication.gSharedKey);
				params.put("appName", WapoApplication.gAppName);

				// Send it to the web service.
				WebService ws = new WebService(WapoApplication.gServerGeneralGetPut);
				String result = ws.webGet(true, WapoApplication.gRestServicePathGeneralPut, remoteMethodName, params);

				// Check the result.
				if (result == null || result.equals("")) {
				} else {
					// Deserialize the JSON to our custom object.
					ObjectMapper mapper = new ObjectMapper();

					try {
						// Find the Error string value.
						JsonNode rootNode = mapper.readValue(result, JsonNode.class);
						// A missing Error field gives "", which falls through to the not-banned
						// branch.
						String error = rootNode.path("Error").asText();

						// Comparisons ignore case. Both refusal branches set gShouldCheckIsBanned.
						// The not-banned branch leaves that flag as it was and posts no message.
						// gIsBanned stays unchanged when the reply is empty or unparseable.
						if (error.equalsIgnoreCase("banned")) {
							// We are banned.
							WapoApplication.gIsBanned = true;
							WapoApplication.gShouldCheckIsBanned = true;

							// Notify ourselves (yes, we can do that with this messaging scheme).
							notifyOutboxHandlers(MESSAGE_CHECK_IS_BANNED_DONE, 0, 0, "banned");
						} else if (error.equalsIgnoreCase("closed_textual_1")) {
							// The web service reports that it is closed.
							WapoApplication.gShouldCheckIsBanned = true;

							// The error text itself is passed as data, so handlers can tell a ban
							// from a closure.
							notifyOutboxHandlers(MESSAGE_CHECK_IS_BANNED_DONE, 0, 0, "closed_textual_1");
						} else {
							// We are not banned.
							WapoApplication.gIsBanned = false;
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
			}
		});
	}

	private void loadSubscriptions() {
		// Move the HTTP requests off the main thread.
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				// successful stays false on an empty reply, a parse failure or Success false, and
				// kIsPremium is then left untouched.
				boolean successful = false;
				String type = "";

				// Build the parameter list.
				String remoteMethodName = "GetSubscriptionStatus";
				Map<String, String> params = new HashMap<String, String>();
				params.put("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
				params.put("udid", WapoApplication.getAccountUdid(mContext));
				params.put("privateKey", WapoApplication.gPrivateKey);
				params.put("appName", WapoApplication.gAppName);

				WebService ws = new WebService(WapoApplication.gServerAccountsGetPut);
				String result = ws.webGet(true, WapoApplication.gRestServicePathAccountsGetPut, remoteMethodName, params);

				// Check the result.
				if (result == null || result.equals("")) {
				} else {
					// Deserialize the JSON to our custom object.
					ObjectMapper mapper = new ObjectMapper();

					try {
						// Find the Success/Value status.
						JsonNode rootNode = mapper.readValue(result, JsonNode.class);
						Boolean success = rootNode.path("Success").asBoolean();

						if (success) {
							// Success. Store the subscription "value" in our settings: legacy, monthly, yearly, or free, and the time it was checked.
							successful = true;
							type = rootNode.path("Value").asText();
							// The raw Value is stored as it is, before it is classified below.
							PrimitiveDataStorage.saveString(mContext.getApplicationContext(), "kPremiumType", type);

							Date now = new Date();
							// The check time is kept as a string of epoch milliseconds, not as a
							// long.
							PrimitiveDataStorage.saveString(mContext.getApplicationContext(), "kDtCheckedSubscriptionStatus", String.valueOf(now.getTime()));
						} else {
							// Failure.
							successful = false;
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

				// legacy, monthly, yearly and free, in any case, all set kIsPremium true. Any
				// other Value, including "", sets it false.
				if (successful) {
					// The result was successfully fetched. Set the kIsPremium boolean based on the result string.
					if (type.equalsIgnoreCase("legacy")) {
						// Legacy customer.
						PrimitiveDataStorage.saveBoolean(mContext.getApplicationContext(), "kIsPremium", true);
					} else if (type.equalsIgnoreCase("monthly")) {
						// Monthly subscriber.
						PrimitiveDataStorage.saveBoolean(mContext.getApplicationContext(), "kIsPremium", true);
					} else if (type.equalsIgnoreCase("yearly")) {
						// Yearly subscriber.
						PrimitiveDataStorage.saveBoolean(mContext.getApplicationContext(), "kIsPremium", true);
					} else if (type.equalsIgnoreCase("free")) {
						// Free customer.
						PrimitiveDataStorage.saveBoolean(mContext.getApplicationContext(), "kIsPremium", true);
					} else {
						// Not Premium.
						PrimitiveDataStorage.saveBoolean(mContext.getApplicationContext(), "kIsPremium", false);
					}
				}
			}
		});
	}

	/**
	 * Public, so it can be called directly as well as through
	 * MESSAGE_UPDATE_USERS_PHOTOS_FROM_SERVER.
	 */
	public void updateUsersPublicPhotoFromServerAndIfUserHasPrivatePhotos() {
		// Update the filename of the account's main photo by contacting the server.
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				Boolean accountHasPrivatePhotos = false;
				ArrayList<Photo> photos = new ArrayList<Photo>();

				// Build the parameter list.
				Map<String, String> params = new HashMap<String, String>();
				params.put("boyId", Integer.toString(WapoApplication.getAccountId(mContext)));
				params.put("udid", WapoApplication.getAccountUdid(mContext));

				// Send it to the web service.
				WebService ws = new WebService(WapoApplication.gServerAccountsGetPut);
				// On a null or empty reply photos stays empty. The settings below are still
				// written with the placeholder, an empty full filename and false for private
				// photos, and DONE is always posted.
				String result = ws.webGet(true, WapoApplication.gRestServicePathAccountsGetPut, "GetBoy", params);

				if (result == null || result.equals("")) {
				} else {
					// Deserialize the JSON to our custom object.
					ObjectMapper mapper = new ObjectMapper();

					try {
						// Find the Success/Value status.
						JsonNode rootNode = mapper.readValue(result, JsonNode.class);
						// Success false leaves photos empty and gives the same fallback as an
						// empty reply.
						Boolean success = rootNode.path("Success").asBoolean();

						if (success) {
							// Success. The Value contains a Boy object. Load the photos.
							JsonNode node = rootNode.path("Value");

							// Store their username.
							PrimitiveDataStorage.saveString(mContext, "kAccountUsername", node.get("Username").asText());

							// Load their photos.
							JsonNode photosNode = node.path("Photos");

							// If Username is absent, get returns null and the line above throws
							// before this loop, leaving photos empty.
							for (JsonNode photoNode : photosNode) {
								// Convert lots of stuff to bools.
								Boolean photoIsRemote = true;
								Boolean photoIsDirty = false;

								int rating = photoNode.path("Rating").asInt();
								// Rating 10 is locked, 5 to 9 is private, and 4 or below is
								// public, including a missing Rating read as 0. Locked photos are
								// not private, so they never set accountHasPrivatePhotos.
								Boolean isLocked = rating == 10;
								Boolean isPrivate = rating > 4 && rating != 10;

								if (isPrivate) {
									accountHasPrivatePhotos = true;
								}

								// Photos are numbered 0..N on mobile, but 1..N on the server.
								int photoNumberLocal = 0;

								// Server number 3 becomes local 2. A zero, negative or missing
								// number stays 0, so server 1 and a missing number both map to 0.
								if (photoNode.path("PhotoNumber").asInt() > 0) {
									photoNumberLocal = photoNode.path("PhotoNumber").asInt() - 1;
								}

								// The .jpg extension is appended here to every stored filename.
								Photo photo = new Photo(photoNode.path("Filename").asText() + ".jpg", photoNumberLocal, photoIsRemote, photoIsDirty, isLocked, isPrivate);
								photos.add(photo);
							}
						} else {
							Log.e(WapoApplication.getTag(), "The server returned an error when trying to load this account. This is not a communication issue");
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

				// Update the settings.
				if (photos != null && photos.size() > 0 && !photos.get(0).getIsLocked() && !photos.get(0).getIsPrivate()) {
					// The account has a public photo.
					PrimitiveDataStorage.saveString(mContext, "kAccountMainPhotoFilename", photos.get(0).getFilename());
				} else {
					// Show a placeholder image.
					PrimitiveDataStorage.saveString(mContext, "kAccountMainPhotoFilename", WapoApplication.gNoPhotoFilename);
				}

				if (photos != null && photos.size() > 0) {
					// Unlike the key above, this keeps the first filename even when that photo is
					// locked or private.
					PrimitiveDataStorage.saveString(mContext, "kAccountMainPhotoFilenameIncludingXXX", photos.get(0).getFilename());
				} else {
					PrimitiveDataStorage.saveString(mContext, "kAccountMainPhotoFilenameIncludingXXX", "");
				}

				// Written even after a failed fetch, which resets it to false.
				PrimitiveDataStorage.saveBoolean(mContext, "kAccountHasPrivatePhotos", accountHasPrivatePhotos);

				// Notify ourselves (yes, we can do that with this messaging scheme).
				notifyOutboxHandlers(MESSAGE_UPDATE_USERS_PHOTOS_FROM_SERVER_DONE, 0 , 0, null);
			}
		});
	}

}
