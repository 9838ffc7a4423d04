/*
 * Handles log-out and log-in requests by running each as a task on a private background looper
 * thread, so the network call stays off the caller's thread. A task goes ahead only when the
 * stored account id is positive: it sets the "kIsLoggedOut" flag in local storage, sends a GET to
 * the remote LogOut or LogIn method with the account id, udid and shared key, then notifies outbox
 * handlers with the matching DONE message. The worker thread starts in the constructor and is
 * stopped in dispose.
 */
package com.drasario.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.drasario.WapoApplication;
import com.drasario.models.GoOfflineModel;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;

import java.util.HashMap;
import java.util.Map;

public class GoOfflineController extends Controller{
	
	Context mContext;
	private GoOfflineModel mModel;
	private Handler mWorkerHandler;
	private HandlerThread mWorkerThread;

	public GoOfflineModel getModel() {return mModel;}

	public GoOfflineController(GoOfflineModel model, Context context) {
		mContext = context;
		mModel = model;
		
		// The thread must be started before getLooper is called, because getLooper returns null
		// for a thread that is not yet alive.
		mWorkerThread = new HandlerThread("Worker Thread");
        mWorkerThread.start();

        mWorkerHandler = new Handler(mWorkerThread.getLooper());
	}
	
	@Override
	public void dispose() {
		super.dispose();
		
	     // Quitting the looper ends the worker thread and drops any tasks still queued.
	     this.mWorkerThread.getLooper().quit();
	}
	
	public static final int MESSAGE_LOG_OUT = 0;
	public static final int MESSAGE_LOG_OUT_DONE = 1;
	public static final int MESSAGE_LOG_OUT_ERROR = 2;
	public static final int MESSAGE_LOG_IN = 3;
	public static final int MESSAGE_LOG_IN_DONE = 4;
	public static final int MESSAGE_LOG_IN_ERROR = 5;
	
	@Override
	public boolean handleMessage(int message, Object arg)
	{
		// Returns true only for LOG_OUT and LOG_IN; any other code, the DONE and ERROR codes
		// included, returns false.
		boolean result = false;
		switch(message)
		{
			case MESSAGE_LOG_OUT:
				logOut();
				
			result = true;
				break;
			case MESSAGE_LOG_IN:
				logIn();
				
				result = true;
				break;
		}
		return result;
	}

	private void logOut() {

		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {

					// An account id of zero or less skips the whole task, so nothing is saved,
					// sent or notified.
					if (WapoApplication.getAccountId(mContext) > 0) 
						{
						// The flag is written before the request is sent.
						PrimitiveDataStorage.saveBoolean(mContext, "kIsLoggedOut", true);
						String remoteMethodName = "LogOut";
						Map<String,String> params = new HashMap<String, String>();
						params.put("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
						params.put("udid", WapoApplication.getAccountUdid(mContext));
						params.put("sharedKey", WapoApplication.gSharedKey);
						
						WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);
						webService.webGet(true, WapoApplication.gRestServicePathGeneralPut, remoteMethodName, params);
						
						// This is called on the worker thread, once webGet has returned.
						notifyOutboxHandlers(MESSAGE_LOG_OUT_DONE, 0, 0, null);
						}
					}
			});
	}		
	
	private void logIn() {

		mWorkerHandler.post(new Runnable() {
		@Override
		public void run() {

				if (WapoApplication.getAccountId(mContext) > 0) 
					{
					// Same steps as logOut, but the flag is cleared and the remote method is
					// LogIn.
					PrimitiveDataStorage.saveBoolean(mContext, "kIsLoggedOut", false);
					String remoteMethodName = "LogIn";
					Map<String,String> params = new HashMap<String, String>();
					params.put("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
					params.put("udid", WapoApplication.getAccountUdid(mContext));
					params.put("sharedKey", WapoApplication.gSharedKey);
					
					WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);
					webService.webGet(true, WapoApplication.gRestServicePathGeneralPut, remoteMethodName, params);
	
					notifyOutboxHandlers(MESSAGE_LOG_IN_DONE, 0, 0, null);
					}
				}
			});
	
	}
}
