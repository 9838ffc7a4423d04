/*
 * Robolectric tests of the message polling rules. Each poll fires the alarm for
 * GetMessagesReceiver and runs the service it starts. The tests then check notifications, the
 * stored unread count and the received broadcasts. The helpers come from ServicesJobsTest, and
 * quietApp resets the app-wide state and signs in before every test, so each one starts from the
 * server's seeded unread message from 101.
 */
package com.drasario.services;

import static com.drasario.services.ServicesJobsTest.broadcasts;
import static com.drasario.services.ServicesJobsTest.fireAlarm;
import static com.drasario.services.ServicesJobsTest.markRead;
import static com.drasario.services.ServicesJobsTest.runService;
import static com.drasario.services.ServicesJobsTest.send;
import static com.drasario.services.ServicesJobsTest.settleNotification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drasario.AppTestBase;
import com.drasario.server.WapoServer;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.views.ConversationActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the message jobs rest on: the watermark, the unread count, when a notification is held back. */
public class MessageRulesTest extends AppTestBase {

    /**
     * Fetched fresh in quietApp; its shadow lists the notifications posted so far.
     */
    private NotificationManager nm;

    @BeforeClass
    public static void imagesAsStreams() {
        ServicesJobsTest.imagesAsStreams();
    }

    @Before
    public void quietApp() {
        ServicesJobsTest.quiet(app);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void eachPollBringsOnlyNewerActivityAndTheServersUnreadCount() throws Exception {
        // The first poll finds the seeded unread message from 101, notifies it and stores an
        // unread count of 1.
        poll();
        settleNotification(app, 101);
        assertEquals(1, PrimitiveDataStorage.getInt(app, "kUnreadMessageCount"));
        // Cancelling clears the slate, so any notification seen after the next poll must be new.
        nm.cancelAll();

        // Nothing newer than what the first poll fetched exists. The second poll therefore posts
        // nothing and sends no second received broadcast.
        poll();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(1, received().size());

        // After the conversation is read elsewhere, the unread count follows the server and drops
        // to 0, with no notification.
        markRead(101);
        poll();
        assertEquals(0, PrimitiveDataStorage.getInt(app, "kUnreadMessageCount"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // A fresh message from 102 is notified with its text. The count rises back to 1, and the
        // newest broadcast names only 102.
        send(102, "seed-102", "Run on Sunday?");
        poll();
        assertEquals("Run on Sunday?", settleNotification(app, 102).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, PrimitiveDataStorage.getInt(app, "kUnreadMessageCount"));
        List<Intent> received = received();
        assertEquals(Arrays.asList(102), received.get(received.size() - 1).getIntegerArrayListExtra("otherBoyIds"));
    }

    @Test
    public void theOpenConversationShowsItsNewMessageWithoutANotificationAndDoNotDisturbSilencesAll() throws Exception {
        // The conversation with 101 stays open, so new messages from 101 go to its list instead of
        // a notification.
        Intent intent = new Intent(app, ConversationActivity.class);
        intent.putExtra("thisBoyId", WapoServer.TEST_ID);
        intent.putExtra("thatBoyId", 101);
        intent.putExtra("usernameThatBoy", "Alex");
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        ListView list = (ListView) conversation.findViewById(android.R.id.list);
        settle(() -> shown(list).contains("Hi Sam, fancy a coffee?"));

        // Of the two new messages only the one from 102 is notified; the one from 101 lands in the
        // open conversation's list.
        send(101, "seed-101", "Dinner tonight?");
        send(102, "seed-102", "Run on Sunday?");
        poll();
        settle(() -> shown(list).contains("Dinner tonight?"));

        assertTrue(shown(list).contains("Dinner tonight?"));
        assertNull(shadowOf(nm).getNotification(101));
        settleNotification(app, 102);

        nm.cancelAll();
        // With kIsLoggedOut set, even a message from a conversation that is not open posts no
        // notification.
        PrimitiveDataStorage.saveBoolean(app, "kIsLoggedOut", true);
        send(103, "seed-103", "Hello?");
        poll();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void aPasscodeHidesNothingWithoutASubscription() throws Exception {
        // Even with the passcode turned on and a matching confirmation, the message text stays
        // readable in the notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkbox_use_password", true)
                .putString("edittext_password", "1234").putString("edittext_password_confirm", "1234").commit();

        poll();

        Notification n = settleNotification(app, 101);
        assertEquals("Hi Sam, fancy a coffee?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The texts the conversation shows. */
    private static List<String> shown(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also checks the ancestors, so text in hidden rows is skipped; a ListView has
        // children only for the rows it has laid out.
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        // The instanceof test in the loop condition makes the loop run zero times for a view that
        // is not a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private void poll() throws Exception {
        // Fires the message alarm, runs the started service until it stops itself, then settles.
        runService(fireAlarm(app, GetMessagesReceiver.class));
        settle(300);
    }

    private List<Intent> received() {
        // Returns every broadcast with this action since the test began, not just the ones from
        // the latest poll.
        return broadcasts(app, GetMessagesService.BROADCAST_MESSAGES_RECEIVED);
    }
}
