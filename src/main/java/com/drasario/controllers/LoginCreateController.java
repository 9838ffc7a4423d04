package com.drasario.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.digits.sdk.android.DigitsSession;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasario.WapoApplication;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the Digits login call on its own worker thread and reports the outcome through
 * notifyOutboxHandlers as MESSAGE_LOGIN_DIGITS_DONE or MESSAGE_LOGIN_DIGITS_ERROR.
 */
public class LoginCreateController extends Controller {

	Context mContext;
	private HandlerThread mWorkerThread;
	private Handler mWorkerHandler;
	public static final int MESSAGE_LOGIN_DIGITS = 1;
	public static final int MESSAGE_LOGIN_DIGITS_DONE = 2;
	public static final int MESSAGE_LOGIN_DIGITS_ERROR = 3;

	public LoginCreateController(final Context context) {
		mContext = context;

		// Start up the worker thread.
		mWorkerThread = new HandlerThread("Worker Thread");
		mWorkerThread.start();
		// The handler is bound to the worker looper, so posted requests run one at a time in
		// posting order and never on the caller's thread.
		mWorkerHandler = new Handler(mWorkerThread.getLooper());
	}

	@Override
	public void dispose() {
		super.dispose();
		// Quitting the looper drops requests not yet started, and posts made after this never run.
		mWorkerThread.getLooper().quit();
	}

	@Override
	public boolean handleMessage(int message, Object data) {
		boolean wasHandled = false;

		switch (message) {
		case MESSAGE_LOGIN_DIGITS:
			// data must be a DigitsSession; any other type throws ClassCastException here, on the
			// caller's thread.
			DigitsSession session = (DigitsSession) data;
			loginDigits(session);
			wasHandled = true;
			break;
		}

		// Returns false for the DONE and ERROR codes this controller posts to itself, which leaves
		// them to other handlers.
		return wasHandled;
	}

	private void loginDigits(final DigitsSession session) {
		// Move the HTTP requests off the main thread.
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				String loginDigitsResponse = "";

				// Build the parameter list.
				Map<String, String> params = new HashMap<String, String>();
				params.put("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
				params.put("udid", WapoApplication.getAccountUdid(mContext));
				params.put("oauthEchoTokenAndSecret", String.valueOf(session.getAuthToken()));
				params.put("appName", WapoApplication.gAppName);

				WebService webService = new WebService(WapoApplication.gServerAccountsGetPut);
				String result = webService.webGet(true, WapoApplication.gRestServicePathAccountsGetPut, "LoginWithDigitsId", params);

				// A null or empty reply (e.g. no network) is reported as ERROR with an empty text.
				if (result == null || result.equals("")) {
					notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_ERROR, 0, 0, loginDigitsResponse);
				} else {
					// Deserialize the JSON to our custom object.
					ObjectMapper mapper = new ObjectMapper();

					// JsonParseException and JsonMappingException extend IOException, so they must
					// stay ahead of it. The first two report the exception message. The later two
					// report loginDigitsResponse, which is still "" if parsing failed.
					try {
						// Find the Success/Value status.
						JsonNode rootNode = mapper.readValue(result, JsonNode.class);
						// A missing or non-boolean Success reads as false and takes the refused
						// branch.
						Boolean success = rootNode.path("Success").asBoolean();

						if (success) {
							// It is success (true). Extract from the Value field our BoyId and UdidSecure.
							loginDigitsResponse = rootNode.path("Value").asText();
							// split takes a regex, so the pipe is escaped. A Value of "42|abc"
							// gives id 42 and secret "abc". Any other count of parts is reported
							// as an error.
							String[] loginDigitsResponseParts = loginDigitsResponse.split("\\|");

							if (loginDigitsResponseParts.length == 2) {
								// A non-numeric first part throws here. The catch below reports it
								// as ERROR carrying the raw Value.
								Integer boyId = Integer.valueOf(loginDigitsResponseParts[0]);
								String udidSecure = loginDigitsResponseParts[1];

								// All values are stored before DONE is posted, so handlers read
								// the new account.
								WapoApplication.setAccountId(mContext, boyId);
								PrimitiveDataStorage.saveString(mContext, "kUdidSecure", udidSecure);
								PrimitiveDataStorage.saveString(mContext, "kDigitsUserId", String.valueOf(session.getId()));

								// Make the app think that the latest messages are really new. This will ensure you get all of the missed messages
								// sent from your last incarnation of this account (prior to deleting it) and current messages.
								// Windows' DatetimeNow.Ticks are 0.1-microseconds since Jan 1, 0001.
								// Android's System.currentTimeMillis() is milliseconds since Jan 1, 1970 => need to convert.
								// 621355968000000000 = (1970-0001) in 0.1-microseconds.
								long ticksNow = 621355968000000000l + System.currentTimeMillis() * 10000;
								// For example, with currentTimeMillis at 1000 this is
								// 621355968000000000 + 10000000.
								PrimitiveDataStorage.saveLong(mContext, "kMessagesLatestActivity", ticksNow);

								// Notify ourselves (yes, we can do that with this messaging scheme).
								notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_DONE, 0, 0, null);
							}
							else {
								// Something was wrong with the REST call.
								PrimitiveDataStorage.saveString(mContext, "kRegisteredDigitsPhoneNumber", "");
								notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_ERROR, 0, 0, loginDigitsResponse);
							}
						}
						else {
							// The login was refused.
							PrimitiveDataStorage.saveString(mContext, "kRegisteredDigitsPhoneNumber", "");
							loginDigitsResponse = rootNode.path("Value").asText();
							notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_ERROR, 0, 0, loginDigitsResponse);
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
						notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_ERROR, 0, 0, e.getMessage());
					} catch (JsonMappingException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
						notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_ERROR, 0, 0, e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
						notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_ERROR, 0, 0, loginDigitsResponse);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
						notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_ERROR, 0, 0, loginDigitsResponse);
					}
				}
			}
		});
	}
}
