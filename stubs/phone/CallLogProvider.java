package phone;

import android.net.Uri;

/**
 * Stand-in for the phone's call log provider (authority call_log), not shipped with the app. It
 * answers queries on calls (number, date, duration, type) with the caller's selection and sort
 * order, and takes inserts so that a run can log what the phone did.
 */
public class CallLogProvider extends TableProvider {

	@Override
	protected String[] schema() {
		return new String[] {
				"CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER, type INTEGER)"
		};
	}

	@Override
	protected String table(Uri uri) {
		return "calls";
	}
}
