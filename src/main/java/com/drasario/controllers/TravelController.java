/*
 * Runs a free-text place search on a background thread and turns the geocode web service's answer
 * into Android Location objects. handleMessage accepts MESSAGE_SEARCH and hands the terms to
 * searchLocation, which posts a job to a private HandlerThread. That job fetches JSON, builds one
 * Location per result, stores the list in the shared TravelModel, then sends MESSAGE_SEARCH_DONE
 * to the outbox handlers. The model is therefore written on the worker thread and read through
 * getModel by whoever handles the done message. dispose stops the worker looper, after which
 * posted searches no longer run.
 */
package com.drasario.controllers;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasario.WapoApplication;
import com.drasario.models.TravelModel;
import com.drasario.utils.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TravelController extends Controller {

    /**
     * Inbound code: the only one handleMessage acts on, with the search text as its data.
     */
    public static final int MESSAGE_SEARCH = 1;
    /**
     * Outbound code, sent with no payload once the model holds the new locations; listeners read
     * the result through getModel.
     */
    public static final int MESSAGE_SEARCH_DONE = 2;
    public static final int MESSAGE_SEARCH_ERROR = 3;

    private static final String TAG = TravelController.class.getSimpleName();

    private int mPage = 1;

    private Context mContext;
    private TravelModel mModel;

    // Worker handler so we can offload work from the UI (main) thread.
    private HandlerThread mWorkerThread;
    /**
     * Every search is queued on this handler, so searches run one at a time in the order they were
     * posted, never on the caller's thread.
     */
    private Handler mWorkerHandler;

    public TravelController(TravelModel model, Context context) {
        mContext = context;
        mModel = model;

        // Create worker thread.
        mWorkerThread = new HandlerThread("Worker Thread");
        // The thread must be started before getLooper, because HandlerThread returns no looper for
        // a thread that is not alive.
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    public TravelModel getModel() {
        return mModel;
    }

    /**
     * Quitting the looper drops searches still waiting in the queue; a search already running
     * finishes and still updates the model.
     */
    public void dispose() {
        super.dispose();

        mWorkerThread.getLooper().quit();
    }

    /**
     * Only MESSAGE_SEARCH is handled, and its data must be a String or the cast throws. Any
     * other code returns false.
     */
    public boolean handleMessage(int what, Object data) {
        boolean isHandled = true;

        switch (what)
        {
            case MESSAGE_SEARCH:
                final String searchTerms = (String)data;
                searchLocation(searchTerms);
                break;
            default:
                isHandled = false;
                break;
        }

        return isHandled;
    }

    /**
     * Returns at once; the result arrives later through the model and MESSAGE_SEARCH_DONE, never
     * as a return value.
     */
    private void searchLocation(final String searchTerms) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("address", searchTerms);
                params.put("sensor", "true");

                WebService ws = new WebService(WapoApplication.gServerGeocode);
                // A null or empty reply skips parsing and leads straight to the single "No
                // results" placeholder below.
                String serverResponse = ws.webGet(false, "maps/api/geocode", "json", params);

                ArrayList<Location> locations = new ArrayList<Location>();

                // If we have a response, process it.
                if (serverResponse != null && !serverResponse.equals(""))
                {
                    try {
                        ObjectMapper objectMapper = new ObjectMapper();
                        JsonNode rootNode = objectMapper.readValue(serverResponse, JsonNode.class);

                        // path returns a missing node instead of null when "results" is absent, so
                        // the loop below simply finds no elements.
                        JsonNode resultsNode = rootNode.path("results");

                        Iterator<JsonNode> resultsNodes = resultsNode.elements();
                        while (resultsNodes.hasNext())
                        {
                            JsonNode resultNode = resultsNodes.next();

                            String formattedAddress = resultNode.path("formatted_address").asText();
                            // asDouble(-1) gives -1 when lat or lng is absent, so a result lacking
                            // geometry still yields a Location at -1 rather than failing.
                            double lat = resultNode.path("geometry").path("location").path("lat").asDouble(-1);
                            double lng = resultNode.path("geometry").path("location").path("lng").asDouble(-1);

                            // Convert info -> bundle
                            Bundle locBundle = new Bundle();
                            // Consumers read the human-readable address back from the extras under
                            // the key "description".
                            locBundle.putString("description", formattedAddress);

                            // Convert to location object.
                            Location loc = new Location("ProviderGoogle");
                            loc.setLatitude(lat);
                            loc.setLongitude(lng);
                            loc.setExtras(locBundle);

                            // Add to list of locations.
                            locations.add(loc);
                        }
                    }
                    catch (JsonParseException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    }
                    catch (JsonMappingException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    }
                }

                // Add dummy loc so UI knows no results happened.
                if (locations == null || locations.size() == 0) {
                    // Convert info -> bundle
                    Bundle locBundle = new Bundle();
                    locBundle.putString("description", "No results");

                    // Convert to location object.
                    Location loc = new Location("ProviderGoogle");
                    // These coordinates lie far outside the valid latitude and longitude ranges,
                    // so they cannot match a real result; readers must test for them or for the
                    // "No results" description, because the published list is never empty.
                    loc.setLatitude(-1000001);
                    loc.setLongitude(-1000001);
                    loc.setExtras(locBundle);

                    // Add to list of locations.
                    locations.add(loc);
                }

                // Create model if not already created.
                if (mModel == null) {
                    // The list is stored before the done message goes out, so a handler reacting
                    // to that message sees the new locations.
                    mModel = new TravelModel();
                }

                // Set locations in model.
                mModel.setLocations(locations);

                // Send state change to messaging queue.
                notifyOutboxHandlers(MESSAGE_SEARCH_DONE, 0, 0, null);
            }
        });
    }
}
