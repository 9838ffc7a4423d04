package com.drasario.utils;

import android.util.Log;

import com.drasario.WapoApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Helpers for parsing server dates and formatting dates for display.
 */
public class Dates {
    /**
     * The default asp.net json date is formatted as follows: \/Date(795393115763+1000)\/
     * This is in milliseconds since 1 January 1970 UTC; +1000 only says the writer was 10 hours ahead of UTC.
     * This method converts the default json date back to a normal date.
     * @param dateJson The raw ASP.NET default json date
     * @return The parsed java.util.Date, or null if it could not be parsed
     */
    public static Date parseAspNetJsonDateString(String dateJson) {
        // Stays null if anything below fails.
        Date dtNdsReturn = null;

        try {
            // Get the text out
            String sDtText = dateJson.replace("Date(", "").replace(")", "").replace("/", "");

            // Does the date text contain a time diff
            boolean doesContainTimeDiff = false;

            // The offset is found by sign alone and is taken as the last five characters, sign
            // plus hhmm. E.g. "795393115763+1000" splits into 795393115763 and "+1000".
            if (sDtText.contains("+") || sDtText.contains("-")) {
                doesContainTimeDiff = true;
            }

            // If it contains a time diff
            if (doesContainTimeDiff) {
                // Get the date and time in milliseconds
                String sDtMs = sDtText.substring(0, sDtText.length()-5);
                // Get the signed time difference (e.g. +1000)
                String sTimeDiffSigned = sDtText.substring(sDtText.length()-5);
                // Get the time diff sign
                int iTimeDiffSign = 1;
                // The offset is read, so a malformed one still fails the parse, but it does not move
                // the instant: the milliseconds are already UTC.
                if ("-".equals(sTimeDiffSigned.substring(0, 1))) {
                    iTimeDiffSign = -1;
                }
                // Get the actual time diff so we can manipulate it
                String sTimeDiff = sTimeDiffSigned.substring(1);
                // Get as a number in hhmm form, e.g. 1000 for 10 hours, and keep only the hours
                int iTimeDiffHours = Integer.valueOf(sTimeDiff) / 100;
                // Get the date in milliseconds as a long
                long lDtMs = Long.valueOf(sDtMs);
                // Convert the datetime in milliseconds into a datetime
                dtNdsReturn = new Date(lDtMs);
            }
            else {
                // Get the date in milliseconds as a long
                long lDtMs = Long.valueOf(sDtText);
                // Convert the datetime in milliseconds into a datetime
                dtNdsReturn = new Date(lDtMs);
            }
        }
        catch(Exception ex){
            // Any failure, including a null input, ends here and null is returned.
            Log.e(WapoApplication.getTag(), "There was an error trying to process the date");
            Log.e(WapoApplication.getTag(), "Original date json string: " + dateJson);
            Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
        }

        return dtNdsReturn;
    }

    /**
     * Returns a Date as a small human friendly string
     * @param dateThis Any instance of java.util.Date
     * @return Date as small human friendly string
     */
    public static String dateFormattedShort(Date dateThis) {
        // The string to return
        String dateFormatted = "";

        // A null date fails inside the try, so the empty string is returned.
        try {
            // Create calendar objects for the date we are formatting and then for comparison to see how
            // recent a date it is. We need the time as well as the instruction for formatting.
            Calendar calThis = Calendar.getInstance();
            calThis.setTime(dateThis);

            // calToday is a date comparison object to see if dateThis was within the last 24 hours.
            // If the comparison is true set the formatter to time only.
            Calendar calToday = Calendar.getInstance();
            // Means the last 24 hours, not since midnight.
            calToday.add(Calendar.HOUR, -24);

            // calThisWeek is a date comparison object to see if dateThis was within the last week.
            // If the comparison is true set the formatter to day name (e.g. Tue) only.
            Calendar calThisWeek = Calendar.getInstance();
            calThisWeek.add(Calendar.HOUR, -168);

            // A formatter to format this date in the appropriate style
            DateFormat df = null;
            SimpleDateFormat sdf = null;

            // The day test must come first, because every date within a day is also within the
            // week. Future dates pass it and show as a time.
            if (calThis.after(calToday)) {
                // Show time alone
                df = DateFormat.getTimeInstance(DateFormat.SHORT);
            }
            else if (calThis.after(calThisWeek)) {
                // Show the difference using the day name
                // the E tells the formatter to output the day name.
                sdf = new SimpleDateFormat("E");
            }
            else {
                // Show date as normal using locale
                df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            }

            // The "E" pattern gives the short day name in the default locale.
            if (sdf != null) {
                dateFormatted = sdf.format(dateThis);
            }
            else {
                dateFormatted = df.format(dateThis);
            }
        }
        catch (Exception ex) {
            Log.e(WapoApplication.getTag(), "Error formatting date into short and friendly");
            Log.e(WapoApplication.getTag(), "Error: " + ex.getMessage());
        }

        // Return the date as specified
        return dateFormatted;
    }

    /**
     * This method returns the difference in time between two dates rounded to the last minute
     * @param earlierDate An instance of java.util.Date
     * @param laterDate An instance of java.util.Date
     * @return The difference in minutes between the two dates
     */
    public static int minutesDiff(Date earlierDate, Date laterDate){
        if(earlierDate == null || laterDate == null) {
            return 0;
        }
        else {
            // Each time is cut to whole minutes before subtracting, so 10:00:59 to 10:01:00 counts
            // as 1. Reversed dates give a negative value, and null gives 0.
            return (int)(laterDate.getTime()/60000 - earlierDate.getTime()/60000);
        }
    }
}
