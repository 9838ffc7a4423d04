/*
 * Lock screen that asks for the passcode before the rest of the app is shown. The Go button
 * compares the typed text with the stored "edittext_password" value. On a match it clears the
 * global lock flag, records the unlock time and tells the host MainMaterialActivity to leave
 * locked mode; on a mismatch it shows a toast and a problem label. A LockedModel and a
 * LockedController are created and wired to this fragment as listener and outbox handler, but both
 * callbacks here do nothing.
 */
package com.drasario.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.LockedController;
import com.drasario.models.LockedModel;
import com.drasario.models.OnChangeListener;

import java.util.Date;

public class LockedFragment extends Fragment implements OnChangeListener<LockedModel>, Handler.Callback {
    private EditText mEtPassword;
    private Button mBtnGo;
    private TextView mTvHint;
    private LockedController mController;
    private LockedModel mModel;
    private TextView mTvProblem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View viewer = inflater.inflate(R.layout.fragment_locked,
                container, false);

        // Returning early skips creating the model and controller and leaves the Go button without
        // a listener.
        if (getActivity() == null || getResources() == null) { return viewer; }

        mModel = new LockedModel();
        mModel.addListener(this);

        mController = new LockedController(mModel, getActivity().getApplicationContext());

        // The handler is created on the main thread in onCreateView, so controller messages reach
        // handleMessage on that thread's looper.
        mController.addOutboxHandler(new Handler(this));

        // Setting Listeners
        mEtPassword = (EditText) viewer.findViewById(R.id.edit_password);

        mBtnGo = (Button) viewer.findViewById(R.id.btn_go);
        mBtnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                String password = prefs.getString("edittext_password", "");
                // Compares only against the stored password. Neither the confirmation key nor the
                // use-password checkbox is consulted here.
                if (password.equals(mEtPassword.getText().toString())) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEtPassword.getWindowToken(), 0);
                    mTvProblem.setVisibility(View.GONE);

                    // Updates the app-wide lock state before the host switches modes. The cast on
                    // the next line requires the host activity to be MainMaterialActivity.
                    WapoApplication.gShouldPossiblyShowLockedScreen = false;
                    WapoApplication.gDtLastUnlocked = new Date();
                    ((MainMaterialActivity)getActivity()).enterUnlockedMode();
                } else {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.wrong_password), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    mTvProblem.setVisibility(View.VISIBLE);
                }
            }
        });

        mTvHint = (TextView) viewer.findViewById(R.id.tv_hint);
        mTvProblem = (TextView) viewer.findViewById(R.id.tv_problem);

        // Show the hint, or hide the hint view when no hint is set
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Defaults to "" when the key was never written, and an empty hint hides the label below.
        String hint = prefs.getString("edittext_password_hint", "");
        mTvHint.setText(hint);

        if (hint.length() == 0) { mTvHint.setVisibility(View.GONE); }

        return viewer;
    }

    @Override
    public void onResume() {
        super.onResume();

        WapoApplication.globalOnResume(getActivity().getApplicationContext(), "LockedFragment");
    }

    @Override
    public void onPause() {
        super.onPause();

        WapoApplication.globalOnPause(getActivity().getApplicationContext(), "LockedFragment");
    }

    // Model Listener
    public void onChange(LockedModel model) {}

    // Outbox Handler
    @Override
    public boolean handleMessage(Message msg) {
        // Returning false lets the Handler fall back to its own handleMessage, since no controller
        // message is acted on here.
        return false;
    }
}
