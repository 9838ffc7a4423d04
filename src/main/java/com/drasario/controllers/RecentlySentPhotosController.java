/*
 * Loads the filenames of photos the current account recently sent: handleMessage queues the
 * request on a private HandlerThread, whose task calls the web service, collects the Filename of
 * each element of the reply's Value, stores the list in the shared model and notifies outbox
 * handlers with DONE or ERROR. dispose stops the worker and drops queued loads.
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
import com.drasario.models.RecentlySentPhotosModel;
import com.drasario.utils.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RecentlySentPhotosController extends Controller {
	
	public static final int MESSAGE_LOAD_RECENT_PHOTOS 			= 1;
	public static final int MESSAGE_LOAD_RECENT_PHOTOS_DONE 	= 2;
	public static final int MESSAGE_LOAD_RECENT_PHOTOS_ERROR 	= 3;
	
	/**
	 * Written from the worker thread through setPhotos only after a successful load; on failure
	 * the previous list is kept.
	 */
	private RecentlySentPhotosModel mModel;
	
	private HandlerThread mWorkerThread;  
    private Handler mWorkerHandler;
    
    Context mContext;
    
	public RecentlySentPhotosModel getModel() {
		return mModel;
	}
	
	public RecentlySentPhotosController(RecentlySentPhotosModel model, Context context) {
		mContext = context;
        mModel = model;
        mWorkerThread = new HandlerThread("Worker Thread");  
        mWorkerThread.start();  
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// Quitting drops a load still queued, so no DONE or ERROR follows for it.
		mWorkerThread.getLooper().quit();
	}

	@Override
	public boolean handleMessage(int message, Object data) {
		// True only for MESSAGE_LOAD_RECENT_PHOTOS; any other code returns false.
		boolean result = true;
		switch (message) {
		case MESSAGE_LOAD_RECENT_PHOTOS:
			// The data argument is ignored for this message.
			loadRecentlySentPhotos();
			break;
		default:
			result = false;
		}
		return result;
	}

	private void loadRecentlySentPhotos() {
		mWorkerHandler.post(new Runnable() {
			
			@Override
			public void run() {

				ArrayList<String> photos = new ArrayList<String>();
				// Set true only once Success is true and every element was read, so a parse
				// failure reports ERROR even if some names were already collected.
				Boolean didLoadPhotosSuccessfully = false;
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("boyId"			, Integer.toString(WapoApplication.getAccountId(mContext)));
				params.put("udid"			, WapoApplication.getAccountUdid(mContext));
				params.put("sharedKey"		, WapoApplication.gSharedKey);
				params.put("appName"		, WapoApplication.gAppName);
				
				WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);
				String response = webService.webGet(true, WapoApplication.gRestServicePathGeneralPut
													, "GetRecentSentPhotos", params);
				if (response != null && !response.equals("")) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						JsonNode rootNode = mapper.readValue(response, JsonNode.class);
						Boolean success= rootNode.path("Success").asBoolean();
						if (success){
							JsonNode valueNode = rootNode.path("Value");
							Iterator<JsonNode> photoNodes = valueNode.elements();
							while(photoNodes.hasNext()) {
								JsonNode photoNode = photoNodes.next();
								// No .jpg is appended here, unlike the profile photos; names are
								// kept as the server sends them.
								String filename = photoNode.path("Filename").asText();
								photos.add(filename);
							}
							
							// A Value with no elements, or none at all, still counts as success
							// and stores an empty list.
							didLoadPhotosSuccessfully = true;
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
						Log.e(com.drasario.WapoApplication.getTag(), "Error: " + e.getMessage());
					} catch (JsonMappingException e) {
						e.printStackTrace();
						Log.e(com.drasario.WapoApplication.getTag(), "Error: " + e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(com.drasario.WapoApplication.getTag(), "Error: " + e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(com.drasario.WapoApplication.getTag(), "Error: " + e.getMessage());
					}
				}
				
				if (didLoadPhotosSuccessfully){
					mModel.setPhotos(photos);
					notifyOutboxHandlers(MESSAGE_LOAD_RECENT_PHOTOS_DONE, 0, 0, null);
				} else {
					// Covers an empty reply, Success false and any parse error alike.
					notifyOutboxHandlers(MESSAGE_LOAD_RECENT_PHOTOS_ERROR, 0, 0, null);
				}
			}
		});
	}
}
