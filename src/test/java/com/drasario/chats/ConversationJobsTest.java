/*
 * Tests ConversationActivity between TEST_ID and seeded accounts. It covers text, location,
 * private photos, photos from the gallery, the camera and recent sends, videos, translation,
 * blocking and how rows draw by type and status. open builds the activity through a controller,
 * kept so a test can recreate the screen. open then waits for the list to hold one more item than
 * the messages expected and for list_holder to show. Other plays the other account over HTTP, and
 * store seeds the phone's MessageDao for tests that switch the account off secure mode. Results
 * are read as substrings of WapoServer.state(), toasts, dialogs and started intents. Gallery and
 * camera answers are written as files in the cache folder or at the camera output path read from
 * the fragment.
 */
package com.drasario.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasario.AppTestBase;
import com.drasario.R;
import com.drasario.daos.MessageDao;
import com.drasario.models.Message;
import com.drasario.server.WapoServer;
import com.drasario.services.GetMessagesService;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.views.ConversationActivity;
import com.drasario.views.RecentlySentPhotosActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The conversation screen, the seeded account on the device talking with seeded people driven over HTTP. */
@Config(qualifiers = "w360dp-h640dp")
public class ConversationJobsTest extends AppTestBase {

    /**
     * Kept so a test can recreate the activity the way a rebuild during a camera trip does.
     */
    private ActivityController<ConversationActivity> controller;
    private ConversationActivity activity;
    private ListView list;

    @Before
    public void signInHere() throws Exception {
        signIn(app);
        // Granting storage access up front lets the attach flows skip the runtime permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // the file provider keeps its roots for the process; each test has a new data folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Settles until the condition holds, and fails when it never does. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // settle returns quietly on timeout, so the condition is called once more and asserted.
        settle(condition);
        assertTrue(condition.call());
    }

    /**
     * rows counts the messages expected in the conversation; the list holds rows + 1 items.
     */
    private void open(int that, String name, int rows) throws Exception {
        Intent intent = new Intent(app, ConversationActivity.class).putExtra("thisBoyId", WapoServer.TEST_ID)
                .putExtra("thatBoyId", that).putExtra("usernameThatBoy", name);
        controller = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        activity = controller.get();
        list = (ListView) activity.findViewById(android.R.id.list);
        // list_holder becoming visible marks the end of loading, not only a filled adapter.
        await(() -> list.getCount() == rows + 1 && activity.findViewById(R.id.list_holder).getVisibility() == View.VISIBLE);
    }

    /** Whether a row of the list shows this text. */
    private boolean shows(String text) {
        return find(list, text) != null;
    }

    private static View find(View v, String text) {
        // A hidden view and all its children are skipped, so a match means the user could see the
        // text.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Matching is by substring, so a status line is found even inside a longer text.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown view with this id in the list's rows. */
    private View shown(int id) {
        return shown(id, 0);
    }

    /** The n-th (from 0) shown view with this id in the list's rows. */
    private View shown(int id, int n) {
        // Only rows that are laid out are searched, and only shown matches count toward n.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            // The post-decrement returns the match when n reaches 0. For n = 1 the first shown
            // match makes n 0 and is skipped, and the second is returned.
            if (v != null && v.isShown() && n-- == 0) return v;
        }
        return null;
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.conversation_messageTextBox)).setText(text);
    }

    /**
     * Fills the text box and presses send, as a user does.
     */
    private void send(String text) {
        type(text);
        activity.findViewById(R.id.conversations_button_send).performClick();
    }

    /** Where the camera app is asked to leave its picture or video. */
    private String cameraOutput() throws Exception {
        // The fragment keeps the path it gave the camera app in a private field, which is the only
        // way to learn where to write the picture.
        return (String) Other.field(activity.getSupportFragmentManager().findFragmentById(R.id.simple_fragment), "mCameraOutputPath");
    }

    /**
     * A raw substring of the server's JSON, so the keys must appear in the order the server writes
     * them.
     */
    private static boolean stored(String json) {
        return WapoServer.state().contains(json);
    }

    @Test
    public void opensFromTheServerAndMarksTheConversationRead() throws Exception {
        open(101, "Alex", 1);
        // The title is the other account's name from the intent.
        assertEquals("Alex", activity.getSupportActionBar().getTitle());
        assertTrue(shows("Hi Sam, fancy a coffee?"));
        // The translate button stays hidden for the conversation with 101.
        assertEquals(View.GONE, activity.findViewById(R.id.conversations_button_translate).getVisibility());
        await(() -> stored("\"value\":\"Hi Sam, fancy a coffee?\",\"read\":true"));
    }

    @Test
    public void opensFromTheLocalStoreWhenTheAccountIsNotSecure() throws Exception {
        // Without kUdidSecure the account is standard, and the conversation is read from the
        // phone's MessageDao instead of the server.
        PrimitiveDataStorage.delete(app, "kUdidSecure");
        MessageDao dao = store(101, "text", "Stored on the phone", 2);
        open(101, "Alex", 1);
        assertTrue(shows("Stored on the phone"));
        // Opening the conversation marks its stored messages read in the phone's store.
        assertEquals(0, dao.getUnreadConversationCount(WapoServer.TEST_ID));
    }

    @Test
    public void sendsTextAndResendsAMessageThatFailed() throws Exception {
        open(101, "Alex", 1);
        send("Hello Alex");
        await(() -> stored("\"from\":" + WapoServer.TEST_ID + ",\"to\":101,\"minutesAgo\":0,\"type\":\"text\",\"value\":\"Hello Alex\""));
        await(() -> shows("\u2713") && ((EditText) activity.findViewById(R.id.conversation_messageTextBox)).length() == 0);

        // Account 101 blocks TEST_ID, so the next send is refused by the server.
        Other.call("general/BlockBoy?thisBoyId=101&thatBoyId=" + WapoServer.TEST_ID + "&udid=seed-101", null);
        send("Are you there?");
        await(() -> shows("Not sent. Tap to resend"));
        // A failed send shows a toast, marks the row for resending and stores nothing.
        assertEquals(activity.getString(R.string.message_send_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(stored("Are you there?"));

        Other.call("general/UnblockBoy?thisBoyId=101&thatBoyId=" + WapoServer.TEST_ID + "&udid=seed-101", null);
        // Item 3 is the failed message (1 is the seeded message, 2 is the first send); tapping it
        // after the unblock sends it again and clears the mark.
        shadowOf(list).performItemClick(3);
        await(() -> stored("\"value\":\"Are you there?\""));
        await(() -> !shows("Not sent. Tap to resend"));
    }

    @Test
    public void sharesTheLocationAndCopiesText() throws Exception {
        open(101, "Alex", 1);
        for (int shared = 1; shared <= 2; shared++) {
            shadowOf(activity).clickMenuItem(R.id.menu_attach_location);
            int count = shared;
            // The limit -1 keeps empty trailing parts, so n messages always split into n+1 parts;
            // the escaped pipe matches the separator in the value literally.
            await(() -> WapoServer.state().split("\"type\":\"locat\",\"value\":\"51.5074\\|-0.1278\"", -1).length == count + 1);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }

        // Tapping a text message row copies its text to the clipboard.
        shadowOf(list).performItemClick(1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi Sam, fancy a coffee?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blocksTheOtherUser() throws Exception {
        open(101, "Alex", 1);
        shadowOf(activity).clickMenuItem(R.id.menu_block);
        await(() -> find(activity.getWindow().getDecorView(), "Blocked") != null);
        // (?s) lets .* cross line breaks, and the lazy .*? stops at the first blocked list after
        // TEST_ID's entry, which must hold just 101.
        assertTrue(WapoServer.state().matches("(?s).*\"uid\":" + WapoServer.TEST_ID + ",.*?\"blocked\":\\[101\\].*"));
    }

    @Test
    public void reloadsWhenANewMessageArrivesForTheOpenConversation() throws Exception {
        open(101, "Alex", 1);
        Other.send(101, WapoServer.TEST_ID, "text", "Are you coming?");
        ArrayList<Integer> from = new ArrayList<>();
        from.add(101);
        // The broadcast lists 101 among the senders, which tells the open conversation with 101 to
        // reload.
        app.sendBroadcast(new Intent("com.drasario.messagereceived").putIntegerArrayListExtra("otherBoyIds", from));
        await(() -> shows("Are you coming?"));
    }

    @Test
    public void showsAMessagePolledWhileTheConversationIsOpenOnAStandardAccount() throws Exception {
        PrimitiveDataStorage.delete(app, "kUdidSecure");
        store(101, "text", "Stored on the phone", 2);
        open(101, "Alex", 1);
        Other.send(101, WapoServer.TEST_ID, "text", "I'm by the lockers now");
        // startCommand with id 1 runs one poll; stopSelf with that id marks the poll as done.
        Service poll = Robolectric.buildService(GetMessagesService.class).create().startCommand(0, 1).get();
        // The poll, not a broadcast, is what brings the new message into the open conversation.
        await(() -> shadowOf(poll).getStopSelfId() == 1 && shows("I'm by the lockers now"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is posted for 101 while the user is looking at that conversation.
        assertNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void sendsThePrivatePhotosMessageFromTheMenuAndFromARequest() throws Exception {
        // The account must have private photos for the menu to offer sending them.
        PrimitiveDataStorage.saveBoolean(app, "kAccountHasPrivatePhotos", true);
        Other.call("general/RequestPrivates?thisBoyId=101&thatBoyId=" + WapoServer.TEST_ID + "&udid=seed-101", null);
        open(101, "Alex", 2);
        shadowOf(activity).clickMenuItem(R.id.menu_attach_photo_send_privates);
        // One split gives two parts, so exactly one message with that text exists.
        await(() -> WapoServer.state().split("shared my private photos").length == 2);
        // The row for 101's request has its own send button, which sends a second such message.
        shown(R.id.conversation_row_item_message_sendprivates_button).performClick();
        await(() -> WapoServer.state().split("shared my private photos").length == 3);
    }

    /** A small JPEG on the device, as a gallery or the camera would leave it. */
    static File jpeg(File file, int tint) throws Exception {
        // Built with the JVM's ImageIO rather than an Android bitmap, as a real JPEG file on disk.
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // Adding x*y to the tint makes every picture non-uniform, and tints differ between files.
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, tint + x * y);
        file.getParentFile().mkdirs();
        ImageIO.write(img, "jpg", file);
        return file;
    }

    /** Picks this picture in the gallery the photo menu item opens, and returns the upload dialog. */
    private ProgressDialog pickFromGallery(File picture) throws Exception {
        // The conversation asks with ACTION_GET_CONTENT, and the answer is a file Uri to the
        // picture.
        shadowOf(activity).clickMenuItem(R.id.menu_attach_photo_gallery);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The upload is under way once the latest dialog is a ProgressDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void sendsAPhotoFromTheGalleryWithUploadProgress() throws Exception {
        open(101, "Alex", 1);
        ProgressDialog progress = pickFromGallery(jpeg(new File(app.getCacheDir(), "gallery/beach.jpg"), 0x336699));
        await(() -> stored("\"type\":\"photo\""));
        await(() -> !progress.isShowing());
        assertEquals(100, progress.getProgress());
        // The greedy leading .* makes the regex capture the file name of the last photo message in
        // the state; its large copy must be served back.
        String name = WapoServer.state().replaceAll("(?s).*\"type\":\"photo\",\"value\":\"([0-9a-f]+)\".*", "$1");
        assertTrue(Other.call("photos-large/" + name + ".jpg", null).length() > 0);
    }

    @Test
    public void cancelsAPhotoUpload() throws Exception {
        open(101, "Alex", 1);
        // The server holds uploads for 3 seconds, so the dialog is still open when the cancel
        // comes.
        WapoServer.holdUploads(3000);
        ProgressDialog progress = pickFromGallery(jpeg(new File(app.getCacheDir(), "gallery/dog.jpg"), 0x669933));
        // The cancel is sent after the bytes are out, when progress already reads 100, to show the
        // cancel still stops the message.
        await(() -> progress.isShowing() && progress.getProgress() == 100);
        progress.cancel();
        await(() -> activity.getString(R.string.photo_send_failed).equals(ShadowToast.getTextOfLatestToast()));
        // Waiting longer than the hold proves no photo message arrives late.
        settle(3500);
        assertFalse(stored("\"type\":\"photo\""));
        Robolectric.buildActivity(ConversationActivity.class).setup();
    }

    @Test
    public void sendsAPhotoTakenWithTheCamera() throws Exception {
        open(101, "Alex", 1);
        shadowOf(activity).clickMenuItem(R.id.menu_attach_photo_camera);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        String path = cameraOutput();
        // The camera app is stood in for by writing the JPEG at the path the fragment gave it.
        jpeg(new File(path), 0x993366);
        // the screen is rebuilt while the camera app is open
        activity = controller.recreate().get();
        // The result reaches the recreated activity, so the output path must survive the rebuild.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        await(() -> stored("\"type\":\"photo\""));
    }

    /**
     * A lambda type whose method may throw checked exceptions, which the steps inside chooseRecent
     * need.
     */
    private interface Choice {
        void on(GridView grid) throws Exception;
    }

    /** Opens the recently sent photos from the menu, lets the user choose there, and hands the result back. */
    private void chooseRecent(Choice choose, String question) throws Exception {
        // Opens the recent photos screen for a result.
        shadowOf(activity).clickMenuItem(R.id.menu_attach_photo_recent);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The screen is built from the request intent, as Android would start it.
        Activity recent = Robolectric.buildActivity(RecentlySentPhotosActivity.class, request).setup().get();
        GridView grid = (GridView) recent.findViewById(R.id.gridview);
        // Waits until every grid item is laid out, since the choices click children by index.
        await(() -> grid.getChildCount() == grid.getCount() && grid.getCount() > 0);
        choose.on(grid);
        assertTrue(recent.isFinishing());
        // The chooser's own result code and intent go back to the conversation as its activity
        // result.
        shadowOf(activity).receiveResult(request, shadowOf(recent).getResultCode(), shadowOf(recent).getResultIntent());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(confirm).getMessage().toString());
        // Confirming the dialog sends what was chosen.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void sendsRecentlySentPhotosPickedOneOrSeveral() throws Exception {
        // Photos TEST_ID sent earlier, to another account, fill the recent list.
        Other.send(WapoServer.TEST_ID, 102, "photo", "oldphoto1");
        Other.send(WapoServer.TEST_ID, 102, "photo", "oldphoto2");
        open(101, "Alex", 1);
        chooseRecent(grid -> {
            assertEquals("Recent photos", ((AppCompatActivity) grid.getContext()).getSupportActionBar().getTitle());
            // A long click starts selection mode, and finishing the mode drops it, so the plain
            // click below picks one photo.
            grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
            ((ActionMode) Other.field(((AppCompatActivity) grid.getContext()).getSupportFragmentManager().findFragmentById(R.id.simple_fragment), "mActionMode")).finish();
            // A photo sent while the screen is open appears only after a pull, which calls the
            // layout's private listener.
            Other.send(WapoServer.TEST_ID, 102, "photo", "oldphoto3");
            SwipeRefreshLayout pull = (SwipeRefreshLayout) ((View) grid.getParent()).findViewById(R.id.ptr_layout);
            ((SwipeRefreshLayout.OnRefreshListener) Other.field(pull, "mListener")).onRefresh();
            await(() -> grid.getCount() == 3);
            // The newest photo is item 0, so this picks oldphoto3 alone.
            grid.performItemClick(grid.getChildAt(0), 0, 0);
        }, "Send this photo?");
        await(() -> stored("\"to\":101,\"minutesAgo\":0,\"type\":\"photo\",\"value\":\"oldphoto3\""));

        chooseRecent(grid -> {
            grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
            // With selection mode on, a click adds item 2 to item 1, the two older photos.
            grid.performItemClick(grid.getChildAt(2), 2, 2);
            ActionMode mode = (ActionMode) Other.field(
                    ((AppCompatActivity) grid.getContext()).getSupportFragmentManager().findFragmentById(R.id.simple_fragment), "mActionMode");
            assertEquals("2 selected", mode.getTitle().toString());
            // The send action of the mode returns the selection, and the question changes to the
            // plural.
            mode.getMenu().performIdentifierAction(R.id.menu_send, 0);
        }, "Send these photos?");
        await(() -> stored("\"to\":101,\"minutesAgo\":0,\"type\":\"photo\",\"value\":\"oldphoto1\""));
        assertTrue(stored("\"to\":101,\"minutesAgo\":0,\"type\":\"photo\",\"value\":\"oldphoto2\""));
    }

    /** A clip on the device whose length the media framework reports, where the picker library copies it. */
    private File clip(String name, long ms) throws Exception {
        // The file holds a few text bytes; only the duration reported for its copy matters to the
        // checks.
        File file = new File(app.getCacheDir(), "gallery/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("movie " + name).getBytes());
        reportLength(name, ms);
        return file;
    }

    /** The media framework's answer for the copy the picker library makes of a chosen video. */
    private void reportLength(String name, long ms) {
        String label = app.getString(R.string.app_name);
        // The path built from the app name and a Movies folder under external storage, where the
        // copy is looked for.
        String copy = new File(Environment.getExternalStorageDirectory(), label + "/" + label + " Movies/" + name).getPath();
        // The metadata shadow answers the duration query for that exact path in milliseconds.
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
    }

    private void pickVideo(File clip) {
        shadowOf(activity).clickMenuItem(R.id.menu_attach_video_gallery);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The video picker asks for any video type.
        assertEquals("video/*", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
    }

    private String dialogMessage() throws Exception {
        // Waits for any alert and returns its message.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void sendsAVideoFromTheGalleryAfterTheLengthTip() throws Exception {
        open(101, "Alex", 1);
        // The first video pick shows the length tip before the gallery opens.
        shadowOf(activity).clickMenuItem(R.id.menu_attach_video_gallery);
        assertEquals(activity.getString(R.string.videos_are_free_but_limited_to_6_seconds_upgrade_t), dialogMessage());
        // The neutral button closes the tip and continues to the gallery.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Running the looper lets the posted pick request start.
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the shadow's alert record stops dialogMessage below from reading the tip again.
        ShadowAlertDialog.reset();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip("clip.mp4", 5000))));
        await(() -> stored("\"from\":" + WapoServer.TEST_ID + ",\"to\":101,\"minutesAgo\":0,\"type\":\"video\""));
        assertEquals("Uploading video…", dialogMessage());
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recordsAVideoWithTheCameraWithinTheFreeLength() throws Exception {
        PrimitiveDataStorage.saveBoolean(app, "kDidShowVideoLengthUpgradeTip", true);
        open(101, "Alex", 1);
        shadowOf(activity).clickMenuItem(R.id.menu_attach_video_camera);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera is asked for at most 6 seconds.
        assertEquals(6, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        String path = cameraOutput();
        Files.write(new File(path).toPath(), "recorded".getBytes());
        // A length of exactly 6000 ms is accepted.
        reportLength(new File(path).getName(), 6000);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        await(() -> stored("\"type\":\"video\""));

        // a video that fails to upload stays marked as not sent
        Other.call("general/BlockBoy?thisBoyId=101&thatBoyId=" + WapoServer.TEST_ID + "&udid=seed-101", null);
        // Blocked by 101, the upload fails, and the phone's store keeps the video message with
        // status 1.
        shadowOf(activity).clickMenuItem(R.id.menu_attach_video_camera);
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        String failing = cameraOutput();
        Files.write(new File(failing).toPath(), "recorded again".getBytes());
        reportLength(new File(failing).getName(), 6000);
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, null);
        // Status 1 in the phone's store is the not-sent state that showsEachRowByItsTypeAndStatus
        // draws as failed.
        await(() -> new MessageDao(app).getConversation(WapoServer.TEST_ID, 101).stream().anyMatch(m -> m.getType().equals("video") && m.getStatus() == 1));
    }

    @Test
    public void refusesVideosOverTheLengthLimitOrNotMp4() throws Exception {
        PrimitiveDataStorage.saveBoolean(app, "kDidShowVideoLengthUpgradeTip", true);
        open(101, "Alex", 1);
        // A clip longer than the limit brings back the length tip instead of an upload.
        pickVideo(clip("long.mp4", 11000));
        assertEquals(activity.getString(R.string.videos_are_free_but_limited_to_6_seconds_upgrade_t), dialogMessage());
        ShadowAlertDialog.reset();
        // A file with a non-mp4 extension is refused with the not-sendable message, even though it
        // is short enough.
        pickVideo(clip("movie.avi", 3000));
        assertEquals(activity.getString(R.string.video_file_not_sendable), dialogMessage());
        settle(500);
        assertFalse(stored("\"type\":\"video\""));
    }

    private String typed() {
        return ((EditText) activity.findViewById(R.id.conversation_messageTextBox)).getText().toString();
    }

    @Test
    public void translatesWhatIsTypedAndAReceivedMessage() throws Exception {
        open(102, "Ben", 2);
        View translate = activity.findViewById(R.id.conversations_button_translate);
        // The conversation with 102 shows the translate button, unlike the one with 101.
        assertEquals(View.VISIBLE, translate.getVisibility());
        type("See you");
        translate.performClick();
        // The first tap replaces the typed text with the translation, and the second tap restores
        // the original.
        await(() -> typed().equals("[es] See you"));
        translate.performClick();
        await(() -> typed().equals("See you"));

        shown(R.id.conversation_row_item_message_translate_button).performClick();
        await(() -> shows("[en] Si, muy bien"));
        shown(R.id.conversation_row_item_message_translate_button).performClick();
        await(() -> !shows("[en]") && shows("Si, muy bien"));
    }

    @Test
    public void translationNeedsPremiumAfterTheFreeUses() throws Exception {
        // The free translation count starts one below where the premium dialog appears.
        PrimitiveDataStorage.saveInt(app, "kTranslateFreeCount", 9);
        open(102, "Ben", 2);
        View translate = activity.findViewById(R.id.conversations_button_translate);
        type("Hola");
        translate.performClick();
        await(() -> typed().equals("[es] Hola"));
        translate.performClick();
        await(() -> typed().equals("Hola"));
        translate.performClick();
        assertEquals(activity.getString(R.string.premium_only_translate), dialogMessage());
        assertEquals("Hola", typed());
        // Only the tap that translated raised the count; the tap that restored the text left it at
        // 10, and at 10 the next translation is refused.
        assertEquals(10, PrimitiveDataStorage.getInt(app, "kTranslateFreeCount"));
    }

    @Test
    public void savingReceivedPhotosIsPremium() throws Exception {
        Other.send(101, WapoServer.TEST_ID, "photo", "seed101a");
        open(101, "Alex", 2);
        // Saving a received photo asks for premium instead of saving.
        shown(R.id.conversation_row_item_message_savephoto_button).performClick();
        assertEquals(activity.getString(R.string.premium_only_save_photos_videos), dialogMessage());
    }

    @Test
    public void playsVideosOpensPhotosLinksAndMaps() throws Exception {
        Other.sendVideo(101, WapoServer.TEST_ID, "vid101");
        // The uploaded video, a photo, a link with a label and URL separated by a pipe, a location
        // and a video never uploaded make rows 2 to 6 after the seeded message.
        Other.send(101, WapoServer.TEST_ID, "photo", "seed101a");
        Other.send(101, WapoServer.TEST_ID, "url", "Our cafe|http://cafe.example/menu");
        Other.send(101, WapoServer.TEST_ID, "locat", "51.5|-0.12");
        Other.send(101, WapoServer.TEST_ID, "video", "neveruploaded");
        // Six messages: the seeded one and the five sent above.
        open(101, "Alex", 6);
        // The uploaded video plays through an intent with a video type and the server's video URL.
        shadowOf(list).performItemClick(2);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", play.getType());
        assertTrue(play.getData().toString().endsWith("/videos/vid101.mp4"));

        shadowOf(list).performItemClick(3);
        Intent photos = shadowOf(activity).getNextStartedActivity();
        assertEquals("[seed101a.jpg]", photos.getStringArrayListExtra("photoFilenames").toString());
        assertEquals(0, photos.getIntExtra("position", -1));

        shadowOf(list).performItemClick(4);
        assertEquals("http://cafe.example/menu", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(list).performItemClick(5); // the map needs Play services, which this device lacks
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // The video that was never uploaded cannot be played and only shows a toast.
        shadowOf(list).performItemClick(6);
        await(() -> activity.getString(R.string.video_cant_be_played).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A message in the phone's store, as the message service or a send leaves it. */
    private MessageDao store(int from, String type, String value, int status) {
        Message message = new Message();
        // Own messages get uid -1; others get the value's hash masked to 16 bits, 0 to 65535, so
        // equal values share a uid.
        message.setUid(from == WapoServer.TEST_ID ? -1 : value.hashCode() & 0xffff);
        message.setBoyFromId(from);
        message.setBoyToId(from == WapoServer.TEST_ID ? 101 : WapoServer.TEST_ID);
        message.setType(type);
        message.setValue(value);
        message.setDtSent(new Date());
        // Status as the rows show it: 0 sending, 1 not sent, 2 sent.
        message.setStatus(status);
        message.setUsername("Alex");
        message.setPhotoFilename("nophoto");
        message.setLanguage("en");
        MessageDao dao = new MessageDao(app);
        dao.addMessage(message);
        return dao;
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void showsEachRowByItsTypeAndStatus() throws Exception {
        // The tall screen qualifier lets all eight rows be laid out at once, since find and shown
        // only see laid-out children.
        PrimitiveDataStorage.delete(app, "kUdidSecure");
        store(101, "url", "Our menu|http://cafe.example/menu", 2);
        // The button of a row of this type shows the last pipe-separated field of its value.
        store(101, "trans", "http://offer.example||x|Install it?|Get it|See the offer", 2);
        store(101, "priva", "", 2);
        store(WapoServer.TEST_ID, "priva", "", 2);
        store(WapoServer.TEST_ID, "text", "Still sending", 0);
        store(WapoServer.TEST_ID, "text", "Did not go", 1);
        store(WapoServer.TEST_ID, "video", "failedclip", 1);
        store(WapoServer.TEST_ID, "text", "Went fine", 2);
        // Opening reads the eight stored messages, because the account is not secure.
        open(101, "Alex", 8);
        assertTrue(shows("http://cafe.example/menu") && !shows("Our menu"));
        assertEquals("See the offer", ((TextView) shown(R.id.conversation_row_item_message_transurl_button)).getText().toString());
        assertTrue(shown(R.id.conversation_row_item_message_sendprivates_button) != null);
        assertTrue(shows("Private photos"));
        assertTrue(shows("Sending…"));
        assertTrue(shows("Not sent. Tap to resend"));
        assertTrue(shows("Video failed \u00d7"));
        assertTrue(shows("\u2713"));

        // Item 7 is the failed video; tapping it toasts that it was not sent rather than
        // resending.
        shadowOf(list).performItemClick(7);
        assertEquals(activity.getString(R.string.video_not_sent), ShadowToast.getTextOfLatestToast());
    }
}
