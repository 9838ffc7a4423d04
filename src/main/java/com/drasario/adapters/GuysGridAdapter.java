/*
 * Binds the Guy entries of a GuysModel to square grid cells. Each cell shows a thumbnail, a
 * username, a distance line and status icons, or only a progress bar for the entry whose uid is
 * -100. getView reuses inflated cells through a ViewHolder kept in the view's tag, so every bind
 * sets each view's visibility again. Thumbnails load through AQuery from the 300px path and fall
 * back to the legacy path on any non-200 status. The formatting helpers read the measurement
 * system from WapoApplication on each call and turn distance, height and weight into display
 * strings.
 */
package com.drasario.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.models.Guy;
import com.drasario.models.GuysModel;
import com.drasario.utils.Measurements;

import java.text.DecimalFormat;

public class GuysGridAdapter extends BaseAdapter {

	/**
	 * Caches the child views of one inflated cell and is stored as that cell's tag, so a recycled
	 * cell is rebound without findViewById lookups.
	 */
	static class ViewHolder {
		public LinearLayout rlGridItemParent;
        public ImageView aivImage;
		public TextView tvUsername;
		public TextView tvStats;
		public View ivIsLoggedInOrb;
		public View ivIsTravelling;
		public View ivIsFavourite;
		public View ivIsBlocked;
		public ImageView ivTrack;
		public ProgressBar pbLoading;
	}
	
	private int mGridType;
	private GuysModel mGuysModel;
	/**
	 * Side length in pixels of each square cell. It is read only when a cell is inflated.
	 */
	private int mImageWidthPx;
	private LayoutInflater mInflater;
	private Context mContext;

	/**
	 * The model is held by reference, so count and items follow later changes to its list once
	 * notifyDataSetChanged is called.
	 */
	public GuysGridAdapter(Context ctx, GuysModel model, int gridType, int widthGridCellPxActual) {
		mInflater = LayoutInflater.from(ctx);
		mGuysModel = model;
		mContext = ctx;
		mImageWidthPx = widthGridCellPxActual;
		mGridType = gridType;
	}

	/**
	 * Only asks the grid to rebind its visible cells; no adapter state changes here.
	 */
	public void updateTrackCount() {
		notifyDataSetChanged();
	}

	/**
	 * Takes effect only for cells inflated after this call, because layout params are applied at
	 * inflation, not on recycle.
	 */
	public void setImageWidth(int imagewidth) {
		mImageWidthPx = imagewidth;
	}

	@Override
	public int getCount() {
		// A null model or a null list reports zero cells, so the grid shows nothing instead of
		// failing.
		if (mGuysModel != null && mGuysModel.getGuys() != null) {
			return mGuysModel.getGuys().size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (mGuysModel != null && mGuysModel.getGuys() != null) {
			return mGuysModel.getGuys().get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id does not stay with a Guy when the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// For a position past the end of the list nothing is bound, and convertView is returned as
		// passed.
		if (position < mGuysModel.getGuys().size() ) {

			final Guy guy = mGuysModel.getGuys().get(position);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.grid_item_guys, parent, false);
				holder = new ViewHolder();
				
				holder.rlGridItemParent = (LinearLayout) convertView.findViewById(R.id.guys_grid_item_parent);
				holder.rlGridItemParent.setLayoutParams(new AbsListView.LayoutParams(mImageWidthPx, mImageWidthPx));

				holder.aivImage = (ImageView) convertView.findViewById(R.id.guys_grid_item_image);
			
				holder.tvUsername = (TextView) convertView.findViewById(R.id.guys_grid_item_username);
				holder.tvStats = (TextView) convertView.findViewById(R.id.guys_grid_item_stats);
				holder.ivIsLoggedInOrb = convertView.findViewById(R.id.guys_grid_item_isloggedinorb);
				holder.ivIsTravelling = convertView.findViewById(R.id.guys_grid_item_istravelling);
				holder.ivIsFavourite = convertView.findViewById(R.id.guys_grid_item_isfavourite);
				holder.ivIsBlocked = convertView.findViewById(R.id.guys_grid_item_isblocked);
				holder.ivTrack = (ImageView) convertView.findViewById(R.id.guys_grid_item_track);

				//progressbar to show loading
				holder.pbLoading = (ProgressBar) convertView.findViewById(R.id.loading);

				convertView.setTag(holder);
			} else {
				// A recycled cell keeps the text and visibility its previous Guy left, which is
				// why both branches below set every view.
				holder = (ViewHolder) convertView.getTag();
			}


			//if this is the last item (as an -100 value), hide the parts and show the progress bar
			if (guy.getUid() == -100) {
				holder.aivImage.setVisibility(View.GONE);
				holder.tvUsername.setVisibility(View.GONE);
				holder.tvStats.setVisibility(View.GONE);
				holder.ivIsLoggedInOrb.setVisibility(View.GONE);
				holder.ivIsTravelling.setVisibility(View.GONE);
				holder.ivIsFavourite.setVisibility(View.GONE);
				holder.ivIsBlocked.setVisibility(View.GONE);
				holder.ivTrack.setVisibility(View.GONE);
				holder.pbLoading.setVisibility(View.VISIBLE);
			} else {
				holder.aivImage.setVisibility(View.VISIBLE);
				holder.tvUsername.setVisibility(View.VISIBLE);
				holder.tvStats.setVisibility(View.VISIBLE);
				holder.ivIsLoggedInOrb.setVisibility(View.VISIBLE);
				holder.ivIsTravelling.setVisibility(View.VISIBLE);
				holder.ivIsFavourite.setVisibility(View.VISIBLE);
				holder.ivIsBlocked.setVisibility(View.VISIBLE);
				holder.pbLoading.setVisibility(View.GONE);
				// The track icon stays hidden in grid cells for both kinds of entry.
				holder.ivTrack.setVisibility(View.GONE);

				// Both URLs share the host and the filename from getBestMainPhotoFilename and
				// differ only in the thumbnail path.
				final String photoUrlThumbLegacy = "https://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + guy.getBestMainPhotoFilename();
				final String photoUrlThumb = "https://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath300 + "/" + guy.getBestMainPhotoFilename();

				ImageView aivImageFinal = holder.aivImage;
				AQuery aq = new AQuery(convertView);
				// fall back to the legacy thumbnail path if the 300px one fails
				aq.id(holder.aivImage).image(photoUrlThumb, true, true, 0, 0, new BitmapAjaxCallback() {
					@Override
					public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						// Any status other than 200 starts one load of the legacy URL with no
						// callback, so a failed legacy load leaves the view as it was.
						if (status.getCode() == 200) {
							iv.setImageBitmap(bm);
						} else {
							aq.id(aivImageFinal).image(photoUrlThumbLegacy, true, true, 0, 0);
						}
					}
				});
				holder.tvUsername.setText(guy.getUsername());

				holder.ivTrack.setVisibility(View.GONE);

				// Empty for uids 1 to 4, or when the distance is not positive.
				holder.tvStats.setText(statsFormatted(guy));

				// Each flag sets its icon in both directions, since the cell may still show the
				// previous Guy's state.
				if (guy.getIsOnline()) {
					holder.ivIsLoggedInOrb.setVisibility(View.VISIBLE);
				} else {
					holder.ivIsLoggedInOrb.setVisibility(View.GONE);
				}

				if (guy.getIsTravelling()) {
					holder.ivIsTravelling.setVisibility(View.VISIBLE);
				} else {
					holder.ivIsTravelling.setVisibility(View.GONE);
				}

				if (guy.getIsBlocked()) {
					holder.ivIsBlocked.setVisibility(View.VISIBLE);
				} else {
					holder.ivIsBlocked.setVisibility(View.GONE);
				}

				if (guy.getIsFavourite()) {
					holder.ivIsFavourite.setVisibility(View.VISIBLE);
				} else {
					holder.ivIsFavourite.setVisibility(View.GONE);
				}
			}
		}

		return convertView;
	}
	
	/**
	 * Stores the new grid type and rebinds; the list data itself still comes from the shared
	 * model.
	 */
	public void updateModel(int gridType) {
		this.mGridType  = gridType;
		notifyDataSetChanged();
	}

	//builds the stats line (distance) shown under the username
	public String statsFormatted(Guy guy) {
		String statsFormatted = "";

		//uids 1 to 4 display nothing
		if (guy.getUid() == 1 || guy.getUid() == 2 || guy.getUid() == 3 || guy.getUid() == 4) {
			return "";
		}

		//try adding distance
		if (guy.getDistance() > 0) {
			// For example, a distance of 2.34 appends "2.3mi" or "3.8km", depending on the
			// measurement system.
			statsFormatted += distanceFormatted(guy.getDistance());
		}

		return statsFormatted;
	}

	//shorten first letter of roles
	public String shortenRole(int role) {
		String shortened = "";
		if (role == 1) {
			shortened = "A\n";
		} else if (role == 2) {
			shortened = "A/V\n";
		} else if (role == 3) {
			shortened = "V\n";
		} else if (role == 4) {
			shortened = "P/V\n";
		} else if (role == 5) {
			shortened = "P\n";
		}
		return shortened;
	}

	public String distanceFormatted(double distanceReal) {
		String distanceFormatted = "";
		double distanceFormattedKm = distanceReal*1.609344;//km in a mile
		// Systems 1 and 2 show miles and any other value shows kilometres. The input is in miles,
		// since the km value is the input times the kilometres in a mile.
		if (WapoApplication.getMeasurementSystem(mContext) == 1 || WapoApplication.getMeasurementSystem(mContext) == 2) {
			// Distances below 0.001 in the chosen unit give an empty string.
			if (distanceReal < .001) {
				//too close to show a distance
			} else {
				// "#.#" keeps at most one decimal and drops a trailing zero: 2.34 gives "2.3mi"
				// and 3.0 gives "3mi". In kilometres, 2.34 × 1.609344 ≈ 3.766 gives "3.8km".
				DecimalFormat df = new DecimalFormat("#.#");
				distanceFormatted += df.format(distanceReal);
				distanceFormatted += "mi";
			}
		} else {
			if (distanceFormattedKm < .001) {
				//too close to show a distance
			} else {
				DecimalFormat df = new DecimalFormat("#.#");
				distanceFormatted += df.format(distanceFormattedKm);
				distanceFormatted += "km";
			}
		}

		return distanceFormatted;
	}
	
	public String heightFormatted(double heightReal) {
		String heightFormatted = "";
		// Zero or negative heights give an empty string. Outside systems 1 and 2 the value is
		// rounded and shown with "cm", so 180.4 gives "180cm".
		if (heightReal > 0) {
			if (WapoApplication.getMeasurementSystem(mContext) == 1 || WapoApplication.getMeasurementSystem(mContext) == 2) {
				double heightFeet = Measurements.MetricHeightToFeet(heightReal);
				double heightInches = Measurements.MetricHeightToInchesRemaining(heightReal);
				// Feet are truncated by the int cast, while the remaining inches are rounded.
				heightFormatted += (int)heightFeet;
				heightFormatted += "' ";
				heightFormatted += (int)Math.round(heightInches);
				heightFormatted += "\"";
			} else {
				heightFormatted += (int)Math.round(heightReal);
				heightFormatted += "cm";
			}
		}
		return heightFormatted;
	}
	
	public String weightFormatted(double weightReal) {
		String weightFormatted = "";
		// Zero or negative weights give an empty string. System 1 shows stones plus pounds, system
		// 2 whole pounds, and any other value rounded kilograms, so 72.6 gives "73kg".
		if (weightReal > 0) {
			if (WapoApplication.getMeasurementSystem(mContext) == 1) {
				double weightStones = Measurements.MetricWeightToStones(weightReal);
				double weightPounds = Measurements.MetricWeightToPoundsRemaining(weightReal);
				weightFormatted += (int)Math.round(weightStones);
				weightFormatted += "st ";
				weightFormatted += (int)Math.round(weightPounds);
				weightFormatted += "lbs";
			} else if (WapoApplication.getMeasurementSystem(mContext) == 2) {
				double weightAllPounds = Measurements.MetricWeightToPounds(weightReal);
				weightFormatted += (int)Math.round(weightAllPounds);
				weightFormatted += "lbs";
			} else {
				weightFormatted += (int)Math.round(weightReal);
				weightFormatted += "kg";
			}
		}
		return weightFormatted;
	}
				
}
