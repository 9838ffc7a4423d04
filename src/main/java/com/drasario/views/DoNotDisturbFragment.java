/*
 * Holds the Do Not Disturb switch, which logs the user out or back in through GoOfflineController,
 * and places banner and medium ads. The switch starts from the stored "kIsLoggedOut" flag.
 * Toggling it sends MESSAGE_LOG_OUT or MESSAGE_LOG_IN. The controller answers through
 * handleMessage, which posts UI updates to enable or disable the host's navigation drawer. The
 * host activity is cast to MainMaterialActivity and ActionBarActivity, so it must be one.
 */
package com.drasario.views;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.mopub.mobileads.MoPubView;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.GoOfflineController;
import com.drasario.models.GoOfflineModel;
import com.drasario.models.OnChangeListener;
import com.drasario.utils.PrimitiveDataStorage;

public class DoNotDisturbFragment extends Fragment implements OnChangeListener<GoOfflineModel>, Handler.Callback  {
    private GoOfflineController mController;
    /**
     * Created in onCreate on the main thread; controller replies are posted through it so UI
     * changes run on that thread.
     */
    private Handler mHandler;
    private GoOfflineModel mModel;

    private Switch mSwitchDoNotDisturb;

    /**
     * Holds the app-wide banner ad view while this fragment's view is shown.
     */
    ViewGroup mVgBannerAdHolder = null;
    MoPubView mMoPubMediumView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Model, controller and handler are built only when the fragment is attached with
        // resources; the switch listener and handleMessage use them later.
        if (getActivity() != null && getResources() != null) {
            mHandler = new Handler();

            mModel = new GoOfflineModel();
            mModel.addListener(this);

            mController = new GoOfflineController(mModel, getActivity().getApplicationContext());
            mController.addOutboxHandler(new Handler(this));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.do_not_disturb));

        Bundle bundle = new Bundle();
        bundle.putString("item_id", "aDoNotDisturbView");
        bundle.putString("item_name", "DoNotDisturbView");
        bundle.putString("item_category", "View");
        // A "view_item" analytics event is logged each time the view is created, not once per
        // fragment.
        WapoApplication.gFirebaseAnalytics.logEvent("view_item", bundle);

        View viewer = inflater.inflate(R.layout.fragment_do_not_disturb,
                container, false);

        mSwitchDoNotDisturb = (Switch) viewer.findViewById(R.id.switch_do_not_disturb);

        if (getActivity() != null && getResources() != null) {
            if (PrimitiveDataStorage.getBoolean(getActivity().getApplicationContext(), "kIsLoggedOut")) {
                // The checked state is set before the listener is attached, so restoring the
                // stored state does not send a log-out or log-in request.
                mSwitchDoNotDisturb.setChecked(true);
                ((MainMaterialActivity) getActivity()).setDrawerDisabled(true);
            } else {
                mSwitchDoNotDisturb.setChecked(false);
                ((MainMaterialActivity) getActivity()).setDrawerDisabled(false);
            }
            mSwitchDoNotDisturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked means go offline, so it requests a log out; unchecking requests a
                    // log in.
                    if (isChecked) {
                        mController.handleMessage(GoOfflineController.MESSAGE_LOG_OUT, null);
                    } else {
                        mController.handleMessage(GoOfflineController.MESSAGE_LOG_IN, null);
                    }
                }
            });


            mMoPubMediumView = (MoPubView) viewer.findViewById(R.id.adview);

            // Ads are hidden only for a subscribed user whose stored "kPremiumType" is not "free";
            // a subscriber whose type is "free" still sees ads.
            if (WapoApplication.isUserSubscribed(getActivity()) && !PrimitiveDataStorage.getString(getActivity().getApplicationContext(), "kPremiumType").equalsIgnoreCase("free")) {
                mVgBannerAdHolder = (ViewGroup) viewer.findViewById(R.id.adviewholder);
                mVgBannerAdHolder.setVisibility(View.GONE);
                mMoPubMediumView.setVisibility(View.GONE);
            } else {
                mVgBannerAdHolder = (ViewGroup) viewer.findViewById(R.id.adviewholder);
                if (WapoApplication.getMoPubViewSingleton() != null) {
                    // A view can have only one parent, so the shared banner is detached from
                    // wherever it was before being added here; the holder is then hidden.
                    WapoApplication.removeMoPubViewSingletonFromParent();
                    mVgBannerAdHolder.addView(WapoApplication.getMoPubViewSingleton());
                    mVgBannerAdHolder.setVisibility(View.GONE);
                }

                // The medium ad loads only when the remote config flag "medium_ads_enabled" is
                // true; otherwise its view is hidden.
                if (WapoApplication.gFirebaseRemoteConfig.getBoolean("medium_ads_enabled")) {
                    mMoPubMediumView.setAdUnitId(WapoApplication.gMoPubAdUnitId_Medium);
                    mMoPubMediumView.loadAd();
                } else {
                    mMoPubMediumView.setVisibility(View.GONE);
                }

            }

        }

        return viewer;
    }

    @Override
    public void onDestroyView() {
        // Releases the medium ad view of each view built, before the view is torn down.
        mMoPubMediumView.destroy();

        super.onDestroyView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChange(GoOfflineModel model) {
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Codes other than the four below return false so the caller knows the message was not
        // consumed.
        boolean isHandled = true;
        switch (msg.what){

            case GoOfflineController.MESSAGE_LOG_OUT_DONE:
                mHandler.post(new Runnable() {
                    public void run() {
                        // The fragment may be detached by the time the runnable runs, so every UI
                        // update first checks getActivity().
                        if (getActivity() != null) {
                            ((MainMaterialActivity) getActivity()).setDrawerDisabled(true);
                            // Hide and show the title again to refresh it in the action bar
                            ((ActionBarActivity) DoNotDisturbFragment.this.getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                            ((ActionBarActivity) DoNotDisturbFragment.this.getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
                        }
                    }
                });
                break;


            case GoOfflineController.MESSAGE_LOG_OUT_ERROR:
                mHandler.post(new Runnable() {
                    public void run() {
                        // A failed log out still disables the drawer and sets the title to the
                        // logged-out text.
                        if (getActivity() != null) {
                            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.logged_out));
                            ((MainMaterialActivity) getActivity()).setDrawerDisabled(true);
                        }

                    }
                });
                break;

            case GoOfflineController.MESSAGE_LOG_IN_DONE:
                mHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() != null) {
                            ((MainMaterialActivity) getActivity()).setDrawerDisabled(false);
                        }
                    }
                });
                break;

            case GoOfflineController.MESSAGE_LOG_IN_ERROR:
                mHandler.post(new Runnable() {
                    public void run() {
                        // A failed log in re-enables the drawer and opens it with an animation.
                        if (getActivity() != null) {
                            ((MainMaterialActivity) getActivity()).setDrawerDisabled(false);
                            ((MainMaterialActivity) getActivity()).openDrawerAnimated();
                        }
                    }
                });
                break;

            default:
                isHandled = false;
        }

        return isHandled;
    }
}
