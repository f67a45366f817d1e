/*
 * Fills the offline upload queue kept by FirebaseImagePath, runs the upload, and checks the
 * secondary database, the storage folder and the queue. The upload is run either by starting
 * ComplaintsActivity or by calling CommonMethods.uploadImages and uploadAudio. A successful upload
 * writes the file's URL at every queued reference, copies the file under the storage root, deletes
 * the local file and empties the queue. A row whose local file is missing is dropped without any
 * write. An image whose open-complaint reference does not exist has its URL parked under
 * temp/noRefExists.
 */
package versionx.complaintEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import versionx.complaintEntry.Activity.ComplaintsActivity;
import versionx.complaintEntry.GetterSetter.Audio;
import versionx.complaintEntry.GetterSetter.ImagePath;
import versionx.complaintEntry.GetterSetter.RefTable;
import versionx.complaintEntry.OfflineDataBase.FirebaseImagePath;
import versionx.complaintEntry.Utils.CommonMethods;

public class UploadQueueTest extends AppTest {
    private static final String LOG = "complaint/log/b1/g1/";
    /**
     * The month segment of the log paths, taken once from a fixed instant so the queued references
     * and the later lookups use the same value.
     */
    private static final long MONTH = CommonMethods.getOnlyMonth(1765951200000L);

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void useTempStorage() {
        // Each test's storage root is its own temporary folder, so uploaded files are looked for
        // under storage.getRoot() and vanish after the test.
        System.setProperty("storage.root", storage.getRoot().getPath());
    }

    @After
    public void restoreStorage() {
        // Cleared so the property does not outlast this test.
        System.clearProperty("storage.root");
    }

    private File localFile(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // Creates an empty file; an existing file is left as it is.
        file.createNewFile();
        return file;
    }

    /** Queues an image as AddComplaintActivity.saveDataToSQLiteDatabase does. */
    private void queueImage(String complaint, File file) {
        ImagePath image = new ImagePath();
        image.setStoragePath("b1/g1/complaint/" + complaint + "/");
        image.setHisKey(complaint);
        image.setKey("i1");
        image.setLocalPath(file.getPath());
        FirebaseImagePath queue = new FirebaseImagePath(app).open();
        long row = queue.createEntry(image);
        // The image goes to two references, the open complaint and the month log, both ending in
        // the image key with a trailing slash.
        queue.createEntryRef(Arrays.asList(new RefTable(LOG + "open/" + complaint + "/img/i1/", false),
                new RefTable(LOG + MONTH + "/" + complaint + "/img/i1/", true)), row);
        queue.close();
    }

    private void queueAudio(String complaint, File file) {
        Audio audio = new Audio();
        audio.setHis_key(complaint);
        audio.setFile_path(file.getPath());
        audio.setStorage_path("b1/g1/complaint/" + complaint + "/" + file.getName());
        audio.setDatabase_ref(Arrays.asList(LOG + MONTH + "/" + complaint + "/audio", LOG + "open/" + complaint + "/audio"));
        FirebaseImagePath queue = new FirebaseImagePath(app).open();
        queue.insertAudio(audio);
        queue.close();
    }

    private boolean queueEmpty() {
        FirebaseImagePath queue = new FirebaseImagePath(app).open();
        // The queue counts as empty when no image rows remain and getLastAudio gives id 0, which
        // these tests take to mean no audio row.
        boolean empty = queue.getAllData().isEmpty() && queue.getLastAudio().get_id() == 0;
        queue.close();
        return empty;
    }

    @Test
    public void theListScreenUploadsQueuedImagesAndAudio() throws Exception {
        File image = localFile("photo.jpg");
        File audio = localFile("note.3gpp");
        queueImage("k1", image);
        queueAudio("k1", audio);
        staffLoggedIn();
        start(ComplaintsActivity.class, null);

        String imageUrl = (String) secondary(LOG + "open/k1/img/i1");
        // The two URLs are named differently: the image is stored as its key plus .jpg (i1.jpg),
        // the audio under its own file name (note.3gpp), both after the path b1/g1/complaint/k1/.
        assertEquals("https://storage.example/b1/g1/complaint/k1/i1.jpg", imageUrl);
        assertEquals(imageUrl, secondary(LOG + MONTH + "/k1/img/i1"));
        String audioUrl = (String) secondary(LOG + "open/k1/audio");
        assertEquals("https://storage.example/b1/g1/complaint/k1/note.3gpp", audioUrl);
        assertEquals(audioUrl, secondary(LOG + MONTH + "/k1/audio"));
        assertTrue(new File(storage.getRoot(), "b1/g1/complaint/k1/i1.jpg").isFile());
        assertTrue(new File(storage.getRoot(), "b1/g1/complaint/k1/note.3gpp").isFile());
        assertTrue(queueEmpty());
        assertFalse(image.exists());
        assertFalse(audio.exists());
    }

    @Test
    public void dropsRowsWhoseFileIsGone() throws Exception {
        registered();
        queueImage("k1", new File(app.getFilesDir(), "gone.jpg"));
        queueAudio("k1", new File(app.getFilesDir(), "gone.3gpp"));
        CommonMethods.uploadImages(app);
        CommonMethods.uploadAudio(app);
        idle();

        assertTrue(queueEmpty());
        assertNull(secondary(LOG + "open/k1/img"));
        assertNull(secondary(LOG + "open/k1/audio"));
        // An empty storage root shows that no file was uploaded for the missing files.
        assertEquals(0, storage.getRoot().list().length);
    }

    @Test
    public void parksTheUrlWhenTheComplaintIsMissing() throws Exception {
        registered();
        File image = localFile("photo.jpg");
        queueImage("k9", image);
        CommonMethods.uploadImages(app);
        idle();

        // Parked entries sit under a generated key, so the test takes the only value rather than
        // reading a known path.
        Map<?, ?> parked = (Map<?, ?>) secondary("temp/noRefExists/b1/g1");
        assertEquals(1, parked.size());
        Map<?, ?> entry = (Map<?, ?>) parked.values().iterator().next();
        String url = "https://storage.example/b1/g1/complaint/k9/i1.jpg";
        assertEquals(url, entry.get("url"));
        assertEquals(LOG + "open/k9/img/i1/", entry.get("ref"));
        assertTrue(entry.get("dt") instanceof Long);
        // The month reference for k9 still receives the URL, while open/k9 stays absent.
        assertEquals(url, secondary(LOG + MONTH + "/k9/img/i1"));
        assertNull(secondary(LOG + "open/k9"));
        assertTrue(queueEmpty());
        assertFalse(image.exists());
    }
}
