/*
 * Lets the user enter a phone number or take one from a contact, then sends it with the timing
 * settings to a bound RedialService as MSG_START_CALLING. On create the activity reads the redial
 * and reject times from preferences, restores the last contact from history, and starts and binds
 * the service. Once connected it registers its own Messenger, so the service can send back
 * MSG_STOP_CALLING_BY_SERVICE. Picking a contact restarts a cursor loader whose result fills the
 * name, number and photo; a contact with several numbers opens ChoseNumberActivity, and the number
 * it returns replaces the field. The started flag drives the call/hang-up button, and onDestroy
 * stops the service and writes the form back to preferences.
 */
package com.selrefen.autoredial;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own loader callback, so the contact query runs through the support
 * LoaderManager and ends in onLoadFinished here.
 */
public class AutoRedial extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	//REQUEST CODES
	private static final int REQUEST_CODE_PICK_CONTACT = 1;
	/**
	 * Each request code selects one branch in onActivityResult, so all three values must stay
	 * distinct.
	 */
	private static final int REQUEST_CODE_SETTINGS = 2;
	private static final int REQUEST_CODE_CHOSE_NUMBER = 3;
		
	//LOADER IDs
	private static final int CONTACT_LOADER = 0;
	
	//GLOBAL OBJECTS (sharedPrefs is a wrapper of SharedPreferences object)
	private SharedPreferencesWrapper sharedPrefs;
	
	//VIEWS
	private ImageView selectContact;
	private EditText phoneNumber;
	private TextView contactName;
	private Button startStop;
	private Button settingsButton;	
	/**
	 * topRL and startStopRL are always recoloured together: green when a call can start, red while
	 * calling, light gray while the number field is empty.
	 */
	private RelativeLayout topRL;
	private RelativeLayout startStopRL;
	
	//AUX
	private boolean started = false;
	/**
	 * photoUri and photosContactPhone pair the shown photo with the number it came with. The text
	 * watcher clears both once the field no longer matches that number.
	 */
	private Uri photoUri = null;
	private String photosContactPhone = "";
	/**
	 * The redial and reject times are filled in setSettingsValues and the number and context in
	 * startCalling. The object is then sent as the obj of MSG_START_CALLING.
	 */
	private RedialService.CallParameters callParameters = new RedialService.CallParameters();
	/**
	 * Holds the picked contact URI from startLoadContactFromURI until onCreateLoader reads it to
	 * build the query.
	 */
	private Uri contactData = null;
		
	//OVERRIDE METHODS
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_redial);
		setStatusBarColor(R.color.selrefen_gray_statusbar);
		// Preferences must be ready before setSettingsValues and loadFormFromHistory read from
		// them.
		sharedPrefs = SharedPreferencesWrapper.getInstance(this);
	
		//DONT SLEEP OPTION
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//SETTINGS VALUES
		setSettingsValues();
		
		//SELECT VIEWS
		loadViews();
		
		//LOAD LAST USED
		loadFormFromHistory();		
		
		//SHOW CLICK HERE IF PHONE NUM IS EMPTY
		if (phoneNumber.length() == 0) {
			// The hint is shown only when no number was restored from history. After that, the
			// text watcher toggles it.
			TextView clickHereTV = (TextView) findViewById(R.id.clickHereTV);
			clickHereTV.setVisibility(View.VISIBLE);
		}
		
		//STARTING SERVICE
		if(!mIsBound) {
			// mIsBound starts false on a new instance, so each new activity starts and binds the
			// service once here.
			doBindService();
		}
	}
	
	/**
	 * The status bar colour can only be set from API 21. On older versions this method does
	 * nothing, so callers need no version check.
	 */
	private void setStatusBarColor(int colorRes) {
		if(Build.VERSION.SDK_INT >= 21) {
			Window window = this.getWindow();
			// The window has to draw the system bar background and must not have a translucent
			// status bar; otherwise setStatusBarColor has no visible effect.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(this.getResources().getColor(colorRes));	
		}
	}
		
	//SERVICE CONNECTION METHODS//////////////////////////////////////////////////////////////////////////
	final Messenger inMessenger = new Messenger(new IncomingHandler());
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    Messenger outMessanger = null;	
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            
        	// Wraps the service binder so messages can be sent to the service's handler. The
        	// register message then carries inMessenger as replyTo, which is the service's route
        	// back to IncomingHandler.
        	outMessanger = new Messenger(service);
            sendMessage(Message.obtain(null, RedialService.MSG_REGISTER_CLIENT));
        }
        public void onServiceDisconnected(ComponentName className) {
            // Later sends check this field for null before using it.
            outMessanger = null;
        }
    };
    
    //INCOMING HANDLER
    class IncomingHandler extends Handler {
    	@Override
    	public void handleMessage(Message msg) {
    		// This handler handles only MSG_STOP_CALLING_BY_SERVICE. Any other code goes to the
    		// base Handler.
    		switch(msg.what) {
    		// A stop by the service puts the screen back into the stopped state.
    		case RedialService.MSG_STOP_CALLING_BY_SERVICE:
    			stopCallingUI();
    			break;
    		default: super.handleMessage(msg);
    		}
    	}

    }

    //SEND MESSAGE TO SERVICE
    private void sendMessage(Message msg) {
    	// Every outgoing message gets inMessenger as replyTo, not only the register message.
    	msg.replyTo = inMessenger;
    	try {
			// A RemoteException is only printed. Any UI state set before the send stays as it is.
			outMessanger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    //BOUND BOLEAN FOR INNER USE
    boolean mIsBound;
    
    //BIND TO REDIAL SERVICE
    public void doBindService() {
    	//CREATE if NECESSARY
    	startService(new Intent(this, RedialService.class));
        // EXPLICITLY bind INTO REDIALSERVICE
    	bindService(new Intent(this, RedialService.class), mConnection, Context.BIND_AUTO_CREATE);
        // The flag is set as soon as the bind is requested, before onServiceConnected fires. So
        // mIsBound can be true while outMessanger is still null.
        mIsBound = true;
    }
    
    //STOP REDIAL SERVICE
    public void doStopService() {
    	//STOP CALLING
    	if(outMessanger != null) {
    		// Calling is stopped first, while the messenger is still connected, and only then does
    		// the activity unregister and unbind.
    		sendMessage(Message.obtain(null, RedialService.MSG_STOP_CALLING_BY_USER));
    	}
    	
    	//UNBIND SEVICE
        if (mIsBound) {
            // SEND MESSAGE TO UNREGISTER
            if(outMessanger != null) {
            	// Unregistering before unbindService lets the service drop this client's replyTo.
            	sendMessage(Message.obtain(null, RedialService.MSG_UNREGISTER_CLIENT));
            }
            // DETACH OUR EXISTING CONNECTION.
            unbindService(mConnection);
            // Cleared so a second call to this method skips unbindService.
            mIsBound = false;
        }
        //DESTROY ALSO IF THERE IS NO CONNECTION
        stopService(new Intent(this, RedialService.class));
    }

	
	//LOAD LAST USED
	private void loadFormFromHistory() {
		// A stored empty string means there is nothing to restore, and the view keeps its layout
		// default.
		String lastNumber = sharedPrefs.getLastContactNumber();
		if(!lastNumber.equals("")) {
			// setText fires the text watcher. At this point photosContactPhone is still empty, so
			// the watcher resets the name and photo. Restoring the name and picture after the
			// number keeps them from being wiped.
			phoneNumber.setText(lastNumber);
		}
		String lastName = sharedPrefs.getLastContactName();
		if(!lastName.equals("")){
			contactName.setText(lastName);
		}
		String lastPicture = sharedPrefs.getLastContactPicture(); 
		if(!lastPicture.equals("")) {
			photoUri = Uri.parse(lastPicture);
			loadImageFromURI(photoUri);
			// Pairing the restored photo with the restored number keeps the watcher from clearing
			// it until the number is edited.
			photosContactPhone = lastNumber;
		}
	}
		
	//SETTING VALUES
	private void setSettingsValues() {	
		// The slider progress values are stored rather than times;
		// SettingsActivity.getNumberFromProgress turns them into numbers.
		int redialProgress = sharedPrefs.getRedialProgress();
		int rejectProgress = sharedPrefs.getRejectProgress();
		
		Log.d("prefs", "redialProgress:" + redialProgress + " rejectProgress:" + rejectProgress);
		
		// The redial time is in minutes and the reject time in seconds. A progress that maps to 2
		// gives 2*60*1000 = 120000 ms of redial and 2*1000 = 2000 ms of reject. The L suffixes
		// make each product long.
		callParameters.redialTimeInMilis = SettingsActivity.getNumberFromProgress(redialProgress) * 60L * 1000L;
		callParameters.rejectTimeInMilis = SettingsActivity.getNumberFromProgress(rejectProgress) * 1000L;
	}
	
	//SELECT VIEWS
	private void loadViews() {
		selectContact = (ImageView) findViewById(R.id.SelectContactIV);
		RelativeLayout contactRL = (RelativeLayout) findViewById(R.id.ContactRL);
		// The contact area becomes a square as wide as the screen. For example, a 1080 px wide
		// display gives 1080x1080.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		contactRL.getLayoutParams().width = dm.widthPixels;
		contactRL.getLayoutParams().height = dm.widthPixels;
		contactName = (TextView) findViewById(R.id.ContactNameTV);
		phoneNumber = (EditText) findViewById(R.id.PhoneNumber);
		// The text watcher decides whether a call can start and whether the contact shown still
		// belongs to the number.
		phoneNumber.addTextChangedListener(new TextWatcher() {
		    public void beforeTextChanged(CharSequence s, int start,
		    		int count, int after) {
                
		    }

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Any non-empty text enables the call button and hides the hint. Empty text
		    	// disables the button and shows the hint again.
		    	if (phoneNumber.length() > 0) {
		    		Log.d("photo", "1:" + photosContactPhone + " 2:" + s.toString());
		    		// Once the text differs from the number that came with the contact, the photo
		    		// and name are dropped. A typed number then shows under the generic head and
		    		// "Contact" rather than under another contact's picture.
		    		if(!photosContactPhone.equals(s.toString())) {
		    			photoUri = null;
		    			photosContactPhone = "";
		    			contactName.setText("Contact");
		    			selectContact.setImageResource(R.drawable.head);	    				
		    		}
		    		enableCall();
		    		TextView clickHereTV = (TextView) findViewById(R.id.clickHereTV);
					clickHereTV.setVisibility(View.GONE);
				} else {
					disableCall();
					TextView clickHereTV = (TextView) findViewById(R.id.clickHereTV);
					clickHereTV.setVisibility(View.VISIBLE);
				}
		    }

		    @Override
		    public void afterTextChanged(Editable s) {

		    }
		}); 
		startStop = (Button) findViewById(R.id.StartStop);
		startStopRL = (RelativeLayout) findViewById(R.id.StartStopRL);
		topRL =  (RelativeLayout) findViewById(R.id.topRL);
		settingsButton = (Button) findViewById(R.id.settingsButton);
	}
	
	//SELECT CONTACT BUTTON
	public void selectContact(View view) {
		// ACTION_PICK on the contacts URI returns the chosen contact's URI to onActivityResult
		// under REQUEST_CODE_PICK_CONTACT.
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, REQUEST_CODE_PICK_CONTACT);
	}	
	
	//START STOP BUTTON
	public void startStop(View v) {
		// Starting is refused with a toast in airplane mode or without a ready SIM. Stopping needs
		// no checks.
		if(!started) {
			if(isAirplaneModeOn(this)) {
				Toast.makeText(this, this.getResources().getString(R.string.err_airplane), Toast.LENGTH_LONG).show();
			} else if(!isSimAttached()) {
				Toast.makeText(this, this.getResources().getString(R.string.err_sim), Toast.LENGTH_LONG).show();
			} else {
				startCalling();
			}		
		} else {
			stopCallingByUser();
		}
	}
	
	//SETTINGS BUTTON
	public void settings(View v) {
		Intent settingsIntent = new Intent(this, SettingsActivity.class);
		startActivityForResult(settingsIntent, REQUEST_CODE_SETTINGS);
	}
	
	private void startCalling() {
		// This runs only while started is false, so the flip sets it. stopCallingUI sets it back to
		// false, however many stop messages arrive.
		started = !started;
		//DISABLE FORM
		phoneNumber.setEnabled(false);
		// The form controls stay disabled until stopCallingUI enables them again.
		selectContact.setEnabled(false);
		settingsButton.setEnabled(false);
		
		//BUTTON
		startStop.setBackgroundResource(R.drawable.hang_up_button);
		
		//LAYOUT
		startStopRL.setBackgroundColor(getResources().getColor(R.color.selrefen_red));
		topRL.setBackgroundColor(getResources().getColor(R.color.selrefen_red));
		
		setStatusBarColor(R.color.selrefen_red_statusbar);
		
		//START RUNNING
		callParameters.phoneNumber = phoneNumber.getText().toString();
		// The number is read from the field at start time, so the number last typed or picked is
		// the one sent. The activity itself goes along as the context.
		callParameters.context = this;
		sendMessage(Message.obtain(null, RedialService.MSG_START_CALLING, callParameters)); 
	}
	
	private void stopCallingByUser() {
		// The UI switches to stopped before the service is told, so the screen changes even if the
		// send fails.
		stopCallingUI();
		sendMessage(Message.obtain(null, RedialService.MSG_STOP_CALLING_BY_USER));
	}
	
	private void stopCallingUI() {
		// Used both for stops by the user and for MSG_STOP_CALLING_BY_SERVICE. It only touches the
		// flag and the views and sends nothing.
		started = false;
		//ENABLE FORM
		phoneNumber.setEnabled(true);
		selectContact.setEnabled(true);
		settingsButton.setEnabled(true);
				
		//BUTTON
		startStop.setBackgroundResource(R.drawable.call_button);
		
		//LAYOUT
		startStopRL.setBackgroundColor(getResources().getColor(R.color.selrefen_green));
		topRL.setBackgroundColor(getResources().getColor(R.color.selrefen_green));
		setStatusBarColor(R.color.selrefen_green_statusbar);
	}
	
	//AIRPLANE MODE
	@SuppressLint({ "InlinedApi", "NewApi" })
	public static boolean isAirplaneModeOn(Context context) {
	    // The airplane mode setting is read from Settings.System below API 17 and from
	    // Settings.Global from 17 on. A missing value reads as 0, which means off.
	    return Build.VERSION.SDK_INT < 17 ?
	        Settings.System.getInt(context.getContentResolver(), 
	            Settings.System.AIRPLANE_MODE_ON, 0) != 0
	    :
	        Settings.Global.getInt(context.getContentResolver(), 
	            Settings.Global.AIRPLANE_MODE_ON, 0) != 0; 
	}
	
	//IS SIM ATTACHED
	public boolean isSimAttached() {	  
	    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

	    // Only SIM_STATE_READY counts as attached. Absent, locked and unknown states all return
	    // false.
	    if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
	        return true;
	    }
	    return false;
	}
	
	//ON ACTIVITY RESULT        
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		super.onActivityResult(requestCode, resultCode, data);
		
		// The settings screen saves its values itself, so on OK the times are just read again from
		// preferences.
		if (requestCode == REQUEST_CODE_SETTINGS) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				setSettingsValues();
			}
		}
		
		if (requestCode == REQUEST_CODE_CHOSE_NUMBER) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				// ChoseNumberActivity returns the picked number under "number". photosContactPhone
				// is set before setText, so the watcher sees a match and keeps the contact's name
				// and photo.
				Bundle b = data.getExtras();
				photosContactPhone = b.getString("number");
				phoneNumber.setText(photosContactPhone);
			}
		}	
		
		// Check which request we're responding to
        if (requestCode == REQUEST_CODE_PICK_CONTACT) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // startLoadContactFromURI stores the URI for onCreateLoader.
                startLoadContactFromURI(data.getData());
            }
        }
	};
    
	//LOADER METHODS
	private void startLoadContactFromURI(Uri contactData) {
		// Stored in the field because the loader is restarted with a null bundle; onCreateLoader
		// reads the URI from here.
		this.contactData = contactData;
		// restartLoader drops any previous load, so picking again always queries the new URI.
		getSupportLoaderManager().restartLoader(CONTACT_LOADER, null, this);
	}
		
	@SuppressLint("InlinedApi")
	private void finishLoadContactFromURI(Cursor cursor) {
		// If something's in it
		String cNumber = "";
		// An empty cursor leaves the form as it is, and the cursor is only closed.
		if (cursor.moveToFirst()) {
			// get the contactId from the cursor
			String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
			// get the value in the column for this piece of
			// information you retrieved in your projection
			String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));	

			Cursor phones = null;
			// HAS_PHONE_NUMBER is read as a string and compared with "1". For a contact without a
			// number, cNumber stays empty.
			if (hasPhone.equalsIgnoreCase("1")) {
				// Phone rows are matched on CONTACT_ID, with the contact id passed as a bound
				// argument.
				phones = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
				// the first phone number is used by default
				phones.moveToFirst();
				Log.d("phones", "numberOfPhones:" + phones.getCount());
				cNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));	
			}
			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			
			//Photo: prefer the display photo, fall back to the thumbnail
			Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
			// Below API 14 only the thumbnail photo directory is available.
			if(Build.VERSION.SDK_INT < 14) {
				photoUri =  Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			} else {
				photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);	
				try {
					// The bitmap is loaded only to test whether a full display photo exists.
					// FileNotFoundException or IOException switches photoUri to the thumbnail.
					Bitmap photoBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
					Log.d("photo", "photo bitmap:" + photoBitmap);
				} catch (FileNotFoundException e) {
					Log.d("photo", "photo e");
					photoUri =  Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
					e.printStackTrace();
				} catch (IOException e) {
					Log.d("photo", "photo eio");
					photoUri =  Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
					e.printStackTrace();
				}
			}
			// If neither photo opens, loadImageFromURI falls back to the head drawable.
			loadImageFromURI(photoUri);		
			
			contactName.setText(name);
			// Set before setText so the watcher finds a match and keeps the name and photo just
			// set.
			photosContactPhone = cNumber;

			phoneNumber.setText(cNumber);
			enableCall();

			if(phones != null) {
				// With more than one number, every number and its label are collected in cursor
				// order. The first number stays in the field until ChoseNumberActivity returns a
				// choice.
				if(phones.getCount() > 1) {
					ArrayList <String> stringPhones = new ArrayList <String>();
					ArrayList <String> phoneLabels = new ArrayList <String>();
					phones.moveToFirst();
					do {    
						String phoneString = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));  
						// The type is turned into a readable label with an empty custom label.
						int phonetype = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						String phoneLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), phonetype,"");
						stringPhones.add(phoneString);
						phoneLabels.add(phoneLabel);
						Log.d("phones", "string[i]:" + phoneString + " label:" + phoneLabel);

					} while (phones.moveToNext());  

					// The two lists are parallel: entry i of phoneLabels labels entry i of
					// stringPhones.
					Intent choseNumberIntent = new Intent(this, ChoseNumberActivity.class);
					choseNumberIntent.putExtra("stringPhones", stringPhones);
					choseNumberIntent.putExtra("phoneLabels", phoneLabels);
					startActivityForResult(choseNumberIntent, REQUEST_CODE_CHOSE_NUMBER);
				}
				// The phone cursor is queried here, not by the loader, so this method closes it.
				phones.close();
			}
		}	
		// Closed after all columns have been read; nothing reads this cursor afterwards.
		cursor.close();
	}
	
	/**
	 * If the URI cannot be opened or decoded, the generic head drawable is shown instead.
	 */
	private void loadImageFromURI(Uri photoUri) {
		try {
			Bitmap photoBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
			selectContact.setImageBitmap(photoBitmap);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			selectContact.setImageResource(R.drawable.head);
		} catch (IOException e1) {
			e1.printStackTrace();
			selectContact.setImageResource(R.drawable.head);
		}
	}

	/**
	 * Green marks the ready state. stopCallingUI uses the same colours after a call ends.
	 */
	private void enableCall() {
		startStop.setEnabled(true);
		startStopRL.setBackgroundColor(getResources().getColor(R.color.selrefen_green));
		topRL.setBackgroundColor(getResources().getColor(R.color.selrefen_green));
		setStatusBarColor(R.color.selrefen_green_statusbar);
	}

	/**
	 * Light gray, together with a disabled button, is shown while the number field is empty.
	 */
	private void disableCall() {
		startStop.setEnabled(false);
		startStopRL.setBackgroundColor(getResources().getColor(R.color.selrefen_light_gray));
		topRL.setBackgroundColor(getResources().getColor(R.color.selrefen_light_gray));
		setStatusBarColor(R.color.selrefen_gray_statusbar);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("mainFragment", "ON DESTROY");

		// The service is stopped and unbound before the form is saved. The text fields still hold
		// their values at this point.
		doStopService();
		// The name, number and picture saved here are what loadFormFromHistory restores on the
		// next create.
		sharedPrefs.setLastContactName(contactName.getText().toString());
		sharedPrefs.setLastContactNumber(phoneNumber.getText().toString());
		// With no photo an empty string is stored, so loadFormFromHistory restores no picture
		// instead of an old one.
		if (photoUri != null) {
			sharedPrefs.setLastContactPicture(photoUri.toString()); 	
		}		
		else {
			sharedPrefs.setLastContactPicture("");
		}
	}
	
	/* LOADER */
	/*********************************************************************************************************/	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bndl) {
		CursorLoader cursorLoader;
		switch ( id) {
		// A null projection returns every column of the picked contact's row.
		// finishLoadContactFromURI reads _ID, HAS_PHONE_NUMBER and DISPLAY_NAME from it.
		case CONTACT_LOADER:
			// Returns a new CursorLoader
			cursorLoader =  new CursorLoader(
					getApplicationContext(), 	// Context
					contactData, 						// URI
					null, 						// PROJECTION
					null, 					// SELECTION CLAUSE
					null, 						// SELECTION ARGS
					null 						// ORDER
					);
			break;	
		default:
			Log.d("AutoRedial", "INVALID DATA");
			// Unknown loader ids yield null.
			cursorLoader = null;
			break;
		}	
		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Only the contact loader's result fills the form.
		if(loader.getId() == CONTACT_LOADER) {
			finishLoadContactFromURI(cursor);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		//NOP	
	}

}
