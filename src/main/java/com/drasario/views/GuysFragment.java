/*
 * Shows a set of profiles in one of several modes chosen by the "gridType" argument: a column grid
 * for most modes, or a list for tracks, both backed by one GuysModel that a GuysController fills.
 * Each load asks the controller through its handleMessage with a LoadGuysOptionsModel. The
 * controller replies with Message codes to this fragment's handleMessage, which updates state at
 * once and posts view changes through mHandler. mGuysIsLoading is shared by the load methods,
 * those replies and onScroll, and it keeps paging to one request at a time. Unread-message and
 * track badge counts live in static fields and reach the toolbar only when the options menu is
 * rebuilt. Two broadcast receivers and resume checks feed those counts. onCreate must run before
 * onCreateView because the adapters built there read the model that onCreate creates.
 */
package com.drasario.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.adapters.GuysGridAdapter;
import com.drasario.adapters.GuysListAdapter;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.controllers.GuysController;
import com.drasario.models.Guy;
import com.drasario.models.GuysModel;
import com.drasario.models.LoadGuysOptionsModel;
import com.drasario.models.OnChangeListener;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.widgets.AppRater;

import java.io.File;

/**
 * onChange is empty, so model changes reach the views only through the controller's messages to
 * handleMessage. Only the grid's scroll callbacks drive paging.
 */
public class GuysFragment extends Fragment implements OnChangeListener<GuysModel>, Handler.Callback, AbsListView.OnScrollListener {
	
	/**
	 * Read by both adapters and by the controller. The item click handlers take the guy at the
	 * clicked adapter position from this model's list, so the adapters must present it in model
	 * order.
	 */
	private GuysModel 						mModel;
	private GuysController					mController;
	
	/**
	 * Only one of the grid and the list is visible at a time: the list for tracks, the grid
	 * otherwise. Each load method sets this again before it asks the controller.
	 */
	private GridView 						mGridView;
	private GuysGridAdapter					mGuysGridAdapter;
	private ListView                        mListView;
    private GuysListAdapter                 mGuysListAdapter;
	
	/**
	 * Its spinner is turned on by MESSAGE_LOAD_GUYS_STARTED and turned off by the done, error and
	 * location-not-found replies. A cache-done reply leaves it as it is.
	 */
	private SwipeRefreshLayout				mPullToRefreshLayout;
	
	private ButtonWithImageBoxCustom		mBtnUnableToLoad;
	private ButtonWithImageBoxCustom		mBtnWapoWeb;

	
	private LinearLayout 					mLlNoResults;
	private LinearLayout					mLlUnableToLoad;
	private RelativeLayout					mRlGuysGridParent;
	
	/**
	 * Created in onCreate on the main thread. Every view change triggered by a controller reply or
	 * a broadcast is posted through it, so that work runs on the thread that owns the views.
	 */
	private Handler 						mHandler;
	
	/**
	 * True from the moment a load is requested or reported started, and false again on the done,
	 * cache-done, error and location-not-found replies. onScroll reads it so that it never asks
	 * for another page while one is still outstanding.
	 */
	private Boolean							mGuysIsLoading = false;	
	private ActionBar						mActionBar;
	private FloatingActionsMenu             mFabMain;
	
	/**
	 * The number of grid columns. It starts as the resource integer, plus one in landscape, and
	 * onResume may replace it with the user's preference. The cell width is the screen width
	 * divided by it; for example, 1080 px over 3 columns gives 360 px.
	 */
	private int 							mNumberImagesPerRow;
	
	private int 							mGridType = 0; //0 = NEARBY 1= FAVS, 2 = BLOCKED, 3 = GLOBAL, TRACKS = 4, 5 = LIVE LOCATION
	/**
	 * When true, this fragment installs its own toolbar as the action bar and leaves the options
	 * menu empty.
	 */
	private boolean							mIsModal = false;

	private MenuInflater 					mMenuInflater = null;
	
	File 									mCacheDir = null;
	/**
	 * Passed with mCacheDir to the controller as the name it uses for the cached model.
	 */
	String 									mCacheFileName = "v1";

	/**
	 * Holds the shared banner view that onResume attaches. For paying subscribers, its height and
	 * the spacer's height below are set to zero instead.
	 */
	ViewGroup								mVgBannerAdHolder = null;
	ViewGroup								mVgFabSpacer = null;

	/**
	 * These counts are static, so they are shared by every instance and outlive any one of them.
	 * onCreateOptionsMenu copies them into the badges each time the menu is rebuilt.
	 */
	private static int mNotifCountMessages=0;
	private static int mNotifCountTracks=0;
		
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		// Without an attached activity there is no context to build the controller or register the
		// receivers with, so the method returns before any of that setup.
		if(getActivity() == null || getResources() == null) return;

        // Used by this fragment to post its own view work. The controller gets a separate Handler
        // whose callback is this fragment.
        mHandler = new Handler();
        
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        
        // The cache directory (in the app's private cache) is used only when external storage is
        // mounted. Otherwise mCacheDir stays null when it is passed to the controller.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	mCacheDir = new File(getActivity().getCacheDir(), "WapoSerialisation");
        	if(!mCacheDir.exists()) {
        		mCacheDir.mkdirs();
        	}
        }
		
		//Views Ready - Setup MVC Model & Controller  
		mModel                  = new GuysModel();
		// The model must exist before the controller, which receives it together with the cache
		// location. The controller is given the application context, not the activity.
		mController             = new GuysController(mModel,getActivity().getApplicationContext(), mCacheDir, mCacheFileName);
        // Handler(this) binds to the current thread's looper and routes the controller's outgoing
        // messages into handleMessage below. The two receivers registered next are unregistered in
        // onDestroy under the same attachment check.
        mController.addOutboxHandler(new Handler(this));
		
        //Setup Broadcast Receiver - track count received
        getActivity().registerReceiver(broadcastReceiverTracksCountReceived, new IntentFilter("com.drasario.trackscountreceived"));

        //Setup Broadcast Receiver - message received
        getActivity().registerReceiver(broadcastReceiverMessageReceived, new IntentFilter("com.drasario.messagereceived"));

	}

	
    /**
     * Unregisters the two receivers that onCreate registered, and only while an activity is still
     * attached.
     */
    @Override
    public void onDestroy() {
		if(getActivity() != null && getResources() != null) {
	    	getActivity().unregisterReceiver(broadcastReceiverTracksCountReceived);
	        getActivity().unregisterReceiver(broadcastReceiverMessageReceived);
		}

    	// super is called after unregistering, so the receivers are removed while getActivity can
    	// still return the host.
    	super.onDestroy();
    }
    
    
	/**
	 * Inflates the layout and reads the mode arguments. It then sizes and wires the grid, the
	 * list, the buttons and the FAB menu, and finally schedules the first load one second later in
	 * a way that depends on the grid type.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) { 
		// The view is inflated before the attachment check, so a detached fragment still returns a
		// view, though that view is left unwired.
		View                                            viewer = inflater.inflate(R.layout.fragment_guys, container, false);
		if(getActivity() == null || getResources() == null) return viewer;

		// When "gridType" is missing, getInt returns 0, which the field's note lists as nearby.
		Bundle 											bundle = getArguments();
		
		//Get launched options
		mGridType = bundle.getInt("gridType");      //0 = NEARBY 1= FAVS, 2 = BLOCKED, 3 = GLOBAL, 4 = TRACKS, 5 = LOCATION
		mIsModal = bundle.getBoolean("isModal", false); 

		//Is this fragment being displayed Modally?
		if(mIsModal == true) {
			
			// The toolbar is shown only in modal mode and is installed as the support action bar.
			// The cast assumes the host activity is an ActionBarActivity.
			Toolbar         toolbar = (Toolbar) viewer.findViewById(R.id.toolbar);
			toolbar.setVisibility(View.VISIBLE);
			
			if (toolbar != null) {
		        ((ActionBarActivity)getActivity()).setSupportActionBar(toolbar);

				
				//Set Title
		        mActionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
				
				//Add home button click
		        mActionBar.setHomeButtonEnabled(true);
		        // This shows the up arrow. onOptionsItemSelected reports android.R.id.home as
		        // handled but does nothing with it.
		        mActionBar.setDisplayHomeAsUpEnabled(true);
		        mActionBar.setDisplayUseLogoEnabled(false);
		        
		        //Title depending on models
				String title = "";
				// A grid type that matches none of these branches leaves the title empty. The grid
				// click handler below uses the same mapping for its "Title" extra.
				if(mGridType == GuysController.GRID_TYPE_TRACKS) title = getActivity().getString(R.string.tracks);
				else if(mGridType == GuysController.GRID_TYPE_GLOBAL) title = getActivity().getString(R.string.global);
				else if(mGridType == GuysController.GRID_TYPE_FAVOURITES) title = getActivity().getString(R.string.favourites);
				else if(mGridType == GuysController.GRID_TYPE_BLOCKED) title = getActivity().getString(R.string.blocked);
				else if(mGridType == GuysController.GRID_TYPE_NEAREST) title = getActivity().getString(R.string.nearest);
				else if(mGridType == GuysController.GRID_TYPE_TRAVEL) title = getActivity().getString(R.string.travel);

				mActionBar.setTitle(title);
				
			}
		}
		
        //Setup Pull To Refresh View
        mPullToRefreshLayout = (SwipeRefreshLayout) viewer.findViewById(R.id.ptr_layout);
        // Pull-to-refresh always reloads the first page with the no-cache load type, skipping any
        // cached model.
        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() 
            {
                doLoad(false, mGridType);
            }
        });
        
        //Calculate x images each in a row
        DisplayMetrics                  dm                                  = new DisplayMetrics();
        // These metrics measure the full display, not this fragment's own bounds. The cell width
        // below is derived from them.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Boolean                         isPortrait                          = true;

        mNumberImagesPerRow = getResources().getInteger(R.integer.PROFILES_IN_GRID_ROW);
        
        // The screen counts as landscape only when it is wider than tall, so a square display is
        // treated as portrait.
        if (dm.widthPixels > dm.heightPixels) isPortrait = false;
        
        if(isPortrait == false) {
	        // Landscape adds one column; for example, a resource value of 3 gives 4 columns.
	        mNumberImagesPerRow = mNumberImagesPerRow + 1;
        }
                
       
        int 							widthGridCellPxActual = 0;
		// Integer division drops any remainder. For example, 1920 px over 4 columns gives 480 px
		// per cell, and a width of 1921 px still gives 480 px.
		widthGridCellPxActual = dm.widthPixels/mNumberImagesPerRow;
        
        
        // The alternate build swaps in different texts for the empty state and the load-failure
        // state.
        if(WapoApplication.isWapaBuild(getActivity())) {
		    TextView                        tvNoResults = (TextView) viewer.findViewById(R.id.tv_no_results);
		    tvNoResults.setText(getActivity().getResources().getString(R.string.no_one_here_yet_brenda));
	   
			TextBoxCustom                   tbcCantLoad = (TextBoxCustom) viewer.findViewById(R.id.tbc_cant_load);
			tbcCantLoad.setTextBody(getActivity().getResources().getString(R.string.cant_load_profiles_brenda));
        }
	    
        // These three views are switched in sets by displayGridView, displayErrorLoadingView and
        // displayNoResultsView.
        mRlGuysGridParent                       = (RelativeLayout) viewer.findViewById(R.id.guys_grid_item_parent);
		mLlUnableToLoad                         = (LinearLayout) viewer.findViewById(R.id.edit_profile_unableToLoad);
		mLlNoResults                            = (LinearLayout) viewer.findViewById(R.id.edit_profile_noResults);
		mBtnUnableToLoad                        = (ButtonWithImageBoxCustom) viewer.findViewById(R.id.edit_profile_unableToLoad_button);
		mBtnWapoWeb                             = (ButtonWithImageBoxCustom) viewer.findViewById(R.id.edit_profile_visitWapoWeb_button);
        
		
        //Setup GV Guys
        mGuysGridAdapter                        = new GuysGridAdapter(viewer.getContext(), mModel, mGridType, widthGridCellPxActual);
        mGridView                               = (GridView) viewer.findViewById(R.id.gridview);
		mGridView.setNumColumns(mNumberImagesPerRow);
		// Only the grid gets this scroll listener, so the tracks list never triggers onScroll
		// paging. onScroll also acts only for the nearest grid type.
		mGridView.setOnScrollListener(this);
        mGridView.setAdapter(mGuysGridAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes the model's list directly, which works because the grid
                // adapter is built on this same model.
                Guy guy = mModel.getGuys().get(position);
                
		        // The activity is started from the application context, which on Android requires
		        // FLAG_ACTIVITY_NEW_TASK. The guy is passed as a Parcelable extra.
		        Intent                  intent = new Intent(getActivity().getApplicationContext(), ProfileMaterialActivity.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	  		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		     	intent.putExtra("Guy", (Parcelable) guy);
		     	String title = "";
				if(mGridType == GuysController.GRID_TYPE_TRACKS) title = getActivity().getString(R.string.tracks);
				else if(mGridType == GuysController.GRID_TYPE_GLOBAL) title = getActivity().getString(R.string.global);
				else if(mGridType == GuysController.GRID_TYPE_FAVOURITES) title = getActivity().getString(R.string.favourites);
				else if(mGridType == GuysController.GRID_TYPE_BLOCKED) title = getActivity().getString(R.string.blocked);
				else if(mGridType == GuysController.GRID_TYPE_NEAREST) title = getActivity().getString(R.string.nearest);
				else if(mGridType == GuysController.GRID_TYPE_TRAVEL) title = getActivity().getString(R.string.travel);

		     	// The title extra follows the same grid-type mapping as the modal toolbar title.
		     	// Unmatched types send an empty string.
		     	intent.putExtra("Title", title);

		     	getActivity().getApplicationContext().startActivity(intent);
            }
        });
        
        
        // The list adapter reuses the row_item_chats layout for each guy and reads the same model
        // as the grid.
        mGuysListAdapter                        = new GuysListAdapter(viewer.getContext(), R.layout.row_item_chats, mModel);
        mListView                               = (ListView) viewer.findViewById(R.id.listview);
        mListView.setAdapter(mGuysListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Guy 		guy = mModel.getGuys().get(position);
                
		        Intent                  intent = new Intent(getActivity().getApplicationContext(), ProfileMaterialActivity.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	  		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		     	intent.putExtra("Guy", (Parcelable) guy);
                
		     	// The list is only made visible for tracks, so its title is fixed to the tracks
		     	// string.
		     	String title = getActivity().getString(R.string.tracks);
		     	intent.putExtra("Title", title);
                
		     	getActivity().getApplicationContext().startActivity(intent);
            }
        });
        
		mBtnUnableToLoad.getButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				// The retry button on the failure layout runs the same first-page network load as
				// pull-to-refresh.
				doLoad(false, mGridType);
			}
		});
		
		mBtnWapoWeb.getButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
    		    // Hands the address to whichever app handles VIEW intents for it.
    		    Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "http://www.twitter.com/example_app" ) );
    		    startActivity( browse );
			}
		});
		
		

		//Setup FAB menu
		viewer.findViewById(R.id.fab_favourites).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each FAB action first collapses the menu and then opens a new GuysActivity for
				// the chosen grid type. mFabMain is assigned later in this method, but before any
				// click can arrive.
				mFabMain.toggle();
				Intent                  		intent = new Intent(getActivity().getApplicationContext(), GuysActivity.class);
			     intent.putExtra("gridType", GuysController.GRID_TYPE_FAVOURITES);
			     getActivity().startActivity(intent);

			}
		});
		
		viewer.findViewById(R.id.fab_blocked).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFabMain.toggle();
				Intent                  		intent = new Intent(getActivity().getApplicationContext(), GuysActivity.class);
			     intent.putExtra("gridType", GuysController.GRID_TYPE_BLOCKED);
			     getActivity().startActivity(intent);

			}
		});
		
		viewer.findViewById(R.id.fab_global).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFabMain.toggle();
				Intent                  		intent = new Intent(getActivity().getApplicationContext(), GuysActivity.class);
			     intent.putExtra("gridType", GuysController.GRID_TYPE_GLOBAL);
			     getActivity().startActivity(intent);

			}
		});
		

		viewer.findViewById(R.id.fab_travel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFabMain.toggle();
				Intent                  		intent = new Intent(getActivity().getApplicationContext(), GuysActivity.class);
			     intent.putExtra("gridType", GuysController.GRID_TYPE_TRAVEL);
			     // This passes freeTravelLoad false, whereas the location-not-found dialog in
			     // handleMessage passes true for the same travel grid.
			     intent.putExtra("freeTravelLoad", false);
			     getActivity().startActivity(intent);

			}
		});
		
		viewer.findViewById(R.id.fab_filter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFabMain.toggle();
			     // This opens the same FilterActivity as the filter item in the options menu.
			     Intent intentFilter = new Intent(getActivity(), FilterActivity.class);
			     getActivity().startActivity(intentFilter);


			}
		});
		
		//Show fab only if nearby
		mFabMain = (FloatingActionsMenu) viewer.findViewById(R.id.fab_main);
		// The FAB menu is offered only in the nearest grid; every other type hides it entirely.
		if(mGridType == GuysController.GRID_TYPE_NEAREST) {
			mFabMain.setVisibility(View.VISIBLE);
		} else {
			mFabMain.setVisibility(View.GONE);
		}
		
		
		//Ad Container
		mVgBannerAdHolder = (ViewGroup) viewer.findViewById(R.id.adviewholder);
		// The spacer's height is zeroed together with the banner holder for paying subscribers in
		// onResume.
		mVgFabSpacer = (ViewGroup) viewer.findViewById(R.id.fab_spacer);

		//Load data after a delay
		
		Handler handler = new Handler();
		// The first load runs after a 1000 ms delay on a new handler bound to the main thread. It
		// reads mGridType when it runs, not when it was posted.
		handler.postDelayed(new Runnable() {
		  public void run() {
			  	// Tracks and travel always fetch from the network. Global, favourites and blocked
			  	// show the cached model and then load (CACHE_THEN_LOAD). Nearest uses
			  	// CACHE_OR_LOAD.
			  	if(mGridType == GuysController.GRID_TYPE_TRACKS) {//TRACKS
			  		 doLoad(false, mGridType);
			  	} else if(mGridType == GuysController.GRID_TYPE_GLOBAL) { //GLOBAL
				    unarchiveModelThenDoLoad();
			  	} else if(mGridType == GuysController.GRID_TYPE_FAVOURITES) { //FAVS
			  		unarchiveModelThenDoLoad();
			  	} else if(mGridType == GuysController.GRID_TYPE_BLOCKED) { //BLOCKED
			  		unarchiveModelThenDoLoad();
			  	} else if(mGridType == GuysController.GRID_TYPE_NEAREST) { //NEARBY
			  		unarchiveModelOrDoLoad();
			  	} else if(mGridType == GuysController.GRID_TYPE_TRAVEL && getActivity() != null) { //LIVELOCATION
				    //Obtain location description to show in title
				    String locationDescriptionTruncated = PrimitiveDataStorage.getString(getActivity().getApplicationContext(), "kSelectedLocationDescription");
				    // A description longer than 16 characters keeps its first 15 followed by "..".
				    // For example, 20 characters become 17, and exactly 16 characters are kept
				    // whole.
				    if(locationDescriptionTruncated.length() > 16) {
				    	locationDescriptionTruncated = locationDescriptionTruncated.substring(0,15) + "..";
				    }
				    
					//Update title & load guys -> set title first so user knows what is being loaded
					if(getActivity() != null) {
						// The title goes to the action bar that was installed from the modal
						// toolbar above. Setting it before the load lets the location show while
						// profiles are still arriving.
						mActionBar.setTitle(locationDescriptionTruncated);
					}
				    doLoad(false, mGridType);
					
	                
			  	}
		  }
		}, 1000);
		
		return viewer;
	}
	
	/**
	 * For request code 0 with RESULT_OK and didSelectLocation true, this switches mGridType to
	 * travel without reloading. The next refresh, retry or menu reload then requests the travel
	 * grid.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(getActivity() == null || getResources() == null) return;

		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				
				Bundle extras = data.getExtras();
				if(extras != null) {
					if(extras.getBoolean("didSelectLocation", false) == true) {
						//Change from nearby to LiveLocation
						mGridType = GuysController.GRID_TYPE_TRAVEL; 

						String locationDescriptionTruncated = PrimitiveDataStorage.getString(getActivity().getApplicationContext(), "kSelectedLocationDescription");
					    // A description longer than 5 characters keeps its first 4 followed by
					    // "..". For example, 10 characters become 6.
					    if(locationDescriptionTruncated.length() > 5) {
					    	locationDescriptionTruncated = locationDescriptionTruncated.substring(0,4) + "..";
					    }

					}
				}
			}
		} 
		
		
	}


	@Override
	public void onResume() 
	{
		super.onResume();
		Log.e("Wapo","******* SPLASH - GUYS FRAG ON RESUME CALLED");
		
	    //If this is a premium user then kill the ad to free up real estate
		if(getActivity() == null || getResources() == null) return;

		// Ads are shown unless the user is subscribed with a premium type other than "free"
		// (compared ignoring case). This means a free premium user still sees the banner.
		if(!WapoApplication.isUserSubscribed(getActivity()) || PrimitiveDataStorage.getString(getActivity().getApplicationContext(), "kPremiumType").equalsIgnoreCase("free")) { //MOPUB
			//User is not subscribed or has free premium - show the shared MoPub banner if it exists
			if(WapoApplication.getMoPubViewSingleton() != null) {
				//Detach the banner from any previous parent before adding it here
				WapoApplication.removeMoPubViewSingletonFromParent();
				// A view can have only one parent, and addView throws IllegalStateException for a
				// child that already has one. That is why the shared banner is first detached from
				// wherever it was last shown.
				mVgBannerAdHolder.addView(WapoApplication.getMoPubViewSingleton());
				mVgBannerAdHolder.setVisibility(View.VISIBLE);
			}
		} else { //Paid subscriber - collapse the ad space
			// Zero heights collapse both the ad area and the FAB spacer beneath it.
			mVgBannerAdHolder.getLayoutParams().height = 0;	
			mVgFabSpacer.getLayoutParams().height = 0;	
		}
		
		//Did preferences change - reload data if so..
		if(WapoApplication.gPreferenceChanged == true) {
			// The global flag is cleared before reloading, so when several instances resume, only
			// the first one to see it reloads.
			WapoApplication.gPreferenceChanged = false;
			Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.settings_changed_reloading), Toast.LENGTH_LONG);
			toast.show();
	        doLoad(false, mGridType);
		}
		
		//Did preferences change on images per row - resize images - 
		if(WapoApplication.gPreferenceChangedImageSize == true) {
			WapoApplication.gPreferenceChangedImageSize = false;
    		// The preference is stored as a string; an empty value means no choice has been made
    		// and the grid is left unchanged.
    		String imagesPerRow = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("listpreference_images_in_row", "");
    		if(imagesPerRow.length() > 0) {
    			try { 
    				// For example, "4" on a 1080 px display gives 270 px cells. Unlike
    				// onCreateView, no extra landscape column is added here. The grid is only
    				// touched when the column count actually differs.
    				mNumberImagesPerRow = Integer.valueOf(imagesPerRow);
    				//Calculate desired image width
    		        DisplayMetrics               dm                                  = new DisplayMetrics();
    		        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
    				int widthGridCellPxActual = 0;
    				widthGridCellPxActual = dm.widthPixels/mNumberImagesPerRow;
    				
    				//If number of images per row has actually changed - update the grid view
    				if(mGridView.getNumColumns() != mNumberImagesPerRow) {
    					//Update image width in the adapter image width
    					mGuysGridAdapter.setImageWidth(widthGridCellPxActual);
    					//Set number of columns in the grid
    					mGridView.setNumColumns(mNumberImagesPerRow);
    				}

    			} catch (NumberFormatException e) {
    				//Setting could not be parsed as a number
    				Log.e(WapoApplication.getTag(), "Error converting number of images per row setting into a number");
    			}
    		}
		}
		
		//Check if user replied from profile screen
		if(WapoApplication.gDirtyGuyFromProfileFragment != null) {
			//Update this profile/guy if being displayed
			Guy    profileThisUserReplied = WapoApplication.gDirtyGuyFromProfileFragment.clone();
			// A clone of the guy last changed on the profile screen is sent to the controller.
			// handleMessage redraws whichever adapter is showing when
			// MESSAGE_UPDATE_GUY_IN_MODEL_DONE arrives.
			mController.handleMessage(GuysController.MESSAGE_UPDATE_GUY_IN_MODEL, profileThisUserReplied);
		}

		//Update badge counts
		setNotifCountTracks(WapoApplication.gTrackCount);
		mController.handleMessage(GuysController.MESSAGE_UPDATE_MESSAGE_BADGE);
	} 

	
	/**
	 * This does the same view setup as doLoad, but sends MESSAGE_LOAD_GUYS_FROM_CACHE with the
	 * cache-then-load type. It always requests a first page of the current mGridType.
	 */
	public void unarchiveModelThenDoLoad() {
		mGuysIsLoading = true;

		if(mGridType == GuysController.GRID_TYPE_TRACKS) {
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else {
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}

		displayGridView();

		
		//Ask the controller to load guys
        LoadGuysOptionsModel        loadingOptions          = new LoadGuysOptionsModel();
       	loadingOptions.loadMore = false;
       	loadingOptions.gridType = mGridType;
       	loadingOptions.loadType = GuysController.LOAD_TYPE_CACHE_THEN_LOAD;
       	mController.handleMessage(GuysController.MESSAGE_LOAD_GUYS_FROM_CACHE, loadingOptions);
	}
	
	/**
	 * This differs from unarchiveModelThenDoLoad only in its load type, CACHE_OR_LOAD, which is
	 * used for the nearest grid.
	 */
	public void unarchiveModelOrDoLoad() {
		mGuysIsLoading = true;

		if(mGridType == GuysController.GRID_TYPE_TRACKS) {
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else {
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}

		displayGridView();

		
		//Ask the controller to load guys
        LoadGuysOptionsModel        loadingOptions          = new LoadGuysOptionsModel();
       	loadingOptions.loadMore = false;
       	loadingOptions.gridType = mGridType;
       	loadingOptions.loadType = GuysController.LOAD_TYPE_CACHE_OR_LOAD;
       	mController.handleMessage(GuysController.MESSAGE_LOAD_GUYS_FROM_CACHE, loadingOptions);
	}

	/**
	 * Grid or list visibility follows the field mGridType, while the request uses the gridType
	 * parameter. Every caller in this class passes mGridType, so the two agree.
	 */
	public void doLoad(boolean loadMore, int gridType) {
		mGuysIsLoading = true;

		if(mGridType == GuysController.GRID_TYPE_TRACKS) {
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else {
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
		
		// Hides any earlier failure or empty layout before the new request, so a retry starts from
		// the normal grid display.
		displayGridView();
		
		//Ask the controller to load guys
        LoadGuysOptionsModel        loadingOptions          = new LoadGuysOptionsModel();
       	loadingOptions.loadMore = loadMore;
       	loadingOptions.gridType = gridType;
       	loadingOptions.loadType = GuysController.LOAD_TYPE_NO_CACHE_ONLY_LOAD;
       	mController.handleMessage(GuysController.MESSAGE_LOAD_GUYS, loadingOptions);
	}

	/**
	 * Display error loading view
	 */
	public void displayErrorLoadingView() {
		// The failure layout replaces the grid parent, so the retry button is the only way back
		// apart from the options menu.
		mRlGuysGridParent.setVisibility(View.GONE);
		mLlUnableToLoad.setVisibility(View.VISIBLE);
		mLlNoResults.setVisibility(View.GONE);
		
	}
	
	/**
	 * Display the no results view
	 */
	public void displayNoResultsView() {
		// Keeps the grid parent shown and the no-results layout hidden. The empty state is
		// reported only by a centred toast whose text depends on the grid type, and blocked also
		// depends on the build.
		mRlGuysGridParent.setVisibility(View.VISIBLE);
		mLlUnableToLoad.setVisibility(View.GONE);
		mLlNoResults.setVisibility(View.GONE);
		
		if(mGridType == GuysController.GRID_TYPE_BLOCKED) { //IF no results on my blocked screen - show toast only
			if(WapoApplication.isWapaBuild(getActivity())) {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_blocked_guys_brenda), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_blocked_guys), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else if(mGridType == GuysController.GRID_TYPE_FAVOURITES) { //IF no results on my favs then toast
			Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_favourites_yet), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if(mGridType == GuysController.GRID_TYPE_TRACKS) { //IF no results on my tracks then toast
			Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_tracks_yet), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_results), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
			
	}
	
	/**
	 * Asserts that the grid view is displayed and the other error views are not
	 */
	public void displayGridView() {
		// Called by each load method before its request, so that a previous failure or empty
		// display is cleared.
		mRlGuysGridParent.setVisibility(View.VISIBLE);
		mLlUnableToLoad.setVisibility(View.GONE);
		mLlNoResults.setVisibility(View.GONE);
		
	}

	
	/**
	 * Sets up menus
	 */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
		if(getActivity() == null || getResources() == null) return;

      // The menu is cleared first so that rebuilding it after invalidateOptionsMenu does not keep
      // earlier items. In modal mode the menu therefore stays empty.
      menu.clear();
      
      //If not modal then show overflow menu (if modal theres no place to go so dont show)
      if(mIsModal == false) {
      
	      mMenuInflater = inflater;
	      mMenuInflater.inflate(R.menu.guys_fragment, menu);
	      
	      //IF FAVS REMOVE FILTER ETC
	      if(mGridType != GuysController.GRID_TYPE_NEAREST && mGridType != GuysController.GRID_TYPE_TRAVEL) { //show filter for nearby and live location
	    	  // The filter item is removed for every grid type other than nearest and travel.
	    	  // removeItem takes the item id, which findItem returns here.
	    	  int position = menu.findItem(R.id.menu_filter).getItemId();
				menu.removeItem(position);
	      }
	        
	      
	      //MESSAGING
	      RelativeLayout         mRlMessagesBadge = (RelativeLayout) menu.findItem(R.id.menu_messages_badge).getActionView();
	      // Each badge action view from the menu XML contains a count TextView and a Button that
	      // handles the tap. Both badges are looked up by the same child ids.
	      TextView               mTvMessagesBadge = (TextView) mRlMessagesBadge.findViewById(R.id.actionbar_notifcation_textview);
	      Button                 mBtnMessagesBadge = (Button) mRlMessagesBadge.findViewById(R.id.actionbar_notifcation_button);
	      
	      // A count of zero or less clears and hides the badge text rather than showing 0.
	      if(mNotifCountMessages > 0) {
	    	  mTvMessagesBadge.setText(String.valueOf(mNotifCountMessages));
	    	  mTvMessagesBadge.setVisibility(View.VISIBLE);
	      } else {
	    	  mTvMessagesBadge.setText("");
	    	  mTvMessagesBadge.setVisibility(View.GONE);
	      }
	      
	      mBtnMessagesBadge.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		            //Show chats activity
		            Intent                  intent = new Intent(getActivity().getApplicationContext(), ChatsActivity.class);
		            getActivity().startActivity(intent);
		        }
		    });
	      

	      
	      //TRACKS
	      RelativeLayout         mRlTracksBadge = (RelativeLayout) menu.findItem(R.id.menu_tracks_badge).getActionView();
	      TextView               mTvTracksBadge = (TextView) mRlTracksBadge.findViewById(R.id.actionbar_notifcation_textview);
	      Button                 mBtnTracksBadge = (Button) mRlTracksBadge.findViewById(R.id.actionbar_notifcation_button);      
	      
		     // The track badge follows the same rule as the message badge, reading the static
		     // track count.
		     if(mNotifCountTracks > 0) {
		    	 mTvTracksBadge.setText(String.valueOf(mNotifCountTracks));
		    	 mTvTracksBadge.setVisibility(View.VISIBLE);
		     } else {
		    	 mTvTracksBadge.setText("");
		    	 mTvTracksBadge.setVisibility(View.GONE);
		     }
	      
	        mBtnTracksBadge.setOnClickListener(new View.OnClickListener() {
	 	        public void onClick(View v) {
			        // Tracks are restricted: a user who is neither subscribed nor covered by free
			        // premium features is sent to the restricted-feature screen instead.
			        if(!WapoApplication.isUserSubscribed(getActivity()) && !WapoApplication.arePremiumFeaturesFree(getActivity().getApplicationContext())) {
			        	//Show In App billing as this is a restricted feature
			            Intent                  		intentRestritedFeature = new Intent(getActivity().getApplicationContext(), RestrictedFeatureActivity.class);
			        	getActivity().startActivity(intentRestritedFeature);
			        } else {
			            //Show tracks activity
			            Intent                  intentTracks = new Intent(getActivity().getApplicationContext(), TracksActivity.class);
			        	getActivity().startActivity(intentTracks);  	
			        }
		        }
		    });
		     
	     
      }

    }
    
    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again, which is the only place the
     * stored count reaches the badge.
     */
    private void setNotifCountMessages(int count){
    	mNotifCountMessages =  count;
	      //If fragment is not attached to a parent activity skip this line - can happen as the user navigates between screens
    	if(getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    private void setNotifCountTracks(int count){
    	mNotifCountTracks =  count;
	      //If fragment is not attached to a parent activity skip this line - can happen as the user navigates between screens
    	if(getActivity() != null) getActivity().invalidateOptionsMenu();
	      
	    	
    }


    /**
     * Menu Item clicked - return true if menu action was applied
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false while detached, so the selection is left unhandled by this fragment.
		if(getActivity() == null || getResources() == null) return false;

		boolean isMenuConsumed = false;
		int itemId = item.getItemId();
		
		// Home is reported as handled here, but nothing is done with it in this fragment.
		if (itemId  == android.R.id.home)
		{
			//Fragment - Modal - back button of the toolbar
		    isMenuConsumed = true;
		} else if (itemId == R.id.menu_upgrade) {
			Intent                  intent = new Intent(getActivity().getApplicationContext(), SubscriptionsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	  		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    // The activity is started from the application context, which requires the NEW_TASK
		    // flag.
		    getActivity().getApplicationContext().startActivity(intent);
		    isMenuConsumed = true;
		} else if (itemId == R.id.menu_refresh) {
			//Reload the current grid
			doLoad(false, mGridType);
		    isMenuConsumed = true;
		} else if (itemId == R.id.menu_filter) {
		     Intent intentFilter = new Intent(getActivity(), FilterActivity.class);
		     getActivity().startActivity(intentFilter);
		    isMenuConsumed = true;
		} else {
			// Items not matched here, including the badge items whose taps go to their own
			// buttons, fall back to the default handling.
			isMenuConsumed = super.onOptionsItemSelected(item);
		}
		
		return isMenuConsumed;
	}

    
	/**
	 * Receives the controller's replies on the looper of the Handler created in onCreate. It
	 * changes mGuysIsLoading at once and posts view work to mHandler. Unknown codes return false,
	 * so the Handler falls back to its own handleMessage.
	 */
	@Override
	public boolean handleMessage(Message activityHandlerMsg) {
		switch (activityHandlerMsg.what) {
		// The location lookup failed, so the spinner and dimming are reset and the user is offered
		// the travel grid instead.
		case GuysController.MESSAGE_LOAD_GUYS_LOCATION_NOT_FOUND:{ //Problem getting current location
			mGuysIsLoading = false;

			mHandler.post(new Runnable() {
				public void run() {
					if(getActivity() == null || getResources() == null) return;

			   		mPullToRefreshLayout.setRefreshing(false);
		            mGridView.setAlpha(1);
		            mListView.setAlpha(1);
		            
				    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					builder.setMessage(getString(R.string.alert_cantfindlocation_entertravelmode))
				           .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				                   // The dialog is dismissed first. The new GuysActivity then
				                   // opens in travel mode with freeTravelLoad true, and only if
				                   // the fragment is still attached.
				                   dialog.cancel();
						     	  
						     	  //Start Guys View in travel mode
						     	    if(getActivity() != null) {
								        Intent                  		intent = new Intent(getActivity().getApplicationContext(), GuysActivity.class);
								        intent.putExtra("gridType", GuysController.GRID_TYPE_TRAVEL);
								        intent.putExtra("freeTravelLoad", true);
								        getActivity().startActivity(intent);
						     	    }
				               }
				           });
				    
				    AlertDialog alert = builder.create();
				    alert.show();
				}
			});
		}break;
		case GuysController.MESSAGE_LOAD_GUYS_FROM_CACHE_DONE: { //Finished Unarchiving Guys

			// For this code the controller sends the options of the finished unarchive, whose grid
			// type picks the adapter update. A load that follows sets the flag again with 12.
			final LoadGuysOptionsModel loadGuysFromCacheDoneLoadingOptions = (LoadGuysOptionsModel) activityHandlerMsg.obj;
			mGuysIsLoading = false;

			mHandler.post(new Runnable() {
				public void run() {
					// The adapter is chosen by this fragment's own grid type, while the grid
					// adapter receives the grid type carried by the finished request.
					if(mGridType == GuysController.GRID_TYPE_TRACKS) {
						mGuysListAdapter.updateModel();
					} else {
						 mGuysGridAdapter.updateModel(loadGuysFromCacheDoneLoadingOptions.gridType); 
					}
				}
			});
		}break;

		
		case GuysController.MESSAGE_LOAD_GUYS_DONE: { //Load guys complete

			final LoadGuysOptionsModel loadingOptions = (LoadGuysOptionsModel) activityHandlerMsg.obj;
			mGuysIsLoading = false;
	        
			mHandler.post(new Runnable() {
				public void run() {
					if(getActivity() == null || getResources() == null) return;

					// Only a first-page result resets the spinner and opacity and scrolls both
					// views to the top. A load-more result leaves the scroll position where the
					// user is.
					if(loadingOptions.loadMore == false) {
				   		mPullToRefreshLayout.setRefreshing(false);
			            mGridView.setAlpha(1);
			            mListView.setAlpha(1);
			            mGridView.smoothScrollToPosition(0);
			            mListView.smoothScrollToPosition(0);

					}
					
					if(mGridType == GuysController.GRID_TYPE_TRACKS) {
				 		mGuysListAdapter.updateModel();
					} else {
					    mGuysGridAdapter.updateModel(loadingOptions.gridType);
					}
				    
					// An empty or null model after any load, including a load-more, triggers the
					// no-results toast.
					if(mModel.getGuys() == null || mModel.getGuys().size() == 0) displayNoResultsView();
					
					if(loadingOptions.loadMore == false) {
						// Maps the grid type to an analytics label. For example, nearest gives the
						// item id "aGuysViewNearest" and the name "GuysViewNearest", and unmatched
						// types use "Unknown".
						String gridTypeFriendlyString = "Unknown";
						if(loadingOptions.gridType == GuysController.GRID_TYPE_NEAREST) gridTypeFriendlyString = "Nearest";
						if(loadingOptions.gridType == GuysController.GRID_TYPE_FAVOURITES) gridTypeFriendlyString = "Favs";
						if(loadingOptions.gridType == GuysController.GRID_TYPE_BLOCKED) gridTypeFriendlyString = "Blocks";
						if(loadingOptions.gridType == GuysController.GRID_TYPE_GLOBAL) gridTypeFriendlyString = "Global";
						if(loadingOptions.gridType == GuysController.GRID_TYPE_TRACKS) gridTypeFriendlyString = "Tracks";
						if(loadingOptions.gridType == GuysController.GRID_TYPE_TRAVEL) gridTypeFriendlyString = "Travel";
						
						Bundle params = new Bundle();
						params.putString(FirebaseAnalytics.Param.ITEM_ID, "aGuysView"+gridTypeFriendlyString);
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "GuysView"+gridTypeFriendlyString);
						params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
						// The view event and the rating prompt fire on every first-page load, not
						// on load-more pages.
						WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

						//Prompt for app rating
						if(getActivity() != null) AppRater.app_launched(getActivity());
					}
					
				}
			});
		}
		break;
		
		case GuysController.MESSAGE_LOAD_GUYS_ERROR: { //Unable to load guys

			final LoadGuysOptionsModel loadingOptionsError = (LoadGuysOptionsModel) activityHandlerMsg.obj;

			mGuysIsLoading = false;
			mHandler.post(new Runnable() {
				public void run() {
					if(getActivity() == null || getResources() == null) return;

			   		mPullToRefreshLayout.setRefreshing(false);
		            mGridView.setAlpha(1);
		            mListView.setAlpha(1);

		            // A failed first page replaces the grid with the failure layout. A failed
		            // load-more keeps the current results on screen and shows a toast instead.
		            if(loadingOptionsError.loadMore == false) {
			            displayErrorLoadingView();
		            } else {
		            	//Load More Failed - Toast it
		    		    if(WapoApplication.isWapaBuild(getActivity())) {
		    		    	Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.cant_load_more_guys_brenda), Toast.LENGTH_LONG);
		    		    	toast.setGravity(Gravity.CENTER, 0, 0);
		    		    	toast.show();
		    		    } else {
		    		    	Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.cant_load_more_guys), Toast.LENGTH_LONG);
		    		    	toast.setGravity(Gravity.CENTER, 0, 0);
		    		    	toast.show();
		    		    }
		            }
				}
			});
		}
		break;
		
		// Returns true without any visible change; the posted runnable only checks attachment.
		case GuysController.MESSAGE_LOAD_GUYS_LOCATION_FOUND: {
			
			mHandler.post(new Runnable() {
				public void run() {
					if(getActivity() == null || getResources() == null) return;
				}
			});
		}
		break;
        
		// The model was changed in place, so whichever adapter is showing is told to redraw, using
		// mGridType for the grid.
		case GuysController.MESSAGE_UPDATE_GUY_IN_MODEL_DONE: { //Guy reload complete
			mHandler.post(new Runnable() {
				public void run() {
					if(getActivity() == null || getResources() == null) return;
		             if(mGridType == GuysController.GRID_TYPE_TRACKS) {
		   			  mGuysListAdapter.updateModel();
					} else {
					   mGuysGridAdapter.updateModel(mGridType);
					}
				}
			});
		}
		break;

		case GuysController.MESSAGE_UPDATE_MESSAGE_BADGE_DONE: { //Badge Count has changed
			
			mHandler.post(new Runnable() {
				public void run() {
					// The count comes from the global value, not from the message, and
					// setNotifCountMessages then rebuilds the menu.
					setNotifCountMessages(WapoApplication.gMessageUnreadCount);
				}
			});
		}
		break;

		// Dims both views to 20% opacity and shows the spinner. The done, error and
		// location-not-found replies restore full opacity.
		case GuysController.MESSAGE_LOAD_GUYS_STARTED: { //Load is started
			mGuysIsLoading = true;
			mHandler.post(new Runnable() {
				public void run() {
					if(getActivity() == null || getResources() == null) return;
		            mGridView.setAlpha((float) 0.2);
		            mListView.setAlpha((float) 0.2);

					mPullToRefreshLayout.setRefreshing(true);
				}
			});
		}
		break;


		default: {
			// Only this branch returns false; every listed code falls through to return true after
			// its break.
			return false;
		}
		}
		return true;
	}

	@Override
	public void onChange(GuysModel model) {
	}


	/**
	 * Requests the next page when the visible items come within 20 of the end. For example, with
	 * first 40, visible 12 and total 60, lastInScreen is 52, which is greater than 40. It loads
	 * only when no load is running and the model reports more available. With 20 items or fewer,
	 * any visible item counts as the bottom.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		//Load More Guys
		if(mGridType == GuysController.GRID_TYPE_NEAREST) {
			//This event allows the user/gui to initiate a lazy load operation based on the scroll position
			if(totalItemCount > 0 && visibleItemCount > 0 && (mModel.getGuys() != null && mModel.getGuys().size() > 0)) {
				int lastInScreen = firstVisibleItem + visibleItemCount;
				Boolean isAtBottom = (lastInScreen > (totalItemCount-20));
				if(isAtBottom && !mGuysIsLoading && mModel.getAreMoreGuysAvailable()) {
					doLoad(true, mGridType);
				}
			}
		}
	}


	/**
	 * Scroll state is not used; onScroll alone decides when to load more.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	
	/**
	 * The broadcast's extras are ignored; the count is read from WapoApplication.gTrackCount on
	 * mHandler after the attachment check.
	 */
	private BroadcastReceiver broadcastReceiverTracksCountReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        	mHandler.post(new Runnable() {
				public void run() {
					if(getActivity() == null || getResources() == null) return;
					//Update Tracks Notification Count in Actionbar
					setNotifCountTracks(WapoApplication.gTrackCount);
				}
			});
        }
	};
    
	
	/**
	 * Asks the controller to recount unread messages. Its MESSAGE_UPDATE_MESSAGE_BADGE_DONE reply
	 * is what updates the badge in handleMessage.
	 */
	private BroadcastReceiver broadcastReceiverMessageReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        	mHandler.post(new Runnable() {
				public void run() {
					if(getActivity() == null || getResources() == null) return;
					
					//Refresh unread message count
					mController.handleMessage(GuysController.MESSAGE_UPDATE_MESSAGE_BADGE);
				}
			});
        }
	};

}
