/*
 * Shows a "closed" screen whose title, message and action buttons come from a ClosedModel that
 * ClosedController fills in. Each onResume asks the controller for details. The controller answers
 * through a Handler whose callback is this activity. On success the view is rebuilt from the
 * model, with one custom button per model button, wired by its type. Leaving by Back or Up goes
 * through dismiss(), which stores when the screen may appear again and then opens
 * MainMaterialActivity.
 */
package com.drasario.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.ClosedController;
import com.drasario.models.ClosedButtonModel;
import com.drasario.models.ClosedModel;
import com.drasario.models.MainModel;
import com.drasario.models.OnChangeListener;
import com.drasario.utils.PrimitiveDataStorage;

import java.util.Date;

public class ClosedActivity extends ActionBarActivity implements OnChangeListener<MainModel>, Handler.Callback {
    /**
     * Created on the main thread in onCreate, so runnables posted to it run on the UI thread and
     * may touch views.
     */
    private Handler mHandler;
    /**
     * Filled by the controller; it is read only after MESSAGE_GET_DETAILS_DONE arrives, and
     * dismiss() reads its repeat delay.
     */
    private ClosedModel mModel;
    /**
     * Container that is emptied and refilled with the message box and buttons on every successful
     * load.
     */
    private LinearLayout mLlContentHolder;
    private ClosedController mController;
    Toolbar mToolbar;

    public void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mHandler = new Handler();

        // The model and controller must exist before onResume, which sends the first request.
        mModel = new ClosedModel();
        mModel.addListener(this);

        mController = new ClosedController(mModel, getApplicationContext());
        // The controller replies to this Handler, whose callback is handleMessage below; it is
        // bound to the thread running onCreate.
        mController.addOutboxHandler(new Handler(this));

        setContentView(R.layout.activity_closed);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mLlContentHolder = (LinearLayout) findViewById(R.id.ll_content_holder);

    }

    @Override
    protected void onResume() {
        super.onResume();
        WapoApplication.globalOnResume(getApplicationContext(), "ClosedActivity");

        // Start the controller
        mController.handleMessage(ClosedController.MESSAGE_GET_DETAILS);
    }

    @Override
    protected void onPause() {
        super.onPause();

        WapoApplication.globalOnPause(getApplicationContext(), "ClosedActivity");
    }

    //Called when model has changed
    @Override
    public void onChange(MainModel model) {
    }

    /**
     * Handler messages sent from controller
     */
    @Override
    public boolean handleMessage(Message msg) {

        // Only the DONE and ERROR codes are acted on; any other code falls through, yet the method
        // still returns true.
        switch (msg.what){
            case ClosedController.MESSAGE_GET_DETAILS_DONE:
                mHandler.post(new Runnable() {
                    public void run() {
                        // Model 'Closed View' data has been loaded and now we can populate the view
                        mToolbar.setTitle(mModel.getTitleText());
                        // A non-empty cancel title is the only thing that shows the Up arrow; an
                        // empty title hides it, but Back still reaches dismiss().
                        if (mModel.getCancelButtonTitle().length() > 0) {
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        } else {
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        }

                        // Clearing first keeps repeated loads, one per resume, from stacking
                        // duplicate message boxes and buttons.
                        mLlContentHolder.removeAllViews();

                        TextBoxCustom tbcMessage = new TextBoxCustom(ClosedActivity.this
                                , mModel.getTitleText()
                                , mModel.getMessage());
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mLlContentHolder.addView(tbcMessage, lp);

                        // With an empty button list only the message box is shown.
                        if (mModel.getButtons().size() > 0) {
                            for (int i = 0; i < mModel.getButtons().size(); i++) {
                                final ClosedButtonModel button = mModel.getButtons().get(i);

                                Resources r = getResources();
                                // The arrow icon size is given in dp and turned into pixels for
                                // the screen density: at density 2.0, 9 dp becomes 18 px wide and
                                // 18 dp becomes 36 px high.
                                float pxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, r.getDisplayMetrics());
                                float pxHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, r.getDisplayMetrics());

                                // The height is passed before the width.
                                ButtonWithImageBoxCustom bwibcButton = new ButtonWithImageBoxCustom(ClosedActivity.this
                                        , button.getButtonText()
                                        , R.drawable.ic_arrow_thin_white_2x
                                        , pxHeight
                                        , pxWidth);
                                ViewGroup.LayoutParams lpButton = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                mLlContentHolder.addView(bwibcButton, lpButton);
                                // Types are matched case-insensitively, so "Download" also
                                // matches; a button whose type matches none of the three checks
                                // gets no click listener and does nothing.
                                if (button.getType().equalsIgnoreCase("download")) {
                                    bwibcButton.getButton().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The URL is read from the final button captured for
                                            // this loop pass, so each button opens its own link.
                                            Intent url_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(button.getUrl()));

                                            url_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            url_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                            url_intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                            startActivity(url_intent);
                                        }
                                    });
                                }

                                // A transfer button opens its URL only if the package named by
                                // getAppId is installed. getPackageInfo throws
                                // NameNotFoundException otherwise, and that exception is what
                                // routes to the fallback dialog.
                                if (button.getType().equalsIgnoreCase("transfer")) {
                                    bwibcButton.getButton().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            PackageManager pm = getPackageManager();
                                            try {
                                                pm.getPackageInfo(button.getAppId(), PackageManager.GET_ACTIVITIES);
                                                Intent url_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(button.getUrl()));

                                                url_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                url_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                                url_intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                                startActivity(url_intent);
                                            } catch (PackageManager.NameNotFoundException e) {
                                                // Target app is not installed, offer the fallback URL
                                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
                                                builder.setMessage(button.getFallbackUrlWarningMessage())
                                                        .setCancelable(true)
                                                        .setPositiveButton(button.getFallbackUrlWarningButtonText(), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                Intent url_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(button.getFallbackUrl()));

                                                                url_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                url_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                                                url_intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                                                startActivity(url_intent);
                                                            }
                                                        })
                                                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                            }
                                                        });
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        }
                                    });


                                }

                                // Requests removal of this app itself, since the URI uses
                                // getPackageName() and not an id from the button.
                                if (button.getType().equalsIgnoreCase("uninstall")) {
                                    bwibcButton.getButton().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(Intent.ACTION_DELETE);
                                            intent.setData(Uri.parse("package:" + getPackageName()));
                                            startActivity(intent);
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
                break;

            // The failed load is handled by posting a runnable that leaves the current content as
            // it is.
            case ClosedController.MESSAGE_GET_DETAILS_ERROR:
                mHandler.post(new Runnable() {
                    public void run() {
                        // Model 'Closed View' cannot be retrieved; nothing is shown
                    }
                });
                break;
        }
        // Every message is reported as handled, including unknown codes.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        int id = item.getItemId();

        // Up is routed through dismiss() like Back; all other menu items are ignored but still
        // reported as handled.
        if (id == android.R.id.home) {
            dismiss();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back never uses the default behaviour; it always stores the delay and opens
        // MainMaterialActivity.
        dismiss();
    }

    /**
     * The saved time sits in storage under "kDateUntilNextShowClosedView" as milliseconds since
     * the epoch.
     */
    private void dismiss() {
        // Save the time before showing again
        long HOUR = 3600*1000;

        Date dateNow = new Date();
        // The next-show time is now plus the delay in hours times 3,600,000 ms; for example, a
        // 24-hour delay adds 86,400,000 ms to the current time.
        Date dateBeforeShowingAgain = new Date(dateNow.getTime() + mModel.getCancelButtonDelayBeforeRepeatHours() * HOUR);
        PrimitiveDataStorage.saveLong(getApplicationContext(), "kDateUntilNextShowClosedView", dateBeforeShowingAgain.getTime());

        // The activity finishes first and then starts MainMaterialActivity, so this screen does
        // not stay under the main screen in the back stack.
        finish();

        Intent intent = new Intent(this, MainMaterialActivity.class);
        startActivity(intent);
    }


}
