/*
 * Runs the server calls behind one profile: handleMessage turns request codes into tasks posted to
 * a private HandlerThread. Each task builds a parameter map, calls the web service, and, for a
 * profile load, favourite or block, parses the JSON reply with Jackson, updates the shared
 * ProfileModel and notifies outbox handlers with a *_DONE, *_ERROR or *_DELETED code. The worker
 * runs tasks one at a time in posting order, so a MESSAGE_LOAD_PROFILE posted first has filled the
 * model's guy before a later favourite, block, track or privates task reads its uid. dispose stops
 * the worker.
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
import com.drasario.models.Guy;
import com.drasario.models.ProfileModel;
import com.drasario.utils.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProfileController extends Controller {
	
	/**
	 * Track codes passed as MESSAGE_TRACK data; sendTrack maps 0 to 4 to server words and sends
	 * anything else, TRACK_VIEW included, as "view".
	 */
	public static final int TRACK_HOT        	= 0;
	public static final int TRACK_WINK       	= 1;
	public static final int TRACK_MEETLATER 	= 2;
	public static final int TRACK_DRINK       	= 3;
	public static final int TRACK_CLEAR       	= 4;
	
	public static final int TRACK_VIEW       	= 5;
	
	/**
	 * Request and result codes share one numbering and every value is distinct, so a handler can
	 * tell a request from its outcome, e.g. MESSAGE_FAVOURITE 1 versus MESSAGE_FAVOURITE_DONE 2.
	 */
	public static final int MESSAGE_FAVOURITE 			= 1;
	public static final int MESSAGE_FAVOURITE_DONE	 	= 2;

	public static final int MESSAGE_FAVOURITE_ERROR	 	= 3;
	public static final int MESSAGE_BLOCK 				= 4;
	public static final int MESSAGE_BLOCK_DONE 			= 5;
	public static final int MESSAGE_BLOCK_ERROR 			= 6;
	
	public static final int MESSAGE_TRACK 				= 7;
	public static final int MESSAGE_TRACK_DONE 			= 8;
	public static final int MESSAGE_TRACK_ERROR 			= 9;
	
	public static final int MESSAGE_REQUEST_PRIVATES 	= 10;
	/**
	 * Numbered 15 so it does not clash with the profile-loading codes 11 to 14.
	 */
	public static final int MESSAGE_REQUEST_PRIVATES_DONE 	= 15;

	public static final int MESSAGE_LOAD_PROFILE 		= 11;
	public static final int MESSAGE_LOAD_PROFILE_DONE 	= 12;
	public static final int MESSAGE_LOAD_PROFILE_ERROR 	= 13;
	public static final int MESSAGE_LOAD_PROFILE_DELETED = 14;

	/**
	 * Shared with the worker thread: getProfile replaces its guy, and the other tasks read that
	 * guy's uid and update its flags.
	 */
	private ProfileModel mModel;
	
	/**
	 * One background looper per controller; tasks posted to mWorkerHandler run on it one after
	 * another, keeping network calls off the caller's thread.
	 */
	private HandlerThread mWorkerThread;  
    private Handler mWorkerHandler;
    
    Context mContext;
    
	public ProfileModel getModel() {
		return mModel;
	}
	
	public ProfileController(ProfileModel model, Context context) {
		mContext = context;
        mModel = model;
        // The thread is started before getLooper is called so the Handler can be bound to a live
        // looper.
        mWorkerThread = new HandlerThread("Worker Thread");  
        mWorkerThread.start();  
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// Looper.quit drops tasks still queued and ends the thread; later posts are not run, so
		// the controller cannot be reused after dispose.
		mWorkerThread.getLooper().quit();
	}

	@Override
	public boolean handleMessage(int message, Object data) {
		// Returns true for codes this controller handles and false for any other, so callers can
		// tell an unknown code.
		boolean result = true;
		switch (message) {
		case MESSAGE_TRACK:
			// data must be an Integer here. A null fails on unboxing when sendTrack is called.
			Integer trackType = (Integer) data;
			sendTrack(trackType);
			// TRACK_DONE goes out at once on the calling thread, before the worker has sent the
			// track, so it means the track was queued, not delivered.
			notifyOutboxHandlers(MESSAGE_TRACK_DONE, 0, 0, null);
			break;
		case MESSAGE_FAVOURITE:
			// data must be a non-null Boolean. A null throws later on the worker thread at
			// !isAdding.
			Boolean isAddingFavourite = (Boolean) data;
			setFavourite(isAddingFavourite);
			break;
		case MESSAGE_BLOCK:
			// Same rule as the favourite case: data must be a non-null Boolean, true to block and
			// false to unblock.
			Boolean isAddingBlock = (Boolean) data;
			setBlocking(isAddingBlock);
			break;
		case MESSAGE_REQUEST_PRIVATES:
			// data is ignored; the target is the guy already held in the model.
			requestPrivates();
			break;
		case MESSAGE_LOAD_PROFILE:
			// data must be an int[] of at least two ids: [0] is the viewer and [1] is the profile
			// to load. A shorter array throws ArrayIndexOutOfBoundsException.
			int[] boyIds = (int[]) data;
			int thisBoyId = boyIds[0];
			int thatBoyId = boyIds[1];
			getProfile(thisBoyId, thatBoyId);
			break;
		default:
			result = false;
		}
		return result;
	}
	
	/**
	 * Fetches how one id relates to the other, builds a Guy from the reply's Value object, and
	 * reports one of three outcomes through the model and the outbox.
	 */
	private void getProfile(final int thisBoyId, final int thatBoyId) {
		mWorkerHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Guy guy = null;
				Map<String, String> params = new HashMap<String, String>();
				params.put("thisBoyId"		, Integer.toString(thisBoyId));
				params.put("thatBoyId"		, Integer.toString(thatBoyId));
				params.put("udid"			, WapoApplication.getAccountUdid(mContext));
				params.put("sharedKey"		, WapoApplication.gSharedKey);
				String remoteMethodName = "GetBoyInRelationToOtherBoy";
				
				WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);
				String response = webService.webGet(true, WapoApplication.gRestServicePathGeneralGet, remoteMethodName, params);
				// A null or empty response skips parsing and leaves guy null, which ends in
				// MESSAGE_LOAD_PROFILE_ERROR.
				if (response != null && !response.equals("")) {
					try {
						
						ObjectMapper mapper = new ObjectMapper();
						
						JsonNode rootNode = mapper.readValue(response, JsonNode.class);
						// asBoolean gives false for a missing or non-boolean Success node, so such
						// replies count as failure and leave guy null.
						Boolean success= rootNode.path("Success").asBoolean();
						
						if (success){
							JsonNode boyNode = rootNode.path("Value");
							
							guy = new Guy();
							// path never returns null: absent fields come back as a missing node
							// whose asInt, asDouble and asBoolean give 0, 0.0 and false, so a
							// partial Value still builds a Guy.
							guy.setUsername(boyNode.path("Username").asText());
							guy.setTagLine(boyNode.path("TagLine").asText());
							guy.setInstagram(boyNode.path("Instagram").asText());
							guy.setTwitter(boyNode.path("Twitter").asText());
							guy.setAge(boyNode.path("Age").asInt());
							guy.setHeight(boyNode.path("Height").asDouble());
							guy.setWeight(boyNode.path("Weight").asDouble());
							guy.setUid(boyNode.path("Uid").asInt());
							guy.setDistance(boyNode.path("Distance").asDouble());
							guy.setIsBlocked(boyNode.path("IsBlocked").asBoolean());
							guy.setIsFavourite(boyNode.path("IsFavourite").asBoolean());
							guy.setIsOnline(boyNode.path("IsLoggedIn").asBoolean());
							guy.setIsTravelling(boyNode.path("IsTravelling").asBoolean());
							guy.setLastSeenOnline(boyNode.path("LastSeenOnline").asText());
							
							JsonNode photoMainNode = boyNode.path("PhotoMain");
							// The .jpg extension is appended here and for each gallery photo
							// below, so the model holds full filenames.
							String photoMainFilename = photoMainNode.path("Filename").asText() + ".jpg";
							
							
							ArrayList<String> photoFilenames = new ArrayList<String>();
							JsonNode photosNode = boyNode.path("Photos");
							// elements yields nothing when Photos is absent, giving an empty list
							// rather than an error.
							Iterator<JsonNode> photoNodes = photosNode.elements();
							while(photoNodes.hasNext()) {
								JsonNode photoNode = photoNodes.next();
								String photoFilename = photoNode.path("Filename").asText() + ".jpg";
								photoFilenames.add(photoFilename);
							}
							
							guy.setPhotoFilename(photoMainFilename);
							guy.setPhotoFilenames(photoFilenames);
							
							// Map the role text to its numeric code (0 when unknown)
							String roleString = boyNode.path("Role").asText();
							int role = 0;
							// The tests are separate with no else, but the strings differ, so at
							// most one matches; e.g. "PASSIVE" matches regardless of case and
							// gives 5, while unrecognised text keeps 0.
							if(roleString.equalsIgnoreCase("active")) role = 1;
							if(roleString.equalsIgnoreCase("Active/Versatile")) role = 2;
							if(roleString.equalsIgnoreCase("Versatile")) role = 3;
							if(roleString.equalsIgnoreCase("Passive/Versatile")) role = 4;
							if(roleString.equalsIgnoreCase("Passive")) role = 5;
							
							guy.setRole(role);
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
				
				if (guy != null){
					// A uid of 0, which a missing Uid field also gives, is read as a deleted
					// profile: e.g. Success true with Uid 0 still stores the guy but sends
					// MESSAGE_LOAD_PROFILE_DELETED.
					if (guy.getUid() == 0){
						mModel.setGuy(guy);
						notifyOutboxHandlers(MESSAGE_LOAD_PROFILE_DELETED, 0, 0, null);
					} else {
						mModel.setGuy(guy);
						notifyOutboxHandlers(MESSAGE_LOAD_PROFILE_DONE, 0, 0, null);
					}
				} else {
					// On error the model's guy becomes null, so favourite, block, track or
					// privates tasks have no uid to read until a later load succeeds.
					mModel.setGuy(guy);
					notifyOutboxHandlers(MESSAGE_LOAD_PROFILE_ERROR, 0, 0, null);
				}
			}
		});
	}

	/**
	 * Needs a loaded guy in the model; its uid is read when the task runs on the worker, not when
	 * it is posted.
	 */
	private void requestPrivates() {
		mWorkerHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// DONE is sent before the request and the reply is not read, so listeners hear
				// DONE whatever the server answers.
				notifyOutboxHandlers(MESSAGE_REQUEST_PRIVATES_DONE, 0, 0, null);

				int boyFromId = WapoApplication.getAccountId(mContext);
				int boyToId = mModel.getGuy().getUid();
				String remoteMethodName = "RequestPrivates";
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("thisBoyId"		, Integer.toString(boyFromId));
				params.put("thatBoyId"		, Integer.toString(boyToId));
				params.put("udid"			, WapoApplication.getAccountUdid(mContext));
				params.put("appName"		, WapoApplication.gAppName);

				WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);
				webService.webGet(true, WapoApplication.gRestServicePathGeneralPut, remoteMethodName, params);
			}
		});
	}
	
	/**
	 * Calls FavouriteBoy when isAdding is true and UnfavouriteBoy otherwise; the model's favourite
	 * flag changes only once the server reports Success.
	 */
	private void setFavourite(final Boolean isAdding) {
		mWorkerHandler.post(new Runnable() {
			
			@Override
			public void run() {
				int boyFromId = WapoApplication.getAccountId(mContext);
				int boyToId = mModel.getGuy().getUid();
				String remoteMethodName = "FavouriteBoy";
				if (!isAdding) {
					remoteMethodName = "UnfavouriteBoy";
				}
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("thisBoyId"		, Integer.toString(boyFromId));
				params.put("thatBoyId"		, Integer.toString(boyToId));
				params.put("udid"			, WapoApplication.getAccountUdid(mContext));
				params.put("sharedKey"		, WapoApplication.gSharedKey);
				
				WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);
				String response = webService.webGet(true, WapoApplication.gRestServicePathGeneralPut, remoteMethodName, params);
				// A null or empty reply, or a parse error below, sends no outbox message at all,
				// so listeners hear neither DONE nor ERROR.
				if (response != null && !response.equals("")) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						JsonNode node = mapper.readValue(response, JsonNode.class);
						Boolean success= node.path("Success").asBoolean();
						if (success){
							// The flag mirrors the request: true after FavouriteBoy succeeds,
							// false after UnfavouriteBoy succeeds.
							mModel.getGuy().setIsFavourite(isAdding);
							notifyOutboxHandlers(MESSAGE_FAVOURITE_DONE, 0, 0, null);
						} else {
							notifyOutboxHandlers(MESSAGE_FAVOURITE_ERROR, 0, 0, null);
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
			}
		});
	}
	
	/**
	 * Same flow as setFavourite with BlockBoy and UnblockBoy, updating the blocked flag only on
	 * Success.
	 */
	private void setBlocking(final Boolean isAdding) {
		mWorkerHandler.post(new Runnable() {
			
			@Override
			public void run() {
				int boyFromId = WapoApplication.getAccountId(mContext);
				int boyToId = mModel.getGuy().getUid();
				String remoteMethodName = "BlockBoy";
				if (!isAdding) {
					remoteMethodName = "UnblockBoy";
				}
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("thisBoyId"		, Integer.toString(boyFromId));
				params.put("thatBoyId"		, Integer.toString(boyToId));
				params.put("udid"			, WapoApplication.getAccountUdid(mContext));
				params.put("sharedKey"		, WapoApplication.gSharedKey);
				WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);
				String response = webService.webGet(true, WapoApplication.gRestServicePathGeneralPut, remoteMethodName, params);
				// As with favourites, nothing is sent to listeners when the reply is empty or
				// fails to parse.
				if (response != null && !response.equals("")) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						JsonNode node = mapper.readValue(response, JsonNode.class);
						Boolean success= node.path("Success").asBoolean();
						if (success){
							mModel.getGuy().setIsBlocked(isAdding);
							notifyOutboxHandlers(MESSAGE_BLOCK_DONE, 0, 0, null);
						} else {
							notifyOutboxHandlers(MESSAGE_BLOCK_ERROR, 0, 0, null);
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
			}
		});
	}
	
	/**
	 * Posts to the messages server and tracks path rather than the general ones, and does not read
	 * the reply.
	 */
	private void sendTrack(final int trackType) {
		mWorkerHandler.post(new Runnable() {
			
			@Override
			public void run() {

				int boyFromId = WapoApplication.getAccountId(mContext);
				int boyToId = mModel.getGuy().getUid();
				String remoteMethodName = "LeaveTrack";
				// Default for any code the switch does not list: e.g. TRACK_VIEW (5) or 42 both
				// send "view".
				String sTrackType = "view";
				switch (trackType) {
				case TRACK_HOT:
					sTrackType = "hot";
					break;
				case TRACK_WINK:
					sTrackType = "wink";
					break;
				case TRACK_MEETLATER:
					sTrackType = "meetlater";
					break;
				case TRACK_DRINK:
					sTrackType = "drink";
					break;
				case TRACK_CLEAR:
					sTrackType = "clear";
					break;
				}
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("thisBoyId"		, Integer.toString(boyFromId));
				params.put("thatBoyId"		, Integer.toString(boyToId));
				params.put("track"			, sTrackType);
				params.put("udid"			, WapoApplication.getAccountUdid(mContext));
				params.put("appName"		, WapoApplication.gAppName);
				
				WebService webService = new WebService(WapoApplication.gServerMessagesPut);
				webService.webGet(true, WapoApplication.gRestServicePathTracksPut, remoteMethodName, params);
				
			}
		});
	}
}
