/*
 * Keeps small app settings in the private "filetonet" SharedPreferences: a generated user id, the
 * last program version, whether the rate prompt was shown and the date its countdown starts from.
 * It also holds the fixed path of a temp folder under the app's files directory. One shared
 * instance is built from the first Context given to getInstance.
 */
package com.ixdalio.filetonet.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Date;
import java.util.UUID;

/**
 * Локальные настройки приложения (SharedPreferences)
 */
public class LocalContext {

	private static LocalContext instance;

	private SharedPreferences preferences;

	private String tempDirectoryPath;

	private LocalContext(Context context) {
		preferences = context.getSharedPreferences("filetonet", Context.MODE_PRIVATE);
		tempDirectoryPath = new File(context.getFilesDir(), "temp").getAbsolutePath();
	}

	public static synchronized LocalContext getInstance(Context context) {
		if (instance == null) {
			instance = new LocalContext(context);
		}
		return instance;
	}

	/** Идентификатор пользователя, создается один раз */
	public synchronized String getUserId() {
		// apply updates the in-memory preferences at once, so the getString below already sees the
		// new UUID. Being synchronized, two threads can't both create one.
		if (!preferences.contains("user_id")) {
			preferences.edit().putString("user_id", UUID.randomUUID().toString()).apply();
		}
		return preferences.getString("user_id", null);
	}

	public int getProgramVersion() {
		// Returns 0 until setProgramVersion has stored a value.
		return preferences.getInt("program_version", 0);
	}

	public void setProgramVersion(int version) {
		preferences.edit().putInt("program_version", version).apply();
	}

	/** Папка для временных копий файлов */
	public String getTempDirectoryPath() {
		return tempDirectoryPath;
	}

	public boolean shownRate() {
		return preferences.getBoolean("shown_rate", false);
	}

	public void setShowRate(boolean shown) {
		preferences.edit().putBoolean("shown_rate", shown).apply();
	}

	/** Дата, от которой отсчитывается показ оценки: до первой установки - день первого запроса */
	public Date getRateDate() {
		// The first call stores the current time, so every later call returns that same moment
		// until setRateDate replaces it.
		if (!preferences.contains("rate_date")) {
			setRateDate(new Date());
		}
		return new Date(preferences.getLong("rate_date", 0));
	}

	public void setRateDate(Date date) {
		preferences.edit().putLong("rate_date", date.getTime()).apply();
	}
}
