/*
 * Robolectric tests of the background jobs, run end to end against the local test server. Alarms
 * fire their receivers, the receivers start services, and the services post notifications, store
 * messages, update toolbar badges and send broadcasts. The static helpers here are shared with
 * MessageRulesTest: quiet resets the app-wide state, and send and markRead act on the server as
 * another user or device. fireAlarm and runService drive an alarm's job until it calls stopSelf,
 * while settleNotification and broadcasts read the results. A test usually changes server state
 * first, then fires an alarm, runs the service and waits for the effect.
 */
package com.drasario.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;
import android.widget.TextView;

import com.drasario.AppTestBase;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.daos.MessageDao;
import com.drasario.models.Message;
import com.drasario.server.WapoServer;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;
import com.drasario.views.ChatsActivity;
import com.drasario.views.MainMaterialActivity;
import com.drasario.views.SplashRealLoadingActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The background jobs as the app runs them: alarms, receivers, services, notifications. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesJobsTest extends AppTestBase {

    @Before
    public void quietApp() {
        quiet(app);
    }

    /** The process-wide state a cold start leaves: no open conversation, no tracks, no resume, pause or unlock yet. */
    static void quiet(Application app) {
        // -1 marks that no conversation is open. The timestamps are nulled as if nothing had
        // resumed, paused or unlocked yet.
        WapoApplication.gOtherBoyIdInActiveConversation = -1;
        WapoApplication.gTrackCount = 0;
        WapoApplication.gDtLastGlobalOnResume = null;
        WapoApplication.gDtLastGlobalOnPause = null;
        WapoApplication.gDtLastUnlocked = null;
        signIn(app);
    }

    @Test
    public void aMessageArrivesAsANotificationWithTheSendersPhotoAndOnTheBadge() throws Exception {
        // The main screen is kept running so its message badge can be checked at the end.
        MainMaterialActivity main = launchMain();
        send(101, "seed-101", "Dinner tonight?");

        // The receiver started the message service; running it fetches the new message and posts
        // notification 101.
        runService(fireAlarm(app, GetMessagesReceiver.class));
        Notification n = settleNotification(app, 101);

        assertEquals("Alex", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dinner tonight?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The sound is the raw resource given by its numeric id. The next line pins that id to the
        // notification_tone resource, so a shift in resource ids shows up here.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/2131165184"), n.sound);
        assertEquals("com.drasario:raw/notification_tone", app.getResources().getResourceName(2131165184));
        Bitmap photo = ((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap();
        int seen = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        // The expected colour comes from the photo name's hash. The 0x7f7f7f mask keeps the low
        // seven bits of each channel and 0x808080 sets the top one, so every channel lies in
        // 128..255. The centre pixel may drift after scaling, so the summed channel difference
        // only has to stay under 24.
        int stored = 0x808080 | ("seed101a.jpg".hashCode() & 0x7f7f7f);
        assertTrue(Math.abs(Color.red(seen) - Color.red(stored)) + Math.abs(Color.green(seen) - Color.green(stored))
                + Math.abs(Color.blue(seen) - Color.blue(stored)) < 24);
        // Tapping the notification opens the conversation with sender 101.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.drasario.views.ConversationActivity", open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra("thatBoyId", 0));
        // The badge shows 2: the seeded unread message plus the one sent here. The assertion after
        // settle is what checks the value.
        settle(() -> "2".equals(badge(main, R.id.menu_messages_badge).getText().toString()));
        assertEquals("2", badge(main, R.id.menu_messages_badge).getText().toString());
    }

    @Test
    public void aStandardAccountStoresTheMessageMarksItDeliveredAndNotifies() throws Exception {
        // After kUdidSecure is cleared, the service still notifies and keeps one copy in
        // MessageDao. The server state shows the message delivered but not read.
        PrimitiveDataStorage.saveString(app, "kUdidSecure", "");
        send(101, "seed-101", "Dinner tonight?");

        runService(fireAlarm(app, GetMessagesReceiver.class));
        Notification n = settleNotification(app, 101);

        assertEquals("Dinner tonight?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<Message> stored = new MessageDao(app).getConversation(WapoServer.TEST_ID, 101);
        assertEquals(1, stored.size());
        assertEquals("Dinner tonight?", stored.get(0).getValue());
        assertTrue(WapoServer.state().contains("\"value\":\"Dinner tonight?\",\"read\":false,\"delivered\":true"));
        // Exactly one received broadcast is sent for this run.
        assertEquals(1, broadcasts(app, GetMessagesService.BROADCAST_MESSAGES_RECEIVED).size());
    }

    @Test
    public void theTracksAlarmUpdatesTheTracksBadgeAndBroadcastsOnlyAChange() throws Exception {
        MainMaterialActivity main = launchMain();

        // The first tracks alarm moves the count from the 0 that quiet set to 1, so the badge
        // updates.
        runService(fireAlarm(app, GetTracksCountReceiver.class));
        settle(() -> "1".equals(badge(main, R.id.menu_tracks_badge).getText().toString()));
        assertEquals("1", badge(main, R.id.menu_tracks_badge).getText().toString());

        // A second run with the same count must add no broadcast. broadcasts counts every one sent
        // since the test started, so the totals before and after are compared.
        int broadcasts = broadcasts(app, GetTracksCountService.BROADCAST_TRACKS_COUNT_RECEIVED).size();
        runService(fireAlarm(app, GetTracksCountReceiver.class));
        assertEquals(broadcasts, broadcasts(app, GetTracksCountService.BROADCAST_TRACKS_COUNT_RECEIVED).size());
    }

    @Test
    public void aPushSayingNewMessageStartsACheckAndOtherPushesDoNot() {
        WapoFcmListenerService push = Robolectric.buildService(WapoFcmListenerService.class).create().get();

        // A topic push without a new-message type must start no service.
        push.onMessageReceived(new RemoteMessage("/topics/news", Collections.singletonMap("title", "Weekend offer")));
        // Idling the main looper runs anything the push handler posted before the started-service
        // queue is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // A push whose type is "new message" starts GetMessagesService.
        push.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("type", "new message")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GetMessagesService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theAppsUpdateSetsThePollingAlarmsAgain() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm removes the alarm it returns, so this empty loop drains every
        // alarm set at start-up.
        while (alarms.getNextScheduledAlarm() != null) {
        }

        // The package-replaced broadcast must schedule both polling alarms again; fireAlarm throws
        // if either is missing.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(fireAlarm(app, GetMessagesReceiver.class));
        assertNotNull(fireAlarm(app, GetTracksCountReceiver.class));
    }

    @Test
    public void theChatsScreenClearsTheNotificationOfAConversationReadElsewhere() throws Exception {
        // The first poll posts notification 101, which markRead then leaves stale.
        runService(fireAlarm(app, GetMessagesReceiver.class));
        settleNotification(app, 101);
        markRead(101);

        // Opening the chats screen is what must cancel the notification for the conversation that
        // is now read.
        Robolectric.buildActivity(ChatsActivity.class).setup();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        settle(() -> shadowOf(nm).getNotification(101) == null);
        assertNull(shadowOf(nm).getNotification(101));
    }

    static MainMaterialActivity launchMain() {
        // The splash activity decides where to go. Main is built from the intent it started, so it
        // gets the extras the app itself passes.
        AppCompatActivity launcher = Robolectric.buildActivity(SplashRealLoadingActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        MainMaterialActivity main = Robolectric.buildActivity(MainMaterialActivity.class, next).setup().get();
        // Main counts as ready once its grid holds at least one profile.
        settle(() -> {
            GridView grid = (GridView) main.findViewById(R.id.gridview);
            return grid != null && grid.getCount() > 0;
        });
        return main;
    }

    static TextView badge(MainMaterialActivity main, int item) {
        // Each badge is the text view inside the action view of its toolbar menu item.
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        return (TextView) toolbar.getMenu().findItem(item).getActionView().findViewById(R.id.actionbar_notifcation_textview);
    }

    /** Another user sends this account a text through the server. */
    static void send(int from, String udid, String text) {
        // The udid belongs to the sender, not to this account; the body names the sender and
        // TEST_ID as recipient.
        Map<String, String> params = new HashMap<>();
        params.put("udid", udid);
        Map<String, Object> body = new HashMap<>();
        body.put("BoyFromId", from);
        body.put("BoyToId", WapoServer.TEST_ID);
        body.put("Type", "text");
        body.put("Value", text);
        // A null reply means the post failed, which fails the calling test at once.
        assertNotNull(new WebService("localhost").webPost(true, "messages", "PostMessage", params, body));
    }

    /** The user reads the conversation on another device. */
    static void markRead(int thatBoyId) {
        Map<String, String> params = new HashMap<>();
        params.put("thisBoyId", String.valueOf(WapoServer.TEST_ID));
        params.put("thatBoyId", String.valueOf(thatBoyId));
        // The account's own secure udid together with the Elevated endpoint marks the conversation
        // read on this user's behalf.
        params.put("udid", WapoServer.TEST_UDID_SECURE);
        assertNotNull(new WebService("localhost").webGet(true, "messages", "MarkConversationAsReadElevated", params));
    }

    /** The alarm aimed at the receiver goes off; returns the service the receiver started. */
    static Intent fireAlarm(Application app, Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are told apart by the receiver class named in the intent their pending intent
            // carries.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                alarms.fireAlarm(alarm);
                // Idling lets the receiver run. getNextStartedService then consumes the service
                // start it requested.
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(app).getNextStartedService();
            }
        }
        // Reaching here means no alarm aimed at this receiver was scheduled.
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    /** Runs the started service as the system would, until it stops itself. */
    @SuppressWarnings("unchecked")
    static void runService(Intent started) throws Exception {
        // The service class is loaded from the intent's component, so any service a receiver
        // starts can be run here.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
        // startCommand passes flags 0 and start id 1; the service counts as done once it calls
        // stopSelf with that id.
        Service service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
        settle(() -> shadowOf(service).getStopSelfId() == 1);
    }

    static Notification settleNotification(Application app, int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the service's work has posted a notification with this id, then returns it.
        settle(() -> shadowOf(nm).getNotification(id) != null);
        return shadowOf(nm).getNotification(id);
    }

    static List<Intent> broadcasts(Application app, String action) {
        List<Intent> out = new ArrayList<>();
        // Keeps only the intents whose action matches, across everything broadcast since the test
        // began.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) out.add(i);
        return out;
    }
}
