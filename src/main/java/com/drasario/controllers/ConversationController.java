/*
 * Runs the background work for one conversation screen: sending text, location, photo and video
 * messages, loading the conversation, translating messages, blocking, and saving or playing media.
 * Requests arrive as integer codes in handleMessage, which mostly posts a Runnable to one
 * HandlerThread, so network, database and file work runs one task at a time in posting order, and
 * each task reports back through notifyOutboxHandlers with a matching result code. Sending is
 * optimistic: a message is inserted into the local database first, then posted to the server, then
 * rewritten as sent or failed. The tasks share the model, the translate toggle, the upload sizes,
 * and the abort flags and in-flight HttpPost objects, which a cancel request touches from the
 * calling thread while an upload runs on the worker. After dispose quits the worker looper, posted
 * tasks no longer run.
 */
package com.drasario.controllers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Html;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasario.WapoApplication;
import com.drasario.daos.MessageDao;
import com.drasario.models.ConversationModel;
import com.drasario.models.Message;
import com.drasario.models.Photo;
import com.drasario.modelsGson.MessageGson;
import com.drasario.utils.CustomMultiPartEntity;
import com.drasario.utils.Dates;
import com.drasario.utils.MD5Checksum;
import com.drasario.utils.PhotoProcessing;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationController extends Controller {
	
	// When a new message is sent, the app sends out a broadcast so that listeners can react
	public final static String BROADCAST_MESSAGE_SENT = "com.drasario.messagesent";
	/**
	 * Sent through the application context after a load finds a different message count, so
	 * listeners outside this screen can refresh.
	 */
	public final static String BROADCAST_MESSAGE_UPDATED = "com.drasario.messageupdated";
	
	/**
	 * Holds both party ids, the other party's username and language, and the in-memory
	 * conversation list; the worker-thread tasks read it.
	 */
	private ConversationModel mModel;
	/**
	 * Used for the message database, private file storage, preference counters, system services
	 * and broadcasts.
	 */
	private Context mContext;
	
	/**
	 * Single worker thread for this controller; because every task posts to it, a load requested
	 * behind a slow upload waits until the upload's Runnable returns.
	 */
	private HandlerThread mWorkerThread;
	private Handler mWorkerHandler;	
	
	/**
	 * These codes serve both as requests dispatched by handleMessage and as results passed to
	 * notifyOutboxHandlers; some, such as MESSAGE_SAVE_MEDIA_PREMIUM_ALERT, are received and
	 * re-emitted unchanged.
	 */
	public final static int MESSAGE_LOAD_CONVERSATION = 1;
	public final static int MESSAGE_LOAD_CONVERSATION_DONE = 2;
	public final static int MESSAGE_LOAD_CONVERSATION_ERROR = 3;
	public final static int MESSAGE_SEND_MESSAGE = 4;
	public final static int MESSAGE_SEND_MESSAGE_DONE = 5;
	public final static int MESSAGE_SEND_MESSAGE_ERROR = 6;		
	public final static int MESSAGE_SEND_MESSAGE_LOCAL_DONE = 7;	
	public final static int MESSAGE_RESEND_MESSAGE = 8;
	public final static int MESSAGE_SEND_LOCATION_MESSAGE = 9;
	public final static int MESSAGE_PHOTO_PROCESS = 11;
	public final static int MESSAGE_PHOTO_PROCESS_DONE = 13;
	public final static int MESSAGE_PHOTO_PROCESS_ERROR = 14;
	public final static int MESSAGE_UPLOAD_PHOTO = 15;
	public final static int MESSAGE_UPLOAD_PHOTO_DONE = 16;
	public final static int MESSAGE_UPLOAD_PHOTO_ERROR = 17;
	public final static int MESSAGE_SEND_PHOTO_MESSAGE = 18;
	public final static int MESSAGE_UPLOAD_VIDEO = 19;
	public final static int MESSAGE_UPLOAD_VIDEO_DONE = 20;
	public final static int MESSAGE_UPLOAD_VIDEO_ERROR = 21;
	public final static int MESSAGE_UPLOAD_VIDEO_PROGRESS = 22;
	public final static int MESSAGE_UPLOAD_VIDEO_CANCEL = 27;
	public final static int MESSAGE_UPLOAD_PHOTO_CANCEL = 27;
	public final static int MESSAGE_UPLOAD_PHOTO_PROGRESS = 29;
	public final static int MESSAGE_SAVE_PHOTO = 30;
	public final static int MESSAGE_SAVE_VIDEO = 31;
	public final static int MESSAGE_SAVE_MEDIA_ERROR = 32;
	public final static int MESSAGE_SAVE_MEDIA_DONE = 33;
	public final static int MESSAGE_SAVE_MEDIA_BEGIN = 34;	
	public final static int MESSAGE_SAVE_MEDIA_PREMIUM_ALERT = 35;	
	public final static int MESSAGE_TRANSLATE_MESSAGE = 36;
	public final static int MESSAGE_TRANSLATE_MESSAGE_DONE = 37;
	public final static int MESSAGE_TRANSLATE_MESSAGE_ERROR = 38;
	public final static int MESSAGE_UNTRANSLATE_MESSAGE = 39;	
	public final static int MESSAGE_TRANSLATE_MESSAGE_BEGIN = 40;
	public final static int MESSAGE_TRANSLATE_MESSAGE_PREMIUM_ALERT = 41;
	public final static int MESSAGE_TRANSLATE_NEW_MESSAGE = 42;
	public final static int MESSAGE_TRANSLATE_NEW_MESSAGE_DONE = 43;
	public final static int MESSAGE_BLOCK = 44;
	public final static int MESSAGE_BLOCK_DONE = 45;
	public final static int MESSAGE_BLOCK_ERROR = 46;	
	public final static int MESSAGE_LOAD_CONVERSATION_START = 47;	
	public final static int MESSAGE_RELOAD_CONVERSATION = 48;	
	public final static int MESSAGE_PLAY_VIDEO = 23;
	public final static int MESSAGE_PLAY_VIDEO_FAILED_STILL_PROCESSING = 24;
	public final static int MESSAGE_PLAY_VIDEO_ERROR = 25;
	public final static int MESSAGE_PLAY_VIDEO_DONE = 26;	
	public final static int NOTIFY_DATA_SET_CHANGED = 50;
	
	/**
	 * Toggle for MESSAGE_TRANSLATE_NEW_MESSAGE: false means the next request translates the draft,
	 * true means it restores the stored original; sending a message resets it to false.
	 */
	private boolean mDidTranslateText = false;
	/**
	 * Size in bytes used as the divisor for video progress; -1 means unknown, and the progress
	 * listener reports nothing while it is -1.
	 */
	private long mVideoSize = -1;
	/**
	 * Size of the processed photo file, read just before upload; like mVideoSize, -1 suppresses
	 * progress reports.
	 */
	private long mPhotoSize = -1;
	
	/**
	 * Set to true by the cancel request just before abort() so the upload's catch block can tell a
	 * user cancel from a network failure; each upload resets its flag right before creating its
	 * HttpPost.
	 */
	boolean mDidAbortPhotoUpload = false;
	boolean mDidAbortVideoUpload = false;
	
	/**
	 * Kept in fields so the cancel request, running on another thread, can abort the request that
	 * the worker is blocked in; they stay assigned after the request finishes.
	 */
	private HttpPost mHttpPostUploadPhoto;
	private HttpPost mHttpPostUploadVideo;

	/**
	 * The worker thread starts at construction and lives until dispose, so each controller owns
	 * exactly one background thread.
	 */
	public ConversationController(ConversationModel model, Context context) {
		mContext = context;
		mModel = model;
		mWorkerThread = new HandlerThread("Worker Thread");
		mWorkerThread.start();
		// Binding the handler to the worker's looper makes every post() below run on that thread
		// rather than the caller's.
		mWorkerHandler = new Handler(mWorkerThread.getLooper());		
	}
	
	public ConversationModel getModel() {
		return mModel;
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// Quitting the looper ends the worker thread; Runnables still queued are dropped and later
		// posts do not run.
		mWorkerThread.getLooper().quit();
	}
	
	@Override
	public boolean handleMessage(int what, Object data) {
		boolean handled = false;
		// Used to strip the extension from a processed photo name, for example "abc.jpg" becomes
		// "abc".
		final String replaceString = ".jpg";
		switch (what) {
		case MESSAGE_LOAD_CONVERSATION:
			// Indicates whether the load was started from the profile
			Boolean isFromProfileLoad = (Boolean)data;
		
			// The Boolean is unboxed later on the worker thread, so a null data value makes that
			// task throw instead of loading.
			loadMessages(false, isFromProfileLoad);			
			handled = true;
			break;		
		case MESSAGE_SEND_MESSAGE:			
			// Clears the translate toggle so the next draft starts with a fresh translation rather
			// than a restore.
			mDidTranslateText = false;
			String messageValue = (String)data;
			sendMessage(messageValue, "text");			
			handled = true;
			break;			
		case MESSAGE_RESEND_MESSAGE:			
			// First delete from the list, then update display, then add back to the bottom of the list		
			Message msgResend = (Message)data;
			// Removal goes through the list's equals matching; notifying local-done lets the UI
			// redraw without the failed entry before sendMessage inserts a fresh database row and
			// Message with the same value and type.
			mModel.getConversation().remove(msgResend);
			notifyOutboxHandlers(MESSAGE_SEND_MESSAGE_LOCAL_DONE, 0, 0, null);
			sendMessage(msgResend.getValue(), msgResend.getType());			
			handled = true;
			break;						
		case MESSAGE_SEND_LOCATION_MESSAGE:
			Location location = (Location)data;
			// Encodes the position as "latitude|longitude", for example 51.5 and -0.12 give
			// "51.5|-0.12".
			String msgLocationValue = location.getLatitude() +"|"+ location.getLongitude();
			sendMessage(msgLocationValue, "locat");
			handled = true;
			break;
		case MESSAGE_PHOTO_PROCESS:
			// Stays false if anything below throws, so any failure ends in
			// MESSAGE_PHOTO_PROCESS_ERROR.
			Boolean didProcess = false;
			Photo procPhoto = null;
			try {
				Photo selectedPhoto = (Photo)data;
				String selectedImagePath = selectedPhoto.getFilename();
			
				// Rename photo
				String md5 = "";
				try {
					// The checksum of the original file becomes the processed file's name, so the
					// same image always maps to the same name and the upload step can detect it
					// already on the server; a checksum failure is only logged and processing
					// still proceeds.
					md5 = MD5Checksum.getMD5Checksum(selectedPhoto.getFilename());
				} catch (Exception ex) {
					Log.e(WapoApplication.getTag(), "Error getting checksum of original photo file");
				}
				String outputImageFilename = md5 + ".jpg";
			
				// Unlike the other cases this runs on the caller's thread, not the worker, and its
				// boolean result alone decides which notification is sent.
				didProcess = PhotoProcessing.processPhoto(selectedImagePath, outputImageFilename, selectedPhoto.getPhotoNumber(), mContext);
				// The listener receives a Photo carrying the new name and the original photo
				// number, which it passes back with MESSAGE_UPLOAD_PHOTO.
				procPhoto = new Photo(outputImageFilename);
				procPhoto.setPhotoNumber(selectedPhoto.getPhotoNumber());
			} catch (Exception e) {
				Log.e(WapoApplication.getTag(), "Error processing photo: "+ e.getLocalizedMessage());
			}
			if (didProcess) {
				notifyOutboxHandlers(MESSAGE_PHOTO_PROCESS_DONE, 0, 0, procPhoto);
			} else {
				notifyOutboxHandlers(MESSAGE_PHOTO_PROCESS_ERROR, 0, 0, null);
			}
				
			
			handled = true;
			break;
		case MESSAGE_UPLOAD_PHOTO:			
			Photo photo = (Photo)data;
			
			// A null photo is only logged; no error code is sent, so the listener receives no
			// result for this request.
			if (photo == null) {
				Log.e(WapoApplication.getTag(), "STOP1. Photo is null");								
			} else {
				uploadPhoto(photo);
			}
			handled = true;
			break;
		case MESSAGE_SEND_PHOTO_MESSAGE:
			Photo photoToSend = (Photo)data;
			// Remove the ".jpg" from the filename.	
			sendMessage(photoToSend.getFilename().replace(replaceString, ""), "photo");
			handled = true;
			break;
		case MESSAGE_UPLOAD_VIDEO:
			String videoPath = (String)data;
			if (videoPath == null) {
				Log.e(WapoApplication.getTag(), "A video was selected but no video path was passed to the controller. Cannot proceed with upload.");
			} else {
				sendVideoMessage(videoPath);
			}
			handled = true;
			break;
		case MESSAGE_UPLOAD_VIDEO_CANCEL:
			// Both uploads are checked regardless of which one is running; the flag is set before
			// abort() so the blocked execute() call fails with the flag already visible.
			if (mHttpPostUploadVideo != null) {
				mDidAbortVideoUpload = true;
				mHttpPostUploadVideo.abort();
			}
			if (mHttpPostUploadPhoto != null) {
				mDidAbortPhotoUpload = true;
				mHttpPostUploadPhoto.abort();
			}
			handled = true;
			break;
		case MESSAGE_SAVE_PHOTO:			
			String filenamePhoto = (String)data;
			// The begin notification is sent synchronously on the caller's thread, before the
			// download is even queued.
			notifyOutboxHandlers(MESSAGE_SAVE_MEDIA_BEGIN, 0, 0, null);
			saveMedia("photo", filenamePhoto);			
			handled = true;
			break;
		case MESSAGE_SAVE_VIDEO:						
			String filenameVideo = (String)data;
			notifyOutboxHandlers(MESSAGE_SAVE_MEDIA_BEGIN, 0, 0, null);
			saveMedia("video", filenameVideo);			
			handled = true;
			break;
		case MESSAGE_SAVE_MEDIA_PREMIUM_ALERT:
			notifyOutboxHandlers(MESSAGE_SAVE_MEDIA_PREMIUM_ALERT, 0, 0, null);
			handled = true;
			break;
		case MESSAGE_PLAY_VIDEO:						
			Message messageVideoToPlay = (Message)data;
			playVideo(messageVideoToPlay);			
			handled = true;
			break;
		case MESSAGE_TRANSLATE_MESSAGE:
			// If not subscribed, and we have run out of free tries, then don't allow anymore tries
			if (!WapoApplication.isUserSubscribed(mContext) && PrimitiveDataStorage.getInt(mContext, "kTranslateFreeCount") >= 10 && !WapoApplication.arePremiumFeaturesFree(mContext)) {
				notifyOutboxHandlers(MESSAGE_TRANSLATE_MESSAGE_PREMIUM_ALERT, 0, 0, null);
			} else {
				int currentFreeTriesCount = PrimitiveDataStorage.getInt(mContext, "kTranslateFreeCount");
				// The counter is incremented before the request is made, so failed translations
				// also use up a try.
				PrimitiveDataStorage.saveInt(mContext, "kTranslateFreeCount", ++currentFreeTriesCount);
				
				notifyOutboxHandlers(MESSAGE_TRANSLATE_MESSAGE_BEGIN, 0, 0, null);
				Message messageToTranslate = (Message)data;
				// Saves the current text before translateMessage overwrites the value, so
				// untranslateMessage can restore it later.
				messageToTranslate.setValueUntranslated(messageToTranslate.getValue());
				translateMessage(messageToTranslate);			
			}
			handled = true;
			break;
		case MESSAGE_UNTRANSLATE_MESSAGE:
			notifyOutboxHandlers(MESSAGE_TRANSLATE_MESSAGE_BEGIN, 0, 0, null);
			Message messageToUntranslate = (Message)data;
			untranslateMessage(messageToUntranslate);
			handled = true;
			break;
		case MESSAGE_TRANSLATE_NEW_MESSAGE:
			// If we have not yet translated the new message...		
			if (!mDidTranslateText) {
				
				// If not subscribed, and we have run out of free tries, then don't allow anymore tries
				if (!WapoApplication.isUserSubscribed(mContext) && PrimitiveDataStorage.getInt(mContext, "kTranslateFreeCount") >= 10 && !WapoApplication.arePremiumFeaturesFree(mContext)) {
					notifyOutboxHandlers(MESSAGE_TRANSLATE_MESSAGE_PREMIUM_ALERT, 0, 0, null);
				} else {
					int currentFreeTriesCount = PrimitiveDataStorage.getInt(mContext, "kTranslateFreeCount");
					PrimitiveDataStorage.saveInt(mContext, "kTranslateFreeCount", ++currentFreeTriesCount);
					
					notifyOutboxHandlers(MESSAGE_TRANSLATE_MESSAGE_BEGIN, 0, 0, null);
					String messagevalueToTranslate = (String)data;					
					mDidTranslateText = true;
					// The original draft is persisted under this key because the translated result
					// replaces the draft text on screen, and the restore branch below reads it
					// back.
					PrimitiveDataStorage.saveString(mContext, "kTranslateMessageOriginal", messagevalueToTranslate);
					translateMessage(messagevalueToTranslate);
				}
			// ... we have translated
			} else {
				// Indicate we have NOT translated now
				mDidTranslateText = false;
				
				// Call the done method with the original text (stored away still by PrimitiveDataStorage)
				notifyOutboxHandlers(MESSAGE_TRANSLATE_NEW_MESSAGE_DONE, 0, 0, PrimitiveDataStorage.getString(mContext, "kTranslateMessageOriginal"));
			}
			handled = true;
			break;	
		case MESSAGE_BLOCK:
			Boolean isAddingBlock = (Boolean)data;
			// true sends the block call and false sends the unblock call.
			setBlocking(isAddingBlock);			
			handled = true;
			break;						
		case MESSAGE_RELOAD_CONVERSATION:			
			Boolean isFromProfileReload = (Boolean)data;
		
			// A reload skips the start notification and the minimum display delay inside
			// loadMessages.
			loadMessages(true,isFromProfileReload);			
			handled = true;
			break;			
		}
		return handled;
	}
	
	/**
	 * Downloads a photo or video from the storage server into the public Pictures or Movies folder
	 * under the app name, then has the media scanner index it, reporting MESSAGE_SAVE_MEDIA_DONE
	 * or MESSAGE_SAVE_MEDIA_ERROR.
	 */
	private void saveMedia(final String mediaType, final String mediaFilename) {
		
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				
				String urlMedia = "";
				if (mediaType.equalsIgnoreCase("photo")) {
					urlMedia = "http://"+ WapoApplication.gStorageUrl +"/"+ WapoApplication.gProfilePhotoLargePath +"/"+ mediaFilename +".jpg";
				}
				if (mediaType.equalsIgnoreCase("video")) {
					urlMedia = "http://"+ WapoApplication.gStorageUrl +"/"+ WapoApplication.gVideosPath +"/"+ mediaFilename +".mov";
				}		
				
			    String state = Environment.getExternalStorageState();
			    boolean mExternalStorageAvailable = false;
			    boolean mExternalStorageWriteable = false;
			    if (Environment.MEDIA_MOUNTED.equals(state)) {
			        // We can read and write the media
			        mExternalStorageAvailable = mExternalStorageWriteable = true;
			    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			        // We can only read the media
			        mExternalStorageAvailable = true;
			        mExternalStorageWriteable = false;
			    } else {
			        // Something else is wrong. It may be one of many other states, but all we need
			        //  to know is we can neither read nor write
			        mExternalStorageAvailable = mExternalStorageWriteable = false;
			    }	
			    // Only the fully mounted state passes; read-only or any other state ends in
			    // MESSAGE_SAVE_MEDIA_ERROR.
			    if (mExternalStorageAvailable && mExternalStorageWriteable) {
			    	try
			    	{
			    		String appStoragePath = Environment.getExternalStorageDirectory() +"/Pictures/"+ WapoApplication.gAppName;
			    		if (mediaType.equalsIgnoreCase("video")) {
			    			appStoragePath = Environment.getExternalStorageDirectory() +"/Movies/"+ WapoApplication.gAppName;
			    		}
			    		File downloadDirectory = new File(appStoragePath);
			    		// The result of mkdirs is not checked; the exists() test below decides
			    		// whether saving continues.
			    		downloadDirectory.mkdirs();

			    		if (downloadDirectory.exists()) {
			    			
			    			// If the directory exists, we are still unsure if the SD card will be writeable etc
			    			
			    			String fileExtension = "jpg";
			    			if (mediaType.equalsIgnoreCase("video")) {
			    				fileExtension = "mp4";
			    			}
			        		final File file = new File(appStoragePath+"/"+ mediaFilename +"."+ fileExtension);
			        		// Rejects a name that resolves outside the download directory, for
			        		// example "../x" would land beside the app folder instead of inside
			        		// it, so nothing is written there.
			        		if (!file.getCanonicalPath().startsWith(downloadDirectory.getCanonicalPath() + File.separator)) {
			        			notifyOutboxHandlers(MESSAGE_SAVE_MEDIA_ERROR, 0, 0, null);
			        			return;
			        		}
			       
			    			// Deleting an existing copy makes the download replace it instead of
			    			// failing or mixing content.
			    			if (file.exists())
			    			{
			    				file.delete();
			    			}
 
			    			URL url = new URL(urlMedia);
			    			URLConnection ucon = url.openConnection();
			    			// A stall of more than 5 seconds on any read, or 30 seconds to
			    			// connect, throws and is reported as a save error.
			    			ucon.setReadTimeout(5000);
			    			ucon.setConnectTimeout(30000);
 
			    			InputStream is = ucon.getInputStream();
			    			BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
			    			FileOutputStream outStream = new FileOutputStream(file);
			    			byte[] buff = new byte[5 * 1024];
 
			    			//Read bytes (and store them) until there is nothing more to read(-1)
			    			int len;
			    			// Copies in 5 KB chunks until the stream signals end with -1.
			    			while ((len = inStream.read(buff)) != -1)
			    			{
			    				outStream.write(buff,0,len);
			    			} 

			    			//clean up
			    			outStream.flush();
			    			outStream.close();
			    			inStream.close();
			    			
			    			// Before KitKat the whole external storage is rescanned through the
			    			// media-mounted broadcast; from KitKat on, only the new file is
			    			// scanned, and the empty callback means DONE is sent without waiting
			    			// for the scan.
			    			if (WapoApplication.getOsVersion() < android.os.Build.VERSION_CODES.KITKAT){
							      mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
							      Uri.parse("file://" + Environment.getExternalStorageDirectory())));
							} else {
								String[] paths = new String[]{
										appStoragePath+"/"+ mediaFilename +"."+ fileExtension
						        };

				                MediaScannerConnection.scanFile(
				                		mContext,
				                        paths,
				                        null,
				                        new MediaScannerConnection.OnScanCompletedListener()
				                        {
				                            @Override
				                            public void onScanCompleted(String path, Uri uri)
				                            {
				                                
				                            }
				                        }
				                );
							}			    			
			    			
			    			notifyOutboxHandlers(MESSAGE_SAVE_MEDIA_DONE, 0, 0, null);
			    		} else {
			    			notifyOutboxHandlers(MESSAGE_SAVE_MEDIA_ERROR, 0, 0, null);
			    		}
			    	} catch (IOException e) {
			    		e.printStackTrace();
			    		// Any download or write failure is reported as a save error rather than
			    		// propagated off the worker thread.
			    		notifyOutboxHandlers(MESSAGE_SAVE_MEDIA_ERROR, 0, 0, null);
			    	} catch(Exception ex) {
					    ex.printStackTrace();
			    		notifyOutboxHandlers(MESSAGE_SAVE_MEDIA_ERROR, 0, 0, null);					    
					}
			    }
			    else {
			    	notifyOutboxHandlers(MESSAGE_SAVE_MEDIA_ERROR, 0, 0, null);			    	
			    }
			}
		});
	}	
	
	/**
	 * Checks that the video is on the storage server before handing its URL to the listener to
	 * play.
	 */
	private void playVideo(final Message messageVideoToPlay) {
		
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {

				String urlVideo = "";
				// The message value holds the checksum name, so the URL is the videos path plus
				// that name plus ".mp4".
				urlVideo = "http://"+ WapoApplication.gStorageUrl +"/"+ WapoApplication.gVideosPath +"/"+ messageVideoToPlay.getValue() +".mp4";
						
				boolean doesVideoExist = fileExistsOnServer(urlVideo);
				if (doesVideoExist) {
					Uri uriVideo = Uri.parse(urlVideo);								

					notifyOutboxHandlers(MESSAGE_PLAY_VIDEO_DONE, 0, 0, uriVideo);
				} else {
					
					// If WE sent the message, then it may just be still processing
					if (mModel.getThisBoyId() == messageVideoToPlay.getBoyFromId()) {
						notifyOutboxHandlers(MESSAGE_PLAY_VIDEO_FAILED_STILL_PROCESSING, 0, 0, null);
						
					// The other person sent the message and there's no video, so something has gone wrong.
					} else {
						notifyOutboxHandlers(MESSAGE_PLAY_VIDEO_ERROR, 0, 0, null);
					}
				}	
				
			}
		});
	}	
	
	/**
	 * Sends a HEAD request and returns true only on status 200; redirects are turned off, so a 3xx
	 * reply counts as missing, and any exception returns false.
	 */
	public static boolean fileExistsOnServer(String URLName){
	    try {
	    
		    // This static setting affects every HttpURLConnection opened afterwards in the
		    // process, not just this one.
		    HttpURLConnection.setFollowRedirects(false);
		    // note : you may also need
		    //        HttpURLConnection.setInstanceFollowRedirects(false)
		    HttpURLConnection con =
		       (HttpURLConnection) new URL(URLName).openConnection();
		    con.setRequestMethod("HEAD");
		    return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
	    }
	    catch (Exception e) {
	       e.printStackTrace();
	       return false;
	    }
	}	
	
	/**
	 * Uploads a processed photo from private app storage unless a file with the same checksum name
	 * is already on the server; success is reported as MESSAGE_UPLOAD_PHOTO_DONE with a Photo, and
	 * anything else as MESSAGE_UPLOAD_PHOTO_ERROR.
	 */
	private void uploadPhoto(final Photo photo) {

		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				Boolean wasSuccessful = false;
				String filename = "";
				String fileExtension = "";
				try {
				
					// Check if file exists and continue if it doesn't
					
					int boyId = mModel.getThisBoyId();
					
					// Remove the ".jpg" from the filename
					filename = photo.getFilename().replace(".jpg", "");
					fileExtension = "jpg";
					// Check the file is not already on server first...					
					String urlPhoto = "http://"+ WapoApplication.gStorageUrl +"/"+ WapoApplication.gProfilePhotoLargePath +"/"+ filename +"."+ fileExtension;			
					// Because names are checksums, an identical photo already on the server is not
					// uploaded again.
					boolean doesPhotoAlreadyExistOnServer = fileExistsOnServer(urlPhoto);
					if (doesPhotoAlreadyExistOnServer) {
													
						// Just pretend to upload to increase the progress bar, looks better
						notifyOutboxHandlers(MESSAGE_UPLOAD_PHOTO_PROGRESS, 0, 0, 0);
						try {
							Thread.sleep(250);
						} catch (Exception ex) {						
						}
						notifyOutboxHandlers(MESSAGE_UPLOAD_PHOTO_PROGRESS, 0, 0, 25);
						try {
							Thread.sleep(250);
						} catch (Exception ex) {						
						}
						notifyOutboxHandlers(MESSAGE_UPLOAD_PHOTO_PROGRESS, 0, 0, 50);
						try {
							Thread.sleep(250);
						} catch (Exception ex) {						
						}
						notifyOutboxHandlers(MESSAGE_UPLOAD_PHOTO_PROGRESS, 0, 0, 75);
						try {
							Thread.sleep(250);
						} catch (Exception ex) {						
						}
						notifyOutboxHandlers(MESSAGE_UPLOAD_PHOTO_PROGRESS, 0, 0, 100);

							
						// If the file is on the server, then finished
						wasSuccessful = true;
						
					} else {
				
						// Get md5 before we upload
						String md5 = "";
						FileInputStream fis = null;
						try {
							// The processed file lives in private app storage, so it is opened by
							// name with openFileInput: once for the checksum and again for its
							// size.
							fis = mContext.openFileInput(filename+"."+fileExtension);
							md5 = MD5Checksum.getMD5Checksum(fis);
							fis.close();
							
							fis = mContext.openFileInput(filename+"."+fileExtension);
							FileChannel fc = fis.getChannel();
							// If reading fails, the size keeps its previous value, which is -1
							// initially or the size of an earlier photo.
							mPhotoSize = fc.size();						
							fis.close();					
						} catch (FileNotFoundException ex) {
							Log.e(WapoApplication.getTag(), "Error getting checksum of processed photo ready for upload or getting size of photo from openFileInput");
							ex.printStackTrace();
						} catch (Exception ex) {
							Log.e(WapoApplication.getTag(), "Error getting checksum of processed photo ready for upload or getting size of photo from openFileInput");
							ex.printStackTrace();
						}

						String photoUploadServiceUrl = WapoApplication.gServerGeneralGetPut + WapoApplication.gUploadPhotoPath;
						// Sends the owner id, the bare name, the extension and the checksum as
						// query parameters alongside the file part.
						photoUploadServiceUrl += "?boyId="+ boyId +"&filename="+ filename +"&fileExtension="+ fileExtension +"&md5="+ md5;
						photoUploadServiceUrl = "http://"+ photoUploadServiceUrl;					

						try {	
							HttpClient httpclient = new DefaultHttpClient();
							HttpContext localContext = new BasicHttpContext();
				
							// A cancel of an earlier upload does not count for this one
							mDidAbortPhotoUpload = false;
							mHttpPostUploadPhoto = new HttpPost(photoUploadServiceUrl);
							CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
								@Override
								public void transferred(long num) {
									if (mPhotoSize > -1) {
										// Progress is bytes sent divided by the file size times
										// 100, for example 300000 of 1200000 bytes gives 25.
										int progressPercentage = (int) ((float) num / mPhotoSize * 100);
										notifyOutboxHandlers(MESSAGE_UPLOAD_PHOTO_PROGRESS, 0, 0, progressPercentage);
									}
								}
							});
							FileInputStream fileInputStream = mContext.openFileInput(filename+"."+fileExtension);
							InputStreamBody isb = new InputStreamBody(fileInputStream, filename+"."+fileExtension);
							multipartContent.addPart("uploaded_file", isb); 							
				
							mHttpPostUploadPhoto.setEntity(multipartContent);
							// execute blocks the worker until the server replies or a cancel
							// aborts it; an abort surfaces as an exception in the outer catch.
							HttpResponse response = httpclient.execute(mHttpPostUploadPhoto, localContext);
							String returnJsonData = EntityUtils.toString(response.getEntity());
							fileInputStream.close();
				
							// A null or empty reply leaves wasSuccessful false, which ends in the
							// upload error notification.
							if (returnJsonData == null) {
								// Then finished
							} else {
								if (returnJsonData.equals("")) {
									// Then finished
								} else {
									try {
										ObjectMapper mapper = new ObjectMapper();
										JsonNode rootNode = mapper.readValue(returnJsonData, JsonNode.class);
										Boolean success = rootNode.path("Success").asBoolean();
										if (success) {
											wasSuccessful = true;
											// The local processed copy is deleted only after the
											// server reports success, so a failed upload can be
											// retried from the same file.
											mContext.deleteFile(filename+"."+fileExtension);
										} else {
											// Request failed
										}
									} catch (JsonParseException e) {
										e.printStackTrace();
										Log.e(WapoApplication.getTag(), "Error: "+ e.getMessage());
									} catch (JsonMappingException e) {
										e.printStackTrace();
										Log.e(WapoApplication.getTag(), "Error: "+ e.getMessage());
									} catch (IOException e) {
										e.printStackTrace();
										Log.e(WapoApplication.getTag(), "Error: "+ e.getMessage());
									} catch(Exception ex) {
										ex.printStackTrace();
										Log.e(WapoApplication.getTag(), "Error: "+ ex.getMessage());
									}			
								}
							}					
				
						} catch (Exception e) {
						    if (mDidAbortPhotoUpload) {			    	
						    	Log.e(WapoApplication.getTag(), "Error uploading photo because we cancelled");
						    } else {
						    	Log.e(WapoApplication.getTag(), "Error uploading photo: "+ e.getMessage());
						    }			
						}				
					}				
						
				} catch (Exception ex) {
					Log.e(WapoApplication.getTag(), "Exception in ConversationController.UploadPhoto");
				}
				
				// The returned Photo uses the name with its extension and the original photo
				// number.
				if (wasSuccessful){
				    Photo procPhoto = new Photo(filename+"."+fileExtension, photo.getPhotoNumber(), true, false, false, false);						

					notifyOutboxHandlers(MESSAGE_UPLOAD_PHOTO_DONE, 0, 0, procPhoto);					
				} else {
					Log.e(WapoApplication.getTag(), "There must have been some error when uploading the photo, because we don't have a remote filename");
					notifyOutboxHandlers(MESSAGE_UPLOAD_PHOTO_ERROR, 0, 0, null);
				}										 	
			}
		});			
		
	}	
	
	/**
	 * Sends a video as a message: if a file with the same checksum name is already on the server
	 * it shows simulated progress and sends a plain video message; otherwise it inserts a local
	 * message, uploads the file to the video endpoint with sender, recipient and local id, and
	 * reports done or error.
	 */
	private void sendVideoMessage(final String videoPath) {
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				// This constant is what goes into the upload query string; the Message's own local
				// uid is later replaced by the database id.
				final int localMessageUid = -1;
				
				String md5 = "";
				try {
					md5 = MD5Checksum.getMD5Checksum(videoPath);
				} catch (Exception ex) {
					Log.e(WapoApplication.getTag(), "Error getting checksum");
				}
					
				Boolean wasSuccessful = false;
				// The checksum of the selected file serves as the remote file name and the message
				// value.
				String filename = md5;
				String fileExtension = "mp4";
				
				// Check if file exists and continue if it doesn't
				String urlVideo = "http://"+ WapoApplication.gStorageUrl +"/"+ WapoApplication.gVideosPath +"/"+ filename +".mov";
				boolean doesVideoAlreadyExistOnServer = fileExistsOnServer(urlVideo);
				if (doesVideoAlreadyExistOnServer) {
					
	
					// Just pretend to upload to increase the progress bar, looks better
					notifyOutboxHandlers(MESSAGE_UPLOAD_VIDEO_PROGRESS, 0, 0, 0);
					try {
						Thread.sleep(250);
					} catch (Exception ex) {						
					}
					notifyOutboxHandlers(MESSAGE_UPLOAD_VIDEO_PROGRESS, 0, 0, 25);
					try {
						Thread.sleep(250);
					} catch (Exception ex) {						
					}
					notifyOutboxHandlers(MESSAGE_UPLOAD_VIDEO_PROGRESS, 0, 0, 50);
					try {
						Thread.sleep(250);
					} catch (Exception ex) {						
					}
					notifyOutboxHandlers(MESSAGE_UPLOAD_VIDEO_PROGRESS, 0, 0, 75);
					try {
						Thread.sleep(250);
					} catch (Exception ex) {						
					}
					notifyOutboxHandlers(MESSAGE_UPLOAD_VIDEO_PROGRESS, 0, 0, 100);
						
					
		        	// Notify user that video done first
					notifyOutboxHandlers(MESSAGE_UPLOAD_VIDEO_DONE, 0, 0, null);
					
					// Now send message (well do internally, which live updates model)
					sendMessage(filename, "video");
					
				} else {
				
					// Add to model
					final Message msgNew = new Message();
					msgNew.setBoyFromId(mModel.getThisBoyId());
					msgNew.setBoyToId(mModel.getThatBoyId());
					msgNew.setDtSent(new Date());
					msgNew.setLocalUid(localMessageUid);
					msgNew.setIsRead(true);
					msgNew.setUid(-1);
					msgNew.setLocalUid(0);
					msgNew.setPhotoFilename("nophoto");
					msgNew.setType("video");
					msgNew.setValue(filename);					
					msgNew.setUsername(mModel.getUsernameThatBoy());
					// Unlike sendMessage, the row is stored with status sent from the start,
					// before the upload has finished.
					msgNew.setStatus(Message.STATUS_SENT);			
				
					MessageDao messageDao = new MessageDao(mContext);
					// addMessage returns the new row's local id, which is stored back on the
					// Message so later updates target that row.
					int localUid = messageDao.addMessage(msgNew);					
					msgNew.setLocalUid(localUid);					
									
					notifyOutboxHandlers(MESSAGE_SEND_MESSAGE_LOCAL_DONE, 0, 0, null);
					// The listener receives the Message itself so it can append it to the visible
					// list.
					notifyOutboxHandlers(NOTIFY_DATA_SET_CHANGED, 0, 0, msgNew);	
				
				
					String videoUploadServiceUrl = WapoApplication.gServerGeneralGetPut + WapoApplication.gUploadVideoPath;
					videoUploadServiceUrl = videoUploadServiceUrl + "?boyId="+ mModel.getThisBoyId() +"&boyToId="+ mModel.getThatBoyId() +"&localMessageUid="+ localMessageUid +"&filename="+ filename +"&fileExtension="+ fileExtension +"&md5="+ md5;
					videoUploadServiceUrl = "http://"+ videoUploadServiceUrl;					
	
					try {
						HttpClient httpclient = new DefaultHttpClient();
						HttpContext localContext = new BasicHttpContext();
				
						// A cancel of an earlier upload does not count for this one
						mDidAbortVideoUpload = false;
						mHttpPostUploadVideo = new HttpPost(videoUploadServiceUrl);
						CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								if (mVideoSize > -1) {
									// Max 90% when video sending, then server-side conversion can take a while longer							
									int progressPercentage = (int) ((float) num / mVideoSize * 100);
									if (progressPercentage < 91) {
										notifyOutboxHandlers(MESSAGE_UPLOAD_VIDEO_PROGRESS, 0, 0, progressPercentage);
									}
								}
							}
						});
				
						multipartContent.addPart("uploaded_file", new FileBody(new File(videoPath)));			
						// The divisor is the full multipart length including part headers, so the
						// ratio reaches 100 exactly when the last byte is sent.
						mVideoSize = multipartContent.getContentLength();
						mHttpPostUploadVideo.setEntity(multipartContent);
						HttpResponse response = httpclient.execute(mHttpPostUploadVideo, localContext);
						String returnJsonData = EntityUtils.toString(response.getEntity());			
						
						if (returnJsonData == null) {
						} else {
							if (returnJsonData.equals("")) {
							} else {
								try {
									ObjectMapper mapper = new ObjectMapper();
									JsonNode rootNode = mapper.readValue(returnJsonData, JsonNode.class);
									Boolean success = rootNode.path("Success").asBoolean();
									if (success) {
										wasSuccessful = true;
									}
								} catch (JsonParseException e) {
									e.printStackTrace();
									Log.e(WapoApplication.getTag(), "Error: "+ e.getMessage());
								} catch (JsonMappingException e) {
									e.printStackTrace();
									Log.e(WapoApplication.getTag(), "Error: "+ e.getMessage());
								} catch (IOException e) {
									e.printStackTrace();
									Log.e(WapoApplication.getTag(), "Error: "+ e.getMessage());
								} catch(Exception ex) {
									ex.printStackTrace();
									Log.e(WapoApplication.getTag(), "Error: "+ ex.getMessage());
								}						
							}
						}
					} catch (Exception e) {
					    if (mDidAbortVideoUpload) {			    	
					    	Log.e(WapoApplication.getTag(), "Error uploading video because we cancelled");
					    } else {
					    	Log.e(WapoApplication.getTag(), "Error uploading video: "+ e.getMessage());
					    }
					}
					
					// On success only the in-memory Message changes; the database row keeps the
					// status it was inserted with.
					if (wasSuccessful) {
			        	
						msgNew.setDtSent(new Date());
						msgNew.setStatus(Message.STATUS_SENT);
						
						// Notify user that video done first
						notifyOutboxHandlers(MESSAGE_UPLOAD_VIDEO_DONE, 0, 0, null);

						notifyOutboxHandlers(MESSAGE_SEND_MESSAGE_DONE, 0, 0, null);
						
						// Send out a broadcast 
						Intent intentMessageSendDone = new Intent(BROADCAST_MESSAGE_SENT);
						mContext.getApplicationContext().sendBroadcast(intentMessageSendDone);
			
					} else {
						msgNew.setDtSent(new Date());
						msgNew.setStatus(Message.STATUS_FAILED);
						// On failure the row is rewritten with status failed so a resend can pick
						// it up.
						updateMessageInConversation(msgNew);
					
						// Notify user that video done first
						notifyOutboxHandlers(MESSAGE_UPLOAD_VIDEO_ERROR, 0, 0, mDidAbortVideoUpload);
				
						notifyOutboxHandlers(MESSAGE_SEND_MESSAGE_ERROR, 0, 0, mDidAbortVideoUpload);
					}
				}
			}
		});
	}	
	
	/**
	 * Sends any message type: inserts a sending row locally, notifies the UI and broadcasts, posts
	 * to the messages service, then updates the row to sent or failed; the server reply may carry
	 * a file name stored on the message.
	 */
	private void sendMessage(final String messageValue, final String messageType) {
		
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
			
				final Message msgNew = new Message();
				msgNew.setBoyFromId(mModel.getThisBoyId());
				msgNew.setBoyToId(mModel.getThatBoyId());
				msgNew.setDtSent(new Date());
				msgNew.setUid(-1);
				msgNew.setIsRead(true);
				msgNew.setLocalUid(-1);
				msgNew.setPhotoFilename("nophoto");				
				msgNew.setType(messageType);
				msgNew.setValue(messageValue);
				// Status stays sending until the server reply decides between sent and failed
				// below.
				msgNew.setStatus(Message.STATUS_SENDING);			
				msgNew.setUsername(mModel.getUsernameThatBoy());			
				
				// Add into local db
				MessageDao messageDao = new MessageDao(mContext);
				int localUid = messageDao.addMessage(msgNew);
				
				msgNew.setLocalUid(localUid);

				notifyOutboxHandlers(MESSAGE_SEND_MESSAGE_LOCAL_DONE, 0, 0, null);
				notifyOutboxHandlers(NOTIFY_DATA_SET_CHANGED, 0, 0, msgNew);

				// Send out a broadcast
				Intent intentMessageLocalDone = new Intent(BROADCAST_MESSAGE_SENT);
				// This broadcast fires right after the local insert, and a second one fires after
				// a successful post, so listeners see the message both times.
				WapoApplication.gApplicationContext.sendBroadcast(intentMessageLocalDone);

		    			    	
				boolean didSendSuccessfully = false;
				String remoteMethodName = "PostMessage";						
						
				Map<String,String> params = new HashMap<String,String>();
				params.put("udid", WapoApplication.getAccountUdid(mContext));
				params.put("appname",  WapoApplication.gAppName);
			
				// The body carries sender id, recipient id, type and value; the account id and app
				// name travel as parameters.
				MessageGson messageGson = new MessageGson(msgNew.getBoyFromId(), msgNew.getBoyToId(), msgNew.getType(), msgNew.getValue());						
		
				WebService webService = new WebService(WapoApplication.gServerMessagesPut);						
				String response = webService.webPost(true, WapoApplication.gRestServicePathMessagesPut, remoteMethodName, params, messageGson);		
				String photoFilename = "";
				
				if (response == null) {
				} else {
					if (response.equals("")) {
					} else {
						try {
							ObjectMapper mapper = new ObjectMapper();
							JsonNode rootNode = mapper.readValue(response, JsonNode.class);
							Boolean success = rootNode.path("Success").asBoolean();
							if (success) {
								// A reply without this field yields an empty name, since Jackson's
								// asText on a missing node returns "".
								photoFilename = rootNode.path("Value").path("Filename").asText();
								didSendSuccessfully = true;
							}					
						} catch (JsonParseException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(), "Error: "+ e.getMessage());
						} catch (JsonMappingException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(), "Error: "+ e.getMessage());
						} catch (IOException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(), "Error: "+ e.getMessage());
						} catch(Exception ex) {
							ex.printStackTrace();
							Log.e(WapoApplication.getTag(), "Error: "+ ex.getMessage());
						}
					}
				}			
				
				if (didSendSuccessfully) {
					msgNew.setDtSent(new Date());
					msgNew.setStatus(Message.STATUS_SENT);
					msgNew.setPhotoFilename(photoFilename);			    			
					// Both branches persist the new status through updateMessageInConversation,
					// which writes the database but does not touch the model's list.
					updateMessageInConversation(msgNew);
					notifyOutboxHandlers(MESSAGE_SEND_MESSAGE_DONE, 0, 0, null);				
					
					// Send out a broadcast 
					Intent intentMessageSendDone = new Intent(BROADCAST_MESSAGE_SENT);
					mContext.getApplicationContext().sendBroadcast(intentMessageSendDone);
		
				} else {
					msgNew.setDtSent(new Date());
					msgNew.setStatus(Message.STATUS_FAILED);
					msgNew.setPhotoFilename(photoFilename);			    			
					updateMessageInConversation(msgNew);		    			
					// false marks the failure as not a user cancel, matching the payload used by
					// the video path.
					notifyOutboxHandlers(MESSAGE_SEND_MESSAGE_ERROR, 0, 0, false);				
				}	

			}
		});
		
	}

	/**
	 * Translates the draft from the device language into the other party's language and returns
	 * the text through MESSAGE_TRANSLATE_NEW_MESSAGE_DONE; the draft is not stored anywhere else
	 * here.
	 */
	private void translateMessage(final String messageValueToTranslate) {
		
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean wasSuccessful = false;
				String translatedText = "";
							
				String apiKey = WapoApplication.gGoogleTranslateApiKey;
				String textParam = messageValueToTranslate;		
				
				// Uri.Builder percent-encodes each query value, so text containing spaces, "&" or
				// "=" reaches the service intact.
				Uri uri = new Uri.Builder()
						  .scheme("https")
						  .authority(WapoApplication.gServerTranslate)
						  .path("language/translate/v2")
						  .appendQueryParameter("key", apiKey)
						  .appendQueryParameter("target", mModel.getThatBoyLanguage())
						  .appendQueryParameter("source", Locale.getDefault().getLanguage().toString().toLowerCase())
						  .appendQueryParameter("q", textParam)
						  .build();
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(uri.toString());
				
			    try {
			      HttpResponse resp = httpClient.execute(httpGet);
			      
		            String respStr = EntityUtils.toString(resp.getEntity(), "UTF-8");
    			      
			      try {
						JSONObject root = new JSONObject(respStr);
						JSONObject data = root.getJSONObject("data");
						JSONArray jArray = data.getJSONArray("translations");            						
						
						// Only the first entry of the translations array is used; a missing or
						// empty array throws JSONException and ends in the error notification.
						JSONObject translation = jArray.getJSONObject(0);
						translatedText = translation.getString("translatedText");   
											
						// The service returns HTML-escaped text, so entities such as "&amp;" are
						// turned back into plain characters.
						translatedText = Html.fromHtml(translatedText).toString();
												
						wasSuccessful = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}			
			    } catch (ClientProtocolException e) {
			      e.printStackTrace();
			    } catch (IOException e) {
			      e.printStackTrace();
			    }
				
			    if (wasSuccessful) {
			    	notifyOutboxHandlers(MESSAGE_TRANSLATE_NEW_MESSAGE_DONE, 0, 0, translatedText);
			    } else {
			    	notifyOutboxHandlers(MESSAGE_TRANSLATE_MESSAGE_ERROR, 0, 0, null);
			    }

			}
		});				
	}
	
	/**
	 * Translates a received message into the device language and overwrites its value in place;
	 * the original was saved by handleMessage beforehand.
	 */
	private void translateMessage(final Message messageToTranslate) {
		
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean wasSuccessful = false;
				String translatedText = "";
				
				// Run Google web service here
				String languageThatBoy = mModel.getThatBoyLanguage();
				// If account already secure, use the actual message language, rather than the last language set for this person
				if (WapoApplication.isAccountSecure(mContext)) {
					// For a secure account the language stored on the message itself is used
					// instead of the other party's last known language.
					languageThatBoy = messageToTranslate.getLanguage();
				}				
							
				
				String apiKey = WapoApplication.gGoogleTranslateApiKey;
				String textParam = messageToTranslate.getValue();
				
				Uri uri = new Uri.Builder()
						  .scheme("https")
						  .authority(WapoApplication.gServerTranslate)
						  .path("language/translate/v2")
						  .appendQueryParameter("key", apiKey)
						  .appendQueryParameter("source", languageThatBoy)
						  .appendQueryParameter("target", Locale.getDefault().getLanguage().toString().toLowerCase())
						  .appendQueryParameter("q", textParam)
						  .build();
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(uri.toString());
				
			    try {
			      HttpResponse resp = httpClient.execute(httpGet);
			      
		            String respStr = EntityUtils.toString(resp.getEntity(), "UTF-8");
    			      
			      try {
						JSONObject root = new JSONObject(respStr);
						JSONObject data = root.getJSONObject("data");
						JSONArray jArray = data.getJSONArray("translations");            						
						
						JSONObject translation = jArray.getJSONObject(0);
						translatedText = translation.getString("translatedText");   
											
						translatedText = Html.fromHtml(translatedText).toString();
												
						wasSuccessful = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}			
			    } catch (ClientProtocolException e) {
			      e.printStackTrace();
			    } catch (IOException e) {
			      e.printStackTrace();
			    }
				
			    if (wasSuccessful) {
			    	// The shared Message object is changed on the worker thread; the listener
			    	// redraws when MESSAGE_TRANSLATE_MESSAGE_DONE arrives.
			    	messageToTranslate.setValue(translatedText);
			    	messageToTranslate.setIsTranslated(true);
			    	notifyOutboxHandlers(MESSAGE_TRANSLATE_MESSAGE_DONE, 0, 0, null);
			    } else {
			    	messageToTranslate.setIsTranslated(false);
			    	notifyOutboxHandlers(MESSAGE_TRANSLATE_MESSAGE_ERROR, 0, 0, null);
			    }

			}
		});				
		
	}
	
	/**
	 * Restores a translated message by finding entries in the model's list with the same uid and
	 * copying their saved untranslated value back.
	 */
	private void untranslateMessage(final Message messageToUntranslate) {
		
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				ArrayList<Message> conversationMessages = mModel.getConversation();		
				for (Message message : conversationMessages) {
				    // Every entry with a matching uid is applied, so the last match wins; when the
				    // passed message is itself in the list, it restores from its own saved value.
				    if (messageToUntranslate.getUid() == message.getUid()) {
						messageToUntranslate.setValue(message.getValueUntranslated());
						messageToUntranslate.setIsTranslated(false);
				    }
				}					
				// Done is sent even when no entry matched, in which case the message is left
				// unchanged.
				notifyOutboxHandlers(MESSAGE_TRANSLATE_MESSAGE_DONE, 0, 0, null);	
			}
		});	
	}
	
	/**
	 * Calls the block or unblock service for the other party in this conversation and reports done
	 * or error from the reply's Success field.
	 */
	private void setBlocking(final Boolean isAdding) {
		
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				// The acting user's id comes from the stored account, not from the model's own id.
				int boyFromId = WapoApplication.getAccountId(mContext);
				int boyToId = mModel.getThatBoyId();							
				String remoteMethodName = "BlockBoy";				
				if (!isAdding) {
					remoteMethodName = "UnblockBoy";
				}				

				Map<String,String> params = new HashMap<String,String>();
				params.put("thisBoyId", Integer.toString(boyFromId));
				params.put("thatBoyId", Integer.toString(boyToId));
				params.put("udid", WapoApplication.getAccountUdid(mContext));
				params.put("sharedKey", WapoApplication.gSharedKey);
			
				WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);						
				String response = webService.webGet(Boolean.TRUE, WapoApplication.gRestServicePathGeneralPut, remoteMethodName, params);		

				// A null or empty reply, or an unparsable one, sends no notification, so the
				// listener gets no result in those cases.
				if (response == null) {
				} else {
					if (response.equals("")) {
					} else {
						ObjectMapper mapper = new ObjectMapper();
						JsonNode rootNode;
						try {
							rootNode = mapper.readValue(response, JsonNode.class);
							Boolean success = rootNode.path("Success").asBoolean();
							if (success) {
								notifyOutboxHandlers(MESSAGE_BLOCK_DONE, 0, 0, null);
							} else {
								notifyOutboxHandlers(MESSAGE_BLOCK_ERROR, 0, 0, null);
							}
						} catch (JsonParseException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(), "Error: "+ e.getMessage());								
						} catch (JsonMappingException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(), "Error: "+ e.getMessage());								
						} catch (IOException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(), "Error: "+ e.getMessage());
						} catch(Exception ex) {
							ex.printStackTrace();
							Log.e(WapoApplication.getTag(), "Error: "+ ex.getMessage());
						}
					}
				}						
			}
		});	
	}
	
	/**
	 * Loads the conversation from the server for a secure account, or from the local database
	 * otherwise, then notifies the listener, clears the user's notification and marks messages as
	 * read when the count changed.
	 */
	private void loadMessages(final Boolean isReload, final Boolean isFromProfile) {

		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
	    		long startTime = System.currentTimeMillis();		
			
				// The start notification is sent only for a first load that did not come from the
				// profile screen.
				if (!isReload) {
					// Only signal the start of a load when it was not started from the profile
					if (!isFromProfile) {
						notifyOutboxHandlers(MESSAGE_LOAD_CONVERSATION_START, 0, 0, null);	
					}
				} 
				Boolean didLoadConversationSuccessfully = false;
				
				// Get conversation from local Db
				MessageDao messageDao = new MessageDao(mContext);
			
				ArrayList<Message> conversationMessages = new ArrayList<Message>();
				boolean areAnyMessageUnread = false;
				if (WapoApplication.isAccountSecure(mContext)) {
					String remoteMethodName = "GetConversationElevated";						
							
					Map<String,String> params = new HashMap<String,String>();
					params.put("thisBoyId", String.valueOf(mModel.getThisBoyId()));
					params.put("thatBoyId", String.valueOf(mModel.getThatBoyId()));
					params.put("udid", WapoApplication.getAccountUdid(mContext));
				
					WebService webService = new WebService(WapoApplication.gServerMessagesGet);						
					String response = webService.webGet(Boolean.TRUE, WapoApplication.gRestServicePathMessagesGet, remoteMethodName, params, 0);		
		
					if (response == null) {
					} else {
						ObjectMapper mapper = new ObjectMapper();
						JsonNode rootNode;
						try {
							rootNode = mapper.readValue(response, JsonNode.class);
							Boolean success = rootNode.path("Success").asBoolean();
							if (success) {
								JsonNode valueNode = rootNode.path("Value");
								// elements() walks the items of the Value array; a Value that is
								// not an array yields no items and counts as a successful empty
								// load.
								Iterator<JsonNode> messages = valueNode.elements();
								while (messages.hasNext()) {
									JsonNode jMsg = messages.next();
									Message message = new Message();
									message.setBoyFromId(jMsg.path("BoyFromId").asInt());
									message.setBoyToId(jMsg.path("BoyToId").asInt());
									message.setIsRead(jMsg.path("IsRead").asBoolean());
									message.setPhotoFilename(jMsg.path("Filename").asText());
									message.setStatus(Message.STATUS_SENT);
									message.setType(jMsg.path("Type").asText());
									message.setUid(jMsg.path("Uid").asInt());
									message.setUsername(jMsg.path("Username").asText());
									message.setValue(jMsg.path("Value").asText());
									message.setLanguage(jMsg.path("Language").asText());
									
									// Photo values via web service are returned as filename|photoNumber
									if (message.getType().equalsIgnoreCase("photo")) {
										String photoFilenameRaw = message.getValue();
										// Photo values arrive as "name|number", for example
										// "abc|2" is stored as "abc".
										if (photoFilenameRaw.contains("|")) {
											String[] photoFilenameParts = photoFilenameRaw.split("\\|");
											if (photoFilenameParts.length > 0) {
												message.setValue(photoFilenameParts[0]);											
											}
										}
									}																		
									
									// NOTE: The date returned from Web service uses JSON serialization.  Need to do extra work.
									String sDtSentRaw = jMsg.path("DtSent").asText();
									// The server's JSON date string is converted by the Dates
									// helper before being stored on the message.
									Date dtSent = Dates.parseAspNetJsonDateString(sDtSentRaw);
									message.setDtSent(dtSent);
									
									// Any unread message makes the load mark the conversation read
									// on the server below.
									if (!message.getIsRead()) {
										areAnyMessageUnread = true;
									}
									
									conversationMessages.add(message);					
								}
								didLoadConversationSuccessfully = true;
							} else {
								didLoadConversationSuccessfully = false;
							}
						} catch (JsonParseException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(), "Error: "+ e.getMessage());								
						} catch (JsonMappingException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(), "Error: "+ e.getMessage());								
						} catch (IOException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(), "Error: "+ e.getMessage());	
						} catch(Exception ex) {
							ex.printStackTrace();
							Log.e(WapoApplication.getTag(), "Error: "+ ex.getMessage());
						}
					}
				} else {
					conversationMessages = messageDao.getConversation(mModel.getThisBoyId(), mModel.getThatBoyId());
					didLoadConversationSuccessfully = true;
				}
				
				if (mModel == null) {
					mModel = new ConversationModel();
				}
				
				if (didLoadConversationSuccessfully) {
					
					// We only need to do anything with conversation if the message count changed
					if (mModel.getConversation().size() != conversationMessages.size()) {
			        			
						notifyOutboxHandlers(NOTIFY_DATA_SET_CHANGED, 0, 0, conversationMessages);			        
				    			    	
				    	// Clear this user's notification
		    	        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		    	        // The notification id for a conversation is the other party's id, so this
		    	        // clears that user's notification.
		    	        nm.cancel(mModel.getThatBoyId());						
			    			    	
				    	// Get messages and then mark conversation as read
						if (WapoApplication.isAccountSecure(mContext)) {
							if (areAnyMessageUnread) {
								// The server call is made only when something was unread, while
								// local accounts always mark all messages read in the database.
								markConversationAsReadOnServer(mModel.getThisBoyId(), mModel.getThatBoyId());
							}
						} else {	
							messageDao.markAllMessagesInConversationAsRead(mModel.getThisBoyId(), mModel.getThatBoyId());
						}
				    			    	
						// Send out a broadcast 
						Intent intentMessageUpdated = new Intent(BROADCAST_MESSAGE_UPDATED);
						mContext.getApplicationContext().sendBroadcast(intentMessageUpdated);
				    			    	
			    		// Keep the first load visible for at least 0.5 seconds
				    	if (!isReload) {
				    		if (!isFromProfile) {
					    		// A first load stays visible for at least 500 ms, for example 120
					    		// ms elapsed gives a 380 ms sleep.
					    		long elapsedTime = System.currentTimeMillis() - startTime;		    					    			
					    		if (elapsedTime <= 500) {
					    			try {
					    				Thread.sleep(500 - elapsedTime);
					    			} catch (Exception ex) {					    			
					    			}
					    		}
				    		}
				    	}			    	
						
						notifyOutboxHandlers(MESSAGE_LOAD_CONVERSATION_DONE, 0, 0, null);
		    		} else {		    			
						notifyOutboxHandlers(MESSAGE_LOAD_CONVERSATION_DONE, 0, 0, null);
		    		}		            			
				} else {
					Log.e(WapoApplication.getTag(), "Conversation failed to load");
					// Only a failed server load reaches this branch, since the local database path
					// always counts as successful.
					notifyOutboxHandlers(MESSAGE_LOAD_CONVERSATION_ERROR, 0, 0, null);	
				}
			}
		});		
	}
	
	/**
	 * Runs on the calling thread, here the worker inside loadMessages; it reads the ids from the
	 * model rather than its parameters and ignores the reply.
	 */
	protected void markConversationAsReadOnServer(int thisBoyId, int thatBoyId) {
		String remoteMethodName = "MarkConversationAsReadElevated";						
						
		Map<String,String> params = new HashMap<String,String>();
		params.put("thisBoyId", String.valueOf(mModel.getThisBoyId()));
		params.put("thatBoyId", String.valueOf(mModel.getThatBoyId()));
		params.put("udid", WapoApplication.getAccountUdid(mContext));

		WebService webService = new WebService(WapoApplication.gServerMessagesPut);						
		webService.webGet(Boolean.TRUE, WapoApplication.gRestServicePathMessagesPut, remoteMethodName, params);		
	}	

	/**
	 * Writes the message's current fields to its database row, found through the row data on the
	 * message; the in-memory conversation list is left as it is.
	 */
	public void updateMessageInConversation(Message message) {
		
		MessageDao messageDao = new MessageDao(mContext);
		messageDao.updateMessage(message);
	}

}
