/*
 * Binds each Message of a ConversationModel to a chat row, placing it on the local user's card or
 * the other participant's card by comparing the sender id with mThisBoyId. getView reuses rows
 * through a ViewHolderConversationRow kept in the view tag. On each bind it fills the body by
 * message type, then the delivery status line, then the avatar, and last sets which views show on
 * the chosen side. Avatars and media thumbnails load asynchronously through AQuery. User actions
 * such as saving media, releasing private photos and translating go back to the
 * ConversationController through handleMessage. The adapter reads the model's conversation list
 * directly, and updateModel only notifies observers after that list has changed.
 */
package com.drasario.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.ConversationController;
import com.drasario.models.ConversationModel;
import com.drasario.models.Message;
import com.drasario.utils.Dates;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.RoundedAvatarDrawable;
import com.drasario.views.ProfileMaterialActivity;

import fr.castorflex.android.flipimageview.library.FlipImageView;

import java.util.Locale;

/**
 * Rows come from the model's conversation list, which is also handed to ArrayAdapter. getCount and
 * getView read that list through mModel rather than through ArrayAdapter's own accessors.
 */
public class ConversationListAdapter extends ArrayAdapter<Message> {
    /**
     * Layout resource inflated for every new row and also passed to the superclass.
     */
    int mTextViewResourceId;
    /**
     * Supplies the conversation list, plus the other user's language and username, which the
     * translate check and the profile screen title use.
     */
    private ConversationModel mModel;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Compared with each message's sender id to decide which side of the row is shown.
     */
    private int mThisBoyId;
    /**
     * Receives every user action from a row as a handleMessage call with a code and a payload.
     */
    private ConversationController mController;
    /**
     * Applied to the four text views on every bind, not only when a row is first inflated.
     */
    private Typeface mTfThin;

    /**
     * The model must be non-null here because the superclass call dereferences it at once. The
     * later null checks on mModel and its list only cover a conversation list that has gone null.
     */
    public ConversationListAdapter(Context context, int textViewResourceId, ConversationModel model, int thisBoyId, ConversationController controller, Typeface tfThin) {
        super(context, textViewResourceId, model.getConversation());
        this.mModel = model;
        this.mTextViewResourceId = textViewResourceId;
        // Cached once, so each new row is inflated without looking up the service again.
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mThisBoyId = thisBoyId;
        this.mController = controller;
        this.mTfThin = tfThin;
    }

    /**
     * Returns null when the model or its list is missing, or when the index is out of range. On
     * SDK levels above 18, position i maps to list index i - 1. With three messages, i = 1 gives
     * index 0 and i = 3 gives index 2, while i = 0 and i = 4 give null. On older levels the
     * mapping is direct for 0 through size - 1. getView indexes the list by position itself and
     * does not go through this method.
     */
    @Override
    public Message getItem(int i) {
        Message m = null;
        if (this.mModel == null || this.mModel.getConversation() == null) {
            // Do nothing
        } else if (Build.VERSION.SDK_INT > 18) {
            // Positions are shifted by one on newer platforms
            if (i >= 1 && (i - 1 < this.mModel.getConversation().size())) {
                m = this.mModel.getConversation().get(i - 1);
            }
        } else if (i >= 0 && (i < this.mModel.getConversation().size())) {
            m = this.mModel.getConversation().get(i);
        }

        return m;
    }

    /**
     * Zero when the model or its list is missing, otherwise the list size. The count does not
     * change with the SDK-dependent shift used by getItem.
     */
    @Override
    public int getCount() {
        return (this.mModel == null || this.mModel.getConversation() == null ? 0 : this.mModel.getConversation().size());
    }

    /**
     * Builds or recycles a row and fills it for the message at position. Content is set first,
     * then the status text, then avatar and visibility per side. The order matters because the
     * visibility blocks decide which of the texts filled earlier actually show.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // When there is no list or the position is past its end, nothing is inflated or bound. The
        // convertView passed in, possibly null, is returned unchanged.
        if (this.mModel == null || this.mModel.getConversation() == null || position >= this.mModel.getConversation().size()) {

        } else {
            // A null entry in the list is allowed and gets error text below instead of content.
            final Message message = this.mModel.getConversation().get(position);

            final ViewHolderConversationRow holder;

            if (convertView == null) {
                // attachToRoot is false because the ListView adds the returned row to the parent
                // itself.
                convertView = mInflater.inflate(this.mTextViewResourceId, parent, false);

                holder = new ViewHolderConversationRow();

                holder.cvThisBoy = (CardView) convertView.findViewById(R.id.card_view_conversation_row_item_message_thisboy);
                holder.cvOtherBoy = (CardView) convertView.findViewById(R.id.card_view_conversation_row_item_message_otherboy);


                //avatars & buttons
                holder.ivImageThisBoy = (ImageView) convertView.findViewById(R.id.conversation_row_item_image_thisboy);
                holder.ivImageOtherBoy = (ImageView) convertView.findViewById(R.id.conversation_row_item_image_otherboy);
                holder.btnSaveMediaOther = (ImageView) convertView.findViewById(R.id.conversation_row_item_message_savephoto_button);

                //text fields
                holder.tvValueThisBoy = (TextView) convertView.findViewById(R.id.conversation_row_item_message_value_thisboy);
                holder.tvValueOtherBoy = (TextView) convertView.findViewById(R.id.conversation_row_item_message_value_otherboy);
                holder.tvDateTimeThisBoy = (TextView) convertView.findViewById(R.id.conversation_row_item_message_status_thisboy);
                holder.tvDateTimeOtherBoy = (TextView) convertView.findViewById(R.id.conversation_row_item_message_status_otherboy);

                // privates
                holder.btnReleasePrivates = (Button) convertView.findViewById(R.id.conversation_row_item_message_sendprivates_button);

                //image fields
                holder.btnTranslate = (FlipImageView) convertView.findViewById(R.id.conversation_row_item_message_translate_button);
                holder.btnTransUrl = (Button) convertView.findViewById(R.id.conversation_row_item_message_transurl_button);
                holder.ivPhotoButtonMessageOtherBoy = (LinearLayout) convertView.findViewById(R.id.conversation_row_item_message_photobuton_otherboy);
                holder.ivPhotoMessageOtherBoy = (ImageView) convertView.findViewById(R.id.conversation_row_item_message_photo_otherboy);
                holder.ivPhotoMessageThisBoy = (ImageView) convertView.findViewById(R.id.conversation_row_item_message_photo_thisboy);

                // The holder in the tag lets recycled rows skip every findViewById call.
                convertView.setTag(holder);
            } else {
                // A recycled row keeps the previous message's images, texts, listeners and
                // visibility. Every branch below must therefore reset whatever it relies on.
                holder = (ViewHolderConversationRow) convertView.getTag();
            }

            // Reapplied on every bind so recycled rows and new rows look the same.
            holder.tvValueThisBoy.setTypeface(this.mTfThin);
            holder.tvValueOtherBoy.setTypeface(this.mTfThin);
            holder.tvDateTimeThisBoy.setTypeface(this.mTfThin);
            holder.tvDateTimeOtherBoy.setTypeface(this.mTfThin);

            // Both sides get the text because the side is not known for a null message. The method
            // returns early further down, before the side is picked.
            if (message == null) {
                holder.tvValueThisBoy.setText("Can't load message. Error 679");
                holder.tvValueOtherBoy.setText("Can't load message. Error 679");
            } else if (message.getType() == null) {
                holder.tvValueThisBoy.setText("Can't load message. Error 549");
                holder.tvValueOtherBoy.setText("Can't load message. Error 549");
            } else {
                // The photo value may carry extra parts after '|'; only the first part is kept.
                // For example, "abc|x" becomes "abc" and the URL ends in "/abc.jpg". setValue
                // changes the message stored in the model, so later binds and the save button see
                // the trimmed name.
                if (message.getType().equals("photo")) {
                    String photoFilenameRaw = message.getValue();
                    if (photoFilenameRaw.contains("|")) {
                        String[] photoFilenameParts = photoFilenameRaw.split("\\|");
                        if (photoFilenameParts.length > 0) {
                            message.setValue(photoFilenameParts[0]);
                        }
                    }
                    // The image URL is made from the storage host and the large profile photo path
                    // in WapoApplication, plus the value and ".jpg".
                    String photoUrlThumb = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gProfilePhotoLargePath + "/" + message.getValue() + ".jpg";

                    AQuery aq = new AQuery(convertView);
                    if (this.mThisBoyId == message.getBoyFromId()) {
                        // AQuery image arguments: memory and file cache on, target width 250 px
                        // for downsampling, no fallback resource, no preset bitmap, fade-in only
                        // when the image comes from the network, and aspect ratio 1.0 for a square
                        // view.
                        aq.id(holder.ivPhotoMessageThisBoy).image(photoUrlThumb, true, true, 250, 0, null, AQuery.FADE_IN_NETWORK, 1.0f);
                    } else {
                        aq.id(holder.ivPhotoMessageOtherBoy).image(photoUrlThumb, true, true, 250, 0, null, AQuery.FADE_IN_NETWORK, 1.0f);
                    }
                } else if (message.getType().equals("locat")) {
                    if (this.mThisBoyId == message.getBoyFromId()) {
                        holder.ivPhotoMessageThisBoy.setImageResource(R.drawable.map);
                    } else {
                        holder.ivPhotoMessageOtherBoy.setImageResource(R.drawable.map);
                    }
                } else if (message.getType().equals("priva")) {
                    // Both sides get the private-photos label, and the visibility blocks later
                    // decide which one shows.
                    holder.tvValueThisBoy.setText(this.mContext.getResources().getString(R.string.message_type_private_photos));
                    holder.tvValueOtherBoy.setText(this.mContext.getResources().getString(R.string.message_type_private_photos));
                } else if (message.getType().equals("video")) {
                    // The video thumbnail is read from the video thumbnail path and cached neither
                    // in memory nor on file. video_button_default is the fallback when loading
                    // fails.
                    String photoUrl = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gVideoThumbnailPath + "/" + message.getValue() + ".jpg";
                    AQuery aq = new AQuery(convertView);
                    if (this.mThisBoyId == message.getBoyFromId()) {
                        // The default drawable is set before loading so a thumbnail from the
                        // recycled row's last message does not stay visible while the new one
                        // loads.
                        holder.ivPhotoMessageThisBoy.setImageResource(R.drawable.video_button_default);
                        aq.id(holder.ivPhotoMessageThisBoy).image(photoUrl, false, false, 0, R.drawable.video_button_default, null, AQuery.FADE_IN_NETWORK, 1.0f);
                    } else {
                        holder.ivPhotoMessageOtherBoy.setImageResource(R.drawable.video_button_default);
                        aq.id(holder.ivPhotoMessageOtherBoy).image(photoUrl, false, false, 0, R.drawable.video_button_default, null, AQuery.FADE_IN_NETWORK, 1.0f);
                    }
                }
                //Type = trans
                else if (message.getType().equals("trans")) {
                    try {
                        String[] messageValueParts = message.getValue().split("\\|");

                        if (messageValueParts.length > 0) {
                            final String url = messageValueParts[0];
                            final String packageName = messageValueParts[1];
                            String s = messageValueParts[2];
                            final String warning = messageValueParts[3];
                            final String warningButtonText = messageValueParts[4];
                            String text = messageValueParts[5];
                            holder.btnTransUrl.setText(text);

                            // The listener captures the parsed parts, so each tap acts on the
                            // message bound at that moment.
                            holder.btnTransUrl.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {

                                    // if no package name is given, open the url directly
                                    if (packageName.length() == 0) {
                                        Intent url_intent = new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(url));
                                        url_intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from the
                                        // adapter's context even when it is not an Activity.
                                        url_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        url_intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                        getContext().startActivity(url_intent);
                                    }
                                    // if a package name is specified, search it
                                    else {
                                        PackageManager pm = getContext().getPackageManager();
                                        try {
                                            // Only serves as an installed check: a missing package
                                            // throws NameNotFoundException, which leads to the
                                            // dialog below. The returned info is discarded.
                                            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                                            // Once the package is found, the same generic
                                            // ACTION_VIEW URL intent is sent; the intent is not
                                            // tied to that package.
                                            Intent url_intent = new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(url));
                                            url_intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                            url_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            url_intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                            getContext().startActivity(url_intent);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            // The dialog is built with the context of the tapped
                                            // view's root view, not with the adapter's context.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
                                            builder.setMessage(warning)
                                                    .setCancelable(true)
                                                    .setPositiveButton(warningButtonText, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // The positive button opens the store page for the
                                                            // missing package name.
                                                            Intent url_intent = new Intent(
                                                                    Intent.ACTION_VIEW,
                                                                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                                                            url_intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                                            url_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            url_intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                                            getContext().startActivity(url_intent);
                                                        }
                                                    })
                                                    .setNegativeButton(getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // Cancel only closes the dialog; no intent is sent.
                                                            dialog.cancel();
                                                        }
                                                    });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        }
                                    }
                                }
                            });

                        }
                    } catch (Exception e) {
                        // Too few parts: no stale text or link from a recycled row
                        holder.btnTransUrl.setText("");
                        // Removing the listener makes taps do nothing for this row.
                        holder.btnTransUrl.setOnClickListener(null);
                    }
                } else if (message.getType().equals("url")) {
                    try {
                        String[] messageValueParts = message.getValue().split("\\|");

                        if (messageValueParts.length > 0) {
                            String text = messageValueParts[messageValueParts.length - 1];
                            holder.tvValueThisBoy.setText(text);
                            holder.tvValueOtherBoy.setText(text);
                        } else {
                            holder.tvValueThisBoy.setText("Error loading url. Error 248");
                            holder.tvValueOtherBoy.setText("Error loading url. Error 248");
                        }
                    } catch (Exception e) {
                        holder.tvValueThisBoy.setText("Error loading url. Error 249");
                        holder.tvValueOtherBoy.setText("Error loading url. Error 249");
                    }
                }
                // type = text
                else {
                    // Covers "text" and any type not matched above, showing the raw value on both
                    // sides.
                    holder.tvValueThisBoy.setText(message.getValue());
                    holder.tvValueOtherBoy.setText(message.getValue());
                }
            }

            // The status text is only set when a send date exists. Any other status value, or a
            // missing date, leaves the recycled row's previous status text in place.
            if (message != null && message.getDtSent() != null) {
                switch (message.getStatus()) {
                    case 0:
                        // Only the local side's status changes here; the other side's text is left
                        // as it was.
                        holder.tvDateTimeThisBoy.setText(this.mContext.getResources().getString(R.string.status_sending));
                        break;
                    case 1:
                        if ("video".equals(message.getType())) {
                            holder.tvDateTimeThisBoy.setText(this.mContext.getResources().getString(R.string.status_video_failed) + " " + "\u00d7");
                            holder.tvDateTimeOtherBoy.setText(this.mContext.getResources().getString(R.string.status_video_failed));
                        } else {
                            holder.tvDateTimeThisBoy.setText(this.mContext.getResources().getString(R.string.status_not_sent_tap_to_resend));
                        }
                        break;
                    case 2:
                        holder.tvDateTimeThisBoy.setText(Dates.dateFormattedShort(message.getDtSent()) + " " + "\u2713");
                        holder.tvDateTimeOtherBoy.setText(Dates.dateFormattedShort(message.getDtSent()));
                        break;
                }
            }

            // A missing message shows only its error text
            if (message == null) {
                // The card visibility from the row's previous bind is not changed on this path.
                return convertView;
            }

            int otherBoyId;
            // otherBoyId is whichever participant is not this user. With mThisBoyId 7, a message
            // from 7 to 12 gives 12, and a message from 12 to 7 also gives 12.
            if (this.mThisBoyId == message.getBoyFromId())
                otherBoyId = message.getBoyToId();
            else
                otherBoyId = message.getBoyFromId();
            // A final copy so the profile listeners below can capture it.
            final int finalOtherBoyId = otherBoyId;

            String photoFilename;

            // Own message: the local card and avatar show, and every other-side view is hidden.
            if (message.getBoyFromId() == this.mThisBoyId) {

                holder.cvThisBoy.setVisibility(View.VISIBLE);
                holder.cvOtherBoy.setVisibility(View.GONE);

                // The local avatar filename comes from stored preferences. An empty result is
                // swapped for gNoPhotoFilename so the placeholder check below catches it.
                photoFilename = PrimitiveDataStorage.getString(this.mContext, "kAccountMainPhotoFilename");
                if (photoFilename.equals("")) {
                    photoFilename = WapoApplication.gNoPhotoFilename;
                }

                // Filenames containing "nophoto", "priva" or "unrat" get a round letter badge
                // instead of a network load.
                if (photoFilename.contains("nophoto") || photoFilename.contains("priva") || photoFilename.contains("unrat")) {
                    String usernameThisBoy = PrimitiveDataStorage.getString(this.mContext, "kAccountUsername");

                    int color = this.mContext.getResources().getColor(R.color.conversation_bubble_color_this_user);
                    String text;
                    // The badge shows the first character of the stored username, or "?" when it
                    // is empty.
                    if (usernameThisBoy.length() > 0)
                        text = usernameThisBoy.substring(0, 1);
                    else
                        text = "?";
                    TextDrawable drawable = TextDrawable.builder().buildRound(text, color);

                    holder.ivImageThisBoy.setImageDrawable(drawable);
                } else {
                    // Two URLs for the same file: the 300 path is tried first, and the legacy grid
                    // path is used only when the first request does not return 200.
                    final String photoUrlThumbLegacy = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + photoFilename;
                    final String photoUrlThumb = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath300 + "/" + photoFilename;

                    // Declared final so the async callbacks can use the row's AQuery and holder
                    // after getView returns.
                    final AQuery aq = new AQuery(convertView);
                    final ViewHolderConversationRow row = holder;

                    // try the 300px thumbnail first, fall back to the legacy thumbnail
                    AjaxCallback<Bitmap> thumbCallback = new AjaxCallback<Bitmap>() {
                        @Override
                        public void callback(String url, Bitmap bm, AjaxStatus status) {
                            // Only HTTP 200 replaces the avatar. If the legacy request also fails,
                            // the view keeps whatever drawable it already had, which may be the
                            // recycled row's old avatar.
                            if (status.getCode() == 200) {
                                RoundedAvatarDrawable rad = new RoundedAvatarDrawable(bm);
                                row.ivImageThisBoy.setImageDrawable(rad);
                            } else {
                                aq.ajax(photoUrlThumbLegacy, Bitmap.class, 0, new AjaxCallback<Bitmap>() {
                                    @Override
                                    public void callback(String url, Bitmap bm, AjaxStatus status) {
                                        if (status.getCode() == 200) {
                                            RoundedAvatarDrawable rad = new RoundedAvatarDrawable(bm);
                                            row.ivImageThisBoy.setImageDrawable(rad);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Starts the first request; the avatar is set later, when a callback runs.
                    aq.ajax(photoUrlThumb, Bitmap.class, 0, thumbCallback);
                }

                holder.ivImageThisBoy.setVisibility(View.VISIBLE);
                holder.tvDateTimeThisBoy.setVisibility(View.VISIBLE);

                holder.ivImageOtherBoy.setVisibility(View.GONE);
                holder.tvDateTimeOtherBoy.setVisibility(View.GONE);
                holder.tvValueOtherBoy.setVisibility(View.GONE);
                // The profile button is not looked up when the holder is built, so this guard only
                // acts if that field has been set.
                if (holder.btnViewProfileOtherBoy != null)
                    holder.btnViewProfileOtherBoy.setVisibility(View.GONE);

                // Photo, video and location show the media view and hide the text. The final else
                // covers text, url, priva and trans on this side, showing tvValueThisBoy.
                if (message.getType().equals("photo")) {
                    holder.ivPhotoMessageThisBoy.setVisibility(View.VISIBLE);
                    holder.ivPhotoButtonMessageOtherBoy.setVisibility(View.GONE);
                    holder.btnSaveMediaOther.setVisibility(View.GONE);
                    holder.tvValueThisBoy.setVisibility(View.GONE);
                    holder.btnReleasePrivates.setVisibility(View.GONE);
                    holder.btnTransUrl.setVisibility(View.GONE);
                    holder.btnTranslate.setVisibility(View.GONE);
                } else if (message.getType().equals("video")) {
                    holder.ivPhotoMessageThisBoy.setVisibility(View.VISIBLE);
                    holder.ivPhotoButtonMessageOtherBoy.setVisibility(View.GONE);
                    holder.btnSaveMediaOther.setVisibility(View.GONE);
                    holder.tvValueThisBoy.setVisibility(View.GONE);
                    holder.btnReleasePrivates.setVisibility(View.GONE);
                    holder.btnTransUrl.setVisibility(View.GONE);
                    holder.btnTranslate.setVisibility(View.GONE);
                } else if (message.getType().equals("locat")) {
                    holder.ivPhotoMessageThisBoy.setVisibility(View.VISIBLE);
                    holder.ivPhotoButtonMessageOtherBoy.setVisibility(View.GONE);
                    holder.btnSaveMediaOther.setVisibility(View.GONE);
                    holder.tvValueThisBoy.setVisibility(View.GONE);
                    holder.btnReleasePrivates.setVisibility(View.GONE);
                    holder.btnTransUrl.setVisibility(View.GONE);
                    holder.btnTranslate.setVisibility(View.GONE);
                } else {
                    holder.ivPhotoMessageThisBoy.setVisibility(View.GONE);
                    holder.ivPhotoButtonMessageOtherBoy.setVisibility(View.GONE);
                    holder.btnSaveMediaOther.setVisibility(View.GONE);
                    holder.tvValueThisBoy.setVisibility(View.VISIBLE);
                    holder.btnReleasePrivates.setVisibility(View.GONE);
                    holder.btnTransUrl.setVisibility(View.GONE);
                    holder.btnTranslate.setVisibility(View.GONE);
                }

            } else {

                // Other user's message: the other card shows, and the local avatar, status and
                // text are hidden below.
                holder.cvThisBoy.setVisibility(View.GONE);
                holder.cvOtherBoy.setVisibility(View.VISIBLE);

                // The other user's avatar filename is the message's photo filename with ".jpg"
                // appended, so the placeholder check works on the full name.
                photoFilename = message.getPhotoFilename() + ".jpg";

                // With no profile button, the other user's avatar itself becomes the link to the
                // profile screen.
                if (holder.btnViewProfileOtherBoy != null) {
                    holder.btnViewProfileOtherBoy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The keyboard is hidden before the profile screen opens so it does
                            // not stay over the new activity.
                            InputMethodManager imm = (InputMethodManager) v.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            // Started from the application context, which is why NEW_TASK is set.
                            // The extras carry both user ids and the model's username of the other
                            // user as the title.
                            Intent intent = new Intent(v.getContext().getApplicationContext(), ProfileMaterialActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("ThisBoyId", mThisBoyId);
                            intent.putExtra("ThatBoyId", finalOtherBoyId);
                            intent.putExtra("Title", mModel.getUsernameThatBoy());
                            v.getContext().getApplicationContext().startActivity(intent);
                        }
                    });
                } else {
                    holder.ivImageOtherBoy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            // Tap flash: alpha goes from 1 to 0 over 50 ms, then reverses once, so
                            // the avatar is visible again after about 100 ms. The profile opens
                            // only when the animation ends.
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
                                    InputMethodManager imm = (InputMethodManager) v.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    Intent intent = new Intent(v.getContext().getApplicationContext(), ProfileMaterialActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("ThisBoyId", mThisBoyId);
                                    intent.putExtra("ThatBoyId", finalOtherBoyId);
                                    intent.putExtra("Title", mModel.getUsernameThatBoy());
                                    v.getContext().getApplicationContext().startActivity(intent);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            v.startAnimation(animation);
                        }
                    });
                }

                // Same placeholder rule as the local side, but the badge letter comes from the
                // message's username and uses the other user's bubble color.
                if (photoFilename.contains("nophoto") || photoFilename.contains("priva") || photoFilename.contains("unrat")) {
                    int color = this.mContext.getResources().getColor(R.color.conversation_bubble_color_other_user);
                    String text = message.getUsername().length() > 0 ? message.getUsername().substring(0, 1) : "?";
                    TextDrawable drawable = TextDrawable.builder().buildRound(text, color);

                    holder.ivImageOtherBoy.setImageDrawable(drawable);

                } else {
                    // Same two-step thumbnail load as the local side, targeting ivImageOtherBoy.
                    final String photoUrlThumbLegacy = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + photoFilename;
                    final String photoUrlThumb = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath300 + "/" + photoFilename;

                    final AQuery aq = new AQuery(convertView);
                    final ViewHolderConversationRow row = holder;

                    // try the 300px thumbnail first, fall back to the legacy thumbnail
                    AjaxCallback<Bitmap> thumbCallback = new AjaxCallback<Bitmap>() {
                        @Override
                        public void callback(String url, Bitmap bm, AjaxStatus status) {
                            if (status.getCode() == 200) {
                                RoundedAvatarDrawable rad = new RoundedAvatarDrawable(bm);
                                row.ivImageOtherBoy.setImageDrawable(rad);
                            } else {
                                aq.ajax(photoUrlThumbLegacy, Bitmap.class, 0, new AjaxCallback<Bitmap>() {
                                    @Override
                                    public void callback(String url, Bitmap bm, AjaxStatus status) {
                                        if (status.getCode() == 200) {
                                            RoundedAvatarDrawable rad = new RoundedAvatarDrawable(bm);
                                            row.ivImageOtherBoy.setImageDrawable(rad);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    aq.ajax(photoUrlThumb, Bitmap.class, 0, thumbCallback);
                }

                // Visibility here applies to every type; the type blocks below then switch on the
                // views that type needs.
                holder.ivImageOtherBoy.setVisibility(View.VISIBLE);
                holder.tvDateTimeOtherBoy.setVisibility(View.VISIBLE);

                if (holder.btnViewProfileOtherBoy != null) {
                    holder.btnViewProfileOtherBoy.setVisibility(View.VISIBLE);
                }

                holder.ivImageThisBoy.setVisibility(View.GONE);
                holder.tvDateTimeThisBoy.setVisibility(View.GONE);
                holder.tvValueThisBoy.setVisibility(View.GONE);

                // Photo from the other user: the photo container and save button show.
                // messageValue is the filename already trimmed at the first '|' above.
                if (message.getType().equals("photo")) {
                    holder.ivPhotoButtonMessageOtherBoy.setVisibility(View.VISIBLE);
                    holder.btnSaveMediaOther.setVisibility(View.VISIBLE);
                    holder.ivPhotoMessageThisBoy.setVisibility(View.GONE);
                    holder.tvValueOtherBoy.setVisibility(View.GONE);
                    holder.btnReleasePrivates.setVisibility(View.GONE);
                    holder.btnTransUrl.setVisibility(View.GONE);
                    holder.tvDateTimeOtherBoy.setVisibility(View.VISIBLE);
                    holder.btnTranslate.setVisibility(View.GONE);

                    final String messageValue = message.getValue();
                    holder.btnSaveMediaOther.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Subscribed users, or builds where premium features are free, send
                            // code 30 with the filename. Everyone else sends code 35 with the same
                            // value.
                            if (WapoApplication.isUserSubscribed(mContext) || WapoApplication.arePremiumFeaturesFree(mContext)) {
                                mController.handleMessage(30, messageValue);
                            } else {
                                mController.handleMessage(35, messageValue);
                            }
                        }
                    });

                } else if (message.getType().equals("video")) {
                    holder.ivPhotoButtonMessageOtherBoy.setVisibility(View.VISIBLE);
                    holder.btnSaveMediaOther.setVisibility(View.VISIBLE);
                    holder.ivPhotoMessageThisBoy.setVisibility(View.GONE);
                    holder.tvValueOtherBoy.setVisibility(View.GONE);
                    holder.btnReleasePrivates.setVisibility(View.GONE);
                    holder.btnTransUrl.setVisibility(View.GONE);
                    holder.tvDateTimeOtherBoy.setVisibility(View.VISIBLE);
                    holder.btnTranslate.setVisibility(View.GONE);

                    final String messageValue = message.getValue();
                    // Same rule as photos, but the code is 31 for the allowed case and 35
                    // otherwise.
                    holder.btnSaveMediaOther.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (WapoApplication.isUserSubscribed(mContext) || WapoApplication.arePremiumFeaturesFree(mContext)) {
                                mController.handleMessage(31, messageValue);
                            } else {
                                mController.handleMessage(35, messageValue);
                            }
                        }
                    });


                } else if (message.getType().equals("priva")) {
                    // Only the release button shows, and the status line is hidden for this type.
                    holder.ivPhotoMessageThisBoy.setVisibility(View.GONE);
                    holder.ivPhotoButtonMessageOtherBoy.setVisibility(View.GONE);
                    holder.btnSaveMediaOther.setVisibility(View.GONE);
                    holder.tvValueOtherBoy.setVisibility(View.GONE);
                    holder.btnReleasePrivates.setVisibility(View.VISIBLE);
                    holder.btnTransUrl.setVisibility(View.GONE);
                    holder.tvDateTimeOtherBoy.setVisibility(View.GONE);
                    holder.btnTranslate.setVisibility(View.GONE);

                    holder.btnReleasePrivates.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Releasing sends the localized "privates sent" string as an ordinary
                            // message through the controller.
                            mController.handleMessage(ConversationController.MESSAGE_SEND_MESSAGE, mContext.getString(R.string.message_privatessent));
                        }
                    });

                } else if (message.getType().equals("locat")) {
                    // Location shows the photo container holding the map drawable; the save button
                    // stays hidden.
                    holder.ivPhotoButtonMessageOtherBoy.setVisibility(View.VISIBLE);
                    holder.btnSaveMediaOther.setVisibility(View.GONE);
                    holder.ivPhotoMessageThisBoy.setVisibility(View.GONE);
                    holder.tvValueOtherBoy.setVisibility(View.GONE);
                    holder.btnReleasePrivates.setVisibility(View.GONE);
                    holder.btnTransUrl.setVisibility(View.GONE);
                    holder.tvDateTimeOtherBoy.setVisibility(View.VISIBLE);
                    holder.btnTranslate.setVisibility(View.GONE);

                } else if (message.getType().equals("trans")) {
                    // Only the link button shows. Its label and listener were set, or cleared, in
                    // the content step above.
                    holder.ivPhotoMessageThisBoy.setVisibility(View.GONE);
                    holder.ivPhotoButtonMessageOtherBoy.setVisibility(View.GONE);
                    holder.btnSaveMediaOther.setVisibility(View.GONE);
                    holder.tvValueOtherBoy.setVisibility(View.GONE);
                    holder.btnReleasePrivates.setVisibility(View.GONE);
                    holder.btnTransUrl.setVisibility(View.VISIBLE);
                    holder.tvDateTimeOtherBoy.setVisibility(View.GONE);
                    holder.btnTranslate.setVisibility(View.GONE);

                } else if (message.getType().equals("url")) {
                    // Shows the last '|' part chosen in the content step, with the status line.
                    holder.ivPhotoMessageThisBoy.setVisibility(View.GONE);
                    holder.ivPhotoButtonMessageOtherBoy.setVisibility(View.GONE);
                    holder.btnSaveMediaOther.setVisibility(View.GONE);
                    holder.tvValueOtherBoy.setVisibility(View.VISIBLE);
                    holder.btnReleasePrivates.setVisibility(View.GONE);
                    holder.btnTransUrl.setVisibility(View.GONE);
                    holder.tvDateTimeOtherBoy.setVisibility(View.VISIBLE);
                    holder.btnTranslate.setVisibility(View.GONE);
                } else {
                    // Plain text from the other user; the translate button's visibility is decided
                    // by the block below.
                    holder.ivPhotoMessageThisBoy.setVisibility(View.GONE);
                    holder.ivPhotoButtonMessageOtherBoy.setVisibility(View.GONE);
                    holder.btnSaveMediaOther.setVisibility(View.GONE);
                    holder.tvValueOtherBoy.setVisibility(View.VISIBLE);
                    holder.btnReleasePrivates.setVisibility(View.GONE);
                    holder.btnTransUrl.setVisibility(View.GONE);
                    holder.tvDateTimeOtherBoy.setVisibility(View.VISIBLE);


                    //////////////
                    //TRANSLATOR//
                    //////////////
                    {

                        // Each non-empty language, the model's and the message's, is compared with
                        // the device language by containment in both directions, ignoring case.
                        // Both containments hold only when the strings are equal. So with device
                        // "en", "en-US" counts as foreign, and an empty language never does.
                        Boolean isForeignLanguage = false;

                        if (this.mModel.getThatBoyLanguage().length() > 0) {
                            if (!this.mModel.getThatBoyLanguage().toLowerCase().contains(Locale.getDefault().getLanguage().toString().toLowerCase()))
                                isForeignLanguage = true;
                            if (!Locale.getDefault().getLanguage().toString().toLowerCase().contains(this.mModel.getThatBoyLanguage().toLowerCase()))
                                isForeignLanguage = true;
                        }

                        if (message.getLanguage().toLowerCase().length() > 0) {
                            if (!message.getLanguage().toLowerCase().contains(Locale.getDefault().getLanguage().toString().toLowerCase()))
                                isForeignLanguage = true;
                            if (!Locale.getDefault().getLanguage().toString().toLowerCase().contains(message.getLanguage().toLowerCase()))
                                isForeignLanguage = true;
                        }

                        if (isForeignLanguage) {
                            holder.btnTranslate.setVisibility(View.VISIBLE);

                            // The listener is replaced on every bind so the flip sends the action
                            // that matches the message's current state. A translated message is
                            // untranslated and any other message is translated, with the Message
                            // object passed as the payload.
                            if (message.getIsTranslated()) {
                                final Message messageToUntranslate = message;

                                holder.btnTranslate.setOnFlipListener(new FlipImageView.OnFlipListener() {
                                    @Override
                                    public void onFlipStart(FlipImageView view) {
                                    }

                                    @Override
                                    public void onFlipEnd(FlipImageView view) {
                                        // Runs when the flip animation ends, not when it starts.
                                        mController.handleMessage(ConversationController.MESSAGE_UNTRANSLATE_MESSAGE, messageToUntranslate);
                                    }

                                    @Override
                                    public void onClick(FlipImageView view) {
                                    }
                                });

                            } else {
                                final Message messageToTranslate = message;

                                holder.btnTranslate.setOnFlipListener(new FlipImageView.OnFlipListener() {
                                    @Override
                                    public void onFlipStart(FlipImageView view) {
                                    }

                                    @Override
                                    public void onFlipEnd(FlipImageView view) {
                                        mController.handleMessage(ConversationController.MESSAGE_TRANSLATE_MESSAGE, messageToTranslate);
                                    }

                                    @Override
                                    public void onClick(FlipImageView view) {
                                    }
                                });

                            }
                        } else {
                            // Hidden when both languages are empty or match the device, so a
                            // recycled row does not show a stale translate button.
                            holder.btnTranslate.setVisibility(View.GONE);
                        }

                    }
                }
            }
        }

        // Reached after a full bind or after the guard at the top; in the guard case this may be
        // null.
        return convertView;
    }

    /**
     * Only notifies observers. The caller must change the model's conversation list first, since
     * the adapter reads that list directly.
     */
    public void updateModel() {
        this.notifyDataSetChanged();
    }

    /**
     * Caches a row's view lookups in the row's tag. Both sides' views live in one holder, and
     * getView switches them with visibility.
     */
    static class ViewHolderConversationRow {
        public CardView cvThisBoy;
        public CardView cvOtherBoy;

        //avatars & buttons
        public ImageView ivImageThisBoy;
        public ImageView ivImageOtherBoy;
        /**
         * Save button shown only for photos and videos from the other user.
         */
        public ImageView btnSaveMediaOther;
        /**
         * No lookup in getView fills this field; getView checks it for null before every use.
         */
        public Button btnViewProfileOtherBoy;
        public Button btnTransUrl;
        public Button btnReleasePrivates;

        //text fields
        public TextView tvValueThisBoy;
        public TextView tvValueOtherBoy;
        public TextView tvDateTimeThisBoy;
        public TextView tvDateTimeOtherBoy;

        //photo fields
        public FlipImageView btnTranslate;
        /**
         * Container shown for the other user's photo, video and location messages.
         */
        public LinearLayout ivPhotoButtonMessageOtherBoy;
        public ImageView ivPhotoMessageOtherBoy;
        public ImageView ivPhotoMessageThisBoy;
    }
}
