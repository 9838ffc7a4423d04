/*
 * Fills a ClosedModel with a title, a message, cancel-button settings and a list of buttons when
 * handleMessage receives MESSAGE_GET_DETAILS. The work runs on a private HandlerThread. If the
 * persistently stored string under kOijdoij is non-empty, fixed transfer-complete texts and a
 * single uninstall button are built from resources. Otherwise a GetClosedDetails web call supplies
 * the fields. Both paths finish with notifyOutboxHandlers sending DONE or ERROR, and dispose quits
 * the worker looper.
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
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.models.ClosedButtonModel;
import com.drasario.models.ClosedModel;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class ClosedController extends Controller {
	
	private static final String TAG = ClosedController.class.getSimpleName();
	private ClosedModel mModel;
	private Context mContext;

	private HandlerThread mWorkerThread;
	private Handler mWorkerHandler;

	public ClosedModel getModel() {
		return mModel;
	}

	public ClosedController(ClosedModel model, Context context) {
		mContext = context;
		
		mModel = model;
		
		//start worker thread. single thread. all requests are executed in order they are posted
		mWorkerThread = new HandlerThread("Worker Thread");
		mWorkerThread.start();
		// The Handler runs each posted Runnable on the worker thread, one at a time, in posting
		// order.
		mWorkerHandler = new Handler(mWorkerThread.getLooper());

	}
	
	@Override
	public void dispose() {
		super.dispose();

		//cleanup background thread
		mWorkerThread.getLooper().quit();

	}
	
	public static final int MESSAGE_GET_DETAILS = 1;
	public static final int MESSAGE_GET_DETAILS_DONE = 2;
	public static final int MESSAGE_GET_DETAILS_ERROR = 3;
	
	/**
	 * handles messages/requests. i think it's  much cleaner to handle messages
	 * in controllers than in activities
	 */
	@Override
	public boolean handleMessage(int what, Object data) {
		
		// Only MESSAGE_GET_DETAILS is handled; any other code returns false to show it was not
		// consumed.
		boolean result = true;
		
		//look at what user wants us to do based on what they sent an what data
		switch (what) {
		case MESSAGE_GET_DETAILS : {
			//call local method to do work
			getDetails();
			break;
		}
		default : {
			result = false;
		}
		}
		
		return result;
	}
	
	/**
	 * fills the model with the closed screen details (title, message and buttons),
	 * either locally after a profile transfer or from the server
	 */
	private void getDetails() {
		//do this work on worker thread
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {

				// Any non-empty stored value skips the network entirely, and this branch always
				// reports DONE. A null return would throw at length().
				if (PrimitiveDataStorage.getStringPersistently(mContext, "kOijdoij").length() > 0){
					// A fresh list replaces the earlier one, so repeated requests do not pile up
					// buttons.
					mModel.setButtons(new ArrayList<ClosedButtonModel>());
					mModel.setCancelButtonTitle("");
					mModel.setCancelButtonDelayBeforeRepeatHours(-1);
					mModel.setTitleText(mContext.getResources().getString(R.string.transfer_complete));
					mModel.setMessage(mContext.getResources().getString(R.string.your_profile_has_been_transferred));
					
					ClosedButtonModel button = new ClosedButtonModel();
					button.setPriority(1);
					button.setType("uninstall");
					button.setDestinationName("");
					button.setAppId("");
					button.setUrl("");
					button.setButtonText(mContext.getResources().getString(R.string.delete_app));
					button.setFallbackUrl("");
					button.setFallbackUrlWarningButtonText("");
					button.setFallbackUrlWarningMessage("");
					
					mModel.getButtons().add(button);
					
					notifyOutboxHandlers(MESSAGE_GET_DETAILS_DONE, 0, 0, null);
				}
				else{
					Boolean wasSuccess = false;

					//prepare webservice info
					String remoteMethodName = "GetClosedDetails";
					Map<String, String> params = new HashMap<String, String>();
					params.put("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
					params.put("udid", WapoApplication.getAccountUdid(mContext));
					params.put("appName", WapoApplication.gAppName);
					// Sends only the lowercase language part of the default locale, for example
					// "en".
					params.put("language", Locale.getDefault().getLanguage().toString().toLowerCase());

					WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);

					//send web request
					String result = webService.webGet(true, WapoApplication.gRestServicePathGeneralPut, remoteMethodName, params);

					//handle web request result
					if (result != null && !result.equals("")){

						//deserialize json result
						ObjectMapper mapper = new ObjectMapper();
						try {

							JsonNode rootNode = mapper.readValue(result, JsonNode.class);

							Boolean success = rootNode.path("Success").asBoolean();

							// wasSuccess follows the server's Success flag, so a well-formed reply
							// with Success false still ends in ERROR.
							wasSuccess = success;

							if (success){

								// The model is reset only after Success is true, so a failed reply
								// leaves the previous title, message and buttons in place.
								mModel.setButtons(new ArrayList<ClosedButtonModel>());

								JsonNode valueNode = rootNode.path("Value");

								mModel.setCancelButtonTitle(valueNode.path("CancelButtonTitle").asText());

								mModel.setCancelButtonDelayBeforeRepeatHours(valueNode.path("CancelButtonDelayBeforeRepeatHours").asInt());

								mModel.setTitleText(valueNode.path("Title").asText());

								mModel.setMessage(valueNode.path("Message").asText());

								// A missing Buttons node yields no elements, which leaves an empty
								// button list.
								Iterator<JsonNode> buttonsNodes = valueNode.path("Buttons").elements();

								while(buttonsNodes.hasNext()){

									JsonNode buttonNode = buttonsNodes.next();

									ClosedButtonModel button = new ClosedButtonModel();

									button.setPriority(buttonNode.path("Priority").asInt());
									button.setType(buttonNode.path("Type").asText());
									button.setDestinationName(buttonNode.path("DestinationName").asText());
									button.setAppId(buttonNode.path("AppId").asText());
									button.setUrl(buttonNode.path("Url").asText());
									button.setButtonText(buttonNode.path("ButtonText").asText());
									button.setFallbackUrl(buttonNode.path("FallbackUrl").asText());
									button.setFallbackUrlWarningButtonText(buttonNode.path("FallbackUrlWarningButtonText").asText());
									button.setFallbackUrlWarningMessage(buttonNode.path("FallbackUrlWarningMessage").asText());

									mModel.getButtons().add(button);
								}

							}

						} catch (JsonParseException e) {
							// An exception thrown before Success is read leaves wasSuccess false,
							// so ERROR is sent.
							e.printStackTrace();
							Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
						} catch (JsonMappingException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
						} catch (IOException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
						}
						catch (Exception e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
						}
					}

					//notify main/ui thread
					if (wasSuccess)
						notifyOutboxHandlers(MESSAGE_GET_DETAILS_DONE, 0, 0, null);
					else
						notifyOutboxHandlers(MESSAGE_GET_DETAILS_ERROR, 0, 0, null);
				}
			}
		});
	}
	
}
