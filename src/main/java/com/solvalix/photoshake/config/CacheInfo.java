/*
 * Typed get and save calls over one private SharedPreferences file, chosen by name in the
 * constructor. Each save commits on its own. Each getter returns a fixed default, or the given one
 * for ints, when the key is absent.
 */
package com.solvalix.photoshake.config;

import android.content.Context;
import android.content.SharedPreferences;

// 前回の操作の状態 (SharedPreferences); 他の Cache クラスはファイル名だけ違う
public class CacheInfo {
	private SharedPreferences prefs;

	public CacheInfo(Context context) {
		this(context, "cache_info");
	}

	/**
	 * Each subclass passes its own file name, so equal keys in different caches do not collide.
	 */
	protected CacheInfo(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		// null when the key has never been saved.
		return prefs.getString(key, null);
	}

	public void saveString(String key, String value) {
		// commit writes synchronously and blocks until the file is written.
		prefs.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key) {
		// false when the key has never been saved.
		return prefs.getBoolean(key, false);
	}

	public void saveBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public void saveInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void clear(Context context) {
		// Empties only this cache's file; other files keep their keys.
		prefs.edit().clear().commit();
	}
}
