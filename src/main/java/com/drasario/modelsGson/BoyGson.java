/*
 * Immutable profile record for one account, with its values set only through the two constructors
 * and read by no method in this class. The no-argument constructor delegates to the full one with
 * empty strings and -1 numbers, and the full constructor sets a few fields itself instead of
 * taking them as parameters.
 */
package com.drasario.modelsGson;

public class BoyGson {

    private final double Height;
    private final String TagLine;
    private final int Age;
    private final int Uid;
    private final String Username;
    private final double Weight;
    private final String DickSize;
    private final String Instagram;
    private final String Twitter;
    private final String Language;
    private final String Locale;
    private final String Role;
    private final String IPhoneIdentifier;
    private final String DeviceToken;
    private final String GaydarProfileUrl;
    private final LocationGson Location;

    public BoyGson() {
        // Arguments bind by position to the thirteen parameters below, so the four -1 values land
        // in height, weight, age and uid.
        this("", "", "", "", -1, "", -1, "", -1, -1, "", "", "");
    }

    public BoyGson(String locale,
                   String tagLine,
                   String iPhoneIdentifier,
                   String language,
                   double height,
                   String username,
                   double weight,
                   String deviceToken,
                   int age,
                   int uid,
                   String instagram,
                   String twitter,
                   String role) {
        this.DickSize = "";
        this.Locale = locale;
        this.TagLine = tagLine;
        this.IPhoneIdentifier = iPhoneIdentifier;
        this.Language = language;
        this.Height = height;
        this.Username = username;
        this.Weight = weight;
        this.DeviceToken = deviceToken;
        this.Age = age;
        this.Uid = uid;
        this.Instagram = instagram;
        this.Twitter = twitter;
        this.Role = role;
        this.GaydarProfileUrl = "";
        // Location has no parameter and always starts at latitude -1, longitude -1; two string
        // fields are likewise always set to empty.
        this.Location = new LocationGson(-1, -1);
    }
}
