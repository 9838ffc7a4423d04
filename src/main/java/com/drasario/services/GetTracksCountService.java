/*
 * Background service that polls the server for the account's positive tracks count and announces
 * changes. onHandleIntent runs only for a positive account id, calls the remote method with the
 * account id, udid and app name, and reads Success and Value from the JSON reply. When the value
 * differs from WapoApplication.gTrackCount, it stores it there and sends a broadcast without
 * extras, so receivers read the shared field. Errors are only logged.
 */
package com.drasario.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasario.WapoApplication;
import com.drasario.utils.WebService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GetTracksCountService extends IntentService {

    public static final String BROADCAST_TRACKS_COUNT_RECEIVED = "com.drasario.trackscountreceived";

    public GetTracksCountService() {
        super("GetTracksCountService");
    }

    /**
     * Returning null means no client can bind; the service is reached only through started
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        int accountId = WapoApplication.getAccountId(getApplicationContext());
        String accountUdid = WapoApplication.getAccountUdid(getApplicationContext());
        // Accounts with an id of 0 or less make no request.
        if (accountId > 0) {

            // Set up the parameters to pass to the method's query string.
            Map<String, String> params = new HashMap<>();
            params.put("thisBoyId", Integer.toString(accountId));
            params.put("udid", accountUdid);
            params.put("appName", WapoApplication.gAppName);
            // Set up the WebSerivce run type and method.
            String remoteMethodName = "GetPositiveTracksCount";
            WebService webService = new WebService(WapoApplication.gServerMessagesPollGet);

            String response =
                    webService.webGet(true,
                            WapoApplication.gRestServicePathTracksGet, remoteMethodName, params, 0);

            // A null or empty response leaves the stored count untouched.
            if (response != null && !response.equals("")) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                    Boolean success = rootNode.path("Success").asBoolean();
                    if (success) {
                        // asInt yields 0 when Value is missing or not numeric, so such a reply
                        // compares as a count of 0.
                        Integer value = rootNode.path("Value").asInt();
                        // Only a change broadcasts: with 3 stored, a reply of 3 sends nothing,
                        // while a reply of 5 stores 5 and broadcasts.
                        if (WapoApplication.gTrackCount != value.intValue()) {
                            WapoApplication.gTrackCount = value;
                            Intent intentTrackCountReceived = new Intent(BROADCAST_TRACKS_COUNT_RECEIVED);
                            sendBroadcast(intentTrackCountReceived);
                        }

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
    }
}
