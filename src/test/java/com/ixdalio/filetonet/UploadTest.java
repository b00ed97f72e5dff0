/*
 * Tests uploads from end to end against the local upload server. They cover picking a file in
 * MainActivity through the file dialog, UploadService sending it in parts and the list showing the
 * result, and the rejection of bad picks. They also cover UploadService handling every pending
 * file when started without one, waiting for the network, removing a file from the server, and
 * dropping files the server no longer holds. Each service is created by hand and destroyed at the
 * end of its test.
 */
package com.ixdalio.filetonet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdalio.filetonet.domain.StoredFile;
import com.ixdalio.filetonet.domain.UploadStatus;
import com.ixdalio.filetonet.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

import ru.prpaha.utilcommons.filesystem.filedialog.FileDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends TestSupport {

    @Test
    public void pickedFileIsUploadedInPartsAndKept() throws Exception {
        // An older uploaded file gives the list two rows, so the new file has to come first.
        storedFile("older.txt", UploadStatus.UPLOADED);
        // 150,000 bytes is more than twice the server's 65,536-byte part size, so the file goes in
        // three parts.
        File picked = makeFile("photo.jpg", 150_000);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.add_file_wrapper).performClick();
        // Clicking add starts the file picker for a result; its intent is passed on to the
        // FileDialog built below.
        Intent pick = shadowOf(main.get()).getNextStartedActivityForResult().intent;

        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, pick).setup().get();
        ListView list = dialog.getListView();
        // Clicks the row named photo.jpg in the folder the picker opens, where makeFile wrote the
        // file.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals("photo.jpg")) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Hands the dialog's result back to MainActivity, as Android would when the picker
        // returns.
        shadowOf(main.get()).receiveResult(pick, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        // Finds the intent that started UploadService for the picked file, then creates the
        // service with the network up.
        UploadService service = startUploadService(uploadStarted(), true);
        GridView shown = main.get().findViewById(R.id.filesList);
        // Row 0 holds the newest file; the wait ends once its status turns UPLOADED.
        waitUntil(() -> ((StoredFile) shown.getItemAtPosition(0)).getStatus() == UploadStatus.UPLOADED);

        StoredFile file = (StoredFile) shown.getItemAtPosition(0);
        // Downloads the returned link and compares it byte for byte with the picked file, which
        // shows each part landed at its offset.
        try (InputStream in = new URL(file.getLink()).openStream()) {
            assertArrayEquals(Files.readAllBytes(picked.toPath()), in.readAllBytes());
        }
        // Lists this JVM's open file descriptors from Linux /proc; none may still point at the
        // picked file, so the upload must have closed it.
        for (File open : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(picked.getCanonicalPath(), open.getCanonicalPath());
        }
        // Tears down the service and the activity, then builds a new MainActivity, so the rows
        // come from the store rather than from memory.
        service.onDestroy();
        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        GridView rows = main.get().findViewById(R.id.filesList);
        // The older file and photo.jpg, with photo.jpg first and shown as Uploaded.
        assertEquals(2, rows.getCount());
        TextView status = rows.getAdapter().getView(0, null, rows).findViewById(R.id.status);
        assertEquals("Uploaded", status.getText().toString());
        assertEquals("photo.jpg", ((StoredFile) rows.getItemAtPosition(0)).getFileName());
    }

    @Test
    public void pickedEmptyPathMissingOrEmptyFileGiveErrors() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls getFileForUpload directly to start the picker without clicking the add button.
        main.getFileForUpload(null);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        File empty = makeFile("empty.txt", 0);
        // An empty path and a path that does not exist give the same message; an existing 0-byte
        // file gives its own.
        String[][] cases = {{"", "Could not get the file"}, {empty.getPath() + ".gone", "Could not get the file"},
                {empty.getPath(), "The file is empty"}};
        for (String[] c : cases) {
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_FILE", c[0]));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // None of the three picks may reach the store.
        assertTrue(store().getFiles().isEmpty());
    }

    @Test
    public void startedWithoutFileHandlesEveryPendingFile() throws Exception {
        StoredFile waiting = storedFile("waiting.txt", UploadStatus.NOT_UPLOADED);
        StoredFile tooManyRepeats = storedFile("repeats.txt", UploadStatus.ERROR_REPEATE);
        // Ten repeats with time still left: this file is expected to be cancelled, not retried.
        tooManyRepeats.setCountReps(10);
        tooManyRepeats.setExpiryDate(new Date(System.currentTimeMillis() + 60_000));
        store().merge(tooManyRepeats);
        StoredFile expired = storedFile("expired.txt", UploadStatus.UPLOADING);
        // Expiry 1 ms in the past, so the session is over and the file is expected to be
        // cancelled.
        expired.setExpiryDate(new Date(System.currentTimeMillis() - 1));
        store().merge(expired);
        StoredFile failing = storedFile("failing.txt", UploadStatus.UPLOADING);
        failing.setServerUrl("http://127.0.0.1:9");
        failing.setSessionId("lost");
        failing.setPartSize(100);
        failing.setExpiryDate(new Date(System.currentTimeMillis() + 60_000));
        store().merge(failing);

        // Without EXTRA_SUBJECT, the service must go through every pending file in the store.
        UploadService service = startUploadService(new Intent(context(), UploadService.class), true);
        waitUntil(() -> store().getFileById(failing.getId()).getStatus() == UploadStatus.ERROR_REPEATE
                && store().getFileById(waiting.getId()).getStatus() == UploadStatus.UPLOADED);
        // One failed try counts one repeat and leaves the file in ERROR_REPEATE, to be tried
        // again.
        assertEquals(1, store().getFileById(failing.getId()).getCountReps());
        // Too many repeats and an expired session both end in ERROR_CANCELED.
        assertEquals(UploadStatus.ERROR_CANCELED, store().getFileById(tooManyRepeats.getId()).getStatus());
        assertEquals(UploadStatus.ERROR_CANCELED, store().getFileById(expired.getId()).getStatus());
        service.onDestroy();
    }

    @Test
    public void withoutNetworkUploadWaitsUntilNetworkIsBack() throws Exception {
        StoredFile file = storedFile("later.txt", UploadStatus.NOT_UPLOADED);
        // Passes the file in EXTRA_SUBJECT and starts the service with the network down.
        UploadService service = startUploadService(new Intent(context(), UploadService.class).putExtra(Intent.EXTRA_SUBJECT, file), false);
        waitUntil(() -> "The network is not available, the upload will be tried again".equals(ShadowToast.getTextOfLatestToast()));
        // Without a network the status must stay NOT_UPLOADED.
        assertEquals(UploadStatus.NOT_UPLOADED, store().getFileById(file.getId()).getStatus());

        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected Wi-Fi network active and broadcasts the change, which must resume the
        // upload.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> store().getFileById(file.getId()).getStatus() == UploadStatus.UPLOADED);
        service.onDestroy();
    }

    @Test
    public void removeFromServerDeletesThereThenFromList() throws Exception {
        StoredFile kept = uploadedFile("kept.txt");
        StoredFile removed = uploadedFile("removed.txt");
        // With the wrong key, the server answers 403 to the delete of kept.txt.
        kept.setSecretKey("wrong key");
        store().merge(kept);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service is only created, so it is running when the remove requests come.
        UploadService service = startUploadService(null, true);
        GridView rows = main.findViewById(R.id.filesList);

        // Rows are newest first, so row 1 is kept.txt, whose delete must fail.
        removeFromServer(rows, 1);
        // Waits for any toast, then checks that it is the failure message.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not delete the file from the server", ShadowToast.getTextOfLatestToast());
        // Row 0 is removed.txt; its delete succeeds, so the list drops to one row and the store
        // loses the file.
        removeFromServer(rows, 0);
        waitUntil(() -> rows.getCount() == 1);
        assertEquals(kept, rows.getItemAtPosition(0));
        assertNull(store().getFileById(removed.getId()));
        // The server no longer serves the removed file's link and answers 404.
        assertEquals(404, ((HttpURLConnection) new URL(removed.getLink()).openConnection()).getResponseCode());
        service.onDestroy();
    }

    private void removeFromServer(GridView rows, int position) {
        // Opens the row's context menu, chooses remove, then confirms with the dialog's positive
        // button.
        rows.getAdapter().getView(position, null, rows).findViewById(R.id.contextBtn).performClick();
        choose(R.id.remove_confirmation);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void fileThatServerNoLongerHoldsLeavesListOnResume() throws Exception {
        StoredFile kept = uploadedFile("kept.txt");
        StoredFile gone = uploadedFile("gone.txt");
        // The server never issued this session id, so its validate call reports it as missing.
        gone.setSessionId("deleted on the server");
        store().merge(gone);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView rows = main.findViewById(R.id.filesList);
        // The file the server reports missing must leave the list, so only kept.txt remains.
        waitUntil(() -> rows.getCount() == 1);
        assertEquals(kept, rows.getItemAtPosition(0));
    }
}
