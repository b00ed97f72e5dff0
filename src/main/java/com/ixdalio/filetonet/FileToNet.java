/*
 * Sets up process-wide services once, before any activity or service runs. It configures the
 * shared image loader, activates analytics with activity auto-tracking, starts the ads service and
 * creates the ads helper singleton, which binds to that service. onTerminate undoes the ads part:
 * it stops the service and unbinds the helper.
 */
package com.ixdalio.filetonet;

import android.app.Application;
import android.content.Intent;

import com.symedor.ads.AdsService;
import com.symedor.ads.AdsUtils;
import com.ixdalio.filetonet.utils.LogUtil;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.yandex.metrica.YandexMetrica;

/**
 * Точка входа, инициализация параметров
 */
public class FileToNet extends Application {

	@Override
	public void onCreate() {
		LogUtil.logDebug("Start application", this);
		// The memory cache is limited to 13 percent of available memory and the disk cache to 100
		// files named by hash code. Unless a request overrides it, every display resets the view
		// first and caches in memory and on disk.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).//
				memoryCacheSizePercentage(13).//
				diskCacheFileCount(100).//
				diskCacheFileNameGenerator(new HashCodeFileNameGenerator()).//
				defaultDisplayImageOptions(new DisplayImageOptions.Builder().//
						resetViewBeforeLoading(true).//
						cacheInMemory(true). //
						cacheOnDisk(true).//
						build()).//
				build();
		ImageLoader.getInstance().init(config);
		YandexMetrica.activate(getApplicationContext(), "YOUR_METRICA_API_KEY");
		YandexMetrica.enableActivityAutoTracking(this);

        // Starting the service explicitly keeps it running on its own, apart from the binding
        // AdsUtils makes, until stopService is called in onTerminate.
        Intent adsServiceIntent = new Intent(getApplicationContext(), AdsService.class);
        startService(adsServiceIntent);
        // The return value is discarded; the call only forces the singleton to exist so that its
        // constructor binds to AdsService.
        AdsUtils.getInstance(getApplicationContext());
		super.onCreate();
	}

	@Override
	public void onTerminate() {
        Intent adsServiceIntent = new Intent(getApplicationContext(), AdsService.class);
        stopService(adsServiceIntent);
        AdsUtils.getInstance(getApplicationContext()).destroy();
		super.onTerminate();
	}

}
