/*
 * Drives MainActivity under Robolectric against the real files table to check the main screen:
 * startup work, the file rows, the main menu actions and the short-row adapter. It also checks how
 * each upload status shapes a row's click and popup menu. Rows come from the store newest first,
 * so each file's position is fixed by the order the test saves them. Helpers open the activity,
 * build a fresh row view for a position and read back the item ids of the latest popup menu.
 */
package com.ixdalio.filetonet;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdalio.filetonet.domain.StoredFile;
import com.ixdalio.filetonet.domain.UploadStatus;
import com.ixdalio.filetonet.service.LocalContext;
import com.ixdalio.filetonet.view.MainActivity;
import com.ixdalio.filetonet.view.TutorialActivity;
import com.ixdalio.filetonet.view.adapter.ShortFilesAdapter;
import com.symedor.ads.AdsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends TestSupport {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private GridView rows;

    private void open() {
        // setup runs create, start, resume and visible, so the rows are already loaded when open
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        rows = main.findViewById(R.id.filesList);
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a new row each time, so clicks reach the
        // listeners bound for that position.
        return rows.getAdapter().getView(position, null, rows);
    }

    private List<Integer> menu(int position) {
        row(position).findViewById(R.id.contextBtn).performClick();
        List<Integer> ids = new ArrayList<>();
        // Reads the menu the context button just opened, keeping item order so tests can compare
        // it with a list.
        for (int i = 0; i < ShadowPopupMenu.getLatestPopupMenu().getMenu().size(); i++) {
            ids.add(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(i).getItemId());
        }
        return ids;
    }

    /** Uploaded, with a link but no server to check it with */
    private StoredFile uploaded(String name) throws Exception {
        StoredFile file = storedFile(name, UploadStatus.UPLOADED);
        file.setLink("http://127.0.0.1/files/" + name);
        // Merging again saves the link on the stored row and returns the copy with its id.
        return store().merge(file);
    }

    @Test
    public void startShowsAddWrapperThenRowsAndUnpacksOnce() throws Exception {
        open();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(AdsService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertFalse(app.getBoundServiceConnections().isEmpty());
        assertNotNull(main.getSupportActionBar());
        assertEquals(View.VISIBLE, main.findViewById(R.id.add_file_wrapper).getVisibility());
        // On first start, program version 1 is recorded and the temp folder exists afterwards.
        assertEquals(1, LocalContext.getInstance(main).getProgramVersion());
        assertTrue(new File(LocalContext.getInstance(main).getTempDirectoryPath()).isDirectory());

        // The file is added while the activity is paused, so the resume below must reload the list
        // to show it.
        controller.pause();
        uploaded("report.pdf");
        controller.resume();
        assertEquals(1, rows.getCount());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.add_file_wrapper).getVisibility());
        View row = row(0);
        assertEquals("report.pdf", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The size is shown with a thousands separator and two decimals.
        assertEquals("1,000.00 B", ((TextView) row.findViewById(R.id.fileLength)).getText().toString());
        assertEquals("Uploaded", ((TextView) row.findViewById(R.id.status)).getText().toString());
        // info holds a time of day, such as 14:05, for a file saved today.
        assertTrue(((TextView) row.findViewById(R.id.info)).getText().toString().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void uploadedRowOpensItsLinkOtherRowsAreNotAvailable() throws Exception {
        StoredFile file = uploaded("report.pdf");
        storedFile("waiting.txt", UploadStatus.NOT_UPLOADED);
        open();
        // report.pdf was saved first and so has the lower id; newest-first ordering puts
        // waiting.txt at position 0 and report.pdf at 1.
        row(1).findViewById(R.id.block1).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file.getLink(), view.getDataString());
        row(0).findViewById(R.id.block1).performClick();
        // A row that is not uploaded yet shows a toast and starts nothing.
        assertEquals("The file is not uploaded yet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void fileMenuFollowsStatus() throws Exception {
        StoredFile link = uploaded("report.pdf");
        StoredFile failed = storedFile("failed.txt", UploadStatus.ERROR_CANCELED);
        storedFile("waiting.txt", UploadStatus.NOT_UPLOADED);
        open();
        // Saved in the order report.pdf, failed.txt, waiting.txt, the rows read waiting at 0,
        // failed at 1 and the uploaded file at 2. An uploaded file offers share, copy and a
        // confirmed remove.
        assertEquals(Arrays.asList(R.id.share_link, R.id.copy_link, R.id.remove_confirmation), menu(2));
        choose(R.id.copy_link);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link.getLink(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu(2);
        choose(R.id.share_link);
        assertEquals(link.getLink(), shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // An ERROR_CANCELED file offers repeat and a direct remove. Repeat resets it to
        // NOT_UPLOADED in the store and starts an upload that carries it as the EXTRA_SUBJECT
        // parcelable, matched by id through StoredFile.equals.
        assertEquals(Arrays.asList(R.id.repeate_upload, R.id.remove), menu(1));
        choose(R.id.repeate_upload);
        assertEquals(UploadStatus.NOT_UPLOADED, store().getFileById(failed.getId()).getStatus());
        assertEquals(failed, uploadStarted().getParcelableExtra(Intent.EXTRA_SUBJECT));

        // A pending file can only be cancelled. Cancelling removes it, so the uploaded file moves
        // up to position 1 for the next menu.
        assertEquals(Arrays.asList(R.id.cancel), menu(0));
        choose(R.id.cancel);
        menu(1);
        // In this confirmation dialog, the negative button is the one that removes the file.
        choose(R.id.remove_confirmation);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The removal finishes in posted main-looper work, so the looper is idled before checking
        // that only failed.txt is left in both the store and the grid.
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(failed), store().getFiles());
        assertEquals(1, rows.getCount());
        assertEquals(failed, rows.getItemAtPosition(0));
    }

    @Test
    public void mainMenuOpensTutorialAboutAndExits() throws Exception {
        open();
        find(main, "Menu").performClick();
        choose(R.id.tutorial);
        assertEquals(TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        find(main, "Menu").performClick();
        choose(R.id.about);
        // The about dialog is shown through a fragment transaction, so the looper is idled before
        // the dialog is looked up by its "about" tag.
        shadowOf(getMainLooper()).idle();
        DialogFragment about = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("about");
        TextView message = about.getDialog().findViewById(android.R.id.message);
        // The message ends with the version name, which is 1.0 in this build.
        assertTrue(message.getText().toString().endsWith("Version 1.0"));
        find(main, "Menu").performClick();
        choose(R.id.exit);
        assertEquals(UploadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void shortRowsShowNameSizeAndCarryFileOnRemove() throws Exception {
        StoredFile file = storedFile("notes.txt", UploadStatus.NOT_UPLOADED);
        // The adapter is exercised on its own, with a plain ListView as parent and no activity.
        ListView list = new ListView(context());
        View row = new ShortFilesAdapter(context(), android.view.LayoutInflater.from(context()), Arrays.asList(file))
                .getView(0, null, list);
        assertEquals("notes.txt", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("1,000.00 B", ((TextView) row.findViewById(R.id.fileLength)).getText().toString());
        // The remove button's tag is the StoredFile itself, so its click can tell which file to
        // remove.
        assertEquals(file, row.findViewById(R.id.removeBtn).getTag());
    }
}
