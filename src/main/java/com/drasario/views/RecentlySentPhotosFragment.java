/*
 * Shows a grid of recently sent photos and hands one or several of them back to the calling
 * activity as its result. onCreate builds the model and controller and registers this fragment as
 * the controller's Handler.Callback, and onCreateView sizes the grid and starts the first load.
 * The controller's done and error messages are posted to mHandler, where they stop the refresh
 * spinner and refresh the adapter. A tap returns one photo at once; a long press starts an action
 * mode where taps toggle selection and the send item returns every selected photo, and ending the
 * mode clears the selection and restores the tap. Results are an ArrayList under
 * "recentlySentImages" of adapter items with ".jpg" appended.
 */
package com.drasario.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.adapters.RecentlySentPhotosGridAdapter;
import com.drasario.controllers.RecentlySentPhotosController;
import com.drasario.models.OnChangeListener;
import com.drasario.models.RecentlySentPhotosModel;

import java.util.ArrayList;

/**
 * onChange from OnChangeListener does nothing, so the grid is refreshed only through the
 * Handler.Callback messages.
 */
public class RecentlySentPhotosFragment extends Fragment implements OnChangeListener<RecentlySentPhotosModel>, Handler.Callback
{
	private RecentlySentPhotosModel mModel;
	private RecentlySentPhotosController mController;
	private RecentlySentPhotosGridAdapter mRecentlySentPhotosAdapter;
	private GridView mGridView;
	private SwipeRefreshLayout mPullToRefreshLayout;
	private ActionBar mActionBar;
	private ActionMode mActionMode;
	// The plain tap that returns one photo, put back when the action mode ends
	private AdapterView.OnItemClickListener mPickListener;
	/**
	 * Grid column count, worked out from the screen width in onCreateView and kept between 2 and
	 * 4.
	 */
	private int mNumberImagesPerRow;

	// Handler on main queue
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// With no activity or resources yet, the handler, model and controller are not created.
		if (getActivity() == null || getResources() == null)
		{
			return;
		}

		// Make handler from main thread
		mHandler = new Handler();

		// Make the model
		mModel = new RecentlySentPhotosModel();

		// Make the controller
		mController = new RecentlySentPhotosController(mModel, getActivity().getApplicationContext());
		// Handler(Callback) binds to the calling thread's looper and routes the controller's
		// replies into handleMessage below.
		mController.addOutboxHandler(new Handler(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View viewer = inflater.inflate(R.layout.fragment_recently_sent_photos, container, false);

		// The analytics view event is logged every time the view is built, before the activity
		// check.
		Bundle bundle = new Bundle();
		bundle.putString("item_id", "aRecentPhotosView");
		bundle.putString("item_name", "RecentPhotosView");
		bundle.putString("item_category", "View");
		WapoApplication.gFirebaseAnalytics.logEvent("view_item", bundle);

		if (getActivity() == null || getResources() == null)
		{
			return viewer;
		}

		Toolbar toolbar =  (Toolbar)viewer.findViewById(R.id.toolbar);
		// Only when the layout has a toolbar does it become the support action bar, with up
		// navigation and the recent photos title.
		if (toolbar != null)
		{
			((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
			mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setTitle(getActivity().getResources().getString(R.string.recent_photos));
			mActionBar.setDisplayUseLogoEnabled(false);
		}

		mPullToRefreshLayout = (SwipeRefreshLayout) viewer.findViewById(R.id.ptr_layout);
		// A swipe sends the same load request again, and the spinner is cleared when handleMessage
		// gets done or error.
		mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			public void onRefresh()
			{
				// Request the server data again
				mController.handleMessage(RecentlySentPhotosController.MESSAGE_LOAD_RECENT_PHOTOS, null);
			}
		});

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Create the adapter of fixed size

		int widthDp = (int) (dm.widthPixels / (dm.densityDpi / 160.0));
		int widthGridCellDpIdeal = 107;
		// The width is converted to dp (pixels divided by dpi/160) and split into cells of about
		// 107 dp; for example 1080 px at 480 dpi is 360 dp, 360/107 is about 3.36, which rounds to
		// 3 columns.
		float numberImagesPerRowUnrounded = (float) widthDp / widthGridCellDpIdeal;
		mNumberImagesPerRow = Math.round(numberImagesPerRowUnrounded);
		// The rounded count is clamped, so narrow screens still get 2 columns and wide ones at
		// most 4.
		if (mNumberImagesPerRow < 2)
		{
			mNumberImagesPerRow = 2;
		}
		if (mNumberImagesPerRow > 4)
		{
			mNumberImagesPerRow = 4;
		}

		// Cell width in real pixels, dropping the remainder of the integer division; 1080 px over
		// 3 columns gives 360 px cells.
		int widthGridCellPxActual = dm.widthPixels / mNumberImagesPerRow;
		mRecentlySentPhotosAdapter = new RecentlySentPhotosGridAdapter(viewer.getContext(), mModel,
				widthGridCellPxActual);
		mGridView = (GridView) viewer.findViewById(R.id.gridview);
		mGridView.setNumColumns(mNumberImagesPerRow);
		mGridView.setAdapter(mRecentlySentPhotosAdapter);
		// The grid stays dimmed until a load finishes, and both the done and the error paths set
		// it back to full alpha.
		mGridView.setAlpha(0.2f);

		// The spinner is switched on by code because this first load does not come from a swipe.
		mPullToRefreshLayout.setRefreshing(true);

		mController.handleMessage(RecentlySentPhotosController.MESSAGE_LOAD_RECENT_PHOTOS, null);

		return viewer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (getActivity() == null || getResources() == null)
		{
			return;
		}

		// The pick listener is kept in a field so onDestroyActionMode can put it back after
		// multi-select.
		mGridView.setOnItemClickListener(mPickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ArrayList<String> filenames = new ArrayList<>();
				// The adapter item at the tapped position, plus ".jpg", is the filename returned.
				String filename = mRecentlySentPhotosAdapter.getItem(position)+".jpg";
				filenames.add(filename);

				// The list always holds one name here, so a RESULT_OK intent is always set before
				// the activity finishes.
				if (filenames != null && filenames.size() > 0)
				{
					Intent intent = new Intent();
					intent.putStringArrayListExtra("recentlySentImages", filenames);
					getActivity().setResult(Activity.RESULT_OK, intent);
				}

				getActivity().finish();
			}
		});

		// A long press enters multi-select. Returning true consumes the event, so the tap listener
		// does not also fire.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l)
			{
				onGridItemSelect(position, view);
				return true;
			}});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The app is told about resume and pause under this fragment's name.
		WapoApplication.globalOnResume(this.getActivity().getApplicationContext(), "RecentlySentPhotosFragment");
	}


	@Override
	public void onPause()
	{
		super.onPause();
		WapoApplication.globalOnPause(this.getActivity().getApplicationContext(), "RecentlySentPhotosFragment");
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Each case posts its UI work to mHandler, so it runs on the queue of the thread that ran
		// onCreate.
		switch(msg.what)
		{
			case RecentlySentPhotosController.MESSAGE_LOAD_RECENT_PHOTOS_DONE:
				mHandler.post(new Runnable()
				{
					public void run()
					{
						// The fragment may have lost its activity by the time the runnable runs,
						// so the check is repeated.
						if (getActivity() == null || getResources() == null)
						{
							return;
						}

						mPullToRefreshLayout.setRefreshing(false);
						mGridView.setAlpha(1f);
						// A null or empty photo list shows a centred toast, and the adapter is
						// still refreshed afterwards.
						if (mModel.getPhotos() == null || mModel.getPhotos().size() == 0)
						{
							Toast toast = Toast.makeText(getActivity(),
									getActivity().getString(R.string.norecentphotos),
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
						// The adapter reloads its items from the shared model.
						mRecentlySentPhotosAdapter.updateModel();
					}
				});
				break;

			case RecentlySentPhotosController.MESSAGE_LOAD_RECENT_PHOTOS_ERROR:
				mHandler.post(new Runnable()
				{
					public void run()
					{
						if (getActivity() == null || getResources() == null)
						{
							return;
						}

						mPullToRefreshLayout.setRefreshing(false);
						mGridView.setAlpha(1f);
						// On error only a toast is shown, and the grid keeps whatever the adapter
						// already held.
						Toast toast = Toast.makeText(getActivity(),
								getActivity().getString(R.string.something_went_wrong),
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
				break;
		}

		// True is returned for every message, including unknown what values.
		return true;
	}

	public void onChange(RecentlySentPhotosModel model)
	{

	}

	/**
	 * Toggles one position. The first selection starts the action mode and makes taps toggle too;
	 * clearing the last selection puts the single-pick tap back and finishes the mode. The title
	 * then shows the selected count.
	 */
	private void onGridItemSelect(int position, View view)
	{
		mRecentlySentPhotosAdapter.toggleSelection(position);
		boolean hasCheckedItems = mRecentlySentPhotosAdapter.getSelectedCount() > 0;

		if (hasCheckedItems && mActionMode == null)
		{
			// there are some selected items, start the actionMode
			mActionMode = getActivity().startActionMode(new ActionModeCallback());

			// While the action mode is active, a plain tap toggles selection instead of returning
			// a photo.
			mGridView.setOnItemClickListener(null);
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onGridItemSelect(position, view);
				}
			});
		}
		else if (!hasCheckedItems && mActionMode != null)
		{
			// there no selected items, finish the actionMode
			mGridView.setOnItemClickListener(null);
			// Single-pick behaviour is restored before the mode is finished, and
			// onDestroyActionMode then installs mPickListener in its place.
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ArrayList<String> filenames = new ArrayList<>();
					String filename = mRecentlySentPhotosAdapter.getItem(position)+".jpg";
					filenames.add(filename);

					if (filenames != null && filenames.size() > 0)
					{
						Intent intent = new Intent();
						intent.putStringArrayListExtra("recentlySentImages", filenames);
						getActivity().setResult(Activity.RESULT_OK, intent);
					}

					getActivity().finish();
				}
			});

			mActionMode.finish();
		}

		// The count fills the items_selected format string; three selected photos pass "3".
		if(mActionMode != null)
		{
			mActionMode.setTitle(String.format(getActivity().getString(R.string.items_selected),
					String.valueOf(mRecentlySentPhotosAdapter.getSelectedCount())));
		}
	}

	/**
	 * Runs the multi-select action mode: it inflates the send menu, returns the selected photos,
	 * and resets the selection when it ends.
	 */
	private class ActionModeCallback implements ActionMode.Callback
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			mode.getMenuInflater().inflate(R.menu.recently_sent_photos_fragment_context_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Returning false means the menu is left unchanged on prepare.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			if (item.getItemId() == R.id.menu_send)
			{
				// Keys are grid positions, and only entries whose value is true are turned into
				// filenames.
				SparseBooleanArray selected = mRecentlySentPhotosAdapter.getSelectedIds();
				ArrayList<String> filenames = new ArrayList<>();
				for (int i = 0; i < selected.size(); i++) {
					if (selected.valueAt(i)) {
						String filename = mRecentlySentPhotosAdapter.getItem(selected.keyAt(i))+".jpg";
						filenames.add(filename);
					}
				}
				// Names are gathered before finishing, because ending the mode runs
				// onDestroyActionMode, which clears the adapter's selection.
				mode.finish(); //Finish action mode after use
				// With nothing selected, no result is set, but the activity still finishes.
				if (filenames != null && filenames.size() > 0)
				{
					Intent intent = new Intent();
					intent.putStringArrayListExtra("recentlySentImages", filenames);
					getActivity().setResult(Activity.RESULT_OK, intent);
				}

				getActivity().finish();

				return true;
			}
			// Any other menu item is left unhandled.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Selection is cleared and mActionMode reset, so the next long press starts a fresh
			// mode with the original tap listener.
			mRecentlySentPhotosAdapter.removeSelection();
			mActionMode = null;
			mGridView.setOnItemClickListener(mPickListener);
		}
	}
}
