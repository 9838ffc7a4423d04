package com.drasario.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasario.WapoApplication;
import com.drasario.daos.MessageDao;
import com.drasario.models.Guy;
import com.drasario.models.GuysModel;
import com.drasario.models.LoadGuysOptionsModel;
import com.drasario.utils.Dates;
import com.drasario.utils.MyLocation;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Controller for the guys grids. Every load runs on one worker thread, so posted tasks run one at
 * a time in the order posted, and results reach views only through notifyOutboxHandlers.
 */
public class GuysController extends Controller
{
	// Messages between views and controller
	public static final int MESSAGE_LOAD_GUYS = 1;
	public static final int MESSAGE_LOAD_GUYS_DONE = 2;
	public static final int MESSAGE_LOAD_GUYS_ERROR = 3;
	public static final int MESSAGE_LOAD_GUYS_LOCATION_FOUND = 4;
	public static final int MESSAGE_LOAD_GUYS_FROM_CACHE = 10;
	public static final int MESSAGE_LOAD_GUYS_FROM_CACHE_DONE = 11;
	public static final int MESSAGE_LOAD_GUYS_LOCATION_NOT_FOUND = 10;
	public static final int MESSAGE_LOAD_GUYS_STARTED = 12;
	public static final int MESSAGE_UPDATE_GUY_IN_MODEL = 7;
	public static final int MESSAGE_UPDATE_GUY_IN_MODEL_DONE = 8;
	public static final int MESSAGE_UPDATE_MESSAGE_BADGE = 13;
	public static final int MESSAGE_UPDATE_MESSAGE_BADGE_DONE = 14;
	public static final int MESSAGE_UPDATE_MESSAGE_BADGE_ERROR = 15;

	// Grid type options
	public static final int GRID_TYPE_NEAREST = 0;
	public static final int GRID_TYPE_FAVOURITES = 1;
	public static final int GRID_TYPE_BLOCKED = 2;
	public static final int GRID_TYPE_GLOBAL = 3;
	public static final int GRID_TYPE_TRACKS = 4;
	public static final int GRID_TYPE_TRAVEL = 5;

	/**
	 * CACHE_OR_LOAD reads the cache and hits the service only when the cache is empty or the
	 * nearest grid is stale. CACHE_THEN_LOAD shows the cache and then always hits the service.
	 */
	public static final int LOAD_TYPE_CACHE_OR_LOAD = 0;
	public static final int LOAD_TYPE_CACHE_THEN_LOAD = 1;
	public static final int LOAD_TYPE_NO_CACHE_ONLY_LOAD = 2;
									
	Context mContext;
	private GuysModel mModel;
	File mCacheDir;
	String mCacheFileName;
	
	public GuysModel getModel ()
	{
		return mModel;
	}
	
	// Background thread for location finding and web service calls
	private HandlerThread mWorkerThread;
	private Handler mWorkerHandler;
	
	public GuysController(GuysModel model, Context context, File cacheDir, String cacheFileName)
	{
		mContext = context;
		mModel = model;
		mCacheDir = cacheDir;
		mCacheFileName = cacheFileName;
		
		// Background thread for location finding and web service calls
		mWorkerThread = new HandlerThread("Worker Thread");
		mWorkerThread.start();
		mWorkerHandler = new Handler(mWorkerThread.getLooper());
	}
	
	public void dispose()
	{
		super.dispose();
		
		// Quit worker thread
		mWorkerThread.getLooper().quit();
	}
	
	/***
	 * This method is called by the main Controller whenever a message is received.
	 */
    public boolean handleMessage(int msgID, Object param) 
    {
    	boolean messageHandled = true;
    	
		switch (msgID)
		{
			case MESSAGE_LOAD_GUYS:
				LoadGuysOptionsModel loadingOptions = (LoadGuysOptionsModel) param;
				loadGuys(loadingOptions);
				break;
			
			case MESSAGE_LOAD_GUYS_FROM_CACHE:
				loadingOptions = (LoadGuysOptionsModel) param;
				loadGuysFromCache(loadingOptions);
				break;
				
			case MESSAGE_UPDATE_MESSAGE_BADGE:
				getUnreadMessageCount();
				break;
				
			case MESSAGE_UPDATE_GUY_IN_MODEL:
				Guy guyParam = (Guy) param;
				
				// Update model
				boolean found = false;
				int count = 0;
				// Matches on uid and replaces only the first match. If no guy has that uid the
				// model is left as it is, but DONE is still sent.
				for (Guy guy : mModel.getGuys())
				{
					if (guy.getUid() == guyParam.getUid())
					{
						found = true;
						break;
					}
					else
					{
						count += 1;
					}
				}
				if (found)
				{
					mModel.getGuys().set(count, guyParam);
				}

				notifyOutboxHandlers(MESSAGE_UPDATE_GUY_IN_MODEL_DONE, 0, 0, null);

				break;
							
			default:
				messageHandled = false;
				break;
		}

    	return messageHandled;
    }
        
	private void getUnreadMessageCount()
	{
	    Runnable runnable = new Runnable()
	    {
	        public void run()
	        {
				// Secure accounts read a stored count; other accounts count unread conversations
				// through MessageDao.
				if (WapoApplication.isAccountSecure(mContext))
				{
					WapoApplication.gMessageUnreadCount = PrimitiveDataStorage.getInt(mContext, "kUnreadMessageCount");
				}
				else
				{
					MessageDao messageDao = new MessageDao(mContext);
					WapoApplication.gMessageUnreadCount = messageDao.getUnreadConversationCount(WapoApplication.getAccountId(mContext));
				}
				
				// Background task finished. Let the model tell any interested views about it
				notifyOutboxHandlers(MESSAGE_UPDATE_MESSAGE_BADGE_DONE, 0, 0, null);
	        }
	    };

	    mWorkerHandler.post(runnable);
	}

	public void loadGuysFromCache(final LoadGuysOptionsModel loadingOptions)
	{
	    Runnable runnable = new Runnable()
	    {
	        public void run()
	        {
				// START CONTENTS OF RUNNABLE. Anything in here is working on a background thread 

				mModel.getObject(mContext, mCacheDir, mCacheFileName + "_" + loadingOptions.gridType);

				// Background task finished. Let the model tell any interested views about it
				notifyOutboxHandlers(MESSAGE_LOAD_GUYS_FROM_CACHE_DONE, 0, 0, loadingOptions);
				
				// Figure out whether we need to actually go to the service to load the guys or not
				if (loadingOptions.loadType == LOAD_TYPE_CACHE_OR_LOAD)
				{
					// A non-empty cache is reloaded only for the nearest grid, when it has never
					// been loaded or was last loaded more than 5 minutes ago. Other grids keep
					// their cached guys.
					if (mModel.getGuys().size() == 0)
					{
						// Nothing was found in the cache, so hit the service
						loadGuys(loadingOptions);
					}
					else if (   loadingOptions.gridType == GRID_TYPE_NEAREST && 
							 (  WapoApplication.gDtLastLoadedGuysNearest == null || 
							    Dates.minutesDiff(new Date(WapoApplication.gDtLastLoadedGuysNearest.getTime()), new Date()) > 5))
					{
						// The nearest guys are stale, so reload them from the service
						loadGuys(loadingOptions);
					}
				}
				else if (loadingOptions.loadType == LOAD_TYPE_CACHE_THEN_LOAD)
				{
					// Cached guys have been shown, but we still need to hit the service just in case we have new guys
					loadGuys(loadingOptions);
				}

				// END CONTENTS OF RUNNABLE. Anything in here is working on a background thread 
	        }
	    };

	    mWorkerHandler.post(runnable);	
	}
	
	/**
	 * Finds a location if needed, builds parameters for the grid type, calls the service, then
	 * replaces the model's guys or appends a page to them, caches the result and notifies views.
	 */
	public void loadGuys(final LoadGuysOptionsModel loadingOptions)
	{
	    Runnable runnable = new Runnable()
	    {
	        public void run()
	        {
	        	// START CONTENTS OF RUNNABLE. Anything in here is working on a background thread 
	        	// ---------------------------------------------------------------------------------------------------------

        		if (loadingOptions.loadMore == false)
        		{
					// Paging does not send STARTED, so the view keeps showing the guys it already
					// has.
					notifyOutboxHandlers(MESSAGE_LOAD_GUYS_STARTED, 0, 0, loadingOptions);
        		}

        		// Find location if required
        		boolean didGetLocation = true;
        		// The travel grid uses saved coordinates, and paging reuses the previous location,
        		// so neither waits for a fix.
        		if (loadingOptions.gridType != GRID_TYPE_TRAVEL && loadingOptions.loadMore == false)
        		{
        			boolean waitingForLocation = false;
        	        if (WapoApplication.gLocLastKnown == null)
        	        {
        	        	// We've never tried to find your location before, so we'll have to wait
        	        	waitingForLocation = true;
        	        }
        	        else if (Dates.minutesDiff(new Date(WapoApplication.gLocLastKnown.getTime()), new Date()) > 2)
        	        {
						// Too long since we tried to find a location
        	        	waitingForLocation = true;
        	        }
        			
        			boolean attemptingToGetLocation = false;
        			if (waitingForLocation)
        			{
        				MyLocation.LocationResult locationResult = new MyLocation.LocationResult()
        				{
        				    @Override
        				    public void gotLocation(Location location)
        				    {
        				    	// The flag is cleared even when no location came back. A null
        				    	// result leaves the previous fix in place.
        				    	WapoApplication.gFindingLocationInProgress = false;
        				    	
        				    	if (location != null)
        				    	{
        				    		WapoApplication.gLocLastKnown = location;
        				    	}
        				    }
        				};
        				
    				    if (WapoApplication.gMyLocation == null)
    				    {
    						WapoApplication.gMyLocation = new MyLocation();
    				    }

    				    // Set before the call, so a callback that fires during getLocation clears
    				    // it and is not overwritten afterwards.
    				    WapoApplication.gFindingLocationInProgress = true;
    				    
    				    // Make call to find location
    				    attemptingToGetLocation = WapoApplication.gMyLocation.getLocation(WapoApplication.gApplicationContext, locationResult);
        			}

    				// If no lookup was started, there is no wait and whatever fix is stored is
    				// used, stale or null.
    				if (attemptingToGetLocation)
					{
    				   	// Each pass sleeps 250 ms and the loop gives up after 151 passes, about
    				   	// 37.75 seconds.
    				   	int counter = 0;
    				   	
    				   	// Wait for location to be found
    				    while (WapoApplication.gLocLastKnown == null || Dates.minutesDiff(new Date(WapoApplication.gLocLastKnown.getTime()), new Date()) > 5)
    				    {
    				    	// Pause thread
    			    	    try
    			    	    {
    							Thread.sleep(250);
    						}
    			    	    catch (InterruptedException e)
    			    	    {
    							// An interrupt is only logged; the loop keeps waiting.
    							e.printStackTrace();
    							Log.e(WapoApplication.getTag(), "Error pausing thread whilst waiting to find location");
    						}
    			    	    
    			    	    counter += 1;
    			    	    
    			    	    if (counter > 150)
    			    	    {
    			    	    	// Waited for a total time of 37.5 seconds, stop waiting
    			    	    	Log.e(WapoApplication.getTag(), "Waited for location for more than 37.5 seconds. Give up.");
    			    	    	break;
    			    	    }
    				    }
					}
            		
        			// Any stored fix counts as found, however old.
        			if (WapoApplication.gLocLastKnown != null)
        			{
        				didGetLocation = true;
        			}
        			else
        			{
        				didGetLocation = false;
        			}
        			
			        if (didGetLocation)
			        {
						notifyOutboxHandlers(MESSAGE_LOAD_GUYS_LOCATION_FOUND, 0, 0, loadingOptions);
			        }
			        else
			        {
						notifyOutboxHandlers(MESSAGE_LOAD_GUYS_LOCATION_NOT_FOUND, 0, 0, loadingOptions);
			        }
        		}

        		// Web service params
				Boolean didLoadGuysSuccessfully = false;
				String restServiceMethodName = "";
				Map<String, String> params = new HashMap<String, String>();

				// Control variables
				String lat;
				String lon;
				if (loadingOptions.gridType == GRID_TYPE_TRAVEL)
				{
					lat = PrimitiveDataStorage.getString(mContext, "kSelectedLocationLat");
					lon = PrimitiveDataStorage.getString(mContext, "kSelectedLocationLon");
					// Saved coordinates are always taken as a valid location.
					didGetLocation = true;
				}
				else
				{
					if (didGetLocation && WapoApplication.gLocLastKnown != null)
					{
						lat = String.valueOf(WapoApplication.gLocLastKnown.getLatitude());
						lon = String.valueOf(WapoApplication.gLocLastKnown.getLongitude());
					}
					else
					{
						// Sent with didGetLocation true only when paging with no stored fix,
						// because paging skips the lookup and leaves didGetLocation at true.
						lat = "-1";
						lon = "-1";
					}
				}

				// Configure params
				if (didGetLocation)
				{
					// Now set all the parameters that have to be passed to the web service
					switch (loadingOptions.gridType)
					{
						case GRID_TYPE_NEAREST:
						case GRID_TYPE_TRAVEL:
							
							// Options for nearest guys screen
							SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
							// With the filter off, the defaults below are sent. Offline guys are
							// hidden by default, except in the Wapa build.
							Boolean filterIsRequired = defaultSharedPreferences.getBoolean("checkbox_filter", true);
							
							
							Boolean showFavouritesAtTop = false;
							Boolean hideGuysWhoAreOffline = true ;
							if (WapoApplication.isWapaBuild(mContext))
							{
								hideGuysWhoAreOffline = false;
							}
							Boolean hideGuysWhoAreBlocked = false;
							Boolean showActiveGuys = true;
							Boolean showActiveVersatileGuys = true;
							Boolean showVersatileGuys = true;
							Boolean showPassiveVersatileGuys = true;
							Boolean showPassiveGuys = true;
							String lowerAge = "0";
							String upperAge = "0";
							
							if (filterIsRequired)
							{
								showFavouritesAtTop = defaultSharedPreferences.getBoolean("checkbox_favourites_top", true);
								hideGuysWhoAreOffline = defaultSharedPreferences.getBoolean("checkbox_offline", true);
								hideGuysWhoAreBlocked = defaultSharedPreferences.getBoolean("checkbox_blocked", false);
								showActiveGuys = defaultSharedPreferences.getBoolean("checkbox_active", true);
								showActiveVersatileGuys = defaultSharedPreferences.getBoolean("checkbox_active_versatile", true);
								showVersatileGuys = defaultSharedPreferences.getBoolean("checkbox_versatile", true);
								showPassiveVersatileGuys = defaultSharedPreferences.getBoolean("checkbox_passive_versatile", true);
								showPassiveGuys = defaultSharedPreferences.getBoolean("checkbox_passive", true);
								lowerAge = defaultSharedPreferences.getString("edittext_lowerage", "0");
								upperAge = defaultSharedPreferences.getString("edittext_upperage", "0");
								
								// Blank age fields are sent as "0".
								if (lowerAge.length() == 0) lowerAge = "0";
								if (upperAge.length() == 0) upperAge = "0";
							}
							
							restServiceMethodName = "GetBoysNearest";
							params.put("thisBoyId", Integer.toString(WapoApplication.getAccountId(mContext)));
							// Page size for the nearest and travel grids.
							params.put("howMany", "50");
							params.put("deviceType", WapoApplication.gDeviceType);
					    	params.put("clientVersion", WapoApplication.gClientVersion);
					    	params.put("osVersion", String.valueOf(WapoApplication.getOsVersion()));
					    	params.put("udid", WapoApplication.getAccountUdid(mContext));
					    	params.put("sharedKey", WapoApplication.gSharedKey);
							params.put("thisBoyLat", lat);
							params.put("thisBoyLon", lon);
							params.put("hideGuysWhoAreOffline", String.valueOf(hideGuysWhoAreOffline));
							params.put("hideGuysWhoAreBlocked", String.valueOf(hideGuysWhoAreBlocked));
							params.put("showFavouritesAtTop", String.valueOf(showFavouritesAtTop));
							
							if (loadingOptions.gridType == GRID_TYPE_TRAVEL)
							{
								params.put("isTravelling", String.valueOf(true));
							}
							else
							{
								params.put("isTravelling", String.valueOf(false));	
							}
							
							params.put("showActiveGuys", String.valueOf(showActiveGuys));
							params.put("showActiveVersGuys", String.valueOf(showActiveVersatileGuys));
							params.put("showVersGuys", String.valueOf(showVersatileGuys));
							params.put("showPassiveVersGuys", String.valueOf(showPassiveVersatileGuys));
							params.put("showPassiveGuys", String.valueOf(showPassiveGuys));
							params.put("lowerAgeLimit", String.valueOf(lowerAge));
							params.put("upperAgeLimit", String.valueOf(upperAge));
							params.put("appName", WapoApplication.gAppName);

							// Paging always sends useCache and loadMore together.
							if (loadingOptions.loadMore)
							{
								params.put("useCache", String.valueOf(true));
								params.put("loadMore", String.valueOf(true));
							}
							else
							{
								params.put("useCache", String.valueOf(false));	
								params.put("loadMore", String.valueOf(false));	
							}
							
							break;
	
						case GRID_TYPE_FAVOURITES: // Favourites
							restServiceMethodName = "GetFriendsNearest";
							params.put("thisBoyId", Integer.toString(WapoApplication.getAccountId(mContext)));
					    	params.put("udid", WapoApplication.getAccountUdid(mContext));
					    	params.put("sharedKey", WapoApplication.gSharedKey);
							params.put("thisBoyLat", lat);
							params.put("thisBoyLon", lon);
							break;
							
						case GRID_TYPE_BLOCKED: // Blocked
							restServiceMethodName = "GetBlockedNearest";
							params.put("thisBoyId", Integer.toString(WapoApplication.getAccountId(mContext)));
					    	params.put("udid", WapoApplication.getAccountUdid(mContext));
					    	params.put("sharedKey", WapoApplication.gSharedKey);
							params.put("thisBoyLat", lat);
							params.put("thisBoyLon", lon);
							break;
							
						case GRID_TYPE_GLOBAL: // Global
							restServiceMethodName = "GetGlobal";
							params.put("thisBoyId", Integer.toString(WapoApplication.getAccountId(mContext)));
					    	params.put("udid", WapoApplication.getAccountUdid(mContext));
					    	params.put("sharedKey", WapoApplication.gSharedKey);
							params.put("thisBoyLat", lat);
							params.put("thisBoyLon", lon);
							break;
							
						case GRID_TYPE_TRACKS: // Tracks
							
							// Reset the new tracks count and let any listeners know
							WapoApplication.gTrackCount = 0;
						    Intent intentTrackCountReceived = new Intent("com.drasario.trackscountreceived");
							mContext.sendBroadcast(intentTrackCountReceived);
							
							restServiceMethodName = "GetTracks";
							params.put("thisBoyId", Integer.toString(WapoApplication.getAccountId(mContext)));
					    	params.put("udid", WapoApplication.getAccountUdid(mContext));
					    	params.put("sharedKey", WapoApplication.gSharedKey);
							params.put("thisBoyLat", lat);
							params.put("thisBoyLon", lon);
							break;
					}
				
				// Start from the guys that were already in the model
				ArrayList<Guy> guys = new ArrayList<Guy>();
				
				// Add guys that were already in model
				if (mModel.getGuys() != null)
				{
					// ArrayList.clone is shallow: the list is new, but the Guy objects are shared
					// with the model. The model's list is not touched until setGuys.
					guys = (ArrayList<Guy>) mModel.getGuys().clone();
				}
	        	
        		// Call the web service to get the guys
        	    WebService wsGateway = new WebService(WapoApplication.gServerBoysNearestGet);
				String jsonResult = wsGateway.webGet (true, WapoApplication.gRestServicePathUsersNearestGet, restServiceMethodName, params);
				// A null or empty response goes to the error path.
				if (jsonResult != null && jsonResult.equals("") == false)
				{
			        // Check result
			        ObjectMapper mapper = new ObjectMapper();
			        try
			        {
			        	// Parse string
			        	JsonNode actualObj = mapper.readValue(jsonResult, JsonNode.class);

			        	// Check if call was successful
						if (Boolean.valueOf(actualObj.path("Success").asBoolean()) == true)
						{
							if (loadingOptions.loadMore == false)
							{
								// We're not paging, so start with an empty list
								guys.clear();
							}
							else
							{
								// Paging: remove the "load more" entry at the end of the list
								guys.remove(guys.size() - 1);
							}

							JsonNode value = actualObj.path("Value");

							// Loop through all the guys received and add them to the list
							Iterator<JsonNode> iterBoys = value.path("Boys").elements();
							while (iterBoys.hasNext()) 
							{
								JsonNode boy = iterBoys.next();
								
						        String username = boy.path("Username").asText();
						        String tagLine = boy.path("TagLine").asText();
				        		String instagram = boy.path("Instagram").asText();
				        		String twitter = boy.path("Twitter").asText();
						        int age = boy.path("Age").asInt();
						        double weight = boy.path("Weight").asDouble();
						        double height = boy.path("Height").asDouble();
						        String roleStr = boy.path("Role").asText();
						        int uid = boy.path("Uid").asInt();
						        double distance = boy.path("Distance").asDouble();
						        boolean isBlocked = boy.path("IsBlocked").asBoolean();
						        boolean isFavourite = boy.path("IsFavourite").asBoolean();
						        boolean isLoggedIn = boy.path("IsLoggedIn").asBoolean();
						        boolean isTravelling = boy.path("IsTravelling").asBoolean();
						        String lastSeenOnlineUtcString = boy.path("LastSeenOnline").asText();
						        
						        JsonNode photoMainObj = boy.path("PhotoMain");
						        // A missing Filename yields just ".jpg".
						        String photoMainFilename = photoMainObj.path("Filename").asText() + ".jpg";
						        
						        ArrayList<String> photos = new ArrayList<String>();
						        Iterator<JsonNode> iterPhotos = boy.path("Photos").elements();
						        while (iterPhotos.hasNext()) 
						        {
						        	JsonNode photo = iterPhotos.next();
						        	
						        	String photoFilename = photo.path("Filename").asText() + ".jpg";
						        	photos.add(photoFilename);
						        }
						        
				        		// Role
				        		int role = 0;
				        		if (roleStr.equalsIgnoreCase("active"))
				        			role = 1;
				        		
				        		if (roleStr.equalsIgnoreCase("Active/Versatile"))
				        			role = 2;
				        		
				        		if (roleStr.equalsIgnoreCase("Versatile"))
				        			role = 3;

				        		if (roleStr.equalsIgnoreCase("Passive/Versatile"))
				        			role = 4;
				        		
				        		if (roleStr.equalsIgnoreCase("Passive"))
				        			role = 5;
				        	
						        // Only for Tracks grid
						        Date dtTrackLeft = null;
						        String track = null;
						        if (loadingOptions.gridType == GRID_TYPE_TRACKS)
						        {
						        	// Track fields are filled only for the tracks grid and stay
						        	// null otherwise.
						        	dtTrackLeft = Dates.parseAspNetJsonDateString(boy.path("DtTrackLeft").asText());
						        	track = boy.path("Track").asText();
						        }
						        
						        Guy guy = new Guy(uid, username, tagLine, age, distance, role, weight, height, photoMainFilename, isLoggedIn, isBlocked, isFavourite, 
						        		          isTravelling, lastSeenOnlineUtcString, photos, dtTrackLeft, track, instagram, twitter);

						        // Add new guy to array
						        guys.add(guy);
							}

							// Paging information
							int totalRecords = value.path("ResultCount").asInt();
							int resultFrom = value.path("ResultFrom").asInt();
							int resultTo = value.path("ResultTo").asInt();					
							
							// No more pages when ResultTo reaches ResultCount or the page is
							// empty. E.g. ResultCount 120, ResultFrom 50, ResultTo 100 means more
							// are available, so the placeholder is appended.
							if (totalRecords == resultTo || resultFrom == resultTo)
							{
								// No paging required
								mModel.setAreMoreGuysAvailable(false);
							}
							else if (guys != null && 
									 guys.size() > 0)
							{
								// There are more accounts that aren't being shown
								mModel.setAreMoreGuysAvailable(true);
								
								// Placeholder entry with a negative uid, used by the grid adapter
								// to create the "load more" item
								Guy guy = new Guy(-100, "", "", -1, -1.0, -1, -1.0, -1.0,
										          "", false, false, false, false, "",
									        	  null, null, null);
								// The placeholder must stay last: the next page and the error path
								// both remove the last entry, relying on uid -100.
								guys.add(guy);
							}
							else
							{
								// All guys have been loaded
								mModel.setAreMoreGuysAvailable(false);
							}
							
							didLoadGuysSuccessfully = true;
						}
			        }
			        catch (JsonParseException e)
			        {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					}
			        catch (JsonMappingException e)
			        {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					}
			        catch (IOException e)
			        {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					}
			        catch (Exception e)
			        {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
					}
				}

				if (didLoadGuysSuccessfully)
            	{
					if (guys != null && guys.size() >= 0)
					{
						// The model gets its own copy, so later edits to guys do not reach it.
						mModel.setGuys((ArrayList<Guy>) guys.clone());
						
						// Cache results
						if (mCacheDir != null)
						{
							// Same key as loadGuysFromCache, so the next cache load reads this
							// result.
							mModel.saveObject(mCacheDir, mCacheFileName + "_" + loadingOptions.gridType);
						}
					}
					
					// Background task finished. Let the model tell any interested views about it
					notifyOutboxHandlers(MESSAGE_LOAD_GUYS_DONE, 0, 0, loadingOptions);
					
					if (loadingOptions.gridType == GRID_TYPE_NEAREST)
					{
						// Save time at which the nearest grid was last loaded, so if the nearest grid is opened shortly 
						// after this, we won't necessarily need to refresh the guys
						WapoApplication.gDtLastLoadedGuysNearest = new Date();
					}
            	}
				else
				{
					// No paging
					mModel.setAreMoreGuysAvailable(false);
					
					// If the list ends with the negative uid placeholder, we were in the middle
					// of paging. Take it back out of the list
					if (mModel.getGuys().size() > 0)
					{
						if (mModel.getGuys().get(mModel.getGuys().size() - 1).getUid() == -100)
						{
							// Remove the last item in the list
							mModel.getGuys().remove(mModel.getGuys().size() - 1);
						}
					}
					
					notifyOutboxHandlers(MESSAGE_LOAD_GUYS_ERROR, 0, 0, loadingOptions);
				}
				}
	    		
	    		// ---------------------------------------------------------------------------------------------------------
	    		// END CONTENTS OF RUNNABLE. Anything in here is working on a background thread 
	        }
	    };

	    mWorkerHandler.post(runnable);	
	}
}
