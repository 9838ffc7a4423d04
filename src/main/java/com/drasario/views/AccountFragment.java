/*
 * Drives the profile screen: a form of profile fields, a ten-slot photo carousel and the account
 * actions, acting as the view side of a model and controller pair. User actions become numbered
 * messages passed to AccountController, which changes the shared AccountModel and reports results
 * back through a Handler whose callback is this class's handleMessage. Each result posts its view
 * work to mHandler, where it closes the matching progress dialog and refreshes the form from the
 * model. A stored account id above zero chooses edit mode over create mode, and photos from the
 * camera or gallery return through onActivityResult, are copied locally when needed and go to the
 * controller as Photo objects.
 */
package com.drasario.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsAuthButton;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.AccountController;
import com.drasario.models.AccountModel;
import com.drasario.models.OnChangeListener;
import com.drasario.models.Photo;
import com.drasario.utils.IconizedMenu;
import com.drasario.utils.Measurements;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.widgets.CoverFlow;
import com.drasario.widgets.SubscriptionDialogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Implements OnChangeListener only to register with the model; every result the screen reacts to
 * arrives instead through the Handler.Callback method handleMessage.
 */
public class AccountFragment extends Fragment implements OnChangeListener<AccountModel>, Handler.Callback {
    /**
     * Created in onCreate, so it lives as long as the fragment rather than its view; after the
     * view is rebuilt, updateUI can refill the form from it. This class never writes to it
     * directly, only through controller messages.
     */
    private AccountModel mModel;
    private AccountController mController;
    /**
     * Created on the thread running onCreate, which is the main thread, so every Runnable posted
     * to it runs there; the result handlers and the photo error path use it so all view changes
     * happen on that thread.
     */
    private Handler mHandler;
    /**
     * Each progress dialog field is non-null only while its operation runs; whoever dismisses one
     * also sets it to null, and the result handlers check for null, so a dialog already dropped by
     * onPause is not dismissed a second time.
     */
    private ProgressDialog mPdLoadAccount;
    private ProgressDialog mPdSaveAccount;
    private ProgressDialog mPdCreateAccount;
    private ProgressDialog mPdDeleteAccount;
    /**
     * The only horizontal dialog, with a range of 0 to 100 fed by MESSAGE_UPLOAD_PHOTO_PROGRESS;
     * the create and update done handlers build it, but show it only when the model holds at least
     * one photo.
     */
    private ProgressDialog mPdUploadPhoto;
    private ProgressDialog mPdProcessPhoto;
    private CoverFlow mCoverFlow;
    /**
     * Holds the ten carousel image locations; updateUI replaces them from the model, and a click
     * on carousel position n is treated as photo slot n.
     */
    private ImageAdapter mCoverFlowImageAdapter;
    private LinearLayout mLlEditProfileForm;
    private LinearLayout mLlUnableToLoad;
    private ButtonWithImageBoxCustom mBtnUnableToLoad;
    private EditText mEdAge;
    private EditText mEdUsername;
    private EditText mEdTagLine;
    private EditText mEdInstagram;
    private EditText mEdTwitter;
    /**
     * Height and weight have one edit field per unit; localiseUI shows only the set for the stored
     * measurement system, and updateModel sends only the fields that are shown.
     */
    private EditText mEdHeightMetricCentimetres;
    private EditText mEdHeightImperialFeet;
    private EditText mEdHeightImperialInches;
    private EditText mEdWeightMetricKilograms;
    private EditText mEdWeightImperialStones;
    private EditText mEdWeightImperialPounds;
    private EditText mEdWeightImperialUsaPounds;
    private TextView mTvHeightMetricCentimetresSuffix;
    private TextView mTvHeightImperialFeetSuffix;
    private TextView mTvHeightImperialInchesSuffix;
    private TextView mTvWeightMetricKilogramsSuffix;
    private TextView mTvWeightImperialStonesSuffix;
    private TextView mTvWeightImperialPoundsSuffix;
    private TextView mTvWeightImperialUsaPoundsSuffix;
    private LinearLayout mLlSocialFieldsHolder;
    /**
     * These plain button fields may be null; the display methods fall back to the matching card
     * views whenever the plain button is null.
     */
    private Button mBtnSaveProfile;
    private Button mBtnCreateProfile;
    private Button mBtnDeleteProfile;
    private CardView mCvBwibcSaveProfile;
    private CardView mBwibcCreateProfile;
    private CardView mCvBwibcDeleteProfile;
    private CardView mCvBwibcLogOut;
    private TextView mTvProfileId;
    private TextView mTvProfileIdTitle;
    /**
     * Both spinners write the same stored measurement system and localiseUI sets both to it, so
     * choosing a unit in one also changes the other.
     */
    private Spinner mSpMeasurementSystemWeight;
    private Spinner mSpMeasurementSystemHeight;
    private Spinner mSpRole;
    private TextView mTvRoleTitle;
    /**
     * At most one of these two holders is visible; displayEditProfileView picks between them by
     * whether the account is secured with Digits, and create mode hides both.
     */
    private View mLlProfileSharingHolder;
    private View mLlProfileSharingRegisteredHolder;
    private TextBoxCustom mTbcProfileSharingRegisteredEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before the handler, model and controller are created when the fragment has no
        // activity or resources.
        if (getActivity() == null || getResources() == null) {return;}

        // Registers for options menu callbacks; the menu methods below add no items and only run
        // the activity and resources guard.
        setHasOptionsMenu(true);

        mHandler = new Handler();

        mModel = new AccountModel();
        // The fragment registers as the model's listener, but onChange is empty; what the user
        // sees is refreshed by controller result messages instead.
        mModel.addListener(this);

        // The controller gets the application context rather than the activity, so it holds no
        // reference to an activity that can be destroyed while its work is still running.
        mController = new AccountController(mModel, getActivity().getApplicationContext());
        // new Handler(this) is bound to the main looper because onCreate runs on the main thread,
        // so messages the controller sends through it reach handleMessage on that thread.
        mController.addOutboxHandler(new Handler(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        View viewer = inflater.inflate(R.layout.fragment_account, container, false);

        // When detached, the plain inflated view is returned instead of null, so creation still
        // succeeds but no listeners, analytics or data are set up.
        if (getActivity() == null || getResources() == null) {return viewer;}

        // FIREBASE
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "aAccountView");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "AccountView");
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
        // Logs a view_item analytics event every time the view is created, through the
        // application-wide Firebase Analytics instance.
        WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        mLlEditProfileForm = (LinearLayout) viewer.findViewById(R.id.edit_profile_form);
        mLlUnableToLoad = (LinearLayout) viewer.findViewById(R.id.edit_profile_unableToLoad);
        mBtnUnableToLoad = (ButtonWithImageBoxCustom) viewer.findViewById(R.id.edit_profile_unableToLoad_button);
        mEdAge = (EditText) viewer.findViewById(R.id.edit_profile_age);
        mTvRoleTitle = (TextView) viewer.findViewById(R.id.edit_profile_roleTitle);
        mSpRole = (Spinner) viewer.findViewById(R.id.edit_profile_role);
        mEdTagLine = (EditText) viewer.findViewById(R.id.edit_profile_tagline);
        mLlSocialFieldsHolder = (LinearLayout) viewer.findViewById(R.id.edit_profile_form_social);
        mEdUsername = (EditText) viewer.findViewById(R.id.edit_profile_username);
        mEdInstagram = (EditText) viewer.findViewById(R.id.edit_profile_instagram);
        mEdTwitter = (EditText) viewer.findViewById(R.id.edit_profile_twitter);
        mEdHeightMetricCentimetres = (EditText) viewer.findViewById(R.id.height_row_centimetres_edittext);
        mEdHeightImperialFeet = (EditText) viewer.findViewById(R.id.height_row_feet_edittext);
        mEdHeightImperialInches = (EditText) viewer.findViewById(R.id.height_row_inches_edittext);
        mTvHeightMetricCentimetresSuffix = (TextView) viewer.findViewById(R.id.height_row_centimetres_suffix_textview);
        mTvHeightImperialFeetSuffix = (TextView) viewer.findViewById(R.id.height_row_feet_suffix_textview);
        mTvHeightImperialInchesSuffix = (TextView) viewer.findViewById(R.id.height_row_inches_suffix_textview);
        mEdWeightMetricKilograms = (EditText) viewer.findViewById(R.id.weight_row_kilograms_edittext);
        mEdWeightImperialStones = (EditText) viewer.findViewById(R.id.weight_row_stones_edittext);
        mEdWeightImperialPounds = (EditText) viewer.findViewById(R.id.weight_row_pounds_edittext);
        mEdWeightImperialUsaPounds = (EditText) viewer.findViewById(R.id.weight_row_allpounds_edittext);
        mTvWeightMetricKilogramsSuffix = (TextView) viewer.findViewById(R.id.weight_row_kilograms_suffix_textview);
        mTvWeightImperialStonesSuffix = (TextView) viewer.findViewById(R.id.weight_row_stones_suffix_textview);
        mTvWeightImperialPoundsSuffix = (TextView) viewer.findViewById(R.id.weight_row_pounds_suffix_textview);
        mTvWeightImperialUsaPoundsSuffix = (TextView) viewer.findViewById(R.id.weight_row_allpounds_suffix_textview);
        mTvProfileId = (TextView) viewer.findViewById(R.id.edit_profile_profileId);
        mTvProfileIdTitle = (TextView) viewer.findViewById(R.id.edit_profile_profileIdTitle);
        mSpMeasurementSystemWeight = (Spinner) viewer.findViewById(R.id.weight_measurement_system_spinner);
        mSpMeasurementSystemHeight = (Spinner) viewer.findViewById(R.id.height_measurement_system_spinner);
        mLlProfileSharingHolder = viewer.findViewById(R.id.profile_sharing_holder);
        mLlProfileSharingRegisteredHolder = viewer.findViewById(R.id.profile_sharing_registered_holder);
        mTbcProfileSharingRegisteredEmail = (TextBoxCustom) viewer.findViewById(R.id.profile_sharing_registered_holderValue);
        mCvBwibcDeleteProfile = (CardView) viewer.findViewById(R.id.cv_bwibc_edit_profile_delete);
        mCvBwibcSaveProfile = (CardView) viewer.findViewById(R.id.cv_bwibc_edit_profile_save);
        mBwibcCreateProfile = (CardView) viewer.findViewById(R.id.bwibc_edit_profile_create);
        mCvBwibcLogOut = (CardView) viewer.findViewById(R.id.cv_bwibc_log_out_from_device);

        // A remote config flag decides whether the two social handle fields appear; even when
        // hidden, updateModel still reads and sends both fields.
        if (WapoApplication.gFirebaseRemoteConfig.getBoolean("social_fields_enabled")) {
            mLlSocialFieldsHolder.setVisibility(View.VISIBLE);
        } else {
            mLlSocialFieldsHolder.setVisibility(View.GONE);
        }

        // Prefills @ when the empty field gains focus and removes a lone @ when focus leaves, so a
        // field the user entered and left without typing ends up empty again.
        mEdInstagram.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (mEdInstagram.getText().length() == 0) {
                        mEdInstagram.setText("@");
                    }
                } else {
                    if (mEdInstagram.getText().toString().equals("@")) {
                        mEdInstagram.setText("");
                    }
                }
            }
        });

        // Same @ handling as the field above: prefill on focus when empty, clear on blur when only
        // @ remains.
        mEdTwitter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (mEdTwitter.getText().length() == 0) {
                        mEdTwitter.setText("@");
                    }
                } else {
                    if (mEdTwitter.getText().toString().equals("@")) {
                        mEdTwitter.setText("");
                    }
                }
            }
        });

        // Deletion does not start here; the confirmation dialog's Yes button opens the deleting
        // dialog and sends the controller request.
        View.OnClickListener oclDeleteProfile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAccountConfirmationDialog();
            }
        };

        View.OnClickListener oclSaveProfile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is the one required field; when it is empty nothing is sent to the
                // controller and only a dialog is shown.
                if (mEdUsername.getText().toString().equals("")) {
                    showChooseUsernameAtLeastDialog();
                } else {
                    // updateModel must come first, pushing every form value into the model through
                    // the controller so the model holds the form's values before the update
                    // request is sent.
                    updateModel();
                    // Indeterminate and not cancelable, so the user waits until
                    // MESSAGE_UPDATE_ACCOUNT_DONE or MESSAGE_UPDATE_ACCOUNT_ERROR dismisses it, or
                    // onPause does.
                    mPdSaveAccount = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.saving), true, false);
                    // Save account
                    mController.handleMessage(AccountController.MESSAGE_UPDATE_ACCOUNT);
                }
            }
        };

        // Logging out needs confirmation; on confirm it deletes the locally stored profile, ends
        // the Digits session, opens LoginCreateActivity and finishes the host activity so the back
        // button does not return to this screen.
        View.OnClickListener oclLogOut = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.alert_areyousure_log_out))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.log_out), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                // Delete local account
                                WapoApplication.deleteProfileLocally(getActivity());

                                // Log out of digits
                                Digits.getSessionManager().clearActiveSession();

                                // Go back to the login screen
                                Intent intent = new Intent(getActivity(), LoginCreateActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        };

        // Mirrors the save listener but sends MESSAGE_CREATE_ACCOUNT; its result,
        // MESSAGE_CREATE_ACCOUNT_DONE, goes on to start the photo upload.
        View.OnClickListener oclCreateProfile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEdUsername.getText().toString().equals("")) {
                    showChooseUsernameAtLeastDialog();
                } else {
                    updateModel();
                    mPdCreateAccount = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.creating_profile), true, false);
                    // Create account
                    mController.handleMessage(AccountController.MESSAGE_CREATE_ACCOUNT);
                }
            }
        };

        mCvBwibcDeleteProfile.setOnClickListener(oclDeleteProfile);
        mCvBwibcSaveProfile.setOnClickListener(oclSaveProfile);
        mBwibcCreateProfile.setOnClickListener(oclCreateProfile);
        mCvBwibcLogOut.setOnClickListener(oclLogOut);

        // Retry after a failed load: the form is shown again in edit mode and the load is repeated
        // with a cancelable loading dialog.
        mBtnUnableToLoad.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayEditProfileView();
                // Load account
                mController.handleMessage(AccountController.MESSAGE_LOAD_ACCOUNT);
                mPdLoadAccount = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.loading), true, true);
            }
        });

        // The spinner position is stored directly as the measurement system number, where 0 is
        // metric, 1 imperial UK and 2 imperial USA as localiseUI reads them, and the form is then
        // relaid out for that system.
        mSpMeasurementSystemWeight.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                WapoApplication.setMeasurementSystem(getActivity().getApplicationContext(), position);
                localiseUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Log.e(WapoApplication.getTag(), "No spinner item selected");
            }
        });

        // Writes the same stored value as the weight spinner, so picking a height unit switches
        // the weight unit too.
        mSpMeasurementSystemHeight.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                WapoApplication.setMeasurementSystem(getActivity().getApplicationContext(), position);
                localiseUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Log.e(WapoApplication.getTag(), "No spinner item selected");
            }
        });

        // Selection needs no action here; updateModel reads the role spinner's position when the
        // form is saved or created.
        mSpRole.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Log.e(WapoApplication.getTag(), "No spinner item selected");
            }
        });

        // The carousel gets a spacing of 15, a 1000 ms animation duration, and position 0 selected
        // without animation so it opens on the first slot.
        mCoverFlowImageAdapter = new ImageAdapter(viewer.getContext());
        mCoverFlow = (CoverFlow) viewer.findViewById(R.id.coverflow);
        mCoverFlow.setAdapter(mCoverFlowImageAdapter);
        mCoverFlow.setSpacing(15);
        mCoverFlow.setSelection(0, false);
        mCoverFlow.setAnimationDuration(1000);
        // Asks the parent views not to intercept touch events, so horizontal swipes are left to
        // the carousel rather than taken by an enclosing view.
        mCoverFlow.requestDisallowInterceptTouchEvent(true);
        mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View viewSelected, int position, long id) {
                // The carousel position is the photo slot number, 0 to 9, the same number
                // Photo.getPhotoNumber holds and the request codes carry later.
                final int photoNumberSelected = position;
                Boolean isBlankPhoto = true;
                Boolean isLockedPhoto = false;

                // A slot is blank when no model photo has its number; if several photos share a
                // number, the last one in the list decides the locked flag.
                for (Photo photo : mModel.getPhotos()) {
                    if (photo.getPhotoNumber() == photoNumberSelected) {
                        isBlankPhoto = false;
                        isLockedPhoto = photo.getIsLocked();
                    }
                }

                // Four menus follow: blank slot offers gallery and camera; locked photo adds
                // unlock and delete; unlocked photo with an account adds lock and delete; unlocked
                // photo without an account adds only delete, because lock is offered only once a
                // stored account id exists.
                if (isBlankPhoto) {

                    IconizedMenu popupPhotoMenu = new IconizedMenu(viewSelected.getContext(), viewSelected);
                    popupPhotoMenu.getMenuInflater().inflate(R.menu.account_fragment_photo_options_no_photo, popupPhotoMenu.getMenu());
                    popupPhotoMenu.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Returning false for an item not listed leaves it unhandled by this
                            // listener.
                            boolean handled = true;

                            if (item.getItemId() == R.id.menu_options_no_photo_gallery) {
                                choosePhotoFromGallery(photoNumberSelected);
                            } else if (item.getItemId() == R.id.menu_options_no_photo_camera) {
                                choosePhotoFromCamera(photoNumberSelected);
                            } else {
                                handled = false;
                            }

                            return handled;
                        }
                    });
                    popupPhotoMenu.show();

                } else if (isLockedPhoto) {

                    IconizedMenu popupPhotoMenu = new IconizedMenu(viewSelected.getContext(), viewSelected);
                    popupPhotoMenu.getMenuInflater().inflate(R.menu.account_fragment_photo_options_with_locked_photo, popupPhotoMenu.getMenu());
                    popupPhotoMenu.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean handled = true;

                            if (item.getItemId() == R.id.menu_options_with_locked_photo_gallery) {
                                choosePhotoFromGallery(photoNumberSelected);
                            } else if (item.getItemId() == R.id.menu_options_with_locked_photo_camera) {
                                choosePhotoFromCamera(photoNumberSelected);
                            } else if (item.getItemId() == R.id.menu_options_with_locked_photo_unlock) {
                                unlockPhoto(photoNumberSelected);
                            } else if (item.getItemId() == R.id.menu_options_with_locked_photo_delete) {
                                deletePhoto(photoNumberSelected);
                            } else {
                                handled = false;
                            }

                            return handled;
                        }
                    });
                    popupPhotoMenu.show();

                } else {

                    boolean bAccountExists = false;

                    // A stored account id above zero counts as an existing account, the same test
                    // load uses to choose edit mode over create mode.
                    if (WapoApplication.getAccountId(getActivity()) > 0) {
                        bAccountExists = true;
                    }

                    if (bAccountExists) {
                        IconizedMenu popupPhotoMenu = new IconizedMenu(viewSelected.getContext(), viewSelected);
                        popupPhotoMenu.getMenuInflater().inflate(R.menu.account_fragment_photo_options_with_photo_edit, popupPhotoMenu.getMenu());
                        popupPhotoMenu.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                boolean handled = true;

                                if (item.getItemId() == R.id.menu_options_with_photo_edit_gallery) {
                                    choosePhotoFromGallery(photoNumberSelected);
                                } else if (item.getItemId() == R.id.menu_options_with_photo_edit_camera) {
                                    choosePhotoFromCamera(photoNumberSelected);
                                } else if (item.getItemId() == R.id.menu_options_with_photo_edit_lock) {
                                    lockPhoto(photoNumberSelected);
                                } else if (item.getItemId() == R.id.menu_options_with_photo_edit_delete) {
                                    deletePhoto(photoNumberSelected);
                                } else {
                                    handled = false;
                                }
                                return handled;
                            }
                        });
                        popupPhotoMenu.show();

                    } else {
                        IconizedMenu popupPhotoMenu = new IconizedMenu(viewSelected.getContext(), viewSelected);
                        popupPhotoMenu.getMenuInflater().inflate(R.menu.account_fragment_photo_options_with_photo_create, popupPhotoMenu.getMenu());
                        popupPhotoMenu.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                boolean handled = true;

                                if (item.getItemId() == R.id.menu_options_with_photo_create_gallery) {
                                    choosePhotoFromGallery(photoNumberSelected);
                                } else if (item.getItemId() == R.id.menu_options_with_photo_create_camera) {
                                    choosePhotoFromCamera(photoNumberSelected);
                                } else if (item.getItemId() == R.id.menu_options_with_photo_create_delete) {
                                    deletePhoto(photoNumberSelected);
                                } else {
                                    handled = false;
                                }
                                return handled;
                            }
                        });
                        popupPhotoMenu.show();
                    }
                }
            }
        });

        // Setup Digits authorization

        // Digits code begin
        DigitsAuthButton digitsButton = (DigitsAuthButton) viewer.findViewById(R.id.auth_button);
        // On success the phone number is saved locally before the session goes to the controller;
        // displayEditProfileView later shows that stored number once the account counts as secured
        // with Digits.
        AuthCallback digitsCallback = new AuthCallback() {
            @Override
            public void success(DigitsSession session, String phoneNumber) {

                // Save phone number
                PrimitiveDataStorage.saveString(getActivity(), "kRegisteredDigitsPhoneNumber", phoneNumber);

                // Register the authorized phone with the account
                mController.handleMessage(AccountController.MESSAGE_REGISTER_DIGITS, session);
            }

            // Shows the library's localized error text after a generic message; nothing is retried
            // and the button stays available.
            @Override
            public void failure(DigitsException exception) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.something_went_wrong) + " : " + exception.getLocalizedMessage())
                        .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

            }
        };
        digitsButton.setCallback(digitsCallback);
        // The callback and theme are set before styling; the button then gets the primary colour
        // with white inverse subhead text.
        digitsButton.setAuthTheme(R.style.AppThemeWapoDigits);

        digitsButton.setBackgroundColor(getActivity().getResources().getColor(R.color.primary));
        digitsButton.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Subhead_Inverse);
        digitsButton.setTextColor(getActivity().getResources().getColor(android.R.color.white));

        // Digits code end

        load();

        // load has already run by this point, so loading or the create-mode dialogs start as soon
        // as the view is returned.
        return viewer;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void load(){
        // Needs the layout from onCreateView: the mLlUnableToLoad null check stops it running
        // before the views exist.
        if (getActivity() == null || getResources() == null || mLlUnableToLoad == null) {return;}

        boolean bAccountExists = false;

        // A stored account id above zero selects edit mode and starts a server load; otherwise the
        // screen goes into create mode.
        if (WapoApplication.getAccountId(getActivity().getApplicationContext()) > 0) {
            bAccountExists = true;
        }
        if (bAccountExists) {
            displayEditProfileView();
            // Load account
            mController.handleMessage(AccountController.MESSAGE_LOAD_ACCOUNT);
            // Cancelable, unlike the save, create and delete dialogs; cancelling only hides it,
            // and MESSAGE_LOAD_ACCOUNT_DONE still refreshes the form when it arrives.
            mPdLoadAccount = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.loading), true, true);

        } else {

            // Create account screen
            displayCreateProfileView();

            // Create account; show warning...
            if (WapoApplication.isWapaBuild(getActivity().getApplicationContext())) {
                // The build check comes first: on that build the three-rule dialog chain replaces
                // the over-18 warning.
                showBrendaRules();
            } else if (!mModel.getUsername().equals("")){  // check if we have a username in our model
                // A non-empty username in the model, for instance when the view is rebuilt while
                // this fragment and its model survive, refills the form instead of showing the
                // over-18 warning again.
                updateUI();
            } else {
                showOver18AlertDialog();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is reloaded on resume; loading happens only through load, which onCreateView
        // calls.
        if (getActivity() == null || getResources() == null) {return;}
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() == null || getResources() == null) {return;}

        // Every open progress dialog is dismissed and released on pause so none stays attached to
        // a window that is going away; later result messages then find the fields null and skip
        // dismissing them.
        if (mPdSaveAccount != null) {if (mPdSaveAccount.isShowing()) {mPdSaveAccount.dismiss();}mPdSaveAccount = null;}
        if (mPdLoadAccount != null) {if (mPdLoadAccount.isShowing()) {mPdLoadAccount.dismiss();}mPdLoadAccount = null;}
        if (mPdDeleteAccount != null) {if (mPdDeleteAccount.isShowing()) {mPdDeleteAccount.dismiss();}mPdDeleteAccount = null;}
        if (mPdCreateAccount != null) {if (mPdCreateAccount.isShowing()) {mPdCreateAccount.dismiss();}mPdCreateAccount = null;}
        if (mPdProcessPhoto != null) {if (mPdProcessPhoto.isShowing()) {mPdProcessPhoto.dismiss();}mPdProcessPhoto = null;}
        if (mPdUploadPhoto != null) {if (mPdUploadPhoto.isShowing()) {mPdUploadPhoto.dismiss();}mPdUploadPhoto = null;}
    }

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);
        // Does nothing beyond the guard; all setup happens in onCreate and onCreateView.
        if (getActivity() == null || getResources() == null) {return;}
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getActivity() == null || getResources() == null) {return;}

        // Pushes the current form values into the model through the controller; nothing is written
        // to outState, so the values are kept only in the model this fragment holds.
        updateModel();
    }

    @Override
    public void onChange(AccountModel model) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.obj is read in each case before posting, because a Message may be recycled once this
        // method returns; the view work itself is posted to mHandler, and every known message
        // returns true while others fall to default.
        boolean handled = false;

        switch (msg.what) {
            case AccountController.MESSAGE_CREATE_ACCOUNT_DONE: {
                // Account created; upload the photos next
                final int createAccountPhotosCount = mModel.getPhotos().size();

                mHandler.post(new Runnable() {
                    public void run() {
                        // The dialog work runs only while the create dialog is still set; if
                        // onPause already cleared it, no upload dialog is built, but the upload
                        // request below is still sent.
                        if (getActivity() != null && getResources() != null && mPdCreateAccount != null) {
                            if (mPdCreateAccount.isShowing()) {mPdCreateAccount.dismiss();}
                            mPdCreateAccount = null;
                            // Keyboards are hidden so the upload dialog and later alerts are not
                            // covered by the soft keyboard.
                            hideAllKeyboards();

                            // Create the upload photos progress dialog
                            mPdUploadPhoto = new ProgressDialog(getActivity());
                            mPdUploadPhoto.setCancelable(true);
                            mPdUploadPhoto.setMessage("Uploading photo ...");
                            mPdUploadPhoto.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            mPdUploadPhoto.setProgress(0);
                            mPdUploadPhoto.setMax(100);
                            mPdUploadPhoto.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    mController.handleMessage(27, null);
                                }
                            });

                            if(createAccountPhotosCount > 0) {
                                mPdUploadPhoto.show();
                            }
                        }
                        // Sent outside the guard, so the upload starts even if the screen was
                        // paused; the type travels back in MESSAGE_UPLOAD_PHOTOS_DONE and chooses
                        // the follow-up there.
                        mController.handleMessage(AccountController.MESSAGE_UPLOAD_PHOTOS, Integer.valueOf(AccountController.UPLOAD_PHOTO_TYPE_CREATE_PROFILE));
                    }
                });
                handled = true;
                break;
            }
            case AccountController.MESSAGE_CREATE_ACCOUNT_ERROR:
                // Account creation failed
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}
                        // Only closes the dialog and informs the user; the form stays in create
                        // mode with its values, so the user can try again.
                        if (mPdCreateAccount != null) {if (mPdCreateAccount.isShowing()) {mPdCreateAccount.dismiss();}mPdCreateAccount = null;}

                        hideAllKeyboards();

                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.alert_problemcreatingprofile), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                handled = true;
                break;
            case AccountController.MESSAGE_UPDATE_ACCOUNT_DONE: {
                // Account saved; upload the photos next
                final int updateAccountPhotosCount = mModel.getPhotos().size();

                mHandler.post(new Runnable() {
                    public void run() {
                        // Built only while the save dialog is still set; after a pause no upload
                        // dialog appears, but the upload request is still sent.
                        if (getActivity() != null && getResources() != null && mPdSaveAccount != null) {
                            if (mPdSaveAccount.isShowing()) {mPdSaveAccount.dismiss();}
                            mPdSaveAccount = null;
                            hideAllKeyboards();

                            // Create the upload photos progress dialog
                            mPdUploadPhoto = new ProgressDialog(getActivity());
                            mPdUploadPhoto.setCancelable(true);
                            mPdUploadPhoto.setMessage(getResources().getString(R.string.uploading_photo));
                            mPdUploadPhoto.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            mPdUploadPhoto.setProgress(0);
                            mPdUploadPhoto.setMax(100);
                            mPdUploadPhoto.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    mController.handleMessage(27, null);
                                }
                            });

                            if(updateAccountPhotosCount > 0) {
                                mPdUploadPhoto.show();
                            }
                        }
                        // UPLOAD_PHOTO_TYPE_UPDATE_PROFILE makes the upload-done handler refresh
                        // the form and show the changes-saved alert.
                        mController.handleMessage(AccountController.MESSAGE_UPLOAD_PHOTOS, Integer.valueOf(AccountController.UPLOAD_PHOTO_TYPE_UPDATE_PROFILE));
                    }
                });
                handled = true;
                break;
            }
            case AccountController.MESSAGE_UPDATE_ACCOUNT_ERROR:
                // Saving the account failed
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}

                        // The form keeps the user's edits, so saving can be retried without typing
                        // them again.
                        if (mPdSaveAccount != null) {if (mPdSaveAccount.isShowing()) {mPdSaveAccount.dismiss();}mPdSaveAccount = null;}
                        hideAllKeyboards();

                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.alert_problemsavingprofile), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                handled = true;
                break;
            case AccountController.MESSAGE_DELETE_ACCOUNT_DONE:
                // Account deleted
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}
                        if (mPdDeleteAccount != null) {if (mPdDeleteAccount.isShowing()) {mPdDeleteAccount.dismiss();}mPdDeleteAccount = null;}
                        hideAllKeyboards();

                        // After deletion the form switches to create mode and shows the cleared model.
                        displayCreateProfileView();
                        updateUI();

                        // The deleted alert is created after the switch to create mode, so it
                        // appears over the emptied create form.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.your_profile_has_been_deleted_from_our_systems_fee))
                                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                });
                handled = true;
                break;
            case AccountController.MESSAGE_DELETE_ACCOUNT_ERROR:
                // Deleting the account failed
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}
                        if (mPdDeleteAccount != null) {if (mPdDeleteAccount.isShowing()) {mPdDeleteAccount.dismiss();}mPdDeleteAccount = null;}

                        hideAllKeyboards();

                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.alert_problemdeletingprofile), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                handled = true;
                break;
            case AccountController.MESSAGE_LOAD_ACCOUNT_DONE:
                // Account loaded
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() != null && getResources() != null) {
                            // updateUI fills the form and carousel before the loading dialog is
                            // closed.
                            updateUI();

                            if (mPdLoadAccount != null) {if (mPdLoadAccount.isShowing()) {mPdLoadAccount.dismiss();}mPdLoadAccount = null;}
                        }
                        // Outside the guard: after every successful load the controller is asked
                        // to upload dirty photos, even if the fragment has lost its activity.
                        mController.handleMessage(AccountController.MESSAGE_UPLOAD_DIRTY_PHOTOS);
                    }
                });
                handled = true;
                break;
            case AccountController.MESSAGE_LOAD_ACCOUNT_ERROR:
                // Loading the account failed
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}
                        if (mPdLoadAccount != null) {if (mPdLoadAccount.isShowing()) {mPdLoadAccount.dismiss();}mPdLoadAccount = null;}

                        // Swaps the form for the retry panel, whose button repeats the load.
                        displayErrorLoadingView();

                    }
                });
                handled = true;
                break;
            case AccountController.MESSAGE_PHOTO_PROCESS_DONE:
                // Photo processed
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}

                        if (mPdProcessPhoto != null) {if (mPdProcessPhoto.isShowing()) {mPdProcessPhoto.dismiss();}mPdProcessPhoto = null;}

                        // updateUI rebuilds the carousel locations, so the new photo shows in its
                        // slot, read from the app files directory while it is still local.
                        updateUI();
                    }
                });
                handled = true;
                break;
            case AccountController.MESSAGE_PHOTO_PROCESS_ERROR: {
                // Adding the photo failed
                final boolean photoAlreadyAdded = (Boolean) msg.obj;

                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}

                        if (mPdProcessPhoto != null) {if (mPdProcessPhoto.isShowing()) {mPdProcessPhoto.dismiss();}mPdProcessPhoto = null;}

                        if (photoAlreadyAdded) {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.photo_already_added), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {

                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.alert_addingphotoerror), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
                handled = true;
                break;
            }
            case AccountController.MESSAGE_PHOTO_DELETE_DONE:
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}
                        // Refreshing rebuilds the carousel from the model, so the deleted slot
                        // returns to the placeholder image.
                        updateUI();
                    }
                });
                handled = true;
                break;
            case AccountController.MESSAGE_PHOTO_LOCK_DONE:
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}

                        // The lock result only shows a toast and the carousel is not rebuilt; the
                        // slot click handler reads the locked state from the model on each click.
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.photo_locked), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                handled = true;
                break;
            case AccountController.MESSAGE_PHOTO_LOCK_ERROR:
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}

                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                handled = true;
                break;
            case AccountController.MESSAGE_PHOTO_PROCESS_START:
                // Acknowledged with no view change; the processing dialog was already opened in
                // onActivityResult.
                handled = true;
                break;
            case AccountController.MESSAGE_UPLOAD_PHOTOS_DONE: {
                // Photo upload finished; the type tells what the upload belonged to
                final int uploadPhotoType = (Integer) msg.obj;

                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}
                        if (mPdUploadPhoto != null) {if (mPdUploadPhoto.isShowing()) {mPdUploadPhoto.dismiss();}mPdUploadPhoto = null;}
                        // Create Account
                        if (uploadPhotoType == AccountController.UPLOAD_PHOTO_TYPE_CREATE_PROFILE) {

                            if (getActivity() != null) {
                                // After a create upload the screen switches to edit mode, enabling
                                // the drawer and showing save and delete.
                                displayEditProfileView();
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.your_profile_has_been_created_check_out_whos_onlin))
                                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            if (getActivity() != null) {
                                                // After OK, the host activity's runnable opens the
                                                // drawer and selects item 6 after 300 ms; the cast
                                                // assumes the host is MainMaterialActivity.
                                                new Handler().postDelayed(((MainMaterialActivity) getActivity()).openDrawerAnimatedSelectItemRunnable(6), 300);
                                            }
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                        // Save Account
                        if (uploadPhotoType == AccountController.UPLOAD_PHOTO_TYPE_UPDATE_PROFILE) {
                            // Refreshed so the carousel shows the uploaded photos by their remote
                            // thumbnails before the saved alert appears.
                            updateUI();

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.your_changes_have_been_saved))
                                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();

                        }
                        // After adding photo
                        if (uploadPhotoType == AccountController.UPLOAD_PHOTO_TYPE_RETRY) {
                            // A retry upload only refreshes the carousel, with no alert.
                            updateUI();
                        }
                    }
                });
                handled = true;
                break;
            }
            case AccountController.MESSAGE_UPLOAD_PHOTOS_ERROR:
                // Photo upload failed
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}
                        // The form and carousel are left as they were; the failure is only
                        // reported in a long toast.
                        if (mPdUploadPhoto != null) {if (mPdUploadPhoto.isShowing()) {mPdUploadPhoto.dismiss();}mPdUploadPhoto = null;}

                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.photo_upload_failed), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                handled = true;
                break;
            case AccountController.MESSAGE_UPLOAD_PHOTO_PROGRESS: {
                // Photo upload progress
                final int progressPercentage = (Integer) msg.obj;
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}
                        if (mPdUploadPhoto != null) {
                            if (mPdUploadPhoto.isShowing()) {
                                mPdUploadPhoto.setProgress(progressPercentage);
                            }
                        }
                    }
                });
                handled = true;
                break;
            }
            case AccountController.MESSAGE_DEBUG_ERROR: {
                String response = (String) msg.obj;
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}
                    }
                });
                handled = true;
                break;
            }
            case AccountController.MESSAGE_PHOTO_UNLOCK_DONE:
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}

                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.photo_unlocked), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                handled = true;
                break;
            case AccountController.MESSAGE_PHOTO_UNLOCK_ERROR:
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}

                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                handled = true;
                break;
            case AccountController.MESSAGE_REGISTER_DIGITS_DONE:
                // Phone registered with the account
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}

                        // The alert is created before displayEditProfileView, which then rereads
                        // the Digits state and shows the registered panel with the stored phone
                        // number.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.alert_addingloginprofilesuccess))
                                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                        displayEditProfileView();
                    }
                });
                handled = true;
                break;

            case AccountController.MESSAGE_REGISTER_DIGITS_ERROR: {
                // Registering the phone failed
                final String registerDigitsErrorString = (String) msg.obj;
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null || getResources() == null) {return;}

                        // Did they already have a profile?
                        if (registerDigitsErrorString.equals("userShouldLogin")) {
                            String profileAlreadyExistsAlert = WapoApplication.appify(getActivity(), getString(R.string.alert_addingloginprofilealreadyexists));
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(profileAlreadyExistsAlert)
                                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.something_went_wrong) + " : " + registerDigitsErrorString)
                                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });
                handled = true;
                break;
            }

            default:
                // Messages not listed return false, leaving them unhandled by this callback.
                handled = false;
                break;
        }

        return handled;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds no items; the guard only returns early when detached.
        if (getActivity() == null || getResources() == null) {return;}
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() == null || getResources() == null) {return;}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, attached or not.
        if (getActivity() == null || getResources() == null) {return true;}

        return true;
    }

    /**
     * Supplies one square ImageView per photo slot to the carousel; entries are either http URLs
     * loaded through AQuery or local file paths decoded here, and updateImages swaps the whole
     * array.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * Ten placeholder URLs, one per slot, until updateUI replaces them; getCount follows the
         * array length, so the carousel has exactly as many slots as this array holds.
         */
        private String[] mImageUrls = {
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename

        };

        // Gallery attributes
        int mGalleryItemBackground;

        private FileInputStream fis;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return mImageUrls.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the slot's URL or file path as a string.
            return mImageUrls[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Width of an image in coverflow...
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
                    , mContext.getResources().getInteger(R.integer.COVERFLOW_IMAGE_WIDTH)
                    , mContext.getResources().getDisplayMetrics());

            // A new ImageView is built on every call rather than reusing convertView;
            // COVERFLOW_IMAGE_WIDTH is in dp, converted to pixels and used for both sides, so each
            // slot is square.
            ImageView imageView = new ImageView(mContext);

            // The bundled nophoto drawable shows until AQuery or the local decode supplies the
            // real image, and anti-aliasing is turned on for its bitmap.
            imageView.setImageResource(R.drawable.nophoto);
            imageView.setLayoutParams(new Gallery.LayoutParams(width, width));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            ((BitmapDrawable)imageView.getDrawable()).setAntiAlias(true);

            // AQuery is built from convertView, but each call below targets the new imageView
            // through id(imageView).
            AQuery aq = new AQuery(convertView);

            // Any entry containing http is treated as a URL and loaded with AQuery's memory and
            // file caches enabled; everything else is a local path set by updateUI.
            if (mImageUrls[position].contains( "http")) {
                aq.id(imageView).image(mImageUrls[position], true, true, 0, 0, null, -2, 1.0f);
            }
            else {
                // Read the bitmap's dimensions first, to prevent oom errors
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // With inJustDecodeBounds only the size is read and no pixels are allocated;
                // outWidth stays -1 when the file cannot be decoded.
                BitmapFactory.decodeFile(mImageUrls[position], bounds);

                if (bounds.outWidth != -1) {

                    int widthMax = width;
                    int heightMax = width;
                    int widthBounds = bounds.outWidth;
                    int heightBounds = bounds.outHeight;

                    // TODO: Clamp these values to off-all of the space according to the square

                    boolean withinBounds = widthBounds <= widthMax && heightBounds <= heightMax;
                    // The sample size comes from width alone: a 1200 px wide photo in a 300 px
                    // slot gives round(1200 / 300) = 4, decoding at about a quarter size; a photo
                    // already inside the slot gets 0, which the decoder treats as no subsampling.
                    int inSampleSize = withinBounds ? 0 : Math.round((float) widthBounds / (float) widthMax);

                    // Decode Bitmap with inSampleSize set
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel, half of the default ARGB_8888, and keeps
                    // no alpha.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = inSampleSize;

                    Bitmap bmpSampled = BitmapFactory.decodeFile(mImageUrls[position], options);

                    if (bmpSampled != null) {

                        Bitmap bmpSquare = null;

                        int widthOriginal = bmpSampled.getWidth();
                        int heightOriginal = bmpSampled.getHeight();

                        // The crop side comes from the shorter edge; the square is cut from the
                        // top-left corner with side minDimension - 1, so a 400 by 300 sample gives
                        // a 299 by 299 bitmap.
                        int minDimension = widthOriginal;
                        if (heightOriginal < widthOriginal) {
                            minDimension = heightOriginal;
                        }

                        try {
                            // On OutOfMemoryError the crop is tried once more after a garbage
                            // collection request; a second failure is only logged and the slot
                            // keeps the placeholder.
                            bmpSquare = Bitmap.createBitmap(bmpSampled, 0, 0, minDimension - 1, minDimension - 1);
                        } catch (OutOfMemoryError e) {
                            // TODO: Scale down before square
                            System.gc();

                            try {
                                bmpSquare = Bitmap.createBitmap(bmpSampled, 0, 0, minDimension - 1, minDimension - 1);
                            } catch (OutOfMemoryError e1) {
                                Log.e(WapoApplication.getTag(), "Out of memory error in account fragment");
                            }
                        }

                        if (bmpSquare != null) {

                            aq.id(imageView).image(bmpSquare);

                        } else {
                            Log.e(WapoApplication.getTag(), "bmpSquare is null");
                        }

                    } else {
                        Log.e(WapoApplication.getTag(), "bmpSampled is null");
                    }

                } else {
                    Log.e(WapoApplication.getTag(), "bmpOriginal does not have dimensions");
                }


            }

            return imageView;

        }

        /**
         * Returns the scale of the child depending on its position: the centered image is scaled
         * to 100% and the scale halves with every step away from the center.
         *
         * @param focused
         *            if this item is focused
         * @param offset
         *            the position in relation to the center child
         */
        public float getScale(boolean focused, int offset) {
            // Offsets 0, 1, 2 and -2 give 1.0, 0.5, 0.25 and 0.25; the sign is ignored, so both
            // sides of the centre shrink alike.
            return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
        }

        public void updateImages ( String[] imageUrls) {
            // The caller's array is kept by reference; notifyDataSetChanged makes the carousel ask
            // getView again for the new entries.
            mImageUrls = imageUrls;
            notifyDataSetChanged();
        }
    }

    private void choosePhotoFromGallery(final int accountModelPhotoNumber) {

        // Slots 0 to 4 are free; from slot 5 up, a user who is not subscribed, while premium
        // features are not free, gets a subscription dialog instead, worded by whether a stored
        // account id exists.
        try {
            // Is the user a premium user or
            if (!WapoApplication.isUserSubscribed(getActivity()) && accountModelPhotoNumber >= 5 && !WapoApplication.arePremiumFeaturesFree(getActivity())) {
                int nAccountId = WapoApplication.getAccountId(getActivity().getApplicationContext());

                if (nAccountId > 0) {

                    AlertDialog alert = SubscriptionDialogs.PremiumOnly_ExtraPhotosWithProfile(getActivity());
                    alert.show();

                } else {

                    AlertDialog alert = SubscriptionDialogs.PremiumOnly_ExtraPhotosWithoutProfile(getActivity());
                    alert.show();

                }
            } else {
                getPhotoFromGallery(accountModelPhotoNumber);
            }

        } catch (Exception ex) {
            // Any exception while checking or launching becomes a long toast with a fixed error
            // label.
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "ERROR 1. Email help@support.example", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }


    private void unlockPhoto(final int accountModelPhotoNumber) {

        // Shows the unlocking toast before the request; the outcome arrives as
        // MESSAGE_PHOTO_UNLOCK_DONE or MESSAGE_PHOTO_UNLOCK_ERROR. Unlike locking, unlocking has
        // no subscription check.
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.unlocking_photo), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        try {
            // Unlock photo
            mController.handleMessage(AccountController.MESSAGE_PHOTO_UNLOCK, Integer.valueOf(accountModelPhotoNumber));

        } catch (Exception ex) {

            Toast toast1 = Toast.makeText(getActivity().getApplicationContext(), "Error 793. Email help@support.example", Toast.LENGTH_LONG);
            toast1.setGravity(Gravity.CENTER, 0, 0);
            toast1.show();

        }
    }

    private void lockPhoto(final int accountModelPhotoNumber) {

        // Locking is a premium feature for any slot: users who are not subscribed get the general
        // subscription dialog unless premium features are free.
        try {

            // Is the user a premium user or
            if (!WapoApplication.isUserSubscribed(getActivity()) && !WapoApplication.arePremiumFeaturesFree(getActivity())) {

                AlertDialog alert = SubscriptionDialogs.PremiumOnly_General(getActivity());
                alert.show();


            } else {

                Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.locking_photo), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // Lock photo
                mController.handleMessage(AccountController.MESSAGE_PHOTO_LOCK, Integer.valueOf(accountModelPhotoNumber));
            }
        } catch (Exception ex) {

            Toast toast1 = Toast.makeText(getActivity().getApplicationContext(), "Error 986. Email help@support.example", Toast.LENGTH_LONG);
            toast1.setGravity(Gravity.CENTER, 0, 0);
            toast1.show();

        }

    }

    private void deletePhoto(final int accountModelPhotoNumber) {

        // Sent at once with no confirmation; MESSAGE_PHOTO_DELETE_DONE refreshes the carousel
        // afterwards.
        try {

            // Delete photo
            mController.handleMessage(AccountController.MESSAGE_PHOTO_DELETE, Integer.valueOf(accountModelPhotoNumber));

        } catch (Exception ex) {

            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Error 164. Email help@support.example", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }

    private void choosePhotoFromCamera(final int accountModelPhotoNumber) {

        // Same slot-5 subscription gate as choosePhotoFromGallery, ending in the camera instead of
        // the gallery picker.
        try {

            // Is the user a premium user or
            if (!WapoApplication.isUserSubscribed(getActivity()) && accountModelPhotoNumber >= 5 && !WapoApplication.arePremiumFeaturesFree(getActivity())) {

                int nAccountId = WapoApplication.getAccountId(getActivity().getApplicationContext());

                if (nAccountId > 0) {

                    AlertDialog alert = SubscriptionDialogs.PremiumOnly_ExtraPhotosWithProfile(getActivity());
                    alert.show();

                } else {

                    AlertDialog alert = SubscriptionDialogs.PremiumOnly_ExtraPhotosWithoutProfile(getActivity());
                    alert.show();
                }


            } else {

                getPhotoFromCamera(accountModelPhotoNumber);

            }

        } catch (Exception ex) {

            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "ERROR 2. Email help@support.example", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }

    }


    public void getPhotoFromCamera(int photoNumber) {

        // Only MEDIA_MOUNTED counts as writable; read-only and every other state lead to the
        // storage alert below.
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageWriteable;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageWriteable = false;
        }

        if (mExternalStorageWriteable) {

            try {

                // The capture target is a cache folder under the app's directory on external
                // storage, built from the package name; the mkdirs result is ignored and exists()
                // decides, so a folder that already exists also passes.
                String wapoDirectoryName = Environment.getExternalStorageDirectory() + "/Android/data/" + getActivity().getApplicationContext().getPackageName() + "/cache/";

                File wapoDirectory = new File(wapoDirectoryName);

                wapoDirectory.mkdirs();

                if (!wapoDirectory.exists()) {
                    showCacheErrorDialog();
                } else {

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // A random UUID name gives each capture its own file; the URI goes into the
                    // application-wide gTempOutputFileUri, which onActivityResult reads instead of
                    // the result Intent.
                    File photo = new File(wapoDirectoryName, UUID.randomUUID() + ".jpg");
                    WapoApplication.gTempOutputFileUri = Uri.fromFile(photo);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, WapoApplication.gTempOutputFileUri);
                    // The camera request code is the bare slot number, 0 to 9; gallery requests
                    // add 10, which is how onActivityResult tells the two apart.
                    startActivityForResult(intent, photoNumber);
                }

            } catch (Exception ex) {

                Toast toast = Toast.makeText(getActivity().getApplicationContext(), "ERROR 5. Contact help@support.example", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            }

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.alert_sdproblem))
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    /**
     * Opens the media store picker; for example slot 3 uses request code 13, and onActivityResult
     * subtracts 10 to get slot 3 back.
     */
    public void getPhotoFromGallery(int photoNumber) {

        // Create intent to Open Image applications like Gallery, Google Photos
        Intent intentPickPhotoFromGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Start the Intent; gallery request codes are offset by 10
        startActivityForResult(intentPickPhotoFromGallery, photoNumber + 10);
    }


    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that arrive after the fragment is detached are dropped, including any captured
        // photo.
        if (getActivity() == null || getResources() == null) {
            return;
        }

        int photoNumber;
        boolean isFromGallery;

        // The resultCode is RESULT_OK only if the picture was taken
        if (resultCode == Activity.RESULT_OK) {

            // Codes of 10 and up are gallery picks: 13 becomes slot 3 from the gallery, while 3 is
            // slot 3 from the camera. This relies on slot numbers staying below 10.
            if (requestCode >= 10) {
                photoNumber = requestCode - 10;
                isFromGallery = true;
            } else {
                photoNumber = requestCode;
                isFromGallery = false;
            }

            // Copied into a final local so the worker thread Runnables below can capture it.
            final int finalPhotoNumber = photoNumber;

            if (isFromGallery) {

                Uri selectedImage = data.getData();

                // DATA gives a file path for local images; DISPLAY_NAME is only used to check that
                // the provider returned that column.
                String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};

                Cursor cursor;

                // The query uses the URI as returned, before the authority rewrite below.
                cursor = getActivity().getApplicationContext().getContentResolver().query(selectedImage, filePathColumn, null, null, null);

                // URIs from the com.android.gallery3d provider are rewritten to the
                // com.google.android.gallery3d authority, so the first branch below copies them
                // through a stream.
                if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
                    selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
                }

                if (cursor != null) {

                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                    // Content from a gallery provider is copied to a local file first
                    if (selectedImage.toString().startsWith("content://com.google.android.gallery3d")) {
                        // The stream copy runs only when the cursor has a DISPLAY_NAME column;
                        // otherwise nothing is processed and no dialog opens.
                        if (cursor.getColumnIndex(filePathColumn[1]) != -1) {

                            final Uri uriurl = selectedImage;

                            // Open loading dialog
                            if (getActivity() != null) {
                                mPdProcessPhoto = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.processing_photo), true, true);
                            }

                            // Copying can be slow, so it runs on a new thread; processPhoto is
                            // then called from that thread, which is why its error path posts to
                            // mHandler.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String strPath = getImageRemoteToLocal("picasa_temp.jpg", uriurl);

                                    processPhoto(strPath, finalPhotoNumber);
                                }
                            }).start();
                        }
                        cursor.close();

                    }  else if (selectedImage.toString().startsWith("content://com.google.android.apps.photos.content")) {

                        // Temp file to download photo to
                        if (cursor.getColumnIndex(filePathColumn[1]) != -1) {

                            // Open loading dialog
                            if (getActivity() != null) {
                                mPdProcessPhoto = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.processing_photo), true, true);
                            }

                            // Same worker-thread copy as the gallery3d branch, used for the photos
                            // content authority.
                            final Uri uriurl = selectedImage;

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String strPath = getImageRemoteToLocal("picasa_temp.jpg", uriurl);

                                    processPhoto(strPath, finalPhotoNumber);
                                }
                            }).start();
                        }
                        cursor.close();

                    } else {

                        // Open loading dialog
                        if (getActivity() != null) {
                            // Other providers are treated as local: the DATA column holds a file
                            // path, which is processed on the main thread without copying.
                            mPdProcessPhoto = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.processing_photo), true, true);
                        }

                        // File is local...
                        String strPath = cursor.getString(columnIndex);
                        cursor.close();

                        processPhoto(strPath, finalPhotoNumber);
                    }

                } else if (selectedImage != null && selectedImage.toString().length() > 0) {
                    // No cursor; copy the content through its URI

                    final Uri uriurl = selectedImage;

                    // Open loading dialog
                    if (getActivity() != null) {
                        mPdProcessPhoto = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.processing_photo), true, true);
                    }

                    // With no cursor there is no path or name to check, so any non-empty URI is
                    // copied; if the copy fails, processPhoto gets null and shows the cannot-use
                    // toast.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String strPath = getImageRemoteToLocal("picasa_temp.jpg", uriurl);

                            processPhoto(strPath, finalPhotoNumber);
                        }
                    }).start();
                }


            } else {

                // gTempOutputFileUri is set by getPhotoFromCamera; when it is null nothing is
                // processed and only a toast appears.
                if (WapoApplication.gTempOutputFileUri != null) {

                    // Open loading dialog
                    if (getActivity() != null) {
                        mPdProcessPhoto = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.processing_photo), true, true);
                    }

                    // CAMERA
                    String selectedImagePath = WapoApplication.gTempOutputFileUri.getPath();

                    // Camera photos are processed on the main thread straight from the file the
                    // camera wrote.
                    processPhoto(selectedImagePath, finalPhotoNumber);

                } else {

                    Toast.makeText(getActivity(), "Error p2", Toast.LENGTH_LONG).show();

                }
            }

        }
    }

    protected void processPhoto(String strPath, int photoNumber) {

        // A null or empty path, as a failed copy returns, never reaches the controller.
        if (strPath != null && !strPath.equals("")) {

            // Construct photo into photo object and send to controller to process photo
            Photo photo = new Photo(strPath, photoNumber, false, true, false, true);

            // The controller's results come back as MESSAGE_PHOTO_PROCESS_DONE or
            // MESSAGE_PHOTO_PROCESS_ERROR, whose handlers close the processing dialog.
            mController.handleMessage(AccountController.MESSAGE_PHOTO_PROCESS, photo);

        } else {

            // Dismiss the progress dialog and tell the user
            mHandler.post(new Runnable() {
                // Posted because this method can run on a copy worker thread; the dialog is
                // dismissed before the activity check so it closes even when the screen has gone.
                public void run() {
                    if (mPdProcessPhoto != null) {if (mPdProcessPhoto.isShowing()) {mPdProcessPhoto.dismiss();}mPdProcessPhoto = null;}
                    // The screen may have gone while the photo was copied
                    if (getActivity() == null) {
                        return;
                    }

                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "We can't use that photo :-( Try choosing a photo from somewhere else!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }

    private String getImageRemoteToLocal(String file, Uri url) {

        try {

            // Create a streamreader
            InputStream is;

            // The stream source is chosen by URI prefix: the two gallery3d authorities use the
            // activity's content resolver, the photos content authority uses the application
            // context's resolver, and anything else is opened as a java.net.URL.
            if (url.toString().startsWith("content://com.google.android.gallery3d") ||
                    url.toString().startsWith("content://com.android.sec.gallery3d")) {
                is = getActivity().getApplicationContext().getContentResolver().openInputStream(url);
            } else if (url.toString().startsWith("content://com.google.android.apps.photos.content")) {
                is = WapoApplication.gApplicationContext.getContentResolver().openInputStream(url);
            } else {
                // A string java.net.URL cannot parse throws here, and the outer catch makes the
                // method return null.
                URL photoUrl = new URL(url.toString());
                is = photoUrl.openStream();
            }

            // Set where we want to download the file to; both streams are closed however the copy ends
            try (InputStream input = is;
                 OutputStream os = getActivity().getApplicationContext().openFileOutput(file, Context.MODE_PRIVATE)) {

                // Copies in 1 KB chunks until read returns -1; the file is opened in MODE_PRIVATE,
                // which replaces any earlier file of that name, so each copy under the fixed name
                // overwrites the last one.
                byte[] buffer = new byte[1024];

                int len;

                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                os.close();

            } catch (FileNotFoundException e) {
                // A FileNotFoundException from this block is logged only; the path below is still
                // returned.
                Log.e(WapoApplication.getTag(), "Exception: " + e.getMessage());
                e.printStackTrace();
            }

            // Local path of the copied file
            return getActivity().getApplicationContext().getFileStreamPath(file).getAbsolutePath();

        } catch (Exception e) {

            Log.e(WapoApplication.getTag(), "Exception: " + e.getMessage());
            e.printStackTrace();
        }


        // null marks failure; processPhoto turns it into the cannot-use toast.
        return null;
    }

    /**
     * Not cancelable, with one OK button, so the user must acknowledge it; the form is left
     * untouched.
     */
    public void showChooseUsernameAtLeastDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.alert_youmustchooseausername))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown by getPhotoFromCamera when the capture folder cannot be created; not cancelable,
     * closed only with OK.
     */
    public void showCacheErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.alert_cacheerror))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showDeleteAccountConfirmationDialog() {
        // The elevated warning replaces this text when the account is secured with Digits.
        String warningText = getString(R.string.alert_confirmdeleteprofile);

        if (WapoApplication.isAccountSecureWithDigits(getActivity())) {
            warningText = getString(R.string.alert_confirmdeleteprofileelevated);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(warningText)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes opens a non-cancelable deleting dialog before the request;
                        // MESSAGE_DELETE_ACCOUNT_DONE or MESSAGE_DELETE_ACCOUNT_ERROR closes it.
                        mPdDeleteAccount = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.deleting_profile), true, false);
                        // Delete account
                        mController.handleMessage(AccountController.MESSAGE_DELETE_ACCOUNT);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showBrendaRules() {

        // The activity is captured once and reused by every nested dialog, whose callbacks run
        // long after this method returns.
        final Context activityContext = getActivity();

        // Welcome first, then rules 1, 2 and 3, each opened from the previous dialog's positive
        // button; a No on any rule shows the not-suitable alert, and OK on the last rule only
        // closes it. None of the dialogs can be cancelled.
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setMessage(WapoApplication.appify(activityContext, activityContext.getString(R.string.brendawelcomemessage)))
                .setCancelable(false)
                .setPositiveButton(activityContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        // 1
                        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                        builder.setMessage(activityContext.getString(R.string.rule1message))
                                .setTitle(activityContext.getString(R.string.alert_rule1of3))
                                .setCancelable(false)
                                .setNegativeButton(activityContext.getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        showBrendaNotSuitableAlert();
                                    }
                                })
                                .setPositiveButton(activityContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // 2
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                                        builder.setMessage(activityContext.getString(R.string.rule2message))
                                                .setTitle(activityContext.getString(R.string.alert_rule2of3))
                                                .setCancelable(false)
                                                .setNegativeButton(activityContext.getString(R.string.no), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        showBrendaNotSuitableAlert();
                                                    }
                                                })
                                                .setPositiveButton(activityContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                        // 3
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                                                        builder.setMessage(WapoApplication.appify(activityContext, activityContext.getString(R.string.rule3message)))
                                                                .setTitle(activityContext.getString(R.string.alert_rule3of3))
                                                                .setCancelable(false)
                                                                .setNegativeButton(activityContext.getString(R.string.no), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        showBrendaNotSuitableAlert();
                                                                    }
                                                                })
                                                                .setPositiveButton(activityContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {

                                                                    }
                                                                });
                                                        AlertDialog alert = builder.create();
                                                        alert.show();

                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();

                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showBrendaNotSuitableAlert(){
        // Not cancelable and without buttons, so it cannot be closed from the dialog itself; the
        // create button is disabled as well.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(WapoApplication.appify(getActivity(), getString(R.string.alert_brendanotsuitable)))
                .setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();

        // Disable create profile button
        if (mBtnCreateProfile != null) {
            // The plain button is used when set, otherwise the create card view.
            mBtnCreateProfile.setEnabled(false);
        } else {
            mBwibcCreateProfile.setEnabled(false);
        }
    }

    public void showOver18AlertDialog() {

        // Not cancelable, with a single OK; closing it leaves the create form ready for input.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(WapoApplication.appify(getActivity(), getString(R.string.alert_youmustbeover18)))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void displayErrorLoadingView() {

        // Hides the form and shows the retry panel, whose button reloads the account.
        mLlEditProfileForm.setVisibility(View.GONE);
        mLlUnableToLoad.setVisibility(View.VISIBLE);
    }

    public void displayEditProfileView() {

        // Enables the navigation drawer and sets the edit title; the casts assume the host is a
        // MainMaterialActivity and an ActionBarActivity.
        if (getActivity() != null) {
            ((MainMaterialActivity) getActivity()).setDrawerDisabled(false);

            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.edit_profile));
        }

        mLlUnableToLoad.setVisibility(View.GONE);
        mLlEditProfileForm.setVisibility(View.VISIBLE);

        if (mBtnDeleteProfile != null) {
            mBtnDeleteProfile.setVisibility(View.VISIBLE);
        } else {
            mCvBwibcDeleteProfile.setVisibility(View.VISIBLE);
        }

        // Profile sharing appears only when the global registration flag is on: an account secured
        // with Digits sees the registered panel with the stored phone number or an unknown-number
        // text, others see the sharing holder.
        if (WapoApplication.gShouldShowProfileRegistrationOptions) {
            if (WapoApplication.isAccountSecureWithDigits(getActivity())) {

                mLlProfileSharingHolder.setVisibility(View.GONE);
                mLlProfileSharingRegisteredHolder.setVisibility(View.VISIBLE);

                if (PrimitiveDataStorage.getString(getActivity(), "kRegisteredDigitsPhoneNumber").length() > 0) {
                    mTbcProfileSharingRegisteredEmail.mTvBody.setText(getResources().getString(R.string.profile_sharing_registered_body) + " " + PrimitiveDataStorage.getString(getActivity(), "kRegisteredDigitsPhoneNumber"));
                } else {
                    mTbcProfileSharingRegisteredEmail.mTvBody.setText(getResources().getString(R.string.profile_sharing_registered_unknown_number_body));
                }
            } else {
                mLlProfileSharingHolder.setVisibility(View.VISIBLE);
                mLlProfileSharingRegisteredHolder.setVisibility(View.GONE);
            }
        } else {
            mLlProfileSharingHolder.setVisibility(View.GONE);
            mLlProfileSharingRegisteredHolder.setVisibility(View.GONE);
        }


        // Save replaces create in edit mode, using the plain buttons when set and the card views
        // otherwise.
        if (mBtnSaveProfile != null) {
            mBtnSaveProfile.setVisibility(View.VISIBLE);
            mBtnCreateProfile.setVisibility(View.GONE);
        } else {
            mCvBwibcSaveProfile.setVisibility(View.VISIBLE);
            mBwibcCreateProfile.setVisibility(View.GONE);
        }

        // The profile id is written into its view even though both id views stay hidden.
        mTvProfileId.setVisibility(View.GONE);
        mTvProfileIdTitle.setVisibility(View.GONE);
        mTvProfileId.setText(String.valueOf(WapoApplication.getAccountId(getActivity().getApplicationContext())));

        if (getActivity() != null) {

            // The role title and spinner are hidden on that build; they are never shown again
            // here, so they stay as the layout set them otherwise.
            if (WapoApplication.isWapaBuild(getActivity())) {
                mTvRoleTitle.setVisibility(View.GONE);
                mSpRole.setVisibility(View.GONE);
            }
        }

        localiseUI();

        // The options menu is rebuilt so onPrepareOptionsMenu runs again for the new mode.
        getActivity().invalidateOptionsMenu();
    }

    public void displayCreateProfileView() {

        // Disables the drawer while no profile exists, then hides delete, save, sharing and id
        // views so only create remains.
        if (getActivity() != null) {
            ((MainMaterialActivity) getActivity()).setDrawerDisabled(true);

            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.createprofile));
        }

        mLlUnableToLoad.setVisibility(View.GONE);
        mLlEditProfileForm.setVisibility(View.VISIBLE);

        if (mBtnDeleteProfile != null) {
            mBtnDeleteProfile.setVisibility(View.GONE);
            mBtnSaveProfile.setVisibility(View.GONE);
            mBtnCreateProfile.setVisibility(View.VISIBLE);
        } else {
            mCvBwibcDeleteProfile.setVisibility(View.GONE);
            mCvBwibcSaveProfile.setVisibility(View.GONE);
            mBwibcCreateProfile.setVisibility(View.VISIBLE);
        }

        mLlProfileSharingHolder.setVisibility(View.GONE);
        mLlProfileSharingRegisteredHolder.setVisibility(View.GONE);

        mTvProfileIdTitle.setVisibility(View.GONE);
        mTvProfileId.setVisibility(View.GONE);

        if (getActivity() != null) {

            if (WapoApplication.isWapaBuild(getActivity())) {
                mTvRoleTitle.setVisibility(View.GONE);
                mSpRole.setVisibility(View.GONE);
            }
        }

        localiseUI();

        getActivity().invalidateOptionsMenu();
    }


    private void updateUI() {

        // Copies the model into the form and carousel; null strings become empty text, and -1
        // marks an unset age or role, shown as a blank age and role position 0.
        if (mModel != null && mModel.getUsername() != null) {
            mEdUsername.setText(mModel.getUsername());
        } else {
            mEdUsername.setText("");
        }

        if (mModel != null && mModel.getTagline() != null) {
            mEdTagLine.setText(mModel.getTagline());
        } else {
            mEdTagLine.setText("");
        }

        if (mModel != null && mModel.getInstagram() != null) {
            mEdInstagram.setText(mModel.getInstagram());
        } else {
            mEdInstagram.setText("");
        }

        if (mModel != null && mModel.getTwitter() != null) {
            mEdTwitter.setText(mModel.getTwitter());
        } else {
            mEdTwitter.setText("");
        }

        if (mModel != null && mModel.getAge() != -1) {
            mEdAge.setText(Integer.toString(mModel.getAge()));
        } else {
            mEdAge.setText("");
        }

        if (mModel != null && mModel.getRole() != -1) {
            mSpRole.setSelection(mModel.getRole());
        } else {
            mSpRole.setSelection(0);
        }

        // Height is held in centimetres; a value of 0 or less empties all three fields. Every
        // unit's field is filled, hidden or not, so switching units shows the same height; the int
        // casts drop fractions, so 180.9 cm shows 180.
        if (mModel != null && mModel.getHeight() > 0) {
            double dHeightCm = mModel.getHeight();

            mEdHeightMetricCentimetres.setText(Integer.toString((int) dHeightCm));

            mEdHeightImperialFeet.setText(Integer.toString((int) Measurements.MetricHeightToFeet(dHeightCm)));

            mEdHeightImperialInches.setText(Integer.toString((int) Measurements.MetricHeightToInchesRemaining(dHeightCm)));

        } else {
            mEdHeightMetricCentimetres.setText("");
            mEdHeightImperialFeet.setText("");
            mEdHeightImperialInches.setText("");
        }

        // Weight is held in kilograms and fills kilograms, stones with remaining pounds, and total
        // pounds, with fractions dropped by the int casts; 0 or less empties all four fields.
        if (mModel != null && mModel.getWeight() > 0) {

            double weightKg = mModel.getWeight();

            mEdWeightMetricKilograms.setText(Integer.toString((int) weightKg));

            mEdWeightImperialStones.setText(Integer.toString((int) Measurements.MetricWeightToStones(weightKg)));

            mEdWeightImperialPounds.setText(Integer.toString((int) Measurements.MetricWeightToPoundsRemaining(weightKg)));

            mEdWeightImperialUsaPounds.setText(Integer.toString((int) Measurements.MetricWeightToPounds(weightKg)));

        } else {

            mEdWeightMetricKilograms.setText("");
            mEdWeightImperialStones.setText("");
            mEdWeightImperialPounds.setText("");
            mEdWeightImperialUsaPounds.setText("");

        }

        if (mModel != null && mModel.getPhotos() != null) {

            // Starts from ten placeholders so slots without a photo show the no-photo thumbnail.
            String[] imageUrls = {
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename
            };

            // Each photo fills the slot of its photo number, which must be 0 to 9 or the array
            // write throws; remote photos point at the grid thumbnail on the storage host, local
            // ones at the file in the app files directory.
            for (Photo photo : mModel.getPhotos()) {
                if (photo.getIsRemote()) {

                    imageUrls[photo.getPhotoNumber()] = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + photo.getFilename();

                } else {

                    imageUrls[photo.getPhotoNumber()] = getActivity().getApplicationContext().getFilesDir().getPath() + "/" + photo.getFilename();

                }
            }

            // The adapter keeps this array and redraws the carousel.
            mCoverFlowImageAdapter.updateImages(imageUrls);

        }
    }
    private void localiseUI () {

        // 1: imperial UK, 2: imperial USA, anything else: metric
        if (WapoApplication.getMeasurementSystem(getActivity().getApplicationContext()) == 1) {

            // Imperial UK: feet and inches for height, stones and pounds for weight.
            mSpMeasurementSystemHeight.setSelection(1);
            mSpMeasurementSystemWeight.setSelection(1);

            // Height numbers
            mEdHeightImperialInches.setVisibility(View.VISIBLE);
            mEdHeightImperialFeet.setVisibility(View.VISIBLE);
            mEdHeightMetricCentimetres.setVisibility(View.GONE);

            // Weight numbers
            mEdWeightImperialPounds.setVisibility(View.VISIBLE);
            mEdWeightImperialStones.setVisibility(View.VISIBLE);
            mEdWeightImperialUsaPounds.setVisibility(View.GONE);
            mEdWeightMetricKilograms.setVisibility(View.GONE);

            // Height text
            mTvHeightImperialInchesSuffix.setVisibility(View.VISIBLE);
            mTvHeightImperialFeetSuffix.setVisibility(View.VISIBLE);
            mTvHeightMetricCentimetresSuffix.setVisibility(View.GONE);

            // Weight text
            mTvWeightImperialPoundsSuffix.setVisibility(View.VISIBLE);
            mTvWeightImperialStonesSuffix.setVisibility(View.VISIBLE);
            mTvWeightImperialUsaPoundsSuffix.setVisibility(View.GONE);
            mTvWeightMetricKilogramsSuffix.setVisibility(View.GONE);


        } else if (WapoApplication.getMeasurementSystem(getActivity().getApplicationContext()) == 2) {

            // Imperial USA: feet and inches for height, a single total-pounds field for weight.
            mSpMeasurementSystemHeight.setSelection(2);
            mSpMeasurementSystemWeight.setSelection(2);

            // Height numbers
            mEdHeightImperialInches.setVisibility(View.VISIBLE);
            mEdHeightImperialFeet.setVisibility(View.VISIBLE);
            mEdHeightMetricCentimetres.setVisibility(View.GONE);

            // Weight numbers
            mEdWeightImperialPounds.setVisibility(View.GONE);
            mEdWeightImperialStones.setVisibility(View.GONE);
            mEdWeightImperialUsaPounds.setVisibility(View.VISIBLE);
            mEdWeightMetricKilograms.setVisibility(View.GONE);

            // Height text
            mTvHeightImperialInchesSuffix.setVisibility(View.VISIBLE);
            mTvHeightImperialFeetSuffix.setVisibility(View.VISIBLE);
            mTvHeightMetricCentimetresSuffix.setVisibility(View.GONE);

            // Weight text
            mTvWeightImperialPoundsSuffix.setVisibility(View.GONE);
            mTvWeightImperialStonesSuffix.setVisibility(View.GONE);
            mTvWeightImperialUsaPoundsSuffix.setVisibility(View.VISIBLE);
            mTvWeightMetricKilogramsSuffix.setVisibility(View.GONE);

        } else {

            // Metric: centimetres and kilograms only.
            mSpMeasurementSystemHeight.setSelection(0);
            mSpMeasurementSystemWeight.setSelection(0);

            // Height numbers
            mEdHeightImperialInches.setVisibility(View.GONE);
            mEdHeightImperialFeet.setVisibility(View.GONE);
            mEdHeightMetricCentimetres.setVisibility(View.VISIBLE);

            // Weight numbers
            mEdWeightImperialPounds.setVisibility(View.GONE);
            mEdWeightImperialStones.setVisibility(View.GONE);
            mEdWeightImperialUsaPounds.setVisibility(View.GONE);
            mEdWeightMetricKilograms.setVisibility(View.VISIBLE);

            // Height text
            mTvHeightImperialInchesSuffix.setVisibility(View.GONE);
            mTvHeightImperialFeetSuffix.setVisibility(View.GONE);
            mTvHeightMetricCentimetresSuffix.setVisibility(View.VISIBLE);

            // Weight text
            mTvWeightImperialPoundsSuffix.setVisibility(View.GONE);
            mTvWeightImperialStonesSuffix.setVisibility(View.GONE);
            mTvWeightImperialUsaPoundsSuffix.setVisibility(View.GONE);
            mTvWeightMetricKilogramsSuffix.setVisibility(View.VISIBLE);

        }
    }

    public void updateModel() {

        // Text fields are sent whether or not they are shown; height and weight fields are sent
        // only when isShown, which needs the field and all its parents visible, so a hidden unit's
        // old text does not overwrite the value from the shown unit.
        formChanged(mEdAge.getId());
        formChanged(mEdUsername.getId());
        formChanged(mEdTagLine.getId());
        formChanged(mEdInstagram.getId());
        formChanged(mEdTwitter.getId());

        if (mEdHeightMetricCentimetres.isShown()) {
            formChanged(mEdHeightMetricCentimetres.getId());
        }
        // Feet and inches each call formChanged and both send the same combined value, so the
        // height reaches the controller twice.
        if (mEdHeightImperialFeet.isShown()) {
            formChanged(mEdHeightImperialFeet.getId());
        }
        if (mEdHeightImperialInches.isShown()) {
            formChanged(mEdHeightImperialInches.getId());
        }

        if (mEdWeightMetricKilograms.isShown()) {
            formChanged(mEdWeightMetricKilograms.getId());
        }
        // Stones and pounds likewise both send the same combined weight value.
        if (mEdWeightImperialStones.isShown()) {
            formChanged(mEdWeightImperialStones.getId());
        }
        if (mEdWeightImperialPounds.isShown()) {
            formChanged(mEdWeightImperialPounds.getId());
        }
        if (mEdWeightImperialUsaPounds.isShown()) {
            formChanged(mEdWeightImperialUsaPounds.getId());
        }

        // The role goes by its view id because the spinner has no text; its selected position
        // becomes the value.
        formChanged(R.id.edit_profile_role);
    }

    // Sends the value of the given form field to the controller (message 23)
    public void formChanged(int viewId) {

        // Each call sends a one-entry map from view id to text, so the controller tells fields
        // apart by id; an id not listed sends nothing.
        if (viewId == R.id.edit_profile_age) {

            Map<Integer, String> params = new HashMap<Integer, String>();
            params.put(R.id.edit_profile_age, mEdAge.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, params);

        } else if (viewId == R.id.edit_profile_username) {

            Map<Integer, String> params = new HashMap<Integer, String>();
            params.put(R.id.edit_profile_username, mEdUsername.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, params);

        } else if (viewId == R.id.edit_profile_tagline) {


            Map<Integer, String> params = new HashMap<Integer, String>();
            params.put(R.id.edit_profile_tagline, mEdTagLine.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, params);

        } else if (viewId == R.id.edit_profile_instagram) {

            Map<Integer, String> params = new HashMap<Integer, String>();
            params.put(R.id.edit_profile_instagram, mEdInstagram.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, params);

        } else if (viewId == R.id.edit_profile_twitter) {

            Map<Integer, String> params = new HashMap<Integer, String>();
            params.put(R.id.edit_profile_twitter, mEdTwitter.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, params);

        } else if (viewId == R.id.height_row_centimetres_edittext) {

            Map<Integer, String> params = new HashMap<Integer, String>();
            params.put(R.id.height_row_centimetres_edittext, mEdHeightMetricCentimetres.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, params);

        } else if (viewId == R.id.height_row_feet_edittext) {

            // Feet and inches go together as feet|inches, for example 5|11, and only when both are
            // filled or both empty; one filled and one empty sends nothing, leaving the model's
            // height as it was.
            Boolean bEmptyFeetAndInches = (mEdHeightImperialFeet.getText().toString().equals("") && mEdHeightImperialInches.getText().toString().equals(""));
            Boolean bNonemptyFeetAndInches = (!mEdHeightImperialFeet.getText().toString().equals("") && !mEdHeightImperialInches.getText().toString().equals(""));

            if (bEmptyFeetAndInches || bNonemptyFeetAndInches) {

                Map<Integer, String> params = new HashMap<Integer, String>();
                params.put(R.id.height_row_feet_edittext, mEdHeightImperialFeet.getText().toString() + "|" + mEdHeightImperialInches.getText().toString());
                mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, params);

            }

        } else if (viewId == R.id.height_row_inches_edittext) {

            Boolean bEmptyFeetAndInches = (mEdHeightImperialFeet.getText().toString().equals("") && mEdHeightImperialInches.getText().toString().equals(""));
            Boolean bNonemptyFeetAndInches = (!mEdHeightImperialFeet.getText().toString().equals("") && !mEdHeightImperialInches.getText().toString().equals(""));

            if (bEmptyFeetAndInches || bNonemptyFeetAndInches) {

                Map<Integer, String> params = new HashMap<Integer, String>();
                params.put(R.id.height_row_inches_edittext, mEdHeightImperialFeet.getText().toString() + "|" + mEdHeightImperialInches.getText().toString());
                mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, params);

            }

        } else if (viewId == R.id.weight_row_allpounds_edittext) {

            // Total pounds are sent exactly as typed.
            Map<Integer, String> params = new HashMap<Integer, String>();
            params.put(R.id.weight_row_allpounds_edittext, mEdWeightImperialUsaPounds.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, params);

        } else if (viewId == R.id.weight_row_kilograms_edittext) {
            Map<Integer, String> params = new HashMap<Integer, String>();
            params.put(R.id.weight_row_kilograms_edittext, mEdWeightMetricKilograms.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, params);

        } else if (viewId == R.id.weight_row_pounds_edittext) {

            Map<Integer, String> params = new HashMap<Integer, String>();
            // Stones and pounds go as stones|pounds, for example 11|4, whether or not both are
            // filled, so a blank pounds field gives a value such as 11|.
            params.put(R.id.weight_row_pounds_edittext, mEdWeightImperialStones.getText().toString() + "|" + mEdWeightImperialPounds.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, params);

        } else if (viewId == R.id.weight_row_stones_edittext) {

            Map<Integer, String> params = new HashMap<Integer, String>();
            params.put(R.id.weight_row_stones_edittext, mEdWeightImperialStones.getText().toString() + "|" + mEdWeightImperialPounds.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, params);

        } else if (viewId == R.id.edit_profile_role) {

            Map<Integer, String> params = new HashMap<Integer, String>();
            // The selected position is sent as a decimal string, for example 2 becomes "2".
            params.put(R.id.edit_profile_role, String.valueOf(mSpRole.getSelectedItemPosition()));
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, params);

        }
    }

    public void hideAllKeyboards() {

        // Uses the application context's input method service and hides the soft keyboard against
        // each edit field's window token, so whichever field had focus no longer shows a keyboard
        // when result dialogs and toasts appear.
        InputMethodManager imm = (InputMethodManager) WapoApplication.gApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(mEdAge.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdTagLine.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdUsername.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdInstagram.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdTwitter.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdHeightMetricCentimetres.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdHeightImperialFeet.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdWeightMetricKilograms.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdHeightImperialInches.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdWeightImperialStones.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdWeightImperialPounds.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdWeightImperialUsaPounds.getWindowToken(), 0);

    }

}
