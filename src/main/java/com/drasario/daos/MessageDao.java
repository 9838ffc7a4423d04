/*
 * Keeps a local SQLite copy of chat messages between user ids and answers the message list's
 * queries against it: whole conversations, unread messages, photo lists, conversation headers and
 * an unread-conversation count. Each public method builds a new DatabaseHelper from the shared
 * context, opens the database, runs one query or write, and closes the cursor and database in its
 * finally block, so no connection stays open between calls. Rows are turned into Message objects
 * by reading each column by name. Any exception is logged and swallowed, and the method returns
 * whatever default or partial result it had built by then. getUnreadConversationCount calls
 * getHighestLocalUid and keeps a baseline in PrimitiveDataStorage, so later counts depend on the
 * first call.
 */
package com.drasario.daos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.drasario.WapoApplication;
import com.drasario.models.Message;
import com.drasario.utils.DatabaseHelper;
import com.drasario.utils.PrimitiveDataStorage;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stateless apart from the static context. Every method is self-contained and can be called in any
 * order, except that the first getUnreadConversationCount call fixes the baseline used by all
 * later ones.
 */
public class MessageDao {

	// Messages Table...
	public static final String TABLE_MESSAGES = "Messages";
    /**
     * Row id that SQLite assigns on insert; every "newest first" ordering here sorts on it. It is
     * separate from the Uid that comes from elsewhere.
     */
    public static final String COL_MESSAGES_LOCALUID = "_id"; // Local row id
    /**
     * addMessage checks this value to avoid inserting the same message twice, but only when it is
     * above -1.
     */
    public static final String COL_MESSAGES_UID = "Uid";
    public static final String COL_MESSAGES_BOYFROMID = "BoyFromId";
    public static final String COL_MESSAGES_BOYTOID = "BoyToId";
    public static final String COL_MESSAGES_DTSENT = "DtSent";
    public static final String COL_MESSAGES_FILENAME = "Filename";
    public static final String COL_MESSAGES_ISREAD = "IsRead"; // # (0 == false... !=0 == true)
    public static final String COL_MESSAGES_TYPE = "Type"; // TEXT (eg. 'photo')
    public static final String COL_MESSAGES_USERNAME = "Username";
    public static final String COL_MESSAGES_VALUE = "Value";
    public static final String COL_MESSAGES_STATUS = "Status";
    public static final String COL_MESSAGES_LANGUAGE = "Language";

	
    /**
     * Static, so all instances share it. Each new MessageDao replaces it, and every instance then
     * uses the context passed most recently.
     */
    private static Context mContext;
	
	/**
	 * Only stores the context; no database work happens until a method is called.
	 */
	public MessageDao(Context context) {
		mContext = context;
	}
	
	/**
	 * Returns up to 500 messages exchanged in either direction between the two ids, oldest first.
	 * Messages to id 1 whose Value starts with "REPORT|" are left out. On an exception the list
	 * holds the rows read before the failure.
	 */
	public ArrayList<Message> getConversation(int thisBoyId, int thatBoyId) {
	    ArrayList<Message> conversationMessages = new ArrayList<Message>();
	    SQLiteDatabase db = null;
	    Cursor cursor = null;
	    
	    try 
	    {
	        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
	        db = dbHelper.getWritableDatabase();
	        String sql = "";
	        // Must name every column read by getColumnIndex below; a column left out gives index
	        // -1 and the read fails.
	        sql += "SELECT Uid, BoyFromId, BoyToId, DtSent, Filename, IsRead, _id, Type, Username, Value, Status, Language ";
	        sql += " FROM Messages ";
	        sql += "WHERE (";
	        sql += "         (BoyFromId = ? AND BoyToId = ?) ";
	        sql += "            OR ";
	        sql += "         (BoyFromId = ? AND BoyToId = ?) ";
	        sql += "      )";
	        sql += "  AND NOT (BoyToId = 1 AND Value LIKE 'REPORT|%') "; // Leave out the reports sent to boyId 1.
	        // Sorting newest first before LIMIT keeps the latest 500. With rows _id 1..600 in the
	        // conversation, rows 600 down to 101 are kept.
	        sql += "ORDER BY _id DESC "; // Most recent messages first (by local row id)
	        sql += " LIMIT 500";
	        
	        // The four arguments fill the placeholders in order: (this, that) for the first pair
	        // and (that, this) for the second, which covers both directions.
	        cursor = db.rawQuery(sql, new String[]{String.valueOf(thisBoyId), String.valueOf(thatBoyId), String.valueOf(thatBoyId), String.valueOf(thisBoyId)});
	        
	        // moveToFirst is false when no row matched, and the method then returns an empty list.
	        if (cursor.moveToFirst() == true) {
	            while (cursor.isAfterLast() == false) {
	                /*
	                 * Create a new Object for the current row.
	                 */
	                Message oMsg = new Message();
	                
	                /*
	                 * Set attributes of message
	                 */
	                oMsg.setUid(cursor.getInt(cursor.getColumnIndex(COL_MESSAGES_UID)));
	                oMsg.setBoyFromId(cursor.getInt(cursor.getColumnIndex(COL_MESSAGES_BOYFROMID)));
	                oMsg.setBoyToId(cursor.getInt(cursor.getColumnIndex(COL_MESSAGES_BOYTOID)));
	                oMsg.setPhotoFilename(cursor.getString(cursor.getColumnIndex(COL_MESSAGES_FILENAME)));
	                // Any nonzero IsRead value counts as read; only 0 is unread.
	                oMsg.setIsRead(((cursor.getInt(cursor.getColumnIndex(COL_MESSAGES_ISREAD)) != 0) ? true : false));
	                oMsg.setLocalUid(cursor.getInt(cursor.getColumnIndex(COL_MESSAGES_LOCALUID)));
	                oMsg.setType(cursor.getString(cursor.getColumnIndex(COL_MESSAGES_TYPE)));
	                oMsg.setUsername(cursor.getString(cursor.getColumnIndex(COL_MESSAGES_USERNAME)));
	                oMsg.setValue(cursor.getString(cursor.getColumnIndex(COL_MESSAGES_VALUE)));
	                
	                // Convert the stored date string back to a Date.
	                oMsg.setDtSent(DatabaseHelper.sqlLiteStringToDate(cursor.getString(cursor.getColumnIndex(COL_MESSAGES_DTSENT)))); 
	                
	                oMsg.setStatus(cursor.getInt(cursor.getColumnIndex(COL_MESSAGES_STATUS)));
	                
	                oMsg.setLanguage(cursor.getString(cursor.getColumnIndex(MessageDao.COL_MESSAGES_LANGUAGE)));

	                /*
	                 * Add new object to the list
	                 */
	                conversationMessages.add(oMsg);
	                
	                // Move to the next element 
	                cursor.moveToNext();                
	            }
	        }
	    }
	    catch (Exception ex)
	    {
	        // The catch does not clear the list, so the caller gets the messages mapped before the
	        // error, and they are still reversed below.
	        Log.e(WapoApplication.getTag(), "There was an error in DatabaseHelper.getMessageCount");
	        Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
	    }
	    finally
	    {
	        // Close cursor...if not already closed.
	        if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }       
	        // Close database...if not already closed.
	        if(db != null) {
	            db.close();
	        }
	    }
	    
	    // Turns the newest-first query order into oldest-first. In the 600-row example the list
	    // now runs 101 to 600.
	    Collections.reverse(conversationMessages);
	    
	    return conversationMessages;
	}
	
	/**
	 * Returns unread messages sent by thisBoyId to thatBoyId only, at most 500, newest first. The
	 * reverse direction is not read, and the report filter is not applied here.
	 */
	public ArrayList<Message> getUnreadMessagesInConversationFromThisBoyToThatBoy(int thisBoyId, int thatBoyId) {
	    ArrayList<Message> conversationMessages = new ArrayList<Message>();
	    SQLiteDatabase db = null;
	    Cursor cursor = null;
	    
	    try 
	    {
	        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
	        db = dbHelper.getWritableDatabase();
	        String sql = "";
	        sql += "SELECT Uid, BoyFromId, BoyToId, DtSent, Filename, IsRead, _id, Type, Username, Value, Status, Language ";
	        sql += " FROM Messages ";
	        sql += "WHERE (BoyFromId = ? AND BoyToId = ?) ";
	        // Only rows stored with IsRead exactly 0. Other nonzero values are treated as read,
	        // just as in the mapping below.
	        sql += "  AND IsRead = 0 ";
	        sql += "ORDER BY _id DESC ";
	        sql += " LIMIT 500";
	        
	        // The order is sender then recipient, matching the single (BoyFromId, BoyToId) pair in
	        // the WHERE clause.
	        cursor = db.rawQuery(sql, new String[]{String.valueOf(thisBoyId), String.valueOf(thatBoyId)});
	        
	        if (cursor.moveToFirst() == true) {
	            while (cursor.isAfterLast() == false) {
	                /*
	                 * Create a new Object for the current row.
	                 */
	                Message oMsg = new Message();
	                
	                /*
	                 * Set attributes of message
	                 */
	                oMsg.setUid(cursor.getInt(cursor.getColumnIndex(COL_MESSAGES_UID)));
	                oMsg.setBoyFromId(cursor.getInt(cursor.getColumnIndex(COL_MESSAGES_BOYFROMID)));
	                oMsg.setBoyToId(cursor.getInt(cursor.getColumnIndex(COL_MESSAGES_BOYTOID)));
	                oMsg.setPhotoFilename(cursor.getString(cursor.getColumnIndex(COL_MESSAGES_FILENAME)));
	                oMsg.setIsRead(((cursor.getInt(cursor.getColumnIndex(COL_MESSAGES_ISREAD)) != 0) ? true : false));
	                oMsg.setLocalUid(cursor.getInt(cursor.getColumnIndex(COL_MESSAGES_LOCALUID)));
	                oMsg.setType(cursor.getString(cursor.getColumnIndex(COL_MESSAGES_TYPE)));
	                oMsg.setUsername(cursor.getString(cursor.getColumnIndex(COL_MESSAGES_USERNAME)));
	                oMsg.setValue(cursor.getString(cursor.getColumnIndex(COL_MESSAGES_VALUE)));
	                
	                // Convert the stored date string back to a Date.
	                oMsg.setDtSent(DatabaseHelper.sqlLiteStringToDate(cursor.getString(cursor.getColumnIndex(COL_MESSAGES_DTSENT)))); 
	                
	                oMsg.setStatus(cursor.getInt(cursor.getColumnIndex(COL_MESSAGES_STATUS)));
	                
	                oMsg.setLanguage(cursor.getString(cursor.getColumnIndex(MessageDao.COL_MESSAGES_LANGUAGE)));

	                /*
	                 * Add new object to the list
	                 */
	                conversationMessages.add(oMsg);
	                
	                // Move to the next element 
	                cursor.moveToNext();                
	            }
	        }
	    }
	    catch (Exception ex)
	    {
	        Log.e(WapoApplication.getTag(), "There was an error in DatabaseHelper.getUnreadMessagesInConversationFromThisBoyToThatBoy");
	        Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
	    }
	    finally
	    {
	        // Close cursor...if not already closed.
	        if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }       
	        // Close database...if not already closed.
	        if(db != null) {
	            db.close();
	        }
	    }
	    
	    // Unlike getConversation, the list is not reversed, so the newest unread message comes
	    // first.
	    return conversationMessages;
	}
	
	/**
	 * Returns the Value of each photo message exchanged in either direction, with ".jpg" appended,
	 * oldest first. The same 500-row limit and report filter apply as in getConversation.
	 */
	public ArrayList<String> getConversationPhotos(int thisBoyId, int thatBoyId) {
	    ArrayList<String> conversationPhotos = new ArrayList<String>();
	    SQLiteDatabase db = null;
	    Cursor cursor = null;
	    
	    try 
	    {
	        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
	        db = dbHelper.getWritableDatabase();
	        String sql = "";
	        sql += "SELECT Uid, BoyFromId, BoyToId, DtSent, Filename, IsRead, _id, Type, Username, Value, Status, Language ";
	        sql += " FROM Messages ";
	        sql += "WHERE (";
	        sql += "         (BoyFromId = ? AND BoyToId = ?) ";
	        sql += "            OR ";
	        sql += "         (BoyFromId = ? AND BoyToId = ?) ";
	        sql += "      )";
	        sql += "  AND NOT (BoyToId = 1 AND Value LIKE 'REPORT|%') "; // Leave out the reports sent to boyId 1.
	        // Exact, case-sensitive match on 'photo'. getPhotoFilenamesInConversationWithLimit
	        // uses LIKE instead, which ignores ASCII case.
	        sql += "  AND Type = 'photo' ";
	        sql += "ORDER BY _id DESC "; // Most recent messages first (by local row id)
	        sql += " LIMIT 500";
	        
	        cursor = db.rawQuery(sql, new String[]{String.valueOf(thisBoyId), String.valueOf(thatBoyId), String.valueOf(thatBoyId), String.valueOf(thisBoyId)});
	        
	        if (cursor.moveToFirst() == true) {
	            while (cursor.isAfterLast() == false) {
	                String photoValue = cursor.getString(cursor.getColumnIndex(COL_MESSAGES_VALUE));
	                
	                // The file name is Value plus ".jpg", so a Value of "abc" gives "abc.jpg". A
	                // null Value turns into "null.jpg" through string concatenation.
	                conversationPhotos.add(photoValue + ".jpg");
	                
	                // Move to the next element 
	                cursor.moveToNext();                
	            }
	        }
	    }
	    catch (Exception ex)
	    {
	        Log.e(WapoApplication.getTag(), "There was an error in DatabaseHelper.getMessageCount");
	        Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
	    }
	    finally
	    {
	        // Close cursor...if not already closed.
	        if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }       
	        // Close database...if not already closed.
	        if(db != null) {
	            db.close();
	        }
	    }
	    
	    // The newest 500 are kept by the query, then put in oldest-first order to match
	    // getConversation.
	    Collections.reverse(conversationPhotos);
	    
	    return conversationPhotos;
	}
	
	/**
	 * Inserts the message and returns its new local _id. It returns -1 when the insert is skipped
	 * as a duplicate, when insert itself fails, or when an exception is thrown.
	 */
	public int addMessage(Message message) {
	    int localUid = -1;
	    SQLiteDatabase oSQLdb = null;
	    Cursor oCur = null;
	    
	    try
	    {
	        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
	        oSQLdb = dbHelper.getWritableDatabase();
	        
	        // Looks for an existing row with the same Uid. The count decides whether the insert
	        // below runs.
	        String sqlDoesMessageExist = "SELECT _id FROM Messages WHERE Uid = ? ";
	        
	        oCur = oSQLdb.rawQuery(sqlDoesMessageExist, new String[]{String.valueOf(message.getUid())});
	        
	        int intExistingCount = oCur.getCount();
	        // Closed here, before the insert, because the cursor is no longer needed. The finally
	        // block checks isClosed before closing it again.
	        oCur.close();
	        
	        // Skip the insert only if a message with the same server-side UID already exists (and the UID is > -1).
	        if(!(intExistingCount > 0 && message.getUid() > -1))
	        {
	            // COLUMNS FOR THE MESSAGES TABLE
	            ContentValues cv = new ContentValues();
	            // Uid is stored as given. With Uid -1 the check above never skips, so several rows
	            // may share -1; a second message with Uid 55 is skipped if a row with Uid 55
	            // exists.
	            cv.put(COL_MESSAGES_UID, message.getUid());
	            cv.put(COL_MESSAGES_BOYFROMID, message.getBoyFromId());
	            cv.put(COL_MESSAGES_BOYTOID, message.getBoyToId());
	            cv.put(COL_MESSAGES_TYPE, message.getType());
	            cv.put(COL_MESSAGES_VALUE, message.getValue());
	            // DtSent is stored as text by DatabaseHelper.dateToSqlLiteString, and the read
	            // methods parse it back with sqlLiteStringToDate.
	            cv.put(COL_MESSAGES_DTSENT, DatabaseHelper.dateToSqlLiteString(message.getDtSent()));
	            cv.put(COL_MESSAGES_ISREAD, ((message.getIsRead() == true) ? 1 : 0));
	            cv.put(COL_MESSAGES_FILENAME, message.getPhotoFilename());
	            cv.put(COL_MESSAGES_USERNAME, message.getUsername());
	            cv.put(COL_MESSAGES_STATUS, message.getStatus());
	            cv.put(COL_MESSAGES_LANGUAGE, message.getLanguage());
	            
	            // insert() returns the row id of the inserted row.
	            Long longLocalUid = oSQLdb.insert(TABLE_MESSAGES, null, cv);
	            
	            // insert returns -1 on failure, which passes straight through here. A valid row id
	            // is narrowed from long to int.
	            localUid = longLocalUid.intValue();
	        }
	    }
	    catch (Exception ex)
	    {
	        // These log lines use the fixed tag "MessageIssue" rather than
	        // WapoApplication.getTag().
	        Log.e("MessageIssue", "DatabaseHelper.addMessage");
	        Log.e("MessageIssue", "Error: " + ex.getMessage());
	    }
	    finally
	    {
	        // Close cursor...if not already closed.
	        if (oCur != null && !oCur.isClosed()) {
	            oCur.close();
	        }       
	        // Close database...if not already closed.
	        if(oSQLdb != null) {
	            oSQLdb.close();
	        }
	    }
	    
	    // Still -1 unless the insert branch ran, so -1 means no row was added.
	    return localUid;
	}
	
	/**
	 * Overwrites every column, Uid included, of the row whose local _id equals
	 * message.getLocalUid(). If no row has that _id, nothing changes.
	 */
	public void updateMessage(Message message) {
	    // No query runs in this method; oCur stays null, and its close in the finally block never
	    // happens.
	    SQLiteDatabase oSQLdb = null;
	    Cursor oCur = null;
	    
	    try
	    {
	        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
	        oSQLdb = dbHelper.getWritableDatabase();
	        
	        // COLUMNS FOR THE MESSAGES TABLE
	        ContentValues cv = new ContentValues();
	        // Every column is rewritten from the Message, so any field the caller left unset
	        // overwrites the stored value.
	        cv.put(COL_MESSAGES_UID, message.getUid());
	        cv.put(COL_MESSAGES_BOYFROMID, message.getBoyFromId());
	        cv.put(COL_MESSAGES_BOYTOID, message.getBoyToId());
	        cv.put(COL_MESSAGES_TYPE, message.getType());
	        cv.put(COL_MESSAGES_VALUE, message.getValue());
	        cv.put(COL_MESSAGES_DTSENT, DatabaseHelper.dateToSqlLiteString(message.getDtSent()));
	        cv.put(COL_MESSAGES_ISREAD, ((message.getIsRead() == true) ? 1 : 0));
	        cv.put(COL_MESSAGES_FILENAME, message.getPhotoFilename());
	        cv.put(COL_MESSAGES_USERNAME, message.getUsername());
	        cv.put(COL_MESSAGES_STATUS, message.getStatus());
	        cv.put(MessageDao.COL_MESSAGES_LANGUAGE, message.getLanguage());
	        
	        // Matches on the local _id, not on Uid. The Message must carry the local id that
	        // addMessage returned or that a read method set.
	        String selection = MessageDao.COL_MESSAGES_LOCALUID + " = ?";
	        String[] selectionArgs = new String[] { String.valueOf(message.getLocalUid()) };
	        
	        oSQLdb.update(TABLE_MESSAGES, cv, selection, selectionArgs);
	    }
	    catch (Exception ex)
	    {
	        Log.e(WapoApplication.getTag(), "DatabaseHelper.updateSentMessage");
	        Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
	    }
	    finally
	    {
	        // Close cursor...if not already closed.
	        if (oCur != null && !oCur.isClosed()) {
	            oCur.close();
	        }       
	        // Close database...if not already closed.
	        if(oSQLdb != null) {
	            oSQLdb.close();
	        }
	    }
	}
	
	/**
	 * Counts the distinct other senders that have unread messages newer than a baseline row id.
	 * The baseline is recorded once, on the first call, and returns -1 if the query fails.
	 */
	public int getUnreadConversationCount(int thisBoyId)
	{
	    int highestLocalUidOnFirstRun = 0;
	    // On the first call the baseline is the current highest _id, so messages already stored
	    // before then are never counted as unread.
	    if(!PrimitiveDataStorage.contains(mContext, "kHighestMessageLocalUidOnFirstRun"))
	    {
	        // getHighestLocalUid returns -1 on an empty table, and the check below then turns that
	        // into 0.
	        highestLocalUidOnFirstRun = this.getHighestLocalUid();
	        
	        // With fewer than 10 local messages on the first run, count unread messages from the start.
	        if(highestLocalUidOnFirstRun < 10)
	            highestLocalUidOnFirstRun = 0;
	        
	        // Saved once. Every later call reads it back and does not recompute it, even after
	        // more messages arrive.
	        PrimitiveDataStorage.saveInt(mContext, "kHighestMessageLocalUidOnFirstRun", highestLocalUidOnFirstRun);
	    }
	    else
	        highestLocalUidOnFirstRun = PrimitiveDataStorage.getInt(mContext, "kHighestMessageLocalUidOnFirstRun");
	    
	    SQLiteDatabase oSQLdb = null;
	    Cursor oCur = null;
	    int unreadConversationCount = -1;
	    
	    try
	    {
	        DatabaseHelper dbHelper = new DatabaseHelper(this.mContext);
	        oSQLdb = dbHelper.getWritableDatabase();
	        
	        String sqlGetNumberUnreadConversations = "";
	        // Each distinct sender is one row, so the row count is the number of conversations,
	        // not messages. For example, 3 unread messages from id 7 and 1 from id 9 give 2.
	        sqlGetNumberUnreadConversations = "SELECT DISTINCT boyFromId FROM Messages WHERE IsRead = 0";
	        // Excludes the user's own sent messages. The recipient is not checked, so unread
	        // messages between any two other ids also count.
	        sqlGetNumberUnreadConversations += "    AND BoyFromId <> " + String.valueOf(thisBoyId);
	        // Only rows above the baseline count. With a baseline of 57, an unread message with
	        // _id 58 counts and one with _id 40 does not; with a baseline of 0, every row counts.
	        sqlGetNumberUnreadConversations += "   AND _id > " + String.valueOf(highestLocalUidOnFirstRun);
	        
	        oCur = oSQLdb.rawQuery(sqlGetNumberUnreadConversations, null);
	        unreadConversationCount = oCur.getCount();
	    }
	    catch (Exception ex)
	    {
	        Log.e(WapoApplication.getTag(), "DatabaseHelper.getnumberUnreadConversations");
	        Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
	    }
	    finally
	    {
	        // Close cursor...if not already closed.
	        if (oCur != null) {
	            oCur.close();
	        }       
	        // Close database...if not already closed.
	        if(oSQLdb != null) {
	            oSQLdb.close();
	        }
	    }
	    
	    // -1 signals an error. Zero or more is the conversation count.
	    return unreadConversationCount;
	}
	
	/**
	 * Sets IsRead to 1 on every message in both directions between the two ids. It does the same
	 * as the two-argument overload below and opens the database with the stored context.
	 */
	public void markAllMessagesInConversationAsRead(Context context, int thisBoyId, int thatBoyId)
	{
	    SQLiteDatabase oSQLdb = null;
	    
	    try
	    {
	        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
	        oSQLdb = dbHelper.getWritableDatabase();
	        
	        ContentValues cv = new ContentValues();
	        cv.put("IsRead", 1);
	        
	        // SQLite column names are not case-sensitive, so "boyFromId" and "boyToId" match the
	        // BoyFromId and BoyToId columns.
	        String selection = "(boyFromId = ? AND BoyToId = ?) OR (boyFromId = ? AND boyToId = ?)";
	        String[] selectionArgs = new String[] {
	                            String.valueOf(thisBoyId),
	                            String.valueOf(thatBoyId), 
	                            String.valueOf(thatBoyId),
	                            String.valueOf(thisBoyId)
	                            };
	        
	        oSQLdb.update(TABLE_MESSAGES, cv, selection, selectionArgs);
	    }
	    catch (Exception ex)
	    {
	        Log.e(WapoApplication.getTag(), "DatabaseHelper.getAllMessagesInConversation");
	        Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
	    }
	    finally
	    {
	        // Close database...if not already closed.
	        if(oSQLdb != null) {
	            oSQLdb.close();
	        }
	    }
	}
	
	/**
	 * Returns the largest local _id in the table. It returns -1 when the table is empty or the
	 * query fails.
	 */
	public int getHighestLocalUid()
	{
	    int highestLocalUid = -1;
	    SQLiteDatabase oSQLdb = null;
	    Cursor oCur = null;
	    
	    try
	    {
	        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
	        oSQLdb = dbHelper.getWritableDatabase();
	        
	        String sql = "";
	        sql += "SELECT _id ";
	        sql += "     FROM Messages ";
	        // Sorting descending with LIMIT 1 gives a single row holding the maximum _id.
	        sql += " ORDER BY _id DESC ";
	        sql += " LIMIT 1 ";
	        
	        oCur = oSQLdb.rawQuery(sql, null);
	        
	        if(oCur.getCount() > 0) {
	            oCur.moveToFirst();
	            highestLocalUid = oCur.getInt(oCur.getColumnIndex("_id"));
	        }
	    }
	    catch (Exception ex)
	    {
	        Log.e(WapoApplication.getTag(), "DatabaseHelper.getHighestLocalUid");
	        Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
	    }
	    finally
	    {
	        // Close cursor...if not already closed.
	        if (oCur != null) {
	            oCur.close();
	        }       
	        // Close database...if not already closed.
	        if(oSQLdb != null) {
	            oSQLdb.close();
	        }
	    }
	    return highestLocalUid; 
	}
	
	/**
	 * Returns the latest message of each conversation involving thisBoyId, newest DtSent first.
	 * Page 1 returns 20 rows, and page n above 1 returns up to n*50 rows, always starting from the
	 * most recent.
	 */
	public ArrayList<Message> getRecentConversationHeaders(int thisBoyId, int page)
	{
	    ArrayList<Message> messages = new ArrayList<Message>();
	    SQLiteDatabase oSQLdb = null;
	    Cursor oCur = null;
	    
	    try
	    {
	        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
	        oSQLdb = dbHelper.getWritableDatabase();
	        
	        // The limit is a total, not an offset. Page 2 gives 100 rows and page 3 gives 150, and
	        // each includes the rows of the smaller pages.
	        int limit = page * 50; // * 50 means they get 50 per pagination request.
	        if(page == 1)
	            limit = 20; // On the first load, just load in 20 messages.
	        
	        String sql = "";
	        sql += "SELECT _id, Uid, BoyFromId, BoyToId, Type, Value, DtSent, IsRead, Filename, Username, Status, Language ";
	        sql += "     FROM Messages ";
	        sql += "    WHERE _id ";
	        sql += "       IN ( ";
	        sql += "     SELECT _id ";
	        sql += "       FROM ( ";
	        // Outer level: for each (thisBoyId, thatBoyId) pair it keeps the larger of the newest
	        // sent and newest received row ids. That gives one _id per conversation partner.
	        sql += "           SELECT thisBoyId, thatBoyId, MAX(_id) AS _id ";
	        sql += "             FROM ( ";
	        // Sent side: the newest row id per recipient for messages from thisBoyId. Reports to
	        // id 1 are filtered out here only.
	        sql += "                SELECT BoyFromId AS thisBoyId, BoyToId AS thatBoyId, MAX(_id) AS _id ";
	        sql += "                  FROM Messages ";
	        sql += "                 WHERE BoyFromId = " + String.valueOf(thisBoyId) + " ";
	        sql += "               AND NOT (BoyToId = 1 AND Value LIKE 'REPORT|%') "; // Leave out the reports sent to boyId 1.
	        sql += "              GROUP BY BoyFromId, BoyToId ";
	        sql += "                 UNION ";
	        // Received side: columns are swapped so the partner appears as thatBoyId and lines up
	        // with the sent side. This side has no report filter.
	        sql += "                SELECT BoyToId AS thisBoyId, BoyFromId AS thatBoyId, MAX(_id) AS _id ";
	        sql += "                  FROM Messages ";
	        sql += "                 WHERE BoyToId = " + String.valueOf(thisBoyId) + " ";
	        sql += "              GROUP BY BoyFromId, BoyToId ";
	        sql += "              ) A ";
	        sql += "            GROUP BY thisBoyId, thatBoyId ";
	        sql += "            ) B ";
	        sql += "          ) ";
	        // The final order uses DtSent, the stored date text, not _id. The conversation picked
	        // per partner, however, is decided by the highest _id.
	        sql += " ORDER BY DtSent DESC ";
	        sql += " LIMIT " + String.valueOf(limit) + " ";
	        
	        oCur = oSQLdb.rawQuery(sql, null);
	        
	        if(oCur.getCount() > 0) {
	            oCur.moveToFirst();
	            
	            while(oCur.isAfterLast() == false) {
	                Message message = new Message();
	                
	                message.setUid(oCur.getInt(oCur.getColumnIndex(COL_MESSAGES_UID)));
	                message.setBoyFromId(oCur.getInt(oCur.getColumnIndex(COL_MESSAGES_BOYFROMID)));
	                message.setBoyToId(oCur.getInt(oCur.getColumnIndex(COL_MESSAGES_BOYTOID)));
	                message.setPhotoFilename(oCur.getString(oCur.getColumnIndex(COL_MESSAGES_FILENAME)));
	                message.setIsRead(((oCur.getInt(oCur.getColumnIndex(COL_MESSAGES_ISREAD)) != 0) ? true : false));
	                message.setLocalUid(oCur.getInt(oCur.getColumnIndex(COL_MESSAGES_LOCALUID)));
	                message.setType(oCur.getString(oCur.getColumnIndex(COL_MESSAGES_TYPE)));
	                message.setUsername(oCur.getString(oCur.getColumnIndex(COL_MESSAGES_USERNAME)));
	                message.setValue(oCur.getString(oCur.getColumnIndex(COL_MESSAGES_VALUE)));
	                message.setDtSent(DatabaseHelper.sqlLiteStringToDate(oCur.getString(oCur.getColumnIndex(COL_MESSAGES_DTSENT))));
	                message.setStatus(oCur.getInt(oCur.getColumnIndex(COL_MESSAGES_STATUS)));
	                message.setLanguage(oCur.getString(oCur.getColumnIndex(MessageDao.COL_MESSAGES_LANGUAGE)));
	                
	                // An empty Filename becomes "nophoto". A null Filename would throw here; the
	                // catch then returns the headers mapped so far.
	                if(message.getPhotoFilename().equals(""))
	                    message.setPhotoFilename("nophoto");
	                
	                messages.add(message);
	                
	                // Move to the next element 
	                oCur.moveToNext();
	            }
	        }
	    }
	    catch (Exception ex)
	    {
	        Log.e(WapoApplication.getTag(), "DatabaseHelper.getAllConversationHeaders");
	        Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
	    }
	    finally
	    {
	        // Close cursor...if not already closed.
	        if (oCur != null) {
	            oCur.close();
	        }       
	        // Close database...if not already closed.
	        if(oSQLdb != null) {
	            oSQLdb.close();
	        }
	    }
	    return messages; 
	}
	
	/**
	 * Returns every id other than thisBoyId that appears as a sender or recipient in any stored
	 * row. Rows are not limited to those involving thisBoyId, so messages between two other ids
	 * add both of them.
	 */
	public ArrayList<Integer> getOtherBoyIdForAllConversations(int thisBoyId)
	{
	    ArrayList<Integer> otherBoyIds = new ArrayList<Integer>();
	    SQLiteDatabase oSQLdb = null;
	    Cursor oCur = null;
	    
	    try
	    {
	        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
	        oSQLdb = dbHelper.getWritableDatabase();
	        
	        // 1.) Get each distinct conversation based on who sent or received any messages from this boy.
	        String sql = "";
	        // UNION already removes duplicates between the two sides, so each id appears once.
	        sql += "   SELECT DISTINCT otherBoyId ";
	        sql += "     FROM (";
	        sql += "       SELECT DISTINCT BoyFromId AS otherBoyId ";
	        sql += "         FROM Messages ";
	        sql += "        WHERE BoyFromId <> " + String.valueOf(thisBoyId) + " ";
	        sql += "        UNION ";
	        sql += "   SELECT DISTINCT BoyToId AS otherBoyId ";
	        sql += "        FROM Messages ";
	        sql += "       WHERE BoyToId <> " + String.valueOf(thisBoyId) + " ";
	        sql += "     ) tblOtherBoyIds ";
	        
	        oCur = oSQLdb.rawQuery(sql, null);
	        
	        if(oCur.getCount() > 0) {
	            oCur.moveToFirst();
	            
	            while(oCur.isAfterLast() == false) {
	                
	                // Reads the id as text and parses it, so a value that is not a number throws.
	                // The catch then returns the ids collected so far.
	                Integer otherBoyId = Integer.valueOf(oCur.getString(oCur.getColumnIndex("otherBoyId")));
	                otherBoyIds.add(otherBoyId);
	                oCur.moveToNext();
	            }
	        }
	    }
	    catch (Exception ex)
	    {
	        Log.e(WapoApplication.getTag(), "DatabaseHelper.getAllConversationHeaders");
	        Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
	    }
	    finally
	    {
	        // Close cursor...if not already closed.
	        if (oCur != null) {
	            oCur.close();
	        }       
	        // Close database...if not already closed.
	        if(oSQLdb != null) {
	            oSQLdb.close();
	        }
	    }
	    return otherBoyIds; 
	}
	
	/**
	 * Returns the latest message, by DtSent, sent to the current account by the other id in the
	 * pair. If there is none, it returns a new empty Message rather than null.
	 */
	public Message getLastReceivedMessageInConversation(int thisBoyId, int thatBoyId)
	{
	    // Whichever argument is the account id, the sender becomes the other one. For account 42,
	    // both (42, 7) and (7, 42) search for messages from 7 to 42.
	    if(thisBoyId == WapoApplication.getAccountId(mContext))
	        thisBoyId = thatBoyId;
	    
	    Message message = new Message();
	    SQLiteDatabase oSQLdb = null;
	    Cursor oCur = null;
	    
	    try
	    {
	        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
	        oSQLdb = dbHelper.getWritableDatabase();
	        
	        String sqlGetOneConversationHeaders = "";
	        sqlGetOneConversationHeaders += "SELECT _id, Uid, BoyFromId, BoyToId, Type, Value, DtSent, IsRead, Filename, Username, Status, Language ";
	        sqlGetOneConversationHeaders += "FROM Messages ";
	        // The recipient is always the account id taken from WapoApplication, not either
	        // argument.
	        sqlGetOneConversationHeaders += "WHERE BoyFromId = " + String.valueOf(thisBoyId) + " ";
	        sqlGetOneConversationHeaders += "AND BoyToId = " + String.valueOf(WapoApplication.getAccountId(mContext)) + " ";
	        sqlGetOneConversationHeaders += "ORDER BY DtSent DESC LIMIT 1";
	        
	        
	        oCur = oSQLdb.rawQuery(sqlGetOneConversationHeaders, null);
	        
	        // LIMIT 1 means the loop body runs at most once, filling the same Message object.
	        if(oCur.getCount() > 0) {
	            oCur.moveToFirst();
	            
	            while(oCur.isAfterLast() == false) {
	                                
	                message.setUid(oCur.getInt(oCur.getColumnIndex(COL_MESSAGES_UID)));
	                message.setBoyFromId(oCur.getInt(oCur.getColumnIndex(COL_MESSAGES_BOYFROMID)));
	                message.setBoyToId(oCur.getInt(oCur.getColumnIndex(COL_MESSAGES_BOYTOID)));
	                message.setPhotoFilename(oCur.getString(oCur.getColumnIndex(COL_MESSAGES_FILENAME)));
	                message.setIsRead(((oCur.getInt(oCur.getColumnIndex(COL_MESSAGES_ISREAD)) != 0) ? true : false));
	                message.setLocalUid(oCur.getInt(oCur.getColumnIndex(COL_MESSAGES_LOCALUID)));
	                message.setType(oCur.getString(oCur.getColumnIndex(COL_MESSAGES_TYPE)));
	                message.setUsername(oCur.getString(oCur.getColumnIndex(COL_MESSAGES_USERNAME)));
	                message.setValue(oCur.getString(oCur.getColumnIndex(COL_MESSAGES_VALUE)));
	                message.setDtSent(DatabaseHelper.sqlLiteStringToDate(oCur.getString(oCur.getColumnIndex(COL_MESSAGES_DTSENT))));
	                message.setStatus(oCur.getInt(oCur.getColumnIndex(COL_MESSAGES_STATUS)));
	                message.setLanguage(oCur.getString(oCur.getColumnIndex(MessageDao.COL_MESSAGES_LANGUAGE)));
	                
	                // Move to the next element 
	                oCur.moveToNext();
	            }
	        }
	    }
	    catch (Exception ex)
	    {
	        Log.e(WapoApplication.getTag(), "DatabaseHelper.getLastReceivedMessageInConversation");
	        Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
	    }
	    finally
	    {
	        // Close cursor...if not already closed.
	        if (oCur != null) {
	            oCur.close();
	        }       
	        // Close database...if not already closed.
	        if(oSQLdb != null) {
	            oSQLdb.close();
	        }
	    }
	    return message; 
	}
	
	/**
	 * Deletes every message whose sender and recipient are both ids other than 1 and 2. Rows with
	 * 1 or 2 on either side are kept.
	 */
	public void deleteAll()
	{
	    SQLiteDatabase oSQLdb = null;
	    
	    try
	    {
	        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
	        oSQLdb = dbHelper.getWritableDatabase();
	        
	        // A row is deleted only if all four inequalities hold. For example, a message from 5
	        // to 2 fails "BoyToId <> 2" and is kept.
	        String selection = "BoyFromId <> ? AND BoyToId <> ? AND BoyFromId <> ? AND BoyToId <> ?";
	        String[] selectionArgs = new String[] { "1", "1", "2", "2" };
	        
	        // Delete all of the conversations and leave all the conversations with boyId 1 or boyId 2.
	        oSQLdb.delete(TABLE_MESSAGES, selection, selectionArgs);
	    }
	    catch (Exception ex)
	    {
	        Log.e(WapoApplication.getTag(), "DatabaseHelper.deleteAll");
	        Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
	    }
	    finally
	    {
	        // Close database...if not already closed.
	        if(oSQLdb != null) {
	            oSQLdb.close();
	        }
	    }
	}
	
	/**
	 * Sets IsRead to 1 on every row in either direction between the two ids, including messages
	 * the user sent.
	 */
	public void markAllMessagesInConversationAsRead(int thisBoyId, int thatBoyId)
	{
	    SQLiteDatabase oSQLdb = null;
	    
	    try
	    {
	        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
	        oSQLdb = dbHelper.getWritableDatabase();
	        
	        ContentValues cv = new ContentValues();
	        cv.put("IsRead", 1);
	        
	        String selection = "(boyFromId = ? AND BoyToId = ?) OR (boyFromId = ? AND boyToId = ?)";
	        String[] selectionArgs = new String[] {
	                            String.valueOf(thisBoyId),
	                            String.valueOf(thatBoyId), 
	                            String.valueOf(thatBoyId),
	                            String.valueOf(thisBoyId)
	                            };
	        oSQLdb.update(TABLE_MESSAGES, cv, selection, selectionArgs);
	    }
	    catch (Exception ex)
	    {
	        Log.e(WapoApplication.getTag(), "DatabaseHelper.getAllMessagesInConversation");
	        Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
	    }
	    finally
	    {
	        // Close database...if not already closed.
	        if(oSQLdb != null) {
	            oSQLdb.close();
	        }
	    }
	}
	
	
	
	public void deleteConversation(int thisBoyId, int thatBoyId)
	{
	    SQLiteDatabase oSQLdb = null;
	    
	    try
	    {
	        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
	        oSQLdb = dbHelper.getWritableDatabase();
	        
	        // In SQLite, == means the same as =, so this matches both directions exactly like the
	        // read queries.
	        String selection = "(BoyFromId == ? AND BoyToId == ?) OR (BoyFromId == ? AND BoyToId == ?)";
	        String[] selectionArgs = new String[] {
	                String.valueOf(thisBoyId),
	                String.valueOf(thatBoyId),
	                String.valueOf(thatBoyId),
	                String.valueOf(thisBoyId)
	        };
	        
	        // Delete all messages of this conversation.
	        oSQLdb.delete(TABLE_MESSAGES, selection, selectionArgs);
	    }
	    catch (Exception ex)
	    {
	        Log.e(WapoApplication.getTag(), "DatabaseHelper.deleteConversation");
	        Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
	    }
	    finally
	    {
	        // Close database...if not already closed.
	        if(oSQLdb != null) {
	            oSQLdb.close();
	        }
	    }
	}
	
	/**
	 * Returns the Value plus ".jpg" for the newest photo messages sent from boyFromId to boyToId,
	 * in that direction only, newest first.
	 */
	public ArrayList<String> getPhotoFilenamesInConversationWithLimit(int boyFromId, int boyToId, int limit)
	{
	    ArrayList<String> photoFilenames = new ArrayList<String>();
	    SQLiteDatabase oSQLdb = null;
	    Cursor oCur = null;
	    
	    try
	    {
	        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
	        oSQLdb = dbHelper.getWritableDatabase();
	        
	        String sql = "";
	        sql += "  SELECT Value ";
	        sql += "    FROM Messages ";
	        sql += "   WHERE (BoyFromId = ? AND BoyToId = ?) ";
	        // LIKE without wildcards is an equality test that ignores ASCII case, so 'Photo' also
	        // matches.
	        sql += "     AND Type LIKE 'photo' ";
	        sql += "ORDER BY _id DESC ";
	        // The limit is appended as a number. A limit of 0 returns nothing, and a negative
	        // limit means no limit in SQLite.
	        sql += " LIMIT " + String.valueOf(limit);
	        
	        
	        oCur = oSQLdb.rawQuery(sql, new String[]{String.valueOf(boyFromId), String.valueOf(boyToId)});
	        
	        if (oCur.moveToFirst() == true) {
	            while (oCur.isAfterLast() == false) {
	                
	                String photoFilename = oCur.getString(oCur.getColumnIndex(COL_MESSAGES_VALUE));
	                photoFilenames.add(photoFilename + ".jpg");

	                oCur.moveToNext();
	            }
	        }
	    }
	    catch (Exception ex)
	    {
	        Log.e(WapoApplication.getTag(), "There was an error in DatabaseHelper.getPhotoFilenamesInConversation");
	        Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
	    }
	    finally
	    {
	        // Close cursor...if not already closed.
	        if (oCur != null && !oCur.isClosed()) {
	            oCur.close();
	        }       
	        // Close database...if not already closed.
	        if(oSQLdb != null) {
	            oSQLdb.close();
	        }
	    }
	    // The list is not reversed, so the most recent photo comes first, unlike
	    // getConversationPhotos.
	    return photoFilenames;
	}
}
