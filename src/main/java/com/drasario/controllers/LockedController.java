package com.drasario.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.drasario.WapoApplication;
import com.drasario.models.LockedModel;

/**
 * Handles no messages. Its use is the static lock check, which needs no instance.
 */
public class LockedController extends Controller
{
	Context mContext;
	private LockedModel mModel;
	
	public LockedModel getModel ()
	{
		return mModel;
	}
	
	// Background thread for performing tasks
	private HandlerThread mWorkerThread;
	private Handler mWorkerHandler;
	
	public LockedController(LockedModel model, Context context)
	{
		mContext = context;
		mModel = model;
		
		// Background thread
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
	 * This controller handles no messages.
	 */
    public boolean handleMessage(int msgID, Object param) 
    {
    	return false;
    }
    
    /**
     * Locks only when all of these hold: the app-wide flag allows it, the password option is on, a
     * non-empty password equals its confirmation ignoring case ("Abc" matches "abc"), and the user
     * is subscribed or premium features are free.
     */
    public static boolean shouldLockApp(Context context)
    {
    	// By default, never lock it. If we can find a good reason to lock it we will
    	boolean shouldLock = false;
    	
    	// Always check that the master boolean allows us to lock the app
    	if (WapoApplication.gShouldPossiblyShowLockedScreen)
    	{
    		// If the master boolean allows us to lock the app, we still need to check
    		// to see if the user has enabled the password feature
    		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    		boolean protectWithPassword = sharedPreferences.getBoolean("checkbox_use_password", false);
    		if (protectWithPassword)
    		{
    			// Make sure a password is set and matches its confirmation
    			String password = sharedPreferences.getString("edittext_password", "");
    			String confirmedPassword = sharedPreferences.getString("edittext_password_confirm", "");
    			
				if (password.length() > 0 && password.equalsIgnoreCase(confirmedPassword))
				{
					// Only lock for subscribed users, or when premium features are free
					if (WapoApplication.isUserSubscribed(context) || 
						WapoApplication.arePremiumFeaturesFree(context))
					{
						shouldLock = true;
					}
				}
    		}
    	}
    	
    	return shouldLock;
    }
}
