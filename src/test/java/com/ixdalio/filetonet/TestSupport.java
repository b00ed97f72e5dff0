/*
 * Shared base of the Robolectric tests. On the first call it starts the local upload and ads
 * servers and publishes their addresses as system properties. Before every application start it
 * clears the app's singleton instances, so each test rebuilds them. The helpers drive the app as
 * Android would: they create files on external storage, store and upload StoredFiles, bind and
 * start services, find views by text, pick popup items, and poll a condition while running the
 * main looper.
 */
package com.ixdalio.filetonet;

import android.app.Activity;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixdalio.filetonet.domain.Session;
import com.ixdalio.filetonet.domain.StoredFile;
import com.ixdalio.filetonet.domain.UploadStatus;
import com.ixdalio.filetonet.service.FileManagementService;
import com.ixdalio.filetonet.service.LocalContext;
import com.ixdalio.filetonet.service.NetworkManagementService;
import com.ixdalio.filetonet.utils.ResultUpload;
import com.symedor.ads.AdsManagementService;
import com.symedor.ads.AdsService;
import com.symedor.ads.AdsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import stubs.AdsServer;
import stubs.UploadServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in servers that the app's settings point at, and helpers of the tests */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    /**
     * Static, so the servers started for the first test keep serving every later test in the same
     * JVM.
     */
    static UploadServer uploadServer;
    static AdsServer adsServer;

    /** Before each test's application starts: the app's singletons made anew, as in a new process */
    static void newProcess() throws Exception {
        if (uploadServer == null) {
            // Port 0 lets the OS choose a free port, and url() then reports the port it chose.
            uploadServer = new UploadServer(0);
            adsServer = new AdsServer(0);
            System.setProperty("filetonet.upload.url", uploadServer.url());
            System.setProperty("symedor.ads.url", adsServer.url());
        }
        // Each class keeps its singleton in a static field named instance; setting it to null
        // makes the next access build a new one for the new Application.
        for (Class<?> c : new Class<?>[]{FileManagementService.class, LocalContext.class, NetworkManagementService.class,
                AdsUtils.class, AdsManagementService.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            // A singleton that is an SQLiteOpenHelper is closed first, so the previous test's
            // database connection is not left open.
            if (instance.get(null) instanceof SQLiteOpenHelper) {
                ((SQLiteOpenHelper) instance.get(null)).close();
            }
            instance.set(null, null);
        }
        // ImageLoader is a process-wide singleton too; destroying it lets the new application
        // initialise it afresh.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static FileManagementService store() {
        // Gives the store for the current test's application; after newProcess this is a new
        // instance.
        return FileManagementService.getFileManagementService(context());
    }

    /** Android binds AdsService for the connection that the application asked for */
    static void bindAdsService() {
        // Built through Robolectric so the service's onCreate has run before its binder is handed
        // out.
        AdsService service = Robolectric.buildService(AdsService.class).create().get();
        // Takes the first connection the application bound, so the ads connection must be the
        // first one bound.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0)
                .onServiceConnected(new ComponentName(context(), AdsService.class), service.onBind(new Intent()));
    }

    /** The intent with which the app started UploadService for a file */
    static Intent uploadStarted() {
        Intent intent;
        // Skips started services whose intent lacks EXTRA_SUBJECT, the extra that carries the
        // file. If no such intent exists, getNextStartedService eventually gives null and hasExtra
        // throws NullPointerException.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.hasExtra(Intent.EXTRA_SUBJECT));
        return intent;
    }

    /** Android would create UploadService; a connectivity broadcast then tells the network's state */
    static UploadService startUploadService(Intent intent, boolean networkUp) {
        UploadService service = Robolectric.buildService(UploadService.class, intent).create().get();
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the broadcast reports the network as down; otherwise the
        // shadow's default connected network stays.
        if (!networkUp) {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the connectivity broadcast before onStartCommand runs.
        shadowOf(getMainLooper()).idle();
        // A null intent only creates the service, for tests that need it running without starting
        // an upload.
        if (intent != null) {
            service.onStartCommand(intent, 0, 1);
        }
        return service;
    }

    /** A file in the folder where the file picker starts */
    static File makeFile(String name, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        byte[] content = new byte[size];
        // Seeding Random with the size gives the same bytes for the same size on every run; size 0
        // gives an empty file.
        new java.util.Random(size).nextBytes(content);
        Files.write(file.toPath(), content);
        return file;
    }

    static StoredFile storedFile(String name, UploadStatus status) throws Exception {
        File file = makeFile(name, 1000);
        // Returns what merge gives back, not the new object, because the tests later read the
        // stored file's id from it.
        return store().merge(new StoredFile(null, Uri.fromFile(file), status, new Date(), null, 0, file, file.length(), name));
    }

    /** A file uploaded to the upload server through NetworkManagementService */
    static StoredFile uploadedFile(String name) throws Exception {
        StoredFile file = storedFile(name, UploadStatus.UPLOADED);
        NetworkManagementService network = NetworkManagementService.getNetworkManagementService();
        // Gets a session for the 1000-byte file and sends it as one part, range 0-999 of 1000.
        // Since 999 + 1 is not less than 1000, the server treats this as the last part and answers
        // with the link and key. The fixed range suits only files that storedFile made.
        Session session = network.getServerForUpload(file.getFileSize());
        ResultUpload result = network.uploadFile(session.getServer(), "user", session.getSessionId(), name,
                "0-999/1000", Files.readAllBytes(file.getFile().toPath()));
        // Writes the session, link, key and server onto the stored file and merges it, so it looks
        // like a finished upload.
        file.setSessionId(session.getSessionId());
        file.setLink(result.getLink());
        file.setSecretKey(result.getKey());
        file.setServerUrl(result.getServer());
        return store().merge(file);
    }

    /** The view that shows just this text */
    static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so the loop keeps only a view
        // whose whole text is equal.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("Nothing shows " + text);
    }

    /** Chooses an item of the popup menu shown last */
    static void choose(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener directly with the item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 s (20,000,000,000 ns); nanoTime does not jump when the wall clock
        // changes.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Sleeps 20 ms so worker threads can progress, then runs pending main-looper work,
            // because results posted to the main thread appear only after the looper idles.
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }
}
