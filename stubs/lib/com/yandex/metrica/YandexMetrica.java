// Plain stand-in for the analytics SDK com.yandex.metrica: the served SDK refuses the key FileToNet
// gives (it must be a UUID) and would stop the start; this one only logs the calls.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class YandexMetrica {

	public static void activate(Context context, String apiKey) {
		Log.i("YandexMetrica", "activate");
	}

	public static void enableActivityAutoTracking(Application application) {
		Log.i("YandexMetrica", "activity auto tracking");
	}

	public static void reportEvent(String eventName, String jsonValue) {
		Log.i("YandexMetrica", eventName + " " + jsonValue);
	}
}
