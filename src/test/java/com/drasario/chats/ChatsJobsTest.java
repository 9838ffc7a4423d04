/*
 * Tests the inbox, ChatsActivity with ChatsFragment, loaded from WapoServer for the account that
 * signIn stores before each test. Each test builds the activity with open, passing either no
 * intent or a share intent. It waits with await for the list to fill, then checks rows, started
 * intents, stored counters, notifications and the server's JSON state. Other plays the remaining
 * accounts by posting straight to the server over HTTP, and it reads private fields by reflection
 * to reach listeners and action modes the UI offers no handle to. The assertions assume the seeded
 * data: two conversations for TEST_ID, with accounts 101 and 102.
 */
package com.drasario.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.drasario.AppTestBase;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.adapters.ChatsListAdapter;
import com.drasario.adapters.ConversationListAdapter;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.models.ChatsModel;
import com.drasario.models.ConversationModel;
import com.drasario.models.Message;
import com.drasario.server.WapoServer;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.views.ButtonWithImageBoxCustom;
import com.drasario.views.ChatsActivity;
import com.drasario.views.ChatsFragment;
import com.drasario.views.ConversationActivity;
import com.drasario.views.ProfileMaterialActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** The inbox: ChatsActivity with ChatsFragment against the server stand-in, the seeded account signed in. */
@Config(qualifiers = "w360dp-h640dp")
public class ChatsJobsTest extends AppTestBase {

    /**
     * Replaced by each call to open, so it always holds the most recently built activity.
     */
    private ChatsActivity activity;
    /**
     * The fragment's list inside the activity; row and list-count checks read it.
     */
    private ListView list;

    /**
     * Runs before each test so the account is in storage before any activity is built.
     */
    @Before
    public void signInHere() {
        signIn(app);
    }

    /** Settles until the condition holds, and fails when it never does. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // settle returns quietly on timeout, so the condition is called once more and asserted.
        settle(condition);
        assertTrue(condition.call());
    }

    /**
     * Passing null builds the activity as the launcher would; setup runs it through to resume.
     */
    private void open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(ChatsActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * Child i is the i-th row that is laid out, not adapter position i, and it may not exist yet,
     * so the method waits for it first.
     */
    private String row(int i, int id) throws Exception {
        await(() -> list.getChildCount() > i);
        return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void loadsTheInboxWithOnlineMarksAndUnreadCount() throws Exception {
        open(null);
        // The wait also covers the online mark on the first row, so the check does not race the
        // binding of that row.
        await(() -> list.getCount() == 2 && list.getChildCount() == 2
                && list.getChildAt(0).findViewById(R.id.guys_list_item_isloggedinorb).getVisibility() == View.VISIBLE);
        assertEquals("Inbox", activity.getSupportActionBar().getTitle());
        assertEquals("Alex", row(0, R.id.chats_row_item_username));
        assertEquals("Hi Sam, fancy a coffee?", row(0, R.id.chats_row_item_value));
        assertEquals("Si, muy bien", row(1, R.id.chats_row_item_value));
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.guys_list_item_isloggedinorb).getVisibility());
        // The inbox load stores the unread count that it computed.
        assertEquals(1, PrimitiveDataStorage.getInt(app, "kUnreadMessageCount"));
    }

    @Test
    public void opensAConversationAProfileAndTheUpgradeScreen() throws Exception {
        open(null);
        await(() -> list.getChildCount() == 2);
        // Row 1 is the conversation with account 102; the intent carries both ids and the other
        // account's name.
        shadowOf(list).performItemClick(1);
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(WapoServer.TEST_ID, conversation.getIntExtra("thisBoyId", 0));
        assertEquals(102, conversation.getIntExtra("thatBoyId", 0));
        assertEquals("Ben", conversation.getStringExtra("usernameThatBoy"));

        // Tapping the left picture of a row opens that account's profile rather than the
        // conversation. The intent is read from the application after a fixed wait, since the
        // start is not caught on the activity.
        list.getChildAt(0).findViewById(R.id.chats_row_item_image_left).performClick();
        settle(500);
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileMaterialActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(101, profile.getIntExtra("ThatBoyId", 0));

        shadowOf(activity).clickMenuItem(R.id.menu_upgrade);
        assertEquals(SubscriptionsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheErrorViewThenRetriesAndRefreshesByPulling() throws Exception {
        // An address nothing listens on makes the first load fail; the finally block restores it
        // even if the wait fails, so the retry and later tests reach the server.
        WapoApplication.gServerMessagesGet = "localhost:1";
        try {
            open(null);
            await(() -> shows(R.id.ll_unableToLoad));
            assertEquals(View.GONE, activity.findViewById(R.id.messages_list_parent).getVisibility());
        } finally {
            WapoApplication.gServerMessagesGet = "localhost";
        }
        ((ButtonWithImageBoxCustom) activity.findViewById(R.id.bwibc_unableToLoad_button)).getButton().performClick();
        await(() -> list.getCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_unableToLoad).getVisibility());

        Other.send(103, WapoServer.TEST_ID, "text", "Hello from Chris");
        // Robolectric plays no swipe gesture, so the layout's private listener is fetched and
        // called the way a pull would call it.
        SwipeRefreshLayout pull = (SwipeRefreshLayout) activity.findViewById(R.id.ptr_layout);
        ((SwipeRefreshLayout.OnRefreshListener) Other.field(pull, "mListener")).onRefresh();
        await(() -> list.getCount() == 3);
        assertEquals("Hello from Chris", row(0, R.id.chats_row_item_value));
        assertTrue(!pull.isRefreshing());
    }

    @Test
    public void loadsMorePagesWhenScrolledToTheBottom() throws Exception {
        // Twenty-two new accounts each send one message, so with the two seeded conversations the
        // inbox holds 24.
        for (int i = 0; i < 22; i++) Other.send(Other.create("Guest" + i), WapoServer.TEST_ID, "text", "Hi " + i);
        open(null);
        // The first page holds at least 20 rows; selecting row 19 reaches the bottom and loads the
        // next page, which brings all 24.
        await(() -> list.getCount() >= 20);
        list.setSelection(19);
        await(() -> list.getCount() == 24);
        assertEquals(24, list.getCount());
    }

    @Test
    public void refreshesLiveWhenAMessageArrives() throws Exception {
        open(null);
        await(() -> list.getCount() == 2);
        // The message is already on the server, but the screen reloads only when the app's
        // message-received broadcast arrives.
        Other.send(102, WapoServer.TEST_ID, "text", "Another run?");
        app.sendBroadcast(new Intent("com.drasario.messagereceived"));
        await(() -> "Another run?".equals(row(0, R.id.chats_row_item_value)));
        assertEquals("Ben", row(0, R.id.chats_row_item_username));
    }

    @Test
    public void deletesTheSelectedConversationsAndShowsNoResults() throws Exception {
        open(null);
        await(() -> list.getCount() == 2 && list.getChildCount() == 2);
        // A long click on row 0 starts selection mode; the next plain click on row 1 adds to the
        // selection instead of opening a conversation.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(list).performItemClick(1);
        ChatsFragment fragment = (ChatsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
        // The action mode is the fragment's private field; its title counts the selected rows.
        ActionMode mode = (ActionMode) Other.field(fragment, "mActionMode");
        assertEquals("2 selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        await(() -> list.getCount() == 0);
        assertTrue(shows(R.id.ll_noResults));
        assertEquals("No results.", ShadowToast.getTextOfLatestToast());
        // Deleting removes the conversations only for this account: the server records TEST_ID in
        // their hiddenFor list.
        assertTrue(WapoServer.state().contains("\"hiddenFor\":[" + WapoServer.TEST_ID + "]"));
    }

    @Test
    public void routesSharedTextToTheChosenConversation() throws Exception {
        // Text shared into the app opens the inbox so the user can choose where it goes.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this");
        open(share);
        await(() -> list.getChildCount() == 2);
        shadowOf(list).performItemClick(0);
        // Only the first conversation chosen gets the shared text; the last line checks that a
        // second choice carries none.
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        assertEquals("Look at this", conversation.getStringExtra("sharedText"));
        Robolectric.buildActivity(ConversationActivity.class, conversation).setup();
        await(() -> WapoServer.state().contains("Look at this"));
        shadowOf(list).performItemClick(1);
        // The shared text was used once and is not attached again.
        assertEquals(null, shadowOf(activity).getNextStartedActivity().getStringExtra("sharedText"));
    }

    @Test
    public void routesSharedImagesToTheChosenConversation() throws Exception {
        ArrayList<Uri> images = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            // Each of the first two Uris resolves, through a fake cursor, to a JPEG written in the
            // cache folder with its path in the _data column.
            Uri uri = Uri.parse("content://gallery.example/images/" + i);
            File file = ConversationJobsTest.jpeg(new File(app.getCacheDir(), "dcim/" + i + ".jpg"), 0x102030 * i);
            RoboCursor row = new RoboCursor();
            row.setColumnNames(Arrays.asList("_data", "_display_name"));
            row.setResults(new Object[][]{{file.getPath(), file.getName()}});
            shadowOf(app.getContentResolver()).setCursor(uri, row);
            images.add(uri);
        }
        // The third Uri has only a display name and no _data path; the count below shows it never
        // becomes a message.
        Uri noPath = Uri.parse("content://gallery.example/images/3");
        RoboCursor nameOnly = new RoboCursor();
        nameOnly.setColumnNames(Arrays.asList("_display_name"));
        nameOnly.setResults(new Object[][]{{"3.jpg"}});
        shadowOf(app.getContentResolver()).setCursor(noPath, nameOnly);
        images.add(noPath);
        // Several images shared at once arrive as ACTION_SEND_MULTIPLE with a list of Uris under
        // EXTRA_STREAM.
        open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images));
        await(() -> list.getChildCount() == 2);
        shadowOf(list).performItemClick(0);
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(ConversationActivity.class, conversation).setup();
        // Building the conversation from the chosen row asks for confirmation before anything is
        // sent.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send these photos?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Splitting on the photo message to account 101 gives n+1 parts for n messages, so a
        // length of 3 means two photos were sent.
        await(() -> WapoServer.state().split("\"to\":101,\"minutesAgo\":0,\"type\":\"photo\"").length == 3);
        // The extra wait and second count show that no late third photo follows.
        settle(1000);
        assertEquals(3, WapoServer.state().split("\"to\":101,\"minutesAgo\":0,\"type\":\"photo\"").length);
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnUsersPictureAndAMissingMessageItsError() {
        // Two headers from the same account that differ only in photo: the first has a picture,
        // the second has none.
        ArrayList<Message> headers = new ArrayList<>();
        for (String photo : new String[]{"seed101a", "nophoto"}) {
            Message header = new Message();
            header.setType("text");
            header.setValue("hi");
            header.setUsername("Alex");
            header.setPhotoFilename(photo);
            header.setBoyFromId(101);
            header.setBoyToId(WapoServer.TEST_ID);
            headers.add(header);
        }
        ChatsModel model = new ChatsModel();
        model.setConversationHeaders(headers);
        ChatsListAdapter adapter = new ChatsListAdapter(app, R.layout.row_item_chats, model, WapoServer.TEST_ID, Typeface.DEFAULT);
        ListView parent = new ListView(app);
        // The row built for position 0 is handed back as convertView for position 1, as a
        // recycling list would do.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        // After a wait long enough for a picture load started for position 0 to finish, the row
        // still shows the letter drawable that position 1 gets, so the older load never lands on
        // the reused row.
        settle(1500);
        assertTrue(((ImageView) row.findViewById(R.id.chats_row_item_image_left)).getDrawable() instanceof TextDrawable);

        ConversationModel conversation = new ConversationModel();
        // A null entry in a conversation is drawn as a row with an error text and does not throw.
        conversation.setConversation(new ArrayList<>(Arrays.asList((Message) null)));
        View missing = new ConversationListAdapter(app, R.layout.row_item_conversation, conversation, WapoServer.TEST_ID, null, Typeface.DEFAULT).getView(0, null, parent);
        assertTrue(findByText(missing, "Can't load message. Error 679") != null);
    }

    @Test
    public void countsUnreadConversationsAndClearsTheirNotificationsOnceRead() throws Exception {
        // Notifications whose ids are the accounts 102 and 103 stand for earlier message alerts.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(102, new Notification());
        notifications.notify(103, new Notification());
        // A photo message shows as "Photo" in the inbox and becomes the top row.
        Other.send(103, WapoServer.TEST_ID, "photo", "seed101a");
        open(null);
        await(() -> list.getChildCount() == 3);
        // With the new message from 103, the unread count rises from 1 to 2.
        assertEquals(2, PrimitiveDataStorage.getInt(app, "kUnreadMessageCount"));
        assertEquals("Photo", row(0, R.id.chats_row_item_value));
        int unread = app.getResources().getColor(R.color.primary_dark);
        // Unread rows draw the username in primary_dark, and read rows use a different colour.
        assertEquals(unread, ((TextView) list.getChildAt(0).findViewById(R.id.chats_row_item_username)).getCurrentTextColor());
        assertTrue(unread != ((TextView) list.getChildAt(2).findViewById(R.id.chats_row_item_username)).getCurrentTextColor());
        // Loading the inbox cancels 102's notification but keeps 103's.
        assertEquals(null, shadowOf(notifications).getNotification(102));
        assertTrue(shadowOf(notifications).getNotification(103) != null);

        // Opening the top conversation, the one from 103, reads it, so the count drops to 1 and
        // 103's notification goes.
        shadowOf(list).performItemClick(0);
        Robolectric.buildActivity(ConversationActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        await(() -> PrimitiveDataStorage.getInt(app, "kUnreadMessageCount") == 1);
        await(() -> shadowOf(notifications).getNotification(103) == null);
    }
}

/** The other people, driven straight over HTTP against the server stand-in, and a peek into private fields. */
class Other {
    /**
     * The udid each account uses when its requests go over HTTP. TEST_ID starts here and accounts
     * from create are added; any other id falls back to "seed-" plus the id.
     */
    private static final Map<Integer, String> UDIDS = new HashMap<>();

    static {
        UDIDS.put(WapoServer.TEST_ID, WapoServer.TEST_UDID);
    }

    static String call(String pathAndQuery, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/" + pathAndQuery)
                .openConnection(Proxy.NO_PROXY);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static int create(String name) throws Exception {
        String answer = call("accounts/CreateBoySecure?udid=" + name, "{\"Username\":\"" + name + "\"}");
        // The regex keeps only the digits after "Uid":. If the reply has no Uid, replaceAll leaves
        // the reply as it was and parseInt throws NumberFormatException.
        int uid = Integer.parseInt(answer.replaceAll(".*\"Uid\":(\\d+).*", "$1"));
        UDIDS.put(uid, name);
        return uid;
    }

    /**
     * The name serves as both the username and the udid of the new account.
     */
    static void send(int from, int to, String type, String value) throws Exception {
        // The JSON is built by concatenation with no escaping, so the value must not contain
        // quotes or backslashes.
        String body = "{\"BoyFromId\":" + from + ",\"BoyToId\":" + to + ",\"Type\":\"" + type + "\",\"Value\":\"" + value + "\"}";
        call("messages/PostMessage?udid=" + UDIDS.getOrDefault(from, "seed-" + from), body);
    }

    /** Uploads a chat video the way the app does, which makes the video message. */
    static void sendVideo(int from, int to, String name) throws Exception {
        // Posts one multipart part named uploaded_file, with boundary b0 and the file name plus
        // .mp4, the form a video upload takes.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/upload-video?boyId=" + from
                + "&boyToId=" + to + "&filename=" + name).openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        c.getOutputStream().write(("--b0\r\nContent-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + name
                + ".mp4\"\r\n\r\nmovie bytes\r\n--b0--\r\n").getBytes("UTF-8"));
        // Reading and closing the reply makes the connection send the request; the reply body is
        // ignored.
        c.getInputStream().close();
    }

    static Object field(Object o, String name) throws Exception {
        // Walks from the object's class up through its superclasses and returns the first declared
        // field with the name, private or inherited.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }
}
