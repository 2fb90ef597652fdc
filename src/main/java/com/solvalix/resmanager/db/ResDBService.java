/*
 * Keeps one SQLite helper per process, built on the application context, which records resources
 * by id in one table and reads them back as ResImageBean lists. Any SQLException from reading or
 * writing is rethrown as IOException, so callers handle a single checked type.
 */
package com.solvalix.resmanager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvalix.resmanager.bean.ResImageBean;
import com.solvalix.resmanager.constant.Define;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Known resources in table res_image: a row is written when its download starts (downloaded = 0)
 * and again when it has finished (downloaded = 1).
 */
public class ResDBService extends SQLiteOpenHelper {
	private static ResDBService instance = null;

	public static synchronized ResDBService getInstance(Context context) {
		// The application context is kept so the helper does not hold on to whichever activity
		// asked first.
		if (instance == null)
			instance = new ResDBService(context.getApplicationContext());
		return instance;
	}

	private ResDBService(Context context) {
		super(context, "res_image.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE res_image (res_id TEXT PRIMARY KEY, res_type TEXT, thumb_url TEXT, download_url TEXT, downloaded INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<ResImageBean> getDownloadedResList(Define.ResType type) throws IOException {
		// type.toString() is the enum name, the same text that insertResImage stores.
		return query("res_type = ? AND downloaded = 1", new String[] { type.toString() });
	}

	public List<ResImageBean> getUnDownloadResList() throws IOException {
		return query("downloaded = 0", null);
	}

	public void insertResImage(ResImageBean res) throws IOException {
		ContentValues values = new ContentValues();
		values.put("res_id", res.getResId());
		values.put("res_type", res.getResType().toString());
		values.put("thumb_url", res.getThumbUrl());
		values.put("download_url", res.getDownloadUrl());
		values.put("downloaded", res.isDownloaded() ? 1 : 0);
		try {
			// A conflict on res_id replaces the row, so the downloaded = 1 write overwrites the
			// earlier row with 0 instead of failing.
			getWritableDatabase().insertWithOnConflict("res_image", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	public void deleteResImage(ResImageBean res) throws IOException {
		try {
			getWritableDatabase().delete("res_image", "res_id = ?", new String[] { res.getResId() });
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	// newest first
	private List<ResImageBean> query(String where, String[] args) throws IOException {
		List<ResImageBean> list = new ArrayList<ResImageBean>();
		try {
			// A null column list returns the columns in table order, which the indexes 0 to 4
			// below rely on.
			Cursor c = getReadableDatabase().query("res_image", null, where, args, null, null, "rowid DESC");
			while (c.moveToNext()) {
				// valueOf throws for a res_type that names no ResType, and that exception is not
				// turned into an IOException.
				list.add(new ResImageBean(c.getString(0), Define.ResType.valueOf(c.getString(1)), c.getString(2),
						c.getString(3), c.getInt(4) == 1));
			}
			c.close();
		} catch (SQLException e) {
			throw new IOException(e);
		}
		return list;
	}
}
