/*
 * Background service that polls the messages server for the signed-in account, posts notifications
 * for incoming messages and announces them with a broadcast. For a positive account id,
 * GetMessages takes one of two paths. The secure path sends the last stored activity ticks and
 * notifies without saving messages. The other path saves each message through MessageDao, notifies
 * only for inserted ones and then confirms delivery through MarkAsDelivered.
 * sendBigTextStyleNotification builds each notification, may hide its content behind a generic
 * text, and uses getCircleBitmap to crop the sender's thumbnail.
 */
package com.drasario.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.daos.MessageDao;
import com.drasario.models.Message;
import com.drasario.utils.Dates;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;
import com.drasario.views.ConversationActivity;
import com.drasario.views.SplashRealLoadingActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GetMessagesService extends IntentService {

    /**
     * Action of the broadcast sent after new messages; its otherBoyIds extra holds one sender id
     * per message, so ids can repeat.
     */
    public static final String BROADCAST_MESSAGES_RECEIVED = "com.drasario.messagereceived";
    public static final String WEAR_VOICE_REPLY = "com.drasario.voice_reply_from_wear";

    /**
     * The name passed to IntentService labels the worker thread that runs onHandleIntent.
     */
    public GetMessagesService() {
        super("GetMessagesService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, so the blocking network calls in GetMessages
        // stay off the main thread; the intent's contents are not read.
        GetMessages();
    }

    /**
     * Fetches and handles new messages for the stored account. The secure branch keeps its state
     * in the kMessagesLatestActivity and kUnreadMessageCount stores, and the other branch stores
     * and acknowledges each message. A parse or runtime error stops the loop, but the broadcast
     * still goes out for whatever was flagged before the failure.
     */
    private void GetMessages() {

        int accountId = WapoApplication.getAccountId(getApplicationContext());
        String accountUdid = WapoApplication.getAccountUdid(getApplicationContext());
        // Accounts with an id of 0 or less make no request at all.
        if (accountId > 0) {
            // The account's secure flag picks between the two remote methods and their different
            // handling of the reply.
            if (WapoApplication.isAccountSecure(getApplicationContext())) {

                // Gets the sender id of every message in the reply, duplicates included, for the
                // broadcast extra.
                ArrayList<Integer> otherBoyIds = new ArrayList<>();

                // Set to true when the server reports newer activity.
                boolean didReceiveChangesFromServer = false;

                // Set up the parameters to pass to the method's query string.
                Map<String, String> params = new HashMap<>();
                params.put("thisBoyId", Integer.toString(accountId));
                params.put("udid", accountUdid);
                // Passes the last activity ticks stored on the device as a query parameter.
                params.put("latestActivityDateTicksApp",
                        String.valueOf(PrimitiveDataStorage.getLong(
                                getApplicationContext(), "kMessagesLatestActivity")));
                // Set up the WebSerivce run type and method.
                String remoteMethodName = "GetNewMessagesElevated";
                WebService webService = new WebService(WapoApplication.gServerMessagesPollGet);

                String response = webService.webGet(true,
                        WapoApplication.gRestServicePathMessagesGet,
                        remoteMethodName,
                        params,
                        0);

                // A null or empty response skips parsing and the broadcast.
                if (response != null && !response.equals("")) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                        // path(...).asBoolean() yields false when Success is missing, so a reply
                        // without it is handled like a failed one.
                        Boolean success = rootNode.path("Success").asBoolean();
                        if (success) {
                            // asLong yields 0 when the field is missing, which never counts as
                            // newer than a positive stored value.
                            long newLatestActivityDateTicks = rootNode.path("LatestActivityDateTicks").asLong();
                            // Newer activity than what we have stored means there are changes.
                            if (newLatestActivityDateTicks > PrimitiveDataStorage.getLong(
                                    getApplicationContext(), "kMessagesLatestActivity")) {
                                // For example, with 1000 stored and 1500 in the reply, changes are
                                // flagged and the unread count is saved. A reply of 1000 flags
                                // nothing and sends no broadcast, though messages in Value are
                                // still notified.
                                didReceiveChangesFromServer = true;
                                int unreadMessagesCount = rootNode.path("UnreadMessagesCount").asInt();
                                PrimitiveDataStorage.saveInt(this, "kUnreadMessageCount", unreadMessagesCount);
                            }
                            // The ticks are saved even when they are not newer: with 1500 stored
                            // and 1200 in the reply, the store becomes 1200.
                            PrimitiveDataStorage.saveLong(
                                    getApplicationContext(),
                                    "kMessagesLatestActivity",
                                    newLatestActivityDateTicks);

                            JsonNode valueNode = rootNode.path("Value");
                            // elements() walks array items; if Value is missing or not a
                            // container, the iterator is empty and the loop does nothing.
                            Iterator<JsonNode> messagesNode = valueNode.elements();
                            Message message;
                            JsonNode messageNode;

                            while (messagesNode.hasNext()) {
                                messageNode = messagesNode.next();
                                message = new Message();
                                message.setBoyFromId(messageNode.path("BoyFromId").asInt());
                                message.setBoyToId(messageNode.path("BoyToId").asInt());
                                message.setIsRead(messageNode.path("IsRead").asBoolean());
                                message.setPhotoFilename(messageNode.path("Filename").asText());
                                // Every message from the server is marked sent, whatever its
                                // fields say.
                                message.setStatus(Message.STATUS_SENT);
                                message.setType(messageNode.path("Type").asText());
                                message.setUid(messageNode.path("Uid").asInt());
                                message.setUsername(messageNode.path("Username").asText());
                                message.setValue(messageNode.path("Value").asText());
                                message.setLanguage(messageNode.path("Language").asText());
                                otherBoyIds.add(messageNode.path("BoyFromId").asInt());

                                // For photos the Value holds the filename followed by '|' and
                                // more data; keep only the filename.
                                if (message.getType().equalsIgnoreCase("photo")) {
                                    String photoFilenameRaw = message.getValue();
                                    if (photoFilenameRaw.contains("|")) {
                                        // For example, "abc|x" keeps "abc". The length check
                                        // matters because a value made only of pipes, such as "|",
                                        // splits to an empty array and the value is left
                                        // unchanged.
                                        String[] photoFilenameParts = photoFilenameRaw.split("\\|");
                                        if (photoFilenameParts.length > 0) {
                                            message.setValue(photoFilenameParts[0]);
                                        }
                                    }
                                }

                                String sDtSentRaw = messageNode.path("DtSent").asText();
                                Date dtSent = Dates.parseAspNetJsonDateString(sDtSentRaw);
                                message.setDtSent(dtSent);

                                // Notify about unread messages from others outside the open conversation.
                                if (WapoApplication.getAccountId(getApplicationContext()) != message.getBoyFromId() &&
                                        WapoApplication.gOtherBoyIdInActiveConversation !=
                                        message.getBoyFromId()) {
                                    // Only unread messages notify in this branch, and the read
                                    // flag comes straight from the server reply.
                                    if (!message.getIsRead()) {
                                        // Notifications are suppressed while the kIsLoggedOut flag
                                        // is set.
                                        if (!PrimitiveDataStorage.getBoolean(
                                                getApplicationContext(), "kIsLoggedOut")) {
                                            sendBigTextStyleNotification(message);
                                        }
                                    }
                                } else {

                                    if (!PrimitiveDataStorage.getBoolean(
                                            getApplicationContext(), "kIsLoggedOut")) {
                                        if (!WapoApplication.gIsApplicationPaused &&
                                                WapoApplication.getAccountId(getApplicationContext()) != message.getBoyFromId()) {
                                            // No notification is shown in this case.
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JsonParseException e) {
                        // Any failure ends the loop early; notifications already posted for
                        // earlier messages stay.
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

                    // Send broadcast so other classes know there are new messages.
                    if (didReceiveChangesFromServer) {
                        Intent intentMessageReceived = new Intent(BROADCAST_MESSAGES_RECEIVED);
                        intentMessageReceived.putIntegerArrayListExtra("otherBoyIds", otherBoyIds);
                        sendBroadcast(intentMessageReceived);
                    }
                }



            }
            else {

                // Builds a "!"-terminated list for MarkAsDelivered; uids 7 and 9 give "7!9!".
                String messageUids = "";
                boolean didReceiveMessages = false;
                ArrayList<Integer> otherBoyIds = new ArrayList<>();

                // Set up the parameters to pass to the method's query string.
                Map<String, String> params = new HashMap<>();
                params.put("thisBoyId", Integer.toString(accountId));
                params.put("udid", accountUdid);
                // This branch sends the app name in place of activity ticks.
                params.put("appName", WapoApplication.gAppName);
                // Set up the WebSerivce run type and method.
                String remoteMethodName = "GetNewMessagesForThisBoy";
                WebService webService = new WebService(WapoApplication.gServerMessagesPollGet);

                String response = webService.webGet(true,
                        WapoApplication.gRestServicePathMessagesGet,
                        remoteMethodName,
                        params,
                        0);

                if (response != null && !response.equals("")) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                        Boolean success = rootNode.path("Success").asBoolean();
                        if (success) {
                            JsonNode valueNode = rootNode.path("Value");
                            Iterator<JsonNode> messagesNode = valueNode.elements();
                            Message message;
                            JsonNode messageNode;
                            while (messagesNode.hasNext()) {
                                messageNode = messagesNode.next();
                                message = new Message();
                                message.setBoyFromId(messageNode.path("BoyFromId").asInt());
                                message.setBoyToId(messageNode.path("BoyToId").asInt());
                                // Every fetched message is stored as unread, whatever the server
                                // reports.
                                message.setIsRead(false);
                                message.setPhotoFilename(messageNode.path("Filename").asText());
                                message.setStatus(Message.STATUS_SENT);
                                message.setType(messageNode.path("Type").asText());
                                message.setUid(messageNode.path("Uid").asInt());
                                message.setUsername(messageNode.path("Username").asText());
                                message.setValue(messageNode.path("Value").asText());
                                message.setLanguage(messageNode.path("Language").asText());

                                // For photos the Value holds the filename followed by '|' and
                                // more data; keep only the filename.
                                if (message.getType().equalsIgnoreCase("photo")) {
                                    String photoFilenameRaw = message.getValue();
                                    if (photoFilenameRaw.contains("|")) {
                                        String[] photoFilenameParts = photoFilenameRaw.split("\\|");
                                        if (photoFilenameParts.length > 0) {
                                            message.setValue(photoFilenameParts[0]);
                                        }
                                    }
                                }

                                String sDtSentRaw = messageNode.path("DtSent").asText();
                                Date dtSent = Dates.parseAspNetJsonDateString(sDtSentRaw);
                                message.setDtSent(dtSent);

                                int insertResult = 0;
                                MessageDao messageDao = new MessageDao(getApplicationContext());
                                // addMessage's return value decides whether a notification is
                                // posted further down.
                                insertResult = messageDao.addMessage(message);

                                messageUids += message.getUid() + "!";
                                otherBoyIds.add(message.getBoyFromId());
                                // The flag is set per message, so a later parse failure still
                                // leads to the acknowledgment and broadcast for the messages
                                // before it.
                                didReceiveMessages = true;
                                // Notifies when the sender is not the open conversation partner,
                                // the user is not logged out, and the insert returned above 0; a
                                // result of 0 or less posts nothing.
                                if (WapoApplication.gOtherBoyIdInActiveConversation != message.getBoyFromId()) {
                                    if (!PrimitiveDataStorage.getBoolean(
                                            getApplicationContext(), "kIsLoggedOut")) {

                                        if (insertResult > 0) {
                                            sendBigTextStyleNotification(message);
                                        }

                                    }
                                } else {

                                    if (!PrimitiveDataStorage.getBoolean(
                                            getApplicationContext(), "kIsLoggedOut")) {
                                        // No notification is shown for the open conversation.
                                    }
                                }
                            }
                        } else {
                            // A reply whose Success is false or missing is only logged; no
                            // acknowledgment or broadcast follows.
                            Log.e(WapoApplication.getTag(), "There was an error getting messages");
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
                    // Send broadcast so other classes know there are new messages.
                    if (didReceiveMessages) {
                        if (messageUids.length() > 0) {
                            // Delivery is confirmed before the broadcast is sent, with the uids
                            // collected up to any failure.
                            MarkAsDelivered(messageUids, getApplicationContext());
                        }
                        Intent intentMessageReceived = new Intent(BROADCAST_MESSAGES_RECEIVED);
                        intentMessageReceived.putIntegerArrayListExtra("otherBoyIds", otherBoyIds);
                        sendBroadcast(intentMessageReceived);
                    }
                }
            }
        }
    }

    /**
     * Reports the "!"-joined uids to the put server together with this account's id, udid and app
     * name through the four-argument webGet, whose response is not read. Any exception is logged
     * and swallowed, so a failed acknowledgment does not stop the broadcast in GetMessages.
     */
    private void MarkAsDelivered(String uids, Context context) {
        try {
            String udid = WapoApplication.getAccountUdid(context);
            int boyId = WapoApplication.getAccountId(context);

            // Set up the parameters to pass to the method's query string.
            Map<String, String> params = new HashMap<>();
            params.put("uids", uids);
            params.put("udid", udid);
            params.put("appName", WapoApplication.gAppName);
            params.put("boyId", String.valueOf(boyId));

            // Set up the WebSerivce run type and method.
            String remoteMethodName = "MarkMessagesAsDeliveredWithBoyId";
            WebService webService = new WebService(WapoApplication.gServerMessagesPut);
            webService.webGet(
                    true,
                    WapoApplication.gRestServicePathMessagesPut,
                    remoteMethodName,
                    params);
        } catch (Exception ex) {
            Log.e(WapoApplication.getTag(), "Error in MarkAsDelivered: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Builds and posts one notification per message with the sender id as notification id, so a
     * newer message from the same sender replaces the earlier notification.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void sendBigTextStyleNotification(Message message) {

        // The notification hides its content only when the user has set a password
        // and has premium features, and the timing of the last resume, unlock and
        // pause allows it.
        boolean passwordProtected = false;
        Date now = new Date();

        // All three timing checks must pass. For example, a resume 5 s ago, an unlock 30 s ago and
        // a pause 2 min ago (or none recorded) pass, while a resume 15 s ago does not.
        if (WapoApplication.gDtLastGlobalOnResume == null ||
                now.getTime() - WapoApplication.gDtLastGlobalOnResume.getTime() <= 10000) {

            if (WapoApplication.gDtLastUnlocked == null ||
                    now.getTime() - WapoApplication.gDtLastUnlocked.getTime() >= 10000) {

                if (WapoApplication.gDtLastGlobalOnPause == null ||
                        now.getTime() - WapoApplication.gDtLastGlobalOnPause.getTime() >= 60000) {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    boolean isUsePasswordChecked =
                            prefs.getBoolean("checkbox_use_password", false);
                    if (isUsePasswordChecked) {
                        String password = prefs.getString("edittext_password", "");
                        String passwordConfirm = prefs.getString("edittext_password_confirm", "");
                        // The confirmation is compared ignoring case, so "Abc" and "abc" match; an
                        // empty password never hides the content.
                        if ((password.length() > 0) && password.equalsIgnoreCase(passwordConfirm)) {
                            if (WapoApplication.isUserSubscribed(this) ||
                                    WapoApplication.arePremiumFeaturesFree(this)) {
                                passwordProtected = true;
                            }
                        }
                    }
                }
            }
        }


        // A filename "f1" becomes "f1.jpg", appended over https after the storage host and the
        // grid thumb path.
        String photoFilename = message.getPhotoFilename() + ".jpg";
        String photoUrlThumbLegacy =
                "https://" + WapoApplication.gStorageUrl +
                        "/" + WapoApplication.gGridThumbPath +
                        "/" + photoFilename;
        Bitmap bitmap = null;
        URL photoUrlLegacy;
        // Try to load the thumbnail from storage; if that fails a placeholder
        // image is used below.
        try {
            photoUrlLegacy = new URL(photoUrlThumbLegacy);
            // The stream is closed by try-with-resources; the download blocks the calling thread,
            // which in this class is the worker thread of GetMessages.
            try (InputStream thumbnail = (InputStream) photoUrlLegacy.getContent()) {
                // decodeStream returns null for data it cannot decode, which leads to the
                // placeholder below.
                bitmap = BitmapFactory.decodeStream(thumbnail);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Both branches scale the image to the system large-icon size and crop it to a circle; a
        // missing or undecodable thumbnail uses the nophoto drawable.
        if (bitmap == null) {

            bitmap = Bitmap.createScaledBitmap(
                    WapoApplication.loadBitmapSafety(R.drawable.nophoto, WapoApplication.gApplicationContext),
                    getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                    getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                    true);
            bitmap = getCircleBitmap(bitmap);

        } else {
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                    getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                    true);
            bitmap = getCircleBitmap(bitmap);
        }

        PendingIntent pendingIntent;
        String notificationValue;
        if (passwordProtected) {

            // The hidden form opens the app's launcher activity and carries no conversation data.
            // The message uid is used as the request code.
            Intent intent = new Intent(getApplicationContext(), SplashRealLoadingActivity.class);
            // The message uid as request code keeps each message's PendingIntent distinct; this
            // hidden form opens the launcher activity without any conversation extras.
            pendingIntent = PendingIntent
                    .getActivity(getApplicationContext(), message.getUid(), intent, 0);

            notificationValue = getApplicationContext().getResources().getString(R.string.notification_new_message);

        } else {

            Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
            intent.putExtra("thisBoyId", message.getBoyToId());
            intent.putExtra("thatBoyId", message.getBoyFromId());
            intent.putExtra("languageThatBoy", message.getLanguage());
            intent.putExtra("usernameThatBoy", message.getUsername());
            intent.putExtra("isFromNotification", true);
            // FLAG_UPDATE_CURRENT replaces the extras if a PendingIntent with the same uid already
            // exists, so the conversation target stays current.
            pendingIntent = PendingIntent
                    .getActivity(getApplicationContext(), message.getUid(),
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);



            // Media types show a localized label instead of the raw value; these comparisons are
            // case-sensitive, unlike the photo check in GetMessages.
            if (message.getType().equals("photo")) {
                notificationValue = getApplicationContext().getResources().getString(R.string.message_type_photo);
            } else if (message.getType().equals("video")) {
                notificationValue = getApplicationContext().getResources().getString(R.string.message_type_video);
            } else if (message.getType().equals("priva")) {
                notificationValue = getApplicationContext().getResources().getString(R.string.message_type_private_photos);
            } else if (message.getType().equals("locat")) {
                notificationValue = getApplicationContext().getResources().getString(R.string.message_type_location);
            } else if (message.getType().equals("url")) {
                try {
                    // "link|Title" shows "Title" and "link" shows "link". A value of only "|"
                    // splits to an empty array, the indexing throws, and the text falls back to
                    // "url".
                    String [] chatValueParts = message.getValue().split("\\|");
                    notificationValue = chatValueParts[0];
                    if (chatValueParts.length > 1) {
                        notificationValue = chatValueParts[1];
                    }
                } catch (Exception e) {
                    notificationValue = "url";
                }
            } else {
                // Plain text and any other type show the message value as is.
                notificationValue = message.getValue();
            }
        }

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.setBigContentTitle(message.getUsername());
        bigStyle.bigText(notificationValue);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

        builder.setSmallIcon(R.drawable.ic_stat_notificationicon);
        builder.setContentTitle(message.getUsername());
        builder.setContentText(notificationValue);
        builder.setContentIntent(pendingIntent);
        builder.setTicker(getApplicationContext().getResources().getString(R.string.notification_new_message_from) + " " + message.getUsername());
        builder.setLargeIcon(bitmap);
        builder.setAutoCancel(true);
        builder.setStyle(bigStyle);
        // The custom tone is addressed as a raw resource of this package.
        builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_tone));
        // A notification already showing under the same id updates without sounding or vibrating
        // again.
        builder.setOnlyAlertOnce(true);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setPriority(Notification.PRIORITY_HIGH);
        // The pattern alternates wait and vibrate in milliseconds: no wait, 250 on, 100 off, 250
        // on.
        builder.setVibrate(new long[] { 0, 250, 100, 250, 0 });
        builder.setCategory(Notification.CATEGORY_MESSAGE);

        // Get an instance of the NotificationManager service
        NotificationManagerCompat notificationManger = NotificationManagerCompat.from(this);

        // Keyed by sender id, so each sender has at most one notification showing.
        notificationManger.notify(message.getBoyFromId(), builder.build());
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size, with the input clipped to the inscribed
     * oval (a circle for square input). It recycles the input, so callers must use only the
     * returned bitmap.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Red serves only as the mask; SRC_IN keeps source pixels where the oval was drawn, so the
        // color never shows.
        final int color = 0xffff0000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears to fully transparent so that everything outside the oval stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        // The input is recycled here, after its pixels have been drawn into the output.
        bitmap.recycle();

        return output;
    }


}
