/*
 * Shows one conversation between two account ids as a list and sends every user action to a
 * ConversationController as a MESSAGE_* code. The controller answers through the Handler that
 * onCreate registers with this fragment as its callback; handleMessage reads each reply and posts
 * the matching UI change (adapter refresh, progress dialog, toast, text box) to mHandler. Photos
 * and videos arrive from the multipicker pickers, pass through the picker callbacks into
 * processPhoto or processVideo, and are then handed to the controller. onActivityResult rebuilds a
 * picker when its field is null, using the mCameraOutputPath that onSaveInstanceState stores and
 * onActivityCreated restores. Shared photos and recently sent photos go out one at a time, each
 * next one started by the reply to the previous send.
 */
package com.drasario.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.support.v4.app.RemoteInput;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.VideoPicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;
import com.mopub.mobileads.MoPubView;
import com.thefinestartist.utils.service.ServiceUtil;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.adapters.ConversationListAdapter;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.controllers.ConversationController;
import com.drasario.controllers.LockedController;
import com.drasario.daos.MessageDao;
import com.drasario.models.ConversationModel;
import com.drasario.models.Message;
import com.drasario.models.OnChangeListener;
import com.drasario.models.Photo;
import com.drasario.utils.MyLocation;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.widgets.SubscriptionDialogs;

import fr.castorflex.android.flipimageview.library.FlipImageView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConversationFragment extends ListFragment implements
        OnChangeListener<ConversationModel>,
        Handler.Callback {

    private static final int ID_PHOTO_GALLERY = 1;
    private static final int ID_PHOTO_CAMERA = 2;

    private static final int ID_VIDEO_GALLERY = 3;
    private static final int ID_VIDEO_CAMERA = 4;

    /**
     * Request code for RecentlySentPhotosActivity. onActivityResult tests it after the multipicker
     * library's own request codes, and reads the chosen filenames only under this code.
     */
    private static final int REQUEST_CODE_RECENTLY_SENT_PHOTOS = 10001;

    /**
     * Gallery image picker. getPhotoFromGallery creates it; onActivityResult makes a new one when
     * the field is null, so code that reaches it after a recreation cannot assume it holds the
     * instance that started the pick.
     */
    ImagePicker mImagePicker;
    /**
     * Every chosen image is handed to processPhoto on its own with photo number -1, so picking
     * several images starts several separate photo sends, in list order.
     */
    ImagePickerCallback mImagePickerCallback = new ImagePickerCallback() {
        @Override
        public void onImagesChosen(List<ChosenImage> images) {
            for (int i = 0; i < images.size(); i++) {
                ChosenImage image = images.get(i);
                // Writes the picked image's toString to the log at error level, as a trace of each
                // pick.
                Log.e("Wapo", "SIZE: " + image.toString());
                processPhoto(image.getOriginalPath(), -1);
            }
        }

        @Override
        public void onError(String s) {
            // A picker error is only logged; the user sees no message and nothing is sent.
            Log.e(WapoApplication.getTag(), "ERROR: " + s);
        }
    };

    /**
     * Camera image picker. The path returned by pickImage is kept in mCameraOutputPath, so a new
     * picker built in onActivityResult can be reinitialized with the file the camera wrote.
     */
    CameraImagePicker mCameraImagePicker;
    // A camera pick is handled like a gallery pick
    ImagePickerCallback mCameraImagePickerCallback = mImagePickerCallback;

    VideoPicker mVideoPicker;
    /**
     * Each chosen video goes to processVideo with its duration and original path. processVideo
     * decides whether the clip is short enough and has a sendable extension.
     */
    VideoPickerCallback mVideoPickerCallback = new VideoPickerCallback() {
        @Override
        public void onVideosChosen(List<ChosenVideo> videos) {
            for (int i = 0; i < videos.size(); i++) {
                ChosenVideo video = videos.get(i);
                Log.e("Wapo", "SIZE: " + videos.toString());
                processVideo(video.getDuration(), video.getOriginalPath());
            }
        }

        @Override
        public void onError(String s) {
            Log.e(WapoApplication.getTag(), "ERROR: " + s);
        }
    };

    /**
     * Camera video picker. It shares mCameraOutputPath with the camera image picker, so only the
     * most recent camera capture, photo or video, can be restored after recreation.
     */
    CameraVideoPicker mCameraVideoPicker;
    // A camera pick is handled like a gallery pick
    VideoPickerCallback mCameraVideoPickerCallback = mVideoPickerCallback;

    /**
     * The model holds both ids, the other user's name and language, and the message list that the
     * adapter shows. It stays null when the activity intent has no extras, and most handlers then
     * return early.
     */
    private ConversationModel mModel;
    private ConversationListAdapter mAdapter;
    /**
     * Receives every user action as a MESSAGE_* code. Its replies come back through the Handler
     * registered in onCreate.
     */
    private ConversationController mController;

    private EditText mEdMessageTextBox;
    private ImageButton mBtnSend;

    /**
     * Built on the thread that runs onCreate. Every case in handleMessage posts its UI work here
     * instead of touching views directly.
     */
    private Handler mHandler;
    /**
     * Read from the isFromProfile extra and passed unchanged as the argument of
     * MESSAGE_LOAD_CONVERSATION.
     */
    private boolean mIsFromProfile;
    private ActionBar mActionBar;

    /**
     * Image URIs shared into the app through the sharedImages extra. The head of the list is
     * resolved, removed and sent; the next one is sent only when MESSAGE_UPLOAD_PHOTO_DONE
     * arrives. The list is set to null when the user declines.
     */
    ArrayList<Uri> mSharedImageUris = null;
    /**
     * Text shared in through the intent, or a Wear voice reply. onCreateView sends it once and
     * then sets it to null, so a later view creation does not send it again.
     */
    String mSharedText = null;
    /**
     * Filenames returned by RecentlySentPhotosActivity. Confirming the dialog sends the first one,
     * and each MESSAGE_SEND_MESSAGE_DONE removes and sends the next until the list is empty.
     */
    ArrayList<String> mRecentlySharedImageUrls = null;
    ViewGroup mVgBannerAdHolder = null;

    /**
     * Translate button. It is visible only after a load finds a message in a language other than
     * the device language; its flip animation triggers translation of the text box.
     */
    private FlipImageView mBtnTranslate;

    MoPubView mVgBannerAdMoPub = null;
    /**
     * Ad view in the list header, created only on API levels above 18. onDestroy destroys it when
     * it exists.
     */
    MoPubView mMoPubMediumView = null;

    /**
     * Each progress dialog is created when its operation starts. It is dismissed and set back to
     * null when the operation ends or in onPause, so null means that no such dialog is on screen
     * and progress updates skip it.
     */
    private ProgressDialog mPdUploadVideo;
    private ProgressDialog mPdUploadPhoto;
    private ProgressDialog mPdSaveMedia;
    private ProgressDialog mPdTranslate;
    private ProgressDialog mPdUpdateLocation;

    /**
     * The loading spinner and the list holder are shown in turn: MESSAGE_LOAD_CONVERSATION_START
     * shows the spinner, and the load done and error cases show the list.
     */
    private RelativeLayout mRlLoadingHolder;
    private LinearLayout mLlListHolder;

    /**
     * Output file path of the last camera capture. It is saved under picker_path and read back in
     * onActivityCreated, so a camera picker rebuilt after recreation knows which file to read. It
     * starts as an empty string.
     */
    String mCameraOutputPath = "";

    /**
     * Builds the model, controller and adapter from the launching activity's extras. Without
     * extras none of them are created, and onCreateView then shows its error state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing activity or missing resources means the fragment is not attached, so nothing
        // can be built and every field stays null.
        if (getActivity() == null || getResources() == null) {
            return;
        }

        mHandler = new Handler();

        // Lets this fragment add the conversation_fragment menu that onCreateOptionsMenu inflates.
        setHasOptionsMenu(true);

        // Get intent extras
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {

            // The static application context is filled here if it is still null. The controller
            // and the adapter below both take it, so this must happen before either is built.
            if (WapoApplication.gApplicationContext == null) {
                WapoApplication.gApplicationContext = getActivity()
                        .getApplicationContext();
            }

            mModel = new ConversationModel();
            mController = new ConversationController(mModel,
                    WapoApplication.gApplicationContext);
            // Registers this fragment as the Handler.Callback for the controller's replies. Every
            // MESSAGE_*_DONE, _ERROR and progress code handled in handleMessage arrives through
            // this handler.
            mController.addOutboxHandler(new Handler(this));

            // getInt yields 0 for a missing key, so a launch without these ids gives a model with
            // id 0 rather than an exception.
            mModel.setThisBoyId(extras.getInt("thisBoyId"));
            mModel.setThatBoyId(extras.getInt("thatBoyId"));
            mIsFromProfile = extras.getBoolean("isFromProfile");
            mModel.setUsernameThatBoy(extras.getString("usernameThatBoy"));
            if (mModel.getUsernameThatBoy() == null) {

            }

            // Starts by assuming the other user writes in the device language, lowercased, such as
            // en. The last received message may override this below, and a finished load may
            // override it again.
            mModel.setThatBoyLanguage(Locale.getDefault().getLanguage().toString().toLowerCase());

            // Guess the language the other boy speaks from the last message received from him.
            // Skipped when the account is secure.
            if (WapoApplication.isAccountSecure(getActivity()) == false) {
                // Reads the most recent message received from the other user for these two ids.
                // That message's stored language replaces the device default when it is neither
                // null nor empty.
                MessageDao messageDao = new MessageDao(getActivity().getApplicationContext());
                Message lastMessageReceived = messageDao.getLastReceivedMessageInConversation(mModel.getThisBoyId(), mModel.getThatBoyId());
                if (lastMessageReceived != null) {
                    String lastReceivedLanguage = lastMessageReceived.getLanguage();
                    if (lastReceivedLanguage != null && lastReceivedLanguage.length() > 0) {
                        mModel.setThatBoyLanguage(lastReceivedLanguage);
                    }
                }
            }

            // Makes sure the message list is not null, so the adapter and the single-message
            // append in NOTIFY_DATA_SET_CHANGED have a list to work on before the first load.
            if (mModel.getConversation() == null) {
                mModel.setConversation(new ArrayList<Message>());
            }

            // Loads the light font from the app assets and hands it to the adapter together with
            // the model, the account id and the controller.
            String fontPath = "Roboto-Light.ttf";
            // Loading Font Face
            Typeface tfThin = Typeface.createFromAsset(getActivity()
                    .getAssets(), fontPath);

            mAdapter = new ConversationListAdapter(
                    WapoApplication.gApplicationContext,
                    R.layout.row_item_conversation, mModel,
                    WapoApplication.getAccountId(WapoApplication.gApplicationContext),
                    mController, tfThin);
            setListAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            // getParcelableArrayList returns null when the extra is absent; the size checks in
            // onCreateView treat null as nothing shared.
            mSharedImageUris = extras.getParcelableArrayList("sharedImages");

            mSharedText = extras.getString("sharedText");
            // When no text was shared, falls back to a Wear voice reply in the same intent. The
            // reply is read twice, once to test for null and once to convert it to a String.
            if (mSharedText == null || mSharedText.length() == 0) {
                mSharedText = (getWearVoiceReplyMessageText(getActivity().getIntent()) == null) ? null : getWearVoiceReplyMessageText(
                        getActivity().getIntent()).toString();
            }
        }

    }

    /**
     * Inflates the layout and binds the views. When onCreate built a model, it also wires send and
     * translate, requests the conversation load, and sends any shared text or photos.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewer = inflater.inflate(R.layout.fragment_conversation,
                container, false);

        // Track the screen for internal analytics
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "aConversationView");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ConversationView");
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
        WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        if (getActivity() == null || getResources() == null) {
            return viewer;
        }

        // Setup action bar
        Toolbar toolbar = (Toolbar) viewer.findViewById(R.id.toolbar);
        if (toolbar != null) {
            ((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
            mActionBar = ((ActionBarActivity) getActivity())
                    .getSupportActionBar();
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        mBtnSend = (ImageButton) viewer
                .findViewById(R.id.conversations_button_send);
        mEdMessageTextBox = (EditText) viewer
                .findViewById(R.id.conversation_messageTextBox);
        mBtnTranslate = (FlipImageView) viewer.findViewById(R.id.conversations_button_translate);
        mRlLoadingHolder = (RelativeLayout) viewer.findViewById(R.id.progress_bar_holder);
        mLlListHolder = (LinearLayout) viewer.findViewById(R.id.list_holder);

        // Everything in this branch needs mModel and mController from onCreate.
        if (mModel != null) {
            // Show username
            mActionBar.setTitle(mModel.getUsernameThatBoy());

            // Silences the click sound on the send button.
            mBtnSend.setSoundEffectsEnabled(false);
            mBtnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String messageValue = mEdMessageTextBox.getText()
                            .toString();
                    // Empty text is not sent. The text box is not cleared on click; it is cleared
                    // later by MESSAGE_SEND_MESSAGE_LOCAL_DONE or MESSAGE_SEND_MESSAGE_ERROR.
                    if (messageValue.length() > 0) {
                        // Track the screen for internal analytics
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "aConversationView");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ConversationView");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
                        WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                        // Send the message
                        mController.handleMessage(
                                ConversationController.MESSAGE_SEND_MESSAGE,
                                messageValue);
                    }
                }
            });

            // Translation starts when the flip animation ends, not on click, and only for
            // non-empty text. The translated text comes back as MESSAGE_TRANSLATE_NEW_MESSAGE_DONE
            // and replaces the text box content.
            mBtnTranslate.setOnFlipListener(new FlipImageView.OnFlipListener() {
                @Override
                public void onFlipStart(FlipImageView button) {
                    // Do nothing.
                }

                @Override
                public void onFlipEnd(FlipImageView button) {
                    // Done animating. Now translate the message.
                    String messageValue = mEdMessageTextBox.getText()
                            .toString();
                    if (messageValue.length() > 0) {
                        mController.handleMessage(
                                ConversationController.MESSAGE_TRANSLATE_NEW_MESSAGE,
                                messageValue);
                    }
                }

                @Override
                public void onClick(FlipImageView button) {
                    // Do nothing.
                }
            });

            // Load the messages
            mController.handleMessage(
                    ConversationController.MESSAGE_LOAD_CONVERSATION,
                    mIsFromProfile);

            // Shared text is sent right after the load request and then set to null, so a second
            // onCreateView on the same fragment does not send it again.
            if (mSharedText != null) {
                mController.handleMessage(
                        ConversationController.MESSAGE_SEND_MESSAGE,
                        mSharedText);
                mSharedText = null;
            }

            // One confirmation covers all shared photos. The text is are_you_sure_share_photo for
            // one photo and are_you_sure_share_photos for two or more.
            if (mSharedImageUris != null && mSharedImageUris.size() > 0) {
                String message = getResources().getString(
                        R.string.are_you_sure_share_photo);

                if (mSharedImageUris.size() > 1) {
                    message = getResources().getString(
                            R.string.are_you_sure_share_photos);
                }

                AlertDialog.Builder builderSendSharedPhotos = new AlertDialog.Builder(
                        getActivity());
                builderSendSharedPhotos
                        .setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(
                                getActivity()
                                        .getResources()
                                        .getString(
                                                R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {

                                        // Only the first URI is resolved here. The query asks for
                                        // the file path and display name columns, and the other
                                        // URIs wait for MESSAGE_UPLOAD_PHOTO_DONE, which resolves
                                        // the next one the same way.
                                        String[] filePathColumn = {
                                                MediaStore.Images.Media.DATA,
                                                OpenableColumns.DISPLAY_NAME
                                        };

                                        Cursor cursor = WapoApplication.gApplicationContext
                                                .getContentResolver()
                                                .query(mSharedImageUris.get(0),
                                                        filePathColumn,
                                                        null,
                                                        null,
                                                        null);
                                        if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
                                            // Reads only the first row's DATA column, and closes
                                            // the cursor before processing. A null or empty cursor,
                                            // or one without that column, leaves the list untouched
                                            // and sends nothing.
                                            cursor.moveToFirst();

                                            int columnIndex = cursor
                                                    .getColumnIndex(MediaStore.Images.Media.DATA);
                                            String filePath = cursor
                                                    .getString(columnIndex);
                                            cursor.close();

                                            // The URI is removed before processing, so the
                                            // upload-done handler continues with the next one
                                            // instead of sending this one again.
                                            mSharedImageUris.remove(0);
                                            processPhoto(filePath, -1);
                                        } else if (cursor != null) {
                                            cursor.close();
                                        }

                                    }
                                })
                        .setNeutralButton(
                                getActivity()
                                        .getResources()
                                        .getString(
                                                R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Declining drops the whole list, so no later upload-done
                                        // event sends any of the shared photos.
                                        dialog.cancel();
                                        mSharedImageUris = null;
                                    }
                                });
                AlertDialog alertSendSharedPhotos = builderSendSharedPhotos
                        .create();
                alertSendSharedPhotos.show();
            }
            if (WapoApplication.getAccountId(getActivity().getApplicationContext()) > 1) {
            }
        } else {
            // The conversation could not be set up.
            Toast toast = Toast.makeText(WapoApplication.gApplicationContext,
                    "ERROR 295: Email support@app.example with the error number!",
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // Without a model, the text box, the send button and the action bar are hidden. The
            // screen is left with only the error toast.
            mEdMessageTextBox.setVisibility(View.GONE);
            mBtnSend.setVisibility(View.GONE);
            mActionBar.hide();
        }

        return viewer;
    }

    /**
     * Restores the camera output path, then adds the ad header. The path is restored before the
     * attachment check, so a picker rebuilt in onActivityResult can still use it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey("picker_path")) {
            mCameraOutputPath = savedInstanceState.getString("picker_path");
        }

        if (getActivity() == null || getResources() == null) {
            return;
        }

        // The ad header is added only on API levels above 18. On older devices the list has no
        // header view at all.
        if (Build.VERSION.SDK_INT > 18) {
            View headerView = getActivity().getLayoutInflater().inflate(
                    R.layout.header_conversation, null);
            mMoPubMediumView = (MoPubView) headerView.findViewById(R.id.adview);
            // Automatic ad refresh is turned off, so the header loads at most one ad for this
            // view.
            mMoPubMediumView.setAutorefreshEnabled(false);
            // The medium ad loads when the user is either unsubscribed or has the stored premium
            // type free, and, on top of that, remote config's medium_ads_enabled is true.
            // Otherwise the ad view is hidden, but the header is still added to the list.
            if ((WapoApplication.isUserSubscribed(getActivity()) == false || PrimitiveDataStorage.getString(getActivity()
                    .getApplicationContext(), "kPremiumType").equalsIgnoreCase("free")) && WapoApplication.gFirebaseRemoteConfig.getBoolean("medium_ads_enabled")) {
                // Remote config decides whether to display the medium ads.
                mMoPubMediumView.setAdUnitId(WapoApplication.gMoPubAdUnitId_Medium);
                mMoPubMediumView.loadAd();
            } else {
                mMoPubMediumView.setVisibility(View.GONE);
            }
            getListView().addHeaderView(headerView);
        }

        // Keeps focus on the rows rather than their child views, so a tap on a row reaches
        // onListItemClick.
        getListView().setItemsCanFocus(false);
    }

    /**
     * Acts on the tapped message according to its status and type. For status 1, a video shows the
     * video_not_sent toast and any other type is resent. For status 2, the message is played,
     * viewed, shown on a map, opened as a link or copied. Other statuses do nothing.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (getActivity() == null || getResources() == null) {
            return;
        }

        // Does nothing without a model or for a position the adapter has no item for.
        if (mModel == null || mAdapter.getItem(position) == null) {
            return;
        }

        if (mAdapter.getItem(position).getStatus() == 1) {
            if (mAdapter.getItem(position).getType()
                    .equalsIgnoreCase("video")) {
                Toast toast = Toast
                        .makeText(WapoApplication.gApplicationContext,
                                getResources().getString(R.string.video_not_sent),
                                Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                mController.handleMessage(
                        ConversationController.MESSAGE_RESEND_MESSAGE,
                        mAdapter.getItem(position));
            }

        } else if (mAdapter.getItem(position).getStatus() == 2) {
            if (mAdapter.getItem(position).getType()
                    .equalsIgnoreCase("video")) {
                mController.handleMessage(
                        ConversationController.MESSAGE_PLAY_VIDEO,
                        mAdapter.getItem(position));
            } else {
                // View photo fullscreen
                if (mAdapter.getItem(position).getType()
                        .equalsIgnoreCase("photo")) {
                    // Hides the soft keyboard before the full-screen photo viewer opens.
                    InputMethodManager imm = (InputMethodManager) WapoApplication.gApplicationContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            mEdMessageTextBox.getWindowToken(), 0);
                    MessageDao dao = new MessageDao(
                            WapoApplication.gApplicationContext);
                    ArrayList<String> photoFilenames = new ArrayList<String>();
                    // For secure accounts, the photo filenames come from the model. Otherwise they
                    // are read from the database for the two ids, so the viewer can page through
                    // every photo in the conversation.
                    if (WapoApplication.isAccountSecure(getActivity())) {
                        photoFilenames = mModel.getPhotoFilenames();
                    } else {
                        photoFilenames = dao
                                .getConversationPhotos(mModel.getThisBoyId(),
                                        mModel.getThatBoyId());
                    }
                    // Finds the tapped photo by comparing each filename with the message value
                    // plus .jpg. For example, value abc in x.jpg, y.jpg, abc.jpg gives index 2.
                    // With no match the index ends equal to the list size.
                    int indexCurrentPhoto = 0;
                    for (String photo : photoFilenames) {
                        if (photo.equals(mAdapter.getItem(position).getValue()
                                + ".jpg")) {
                            break;
                        }
                        indexCurrentPhoto++;
                    }
                    Intent intent = new Intent(getActivity()
                            .getApplicationContext(),
                            FullScreenViewActivity.class);
                    intent.putStringArrayListExtra("photoFilenames",
                            photoFilenames);
                    intent.putExtra("position", indexCurrentPhoto);

                    // Start new activity
                    getActivity().startActivity(intent);

                    // Display location on map
                } else if (mAdapter
                        .getItem(position)
                        .getType()
                        .equalsIgnoreCase(
                                "locat")) {
                    // The value holds latitude and longitude separated by a pipe; for example,
                    // 52.1|4.3 splits into 52.1 and 4.3. The value must have at least two parts.
                    String messageValue = mAdapter.getItem(position).getValue();
                    String[] messageValueParts = messageValue.split("\\|");
                    String latitude = messageValueParts[0];
                    String longitude = messageValueParts[1];
                    // Secure accounts open LocationActivity, but only when the Play Services check
                    // passes. When it fails, nothing opens.
                    if (WapoApplication.isAccountSecure(getActivity())) {
                        if (WapoApplication
                                .checkPlayServices(getActivity())) {
                            Intent intent = new Intent(
                                    WapoApplication.gApplicationContext,
                                    LocationActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("Latitude",
                                    String.valueOf(latitude));
                            intent.putExtra("Longitude",
                                    String.valueOf(longitude));
                            intent.putExtra("Username",
                                    mModel.getUsernameThatBoy());
                            WapoApplication.gApplicationContext
                                    .startActivity(intent);
                        }
                    } else {

                        // Other accounts need the maps shared library installed. Without it, the
                        // maps_not_available toast is shown.
                        if (WapoApplication
                                .hasSystemSharedLibraryInstalled(
                                        WapoApplication.gApplicationContext,
                                        "com.google.android.maps")) {

                            String mapClassName = "com.drasario.views.MapViewerActivity";
                            boolean mapsAvailable = false; // used to decide
                            // which view
                            // to show to
                            // the user

                            try {
                                // The map activity is looked up by name at runtime. When the class
                                // cannot be loaded, mapsAvailable stays false and nothing opens.
                                Class.forName(mapClassName);
                                mapsAvailable = true;
                            } catch (Exception e) {
                            }

                            if (mapsAvailable) {
                                InputMethodManager imm = (InputMethodManager) WapoApplication.gApplicationContext
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(
                                        mEdMessageTextBox.getWindowToken(), 0);
                                Class<?> mapClass = null;
                                if (mapClassName != null) {
                                    try {
                                        mapClass = Class.forName(mapClassName);
                                    } catch (ClassNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (mapClass != null) {
                                    Intent intent = new Intent(
                                            WapoApplication.gApplicationContext,
                                            mapClass);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("Latitude",
                                            String.valueOf(latitude));
                                    intent.putExtra("Longitude",
                                            String.valueOf(longitude));
                                    intent.putExtra("Username",
                                            mModel.getUsernameThatBoy());
                                    WapoApplication.gApplicationContext
                                            .startActivity(intent);
                                } else {
                                    // nope, we don't have Maps. Open browser
                                    // instead and display map there
                                    String uri = String
                                            .format(Locale.ENGLISH,
                                                    "http://maps.google.com/maps?daddr=%f,%f (%s)",
                                                    Double.valueOf(latitude),
                                                    Double.valueOf(longitude),
                                                    mModel.getUsernameThatBoy());
                                    // The URL above is formatted with Locale.ENGLISH so %f always
                                    // writes a dot as the decimal mark. For example, 52.1 and 4.3
                                    // with name sam give daddr=52.100000,4.300000 (sam).
                                    Intent intent = new Intent(
                                            android.content.Intent.ACTION_VIEW,
                                            Uri.parse(uri));
                                    startActivity(intent);
                                }
                            }
                        } else {
                            Toast toast = Toast
                                    .makeText(
                                            WapoApplication.gApplicationContext,
                                            getResources().getString(
                                                    R.string.maps_not_available),
                                            Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }

                } else if (mAdapter.getItem(position).getType()
                        .equalsIgnoreCase("url")) {

                    // Open link in browser
                    String realMessageValue = "Error loading url. Error 249";
                    try {
                        String[] messageValueParts = mAdapter.getItem(position)
                                .getValue().split("\\|");
                        if (messageValueParts.length > 0) {
                            realMessageValue = messageValueParts[messageValueParts.length - 1];
                        } else {
                            realMessageValue = "Error loading url. Error 248";
                        }
                    } catch (Exception ex) {

                    }

                    ArrayList<String> links = pullLinks(realMessageValue);
                    if (links != null && links.size() > 0) {
                        String link = links.get(0);
                        if (!link.contains("http"))
                            link = "http://" + link;
                        Intent browse = new Intent(
                                android.content.Intent.ACTION_VIEW,
                                Uri.parse(link));
                        startActivity(browse);
                    }
                } else if (mAdapter.getItem(position).getType()
                        .equalsIgnoreCase("text")) {
                    // Copy the text to the clipboard
                    ClipboardManager clipboard = (ClipboardManager) ServiceUtil
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the trimmed text under the clip label simple text, then confirms with
                    // a short centred toast.
                    ClipData clip = ClipData.newPlainText("simple text",
                            mAdapter.getItem(position).getValue().trim());
                    clipboard.setPrimaryClip(clip);
                    Toast clipboardToast = Toast
                            .makeText(
                                    WapoApplication.gApplicationContext,
                                    getString(R.string.copied_to_clipboard),
                                    Toast.LENGTH_SHORT);
                    clipboardToast.setGravity(Gravity.CENTER, 0, 0);
                    clipboardToast.show();
                }
            }
        }

    }

    /**
     * Reports the resume to the application, records which conversation is open for
     * incoming-message matching, and closes the activity when LockedController says the app should
     * lock.
     */
    @Override
    public void onResume() {
        super.onResume();

        WapoApplication.globalOnResume(
                getActivity().getApplicationContext(), "ConversationFragment");

        if (getActivity() == null || getResources() == null) {
            return;
        }

        // track the open conversation so incoming message broadcasts can be matched to it
        WapoApplication.gOtherBoyIdInActiveConversation = mModel == null ? -1 : mModel
                .getThatBoyId();

        // When the app should be locked, the whole activity finishes rather than showing the
        // conversation.
        if (LockedController.shouldLockApp(getActivity()
                .getApplicationContext())) {
            getActivity().finish();
        }
    }

    /**
     * Reports the pause and marks no conversation as open, which makes onMessagesReceived ignore
     * broadcasts. Every progress dialog is dismissed and set to null, so later progress or done
     * replies find no dialog to update.
     */
    @Override
    public void onPause() {
        super.onPause();

        WapoApplication.globalOnPause(
                getActivity().getApplicationContext(), "ConversationFragment");
        // -1 is the no-open-conversation value that onMessagesReceived checks. It is set before
        // the attachment check, so it is reset even when the fragment is detached.
        WapoApplication.gOtherBoyIdInActiveConversation = -1;

        if (getActivity() == null || getResources() == null) {
            return;
        }

        if (mPdUploadVideo != null) {
            if (mPdUploadVideo.isShowing()) {
                mPdUploadVideo.dismiss();
            }
            mPdUploadVideo = null;
        }

        if (mPdUpdateLocation != null) {
            if (mPdUpdateLocation.isShowing()) {
                mPdUpdateLocation.dismiss();
            }
            mPdUpdateLocation = null;
        }

        if (mPdUploadPhoto != null) {
            if (mPdUploadPhoto.isShowing()) {
                mPdUploadPhoto.dismiss();
            }
            mPdUploadPhoto = null;
        }

        if (mPdTranslate != null) {
            if (mPdTranslate.isShowing()) {
                mPdTranslate.dismiss();
            }
            mPdTranslate = null;
        }

        if (mPdSaveMedia != null) {
            if (mPdSaveMedia.isShowing()) {
                mPdSaveMedia.dismiss();
            }
            mPdSaveMedia = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() == null || getResources() == null) {
            return;
        }

        // The menu is cleared before inflating, so items from the host or from an earlier inflate
        // are not duplicated.
        menu.clear();
        inflater.inflate(R.menu.conversation_fragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() == null || getResources() == null) {
            return;
        }

        if (mModel != null) {
            // The send-privates item stays enabled only for the isWapaBuild variant or when the
            // stored kAccountHasPrivatePhotos flag is true. Otherwise it is disabled but still
            // shown.
            if (!WapoApplication.isWapaBuild(getActivity())
                    && !PrimitiveDataStorage.getBoolean(
                    getActivity(),
                    "kAccountHasPrivatePhotos")) {
                menu.findItem(R.id.menu_attach_photo_send_privates)
                        .setEnabled(false);
            }
        } else {
            // Without a model, the menu is closed instead of being adjusted.
            menu.close();
        }
    }

    @Override
    public void onDestroy() {
        // The ad view exists only when onActivityCreated built the header, so it is destroyed only
        // in that case.
        if (mMoPubMediumView != null) {
            mMoPubMediumView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Dispatches menu selections. Every handled item returns true; any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getActivity() == null || getResources() == null) {
            return false;
        }

        if (item.getItemId() == android.R.id.home) {
            // Hides the keyboard before going back, so it does not stay open over the previous
            // screen.
            InputMethodManager imm = (InputMethodManager) WapoApplication.gApplicationContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEdMessageTextBox.getWindowToken(), 0);
            getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_attach_location) {
            // The location callback first clears the shared in-progress flag and the progress
            // dialog, then sends the location only when one was found. A null location ends
            // without any message.
            MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    WapoApplication.gFindingLocationInProgress = false;
                    if (mPdUpdateLocation != null) {
                        if (mPdUpdateLocation.isShowing()) {
                            mPdUpdateLocation.dismiss();
                        }
                        mPdUpdateLocation = null;
                    }

                    if (location != null) {
                        // Keeps the found location as the application's last known location before
                        // sending it as a location message.
                        WapoApplication.gLocLastKnown = location;
                        // Send the location
                        mController
                                .handleMessage(
                                        ConversationController.MESSAGE_SEND_LOCATION_MESSAGE,
                                        location);
                    }
                }
            };

            // One MyLocation instance is shared through the application and created only on first
            // use.
            if (WapoApplication.gMyLocation == null) {
                WapoApplication.gMyLocation = new MyLocation();
            }
            WapoApplication.gFindingLocationInProgress = true;
            WapoApplication.gMyLocation.getLocation(
                    WapoApplication.gApplicationContext, locationResult);
            // The indeterminate dialog can be cancelled, but it has no cancel listener. Cancelling
            // only hides it, and a location found later is still sent.
            mPdUpdateLocation = ProgressDialog.show(
                    getActivity(),
                    "",
                    getResources().getString(R.string.status_findingyourlocation),
                    true, true);
            return true;
        } else if (item.getItemId() == R.id.menu_attach_photo_gallery) {
            // Any exception while starting the gallery picker becomes a long centred toast with a
            // numbered error text.
            try {
                getPhotoFromGallery();
            } catch (Exception ex) {
                Toast toast = Toast.makeText(WapoApplication.gApplicationContext,
                        "ERROR 931. Contact support@app.example",
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_attach_photo_camera) {
            try {
                getPhotoFromCamera();
            } catch (Exception ex) {
                Toast toast = Toast.makeText(WapoApplication.gApplicationContext,
                        "ERROR 643. Contact support@app.example",
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_attach_photo_send_privates) {
            // Sends the message_privatessent string as an ordinary text message through the same
            // path as the send button.
            mController
                    .handleMessage(
                            ConversationController.MESSAGE_SEND_MESSAGE,
                            getActivity()
                                    .getString(
                                            R.string.message_privatessent)
                    );
            return true;
        } else if (item.getItemId() == R.id.menu_attach_photo_recent) {
            // User wants to share a recently sent photo
            Intent intent = new Intent(getActivity()
                    .getApplicationContext(),
                    RecentlySentPhotosActivity.class);

            // Start new activity
            startActivityForResult(intent,
                    REQUEST_CODE_RECENTLY_SENT_PHOTOS);
            return true;
        } else if (item.getItemId() == R.id.menu_attach_video_gallery) {
            // The video-length tip is shown once, to users who are neither subscribed nor on free
            // premium features. kDidShowVideoLengthUpgradeTip is saved before the dialog appears.
            // Upgrade opens subscriptions without picking; Not now continues to the gallery.
            if (WapoApplication.isUserSubscribed(getActivity()) == false
                    && WapoApplication.arePremiumFeaturesFree(getActivity()) == false
                    && PrimitiveDataStorage.getBoolean(WapoApplication.gApplicationContext, "kDidShowVideoLengthUpgradeTip") == false) {
                // Show warning about video length for non-subscribers and allow them to upgrade
                PrimitiveDataStorage.saveBoolean(WapoApplication.gApplicationContext, "kDidShowVideoLengthUpgradeTip", true);
                AlertDialog.Builder builderVideoGalleryWarning = new AlertDialog.Builder(getActivity());
                builderVideoGalleryWarning
                        .setMessage(getResources().getString(R.string.videos_are_free_but_limited_to_6_seconds_upgrade_t))
                        .setCancelable(true)
                        .setPositiveButton(
                                getActivity()
                                        .getResources()
                                        .getString(
                                                R.string.upgrade_exclamation),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        Intent intentUpgrade = new Intent(
                                                getActivity()
                                                        .getApplicationContext(),
                                                SubscriptionsActivity.class);
                                        intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                        intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getActivity()
                                                .getApplicationContext()
                                                .startActivity(
                                                        intentUpgrade);
                                    }
                                })
                        .setNeutralButton(
                                getActivity()
                                        .getResources()
                                        .getString(
                                                R.string.not_now),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                        try {
                                            getVideoFromGallery();
                                        } catch (Exception ex) {
                                            Toast toast = Toast.makeText(WapoApplication.gApplicationContext,
                                                    "ERROR 3. Contact support@app.example",
                                                    Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                    }
                                });
                AlertDialog alertVideoGalleryWarning = builderVideoGalleryWarning
                        .create();
                alertVideoGalleryWarning.show();

            } else {
                getVideoFromGallery();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_attach_video_camera) {
            // Uses the same one-time flag as the gallery item, so seeing the tip for either video
            // source skips it for both. Not now continues to the camera.
            if (WapoApplication.isUserSubscribed(getActivity()) == false
                    && WapoApplication.arePremiumFeaturesFree(getActivity()) == false
                    && PrimitiveDataStorage.getBoolean(WapoApplication.gApplicationContext, "kDidShowVideoLengthUpgradeTip") == false) {
                // Show warning about video length for non-subscribers and allow them to upgrade
                PrimitiveDataStorage.saveBoolean(WapoApplication.gApplicationContext, "kDidShowVideoLengthUpgradeTip", true);
                AlertDialog.Builder builderVideoGalleryWarning = new AlertDialog.Builder(getActivity());
                builderVideoGalleryWarning
                        .setMessage(getResources().getString(R.string.videos_are_free_but_limited_to_6_seconds_upgrade_t))
                        .setCancelable(true)
                        .setPositiveButton(
                                getActivity()
                                        .getResources()
                                        .getString(
                                                R.string.upgrade_exclamation),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        Intent intentUpgrade = new Intent(
                                                getActivity()
                                                        .getApplicationContext(),
                                                SubscriptionsActivity.class);
                                        intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                        intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getActivity()
                                                .getApplicationContext()
                                                .startActivity(
                                                        intentUpgrade);
                                    }
                                })
                        .setNeutralButton(
                                getActivity()
                                        .getResources()
                                        .getString(
                                                R.string.not_now),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                        try {
                                            getVideoFromCamera();
                                        } catch (Exception ex) {
                                            Toast toast = Toast.makeText(WapoApplication.gApplicationContext,
                                                    "ERROR 3. Contact support@app.example",
                                                    Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                    }
                                });
                AlertDialog alertVideoGalleryWarning = builderVideoGalleryWarning
                        .create();
                alertVideoGalleryWarning.show();

            } else {
                getVideoFromCamera();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_viewprofile) {
            InputMethodManager imm = (InputMethodManager) WapoApplication.gApplicationContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEdMessageTextBox.getWindowToken(), 0);
            Intent intent = new Intent(WapoApplication.gApplicationContext,
                    ProfileMaterialActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The profile screen receives both ids and the other user's name as its title.
            intent.putExtra("ThisBoyId", mModel.getThisBoyId());
            intent.putExtra("ThatBoyId", mModel.getThatBoyId());
            intent.putExtra("Title", mModel.getUsernameThatBoy());
            WapoApplication.gApplicationContext.startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_upgrade) {
            InputMethodManager imm = (InputMethodManager) WapoApplication.gApplicationContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEdMessageTextBox.getWindowToken(), 0);
            Intent intentUpgrade = new Intent(
                    WapoApplication.gApplicationContext,
                    SubscriptionsActivity.class);
            intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            WapoApplication.gApplicationContext
                    .startActivity(intentUpgrade);
            return true;
        } else if (item.getItemId() == R.id.menu_block) {
            // Block the other boy
            mController.handleMessage(ConversationController.MESSAGE_BLOCK, true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the controller's replies by msg.what. msg.obj is read before posting, so each
     * runnable keeps its own value. Most cases post their UI work to mHandler, but the two premium
     * alerts show their dialogs directly. Every listed code returns true except
     * NOTIFY_DATA_SET_CHANGED; unknown codes also return false.
     */
    @Override
    public boolean handleMessage(android.os.Message msg) {
        switch (msg.what) {
            case ConversationController.MESSAGE_SEND_MESSAGE_DONE: // messages refreshed
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        // Refreshes the list, then removes and sends the next recently sent photo,
                        // if any. For example, three chosen filenames are sent as one from the
                        // dialog and then two more, one per MESSAGE_SEND_MESSAGE_DONE.
                        mAdapter.notifyDataSetChanged();

                        // Check if you need to send more photos
                        if (mRecentlySharedImageUrls != null
                                && mRecentlySharedImageUrls.size() > 0) {
                            Photo photo = new Photo();
                            photo.setFilename(mRecentlySharedImageUrls
                                    .get(0));
                            mRecentlySharedImageUrls.remove(0);
                            mController
                                    .handleMessage(
                                            ConversationController.MESSAGE_SEND_PHOTO_MESSAGE,
                                            photo);
                        }

                    }

                });
                return true;

            case ConversationController.MESSAGE_SEND_MESSAGE_ERROR: { // message send error

                // msg.obj must be a Boolean. When it is true, the box is still cleared and the
                // list refreshed, but the failure toast is skipped.
                final boolean messageSendErrorDeliberate = (Boolean) msg.obj;

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        mEdMessageTextBox.setText("");
                        mAdapter.notifyDataSetChanged();

                        if (messageSendErrorDeliberate == false) {
                            Toast toast = Toast
                                    .makeText(
                                            WapoApplication.gApplicationContext,
                                            getResources().getString(R.string.message_send_failed),
                                            Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                    }

                });

                return true;
            }

            case ConversationController.MESSAGE_SEND_MESSAGE_LOCAL_DONE: { // message sent
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        // The text box is cleared only when the controller reports the local send,
                        // so typed text stays if the send never gets that far.
                        mEdMessageTextBox.setText("");

                    }

                });

                return true;
            }

            // START PHOTO HANDLING
            case ConversationController.MESSAGE_UPLOAD_PHOTO_PROGRESS: { // photo upload progress
                // msg.obj is an Integer percentage against the dialog's maximum of 100. It is
                // applied only while the upload dialog is showing.
                final int progressPercentage = (Integer) msg.obj;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        if (mPdUploadPhoto != null
                                && mPdUploadPhoto.isShowing()) {
                            mPdUploadPhoto.setProgress(progressPercentage);
                        }
                    }
                });
                return true;
            }
            case ConversationController.MESSAGE_PHOTO_PROCESS_DONE: { // show photo upload progress and start the upload
                final Photo photo = (Photo) msg.obj;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The 0 to 100 upload dialog appears only while attached. Cancelling it
                        // sends MESSAGE_UPLOAD_PHOTO_CANCEL.
                        if (getActivity() != null && getResources() != null) {
                            mPdUploadPhoto = new ProgressDialog(getActivity());

                            mPdUploadPhoto.setCancelable(true);
                            mPdUploadPhoto.setMessage(getResources().getString(R.string.uploading_photo));
                            mPdUploadPhoto.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            mPdUploadPhoto.setProgress(0);
                            mPdUploadPhoto.setMax(100);

                            mPdUploadPhoto.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    // Cancel the upload
                                    mController
                                            .handleMessage(
                                                    ConversationController.MESSAGE_UPLOAD_PHOTO_CANCEL,
                                                    null);
                                }
                            });

                            mPdUploadPhoto.show();
                        }
                        // The upload request goes out whether or not the dialog was shown, so a
                        // detached fragment still uploads.
                        mController
                                .handleMessage(
                                        ConversationController.MESSAGE_UPLOAD_PHOTO,
                                        photo);
                    }
                });

                return true;
            }

            case ConversationController.MESSAGE_UPLOAD_PHOTO_DONE: { // photo uploaded
                final Photo photoUploaded = (Photo) msg.obj;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Dismisses the upload dialog, sends the uploaded photo as a message, then
                        // resolves and starts the next shared photo. This is how the
                        // mSharedImageUris queue advances one photo per finished upload.
                        if (getActivity() != null && getResources() != null
                                && mPdUploadPhoto != null) {
                            if (mPdUploadPhoto.isShowing()) {
                                mPdUploadPhoto.dismiss();
                            }
                            mPdUploadPhoto = null;
                        }

                        mController
                                .handleMessage(
                                        ConversationController.MESSAGE_SEND_PHOTO_MESSAGE,
                                        photoUploaded);
                        if (mSharedImageUris != null
                                && mSharedImageUris.size() > 0) {

                            String[] filePathColumn = {
                                    MediaStore.Images.Media.DATA,
                                    OpenableColumns.DISPLAY_NAME
                            };

                            Cursor cursor = WapoApplication.gApplicationContext
                                    .getContentResolver()
                                    .query(mSharedImageUris.get(0),
                                            filePathColumn,
                                            null,
                                            null,
                                            null);
                            // Same resolution as in the share confirmation: only the first row's
                            // DATA column is read. An unusable cursor stops the queue without
                            // removing the URI.
                            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
                                cursor.moveToFirst();

                                int columnIndex = cursor
                                        .getColumnIndex(MediaStore.Images.Media.DATA);
                                String filePath = cursor
                                        .getString(columnIndex);
                                cursor.close();

                                mSharedImageUris.remove(0);
                                processPhoto(filePath, -1);
                            } else if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                });

                return true;
            }

            case ConversationController.MESSAGE_PHOTO_PROCESS_ERROR: { // photo adding error
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        Toast toast = Toast
                                .makeText(
                                        WapoApplication.gApplicationContext,
                                        getString(R.string.alert_addingphotoerror),
                                        Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }

                });

                return true;
            }

            case ConversationController.MESSAGE_UPLOAD_PHOTO_ERROR: { // photo web service error
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        Toast toast = Toast
                                .makeText(
                                        WapoApplication.gApplicationContext,
                                        getResources()
                                                .getString(
                                                        R.string.photo_send_failed),
                                        Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }

                });

                return true;
            }
            // END PHOTO HANDLING

            case ConversationController.MESSAGE_PLAY_VIDEO_DONE: { // play video
                final Uri uriVideo = (Uri) msg.obj;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        Intent intentVideo = new Intent();
                        intentVideo.setAction(android.content.Intent.ACTION_VIEW);
                        intentVideo.setDataAndType(uriVideo, "video/*");
                        getActivity().startActivity(intentVideo);

                    }

                });

                return true;
            }

            case ConversationController.MESSAGE_UPLOAD_VIDEO_PROGRESS: { // video upload progress
                final int progressPercentageVideoUpload = (Integer) msg.obj;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        if (mPdUploadVideo != null
                                && mPdUploadVideo.isShowing()) {
                            mPdUploadVideo
                                    .setProgress(progressPercentageVideoUpload);
                        }

                    }

                });
                return true;
            }

            case ConversationController.MESSAGE_UPLOAD_VIDEO_DONE: { // video upload finished or cancelled
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        // Closing the dialog here covers both a finished upload and a cancelled
                        // one.
                        if (mPdUploadVideo != null) {
                            if (mPdUploadVideo.isShowing()) {
                                mPdUploadVideo.dismiss();
                            }
                            mPdUploadVideo = null;
                        }

                    }
                });

                return true;
            }

            case ConversationController.MESSAGE_PLAY_VIDEO_FAILED_STILL_PROCESSING: { // video still processing
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        Toast toast = Toast
                                .makeText(
                                        WapoApplication.gApplicationContext,
                                        getResources()
                                                .getString(
                                                        R.string.video_still_processing),
                                        Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }

                });

                return true;
            }

            case ConversationController.MESSAGE_PLAY_VIDEO_ERROR: { // video can't be played
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        Toast toast = Toast
                                .makeText(
                                        WapoApplication.gApplicationContext,
                                        getResources()
                                                .getString(
                                                        R.string.video_cant_be_played),
                                        Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }

                });

                return true;
            }

            case ConversationController.MESSAGE_UPLOAD_VIDEO_ERROR: { // video upload error
                // msg.obj must be a Boolean. The upload dialog is dismissed in both cases, but the
                // video_send_failed toast appears only when the value is false.
                final boolean videoUploadErrorDeliberate = (Boolean) msg.obj;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        if (mPdUploadVideo != null) {
                            if (mPdUploadVideo.isShowing()) {
                                mPdUploadVideo.dismiss();
                            }
                            mPdUploadVideo = null;
                        }

                        if (videoUploadErrorDeliberate == false) {
                            Toast toast = Toast
                                    .makeText(
                                            WapoApplication.gApplicationContext,
                                            getResources().getString(R.string.video_send_failed),
                                            Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                    }

                });
                return true;
            }

            case ConversationController.MESSAGE_SAVE_MEDIA_DONE: { // media saved
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        // Only closes the saving dialog; no confirmation toast follows a
                        // successful save.
                        if (mPdSaveMedia != null) {
                            if (mPdSaveMedia.isShowing()) {
                                mPdSaveMedia.dismiss();
                            }
                            mPdSaveMedia = null;
                        }
                    }
                });
                return true;
            }

            case ConversationController.MESSAGE_SAVE_MEDIA_ERROR: { // media save error
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        if (mPdSaveMedia != null) {
                            if (mPdSaveMedia.isShowing()) {
                                mPdSaveMedia.dismiss();
                            }
                            mPdSaveMedia = null;
                        }

                        Toast toast = Toast
                                .makeText(
                                        WapoApplication.gApplicationContext,
                                        getResources().getString(R.string.something_went_wrong),
                                        Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                return true;
            }

            case ConversationController.MESSAGE_SAVE_MEDIA_BEGIN: { // show media save progress
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        // An indeterminate, cancelable dialog with no cancel listener, so
                        // cancelling hides it without stopping the save.
                        mPdSaveMedia = new ProgressDialog(getActivity());
                        mPdSaveMedia.setIndeterminate(true);
                        mPdSaveMedia.setCancelable(true);
                        mPdSaveMedia.setMessage(getResources().getString(R.string.saving_media));
                        mPdSaveMedia.show();

                    }

                });

                return true;
            }

            case ConversationController.MESSAGE_SAVE_MEDIA_PREMIUM_ALERT: { // saving media is premium only
                if (getActivity() != null && getResources() != null) {
                    // Shown directly instead of through mHandler, and only while attached.
                    AlertDialog alert = SubscriptionDialogs
                            .PremiumOnly_SavePhotosVideos(getActivity());
                    alert.show();
                }

                return true;
            }

            case ConversationController.MESSAGE_TRANSLATE_MESSAGE_DONE: { // translating done

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Refreshes the list and closes the translate dialog only while attached.
                        if (getActivity() != null && getResources() != null) {
                            mAdapter.notifyDataSetChanged();
                            if (mPdTranslate != null) {
                                if (mPdTranslate.isShowing()) {
                                    mPdTranslate.dismiss();
                                }
                                mPdTranslate = null;
                            }
                        }

                        // Refresh the conversation list
                        Intent intentMessageLocalDone = new Intent(
                                "com.drasario.messagesent");
                        WapoApplication.gApplicationContext
                                .sendBroadcast(intentMessageLocalDone);
                    }
                });

                return true;

            }
            case ConversationController.MESSAGE_TRANSLATE_MESSAGE_ERROR: { // translating error

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        if (mPdTranslate != null) {
                            if (mPdTranslate.isShowing()) {
                                mPdTranslate.dismiss();
                            }
                            mPdTranslate = null;
                        }

                        Toast toast = Toast
                                .makeText(
                                        WapoApplication.gApplicationContext,
                                        getResources().getString(R.string.something_went_wrong),
                                        Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }

                });

                return true;

            }
            case ConversationController.MESSAGE_TRANSLATE_MESSAGE_BEGIN: { // show translate progress

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        // An indeterminate, cancelable dialog with no cancel listener. The
                        // translate done, new-message done and error cases close it.
                        mPdTranslate = new ProgressDialog(getActivity());
                        mPdTranslate.setIndeterminate(true);
                        mPdTranslate.setCancelable(true);
                        mPdTranslate.setMessage(getResources().getString(R.string.translating));
                        mPdTranslate.show();

                    }

                });

                return true;

            }

            case ConversationController.MESSAGE_TRANSLATE_MESSAGE_PREMIUM_ALERT: { // translating is premium only

                if (getActivity() != null && getResources() != null) {
                    AlertDialog alert = SubscriptionDialogs
                            .PremiumOnly_Translate(getActivity());
                    alert.show();
                }

                return true;

            }

            case ConversationController.MESSAGE_TRANSLATE_NEW_MESSAGE_DONE: { // translated message ready

                final String translatedMessage = (String) msg.obj;

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        // The translation replaces the typed text but is not sent; the user sends
                        // it with the send button.
                        mEdMessageTextBox.setText(translatedMessage);

                        if (mPdTranslate != null) {
                            if (mPdTranslate.isShowing()) {
                                mPdTranslate.dismiss();
                            }
                            mPdTranslate = null;
                        }

                    }

                });

                return true;

            }

            case ConversationController.MESSAGE_BLOCK_DONE: { // blocking done

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        // The block confirmation is a short Snackbar anchored to the list holder.
                        Snackbar.make(mLlListHolder,
                                getResources().getString(R.string.toast_blocked),
                                Snackbar.LENGTH_SHORT).show();

                    }

                });

                return true;

            }
            case ConversationController.MESSAGE_BLOCK_ERROR: { // blocking error

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        Toast toast = Toast
                                .makeText(
                                        getActivity(),
                                        getResources()
                                                .getString(
                                                        R.string.blocking_change_failed),
                                        Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0,
                                0);
                        toast.show();

                    }

                });

                return true;

            }
            case ConversationController.MESSAGE_LOAD_CONVERSATION_DONE: { // messages loaded
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        // Hides the spinner and shows the list, then decides whether the translate
                        // button is needed.
                        mRlLoadingHolder.setVisibility(View.GONE);
                        mLlListHolder.setVisibility(View.VISIBLE);

                        // Find out what languages we have in this conversation
                        // and decide whether we need to show the Translate button.
                        Boolean isForeignLanguage = false;
                        // A message counts as foreign when its lowercase language and the device
                        // language do not each contain the other, which means when they differ.
                        // The last foreign message sets the model language. For example, device en
                        // with messages en, de, fr shows the button and leaves fr.
                        for (int i = 0; i < mModel.getConversation().size(); i++) {
                            Message message = mModel.getConversation().get(i);
                            if (message != null && message.getLanguage() != null && message.getLanguage().toLowerCase().length() > 0) {
                                if (message.getLanguage().toLowerCase().contains(Locale.getDefault().getLanguage().toString().toLowerCase()) == false) {
                                    // Found a foreign message
                                    isForeignLanguage = true;
                                    mModel.setThatBoyLanguage(message.getLanguage().toLowerCase());
                                }
                                if (Locale.getDefault().getLanguage().toString().toLowerCase().contains(message.getLanguage().toLowerCase()) == false) {
                                    // Found a foreign message
                                    isForeignLanguage = true;
                                    mModel.setThatBoyLanguage(message.getLanguage().toLowerCase());
                                }
                            }
                        }
                        if (isForeignLanguage == true) {
                            mBtnTranslate.setVisibility(View.VISIBLE);
                        } else {
                            mBtnTranslate.setVisibility(View.GONE);
                        }
                    }

                });
                return true;
            }

            case ConversationController.MESSAGE_LOAD_CONVERSATION_ERROR: { // messages loading error

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        mRlLoadingHolder.setVisibility(View.GONE);
                        mLlListHolder.setVisibility(View.VISIBLE);

                        Toast toast = Toast
                                .makeText(
                                        getActivity()
                                                .getApplicationContext(),
                                        getResources().getString(
                                                R.string.cant_load_messages),
                                        Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0,
                                0);
                        toast.show();

                    }

                });

                return true;

            }
            case ConversationController.NOTIFY_DATA_SET_CHANGED: { // new message or whole conversation to show

                // msg.obj is either one Message, which is appended to the current list, or an
                // ArrayList of Message, which replaces the list. The check uses getClass, so only
                // an object of exactly the Message class is appended.
                final Object finalMsgObject = msg.obj;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        if (finalMsgObject.getClass() == Message.class) {
                            // A single message: add it to the end of the conversation.
                            Message msgNew = (Message) finalMsgObject;
                            if (msgNew != null) {
                                ArrayList<Message> conversationMessages = mModel.getConversation();
                                conversationMessages.add(msgNew);
                                mModel.setConversation(conversationMessages);
                            }
                        } else {
                            // A whole list: replace the conversation.
                            ArrayList<Message> conversationMessages = (ArrayList<Message>) finalMsgObject;
                            if (conversationMessages != null) {
                                mModel.setConversation(conversationMessages);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });

                return false;
            }

            case ConversationController.MESSAGE_LOAD_CONVERSATION_START: { // show loading progress

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        // Shows the spinner in place of the list until the load done or error case
                        // swaps them back.
                        mRlLoadingHolder.setVisibility(View.VISIBLE);
                        mLlListHolder.setVisibility(View.GONE);

                    }

                });

                return true;

            }
        }

        return false;
    }

    /**
     * Model change notifications are ignored; the list is refreshed through handleMessage instead.
     */
    @Override
    public void onChange(ConversationModel model) {
    }

    /**
     * Called with a new-message broadcast intent that lists otherBoyIds. When this conversation's
     * other id is in the list, it asks the controller to reload, at most once per intent. It does
     * nothing while no conversation is marked open.
     */
    public void onMessagesReceived(Intent intent) {
        if (getActivity() == null
                || getResources() == null
                || WapoApplication.gOtherBoyIdInActiveConversation == -1) {
            return;
        }

        ArrayList<Integer> otherBoyIds = intent
                .getIntegerArrayListExtra("otherBoyIds");
        if (otherBoyIds != null) {
            for (int i = 0; i < otherBoyIds.size(); i++) {
                // The Integer from the list is unboxed for the == test, so the ids are compared by
                // value.
                if (otherBoyIds.get(i) == mModel.getThatBoyId()) {
                    // A new message arrived in this conversation. Let the controller refresh it.
                    mController.handleMessage(ConversationController.MESSAGE_RELOAD_CONVERSATION, null);
                    break;
                }
            }
        }
    }

    /**
     * Builds a new gallery picker on each call, caps images at 1200 by 1200, attaches the shared
     * callback and starts the pick. The result returns through onActivityResult, which calls
     * submit.
     */
    public void getPhotoFromGallery() {
        // Create ImagePicker
        mImagePicker = new ImagePicker(this);

        // Make sure image isn't too large
        try {
            mImagePicker.ensureMaxSize(
                    1200,
                    1200);
        } catch (OutOfMemoryError ex) {
            // An OutOfMemoryError while setting the cap is logged after a garbage collection hint,
            // and the pick still starts.
            System.gc();
            Log.e(WapoApplication.getTag(), "Error setting image max size: " + ex.getMessage());
        }

        mImagePicker.setImagePickerCallback(mImagePickerCallback);
        mImagePicker.pickImage();
    }

    /**
     * Gallery videos are not length-limited at pick time; processVideo checks the duration
     * afterwards.
     */
    public void getVideoFromGallery() {
        mVideoPicker = new VideoPicker(this);
        mVideoPicker.setVideoPickerCallback(mVideoPickerCallback);
        mVideoPicker.pickVideo();
    }

    /**
     * Records through the camera app. The returned output path goes into mCameraOutputPath,
     * the same field camera photos use.
     */
    public void getVideoFromCamera() {
        // Create a video picker
        mCameraVideoPicker = new CameraVideoPicker(this);

        // Limit video length if not subscribed
        int maxDurationInSeconds = 6;
        // The camera limit is 6 seconds, or 60 for subscribers. It is passed as
        // EXTRA_DURATION_LIMIT together with EXTRA_VIDEO_QUALITY 0, the low-quality setting.
        if (WapoApplication.isUserSubscribed(getActivity())) {
            maxDurationInSeconds = 60;
        }

        Bundle extras = new Bundle();
        extras.putInt(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        extras.putInt(MediaStore.EXTRA_DURATION_LIMIT,
                maxDurationInSeconds);
        mCameraVideoPicker.setExtras(extras);

        mCameraVideoPicker.setVideoPickerCallback(mCameraVideoPickerCallback);

        // Start the video capture process
        mCameraOutputPath = mCameraVideoPicker.pickVideo();
    }

    /**
     * Like the gallery photo pick but through the camera. The returned output path is stored so
     * onActivityResult can reinitialize a rebuilt picker.
     */
    public void getPhotoFromCamera() {
        // Create the picker
        mCameraImagePicker = new CameraImagePicker(this);

        // Make sure image isn't too large
        try {
            mCameraImagePicker.ensureMaxSize(
                    1200,
                    1200);
        } catch (OutOfMemoryError ex) {
            // low memory
            System.gc();
            Log.e(WapoApplication.getTag(), "Error setting image max size: " + ex.getMessage());
        }

        mCameraImagePicker.setImagePickerCallback(mCameraImagePickerCallback);

        // Start the image capture process
        mCameraOutputPath = mCameraImagePicker.pickImage();
    }

    /**
     * Shows the alert_cacheerror message in a dialog that cannot be dismissed by back or outside
     * taps. Only its OK button closes it.
     */
    public void showCacheErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.alert_cacheerror))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Handles only RESULT_OK. Each picker request code goes to the matching picker's submit, which
     * delivers the media to that picker's callback. A null picker field is rebuilt and given its
     * callback first; camera pickers are also reinitialized with mCameraOutputPath.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getActivity() == null || getResources() == null) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                if (mImagePicker == null) {
                    // The rebuilt gallery picker is built on the activity; the other rebuilt
                    // pickers are built on this fragment.
                    mImagePicker = new ImagePicker(getActivity());
                    // The callback must be set again on a recreated picker,
                    // otherwise it would be null at the time of callback
                    mImagePicker
                            .setImagePickerCallback(mImagePickerCallback);
                }
                mImagePicker.submit(data);
            } else if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                if (mCameraImagePicker == null) {
                    mCameraImagePicker = new CameraImagePicker(this);
                    mCameraImagePicker
                            .reinitialize(mCameraOutputPath);
                    // The callback must be set again on a recreated picker,
                    // otherwise it would be null at the time of callback
                    mCameraImagePicker
                            .setImagePickerCallback(mCameraImagePickerCallback);
                }
                mCameraImagePicker.submit(data);
            } else if (requestCode == Picker.PICK_VIDEO_DEVICE) {
                if (mVideoPicker == null) {
                    mVideoPicker = new VideoPicker(this);
                    mVideoPicker
                            .setVideoPickerCallback(mVideoPickerCallback);
                }
                mVideoPicker.submit(data);
            } else if (requestCode == Picker.PICK_VIDEO_CAMERA) {
                if (mCameraVideoPicker == null) {
                    mCameraVideoPicker = new CameraVideoPicker(this);
                    mCameraVideoPicker
                            .reinitialize(mCameraOutputPath);
                    mCameraVideoPicker
                            .setVideoPickerCallback(mCameraVideoPickerCallback);
                }
                mCameraVideoPicker.submit(data);
            } else if (requestCode == REQUEST_CODE_RECENTLY_SENT_PHOTOS
                    && data != null) {
                // The returned list replaces any earlier one. Confirming sends the first filename,
                // and the rest follow through MESSAGE_SEND_MESSAGE_DONE.
                mRecentlySharedImageUrls = data
                        .getStringArrayListExtra("recentlySentImages");

                if (mRecentlySharedImageUrls != null
                        && mRecentlySharedImageUrls.size() > 0) {
                    String message = getResources().getString(
                            R.string.are_you_sure_share_photo);

                    if (mRecentlySharedImageUrls.size() > 1) {
                        message = getResources().getString(
                                R.string.are_you_sure_share_photos);
                    }

                    AlertDialog.Builder builderSendSharedPhotos = new AlertDialog.Builder(
                            getActivity());
                    builderSendSharedPhotos
                            .setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton(
                                    getActivity()
                                            .getResources()
                                            .getString(
                                                    R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {

                                            // User wants to send each photo. Send
                                            // only if we didn't reach the end
                                            // (size() = 0)
                                            if (mRecentlySharedImageUrls
                                                    .size() > 0) {
                                                Photo photo = new Photo();
                                                photo.setFilename(mRecentlySharedImageUrls
                                                        .get(0));
                                                mRecentlySharedImageUrls
                                                        .remove(0);
                                                mController
                                                        .handleMessage(
                                                                ConversationController.MESSAGE_SEND_PHOTO_MESSAGE,
                                                                photo);
                                            }
                                        }
                                    })
                            .setNeutralButton(
                                    getActivity()
                                            .getResources()
                                            .getString(
                                                    R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // Declining drops the list, so later send-done replies
                                            // send nothing more.
                                            mRecentlySharedImageUrls = null;
                                        }
                                    });

                    AlertDialog alertSendSharedPhotos = builderSendSharedPhotos
                            .create();
                    alertSendSharedPhotos.show();
                }
            }
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the camera output path so onActivityCreated can restore it when the fragment is
        // recreated during a capture.
        outState.putString("picker_path", mCameraOutputPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies an image into a private app file named name and returns its absolute path, or null
     * when opening the source fails. Gallery and photos content URIs are opened through the
     * content resolver, and any other URI as a URL stream. Bytes are copied in 1024-byte chunks
     * until read returns -1.
     */
    private String getImageRemoteToLocal(String name, Uri imageUri) {
        String fileUri = null;
        try {
            InputStream is;
            if (imageUri.toString().startsWith("content://com.google.android.gallery3d") || imageUri.toString().startsWith("content://com.android.sec.gallery3d")) {
                is = WapoApplication.gApplicationContext.getContentResolver().openInputStream(imageUri);
            } else if (imageUri.toString().startsWith("content://com.google.android.apps.photos.content")) {
                is = WapoApplication.gApplicationContext.getContentResolver().openInputStream(imageUri);
            } else {
                is = new URL(imageUri.toString()).openStream();
            }

            try {
                OutputStream os = WapoApplication.gApplicationContext
                        .openFileOutput(name, Context.MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
                os.close();
            } catch (FileNotFoundException e) {
                Log.e(WapoApplication.getTag(), "Exception: " + e.getMessage());
                e.printStackTrace();
            }

            fileUri = WapoApplication.gApplicationContext
                    .getFileStreamPath(name).getAbsolutePath();
        } catch (Exception ex) {
            while (true) {
                try {
                    Log.e(WapoApplication.getTag(), "Exception: " + ex.getMessage());
                    ex.printStackTrace();
                } catch (Exception e) {
                    ex = e;
                    continue;
                }
                break;
            }
        }
        return fileUri;
    }

    /**
     * Checks a picked or recorded video, then starts its upload. The duration in milliseconds may
     * be at most 10000, or 60000 for subscribers, and the path must contain mp4 or 3gp. For
     * example, a 12000 ms clip from a non-subscriber shows the upgrade dialog, while a 30000 ms
     * mp4 from a subscriber uploads.
     */
    private void processVideo(long duration, String selectedVideoPath) {

        int maxDurationInMilliseconds = 10000;
        if (WapoApplication.isUserSubscribed(WapoApplication.gApplicationContext)) {
            // Subscribers get 60 seconds
            maxDurationInMilliseconds = 60000;
        }

        boolean isVideoSuitable = true;
        // The long duration is cast to int before the comparison with the limit.
        if ((int) duration > maxDurationInMilliseconds) {
            // A limit of 10000 means the user is not subscribed, so the dialog offers an upgrade.
            // Subscribers get a plain 60-second notice with OK.
            if (maxDurationInMilliseconds == 10000) {
                // Video was too long to send. Show warning and offer to upgrade
                AlertDialog.Builder builderVideoGalleryWarning = new AlertDialog.Builder(getActivity());
                builderVideoGalleryWarning
                        .setMessage(getResources().getString(R.string.videos_are_free_but_limited_to_6_seconds_upgrade_t))
                        .setCancelable(true)
                        .setPositiveButton(
                                getActivity()
                                        .getResources()
                                        .getString(
                                                R.string.upgrade_exclamation),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        Intent intentUpgrade = new Intent(
                                                getActivity()
                                                        .getApplicationContext(),
                                                SubscriptionsActivity.class);
                                        intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                        intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getActivity()
                                                .getApplicationContext()
                                                .startActivity(
                                                        intentUpgrade);
                                    }
                                })
                        .setNeutralButton(
                                getActivity()
                                        .getResources()
                                        .getString(
                                                R.string.not_now),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alertVideoGalleryWarning = builderVideoGalleryWarning
                        .create();
                alertVideoGalleryWarning.show();
            } else {
                // Video was too long to send. Show warning for subscribers
                AlertDialog.Builder builderVideoGalleryWarning = new AlertDialog.Builder(getActivity());
                builderVideoGalleryWarning
                        .setMessage(getResources().getString(R.string.videos_are_limited_to_60_seconds))
                        .setCancelable(true)
                        .setPositiveButton(
                                getActivity()
                                        .getResources()
                                        .getString(
                                                R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alertVideoGalleryWarning = builderVideoGalleryWarning
                        .create();
                alertVideoGalleryWarning.show();
            }
            isVideoSuitable = false;
        } else if (selectedVideoPath.contains("mp4")
                || selectedVideoPath.contains("3gp")) {

        } else {
            // Not a video
            AlertDialog.Builder builderVideoGalleryWarning = new AlertDialog.Builder(getActivity());
            // A path that is within the limit but contains neither mp4 nor 3gp gets the
            // video_file_not_sendable notice and is not uploaded.
            builderVideoGalleryWarning.setMessage(getResources().getString(R.string.video_file_not_sendable)).setCancelable(true).setPositiveButton(getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertVideoGalleryWarning = builderVideoGalleryWarning.create();
            alertVideoGalleryWarning.show();

            isVideoSuitable = false;
        }

        if (isVideoSuitable) {
            if (getActivity() != null) {

                // The 0 to 100 dialog is shown only while attached. Cancelling it sends
                // MESSAGE_UPLOAD_VIDEO_CANCEL, and progress updates arrive as
                // MESSAGE_UPLOAD_VIDEO_PROGRESS.
                mPdUploadVideo = new ProgressDialog(getActivity());
                mPdUploadVideo.setCancelable(true);
                mPdUploadVideo.setMessage(getResources().getString(
                        R.string.uploading_video));
                mPdUploadVideo.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mPdUploadVideo.setProgress(0);
                mPdUploadVideo.setMax(100);
                mPdUploadVideo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the upload
                        mController.handleMessage(
                                ConversationController.MESSAGE_UPLOAD_VIDEO_CANCEL,
                                null);
                    }
                });
                mPdUploadVideo.show();

            }

            // Upload the video
            mController.handleMessage(
                    ConversationController.MESSAGE_UPLOAD_VIDEO,
                    selectedVideoPath);

        }
    }

    /**
     * @param selectedImagePath     Path to Image on file system
     * @param finalPhotoNumber      Not used; the photo number is always set to -1.
     */
    private void processPhoto(String selectedImagePath, final int finalPhotoNumber) {

        // A null or empty path shows a fixed English toast through mHandler, and nothing reaches
        // the controller.
        if (selectedImagePath == null || selectedImagePath.equals("")) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast toast = Toast
                            .makeText(
                                    WapoApplication.gApplicationContext,
                                    "We can't use that photo :-( Try choosing a photo from somewhere else!",
                                    Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

            });
            return;
        }
        Photo photo = null;
        // Wraps the path in a Photo with number -1. The upload itself starts in the
        // MESSAGE_PHOTO_PROCESS_DONE case of handleMessage.
        photo = new Photo(selectedImagePath);

        photo.setPhotoNumber(-1);

        // Add the photo
        mController
                .handleMessage(
                        ConversationController.MESSAGE_PHOTO_PROCESS,
                        photo);
    }

    private ArrayList<String> pullLinks(String text) {
        ArrayList<String> links = new ArrayList<String>();

        String regex = "\\(?\\b(http://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(text);
        while (m.find()) {
            String urlStr = m.group();
            if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
                urlStr = urlStr.substring(1, urlStr.length() - 1);
            }
            links.add(urlStr);
        }
        return links;
    }

    private CharSequence getWearVoiceReplyMessageText(Intent intent) {
        // Reads the voice reply stored under the com.drasario.voice_reply_from_wear key. Returns
        // null when the intent carries no remote input results.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        return (remoteInput != null) ? remoteInput.getCharSequence(
                "com.drasario.voice_reply_from_wear") : null;
    }

}
