/*
 * Stores, reads, updates and counts chat messages through MessageDao against a Robolectric
 * database, and parses server dates with Dates. The message helper builds a sent text message
 * between two user ids with a chosen uid, and each test starts a new dao on the test application.
 */
package com.drasario.daos;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.drasario.models.Message;
import com.drasario.utils.Dates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MessageDaoTest {

    private static Message message(int uid, int from, int to, String value) {
        Message message = new Message();
        message.setUid(uid);
        message.setBoyFromId(from);
        message.setBoyToId(to);
        message.setType("text");
        message.setValue(value);
        message.setPhotoFilename("nophoto");
        message.setDtSent(new Date());
        message.setStatus(Message.STATUS_SENT);
        return message;
    }

    @Test
    public void storesAConversationAndCountsItsUnreadMessagesUntilRead() {
        MessageDao dao = new MessageDao(RuntimeEnvironment.getApplication());
        dao.addMessage(message(1, 7, 3, "hello"));
        dao.addMessage(message(2, 3, 7, "hi back"));
        dao.addMessage(message(3, 9, 3, "someone else"));
        // Storing a second message with uid 1 returns -1 rather than a new row.
        assertEquals(-1, dao.addMessage(message(1, 7, 3, "hello again")));

        // Only the two messages between 3 and 7 come back, in either direction, and the one from 9
        // is left out.
        ArrayList<Message> conversation = dao.getConversation(3, 7);
        assertEquals(2, conversation.size());
        assertEquals("hello", conversation.get(0).getValue());
        // Counts conversations, not messages: user 3 has unread messages from 7 and from 9, giving
        // 2; reading the one with 7 leaves 1, and deleting the one with 9 leaves 0.
        assertEquals(2, dao.getUnreadConversationCount(3));

        dao.markAllMessagesInConversationAsRead(3, 7);
        assertEquals(1, dao.getUnreadConversationCount(3));
        dao.deleteConversation(3, 9);
        assertEquals(0, dao.getUnreadConversationCount(3));
    }

    @Test
    public void theChatsListHasEachConversationsNewestMessageNewestFirstAndASentMessageIsUpdatedInPlace() {
        MessageDao dao = new MessageDao(RuntimeEnvironment.getApplication());
        Message first = message(1, 7, 3, "hello");
        first.setDtSent(new Date(1000));
        dao.addMessage(first);
        Message other = message(2, 9, 3, "someone else");
        other.setDtSent(new Date(2000));
        dao.addMessage(other);
        Message reply = message(-1, 3, 7, "hi back");
        reply.setDtSent(new Date(3000));
        reply.setStatus(Message.STATUS_SENDING);
        // The row id that addMessage returns is kept as the local uid so that updateMessage can
        // later find this unsent row.
        reply.setLocalUid(dao.addMessage(reply));

        // Each conversation appears once, headed by its newest message: "hi back" at 3000 ms comes
        // before "someone else" at 2000 ms, and "hello" at 1000 ms is hidden behind "hi back".
        ArrayList<Message> chats = dao.getRecentConversationHeaders(3, 1);
        assertEquals(2, chats.size());
        assertEquals("hi back", chats.get(0).getValue());
        assertEquals("someone else", chats.get(1).getValue());

        reply.setUid(3);
        reply.setStatus(Message.STATUS_SENT);
        dao.updateMessage(reply);
        ArrayList<Message> conversation = dao.getConversation(3, 7);
        // Still two messages after the update, so the sending row was replaced in place and not
        // added again.
        assertEquals(2, conversation.size());
        assertEquals(3, conversation.get(1).getUid());
        assertEquals(Message.STATUS_SENT, conversation.get(1).getStatus());
    }

    @Test
    public void aFirstVersionStoreIsUpgradedSoItKeepsNewMessages() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("bender1"), null);
        // The version-1 Messages table has no status column, so the dao must upgrade the file
        // before it can store and return a status.
        old.execSQL("CREATE TABLE Messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, Uid Integer, BoyFromId Integer, BoyToId Integer, Type TEXT, Value TEXT, DtSent TEXT, Filename TEXT, Username TEXT, IsRead NUMERIC);");
        old.setVersion(1);
        old.close();

        MessageDao dao = new MessageDao(RuntimeEnvironment.getApplication());
        dao.addMessage(message(1, 7, 3, "hello"));
        assertEquals(Message.STATUS_SENT, dao.getConversation(3, 7).get(0).getStatus());
    }

    @Test
    public void aServerDateIsTheInstantItsMillisecondsNameWhateverItsOffset() {
        // Both offsets give the same milliseconds, so the offset never shifts the instant.
        assertEquals(795393115763L, Dates.parseAspNetJsonDateString("/Date(795393115763+1000)/").getTime());
        assertEquals(795393115763L, Dates.parseAspNetJsonDateString("/Date(795393115763-0530)/").getTime());
    }
}
