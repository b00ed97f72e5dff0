/*
 * Binds to AdsService when it is created and forwards pause and resume to the service's binder, so
 * ads load only between a resume and the next pause. It also defines the broadcast action and
 * extras that AdsService sends and receivers listen for, and it checks whether a package is
 * installed.
 */
package com.symedor.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

public class AdsUtils {
    private static AdsUtils instance;
    /**
     * Not final: it is set from the package name in the constructor, so it is null until the first
     * AdsUtils exists; for a package a.b, it becomes "a.b.ads.BROADCAST".
     */
    public static String BROADCAST_ACTION;
    public static final String ACTION_APP_INSTALLED = "com.symedor.ads.APP_INSTALLED";
    public static final String ACTION_SUCCESS_ADS = "com.symedor.ads.SUCCESS_ADS";
    public static final String PARAM_ACTION = "com.symedor.ads.PARAM_ACTION";

    /**
     * Null until the asynchronous bind completes and after a disconnect; onPause and onResume do
     * nothing while it is null, so a resume before the connection starts no loader.
     */
    private AdsService.AdsServiceBinder binder;
    private Context context;
    private ServiceConnection adsServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Only a binder of the AdsServiceBinder type is kept; any other binder leaves the
            // field unchanged.
            if (iBinder instanceof AdsService.AdsServiceBinder){
                binder = (AdsService.AdsServiceBinder) iBinder;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            binder = null;
        }
    };

    public static boolean appInstalled(String packageName,Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            // Only whether the lookup throws NameNotFoundException matters; the returned info is
            // ignored.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public static AdsUtils getInstance(Context context) {
        if (AdsUtils.instance != null) {
            return AdsUtils.instance;
        }
        synchronized (AdsUtils.class) {
            if (AdsUtils.instance != null) {
                return AdsUtils.instance;
            } else {
                // The context passed on the first call is kept for the life of the process, and
                // later calls ignore their argument; FileToNet passes the application context.
                AdsUtils.instance = new AdsUtils(context);
                return AdsUtils.instance;
            }
        }
    }

    public AdsUtils(Context context) {
        this.context = context;
        BROADCAST_ACTION = context.getPackageName() + ".ads.BROADCAST";
        Intent serviceIntent = new Intent(context, AdsService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later through
        // adsServiceConnection.
        context.bindService(serviceIntent, adsServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void destroy(){
        if (adsServiceConnection != null){
            // Releases the binding made in the constructor.
            context.unbindService(adsServiceConnection);
        }
    }

    public void onPause(){
        if (binder != null){
            binder.stop();
        }
    }

    public void onResume(){
        if (binder != null){
            binder.start();
        }
    }
}
