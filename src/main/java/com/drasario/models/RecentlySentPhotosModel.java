/*
 * Holds the photo list and notifies observers on each setPhotos call. Observers must handle null,
 * which getPhotos returns until then.
 */
package com.drasario.models;

import java.util.ArrayList;

/**
 * File names (without extension) of the photos the user sent lately. Null until the first load.
 */
public class RecentlySentPhotosModel extends SimpleObservable<RecentlySentPhotosModel> {
    private ArrayList<String> photos;

    public ArrayList<String> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<String> photos) {
        this.photos = photos;
        notifyObservers(this);
    }
}
