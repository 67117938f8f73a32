package phone;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), not shipped with
 * the app. It answers contacts/&lt;id&gt; (_id, display_name, has_phone_number) and data/phones
 * (contact_id, data1 = number, data2 = type), and takes inserts on contacts and data/phones. It
 * keeps no photos: opening one ends in the default FileNotFoundException.
 */
public class ContactsProvider extends TableProvider {

	@Override
	protected String[] schema() {
		return new String[] {
				"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)",
				"CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT, data2 INTEGER)",
				"CREATE VIEW contact_view AS SELECT _id, display_name, "
						+ "EXISTS (SELECT 1 FROM phones WHERE contact_id = contacts._id) AS has_phone_number FROM contacts"
		};
	}

	@Override
	protected String table(Uri uri) {
		if (uri.getPathSegments().get(0).equals("data")) {
			return "phones";
		}
		return "contacts";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!table(uri).equals("contacts")) {
			return super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
		// contacts/<id>: one contact, with has_phone_number worked out from its phones.
		return db.query("contact_view", projection, DatabaseUtils.concatenateWhere(selection, "_id = ?"),
				DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() }),
				null, null, sortOrder);
	}
}
