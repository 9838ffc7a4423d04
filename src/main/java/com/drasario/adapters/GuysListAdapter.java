/*
 * Shows the Guy entries of a GuysModel as list rows with an avatar, the username, a track label
 * with a small icon, and a short date. Rows are recycled through a ViewHolder in the view's tag.
 * Each bind resets visibility and replaces the avatar click listener, which opens
 * ProfileMaterialActivity for that row's Guy. Avatars load through AQuery with a 300px-then-legacy
 * fallback and are tagged with the expected URL, so late answers for a recycled row are dropped.
 * Filenames marking no usable photo get a round letter avatar instead.
 */
package com.drasario.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.models.Guy;
import com.drasario.models.GuysModel;
import com.drasario.utils.Dates;
import com.drasario.utils.RoundedAvatarDrawable;
import com.drasario.views.ProfileMaterialActivity;

public class GuysListAdapter extends ArrayAdapter<Guy> {

	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * The same list is handed to ArrayAdapter in the constructor, but getCount, getItem and
	 * getView read it through this model.
	 */
	private GuysModel mModel;

	static class ViewHolder {
		public ImageView aivImage;
		public TextView tvUsername;
		public TextView tvStats;
		public TextView tvDateTime;
		public View ivIsLoggedInOrb;
        public ImageView ivIsTravelling;
        public ImageView ivIsFavourite;
        public ImageView ivIsBlocked;
		public ImageView ivTrack;

		public ProgressBar pbLoading;
	}

	public GuysListAdapter(Context context, int textViewResourceId, GuysModel model) {
		// model must not be null, since getGuys is called on it before any check.
		super(context, textViewResourceId, model.getGuys());
		mModel = model;
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

    @Override
    public Guy getItem(int position) {
		if (mModel != null && mModel.getGuys() != null) {
			return mModel.getGuys().get(position);
		}
		return null;
    }

    @Override
    public int getCount() {
		if (
			mModel != null
			&& mModel.getGuys() != null
		) {
			return mModel.getGuys().size();
		}//if

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// With no model, no list, or a position past the end of the list, nothing is bound and
		// convertView is returned unchanged.
		if (mModel == null || mModel.getGuys() == null || mModel.getGuys().size() <= position) {
			return convertView;
		}//if

		ViewHolder holder;
		final Guy guy = mModel.getGuys().get(position);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_guys, parent, false);
			holder = new ViewHolder();
			holder.aivImage = (ImageView)convertView.findViewById(R.id.guys_list_item_image_left);
			holder.tvUsername = (TextView)convertView.findViewById(R.id.guys_list_item_username);
			holder.tvStats = (TextView)convertView.findViewById(R.id.guys_list_item_value);
			holder.tvDateTime = (TextView)convertView.findViewById(R.id.guys_list_item_datetime);
			holder.ivIsLoggedInOrb = convertView.findViewById(R.id.guys_list_item_isloggedinorb);
            holder.ivTrack = (ImageView)convertView.findViewById(R.id.guys_list_item_track);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		//a negative uid marks a placeholder row: hide everything
		if (guy.getUid() < 0) {
			holder.aivImage.setVisibility(View.GONE);
			holder.tvUsername.setVisibility(View.GONE);
			holder.tvStats.setVisibility(View.GONE);
			holder.tvDateTime.setVisibility(View.GONE);
			holder.ivIsLoggedInOrb.setVisibility(View.GONE);
			holder.ivTrack.setVisibility(View.GONE);
		} else {
			holder.aivImage.setVisibility(View.VISIBLE);
			holder.tvUsername.setVisibility(View.VISIBLE);
			holder.tvStats.setVisibility(View.VISIBLE);
			holder.tvDateTime.setVisibility(View.VISIBLE);
			// The online orb and the track icon start hidden and are shown below only when the
			// data calls for it, which clears state left by a recycled row.
			holder.ivIsLoggedInOrb.setVisibility(View.GONE);
			holder.ivTrack.setVisibility(View.GONE);

			if (guy != null) {
				if (guy.getUsername() != null) {
					holder.tvUsername.setText(guy.getUsername());
				} else {
					holder.tvUsername.setText("");
				}

				if (guy.getIsOnline()) {
					holder.ivIsLoggedInOrb.setVisibility(View.VISIBLE);
				}

				// A known track value sets a label and a small icon, and "view" sets a label with
				// no icon. Any other non-null value shows a fixed English text, and null shows an
				// empty line.
				if (guy.getTrack() != null) {
					if (guy.getTrack().equals("hot")) {
						holder.tvStats.setText(R.string.tracks_hot);
						holder.ivTrack.setVisibility(View.VISIBLE);
						holder.ivTrack.setImageResource(R.drawable.tracksflamemini);
					} else if (guy.getTrack().equals("drink")) {
						holder.tvStats.setText(R.string.tracks_drink);
						holder.ivTrack.setVisibility(View.VISIBLE);
						holder.ivTrack.setImageResource(R.drawable.tracksdrinkmini);
					} else if (guy.getTrack().equals("wink")) {
						holder.tvStats.setText(R.string.tracks_wink);
						holder.ivTrack.setVisibility(View.VISIBLE);
						holder.ivTrack.setImageResource(R.drawable.trackswinkmini);
					} else if (guy.getTrack().equals("meetlater")) {
						holder.tvStats.setText(R.string.tracks_meetlater);
						holder.ivTrack.setVisibility(View.VISIBLE);
						holder.ivTrack.setImageResource(R.drawable.tracksmeetmini);
					} else if (guy.getTrack().equals("view")) {
						holder.tvStats.setText(R.string.tracks_view);
						holder.ivTrack.setVisibility(View.GONE);
					} else {
						holder.tvStats.setText("Unknown track");
					}
				} else {
					holder.tvStats.setText("");
				}
			}

			// Placeholder text, replaced by the short date when the Guy has a track-left time.
			holder.tvDateTime.setText("date");

			if (guy != null && guy.getDtTrackLeft() != null) {
				holder.tvDateTime.setText(Dates.dateFormattedShort(guy.getDtTrackLeft()));
			}

			// Both ids are captured on each bind and the listener is replaced each time, so a
			// recycled row opens the profile of the Guy it now shows.
			final int thisBoyId = WapoApplication.getAccountId(mContext);
			final int guyUid = guy.getUid();

			holder.aivImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(v.getContext().getApplicationContext(), ProfileMaterialActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//to start activity from an adapter

					// ThisBoyId carries the id from WapoApplication.getAccountId, ThatBoyId the
					// tapped Guy's uid, and Title the inbox string.
					intent.putExtra("ThisBoyId", thisBoyId);
					intent.putExtra("ThatBoyId", guyUid);
					intent.putExtra("Title", mContext.getResources().getString(R.string.inbox));

					v.getContext().getApplicationContext().startActivity(intent);
				}        
			});//.holder.aivImage.setOnClickListener

			if (guy != null) {
				// Filenames containing nophoto, priva or unrat get a letter avatar instead of a
				// network load; getPhotoFilename must not return null here.
				if (!guy.getPhotoFilename().contains("nophoto") && !guy.getPhotoFilename().contains("priva") && !guy.getPhotoFilename().contains("unrat")) {
					final String photoUrlThumbLegacy = "https://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + guy.getPhotoFilename();
					final String photoUrlThumb = "https://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath300 + "/" + guy.getPhotoFilename();

					final ViewHolder holderForCallback = holder;
					// A recycled row drops the previous user's photo, and a late answer for that
					// user is ignored: the tag names the photo this row waits for.
					holder.aivImage.setImageDrawable(null);
					holder.aivImage.setTag(photoUrlThumb);
					AQuery aq = new AQuery(convertView);
					// fall back to the legacy thumbnail path if the 300px one fails
					aq.ajax(photoUrlThumb, Bitmap.class, 0L, new AjaxCallback<Bitmap>() {
						@Override
						public void callback(String url, Bitmap bm, AjaxStatus status) {
							// The row shows another user now
							if (!photoUrlThumb.equals(holderForCallback.aivImage.getTag())) {
								return;
							}
							// Only HTTP 200 is treated as success. If the legacy load also fails,
							// the image view stays empty.
							if (status.getCode() == 200) {
								RoundedAvatarDrawable rad = new RoundedAvatarDrawable(bm);
								holderForCallback.aivImage.setImageDrawable(rad);
							} else {
								// The legacy callback repeats the tag check against the 300px URL,
								// because the tag still holds that URL while the fallback runs.
								aq.ajax(photoUrlThumbLegacy, Bitmap.class, 0L, new AjaxCallback<Bitmap>() {
									@Override
									public void callback(String url, Bitmap bm, AjaxStatus status) {
										if (status.getCode() == 200 && photoUrlThumb.equals(holderForCallback.aivImage.getTag())) {
											RoundedAvatarDrawable rad = new RoundedAvatarDrawable(bm);
											holderForCallback.aivImage.setImageDrawable(rad);
										}
									}
								});
							}
						}
					});
				} else {
					// Use material colors to generate a color from the username as the key
					ColorGenerator generator = ColorGenerator.MATERIAL;
					// String.valueOf turns a null username into "null", so all such rows share one
					// colour; equal usernames always get the same colour.
					int color = generator.getColor(String.valueOf(guy.getUsername()));
					String s = "?";
					if (guy.getUsername() != null && guy.getUsername().length() > 0) {
						// For example, "Marco" gives "M", while a null or empty username keeps
						// "?".
						s = guy.getUsername().substring(0,1);
					}
					TextDrawable drawable = TextDrawable.builder().buildRound(s, color);
					// Clearing the tag makes any request still pending for this row's earlier
					// photo fail its tag check, so it cannot overwrite the letter avatar.
					holder.aivImage.setTag(null);
					holder.aivImage.setImageDrawable(drawable);
				}

			}//if guy != null

			// Typefaces are applied on every bind of a real row, not only at inflation.
			holder.tvUsername.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			holder.tvStats.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			holder.tvDateTime.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

		}//if placeholder row

		return convertView;
	}

	/**
	 * Only triggers a rebind; the rows come from the shared model list.
	 */
	public void updateModel() {
		notifyDataSetChanged();
	}

}
