/*
 * Binds each conversation header from a ChatsModel to a chat list row, showing the other party's
 * name, an online dot, a preview text chosen by message type, a short date and an avatar. getView
 * reuses rows through a view holder kept in the row's tag, so every bind sets again each field it
 * touches. Avatars come either from a letter placeholder or from an asynchronous thumbnail load
 * that tries the 300 path and then the legacy path, guarded by the image view's tag. A
 * position-keyed SparseBooleanArray tracks multi-selection, and each change calls
 * notifyDataSetChanged so getView repaints the highlights.
 */
package com.drasario.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.models.ChatsModel;
import com.drasario.models.Message;
import com.drasario.utils.Dates;
import com.drasario.utils.RoundedAvatarDrawable;
import com.drasario.views.ProfileMaterialActivity;

public class ChatsListAdapter extends ArrayAdapter<Message> {

    /**
     * Source of the rows; getItem, getCount and getView all read its conversation headers directly
     * rather than the list handed to the superclass.
     */
    private ChatsModel mModel;
    private LayoutInflater mInflater;
    private Typeface mTfThin;
    private Context mContext;
    /**
     * Id of the user viewing the inbox, used to pick the other party of each message and passed to
     * the profile screen.
     */
    private int mThisBoyId;
    /**
     * Holds only selected positions (false entries are deleted), so its size equals the selection
     * count.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public ChatsListAdapter(Context context, int textViewResourceId, ChatsModel model, int thisBoyId, Typeface tfThin) {
        // The same header list goes to ArrayAdapter, but the overrides below ignore it and query
        // the model each time.
        super(context, textViewResourceId, model.getConversationHeaders());

        this.mModel = model;
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mThisBoyId = thisBoyId;
        mSelectedItemsIds = new SparseBooleanArray();
        mTfThin = tfThin;

    }

    @Override
    public Message getItem(int position) {
        // Returns null instead of throwing when the model, its list or the position is out of
        // range.
        if (mModel != null && mModel.getConversationHeaders() != null && position < mModel.getConversationHeaders().size())
            return mModel.getConversationHeaders().get(position);
        else return null;
    }

    @Override
    public int getCount() {
        // A missing model or list counts as an empty adapter.
        if (mModel != null && mModel.getConversationHeaders() != null)
            return mModel.getConversationHeaders().size();
        else return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Out-of-range positions skip binding and return the passed convertView as is.
        if (mModel != null && mModel.getConversationHeaders() != null && mModel.getConversationHeaders().size() > position) {

            final Message message = mModel.getConversationHeaders().get(position);

            ViewHolderChatsListRow holder = null;

            // A new row is inflated and its child views looked up once; recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_item_chats, parent, false);

                holder = new ViewHolderChatsListRow();

                holder.ivImageLeft = (ImageView) convertView.findViewById(R.id.chats_row_item_image_left);
                holder.tvUsername = (TextView) convertView.findViewById(R.id.chats_row_item_username);
                holder.tvValue = (TextView) convertView.findViewById(R.id.chats_row_item_value);
                holder.tvDateTime = (TextView) convertView.findViewById(R.id.chats_row_item_datetime);
                holder.ivIsOnline = convertView.findViewById(R.id.guys_list_item_isloggedinorb);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolderChatsListRow) convertView.getTag();
            }


            // Selected rows get the accent colour; others are set to transparent so a recycled row
            // loses an earlier highlight.
            convertView.setBackgroundColor(mSelectedItemsIds.get(position) ? mContext.getResources().getColor(R.color.accent) : Color.TRANSPARENT);
            if (message != null) {
              if (message.getUsername() != null) {
                holder.tvUsername.setText(message.getUsername());
              }
              else {
                holder.tvUsername.setText("");
              }
              // A null online flag counts as offline; INVISIBLE keeps the dot's space so row
              // layout does not shift.
              if (message.getIsOnline() != null && message.getIsOnline()) {
                holder.ivIsOnline.setVisibility(View.VISIBLE);
              } else {
                holder.ivIsOnline.setVisibility(View.INVISIBLE);
              }
            }

            // Preview text depends on the type code; photo, location, private and video types show
            // a fixed localized label instead of the raw value.
            if (message == null) {
                holder.tvValue.setText("Can't load message: 1");
            }
            else if (message.getType() == null){
                holder.tvValue.setText("Can't load message: 2");
            }
            else if (message.getType().equals("photo")) {
                holder.tvValue.setText(mContext.getResources().getString(R.string.message_type_photo));
            }
            else if (message.getType().equals("locat")) {
                holder.tvValue.setText(mContext.getResources().getString(R.string.message_type_location));
            }
            else if (message.getType().equals("priva")) {
                holder.tvValue.setText(mContext.getResources().getString(R.string.message_type_private_photos));
            }
            else if (message.getType().equals("video")) {
                holder.tvValue.setText(mContext.getResources().getString(R.string.message_type_video));
            }
            else if (message.getType().equals("url")) {
                try {
                    String[] chatValueParts = message.getValue().split("\\|");
                    String text = chatValueParts[0];
                    if (chatValueParts.length > 1) {
                        text = chatValueParts[1];
                    }
                    holder.tvValue.setText(text);
                }
                catch (Exception e) {
                    holder.tvValue.setText("Error loading url");
                }
            }
            else if (message.getType().equals("trans")) {
                try {
                    String messageValue = message.getValue();
                    // The sixth pipe-separated field is the preview; a value with fewer than six
                    // fields throws on indexing and the catch shows "Error".
                    String[] messageValueParts = messageValue.split("\\|");
                    if (messageValueParts.length > 0) {
                        String text = messageValueParts[5];
                        holder.tvValue.setText(text);
                    }
                }
                catch (Exception e) {
                    holder.tvValue.setText("Error");
                }
            }
            else {
                holder.tvValue.setText(message.getValue());
            }

            // Placeholder text that stays only when the message has no sent date.
            holder.tvDateTime.setText("date");

            // Applied on every bind since the view may be fresh or recycled.
            ViewCompat.setElevation(holder.tvValue, 6);

            if (message!= null && message.getDtSent() != null) {
                holder.tvDateTime.setText(Dates.dateFormattedShort(message.getDtSent()));
            }

            int otherBoyId = 0;
            // The other party is whoever is not the viewer: with viewer 7, a message from 7 to 12
            // yields 12, and a message from 12 to 7 also yields 12.
            if (mThisBoyId == message.getBoyFromId()) {
                otherBoyId = message.getBoyToId();
            }
            else {
                otherBoyId = message.getBoyFromId();
            }

            // Final copy so the anonymous click listeners can capture it.
            final int finalOtherBoyId = otherBoyId;

            // When the holder has a profile button it opens the profile directly; otherwise the
            // avatar image takes the click.
            if (holder.btnViewProfile != null) {

                holder.btnViewProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i = new Intent(v.getContext().getApplicationContext(), ProfileMaterialActivity.class);
                        // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK,
                        // which this call leaves as the only flag.
                        i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("ThisBoyId", mThisBoyId);
                        i.putExtra("ThatBoyId", finalOtherBoyId);
                        i.putExtra("Title", mContext.getResources().getString(R.string.inbox));

                        v.getContext().getApplicationContext().startActivity(i);
                    }
                });

            } else {
                holder.ivImageLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fades the avatar from opaque to clear in 50 ms and back once in reverse,
                        // about 100 ms in all, before the profile opens.
                        Animation animation = new AlphaAnimation(1, 0);
                        animation.setDuration(50);
                        animation.setInterpolator(new LinearInterpolator());
                        animation.setRepeatCount(1);
                        animation.setRepeatMode(Animation.REVERSE);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Opens the profile only after the blink ends, with the same
                                // extras as the button path.
                                Intent i = new Intent(v.getContext().getApplicationContext(), ProfileMaterialActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("ThisBoyId", mThisBoyId);
                                i.putExtra("ThatBoyId", finalOtherBoyId);
                                i.putExtra("Title", mContext.getResources().getString(R.string.inbox));

                                v.getContext().getApplicationContext().startActivity(i);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        v.startAnimation(animation);
                    }
                });
            }


            if (message != null) {
                // Empty filenames or names marking no, private or unrated photos get a round
                // letter avatar instead of a download.
                if (message.getPhotoFilename().length() == 0 || message.getPhotoFilename().contains("nophoto") || message.getPhotoFilename().contains("priva") || message.getPhotoFilename().contains("unrat")) {

                    ColorGenerator generator = ColorGenerator.MATERIAL;
                    // The material generator picks a colour from the username, so the same name
                    // always gets the same colour. "Sam" gives the letter "S"; an empty name gives
                    // "?".
                    int color = generator.getColor(message.getUsername());
                    String s = "?";
                    if (message.getUsername().length() > 0) {
                        s = message.getUsername().substring(0,1);
                    }
                    TextDrawable drawable = TextDrawable.builder().buildRound(s, color);

                    if (drawable != null) {
                        // Clearing the tag makes any thumbnail load still pending for this row
                        // discard its result.
                        holder.ivImageLeft.setTag(null);
                        holder.ivImageLeft.setImageDrawable(drawable);
                    }
                }
                else {

                    // Both URLs share storage host and filename and differ only in thumbnail
                    // directory; the 300 one is requested first.
                    final String photoUrlThumbLegacy = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + message.getPhotoFilename() + ".jpg";
                    final String photoUrlThumb = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath300 + "/" + message.getPhotoFilename() + ".jpg";

                    final ViewHolderChatsListRow row = holder;
                    // A recycled row drops the previous user's photo, and a late answer for that
                    // user is ignored: the tag names the photo this row waits for.
                    holder.ivImageLeft.setImageDrawable(null);
                    holder.ivImageLeft.setTag(photoUrlThumb);
                    // The AQuery is bound to the row view; the fallback request reuses it.
                    final AQuery aq = new AQuery(convertView);
                    aq.ajax(photoUrlThumb, Bitmap.class, 0, new AjaxCallback<Bitmap>() {
                        @Override
                        public void callback(String url, Bitmap bm, AjaxStatus status) {

                            // The row shows another user now
                            if (!photoUrlThumb.equals(row.ivImageLeft.getTag())) {
                                return;
                            }
                            // Only a 200 sets the image. Other codes leave the row without one
                            // until the legacy path answers.
                            if (status.getCode() == 200) {
                                RoundedAvatarDrawable rad = new RoundedAvatarDrawable(bm);
                                row.ivImageLeft.setImageDrawable(rad);
                            } else {
                                // fall back to the legacy thumbnail path
                                aq.ajax(photoUrlThumbLegacy, Bitmap.class, 0, new AjaxCallback<Bitmap>() {
                                    @Override
                                    public void callback(String url, Bitmap bm, AjaxStatus status) {

                                        // The legacy answer is applied only on a 200 and only if
                                        // the row still waits for this user's photo.
                                        if (status.getCode() == 200 && photoUrlThumb.equals(row.ivImageLeft.getTag())) {
                                            RoundedAvatarDrawable rad = new RoundedAvatarDrawable(bm);
                                            row.ivImageLeft.setImageDrawable(rad);
                                        }
                                    }
                                });
                            }

                        }
                    });
                }
            }

            // Set on every bind so a recycled row always shows its avatar view.
            holder.ivImageLeft.setVisibility(View.VISIBLE);

            // Unread rows use the default typeface in normal style and the dark primary colour;
            // read rows use the thin typeface and the read colour. Both branches set all three
            // views because rows are recycled.
            if (message != null && message.getIsRead() == false) {

                holder.tvUsername.setTypeface(null, Typeface.NORMAL);
                holder.tvValue.setTypeface(null, Typeface.NORMAL);
                holder.tvDateTime.setTypeface(mTfThin);

                holder.tvDateTime.setTextColor(convertView.getResources().getColor(R.color.primary_dark));
                holder.tvUsername.setTextColor(convertView.getResources().getColor(R.color.primary_dark));
                holder.tvValue.setTextColor(convertView.getResources().getColor(R.color.primary_dark));
            } else {

                holder.tvUsername.setTypeface(mTfThin);
                holder.tvValue.setTypeface(mTfThin);
                holder.tvDateTime.setTypeface(mTfThin);

                holder.tvUsername.setTextColor(convertView.getResources().getColor(R.color.list_item_read_text));
                holder.tvValue.setTextColor(convertView.getResources().getColor(R.color.list_item_read_text));
                holder.tvDateTime.setTextColor(convertView.getResources().getColor(R.color.list_item_read_text));
            }
        }

        return convertView;
    }

    //toggle the selection state in controller
    public void toggleSelection(int position) {
        // SparseBooleanArray.get returns false for absent keys, so an unselected position becomes
        // selected.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    //deselect all
    public void removeSelection() {
        // Replaces the array rather than clearing it, so an array obtained earlier from
        // getSelectedIds keeps the old selection.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    //update selected items sparse array
    public void selectView(int position, boolean value) {

        // Only true is stored; deselecting removes the key so getSelectedCount stays exact.
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    /**
     * Counts selected positions, valid because unselected ones are never stored.
     */
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live array, not a copy; changes made through it affect highlighting on the next
     * repaint.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }


    /**
     * Only repaints; the model's list must already hold the new headers, since getCount and
     * getView read it directly.
     */
    public void updateModel() {
        notifyDataSetChanged();
    }


    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById; btnViewProfile
     * decides which view handles the profile click.
     */
    static class ViewHolderChatsListRow {
        public TextView tvUsername;
        public TextView tvValue;
        public TextView tvDateTime;
        public ImageView ivImageLeft;
        public Button btnViewProfile;
        public View ivIsOnline;
    }
}
