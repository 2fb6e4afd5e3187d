package host;

// Stands in for Android's contacts provider, which Robolectric lacks: the PhoneLookup, Contacts and Phone queries
// that MainActivity makes, over a few contacts of its own. The tests and the start register it for "com.android.contacts".

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

public class ContactsProvider extends ContentProvider {

	/** id, name, number as a person would type it */
	static final String[][] CONTACTS = { { "1", "Alice", "1002" }, { "2", "Bob", "+1 (555) 010-1003" } };

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String kind = uri.getPathSegments().get(0);
		String key = kind.equals("data") ? args[0] : uri.getLastPathSegment();
		MatrixCursor cursor;
		if (kind.equals("phone_lookup")) {
			cursor = new MatrixCursor(new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI });
		} else if (kind.equals("contacts")) {
			cursor = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
		} else {
			cursor = new MatrixCursor(new String[] { Phone._ID, Phone.NUMBER });
		}
		for (String[] c : CONTACTS) {
			// Only an exact match of digits and plus counts here; Android's PhoneLookup also
			// matches numbers loosely.
			if (kind.equals("phone_lookup") && c[2].replaceAll("[^0-9+]", "").equals(key)) {
				cursor.addRow(new Object[] { c[1], null });
			} else if (kind.equals("contacts") && c[0].equals(key)) {
				cursor.addRow(new Object[] { c[0], c[1], "1" });
			} else if (kind.equals("data") && c[0].equals(key)) {
				cursor.addRow(new Object[] { c[0], c[2] });
			}
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
