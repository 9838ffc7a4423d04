package com.drasario.views;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.GuysController;

/**
 * Holds GuysFragment showing grid type 5 as a modal screen.
 */
public class TravelResultsActivity extends ActionBarActivity 
{
    
    
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_simple_fragment_holder);
        
        // This runs until the fragment is in place. After recreation the fragment manager restores
        // a fragment that was already added.
        if (getSupportFragmentManager().findFragmentById(R.id.simple_fragment) == null)
        {
        	
	        	final Fragment fragment = Fragment.instantiate(this, GuysFragment.class.getName());
	        	Bundle extras = new Bundle();
	            extras.putInt("gridType", GuysController.GRID_TYPE_TRAVEL);
	            extras.putBoolean("isModal",true);
	            fragment.setArguments(extras);
        
            Handler handler = new Handler();
            // The fragment is attached one second later and skipped if the activity is finishing
            // or was destroyed (e.g. rotated) meanwhile.
            // commitAllowingStateLoss lets the commit go through even if state was saved during
            // the delay.
            handler.postDelayed(new Runnable() 
            {
                 public void run() 
                 {
                	 	if (!isFinishing() && !getSupportFragmentManager().isDestroyed())
                	 	{
		            	FragmentManager fragmentManager = getSupportFragmentManager();
			            FragmentTransaction ft = fragmentManager.beginTransaction();
			            ft.replace(R.id.simple_fragment, fragment);
			            ft.commitAllowingStateLoss();
                	 	}
                 }
             }, 1000);
        }       
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // globalOnPause gets the same tag; keep the two in step.
        WapoApplication.globalOnResume(getApplicationContext(), "TravelResultsActivity");
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        WapoApplication.globalOnPause(getApplicationContext(), "TravelResultsActivity");
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Only home is handled; any other item returns false.
        boolean handled = false;
        if (item.getItemId() == android.R.id.home)
        {
        	onBackPressed();
            
            handled = true;
        }
        
        return handled;
    }
}
