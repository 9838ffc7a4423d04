/*
 * Holds one Guy and notifies observers on every setGuy call, even for the same or a null guy.
 */
package com.drasario.models;

/**
 * The guy whose profile is shown.
 */
public class ProfileModel extends SimpleObservable<ProfileModel> {
    private Guy guy;

    public Guy getGuy() {
        return guy;
    }

    public void setGuy(Guy guy) {
        this.guy = guy;
        notifyObservers(this);
    }
}
