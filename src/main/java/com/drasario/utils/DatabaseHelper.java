package com.drasario.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.drasario.WapoApplication;

import java.util.Date;

/**
 * Class to handle local database
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // Static property to keep track of the database version so we know when we need an update
    private static final int dbVersion = 5;

    /**
     * DatabaseHelper constructor
     * @param context Application context
     */
    public DatabaseHelper(Context context)
    {
        // Create the SQLite Helper as normal
        super(context, "bender1", null, dbVersion);
    }

    /**
     * Called automatically if the database has to recreate a fresh database. Not called for upgrading.
     * @param db SQLite database
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // We are starting from scratch and we are missing a table
        Log.e(WapoApplication.getTag(), "DatabaseHelper.onCreate");
        Log.e(WapoApplication.getTag(), "Creating the database");
        // Only this statement builds the full table. onUpgrade adds Status and Language on their
        // own, so a new column belongs in both places.
        String createTableSql = "CREATE TABLE Messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, Uid Integer, BoyFromId Integer, BoyToId Integer, Type TEXT, Value TEXT, Status Integer, DtSent TEXT, Filename TEXT, Username TEXT, IsRead NUMERIC, Language TEXT);";

        // Create the indexes
        String createIndexBoyFromId = "CREATE INDEX IF NOT EXISTS nci_messages_boyFromId ON Messages(BoyFromId)";
        String createIndexBoyToId = "CREATE INDEX IF NOT EXISTS nci_messages_boyToId ON Messages(BoyToId)";

        // Perform the SQL commands
        db.execSQL(createTableSql);
        // Both index statements use IF NOT EXISTS because onUpgrade issues the same ones, so they
        // must stay safe to run again.
        db.execSQL(createIndexBoyFromId);
        db.execSQL(createIndexBoyToId);

        Log.e(WapoApplication.getTag(), "Finished creating the database");
        Log.e(WapoApplication.getTag(), "---");
    }

    /**
     * For upgrading the database. This is for upgrade only.
     * @param db The database
     * @param oldVersion The database version to upgrade from
     * @param newVersion What database version to upgrade to
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Upgrade the database
        Log.e(WapoApplication.getTag(), "DatabaseHelper.onUpgrade");
        Log.e(WapoApplication.getTag(), "---");

        // Some sql statements.
        String addStatusColumn = "ALTER TABLE Messages ADD COLUMN Status Integer;";
        // Rows that existed before the ALTER get NULL in the new column, so every existing row is
        // set to 2.
        String updateStatusColumn = "UPDATE Messages SET Status = 2;";
        String addLanguageColumn = "ALTER TABLE Messages ADD COLUMN Language Text;";

        // if old db version is 1 and we are going to 3 or later, add extra SQL commands
        if (oldVersion == 1 && newVersion >= 3) {
            try {
                // Perform the SQL commands
                db.execSQL(addStatusColumn);
                // Must run after the ALTER, or the Status column does not exist yet.
                db.execSQL(updateStatusColumn);
                db.execSQL(addLanguageColumn);
            }
            catch (Exception ex) {
                // Log the error and continue
                Log.e("MessageIssue", "DatabaseHelper.onUpgrade1-3");
                // The error is swallowed, so onUpgrade still returns normally and the helper
                // records the new version even if a column was not added.
                Log.e("MessageIssue", "Error: " + ex.getMessage());
            }
        }

        // if old db version is 2 and we are going to 3 or later, add extra SQL commands
        if (oldVersion == 2 && newVersion >= 3) {
            try {
                // Perform the SQL commands
                db.execSQL(addLanguageColumn);
            }
            catch (Exception ex) {
                // Log the error and continue
                Log.e("MessageIssue", "DatabaseHelper.onUpgrade2-3");
                Log.e("MessageIssue", "Error: " + ex.getMessage());
            }
        }

        // We need to do the following to get the indexes if upgrading to version 5
        if (newVersion == 5) {
            // Create the indexes
            String createIndexBoyFromId = "CREATE INDEX IF NOT EXISTS nci_messages_boyFromId ON Messages(BoyFromId)";
            // Runs for any older version going to 5. It is not inside a try, so a failure here
            // propagates out of onUpgrade.
            String createIndexBoyToId = "CREATE INDEX IF NOT EXISTS nci_messages_boyToId ON Messages(BoyToId)";

            // Perform the SQL commands
            db.execSQL(createIndexBoyFromId);
            db.execSQL(createIndexBoyToId);
        }
    }

    /**
     * Method to remove all data from the database by dropping and recreating the table
     */
    public void deleteDatabase()
    {
        SQLiteDatabase dbWrite = getWritableDatabase();
        try
        {
            // Drop all tables and recreate them.
            String dropTableSql = "DROP TABLE IF EXISTS Messages";
            dbWrite.execSQL(dropTableSql);
            // onCreate is reused so the rebuilt table and indexes match a fresh install.
            onCreate(dbWrite);
            Log.e(WapoApplication.getTag(), "DatabaseHelper.deleteDatabase");
            Log.e(WapoApplication.getTag(), "The database was deleted and recreated");
            Log.e(WapoApplication.getTag(), "---");
        }
        catch (Exception ex)
        {
            Log.e(WapoApplication.getTag(), "DatabaseHelper.deleteDatabase");
            Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
            Log.e(WapoApplication.getTag(), "---");
        }
        finally
        {
            // Closed in every case, so later callers must get a new handle through
            // getWritableDatabase.
            dbWrite.close();
        }
    }

    /**
     * SQLLite doesn't have a date type so we process it as a string and then convert back
     * from the string when it is fetched. This method converts dates into strings.
     * @param dateTime Any type of java.util.Date
     * @return String representation of a date
     */
    public static String dateToSqlLiteString(Date dateTime)
    {
        // Get the date to work with
        long longDateTimeInMilliseconds = dateTime.getTime();

        // Get the date as a string from the long
        String stringDateTimeInMilliseconds = null;

        try {
            // The stored form is epoch milliseconds as decimal digits, e.g. "1500000000000", not a
            // formatted date. A null date throws before the try, because getTime is called above
            // it.
            stringDateTimeInMilliseconds = String.valueOf(longDateTimeInMilliseconds);
        }
        catch(Exception ex) {
            Log.e(WapoApplication.getTag(), "DatabaseHelper.dateToSqlLiteString");
            Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
        }

        // Return it
        return stringDateTimeInMilliseconds;
    }

    /**
     * Because SQLlite doesn't have a datatype we work with string versions. This method
     * converts from the string version back into a date.
     * @param stringDateTimeInMilliseconds A java.util.Date as a string
     * @return A java.util.Date
     */
    public static Date sqlLiteStringToDate(String stringDateTimeInMilliseconds)
    {
        // First need to get a long version of the date in milliseconds
        long longDateTimeInMilliseconds = Long.parseLong(stringDateTimeInMilliseconds.trim());

        // Then pass into the date constructor to give us a date
        Date date = null;

        // Parsing happens above the try, so null or non-numeric text throws to the caller instead
        // of returning null.
        try {
            date = new Date(longDateTimeInMilliseconds);
        }
        catch (Exception ex) {
            Log.e(WapoApplication.getTag(), "DatabaseHelper.sqlLiteStringToDate");
            Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
        }

        // Return it
        return date;
    }
}
