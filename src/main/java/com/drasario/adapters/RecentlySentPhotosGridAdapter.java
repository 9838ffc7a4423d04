/*
 * Shows recently sent photos, given by name in a RecentlySentPhotosModel, as square cells loaded
 * from the large profile photo path, and keeps a set of selected positions. toggleSelection,
 * selectView and removeSelection change that set and trigger a rebind, and getView shows a
 * highlight over cells whose position is selected. Cell size is applied at inflation from the
 * width passed in or set later through setImageWidth.
 */
package com.drasario.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.models.RecentlySentPhotosModel;

public class RecentlySentPhotosGridAdapter extends BaseAdapter {

	private RecentlySentPhotosModel mRecentlySentPhotosModel;
	/**
	 * Read only when a cell is inflated, so setImageWidth affects only cells created afterwards.
	 */
	private int mImageWidthPx;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Holds only positions set to true, because false entries are deleted, so size() equals the
	 * number of selected cells. Keys are positions, not photo names.
	 */
	private SparseBooleanArray mSelectedItemsIds;

	static class ViewHolder
	{
		public RelativeLayout rlGridItemParent;
		public RelativeLayout rlHighlight;
		public ImageView aivImage;
	}

	public RecentlySentPhotosGridAdapter(Context ctx, RecentlySentPhotosModel model, int widthGridCellPxActual)
	{
		mInflater = LayoutInflater.from(ctx);
		mRecentlySentPhotosModel = model;
		mContext = ctx;
		mImageWidthPx = widthGridCellPxActual;
		mSelectedItemsIds = new SparseBooleanArray();
	}

	public void updateTrackCount()
	{
		notifyDataSetChanged();
	}

	public void setImageWidth(int imagewidth)
	{
		mImageWidthPx = imagewidth;
	}

	@Override
	public int getCount()
	{
		// A null model or a null photo list reports zero cells.
		if ( 
			mRecentlySentPhotosModel != null
            && mRecentlySentPhotosModel.getPhotos() != null
        )
		{
			return mRecentlySentPhotosModel.getPhotos().size();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public Object getItem(int position)
	{
		if ( 
			mRecentlySentPhotosModel != null
            && mRecentlySentPhotosModel.getPhotos() != null
        )
		{
			return mRecentlySentPhotosModel.getPhotos().get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;

		// For a position past the end of the photo list nothing is bound, and convertView is
		// returned as passed.
		if (position < mRecentlySentPhotosModel.getPhotos().size() )
		{
			String photo = mRecentlySentPhotosModel.getPhotos().get(position);

			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.recently_sent_photos_item, parent, false);
				holder = new ViewHolder();
				
				holder.rlGridItemParent = (RelativeLayout) convertView.findViewById(R.id.recently_sent_photos_item_parent);
				holder.rlGridItemParent.setLayoutParams(new AbsListView.LayoutParams(mImageWidthPx, mImageWidthPx));

				holder.aivImage = (ImageView) convertView.findViewById(R.id.recently_sent_photos_item_image);
				holder.rlHighlight = (RelativeLayout) convertView.findViewById(R.id.recently_sent_photos_item_highlight);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// photo is a bare name and ".jpg" is appended here: a name abc gives ".../abc.jpg"
			// under the large profile path.
			final String photoUrlThumb = "https://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gProfilePhotoLargePath + "/" + photo + ".jpg";
			
			AQuery aq = new AQuery(convertView);
			// Loaded with memory and file caching, a target width of 250, no preset bitmap, a
			// fade-in for network loads and an aspect ratio of 1.
			aq.id(holder.aivImage).image(photoUrlThumb, true, true, 250, 0, null, AQuery.FADE_IN_NETWORK, 1f);
			
			if (mSelectedItemsIds.get(position)) {
				holder.rlHighlight.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the highlight's layout space. Both states are set because cells
				// are recycled.
				holder.rlHighlight.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}
	
	public void updateModel()
	{
		notifyDataSetChanged();
	}

	public void toggleSelection(int position) {
		// A missing key reads as false, so the first toggle selects a position and the second
		// deselects it.
		selectView(position, !mSelectedItemsIds.get(position));
	}

	public void removeSelection() {
		// A new array is created, so an array obtained earlier from getSelectedIds keeps its old
		// entries.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void selectView(int position, boolean value) {
		if (value) {
			mSelectedItemsIds.put(position, value);
		} else {
			mSelectedItemsIds.delete(position);
		}

		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	/**
	 * Returns the live array, so later selection changes show through it until removeSelection
	 * replaces it.
	 */
	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	}
				
}
