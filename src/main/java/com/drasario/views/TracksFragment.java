/*
 * Shows the tracks list of profiles and drives its loading through a GuysController that shares
 * one GuysModel with the list adapter. onCreate builds the model, the controller and the cache
 * folder, and registers this fragment as the controller's outbox callback; onCreateView wires the
 * views and starts the first load one second later. Loads start in doLoad, and the controller
 * answers through handleMessage, which posts the UI work to the main-thread handler: a started
 * load dims the list, and a finished or failed load restores it. Tapping a row opens that profile,
 * and onResume pushes a profile that was edited elsewhere back into the model.
 */
package com.drasario.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.adapters.GuysListAdapter;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.controllers.GuysController;
import com.drasario.models.Guy;
import com.drasario.models.GuysModel;
import com.drasario.models.LoadGuysOptionsModel;
import com.drasario.models.OnChangeListener;
import com.drasario.widgets.AppRater;

import java.io.File;

public class TracksFragment extends Fragment implements OnChangeListener<GuysModel>, Handler.Callback{
	

	private LinearLayout mLlNoResults;
	private LinearLayout mLlUnableToLoad;
	
	private ButtonWithImageBoxCustom mBtnWapoWeb;
	private ButtonWithImageBoxCustom mBtnUnableToLoad;

	private ListView mListView;
	private GuysListAdapter mGuysListAdapter;

	
	/**
	 * Stays null when external storage is not mounted, and the controller is then given a null
	 * folder.
	 */
	File mCacheDir = null;
	/**
	 * Passed to the controller together with mCacheDir.
	 */
	String mCacheFileName = "v1";

	private RelativeLayout mRlGuysGridParent;

	
	private ActionBar mActionBar;

    private SwipeRefreshLayout mPullToRefreshLayout;

    /**
     * Created in onCreate on the main thread; handleMessage posts every UI update through it, so
     * the views are only touched on that thread.
     */
    private Handler mHandler;
    /**
     * The same instance goes to the controller and to the list adapter, so adapter refreshes read
     * what the controller produced.
     */
    private GuysModel mModel;
    private GuysController mController;

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Returns early when the fragment is not attached, and then nothing below is set up.
		if (getActivity() == null || getResources() == null) {
			return;
		}
		
		mHandler = new Handler();
		
		setHasOptionsMenu(true);
		
		// Cache directory.
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
	    {
	    	mCacheDir = new File(getActivity().getCacheDir(), "WapoSerialisation");
	    	// mkdirs runs only when the folder is missing, so an existing folder and its contents
	    	// are kept.
	    	if (!mCacheDir.exists())
	    	{
	    		mCacheDir.mkdirs();
	    	}
	    }
	      
	    
	    mModel = new GuysModel();
	    mController = new GuysController(mModel,getActivity().getApplicationContext(),mCacheDir, mCacheFileName);
	    // Messages from the controller reach this fragment's handleMessage through this handler.
	    mController.addOutboxHandler(new Handler(this));
	    
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState)
	{		
		View viewer = inflater.inflate(R.layout.fragment_tracks, container, false);
				
		// A detached fragment gets the bare inflated layout, with no listeners and no load.
		if (getActivity() == null || getResources() == null) {
			return viewer;
		}

				
	    Toolbar toolBar = (Toolbar) viewer.findViewById(R.id.toolbar);
        toolBar.setVisibility(View.VISIBLE);
        if (toolBar != null) {
            ((ActionBarActivity)getActivity()).setSupportActionBar(toolBar);
            mActionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayUseLogoEnabled(false);
            String title = getActivity().getString(R.string.tracks);
            mActionBar.setTitle(title);
        }
	    
		// The alternate build swaps the empty-state and error texts for its own strings.
		if (WapoApplication.isWapaBuild(getActivity())) 
		{
			TextView tvNoResults = (TextView)viewer.findViewById(R.id.tv_no_results);
			tvNoResults.setText(getActivity().getResources().getString(R.string.no_one_here_yet_brenda));
			TextBoxCustom tbcCantLoad = (TextBoxCustom)viewer.findViewById(R.id.tbc_cant_load);
			tbcCantLoad.setTextBody(getActivity().getResources().getString(R.string.cant_load_profiles_brenda));
		}
		
		
		mRlGuysGridParent = (RelativeLayout)viewer.findViewById(R.id.guys_grid_item_parent);
		mLlUnableToLoad = (LinearLayout)viewer.findViewById(R.id.edit_profile_unableToLoad);
		mLlNoResults = (LinearLayout)viewer.findViewById(R.id.edit_profile_noResults);
		
		mBtnUnableToLoad = (ButtonWithImageBoxCustom)viewer.findViewById(R.id.edit_profile_unableToLoad_button);
		mBtnWapoWeb = (ButtonWithImageBoxCustom)viewer.findViewById(R.id.edit_profile_visitWapoWeb_button);
        
		mPullToRefreshLayout = (SwipeRefreshLayout) viewer.findViewById(R.id.ptr_layout);
        // Pull-to-refresh reloads from the first page (loadMore false), so if it fails the full
        // error view appears rather than a toast.
        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
        {
            @Override
            public void onRefresh() 
            {
            	doLoad(false, GuysController.GRID_TYPE_TRACKS);

            }
        });
        
		// The adapter reads mModel, the same model the controller works on.
		mGuysListAdapter = new GuysListAdapter(viewer.getContext(), R.layout.row_item_chats, mModel);
		mListView = (ListView)viewer.findViewById(R.id.listview);
		mListView.setAdapter(mGuysListAdapter); 
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{ 
				
				// The row position is used directly as an index into the model's list; this holds
				// because this list view has no header rows.
				Guy guy = mModel.getGuys().get(position);
				
		        // The activity is started from the application context, which needs
		        // FLAG_ACTIVITY_NEW_TASK. The guy travels as a Parcelable extra, together with the
		        // tracks title.
		        Intent intent = new Intent(
		        				getActivity().getApplicationContext(), ProfileMaterialActivity.class);

	        	intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	intent.putExtra("Guy", (Parcelable) guy); 
	        	String title = getActivity().getString(R.string.tracks);
	        	intent.putExtra("Title", title); 
	        	
		        getActivity().getApplicationContext().startActivity(intent);				
			} 
		}); 
		
		// Retry from the error view repeats the same first-page load.
		mBtnUnableToLoad.getButton().setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				doLoad(false, GuysController.GRID_TYPE_TRACKS);
			}
		});
		
		mBtnWapoWeb.getButton().setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "http://www.twitter.com/example_account" ) );
		        startActivity( browse );
			}
		});
		
		
		// The first load starts one second after the view is created.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() 
		{
		     public void run() 
		     {
					doLoad(false, GuysController.GRID_TYPE_TRACKS);
		     }
		 }, 1000);
	    
		return viewer;
	}
	
	@Override
	public void onResume()
	{
 	  super.onResume();
 	  if (getActivity() == null || getResources() == null) {
		 return; 
 	  }
 	  // A profile changed on another screen is left in an application-wide field. A clone of it is
 	  // sent to the controller as an update, and the MESSAGE_UPDATE_GUY_IN_MODEL_DONE case below
 	  // refreshes the adapter.
 	  if (WapoApplication.gDirtyGuyFromProfileFragment != null) {
 		 Guy updatedGuy = WapoApplication.gDirtyGuyFromProfileFragment.clone();
 		 mController.handleMessage(GuysController.MESSAGE_UPDATE_GUY_IN_MODEL, updatedGuy);
 	  }
	}
	public void doLoad(boolean loadMore, int gridType)
	{
		// Switches back to the list before sending, so an earlier error view is hidden while the
		// new load runs.
		displayGridView();
		
		LoadGuysOptionsModel loadingOptions = new LoadGuysOptionsModel();
		loadingOptions.loadMore = loadMore;
		loadingOptions.gridType = gridType;
		loadingOptions.loadType = GuysController.LOAD_TYPE_NO_CACHE_ONLY_LOAD;
        mController.handleMessage(GuysController.MESSAGE_LOAD_GUYS, loadingOptions);

	}
	/**
	 * Used for a failed first-page load: only the error layout stays visible.
	 */
	public void displayErrorLoadingView()
	{
		mRlGuysGridParent.setVisibility(View.GONE);
		mLlUnableToLoad.setVisibility(View.VISIBLE);
		mLlNoResults.setVisibility(View.GONE);
	}
	/**
	 * The empty case keeps the list visible and the no-results layout hidden. It reports the empty
	 * state with a long, centered toast instead.
	 */
	public void displayNoResultsView()
	{
		mRlGuysGridParent.setVisibility(View.VISIBLE);
		mLlUnableToLoad.setVisibility(View.GONE);
		mLlNoResults.setVisibility(View.GONE);
		
		Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_tracks_yet), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	public void displayGridView()
	{
		mRlGuysGridParent.setVisibility(View.VISIBLE);
		mLlUnableToLoad.setVisibility(View.GONE);
		mLlNoResults.setVisibility(View.GONE);
	}
	

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if (getActivity() == null || getResources() == null) {
			return;
		}
        // Removes the items already in the shared options menu, and this fragment adds none of its
        // own.
        menu.clear();
	    
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	if (getActivity() == null || getResources() == null) {
			return false;
		}
        // Home is consumed with no action: the branch is empty, but the method still returns true.
        if (item.getItemId() == android.R.id.home)
        {
        } 
        else if (item.getItemId() == R.id.menu_upgrade)
        {
        	Intent intent = new Intent(
					getActivity().getApplicationContext(), SubscriptionsActivity.class);        	

        	intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	
	        getActivity().getApplicationContext().startActivity(intent);
        }
        else if (item.getItemId() == R.id.menu_refresh)
        {
        	doLoad(false, GuysController.GRID_TYPE_TRACKS);

        } 
        else 
        {
            // Unknown items fall through to the default handling, and its result is returned.
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }

	@Override
	public void onChange(GuysModel model) 
	{
		
	}

	/**
	 * Called for each controller message. It returns true for the six codes below and false for
	 * any other, which then goes on to the Handler's own handling. Every case defers its UI work
	 * with mHandler.post. All cases except the cache one first check that the fragment is still
	 * attached.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		
		
		
		switch (msg.what) 
		{
			case GuysController.MESSAGE_LOAD_GUYS_ERROR:
			{


				// The options that started the load come back in msg.obj and decide between the
				// full error view and a toast.
				final LoadGuysOptionsModel loadingOptionsError = (LoadGuysOptionsModel) msg.obj;
				mHandler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						if (getActivity() == null || getResources() == null) 
						{
							return;
						}
				        mPullToRefreshLayout.setRefreshing(false);
				        mListView.setAlpha(1.0f);
						
			    		// When the first page fails, the error view replaces the list. When a
			    		// load-more fails, the loaded rows are kept and only a toast appears,
			    		// worded for the build.
			    		if (loadingOptionsError.loadMore == false)
				        {
							displayErrorLoadingView();
				        }
				        else
				        {
				        	if (WapoApplication.isWapaBuild(getActivity())) 
							{
				        		Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.cant_load_more_guys_brenda), Toast.LENGTH_LONG);
			        			toast.setGravity(Gravity.CENTER, 0, 0);
			        			toast.show();
							}
				        	else
				        	{
			        			Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.cant_load_more_guys), Toast.LENGTH_LONG);
			        			toast.setGravity(Gravity.CENTER, 0, 0);
			        			toast.show();
				        	}
				        }
					}
				});
				return true;
			}
			case GuysController.MESSAGE_LOAD_GUYS_DONE:
			{
				final LoadGuysOptionsModel loadingOptions = (LoadGuysOptionsModel) msg.obj;
				mHandler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						if (getActivity() == null || getResources() == null) {
							return;
						}
						
				    	
				    	// For example, a pull-to-refresh load (loadMore false) stops the spinner,
				    	// restores full opacity and scrolls to the top. A load-more leaves the
				    	// spinner and the scroll position alone.
				    	if (loadingOptions.loadMore == false)
				    	{
					        mPullToRefreshLayout.setRefreshing(false);
					        mListView.setAlpha(1.0f);
					        mListView.smoothScrollToPosition(0);
				    	}
				    	
				    	// The adapter is refreshed before the empty check, so the list also
				    	// reflects an emptied model.
				    	mGuysListAdapter.updateModel();
				    	
				    	if (mModel.getGuys() == null || mModel.getGuys().size() == 0)
				    	{
				    		displayNoResultsView();
				    	}
				    	// Only first-page loads are logged: a VIEW_ITEM event with item id
				    	// "aGuysViewTracks", name "GuysViewTracks" and category "View", followed
				    	// by the rating prompt check.
				    	if (loadingOptions.loadMore == false)
				    	{
				    		//Firebase analytics
							String gridTypeFriendlyString = "Tracks";
							
						    Bundle bundle = new Bundle();
						    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "a" + "GuysView" + gridTypeFriendlyString);
						    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "GuysView" + gridTypeFriendlyString);
						    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
						    WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
						    
							// Rating dialog
					        if (getActivity() != null)
					        {
					        	AppRater.app_launched(getActivity());	
					        }
				    	}
					}
				});
				
				return true;
			}
			case GuysController.MESSAGE_LOAD_GUYS_FROM_CACHE_DONE:
			{
				
				final LoadGuysOptionsModel loadingOptionsUpdate = (LoadGuysOptionsModel) msg.obj;
				// Cache results only refresh the adapter; the spinner and the view states are left
				// as they are.
				mHandler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						mGuysListAdapter.updateModel();
					}
				});
				return true;
			}
			case GuysController.MESSAGE_LOAD_GUYS_STARTED:
			{
				mHandler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						if (getActivity() == null || getResources() == null) {
							return;
						}
				        // The list is dimmed to 20% opacity while loading; the done, error and
				        // location-not-found cases set it back to 1.
				        mListView.setAlpha(0.2f);
				        mPullToRefreshLayout.setRefreshing(true);
					}
				});

				return true;
			}
			case GuysController.MESSAGE_UPDATE_GUY_IN_MODEL_DONE:
			{
				mHandler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						if (getActivity() == null || getResources() == null) {
							return;
						}
						
						mGuysListAdapter.updateModel();
					}
				});

				return true;
			}
			case GuysController.MESSAGE_LOAD_GUYS_LOCATION_NOT_FOUND:
			{
				mHandler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						if (getActivity() == null || getResources() == null) {
							return;
						}
						
				        // The spinner stops before the dialog appears. The dialog's OK button
				        // closes it and opens GuysActivity in travel mode with freeTravelLoad set.
				        mPullToRefreshLayout.setRefreshing(false);
				        mListView.setAlpha(1.0f);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(getString(R.string.alert_cantfindlocation_entertravelmode))
								.setNegativeButton(getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) 
											{
												dialog.cancel();
												// The activity may be gone by the time OK is tapped.
												if (getActivity() != null )
												{
										        	
												    Intent intent = new Intent(getActivity().getApplicationContext(), GuysActivity.class);    
												    intent.putExtra("gridType",GuysController.GRID_TYPE_TRAVEL);
												    intent.putExtra("freeTravelLoad",true);            	
												    getActivity().startActivity(intent);
												}
											}
										});
						AlertDialog alert = builder.create();

						alert.show();
						
					}
				});
				return true;
				
			}
			
			
		}
		
		
		return false;
	}
	
}
