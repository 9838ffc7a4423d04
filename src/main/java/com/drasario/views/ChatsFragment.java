/*
 * Shows the signed-in account's conversations and keeps that list current. One ChatsModel is
 * shared by a ChatsController, which loads, pages and deletes conversations, and a
 * ChatsListAdapter, which renders them. The controller reports back through a Handler that wraps
 * this fragment, and handleMessage posts the UI work onto mHandler to refresh the adapter and
 * switch between the list, empty and error layouts. Loads start from onCreateView,
 * pull-to-refresh, the retry button, scrolling near the end, and broadcasts about sent, received
 * or updated messages; a broadcast that arrives while the fragment is paused only marks the model
 * dirty, so that onResume reloads. Tapping a row opens that conversation and hands over any shared
 * content once, while a long press starts a multi-select action mode for deleting conversations.
 */
package com.drasario.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.adapters.ChatsListAdapter;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.controllers.ChatsController;
import com.drasario.daos.MessageDao;
import com.drasario.models.ChatsModel;
import com.drasario.models.Message;
import com.drasario.utils.PrimitiveDataStorage;

import java.util.ArrayList;

/* A chats list fragment */
public class ChatsFragment extends ListFragment implements Handler.Callback {
    /**
     * Created in onCreate around mModel, so whatever it loads lands in the same model the adapter
     * reads. Every load, page and delete request from this fragment goes through its
     * handleMessage.
     */
    private ChatsController mController;
    /**
     * Its conversation headers are indexed by list position in onListItemClick, so their order
     * must match the adapter's rows.
     */
    private ChatsModel mModel;
    /**
     * Besides rendering rows, it holds the selection state that onListItemSelect toggles and the
     * delete action reads.
     */
    private ChatsListAdapter mAdapter;
    /**
     * Non-null only while the contextual selection mode is open. onListItemClick uses it to choose
     * between opening a conversation and toggling a selection, and onDestroyActionMode sets it
     * back to null.
     */
    private ActionMode mActionMode;

    /**
     * Assigned only when ChatsActivity hosts the fragment; otherwise it stays null.
     */
    private ActionBar mActionBar;
    /**
     * Created in onCreate with no looper argument, so it is bound to that thread's looper;
     * handleMessage posts every view update onto it.
     */
    private Handler mHandler;

    // UI elements.
    private LinearLayout mLlNoResults, mLlUnableToLoad;
    private ButtonWithImageBoxCustom mBtnWapoWeb, mBtnUnableToLoad;
    /**
     * Its spinner is turned on when a load is started by code or by the pull gesture. It is turned
     * off when the controller reports either done or error.
     */
    private SwipeRefreshLayout mPullToRefreshLayout;
    /**
     * The list container; only the error view hides it.
     */
    private RelativeLayout mRlMessagesListParent;

    // Caching.
    private boolean mIsModelDirty = false;

    // Keeps track of whether the fragment is currently visible.
    private boolean mIsVisible = true;

    /**
     * Holds the shared banner view unless the user is subscribed with a stored premium type other
     * than "free".
     */
    ViewGroup mVgBannerAdHolder = null;

    // Intent passed in by the caller (e.g. for sharing).
    Intent mIntent = null;

    /* Set an intent coming from the caller */
    public void setSharedImagesIntent(Intent intent) {
        // Kept until the next conversation is opened from the list. onListItemClick then clears
        // it, so the shared content goes to exactly one conversation.
        mIntent = intent;
    }

    /* ListView selection listener. */
    private class ActionModeCallback implements ActionMode.Callback {
        /**
         * The title starts with a count of zero. The support action bar is hidden while the mode
         * is shown and is shown again both after a delete and in onDestroyActionMode.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            mode.setTitle(String.format(getActivity().getString(R.string.items_selected),
                    "0"));
            MenuInflater inflater = mode.getMenuInflater();

            inflater.inflate(R.menu.chats_fragment_context_menu, menu);

            ((ActionBarActivity) getActivity()).getSupportActionBar().hide();

            return true;
        }

        /**
         * Returning false tells the framework the menu was not changed.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        /**
         * Only menu_delete is handled; any other item returns false and leaves the mode open.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
                // Selected rows are deleted one controller request at a time. For example, with
                // positions 0 and 3 selected, two MESSAGE_DELETE_CONVERSATION calls are made, each
                // carrying that row's Message.
                case R.id.menu_delete:
                    // Retrieve selected items and delete.
                    SparseBooleanArray selected = mAdapter.getSelectedIds();
                    // The array can hold entries whose value is false, so valueAt is checked.
                    // keyAt gives the list position of the row.
                    for (int i = 0; i < selected.size(); i++) {
                        if (selected.valueAt(i)) {
                            Message messageSelected = mAdapter.getItem(selected.keyAt(i));
                            mController.handleMessage(ChatsController.MESSAGE_DELETE_CONVERSATION, messageSelected);
                        }
                    }

                    // Ending the mode also ends up in onDestroyActionMode, which clears the
                    // adapter's selection and resets mActionMode.
                    mode.finish();
                    ((ActionBarActivity) getActivity()).getSupportActionBar().show();

                    handled = true;
                    break;
            }
            return handled;
        }

        /**
         * Runs however the mode ends, whether by delete, by the back action or by the last row
         * being deselected, so clearing the selection here covers every exit.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mAdapter.removeSelection();
            mActionMode = null;

            ((ActionBarActivity) getActivity()).getSupportActionBar().show();
        }
    }

    /**
     * Builds the model, controller and adapter and registers the message broadcasts; if no
     * activity or resources are available, none of it is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() == null || getResources() == null) {
            return;
        }

        mHandler = new Handler();

        setHasOptionsMenu(true);

        // Instantiate model, controller and adapter.
        mModel = new ChatsModel();
        mController = new ChatsController(mModel, getActivity().getApplicationContext());
        // The Handler takes this fragment as its Callback, so controller results arrive in
        // handleMessage. It is registered here, before onCreateView issues the first load.
        mController.addOutboxHandler(new Handler(this));

        // The typeface is read from the app's assets under this file name and is passed to the
        // adapter for drawing rows.
        String fontPath = "Roboto-Light.ttf";
        Typeface tfThin = Typeface.createFromAsset(getActivity().getAssets(), fontPath);
        // The adapter receives the shared model and the current account id together with the
        // context and row layout.
        mAdapter = new ChatsListAdapter(getActivity().getApplicationContext(), R.layout.row_item_chats,
                mModel, WapoApplication.getAccountId(getActivity().getApplicationContext()),
                tfThin);

        setListAdapter(mAdapter);

        // Register broadcast receiver for messages that have been sent, received or updated.
        getActivity().registerReceiver(broadcastReceiverMessagesUpdated,
                new IntentFilter("com.drasario.messagereceived"));
        // One receiver is registered under three filters, so all three actions reach the same
        // onReceive. The single unregisterReceiver call in onDestroy removes it for all of them.
        getActivity().registerReceiver(broadcastReceiverMessagesUpdated,
                new IntentFilter("com.drasario.messagesent"));
        getActivity().registerReceiver(broadcastReceiverMessagesUpdated,
                new IntentFilter("com.drasario.messageupdated"));
    }

    /**
     * Runs after onCreateView, so getListView already has the inflated list to configure.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null || getResources() == null) {
            return;
        }

        // Make long press quick select work.
        getListView().setItemsCanFocus(false);

        // Endless scroll to the bottom. For use with pagination.
        getListView().setOnScrollListener(new ChatsEndlessScrollListener(
                getActivity().getApplicationContext()));

        // Long press multiple select.
        getListView().setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    // Returning true consumes the long press so it is not also delivered as a
                    // click. Each long press toggles that row and may start or end the action
                    // mode.
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                   int position, long id) {
                        onListItemSelect(position);
                        return true;
                    }
                });
    }

    /**
     * Inflates the layout, logs a view event, wires the refresh and button handlers, starts the
     * first load and places or hides the banner.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewer = inflater.inflate(R.layout.fragment_chats, container, false);

        if (getActivity() == null || getResources() == null) {
            return viewer;
        }

        // The analytics bundle identifies this screen by id, name and category for a VIEW_ITEM
        // event.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "aChatsView");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ChatsView");
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
        WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        // Add the toolbar when hosted by ChatsActivity.
        if (getActivity().getClass() == ChatsActivity.class) {
            // Only under ChatsActivity is the layout's toolbar made visible and installed as the
            // support action bar, with up navigation and the inbox title.
            Toolbar toolbar = (Toolbar) viewer.findViewById(R.id.toolbar);
            toolbar.setVisibility(View.VISIBLE);
            if (toolbar != null) {
                ((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);

                mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
                mActionBar.setHomeButtonEnabled(true);
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setTitle(getActivity().getResources().getString(R.string.inbox));
                mActionBar.setDisplayUseLogoEnabled(false);
            }
        }

        mPullToRefreshLayout = (SwipeRefreshLayout) viewer.findViewById(R.id.ptr_layout);

        // The pull gesture shows its own spinner before this runs. A load is issued only for a
        // positive account id.
        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                int accountId =
                        WapoApplication.getAccountId(getActivity().getApplicationContext());
                if (accountId > 0) {
                    mController.handleMessage(ChatsController.MESSAGE_LOAD_CHATS, Integer.valueOf(accountId));
                }
            }
        });

        mRlMessagesListParent = (RelativeLayout) viewer.findViewById(R.id.messages_list_parent);

        mLlUnableToLoad = (LinearLayout) viewer.findViewById(R.id.ll_unableToLoad);
        mLlNoResults = (LinearLayout) viewer.findViewById(R.id.ll_noResults);

        mBtnUnableToLoad = (ButtonWithImageBoxCustom) viewer.findViewById(
                R.id.bwibc_unableToLoad_button);
        mBtnWapoWeb = (ButtonWithImageBoxCustom) viewer.findViewById(
                R.id.bwibc_visitWapoWeb_button);

        // The retry button turns the spinner on itself, because no gesture did so.
        mBtnUnableToLoad.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int accountId =
                        WapoApplication.getAccountId(getActivity().getApplicationContext());
                if (accountId > 0) {
                    mPullToRefreshLayout.setRefreshing(true);
                    mController.handleMessage(ChatsController.MESSAGE_LOAD_CHATS, Integer.valueOf(accountId));
                }
            }
        });

        // Opens a web page through ACTION_VIEW, so whichever app handles that URI receives it.
        mBtnWapoWeb.getButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/example_app"));

                startActivity(browse);
            }
        });

        // The first load runs on each view creation. Its outcome comes back as
        // MESSAGE_LOAD_CHATS_DONE or MESSAGE_LOAD_CHATS_ERROR.
        int accountId = WapoApplication.getAccountId(getActivity().getApplicationContext());
        if (accountId > 0) {
            mPullToRefreshLayout.setRefreshing(true);
            mController.handleMessage(ChatsController.MESSAGE_LOAD_CHATS, Integer.valueOf(accountId));
        }

        // The banner is hidden only when both checks pass: the user is subscribed and the stored
        // premium type is not "free", compared case-insensitively. A subscribed user whose type is
        // "free" still sees the banner.
        if (WapoApplication.isUserSubscribed(getActivity()) &&
                !PrimitiveDataStorage.getString(getActivity().getApplicationContext(), "kPremiumType").equalsIgnoreCase("free")) {
            mVgBannerAdHolder = (ViewGroup) viewer.findViewById(R.id.adviewholder);
            mVgBannerAdHolder.setVisibility(View.GONE);
        } else {
            mVgBannerAdHolder = (ViewGroup) viewer.findViewById(R.id.adviewholder);
            // The shared banner view is detached from its previous parent first, because addView
            // throws if the child already has a parent. When no banner exists, the holder keeps
            // its layout visibility.
            if (WapoApplication.getMoPubViewSingleton() != null) {
                WapoApplication.removeMoPubViewSingletonFromParent();
                mVgBannerAdHolder.addView(WapoApplication.getMoPubViewSingleton());
                mVgBannerAdHolder.setVisibility(View.VISIBLE);
            }
        }

        return viewer;
    }

    /**
     * mIsVisible is set before the attachment check, so the broadcast receiver sees the fragment
     * as visible from here on.
     */
    @Override
    public void onResume() {
        super.onResume();

        mIsVisible = true;

        if (getActivity() == null || getResources() == null) {
            return;
        }

        // If the cache model is dirty, fetch contents and relaunch the adapter.
        if (mIsModelDirty) {
            // mIsModelDirty is not cleared here; only the done message clears it, so a reload that
            // fails leaves it set for the next resume.
            int accountId = WapoApplication.getAccountId(getActivity().getApplicationContext());
            if (accountId > 0) {
                mController.handleMessage(ChatsController.MESSAGE_LOAD_CHATS, Integer.valueOf(accountId));
            }
        }
    }

    /**
     * From here until onResume, broadcasts only mark the model dirty instead of loading.
     */
    @Override
    public void onPause() {
        super.onPause();

        mIsVisible = false;
    }

    /* Helper. Display error view. */
    public void displayErrorLoadingView() {
        // On error the whole list container is hidden and only the retry layout remains.
        mRlMessagesListParent.setVisibility(View.GONE);
        mLlUnableToLoad.setVisibility(View.VISIBLE);
        mLlNoResults.setVisibility(View.GONE);
    }

    /* Helper. Display no results view. */
    public void displayNoResultsView() {
        // An empty result keeps the list visible, hides the error layout and shows the no-results
        // layout along with a toast.
        mRlMessagesListParent.setVisibility(View.VISIBLE);
        mLlUnableToLoad.setVisibility(View.GONE);
        mLlNoResults.setVisibility(View.VISIBLE);

        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                getResources().getString(R.string.no_results), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /* Helper. Display list of conversations view. */
    public void displayResultsView() {
        // Shows the list and hides both the error and the no-results layouts.
        mRlMessagesListParent.setVisibility(View.VISIBLE);
        mLlUnableToLoad.setVisibility(View.GONE);
        mLlNoResults.setVisibility(View.GONE);
    }

    /**
     * Outside action mode, a tap opens the conversation for that row; inside it, the tap toggles
     * the row's selection.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (getActivity() == null || getResources() == null) {
            return;
        }

        if (mActionMode == null) {
            int accountId = WapoApplication.getAccountId(getActivity().getApplicationContext());

            // The other participant is whichever side of the header is not the current account.
            // For example, with account 7, a header from 7 to 12 gives 12, and a header from 12 to
            // 7 also gives 12.
            int otherBoyId;
            if (mModel.getConversationHeaders().get(position).getBoyFromId() ==
                    accountId) {
                otherBoyId =
                        mModel.getConversationHeaders().get(position).getBoyToId();
            } else {
                otherBoyId =
                        mModel.getConversationHeaders().get(position).getBoyFromId();
            }

            // Launch a conversation activity.
            Intent intent = new Intent(getActivity().getApplicationContext(),
                    ConversationActivity.class);
            intent.putExtra("thisBoyId", accountId);
            intent.putExtra("thatBoyId", otherBoyId);
            intent.putExtra("usernameThatBoy",
                    mModel.getConversationHeaders().get(position).getUsername());

            // If the header was sent by the other participant, its language is passed on directly.
            // Otherwise the last message received in this conversation is looked up through
            // MessageDao, and if none exists no language extra is added.
            if (mModel.getConversationHeaders().get(position).getBoyFromId() != accountId) {
                intent.putExtra("languageThatBoy",
                        mModel.getConversationHeaders().get(position).getLanguage());
            } else {
                // We need to track down the last received message.
                MessageDao messageDao = new MessageDao(getActivity().getApplicationContext());
                Message lastMessageReceived = messageDao.
                        getLastReceivedMessageInConversation(
                                mModel.getConversationHeaders().get(position).getBoyFromId(),
                                mModel.getConversationHeaders().get(position).getBoyToId());

                if (lastMessageReceived != null) {
                    intent.putExtra("languageThatBoy", lastMessageReceived.getLanguage());
                }
            }

            // Pass along content shared with the app, if any.
            if (mIntent != null) {
                // The shared intent's action and MIME type decide which extras are copied; any
                // other combination adds nothing.
                String action = mIntent.getAction();
                String type = mIntent.getType();

                // For a single ACTION_SEND, plain text becomes "sharedText". A single image URI is
                // wrapped in a one-element list, so the conversation reads "sharedImages" the same
                // way for one image or many.
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    if ("text/plain".equals(type)) {
                        String sharedText = mIntent.getStringExtra(Intent.EXTRA_TEXT);
                        if (sharedText != null) {
                            intent.putExtra("sharedText", sharedText);
                        }
                    } else if (type.startsWith("image/")) {
                        Uri imageUri = (Uri) mIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (imageUri != null) {
                            ArrayList<Uri> imageUris = new ArrayList<>();
                            imageUris.add(imageUri);
                            intent.putParcelableArrayListExtra("sharedImages", imageUris);
                        }
                    }
                }

                // ACTION_SEND_MULTIPLE is forwarded only for image types, passing the whole URI
                // list under the same "sharedImages" key.
                if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                    if (type.startsWith("image/")) {
                        ArrayList<Uri> imageUris = mIntent.getParcelableArrayListExtra(
                                Intent.EXTRA_STREAM);
                        if (imageUris != null) {
                            intent.putParcelableArrayListExtra("sharedImages", imageUris);
                        }
                    }
                }

                // Cleared after the first launch even if nothing matched, so later taps open
                // conversations without shared content.
                mIntent = null;
            }

            startActivity(intent);
        } else {
            // While the action mode is open, a tap behaves like a long press.
            onListItemSelect(position);
        }
    }

    /* Helper. Multiple selections. */
    private void onListItemSelect(int position) {
        mAdapter.toggleSelection(position);
        boolean hasCheckedItems = mAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null)
            mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(
                    new ActionModeCallback());
        else if (!hasCheckedItems && mActionMode != null)
            mActionMode.finish();

        // The title is refreshed only while a mode object is held.
        if (mActionMode != null)
            mActionMode.setTitle(String.format(getActivity().getString(R.string.items_selected),
                    String.valueOf(mAdapter.getSelectedCount())));
    }

    /**
     * Adds a single delete item to the list's context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo
            menuInfo) {
        if (getActivity() == null || getResources() == null) {
            return;
        }

        if (v.getId() == android.R.id.list) {
            menu.add(getString(R.string.delete));
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (getActivity() == null || getResources() == null) {
            return true;
        }

        // The menu info supplies the adapter position of the row that was pressed.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        final Message messageSelected = mAdapter.getItem(info.position);

        // An item added with only a title gets Menu.NONE, which is 0, as its id, so this matches
        // the delete entry.
        if (menuItemIndex == 0) {
            // Delete logic.
            mController.handleMessage(ChatsController.MESSAGE_DELETE_CONVERSATION, messageSelected);
        }

        return true;
    }

    /**
     * The options menu is inflated only while the fragment is attached.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() == null || getResources() == null) {
            return;
        }

        inflater.inflate(R.menu.chats_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getActivity() == null || getResources() == null) {
            return true;
        }

        // The subscriptions screen is started from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK to launch an activity.
        if (item.getItemId() == R.id.menu_upgrade) {
            Intent intent = new Intent(getActivity().getApplicationContext(),
                    SubscriptionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().getApplicationContext().startActivity(intent);
        } else if (item.getItemId() == R.id.menu_deleteall) {
            // Opens the selection mode with no rows selected. The user then picks rows and removes
            // them through the same delete action.
            mActionMode = ((ActionBarActivity) getActivity()).
                    startSupportActionMode(new ActionModeCallback());
        }

        return true;
    }

    /**
     * The receiver is unregistered only when the activity and resources are still available.
     */
    @Override
    public void onDestroy() {
        if (getActivity() != null && getResources() != null) {
            getActivity().unregisterReceiver(broadcastReceiverMessagesUpdated);
        }

        super.onDestroy();
    }

    /**
     * Each known case posts its work to mHandler and checks again that the fragment is attached
     * when the work runs. Unknown codes return false, leaving them to the Handler's own handling.
     */
    @Override
    public boolean handleMessage(android.os.Message msg) {
        boolean handled = true;

        switch (msg.what) {
            // Stops the spinner, has the adapter reread the model, clears the dirty flag and picks
            // the empty or the results layout by header count.
            case ChatsController.MESSAGE_LOAD_CHATS_DONE:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        mPullToRefreshLayout.setRefreshing(false);
                        mAdapter.updateModel();
                        mIsModelDirty = false;

                        // Let's turn the no results label on if there are no results.
                        if (mModel.getConversationHeaders().size() == 0) {
                            displayNoResultsView();
                        } else {
                            displayResultsView();
                        }
                    }
                });
                break;
            // Stops the spinner and shows the retry layout in place of the list.
            case ChatsController.MESSAGE_LOAD_CHATS_ERROR:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        mPullToRefreshLayout.setRefreshing(false);

                        displayErrorLoadingView();
                    }
                });
                break;
            // A finished bulk delete triggers a full reload, so the list reflects what remains.
            case ChatsController.MESSAGE_DELETE_ALL_CHATS_DONE:   // Refresh conversations.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }

                        int accountId =
                                WapoApplication.getAccountId(getActivity().getApplicationContext());
                        if (accountId > 0) {
                            mController.handleMessage(ChatsController.MESSAGE_LOAD_CHATS, Integer.valueOf(accountId));
                        }
                    }
                });
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    // Listener for any message being sent, received or updated.
    private BroadcastReceiver broadcastReceiverMessagesUpdated = new BroadcastReceiver() {
        // Ignores which of the three actions arrived; each one either reloads now or marks the
        // model for reload on resume.
        public void onReceive(Context context, Intent intent) {

            if (getActivity() == null || getResources() == null) {
                return;
            }

            // Refresh now if visible, otherwise on resume.
            if (mIsVisible) {
                int accountId = WapoApplication.getAccountId(getActivity().getApplicationContext());
                if (accountId > 0) {
                    mController.handleMessage(ChatsController.MESSAGE_LOAD_CHATS, Integer.valueOf(accountId));
                }
            } else {
                // Mark the model as dirty.
                mIsModelDirty = true;
            }
        }
    };

    /* Load more results when list is scrolled down. */
    public class ChatsEndlessScrollListener implements AbsListView.OnScrollListener {

        // The minimum amount of items to have below your current scroll position
        // before loading more.
        private int mVisibleThreshold = 2;
        // The current offset index of data you have loaded
        private int mPreviousTotal = 0;
        // True if we are still waiting for the last set of data to load.
        private boolean mLoading = true;

        /**
         * Used only to look up the account id before asking for the next page.
         */
        private Context mContext;

        /**
         * Keeps the default threshold of two rows.
         */
        public ChatsEndlessScrollListener(Context context) {
            mContext = context;
        }

        /**
         * Lets the caller choose how many rows below the visible ones trigger the next page.
         */
        public ChatsEndlessScrollListener(Context context, int visibleThreshold) {
            mContext = context;
            mVisibleThreshold = visibleThreshold;
        }

        /**
         * Scroll state changes are ignored; only onScroll drives paging.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        /**
         * Starting with mLoading true and mPreviousTotal 0, the first call with any rows ends the
         * initial loading state and records the count. With threshold 2, total 20, visible 8 and
         * first 10, the check 20-8=12 ≤ 12 requests a page; with first 9 it is 12 ≤ 11, so nothing
         * happens.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // If it's still loading, we check to see if the dataset count has
            // changed, if so we conclude it has finished loading and update
            // mPreviousTotal.
            if (mLoading) {
                // A larger row count than before is taken as a sign that the previous page has
                // arrived.
                if (totalItemCount > mPreviousTotal) {
                    mLoading = false;
                    mPreviousTotal = totalItemCount;
                }
            }
            // If it isn't currently loading, we check to see if we have breached
            // the visibleThreshold and need to reload more data.
            // If we do need to reload some more data, we ask the controller to
            // fetch the data.
            if (!mLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem +
                    mVisibleThreshold)) {
                // Only a positive account id issues the MESSAGE_LOAD_MORE_CHATS request.
                int accountId = WapoApplication.getAccountId(mContext.getApplicationContext());
                if (accountId > 0) {
                    mController.handleMessage(ChatsController.MESSAGE_LOAD_MORE_CHATS, Integer.valueOf(accountId));
                }

                // Set whether or not a request was sent, so the repeated scroll callbacks wait
                // until the row count grows past mPreviousTotal before asking again.
                mLoading = true;
            }
        }

    }
}
