package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in base for the phone's own providers, which Robolectric does not have: a ContentProvider
 * over an in-memory SQLite database, one table a URI. Not shipped with the app.
 */
public abstract class TableProvider extends ContentProvider {
	protected SQLiteDatabase db;

	/** The statements that create the tables. */
	protected abstract String[] schema();

	/** The table that a URI of this provider stands for. */
	protected abstract String table(Uri uri);

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String statement : schema()) {
			db.execSQL(statement);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update");
	}
}
