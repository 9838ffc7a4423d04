/*
 * Shows each Location of a TravelModel as a list row, reading the model's location list again on
 * every getCount, getItem and getView call. Each recycled row keeps its two TextViews in a holder
 * stored as the view's tag, so they are looked up only once. After changing the model's list,
 * callers invoke updateModel so the list view asks for rows again.
 */
package com.drasario.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drasario.R;
import com.drasario.models.TravelModel;

public class TravelListAdapter extends ArrayAdapter<Location> {
	private LayoutInflater mInflater;
	private Context mContext;
	private TravelModel mModel;
	private String mSearchTerms;

	public TravelListAdapter(Context context, int textViewResourceId, TravelModel model, String searchTerms) {

		// The model must be non-null here, because getLocations is called on it before any of the
		// null checks the other methods make.
		super(context, textViewResourceId, model.getLocations());

		mModel = model;

		mInflater = LayoutInflater.from(context);

		mContext = context;

		mSearchTerms = searchTerms;

	}

	@Override
	public Location getItem(int position) {
		//item positions are offset by one against the model's locations
		if (mModel != null && mModel.getLocations() != null)
			return mModel.getLocations().get(position-1);
		else return null;
	}

	@Override
	public int getCount() {
		// Returns 0 when there is no model or no list, so the list view requests no rows and
		// getView is not called.
		if (mModel != null && mModel.getLocations() != null)
			return mModel.getLocations().size();
		else return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (mModel != null  && mModel.getLocations() != null){
			Location location = mModel.getLocations().get(position);

			ViewHolderTravelListRow viewHolder;
			// convertView is null only when no recycled row is available; the layout is then
			// inflated once and its TextViews are cached in the tag.
			if (convertView == null) {
				//create new instance of view
				convertView = mInflater.inflate(R.layout.row_item_travel_search,  parent, false);

				viewHolder = new ViewHolderTravelListRow();
				viewHolder.tvDescription = (TextView) convertView.findViewById(R.id.travel_row_item_description);
				viewHolder.tvSubline = (TextView) convertView.findViewById(R.id.travel_row_item_subline);

				//hold on to this so recycler can grab quickly to avoid findViewById
				convertView.setTag(viewHolder);
			}
			else {
				//get old existing view
				viewHolder = (ViewHolderTravelListRow) convertView.getTag();
			}

			//populate/update
			if (location != null){
				// A latitude below -1000000, far outside the -90 to 90 range of real latitudes,
				// shows only the description with an empty subline; any other value shows "lat,
				// lng", for example "48.1, 11.5".
				if (location.getLatitude() < -1000000){
					viewHolder.tvDescription.setText(location.getExtras().getString("description"));
					viewHolder.tvSubline.setText("");
				}
				else {
					viewHolder.tvDescription.setText(location.getExtras().getString("description"));
					viewHolder.tvSubline.setText(String.valueOf(location.getLatitude()) + ", " + String.valueOf(location.getLongitude()));
				}
			}
			else{
				viewHolder.tvDescription.setText("Location is null");
				viewHolder.tvSubline.setText("");
			}
		}

		return convertView;
	}

	/**
	 * The list view then calls getCount and getView again, which read whatever the model's list
	 * holds at that moment.
	 */
	public void updateModel() {
		notifyDataSetChanged();
	}

	//for caching views for fast retrieval/scrolling
	static class ViewHolderTravelListRow {
		public TextView tvDescription;
		public TextView tvSubline;
	}

}
