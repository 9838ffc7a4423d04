/*
 * Holds a list of Guy entries, the time they were last loaded and whether more can be fetched, and
 * notifies listeners after each setter and after clear. saveObject writes the whole model to a
 * cache file with Java serialization. getObject reads such a file back and copies its three fields
 * into this instance instead of replacing it, so listeners registered here stay attached.
 */
package com.drasario.models;

import android.content.Context;
import android.util.Log;

import com.drasario.WapoApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class GuysModel extends SimpleObservable<GuysModel> implements
		Serializable {

	/**
	 * Keeping this fixed lets getObject read files written by saveObject; if it changes, old cache
	 * files fail to load and getObject only logs the error.
	 */
	private static final long serialVersionUID = -8674610509862006855L;
	private Date dtLastLoaded = null;
	private ArrayList<Guy> guys = new ArrayList<Guy>();
	private boolean areMoreGuysAvailable = true;

	public Date getDtLastLoaded() {
		return dtLastLoaded;
	}

	public void setDtLastLoaded(Date dtLastLoaded) {
		this.dtLastLoaded = dtLastLoaded;
		notifyObservers(this);
	}

	public boolean getAreMoreGuysAvailable() {
		return this.areMoreGuysAvailable;
	}

	public void setAreMoreGuysAvailable(boolean value) {
		this.areMoreGuysAvailable = value;
		notifyObservers(this);
	}

	/**
	 * Returns the live list, so changes made through it do not notify listeners.
	 */
	public ArrayList<Guy> getGuys() {
		return guys;
	}

	public void setGuys(ArrayList<Guy> guys) {
		this.guys = guys;
		notifyObservers(this);
	}

	/**
	 * Resets to the same values a new instance starts with, and uses a fresh list so lists handed
	 * out earlier are detached.
	 */
	public void clear() {
		this.dtLastLoaded = null;
		this.guys = new ArrayList<Guy>();
		this.areMoreGuysAvailable = true;

		notifyObservers(this);
	}

	public boolean saveObject(File cacheDir, String cacheFilename) {
		boolean rc = true;

		File fileSuspend = new File(cacheDir, cacheFilename);
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		try {
			fos = new FileOutputStream(fileSuspend);
			oos = new ObjectOutputStream(fos);

			oos.writeObject(this);
		} catch (Exception ex) {
			// Any failure while writing, including an element that cannot be serialized, marks the
			// save failed, and the partial file is deleted below.
			rc = false;
			Log.e(WapoApplication.getTag(),
					"Error saving guys to cache: " + ex.getMessage());
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}

				if (fos != null) {
					fos.close();
				}

				if (!rc) {
					fileSuspend.delete();
				}
			} catch (Exception ex) {
				Log.e(WapoApplication.getTag(),
						"Error saving guys to cache: " + ex.getMessage());
				// The buffer did not reach the file, so the file is partial
				rc = false;
				fileSuspend.delete();
			}
		}

		return rc;
	}

	public void getObject(Context ctx, File cacheDir, String cacheFilename) {
		File fileSuspend = new File(cacheDir, cacheFilename);
		FileInputStream fis = null;
		ObjectInputStream is = null;
		GuysModel suspendedGuysModel;
		try {
			fis = new FileInputStream(fileSuspend);
			is = new ObjectInputStream(fis);

			// Fields are copied only after the read and the cast both succeed, so on any failure
			// this model keeps its previous values.
			suspendedGuysModel = (GuysModel) is.readObject();

			// No notifyObservers call follows, so listeners see the restored data only on a later
			// change or their own read.
			this.areMoreGuysAvailable = suspendedGuysModel.areMoreGuysAvailable;
			this.dtLastLoaded = suspendedGuysModel.dtLastLoaded;
			this.guys = suspendedGuysModel.guys;
		} catch (OutOfMemoryError oome) {
			// Running out of memory here leaves the current values unchanged and is not logged.
			System.gc();
		} catch (Exception ex) {
			Log.e(WapoApplication.getTag(),
					"Error getting guys from cache: " + ex.getMessage());
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
				Log.e(WapoApplication.getTag(),
						"Error getting guys from cache: " + ex.getMessage());
			}
		}
	}
}
