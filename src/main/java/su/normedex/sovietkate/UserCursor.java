/*
 * Exposes a list of User objects through the Android Cursor interface, with one row per user read
 * at the position that AbstractCursor keeps in mPos. Column order is fixed by mColumnNames, and
 * the switch statements in the getters use the same indices.
 */
package su.normedex.sovietkate;

import android.database.AbstractCursor;

import java.util.ArrayList;

import su.normedex.sovietkate.api.User;

public class UserCursor extends AbstractCursor {

	private ArrayList<User> mRows;
	/**
	 * Array positions are the column indices used by getLong and getString.
	 */
	String[] mColumnNames = new String[] {"_id", "first_name", "last_name", 
			"photo_medium_rec", "online", "online_mobile"};

	public UserCursor(ArrayList<User> rows) {
		mRows = rows;
	}

	@Override
	public int getColumnIndex(String columnName) {
		for (int i = 0; i < mColumnNames.length; i++) {
			// Exact, case-sensitive match; an unknown name gives -1.
			if (columnName.equals(mColumnNames[i]))
				return i;
		}
		return -1;
	}

	@Override
	public String[] getColumnNames() {
		return mColumnNames;
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public double getDouble(int column) {
		return 0;
	}

	@Override
	public float getFloat(int column) {
		return 0;
	}

	@Override
	public int getInt(int column) {
		return 0;
	}

	@Override
	public long getLong(int column) {
		long l = 0;
		User user = mRows.get(mPos);
		// Only id, online and online_mobile are numeric here, with the booleans mapped to 1 or 0;
		// any other column reads 0.
		switch (column) {
		case 0:
			l = user.uid;
			break;
		case 4: //online
			l = user.online ? 1 : 0;
			break;
		case 5: //online_mobile
			l = user.online_mobile ? 1 : 0;
			break;
		}
		return l;
	}

	@Override
	public short getShort(int column) {
		return 0;
	}

	@Override
	public String getString(int column) {
		String s = "";
		User user = mRows.get(mPos);		
		switch (column) {
		// Columns 0 to 3 are text, with the id converted to a string; the online columns give an
		// empty string.
		case 0:
			s = String.valueOf(user.uid);
			break;
		case 1:
			s = user.first_name;
			break;
		case 2:
			s = user.last_name;
			break;
		case 3:
			s = user.photo_medium_rec;
			break;

		}
		return s;
	}

	@Override
	public boolean isNull(int column) {
		// Checks the whole row, not the column, so a non-null user reports every column as
		// non-null.
		return mRows.get(mPos) == null;
	}
}
