/*
 * Tests the main screen's contact picking under Robolectric. Each test starts the app through
 * Host, inserts a contact with zero, one or two numbers into the provider registered for
 * com.android.contacts, answers the picker intent with that contact's URI, and checks the name and
 * number fields. With one number the field is filled directly. With two, the screen starts
 * ChoseNumberActivity; the test clicks a row there and hands the result back by hand. With none,
 * the number field is emptied.
 */
package com.selrefen.autoredial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import phone.ContactsProvider;

/** Picking a contact, with the phone's contacts played by the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/** The contacts stand-in, keeping each cursor of phone numbers that it hands out. */
	public static class PhonesKept extends ContactsProvider {
		/**
		 * Static, so it is shared by every provider instance and every test in the class.
		 */
		static final List<Cursor> phones = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			// Only queries on data/phones are kept, so the list counts the phone-number cursors
			// the screen opened. Contact queries pass through uncounted.
			if (table(uri).equals("phones")) {
				phones.add(cursor);
			}
			return cursor;
		}
	}

	/** Puts a contact with these numbers of these types in the phone, and returns its URI. */
	private static Uri contact(Activity screen, String name, Object... numbersAndTypes) {
		ContentResolver resolver = screen.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// TableProvider.insert appends the new row id to the URI. That id is parsed back below to
		// link the phones.
		Uri contact = resolver.insert(ContactsContract.Contacts.CONTENT_URI, values);
		// Read in pairs: a String number, then an Integer type. ("555111", TYPE_MOBILE, "555222",
		// TYPE_WORK) makes two phone rows at i = 0 and i = 2. An odd count runs past the end on
		// the type, and wrong element types fail the casts.
		for (int i = 0; i < numbersAndTypes.length; i += 2) {
			values = new ContentValues();
			// contact_id is what the contact view uses to work out has_phone_number.
			values.put(Phone.CONTACT_ID, ContentUris.parseId(contact));
			values.put(Phone.NUMBER, (String) numbersAndTypes[i]);
			values.put(Phone.TYPE, (Integer) numbersAndTypes[i + 1]);
			resolver.insert(Phone.CONTENT_URI, values);
		}
		return contact;
	}

	/** Taps the picture and answers the picker as the contacts app would. */
	private static void pick(Activity screen, Uri contact) throws InterruptedException {
		screen.findViewById(R.id.SelectContactIV).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());
		// Replies RESULT_OK with the contact URI as the data, which is how the screen learns which
		// contact was chosen.
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));
		// The screen loads the contact off the main thread, so this polls until the name leaves
		// its default "Contact". idleUntil stops after 1500 tries without failing, so a slow load
		// shows up as a failed assertion afterwards.
		Host.idleUntil(() -> !Host.text(screen, R.id.ContactNameTV).equals("Contact"));
	}

	/**
	 * Reads the resource id that Robolectric recorded when the picture's drawable was created, so
	 * tests can tell which image is shown.
	 */
	private static int shownDrawable(Activity screen) {
		return shadowOf(((ImageView) screen.findViewById(R.id.SelectContactIV)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aContactWithOneNumberFillsNameAndNumberUntilTheNumberIsEdited() throws Exception {
		Activity screen = Host.start().get();
		// Registered after Host.start for the same authority, so this test's queries go to
		// PhonesKept. Its in-memory database starts empty, and the contact is inserted after this.
		Robolectric.setupContentProvider(PhonesKept.class, "com.android.contacts");
		// The list is static, so it is cleared before counting.
		PhonesKept.phones.clear();
		pick(screen, contact(screen, "Alice", "555111", Phone.TYPE_MOBILE));
		assertEquals("Alice", Host.text(screen, R.id.ContactNameTV));
		assertEquals("555111", Host.text(screen, R.id.PhoneNumber));
		assertEquals(1, PhonesKept.phones.size());
		// The single phone cursor the screen opened must also have been closed by it.
		assertTrue(PhonesKept.phones.get(0).isClosed());
		assertEquals(R.drawable.head, shownDrawable(screen));
		MainScreenTest.assertScreen(screen, R.color.selrefen_green, true);
		// No further activity was started for a result, so one number does not open the chooser.
		assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());

		((EditText) screen.findViewById(R.id.PhoneNumber)).append("9");
		// Editing the number by hand detaches it from the contact: the name goes back to "Contact"
		// while the picture stays the head drawable.
		assertEquals("Contact", Host.text(screen, R.id.ContactNameTV));
		assertEquals(R.drawable.head, shownDrawable(screen));
	}

	@Test
	public void aContactWithTwoNumbersLetsTheUserChooseOne() throws Exception {
		Activity screen = Host.start().get();
		pick(screen, contact(screen, "Bob", "555111", Phone.TYPE_MOBILE, "555222", Phone.TYPE_WORK));

		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ChoseNumberActivity.class.getName(), request.intent.getComponent().getClassName());
		// Built from the very intent the screen sent, so the chooser receives whatever numbers the
		// screen put into it.
		Activity chooser = Robolectric.buildActivity(ChoseNumberActivity.class, request.intent).setup().get();
		ListView list = (ListView) chooser.findViewById(R.id.contactsListView);
		// Makes the ListView create its rows through the adapter, so that getChildAt returns
		// views.
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		assertEquals("555111", ((TextView) list.getChildAt(0).findViewById(R.id.number)).getText().toString());
		assertEquals("Mobile", ((TextView) list.getChildAt(0).findViewById(R.id.type)).getText().toString());
		assertEquals("555222", ((TextView) list.getChildAt(1).findViewById(R.id.number)).getText().toString());
		assertEquals("Work", ((TextView) list.getChildAt(1).findViewById(R.id.type)).getText().toString());

		// Clicking the second row must finish the chooser. Robolectric does not route results
		// between separately built activities, so its result code and intent are delivered to the
		// main screen by hand.
		shadowOf(list).performItemClick(1);
		assertEquals(true, chooser.isFinishing());
		shadowOf(screen).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("555222", Host.text(screen, R.id.PhoneNumber));
		assertEquals("Bob", Host.text(screen, R.id.ContactNameTV));
	}

	@Test
	public void aContactWithoutANumberEmptiesTheField() throws Exception {
		Activity screen = Host.start().get();
		((EditText) screen.findViewById(R.id.PhoneNumber)).setText("555111");
		// Carol has no phones, so has_phone_number is 0 in the contact view. The number typed
		// beforehand is expected to be cleared.
		pick(screen, contact(screen, "Carol"));
		assertEquals("Carol", Host.text(screen, R.id.ContactNameTV));
		assertEquals("", Host.text(screen, R.id.PhoneNumber));
	}
}
