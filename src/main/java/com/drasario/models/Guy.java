/*
 * Describes another user's profile: identity, body values, status flags, photo file names, social
 * handles and optional location-tracking data. Setters assign and notify observers, consume copies
 * another Guy's values with one notification, and clone builds a copy through the setters. Photo
 * visibility is read from file names: names containing "private" or "unrated" count as not
 * viewable, which drives getBestMainPhotoFilename and the photo counts. The object crosses Android
 * components as a Parcelable, with writeToParcel and the Parcel constructor agreeing on field
 * order, and can also be written through Java serialization.
 */
package com.drasario.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

//-------------//
// Guy model
//-------------//
public class Guy extends SimpleObservable implements Serializable, Parcelable {
    /**
     * Changing this value makes Java serialization reject Guy objects written with the old one.
     */
    private static final long serialVersionUID = 902350704113349969L;
    
    private int uid;
    private String username;
    private String tagLine;
    private int age;
    private double distance;
    private int role;
    private double weight;
    private double height;
    private String photoFilename;
    /**
     * These four flags are boxed, and writeToParcel unboxes them, so they must be non-null when
     * parcelled or a NullPointerException follows.
     */
    private Boolean isOnline;
    private Boolean isBlocked;
    private Boolean isFavourite;
    private Boolean isTravelling;
    private String lastSeenOnline;
    private ArrayList<String> photoFilenames;
    private String instagram;
    private String twitter;

    // Location tracking info.
    private Date dtTrackLeft;
    /**
     * Together with dtTrackLeft, only the constructors and their own setters touch this; clone,
     * consume, clear and the parcel leave both out, so a Guy rebuilt from a parcel has both null.
     */
    private String track;

    /**
     * instagram and twitter are left null here, whereas clear sets them to empty strings.
     */
    public Guy() {
        this.uid = -1;
        this.username = "";
        this.tagLine = "";
        this.age = -1;
        this.distance = 0.0;
        this.role = 0;
        this.weight = -1;
        this.height = -1;
        this.photoFilename = "";
        this.isOnline = false;
        this.isBlocked = false;
        this.isFavourite = false;
        this.isTravelling = false;
        this.lastSeenOnline = "";
        this.photoFilenames = new ArrayList<String>();
        this.dtTrackLeft = null;
        this.track = null;
    }

    /**
     * The photoFilenames list is stored by reference, not copied; instagram and twitter stay null.
     */
    public Guy(int uid, String username, String tagLine, int age, double distance, int role, double weight,
               double height, String photoFilename, boolean isOnline, boolean isBlocked, boolean isFavourite,
               boolean isTravelling, String lastSeenOnline, ArrayList<String> photoFilenames, Date dtTrackLeft,
               String track) {
        this.uid = uid;
        this.username = username;
        this.tagLine = tagLine;
        this.age = age;
        this.distance = distance;
        this.role = role;
        this.weight = weight;
        this.height = height;
        this.photoFilename = photoFilename;
        this.isOnline = isOnline;
        this.isBlocked = isBlocked;
        this.isFavourite = isFavourite;
        this.isTravelling = isTravelling;
        this.lastSeenOnline = lastSeenOnline;
        this.photoFilenames = photoFilenames;
        this.dtTrackLeft = dtTrackLeft;
        this.track = track;
    }

    /**
     * Same as the previous constructor but also sets instagram and twitter.
     */
    public Guy(int uid, String username, String tagLine, int age, double distance, int role, double weight,
               double height, String photoFilename, boolean isOnline, boolean isBlocked, boolean isFavourite,
               boolean isTravelling, String lastSeenOnline, ArrayList<String> photoFilenames,
               Date dtTrackLeft, String track, String instagram, String twitter) {
        this.uid = uid;
        this.username = username;
        this.tagLine = tagLine;
        this.age = age;
        this.distance = distance;
        this.role = role;
        this.weight = weight;
        this.height = height;
        this.photoFilename = photoFilename;
        this.isOnline = isOnline;
        this.isBlocked = isBlocked;
        this.isFavourite = isFavourite;
        this.isTravelling = isTravelling;
        this.lastSeenOnline = lastSeenOnline;
        this.photoFilenames = photoFilenames;
        this.dtTrackLeft = dtTrackLeft;
        this.track = track;
        this.instagram = instagram;
        this.twitter = twitter;
    }

	public int getUid() {
    	return uid;
    }

    /**
     * Every setter in this class assigns and then calls notifyObservers(this), so setting several
     * fields fires several notifications; consume fires only one.
     */
    public void setUid(int uid) {
    	this.uid = uid;
    	notifyObservers(this);
    }

    public Date getDtTrackLeft() {
        return dtTrackLeft;
    }

    public void setDtTrackLeft(Date dtTrackLeft) {
        this.dtTrackLeft = dtTrackLeft;
        notifyObservers(this);
    }

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
        notifyObservers(this);
    }

    public String getUsername() {
    	return username;
    }

    public void setUsername(String username) {
    	this.username = username;
    	notifyObservers(this);
    }

    public String getTagLine() {
    	return tagLine;
    }

    public void setTagLine(String tagLine) {
    	this.tagLine = tagLine;
    	notifyObservers(this);
    }

    public String getInstagram() { return instagram; }
    public void setInstagram(String instagram) {
        this.instagram = instagram;
        notifyObservers(this);
    }

    public String getTwitter() { return twitter; }
    public void setTwitter(String twitter) {
        this.twitter = twitter;
        notifyObservers(this);
    }

    public double getDistance() {
    	return distance;
    }

    public void setDistance(double distance) {
    	this.distance = distance;
    	notifyObservers(this);
    }
    
    public int getAge() {
    	return age;
    }

    public void setAge(int age) {
    	this.age = age;
    	notifyObservers(this);
    }

    public double getWeight() {
    	return weight;
    }

    public void setWeight(double weight) {
    	this.weight = weight;
    	notifyObservers(this);
    }

    public double getHeight() {
    	return height;
    }

    public void setHeight(double height) {
    	this.height = height;
    	notifyObservers(this);
    }

    public int getRole() {
    	return role;
    }

    public void setRole(int role) {
    	this.role = role;
    	notifyObservers(this);
    }
    
    public String getPhotoFilename() {
    	return photoFilename;
    }
    
    public void setPhotoFilename(String photoFilename) {
    	this.photoFilename = photoFilename;
    	notifyObservers(this);
    }
    
    public Boolean getIsBlocked() {
    	return isBlocked;
    }

    public void setIsBlocked(Boolean isBlocked) {
    	this.isBlocked = isBlocked;
    	notifyObservers(this);
    }
    
    public Boolean getIsFavourite() {
    	return isFavourite;
    }

    public void setIsFavourite(Boolean isFavourite) {
    	this.isFavourite = isFavourite;
    	notifyObservers(this);
    }

    public Boolean getIsTravelling() {
        return isTravelling;
    }

    public void setIsTravelling(Boolean isTravelling) {
        this.isTravelling = isTravelling;
        notifyObservers(this);
    }

    public Boolean getIsOnline() {
    	return isOnline;
    }

    public void setIsOnline(Boolean isOnline) {
    	this.isOnline = isOnline;
    	notifyObservers(this);
    }

    public String getLastSeenOnline() {
    	return lastSeenOnline;
    }

    public void setLastSeenOnline(String lastSeenOnline) {
    	this.lastSeenOnline = lastSeenOnline;
    	notifyObservers(this);
    }

    /**
     * Returns the live list, so changes made by callers change this Guy without any notification.
     */
    public ArrayList<String> getPhotoFilenames() {
    	return photoFilenames;
    }

    public void setPhotoFilenames(ArrayList<String> photoFilenames) {
    	this.photoFilenames = photoFilenames;
    	notifyObservers(this);
    }
    
    /**
     * Example: main photo "55_private.jpg" with photoFilenames ["55_private.jpg", "56.jpg"]
     * returns "56.jpg"; with no public names it returns "privateandroid.jpg"; a main photo like
     * "57.jpg" is returned as is.
     */
    public String getBestMainPhotoFilename() {
    	String bestMainPhotoFilename;
    	
    	// If we don't have permission to view this guys photo, choose a public one. If that doesn't exist, use the private placeholder.
    	if (getPhotoFilename().contains("private") || getPhotoFilename().contains("unrated")) {
    		if (getPublicPhotoFilenames() != null && getPublicPhotoFilenames().size() > 0) {
                bestMainPhotoFilename = getPublicPhotoFilenames().get(0);
            } else {
                bestMainPhotoFilename = "privateandroid.jpg";
            }
    	} else {
    		bestMainPhotoFilename = getPhotoFilename();
    	}
    	
    	return bestMainPhotoFilename;
    }
    
    /**
     * Returns a new list, never null, keeping the original order; names containing "nophoto" are
     * kept here.
     */
    public ArrayList<String> getPublicPhotoFilenames() {
    	ArrayList<String> publicPhotoFilenames = new ArrayList<String>();
    	
        for (String photoFilename : photoFilenames) {
            if (!photoFilename.contains("private") && !photoFilename.contains("unrated"))
                publicPhotoFilenames.add(photoFilename);
        }
        
        return publicPhotoFilenames;
    }
    
    /**
     * Unlike getPublicPhotoFilenames, this also skips names containing "nophoto", so the count can
     * be smaller than that list's size.
     */
    public int getPublicPhotosCount() {
		int count = 0;
        for (String photoFilename : photoFilenames) {
            if (!photoFilename.contains("private") && !photoFilename.contains("unrated") && !photoFilename.contains("nophoto"))
                count++;
        }
		
		return count;
	}
	
	/**
	 * A name containing both "private" and "unrated" is counted both here and in
	 * getUnratedPhotosCount.
	 */
	public int getPrivatePhotosCount() {
		int count = 0;
        for (String photoFilename : photoFilenames) {
            if (photoFilename.contains("private"))
                count++;
        }
		
		return count;
	}
	
	public int getUnratedPhotosCount() {
		int count = 0;
        for (String photoFilename : photoFilenames) {
            if (photoFilename.contains("unrated"))
                count++;
        }
		
		return count;
	}

    /**
     * Resets without notifying observers and leaves dtTrackLeft and track untouched.
     */
    public void clear() {
        uid = -1;
        username = "";
        tagLine = "";
        age = -1;
        distance = 0.0;
        role = 0;
        weight = -1;
        height = -1;
        photoFilename = "";
        isOnline = false;
        isBlocked = false;
        isFavourite = false;
        isTravelling = false;
        lastSeenOnline = "";
        photoFilenames = new ArrayList<String>();
        instagram = "";
        twitter = "";
    }

	/**
	 * The copy shares this object's photoFilenames list and omits dtTrackLeft and track; each
	 * setter call fires a notification on the copy.
	 */
	public synchronized Guy clone() {
		Guy mo = new Guy();
        mo.setUid(uid);
		mo.setUsername(username);
		mo.setTagLine(tagLine);
		mo.setAge(age);
		mo.setRole(role);
		mo.setHeight(height);
		mo.setWeight(weight);
        mo.setDistance(distance);
		mo.setPhotoFilename(photoFilename);
        mo.setIsOnline(isOnline);
        mo.setIsBlocked(isBlocked);
        mo.setIsFavourite(isFavourite);
        mo.setIsTravelling(isTravelling);
		mo.setLastSeenOnline(lastSeenOnline);
		mo.setPhotoFilenames(photoFilenames);
		mo.setInstagram(instagram);
		mo.setTwitter(twitter);
		return mo;
	}

    /**
     * Assigns fields directly so observers see one notification after all values are in place; the
     * photo list is shared with vo.
     */
    public synchronized void consume(Guy vo) {
        uid = vo.getUid();
        username = vo.getUsername();
        tagLine = vo.getTagLine();
        age = vo.getAge();
        role = vo.getRole();
        height = vo.getHeight();
        weight = vo.getWeight();
        distance = vo.getDistance();
        photoFilename = vo.getPhotoFilename();
        isOnline = vo.getIsOnline();
        isBlocked = vo.getIsBlocked();
        isFavourite = vo.getIsFavourite();
        isTravelling = vo.getIsTravelling();
        lastSeenOnline = vo.getLastSeenOnline();
        photoFilenames = vo.getPhotoFilenames();
        instagram = vo.getInstagram();
        twitter = vo.getTwitter();
        notifyObservers(this);
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly, field
        // by field.
        out.writeInt(uid);
        out.writeString(username);
        out.writeString(tagLine);
        out.writeInt(age);
        out.writeInt(role);
        out.writeDouble(height);
        out.writeDouble(weight);
        out.writeDouble(distance);
        out.writeString(this.photoFilename);
        // Booleans travel as ints with true written as 0 and false as 1; the reader maps 0 back to
        // true, so both sides must keep this mapping.
        out.writeInt(isOnline ? 0 : 1);
        out.writeInt(isBlocked ? 0 : 1);
        out.writeInt(isFavourite ? 0 : 1);
        out.writeInt(isTravelling ? 0 : 1);
        out.writeString(lastSeenOnline);
        out.writeString(instagram);
        out.writeString(twitter);
        // An empty or null list is written as an empty string, which the reader turns back into an
        // empty list.
        String photoFilenamesFlat = "";

        // Create bar (|) delimited string.
        if (photoFilenames != null)
        {
            for (String photoFilename : photoFilenames) {
                // ["a.jpg", "b.jpg"] builds "|a.jpg|b.jpg", and the leading bar is then cut to
                // give "a.jpg|b.jpg".
                photoFilenamesFlat = photoFilenamesFlat + "|" + photoFilename;
            }

            // Remove leading bar.
            if (photoFilenamesFlat.length() > 0)
                photoFilenamesFlat = photoFilenamesFlat.substring(1);
        }

        out.writeString(photoFilenamesFlat);
    }

    /**
     * Android looks up this static field by name to rebuild Guy objects and arrays from a parcel.
     */
    public static final Parcelable.Creator<Guy> CREATOR = new Parcelable.Creator<Guy>() {
        public Guy createFromParcel(Parcel in) {
            return new Guy(in);
        }

        public Guy[] newArray(int size) {
            return new Guy[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them; dtTrackLeft and track are not in
     * the parcel and stay null.
     */
    private Guy(Parcel in) {
        uid = in.readInt();
        username = in.readString();
        tagLine = in.readString();
        age = in.readInt();
        role = in.readInt();
        height = in.readDouble();
        weight = in.readDouble();
        distance = in.readDouble();
        this.photoFilename = in.readString();
        isOnline = (in.readInt() == 0);
        isBlocked = (in.readInt() == 0);
        isFavourite = (in.readInt() == 0);
        isTravelling = (in.readInt() == 0);
        lastSeenOnline = in.readString();
        instagram = in.readString();
        twitter = in.readString();
        photoFilenames = new ArrayList<String>();
        String photoFilenamesFlat = in.readString();

        // Create array list from bar (|) delimited string.
        if (photoFilenamesFlat != null && photoFilenamesFlat.length() > 0) {
            // The bar is escaped because split takes a regular expression; a file name containing
            // a bar would come back as two names, and split drops trailing empty pieces.
            String[] arPhotoFilenames = photoFilenamesFlat.split("\\|");
            for (String photoFilename : arPhotoFilenames) {
                photoFilenames.add(photoFilename);
            }
        }
    }
}
