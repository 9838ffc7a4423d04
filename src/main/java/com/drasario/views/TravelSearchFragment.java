/*
 * Lets the user search for a place by text and pick one of the results. onCreateView builds a
 * TravelModel and a TravelController around it, registers this fragment as the model's listener
 * and as the controller's outbox callback, and binds a TravelListAdapter to the same model. The
 * search button sends the query to the controller behind a progress dialog, and
 * MESSAGE_SEARCH_DONE closes the dialog and refreshes the list. Picking a result stores its
 * description and coordinates in PrimitiveDataStorage and opens TravelResultsActivity.
 */
package com.drasario.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.adapters.TravelListAdapter;
import com.drasario.controllers.TravelController;
import com.drasario.models.OnChangeListener;
import com.drasario.models.TravelModel;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.widgets.SubscriptionDialogs;

public class TravelSearchFragment extends Fragment implements OnChangeListener<TravelModel>, Handler.Callback{
	
	
	/**
	 * Set while a search runs; cleared when the search finishes or when the fragment pauses.
	 */
	private ProgressDialog pdSearching; 
	private ButtonWithImageBoxCustom mBtnSearch;
	private ActionBar mActionBar;

	private EditText mEtSearchField;

    private TravelController mController;
    private TravelModel mModel;
    /**
     * Created on the main thread; the search-done case posts the dialog dismissal through it.
     */
    private Handler mHandler;
    private TravelListAdapter mAdapter;

	
	public void onStart()
	{
		super.onStart();
		
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState)
	{	
		super.onCreateView(inflater, container, savedInstanceState);

		View viewer = inflater.inflate(R.layout.fragment_travel_search, container, false);
		if (getActivity() == null || getResources() == null) {
			return viewer;
		}
		
		mHandler = new Handler();
		
		// The model, controller and adapter are rebuilt each time the view is created, so results
		// from an earlier view are not carried over.
		mModel = new TravelModel();
	    mModel.addListener(this);
	    
		mController = new TravelController(mModel, getActivity().getApplicationContext());
		mController.addOutboxHandler(new Handler(this));
		
		
		mAdapter = new TravelListAdapter(getActivity().getApplicationContext(), R.layout.row_item_travel_search, mModel, "");
		
		// This is an exact class match: only when GuysActivity itself is the host does this
		// fragment install its own toolbar, and other hosts keep theirs.
		if (getActivity().getClass() == GuysActivity.class)
		{
		    Toolbar toolBar = (Toolbar) viewer.findViewById(R.id.toolbar);
	        toolBar.setVisibility(View.VISIBLE);
	    
	        if (toolBar != null) 
	        {
	            ((ActionBarActivity)getActivity()).setSupportActionBar(toolBar);
	            mActionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
	            mActionBar.setHomeButtonEnabled(true);
	            mActionBar.setDisplayHomeAsUpEnabled(true);
	            mActionBar.setTitle(getActivity().getResources().getString(R.string.travel));
	            mActionBar.setDisplayUseLogoEnabled(false);
	        }
		}
		
        View mListViewHeader = View.inflate(
				getActivity().getApplicationContext(), R.layout.header_travel_search, 
				null);
        
        if (WapoApplication.isWapaBuild(getActivity())) 
		{
			TextBoxCustom tvDescription = (TextBoxCustom)mListViewHeader.findViewById(R.id.tv_description);
			tvDescription.mTvBody.setText(getActivity().getResources().getString(R.string.travel_search_description_brenda));
		}
        
        ListView lvResults = (ListView)viewer.findViewById(R.id.lv_results);
        // The header is added as non-selectable, above the results.
        lvResults.addHeaderView(mListViewHeader, null, false);
        lvResults.setAdapter(mAdapter);
        lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				
				// Marking travel as used turns off the first-time premium prompt below on later
				// visits.
				PrimitiveDataStorage.saveBoolean(getActivity().getApplicationContext(), "kHasUsedTravel", true);
				
				Location locationSelected = mAdapter.getItem(position);
		
				String locationDescription = locationSelected.getExtras().getString("description");
			
				// The description comes from the location's extras. Latitude and longitude are
				// saved as decimal strings, for example 51.5 becomes "51.5".
				PrimitiveDataStorage.saveString(getActivity().getApplicationContext(), "kSelectedLocationDescription", locationDescription);
				PrimitiveDataStorage.saveString(getActivity().getApplicationContext(), "kSelectedLocationLat", String.valueOf(locationSelected.getLatitude()));
				PrimitiveDataStorage.saveString(getActivity().getApplicationContext(), "kSelectedLocationLon", String.valueOf(locationSelected.getLongitude()));
				  Intent intent = new Intent(
		  					getActivity().getApplicationContext(), TravelResultsActivity.class);
		  			
		  			getActivity().startActivity(intent);
				
			}
		});
		
		mEtSearchField = ((EditText)viewer.findViewById(R.id.edit_search));
		
		mBtnSearch = (ButtonWithImageBoxCustom)viewer.findViewById(R.id.bwibc_search);
		mBtnSearch.getButton().setOnClickListener(new View.OnClickListener() 
		{
			
			
			@Override
			public void onClick(View v) 
			{
				int accountId = WapoApplication.getAccountId(getActivity().getApplicationContext());
				// Without a positive account id the tap does nothing: the keyboard stays, and no
				// dialog or search starts.
				if (accountId > 0) 
				{
					InputMethodManager imm = (InputMethodManager)getActivity().
							getSystemService(getActivity().INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEtSearchField.getWindowToken(), 0);


					// The dialog is indeterminate and cancelable, so back dismisses it while the
					// search request still goes ahead.
					pdSearching = ProgressDialog.show(
							getActivity(), "", 
							getResources().getString(R.string.searching), true,true);
				
					// The raw field text is sent as the query, including empty text.
					mController.handleMessage(TravelController.MESSAGE_SEARCH, mEtSearchField.getText().toString() );
				
				}
				
			}
    	    
		});
		

		// The prompt needs all three conditions: the user is not subscribed, travel has never been
		// used, and premium features are not free.
		if( !WapoApplication.isUserSubscribed(getActivity())
				&& !PrimitiveDataStorage.getBoolean(getActivity(), "kHasUsedTravel") 
				&& !WapoApplication.arePremiumFeaturesFree(getActivity())
				)
		{
			// First use of travel by a non-subscriber: show the premium prompt.
			AlertDialog alert = SubscriptionDialogs.PremiumOnly_TravelFirstTime(getActivity());
			
			alert.show();
		}
		
		return viewer;
	}
	
	public void onResume()
	{
		super.onResume();
		WapoApplication.globalOnResume(getActivity().getApplicationContext(), "TravelSearchFragment");
	}
	public void onPause()
	{
		super.onPause();
		WapoApplication.globalOnPause(getActivity().getApplicationContext(), "TravelSearchFragment");
		// The dialog belongs to the activity's window, which may go away now
		if (pdSearching != null) {
			if (pdSearching.isShowing()) {
				pdSearching.dismiss();
			}
			pdSearching = null;
		}
	}



	@Override
	public void onChange(TravelModel model) {
		
	}

	@Override
	public boolean handleMessage(Message msg) {

		// Returns true only for MESSAGE_SEARCH_DONE; any other code returns false.
		switch (msg.what) 
		{
		
			case TravelController.MESSAGE_SEARCH_DONE: 
			{
				
				// Dismissal is posted to the queue, so it runs after the adapter refresh below.
				mHandler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						if( pdSearching != null) 
						{

							if (pdSearching.isShowing())
							{
								pdSearching.dismiss();
							}
							
							pdSearching = null;
						}
						
					}
				});
				
				// The adapter rereads the shared model so that the list shows the new results.
				mAdapter.updateModel();
			    return true;
			    
			}
		}
		return false;
	}
	
	

}
