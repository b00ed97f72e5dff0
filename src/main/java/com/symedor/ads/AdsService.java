/*
 * While a client holds a binding and has called start, a background loader asks the ads server for
 * an app every minute and broadcasts the result under AdsUtils.BROADCAST_ACTION. Each offer is
 * logged to analytics. If the offered package is already installed, only an APP_INSTALLED action
 * is sent; otherwise SUCCESS_ADS is sent with the app. The binder's start and stop control the
 * loader, and start deactivates the previous loader before launching a new one. onDestroy
 * deactivates the current loader and shuts down the pool.
 */
package com.symedor.ads;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.yandex.metrica.YandexMetrica;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AdsService extends Service {
    private AdsUtils adsUtils;
    private AdsManagementService adsMS;
    private ItvaAdsLoader currentItvaLoader;
    /**
     * A pool of 10 threads. A stopped loader notices its flag only after its current request and
     * minute-long sleep, so repeated start calls can leave several loader threads alive for a
     * while.
     */
    private ExecutorService adsITVALoadExecutor = Executors.newFixedThreadPool(10);

    private boolean loadActive;

    private AdsLoader.AdsLoaderListener adsLoadListener = new AdsLoader.AdsLoaderListener() {
        @Override
        public void successAds(AdsApp app) {
            if (app != null) {
                String yaParams = "{\"Load ads\":\"" + app.getName() + "\"}";
                YandexMetrica.reportEvent("ITVA ads", yaParams);
                // An already installed package is not offered; clients only get the APP_INSTALLED
                // action, without the app.
                if (!AdsUtils.appInstalled(app.getPack(), getApplicationContext())) {
                    Intent broadcastIntent = new Intent(AdsUtils.BROADCAST_ACTION);
                    broadcastIntent.putExtra(AdsUtils.PARAM_ACTION, AdsUtils.ACTION_SUCCESS_ADS);
                    broadcastIntent.putExtra(Intent.EXTRA_SUBJECT, app);
                    sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent(AdsUtils.BROADCAST_ACTION);
                    broadcastIntent.putExtra(AdsUtils.PARAM_ACTION, AdsUtils.ACTION_APP_INSTALLED);
                    sendBroadcast(broadcastIntent);
                }
            }
        }
    };

    public AdsService() {
        this.loadActive = true;
    }

    /**
     * Returned by onBind; AdsUtils keeps it, calls start on resume and calls stop on pause.
     */
    public class AdsServiceBinder extends Binder {
        public void start() {
            // The old loader is only flagged, not interrupted; it finishes its current request or
            // sleep and then exits.
            if (currentItvaLoader != null){
                currentItvaLoader.setActive(false);
            }
            currentItvaLoader = new ItvaAdsLoader();
            adsITVALoadExecutor.execute(currentItvaLoader);
        }

        public void stop() {
            if (currentItvaLoader != null){
                currentItvaLoader.setActive(false);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new AdsServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        adsUtils = AdsUtils.getInstance(getApplicationContext());
        adsMS = AdsManagementService.getInstance();
    }

    @Override
    public void onDestroy() {
        if (currentItvaLoader != null){
            currentItvaLoader.setActive(false);
        }
        // shutdown does not interrupt, so a loader that is sleeping now exits at its next check of
        // active.
        adsITVALoadExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system recreates the service if it kills it while started.
        return START_STICKY;
    }

    private class ItvaAdsLoader implements Runnable{
        /**
         * Volatile because setActive runs on the binder caller's thread while run reads the flag
         * on a pool thread.
         */
        private volatile boolean active;

        public ItvaAdsLoader() {
            active = true;
        }

        public void setActive(boolean loadActive) {
            this.active = loadActive;
        }

        @Override
        public void run() {
            while (active){
                AdsApp app = null;
                try {
                    app = adsMS.getAds();
                    // active is checked again after the blocking request, so a loader stopped in
                    // the meantime does not broadcast; a null app from a failed request reaches
                    // the listener, which ignores it.
                    if (adsLoadListener != null && active) {
                        adsLoadListener.successAds(app);
                    }
                } catch (AdsException e) {
                    e.printStackTrace();
                }
                // Waits one minute between requests, whether the request succeeded or threw
                // AdsException; an interrupt only cuts the current wait short.
                try {
                    TimeUnit.MINUTES.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
