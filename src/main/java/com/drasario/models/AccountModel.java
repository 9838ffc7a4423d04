/*
 * Holds the user's own profile and tells observers after each change. Each setter assigns its
 * field and then calls notifyObservers(this). consume copies another model's values in one step
 * with one notification, and clear resets values without notifying. getDirtyPhotos selects photos
 * by each Photo's dirty flag, and clone builds a fresh model through the setters.
 */
package com.drasario.models;

import java.io.Serializable;
import java.util.ArrayList;

public class AccountModel extends SimpleObservable implements Serializable {
    /**
     * Starting values of -1 for age, height and weight and 0 for role are the same ones clear
     * restores.
     */
    private int age = -1;
    private double height = -1;
    private double weight = -1;
    private int role = 0;
    private String tagline = "";
    private String username = "";
    private String instagram;
    private String twitter;
    private ArrayList<Photo> photos = new ArrayList<Photo>();

    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
        notifyObservers(this);
    }
    public String getTagline() {
        return tagline;
    }
    public void setTagline(String tagline) {
        this.tagline = tagline;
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
    public ArrayList<Photo> getPhotos() {
        return photos;
    }
    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
        notifyObservers(this);
    }
    /**
     * Returns a new list holding the same Photo objects in their original order, empty when no
     * photo is dirty.
     */
    public ArrayList<Photo> getDirtyPhotos()
    {
        // Get list of dirty photos.
        ArrayList<Photo> dirtyPhotos = new ArrayList<Photo>();
        for (Photo photo : photos) {
            if (photo.getIsDirty())
                dirtyPhotos.add(photo);
        }

        return  dirtyPhotos;
    }

	/**
	 * instagram and twitter become empty strings here although they start as null; no observer is
	 * notified of the reset.
	 */
	public void clear()
	{
		age = -1;
		height = -1;
		photos = new ArrayList<Photo>();
		role = 0;
		tagline = "";
		username = "";
		weight = -1;
		instagram = "";
		twitter = "";
	}
	
	/**
	 * Copies every field except instagram and twitter, and hands over the same photos list, so
	 * changing that list shows in both models; each setter call also fires a notification on the
	 * copy.
	 */
	public synchronized AccountModel clone() {
		AccountModel mo = new AccountModel();
		mo.setAge(this.age);
		mo.setHeight(this.height);
		mo.setPhotos(this.photos);
		mo.setRole(this.role);
		mo.setTagline(this.tagline);
		mo.setUsername(this.username);
		mo.setWeight(this.weight);
		return mo;
	}
	
	/**
	 * Takes the same fields as clone, sharing vo's photos list, and notifies once after all fields
	 * are set.
	 */
	public synchronized void consume(AccountModel vo) {
		age = vo.getAge();
		height = vo.getHeight();
		photos = vo.getPhotos();
		role = vo.getRole();
		tagline = vo.getTagline();
		username = vo.getUsername();
		weight = vo.getWeight();
		notifyObservers(this);
	}
}
