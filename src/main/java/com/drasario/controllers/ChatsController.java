/*
 * Loads, deletes and annotates chat conversation headers for a ChatsModel in response to request
 * codes passed to handleMessage. Each request is posted to one private HandlerThread, so web
 * calls, database work and the shared mPage counter are handled one at a time, in posting order,
 * away from the caller's thread. Secure accounts are served by web services and other accounts by
 * the local MessageDao. Results are written into the model and announced through
 * notifyOutboxHandlers with codes such as MESSAGE_LOAD_CHATS_DONE. A successful load queues an
 * online-status lookup that marks headers online and announces DONE again, and dispose quits the
 * worker looper.
 */
package com.drasario.controllers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasario.WapoApplication;
import com.drasario.daos.MessageDao;
import com.drasario.models.ChatsModel;
import com.drasario.models.Message;
import com.drasario.utils.Dates;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChatsController extends Controller {
	private ChatsModel mModel;
	private Context mContext;
	private HandlerThread mWorkerThread;
	private Handler mWorkerHandler;
	/**
	 * Page counter sent to the server or the DAO. It starts at 1, grows by one for each load-more
	 * request, and a plain load does not reset it, so a later MESSAGE_LOAD_CHATS reuses the last
	 * page value.
	 */
	private int mPage = 1;

	public ChatsController(ChatsModel model, Context context) {
		mContext = context;

		mModel = model;

		//start worker thread. single thread. all requests are executed in order they are posted
		mWorkerThread = new HandlerThread("Worker Thread");
		mWorkerThread.start();
		// The Handler is bound to the worker's looper, so every Runnable posted to it runs on that
		// thread, one after another, in the order it was posted.
		mWorkerHandler = new Handler(mWorkerThread.getLooper());

	}

	/**
	 * returns controller model
	 * @return
	 */
	public ChatsModel getModel() {
		return mModel;
	}

	/**
	 * The first, fourth, seventh and eighth values are request codes read by handleMessage; the
	 * DONE and ERROR values are result codes sent to outbox handlers.
	 */
	public static final int MESSAGE_LOAD_CHATS = 1;
	public static final int MESSAGE_LOAD_CHATS_DONE = 2;
	public static final int MESSAGE_LOAD_CHATS_ERROR = 3;
	public static final int MESSAGE_DELETE_ALL_CHATS = 4;
	public static final int MESSAGE_DELETE_ALL_CHATS_DONE = 5;
	public static final int MESSAGE_DELETE_ALL_CHATS_ERROR = 6;
	public static final int MESSAGE_LOAD_MORE_CHATS = 7;
	public static final int MESSAGE_DELETE_CONVERSATION = 8;
	
	@Override
	public void dispose() {
		super.dispose();

		//cleanup background thread
		mWorkerThread.getLooper().quit();
	}

	/**
	 * handles messages/requests. i think it's  much cleaner to handle messages
	 * in controllers than in activities
	 */
	@Override
	public boolean handleMessage(int what, Object data) {

		// Returns true for the four request codes handled below and false for any other code. Work
		// is only queued here, so the method returns before any result is known.
		boolean result = true;

		//look at what user wants us to do based on what they sent an what data
		switch (what) {
			case MESSAGE_LOAD_CHATS : {
				//call local method to do work
				int accountId = (Integer)data;
				// data must be a non-null Integer account id; a null value or another type throws
				// here, on the calling thread.
				loadMessages(accountId, false);
				break;
			}
			case MESSAGE_LOAD_MORE_CHATS : {
				//call local method to do work
				int accountId = (Integer)data;
				loadMessages(accountId, true);
				break;
			}
			case MESSAGE_DELETE_ALL_CHATS : {
				deleteAllMessages();
				break;
			}
			case MESSAGE_DELETE_CONVERSATION : {
				Message message = (Message)data;
				if (message != null){
					// The message's from id becomes thisBoyId and its to id becomes thatBoyId in
					// deleteConversation.
					deleteConversation(message.getBoyFromId(), message.getBoyToId());
				}
				else{
					//show error on worker thread
					mWorkerHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WapoApplication.gApplicationContext, "ERROR DELETING MESSAGE: X1365. Contact support.", Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			}
			default : {
				result = false;
			}
		}

		return result;
	}

	private void deleteConversation(final int thisBoyId, final int thatBoyId) {
		//queue work on worker thread
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {

				// Secure accounts delete the conversation on the server and then broadcast
				// com.drasario.messagereceived so that listeners refresh. Other accounts delete it
				// from the local database and reload the headers directly.
				if (WapoApplication.isAccountSecure(mContext)){

					//prepare webservice info
					String remoteMethodName = "DeleteConversationElevated";
					Map<String, String> params = new HashMap<String, String>();
					params.put("thisBoyId", String.valueOf(thisBoyId));
					params.put("thatBoyId", String.valueOf(thatBoyId));
					params.put("udid", WapoApplication.getAccountUdid(mContext));

					WebService webService = new WebService(WapoApplication.gServerMessagesPut);

					//send web request
					@SuppressWarnings("unused")
					String result = webService.webGet(true, WapoApplication.gRestServicePathMessagesPut, remoteMethodName, params);

					//refresh list view
					Intent intentMessageReceived = new Intent("com.drasario.messagereceived");

					mContext.sendBroadcast(intentMessageReceived);
				}
				else{
					//delete conversation from local db
					MessageDao dao = new MessageDao(mContext);
					dao.deleteConversation(thisBoyId, thatBoyId);

					//refresh chats
					int accountId = WapoApplication.getAccountId(mContext);
					if (accountId > 0){
						// loadMessages only posts another Runnable, so the reload runs on this
						// same thread after the current one ends. An account id of 0 or below
						// skips the reload.
						loadMessages(accountId, false);
					}

				}
			}
		});

	}

	private void deleteAllMessages() {
		//queue work on worker thread
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				MessageDao dao = new MessageDao(mContext);
				// Only local messages are cleared, even for secure accounts, and the model's
				// headers are left unchanged before DONE is reported.
				dao.deleteAll();

				notifyOutboxHandlers(MESSAGE_DELETE_ALL_CHATS_DONE, 0, 0, null);
			}
		});
	}

	private void loadMessages(final int thisBoyId, final boolean loadMore) {
		//queue work on worker thread
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {

				Boolean didLoadMessagesSuccessfully = false;

				// Load-more advances the shared counter before the request is built, so successive
				// load-more calls ask for page 2, then page 3, and so on.
				if (loadMore){
					mPage += 1;
				}

				MessageDao dao = new MessageDao(mContext);
				ArrayList<Message> conversationHeaders = new ArrayList<Message>();

				if (WapoApplication.isAccountSecure(mContext)){

					//prepare webservice info
					String remoteMethodName = "GetChatsElevated";
					Map<String, String> params = new HashMap<String, String>();
					params.put("thisBoyId", String.valueOf(thisBoyId));
					params.put("udid", WapoApplication.getAccountUdid(mContext));
					// Sends the current counter value, for example 3 after two load-more requests.
					params.put("pages", String.valueOf(mPage));

					WebService webService = new WebService(WapoApplication.gServerMessagesGet);

					//send web request
					String result = webService.webGet(true, WapoApplication.gRestServicePathMessagesGet, remoteMethodName, params);

					//handle web request result
					if (result != null && !result.equals("")){

						//deserialize json result
						ObjectMapper mapper = new ObjectMapper();

						try {

							JsonNode rootNode = mapper.readValue(result, JsonNode.class);

							// Through path and asBoolean, a missing or non-boolean Success reads
							// as false. That case still counts as a successful load, with no
							// headers and the stored unread count left unchanged.
							Boolean success = rootNode.path("Success").asBoolean();

							if (success){

								JsonNode valueNode = rootNode.path("Value");
								Iterator<JsonNode> messagesNode = valueNode.elements();

								int unreadMessagesCount = 0;

								while(messagesNode.hasNext()){

									JsonNode messageNode = messagesNode.next();

									Message message = new Message();

									message.setBoyFromId(messageNode.path("BoyFromId").asInt());
									message.setBoyToId(messageNode.path("BoyToId").asInt());
									message.setIsRead(messageNode.path("IsRead").asBoolean());
									message.setPhotoFilename(messageNode.path("Filename").asText());
									message.setStatus(Message.STATUS_SENT);//this means we read it from server/remote db
									message.setType(messageNode.path("Type").asText());
									message.setUid(messageNode.path("Uid").asInt());
									message.setUsername(messageNode.path("Username").asText());
									message.setValue(messageNode.path("Value").asText());
									message.setLanguage(messageNode.path("Language").asText());

									//the value of a photo message is filename|caption. only pick up filename
									if (message.getType().equalsIgnoreCase("photo")){
										String photoFilenameRaw = message.getValue();
										if (photoFilenameRaw.contains("|")){
											String[] photoFilenameParts = photoFilenameRaw.split("\\|");
											if (photoFilenameParts.length > 0){
												message.setValue(photoFilenameParts[0]);
											}
										}
									}

									String sDtSentRaw = messageNode.path("DtSent").asText();
									Date dtSent = Dates.parseAspNetJsonDateString(sDtSentRaw);
									message.setDtSent(dtSent);

									//if message is read then clear it from notification bar
									if (message.getIsRead()){
										NotificationManager notificationManager = (NotificationManager)
												mContext.getSystemService(Context.NOTIFICATION_SERVICE);

										// A conversation's notification is posted under the other
										// party's id, the sender GetMessagesService notified.
										notificationManager.cancel(thisBoyId == message.getBoyFromId()
												? message.getBoyToId() : message.getBoyFromId());
									}

									//increase unread messages count
									if (!message.getIsRead()){
										// Counted before the account filter below, so unread
										// messages involving ids 1 or 2 still add to the stored
										// count.
										unreadMessagesCount += 1;
									}

									//do not include messages addressed to or from admin/server accounts
									if (message.getBoyFromId() != 1 && message.getBoyFromId() != 2 && message.getBoyToId() != 1 && message.getBoyToId() != 2){

										conversationHeaders.add(message);
									}


								}

								// Saved only when Success is true; the new total replaces the
								// previous value stored under kUnreadMessageCount.
								PrimitiveDataStorage.saveInt(mContext, "kUnreadMessageCount", unreadMessagesCount);
							}

							didLoadMessagesSuccessfully = true;

						} catch (JsonParseException e) {
							// An exception at any point in parsing is logged and leaves the flag
							// false, so ERROR is sent. Headers added before the failure are still
							// placed in the model below.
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
				}
				else{
					// The local path pages through the DAO with the same counter and always counts
					// as success.
					conversationHeaders = dao.getRecentConversationHeaders(thisBoyId, mPage);
					didLoadMessagesSuccessfully = true;
				}

				//notify view/fragment/main thread
				if (mModel == null)
					mModel = new ChatsModel();

				// The header list is replaced in every outcome, including with an empty list after
				// an error. A model created just above becomes visible through getModel.
				mModel.setConversationHeaders(conversationHeaders);

				if (didLoadMessagesSuccessfully){
					// DONE is sent before the online lookup, so listeners may redraw once now and
					// again after the lookup marks online users.
					notifyOutboxHandlers(MESSAGE_LOAD_CHATS_DONE, 0, 0, null);

					//get online status of users on header
					String boyIds = "";

					//limit boy ids to lookup
					ArrayList<Message> conversationHeadersToCheckIfOnline = conversationHeaders;
					// Lists longer than 100 are cut to their first 99 headers, because the end
					// index of subList is exclusive. A list of exactly 100 is checked whole.
					if (conversationHeaders.size() > 100){
						conversationHeadersToCheckIfOnline = new ArrayList<Message>(conversationHeaders.subList(0, 99));
					}

					for (Message message : conversationHeadersToCheckIfOnline) {
						// Only headers whose online state is still null are queried. The other
						// party is chosen by comparing against thisBoyId, and ids are joined with
						// "!", for example "12!40!7". An id can appear more than once.
						if (message.getIsOnline() == null){
							boyIds = boyIds + (boyIds.length() == 0 ? "" : "!") +
									((thisBoyId == message.getBoyFromId()) ? message.getBoyToId() : message.getBoyFromId());
						}
					}

					if (boyIds.length() > 0){
						// Posted as a new Runnable, so the lookup runs on the worker after this
						// load finishes.
						getIsOnlineBatch(boyIds);
					}


				}
				else {
					notifyOutboxHandlers(MESSAGE_LOAD_CHATS_ERROR, 0, 0, null);
				}

			}
		});

	}

	/**
	 * Sends the joined ids together with the account id, udid, app name and shared key. It then
	 * sets isOnline to true on each header whose from id or to id appears in the reply's Value
	 * array.
	 */
	private void getIsOnlineBatch(final String boyIds) {
		//queue work on worker thread
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				//prepare webservice info
				String remoteMethodName = "GetIsOnlineBatch";
				Map<String, String> params = new HashMap<String, String>();
				params.put("boyIds", boyIds);
				params.put("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
				params.put("udid", WapoApplication.getAccountUdid(mContext));
				params.put("appName", WapoApplication.gAppName);
				params.put("sharedKey", WapoApplication.gSharedKey);

				WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);

				//send web request
				String result = webService.webGet(true, WapoApplication.gRestServicePathGeneralPut, remoteMethodName, params);

				//handle web request result
				if (result != null){

					ArrayList<Integer> boyIdsOnline = new ArrayList<Integer>();

					//deserialize json result
					ObjectMapper mapper = new ObjectMapper();
					try {

						JsonNode rootNode = mapper.readValue(result, JsonNode.class);

						Boolean success = rootNode.path("Success").asBoolean();

						if (success){

							JsonNode valueNode = rootNode.path("Value");
							Iterator<JsonNode> boyIdsNode = valueNode.elements();

							while(boyIdsNode.hasNext()){
								JsonNode boyIdNode = boyIdsNode.next();
								boyIdsOnline.add(boyIdNode.asInt());
							}

						}

					}
					catch(Exception ex){
						Log.e(WapoApplication.getTag(), "Error processing isOnlineStatus for chats");
					}

					//for those boy ids set their isOnline status
					if (mModel != null && mModel.getConversationHeaders() != null){
						ArrayList<Message> conversationHeaders = mModel.getConversationHeaders();
						for (Integer boyIdOnline : boyIdsOnline) {
							//users is not supposed to see or chat with himself
							if (boyIdOnline == WapoApplication.getAccountId(mContext)){
								continue;
							}

							for (int i = 0; i < conversationHeaders.size(); i++) {
								if ( conversationHeaders.get(i).getBoyFromId() == boyIdOnline || conversationHeaders.get(i).getBoyToId() == boyIdOnline){
									conversationHeaders.get(i).setIsOnline(true);
								}
							}
						}

						if (boyIdsOnline.size() > 0){
							// DONE is sent a second time only when at least one id came back, so
							// the list redraws with the new online flags.
							notifyOutboxHandlers(MESSAGE_LOAD_CHATS_DONE, 0, 0, null);
						}
					}

				}
			}
		});
	}
}
