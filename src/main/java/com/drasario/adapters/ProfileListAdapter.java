/*
 * Shows a list of strings, one per row, as plain text rows that are never enabled, so taps are not
 * treated as item clicks. Rows are recycled with a one-field ViewHolder stored in the view's tag,
 * and updateItems swaps the list and rebinds.
 */
package com.drasario.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drasario.R;

import java.util.ArrayList;

public class ProfileListAdapter extends ArrayAdapter<String> {

	static class ViewHolderProfileListRow {
        public TextView tvValue;
	}

	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * getCount and getView read this field, so after updateItems the rows follow the new list,
	 * even though the ArrayAdapter superclass still holds the list passed to the constructor.
	 */
	private ArrayList<String> mItems;

	public ProfileListAdapter(Context context, int textViewResourceId, ArrayList<String> items, int boyId) {
		super(context, textViewResourceId, items);
		mItems = items;
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }

    @Override
    public int getCount() {
		// A null list reports zero rows; getView itself does not check for null.
		return (mItems != null) ? mItems.size() : 0;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderProfileListRow holder;

		String item = mItems.get(position);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_item_profile, parent, false);
			holder = new ViewHolderProfileListRow();
            holder.tvValue = (TextView)convertView.findViewById(R.id.profile_row_item_value);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderProfileListRow) convertView.getTag();
		}
		
		holder.tvValue.setText(item);

		return convertView;
	}

	public void updateItems(ArrayList<String> things) {
		mItems  = things;
		notifyDataSetChanged();
	}

}
