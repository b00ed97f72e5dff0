/*
 * Tests the file store and LocalContext. It checks which stored files still count as to be
 * uploaded and in what order, deleting by session, a StoredFile's round trip through a Parcel, and
 * the rate date's first value. Each file is a real 1000-byte file that TestSupport.storedFile
 * merges into the store.
 */
package com.ixdalio.filetonet;

import android.os.Parcel;

import com.ixdalio.filetonet.domain.StoredFile;
import com.ixdalio.filetonet.domain.UploadStatus;
import com.ixdalio.filetonet.service.LocalContext;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;

public class StoreTest extends TestSupport {

    /**
     * Turns files into their names so a whole list can be compared with assertEquals, keeping the
     * order the store returned.
     */
    private static List<String> names(List<StoredFile> files) {
        List<String> names = new ArrayList<>();
        for (StoredFile file : files) {
            names.add(file.getFileName());
        }
        return names;
    }

    @Test
    public void filesForUploadAreThoseStillToSendNewestFirst() throws Exception {
        // Stores one file per UploadStatus value, named after its status, so the expected names
        // show which statuses getFilesForUpload keeps.
        for (UploadStatus status : UploadStatus.values()) {
            storedFile(status.name(), status);
        }
        // The expected list fixes both which statuses count as still to send and their order;
        // every other status, UPLOADED among them, must be left out.
        assertEquals(Arrays.asList("ERROR_REPEATE", "UPLOADING", "NOT_UPLOADED"), names(store().getFilesForUpload(null)));
    }

    @Test
    public void deleteAllBySessionsDeletesJustThoseSessions() throws Exception {
        for (String session : new String[]{"a", "b", "c"}) {
            StoredFile file = storedFile(session, UploadStatus.UPLOADED);
            // storedFile has already merged the file, so it is merged again to save the session
            // id.
            file.setSessionId(session);
            store().merge(file);
        }
        // Of sessions a, b and c, only the file of b may remain.
        store().deleteAllBySessions(Arrays.asList("a", "c"));
        assertEquals(Arrays.asList("b"), names(store().getFiles()));
    }

    @Test
    public void parcelledCopyKeepsUploadStateAndEqualsOriginal() throws Exception {
        StoredFile file = uploadedFile("sent.txt");
        Parcel parcel = Parcel.obtain();
        file.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start what writeToParcel wrote.
        parcel.setDataPosition(0);
        StoredFile copy = StoredFile.CREATOR.createFromParcel(parcel);
        assertEquals(file, copy);
        // Compares field by field as well, so a field that equals does not look at must still
        // survive the parcel.
        assertEquals(Arrays.asList(file.getUri(), file.getStatus(), file.getFile(), file.getLink(), file.getSecretKey(),
                file.getServerUrl(), file.getSessionId()), Arrays.asList(copy.getUri(), copy.getStatus(), copy.getFile(),
                copy.getLink(), copy.getSecretKey(), copy.getServerUrl(), copy.getSessionId()));
    }

    @Test
    public void rateDateIsTheFirstAskUntilSet() throws Exception {
        LocalContext lContext = LocalContext.getInstance(context());
        Date first = lContext.getRateDate();
        // The first call gives a date within a minute of now.
        assertTrue(System.currentTimeMillis() - first.getTime() < 60_000);
        // After a 5 ms pause, the same date must come back, which shows it was stored rather than
        // read from the clock again.
        Thread.sleep(5);
        assertEquals(first, lContext.getRateDate());
    }
}
