/*
 * Keeps one process-wide instance that reads and writes the app's default SharedPreferences. It
 * holds the last chosen contact's number, name and picture as strings, plus the raw progress of
 * the two settings seek bars. Getters fall back to an empty string or to the default progress, and
 * each setter writes one key with commit.
 */
package com.selrefen.autoredial;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferencesWrapper {
	
	//constants
	public static final String REDIAL_PROGRESS_KEY = "redialSeekBarState";
	public static final String REJECT_PROGRESS_KEY = "rejectSeekBarState";
    /**
     * Raw seek bar progress, not a time: 500 reads as 45 minutes on the settings curve, and the
     * reject default of 0 reads as off.
     */
    public static final int REDIAL_DEFAULT_VALUE = 500;	
    public static final int REJECT_DEFAULT_VALUE = 0;	
	private static final String LAST_CONTACT_NUMBER_KEY = "lastContactNumber";
	private static final String LAST_CONTACT_NAME_KEY = "lastContactName";
	private static final String LAST_CONTACT_PICTURE_KEY = "lastContactPicture";
	
	
	private static SharedPreferencesWrapper instance = null;
	/**
	 * Static and set only on the first getInstance call, from that call's context; contexts passed
	 * to later calls are ignored.
	 */
	private static SharedPreferences sharedPrefs;
		
	private SharedPreferencesWrapper() {
		//private contructor
	}
		
	/**
	 * synchronized so that two concurrent first calls cannot create two instances.
	 */
	public static synchronized SharedPreferencesWrapper getInstance(Context context) {
		if (instance == null) {
			instance = new SharedPreferencesWrapper();
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return instance;
	}
	
	public String getLastContactNumber(){	
		return sharedPrefs.getString(LAST_CONTACT_NUMBER_KEY, "");
	}	
	
	public String getLastContactName(){	
		return sharedPrefs.getString(LAST_CONTACT_NAME_KEY, "");
	}	
	
	public String getLastContactPicture(){	
		return sharedPrefs.getString(LAST_CONTACT_PICTURE_KEY, "");
	}	
	
	public void setLastContactNumber(String lastContactNumber){	
		// commit writes on the calling thread before returning; its boolean success result is
		// discarded here and in every setter below.
		sharedPrefs.edit().putString(LAST_CONTACT_NUMBER_KEY, lastContactNumber).commit();
	}
	
	public void setLastContactName(String lastContactName){	
		sharedPrefs.edit().putString(LAST_CONTACT_NAME_KEY, lastContactName).commit();
	}
	
	public void setLastContactPicture(String lastContactPicture){	
		sharedPrefs.edit().putString(LAST_CONTACT_PICTURE_KEY, lastContactPicture).commit();
	}
	
	public int getRedialProgress(){	
		return sharedPrefs.getInt(REDIAL_PROGRESS_KEY, REDIAL_DEFAULT_VALUE);
	}	
	
	public int getRejectProgress(){	
		return sharedPrefs.getInt(REJECT_PROGRESS_KEY, REJECT_DEFAULT_VALUE);
	}	
	
	public void setRedialProgress(int redialProgress){	
		sharedPrefs.edit().putInt(REDIAL_PROGRESS_KEY, redialProgress).commit();
	}
	
	public void setRejectProgress(int rejectProgress){	
		sharedPrefs.edit().putInt(REJECT_PROGRESS_KEY, rejectProgress).commit();
	}

	
}
