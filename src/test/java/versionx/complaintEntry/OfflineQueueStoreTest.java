/*
 * Tests FirebaseImagePath, the local store of files waiting for upload. It keeps image rows keyed
 * by complaint and key, plus the database refs linked to each row by row id. It holds one audio
 * row per complaint with its refs, and custom images that are upserted. Removing an image row's
 * storage entry leaves its refs in place until deleteDatabasePath is called separately.
 */
package versionx.complaintEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import versionx.complaintEntry.GetterSetter.Audio;
import versionx.complaintEntry.GetterSetter.ImagePath;
import versionx.complaintEntry.GetterSetter.RefTable;
import versionx.complaintEntry.OfflineDataBase.FirebaseImagePath;

public class OfflineQueueStoreTest extends AppTest {
    private FirebaseImagePath store;

    @Before
    public void openStore() {
        // open() returns the store ready for use, and it is reopened before each test on that
        // test's application.
        store = new FirebaseImagePath(app).open();
    }

    private static ImagePath image(String complaint, String key, String file) {
        ImagePath image = new ImagePath();
        image.setHisKey(complaint);
        image.setKey(key);
        image.setLocalPath(file);
        // Each image's upload path is built from the complaint key under business b1 and group g1.
        image.setStoragePath("b1/g1/complaint/" + complaint + "/");
        return image;
    }

    private static Audio audio(String complaint, String file, String... refs) {
        Audio audio = new Audio();
        audio.setHis_key(complaint);
        audio.setFile_path(file);
        audio.setStorage_path("b1/g1/complaint/" + complaint + "/a");
        audio.setDatabase_ref(Arrays.asList(refs));
        return audio;
    }

    @Test
    public void imageRowsAndTheirRefs() {
        // Row ids come back positive and increasing in insert order.
        long first = store.createEntry(image("k1", "i1", "/f/1.jpg"));
        long second = store.createEntry(image("k1", "i2", "/f/2.jpg"));
        assertTrue(first > 0 && second > first);
        // Reusing a local file path already stored, even for another complaint, returns 0 and adds
        // no row.
        assertEquals(0, store.createEntry(image("k2", "i9", "/f/1.jpg")));
        // Both refs attach to the first row's id. Only the second is flagged as a month ref.
        store.createEntryRef(Arrays.asList(new RefTable("open/k1/img/i1/", false), new RefTable("m/k1/img/i1/", true)), first);

        assertTrue(store.checkPathExists("/f/2.jpg"));
        assertEquals(String.valueOf(second), store.getRowDataByFilePath("/f/2.jpg").get(0).getRowId());
        ImagePath row = store.getRowData("k1").get(0);
        assertEquals(String.valueOf(first), row.getRowId());
        assertEquals("/f/1.jpg", row.getLocalPath());
        assertEquals("i1", row.getKey());
        List<ImagePath> all = store.getAllImage("k1");
        assertEquals(2, all.size());
        assertEquals("i2", all.get(1).getKey());
        // getAllImage returns rows in insert order and puts the local file path in val.
        assertEquals("/f/2.jpg", all.get(1).getVal());
        assertTrue(store.getAllImage("k2").isEmpty());
        List<RefTable> refs = store.getDataRef(String.valueOf(first));
        assertEquals("open/k1/img/i1/", refs.get(0).getDatabase_ref());
        assertFalse(refs.get(0).isMonth_ref());
        assertTrue(refs.get(1).isMonth_ref());
        assertTrue(store.getDataRef(String.valueOf(second)).isEmpty());

        // deleteStoragePath removes the row from path lookups, but its two refs survive until
        // deleteDatabasePath runs. After that, k1 lists only one image.
        store.deleteStoragePath(first);
        assertFalse(store.checkPathExists("/f/1.jpg"));
        assertTrue(store.getRowDataByFilePath("/f/1.jpg").isEmpty());
        assertEquals(2, store.getDataRef(String.valueOf(first)).size());
        store.deleteDatabasePath(first);
        assertTrue(store.getDataRef(String.valueOf(first)).isEmpty());
        assertEquals(1, store.getAllImage("k1").size());
    }

    @Test
    public void oneAudioRowPerComplaintWithItsRefs() {
        store.insertAudio(audio("k1", "/f/a.3gpp", "open/k1/audio", "m/k1/audio"));
        // A second insert for k1 replaces its file path, yet k1's refs stay the two from the first
        // insert. This shows the store keeps one audio row per complaint.
        store.insertAudio(audio("k1", "/f/b.3gpp", "x/k1/audio"));
        store.insertAudio(audio("k2", "/f/c.3gpp", "open/k2/audio"));

        Audio k1 = store.getAudioByHisKey("k1");
        assertEquals("/f/b.3gpp", k1.getFile_path());
        assertEquals(Arrays.asList("open/k1/audio", "m/k1/audio"), store.getAudioRefById(k1.get_id()));
        Audio last = store.getLastAudio();
        assertEquals("k2", last.getHis_key());
        assertEquals("b1/g1/complaint/k2/a", last.getStorage_path());
        // An unknown complaint yields an Audio with id 0 rather than null.
        assertEquals(0, store.getAudioByHisKey("k3").get_id());

        store.deleteAudio(last.get_id());
        store.deleteAudio(k1.get_id());
        // With both rows deleted, getLastAudio gives id 0, and k1's refs are gone with its row.
        assertEquals(0, store.getLastAudio().get_id());
        assertTrue(store.getAudioRefById(k1.get_id()).isEmpty());
    }

    @Test
    public void customImagesAreUpsertedByComplaintAndKey() {
        ImagePath custom = image("k1", "i1", "/f/old.jpg");
        custom.setMonth("1764547200000");
        custom.setDatabasePath(Arrays.asList(new RefTable("open/k1/img/i1/", false)));
        store.createCustomImageEntry(custom);
        custom.setLocalPath("/f/new.jpg");
        // Saving again with the same complaint and key updates the row in place. The old path
        // disappears and the store holds one row.
        store.createCustomImageEntry(custom);

        assertFalse(store.checkPathExists("/f/old.jpg"));
        assertEquals("/f/new.jpg", store.getCustomImagePath("i1", "k1"));
        // Custom images are not returned by getAllImage but are reached through getCustomImagePath
        // and getData.
        assertTrue(store.getAllImage("k1").isEmpty());
        ImagePath row = store.getData().get(0);
        assertEquals("1764547200000", row.getMonth());
        // The upsert does not duplicate refs; the row still has exactly one.
        assertEquals(1, store.getDataRef(row.getRowId()).size());
        assertEquals(1, store.getAllData().size());
    }
}
