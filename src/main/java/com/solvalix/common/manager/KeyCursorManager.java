/*
 * Keeps at most one open Cursor per key, each from a query through the activity's ContentResolver.
 * A new query closes and drops the cursor stored under the same key before storing its own
 * non-null result, and Clear closes every stored cursor and empties the map.
 */
package com.solvalix.common.manager;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

// キーごとに Cursor を管理する
public class KeyCursorManager {
	private Activity mActivity;
	private Map<String, Cursor> cursors = new HashMap<String, Cursor>();

	public KeyCursorManager(Activity activity) {
		mActivity = activity;
	}

	public Cursor GetManagedQuery(String key, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// remove returns null for a new key. close ignores null and cursors that are already
		// closed.
		close(cursors.remove(key));
		Cursor cursor = mActivity.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		// A null query result leaves no entry for the key.
		if (cursor != null) {
			cursors.put(key, cursor);
		}
		return cursor;
	}

	public void Clear() {
		for (Cursor cursor : cursors.values()) {
			close(cursor);
		}
		cursors.clear();
	}

	private static void close(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
