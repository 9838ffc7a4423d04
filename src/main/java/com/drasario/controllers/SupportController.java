/*
 * Fetches a support tweet id on a background thread and stores it in the SupportModel.
 * handleMessage queues the request; the Runnable picks a language-specific resource, reads it as
 * text, parses it as a long and reports DONE or ERROR through notifyOutboxHandlers.
 */
package com.drasario.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.drasario.models.SupportModel;
import com.drasario.utils.WebService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SupportController extends Controller {
	
	private final static String TAG = SupportController.class.getSimpleName();

	private SupportModel mModel;
	private Context mContext;
	private int mPage = 1;	

	public SupportModel getModel() {
		return mModel;
	}

	private HandlerThread mWorkerThread;
	private Handler mWorkerHandler;
	
	public static final int MESSAGE_GET_SUPPORT_TWEET_ID = 1;
	public static final int MESSAGE_GET_SUPPORT_TWEET_ID_DONE = 2;
	public static final int MESSAGE_GET_SUPPORT_TWEET_ID_ERROR = 3;
	
	public SupportController(SupportModel model, Context context) {
		mContext = context;
		mModel = model;
		mWorkerThread = new HandlerThread("Worker Thread");
		mWorkerThread.start();
		mWorkerHandler = new Handler(mWorkerThread.getLooper()); 
	}

	@Override
	public void dispose() {
		super.dispose();
		mWorkerThread.getLooper().quit();
	}

	@Override
	public boolean handleMessage(int msg, Object data) {
		boolean result = false;
		switch (msg) {
		case MESSAGE_GET_SUPPORT_TWEET_ID: {
			getSupportTweetId();
			result = true;
			break;
		}
		}		
		return result;
	}
	
	private void getSupportTweetId() {
		
		mWorkerHandler.post(new Runnable() {
			
			@Override
			public void run() {
				final Map<String, String> params = new HashMap<String, String>();
				String mediaMethod = "wapo_y_wapa_latest_tweet_id";
				// The default locale is read when the task runs: es and it get their own resource,
				// every other language the base one.
				final String currentLanguage = Locale.getDefault().getLanguage();
				if (currentLanguage.equals("es")) {
					mediaMethod = "wapo_y_wapa_latest_tweet_id_es";
				}
				if (currentLanguage.equals("it")) {
					mediaMethod = "wapo_y_wapa_latest_tweet_id_it";
				}
				WebService webService = new WebService("media.example");
				String response = webService.webGet(false, "text", mediaMethod, params);
				// A null or empty response sends no message, so listeners get neither DONE nor
				// ERROR.
				if (response != null && !response.equals("")) {

					try {
						// The whole body must be a base-10 number such as "1234567890"; whitespace
						// or a trailing newline throws and leads to ERROR.
						long tweetSupportId = Long.parseLong(response, 10);
						// The model is updated before DONE is sent, so a listener reacting to DONE
						// reads the new id.
						mModel.setSupportTweetId(tweetSupportId);
						notifyOutboxHandlers(MESSAGE_GET_SUPPORT_TWEET_ID_DONE, 0, 0, null);
					} catch (Exception e) {
						notifyOutboxHandlers(MESSAGE_GET_SUPPORT_TWEET_ID_ERROR, 0, 0, null);
					}
				}
			}
		});
	}

	
}
