/*
 * Robolectric tests that drive the complaint form as a user would. Each test opens
 * AddComplaintActivity either fresh or by tapping a row in ComplaintsActivity, and fills it
 * through the real widgets. It then checks what landed under complaint/log/b1/g1, in the local
 * upload queue, in files and in toasts. The helpers at the top wrap the gestures: picking a
 * suggestion, playing the camera, holding the record button and confirming dialogs. The sample
 * data holds three open complaints whose keys match k1, k2 or k3, and newKey and the size checks
 * rely on that.
 */
package versionx.complaintEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import versionx.complaintEntry.Activity.AddComplaintActivity;
import versionx.complaintEntry.Activity.ComplaintsActivity;
import versionx.complaintEntry.Camera.CameraActivity;
import versionx.complaintEntry.Firebase.PersistentDatabase;
import versionx.complaintEntry.GetterSetter.ImagePath;
import versionx.complaintEntry.GetterSetter.RefTable;
import versionx.complaintEntry.OfflineDataBase.FirebaseImagePath;
import versionx.complaintEntry.Utils.CommonMethods;

public class AddComplaintTest extends AppTest {
    /**
     * Tests append "/" plus a record key and a field name to this to read single saved values.
     */
    private static final String OPEN = "complaint/log/b1/g1/open";

    /** Starts the form as the list would, and waits for the topics parsed off the main thread. */
    private AddComplaintActivity open(Intent intent) throws Exception {
        staffLoggedIn();
        // Both switches are turned on so the photo strip and the voice recorder appear; the first
        // test checks that both views are visible.
        sp.edit().putBoolean("comp_img", true).putBoolean("comp_audio", true).commit();
        AddComplaintActivity a = start(AddComplaintActivity.class, intent);
        // Polls up to 200 times, 10 ms apart, idling the main looper each time, until the topic
        // box's adapter has entries. That is about two seconds at most. After that the activity is
        // returned anyway, and a later pick fails with "is not offered".
        for (int i = 0; i < 200 && field(a, R.id.et_Complaint_Cat).getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        return a;
    }

    /** Taps the list row showing this topic and returns the form it opens. */
    private AddComplaintActivity fromList(String topic) throws Exception {
        staffLoggedIn();
        ComplaintsActivity list = start(ComplaintsActivity.class, null);
        RecyclerView rows = list.findViewById(R.id.rv_Complaint_History);
        // Rows are reached through their view holders, so only rows the RecyclerView has already
        // bound can be matched.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.tv_Complaint_History_Description)).getText().toString().equals(topic)) {
                row.performClick();
                // The click starts the form; the captured intent is handed to open, so the form is
                // built exactly as the list asked.
                return open(nextStarted(list));
            }
        }
        // Reached when no row's description equals topic exactly, including when the list is
        // empty.
        throw new AssertionError("no row " + topic);
    }

    private static ExtendedEditText field(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String text(Activity a, int id) {
        return field(a, id).getText().toString();
    }

    /** Types the start of an entry, then taps the suggestion whose label starts with it. */
    private static void pick(ExtendedEditText box, String typed) {
        box.setText(typed);
        ListAdapter entries = box.getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // The label is read from the row view the adapter builds, so matching uses the same
            // text a user sees.
            TextView row = (TextView) entries.getView(i, null, new FrameLayout(box.getContext()));
            // The first entry whose label starts with the typed text wins: typing "Meera" matches
            // "Meera Iyer", which the first test then finds saved as the source name.
            if (row.getText().toString().startsWith(typed)) {
                // performCompletion only uses the list selection while the dropdown is showing, so
                // the dropdown is shown and idled first.
                box.showDropDown();
                idle();
                box.setListSelection(i);
                box.performCompletion();
                idle();
                return;
            }
        }
        // Fails when no entry starts with the typed text, for example when the topics never loaded
        // during open.
        fail(typed + " is not offered");
    }

    private static void yes(android.app.AlertDialog dialog) {
        // Clicks the positive button of a framework AlertDialog, then idles so the work its
        // handler posts has run before the next assertion.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static int images(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.rv_complaint_images)).getAdapter().getItemCount();
    }

    /** Taps add-photo and plays the camera: it hands back a bitmap; returns the photo's path. */
    private String photo(AddComplaintActivity a, boolean vanishes) {
        // The add-photo button starts CameraActivity with an intent carrying "path".
        a.findViewById(R.id.btn_complaint_add_photo).performClick();
        Intent intent = nextStarted(a);
        // That intent is replayed into a real CameraActivity. Its own capture request is answered
        // with a 40x30 bitmap in the "data" extra, which is the shape onActivityResult reads
        // before writing the JPEG and broadcasting.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        Intent capture = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(camera).receiveResult(nextStarted(camera), Activity.RESULT_OK, capture);
        String path = intent.getStringExtra("path");
        // The file is deleted after CameraActivity wrote it but before idle() lets the form handle
        // the broadcast; aPhotoWhoseFileIsGoneIsNotAdded depends on this order.
        if (vanishes) {
            new File(path).delete();
        }
        idle();
        return path;
    }

    /** Holds the record button for ms milliseconds; returns the voice note files left. */
    private File[] record(AddComplaintActivity a, long ms) {
        View button = a.findViewById(R.id.record_button);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The main looper's clock is advanced by ms between down and up, so the recorder sees a
        // press of that length without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        // Counts only .3gpp files directly in the app's files directory; listFiles gives null if
        // that directory cannot be listed.
        return a.getFilesDir().listFiles((dir, name) -> name.endsWith(".3gpp"));
    }

    private static void submit(Activity a) {
        a.findViewById(R.id.btn_Complaint_Submit).performClick();
        idle();
    }

    private void offline() {
        // Clearing the active network makes the app see no connection. The first test and the
        // queued-image test call this before the form submits or opens.
        shadowOf((ConnectivityManager) app.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static CheckBox label(Activity a, String name) {
        RecyclerView labels = a.findViewById(R.id.rv_complaint_label);
        for (int i = 0; i < labels.getAdapter().getItemCount(); i++) {
            CheckBox label = labels.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.cb_complaint_label);
            // Matches the checkbox text exactly, so "Critical" does not match a label that only
            // starts with it.
            if (label.getText().toString().equals(name)) return label;
        }
        throw new AssertionError("no label " + name);
    }

    /** A photo file as the camera leaves it. */
    private File jpeg(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Same size, format and quality that the camera helper's bitmap gets written with.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The key of the one complaint the sample data did not have. */
    private static String newKey() {
        // Returns the first key under OPEN other than k1, k2 and k3. With one new record saved
        // that is its key; if nothing was added it returns null, and the following reads fail.
        for (Object key : ((Map<?, ?>) secondary(OPEN)).keySet()) {
            if (!key.toString().matches("k[123]")) return key.toString();
        }
        return null;
    }

    @Test
    public void savesANewComplaintWithItsPickedSourceTopicLabelPhotoAndVoiceNote() throws Exception {
        AddComplaintActivity a = open(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_comp_img).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cv_comp_aud).getVisibility());
        pick(field(a, R.id.et_Complaint_Staff), "Meera");
        pick(field(a, R.id.et_Complaint_Cat), "Water");
        // Spaces around the text are typed on purpose; the saved rmks is expected to be trimmed.
        field(a, R.id.et_Complaints_Description).setText(" Tap dripping ");
        label(a, "Critical").performClick();
        photo(a, false);
        record(a, 3000);
        // The network goes away before submit, so the photo and note are later found in the local
        // queue.
        offline();
        submit(a);
        yes(ShadowAlertDialog.getLatestAlertDialog());

        String key = newKey();
        Map<?, ?> saved = (Map<?, ?>) secondary(OPEN + "/" + key);
        assertEquals("Tap dripping", saved.get("rmks"));
        assertEquals("c1", saved.get("catId"));
        assertEquals("Water leak", ((Map<?, ?>) ((Map<?, ?>) saved.get("tpc")).get("t1")).get("nm"));
        Map<?, ?> src = (Map<?, ?>) saved.get("src");
        assertEquals("r1", src.get("id"));
        assertEquals("Meera Iyer", src.get("nm"));
        assertEquals("resident", src.get("val"));
        assertEquals("A-101", src.get("aptNo"));
        // Labels are saved as a map from label key to name, holding only the checked label.
        assertEquals(Map.of("CRIT", "Critical"), saved.get("lbl"));
        assertEquals(Map.of("n1", true, "n2", true), saved.get("ntfy"));
        assertEquals("O", saved.get("st"));
        assertEquals("s1", ((Map<?, ?>) saved.get("p")).get("id"));
        assertTrue(saved.get("dt") instanceof Long);
        // The status is also written under the current month's bucket, whose name comes from
        // CommonMethods.getOnlyMonth.
        assertEquals("O", secondary("complaint/log/b1/g1/" + CommonMethods.getOnlyMonth(System.currentTimeMillis()) + "/" + key + "/st"));

        FirebaseImagePath queue = new FirebaseImagePath(app).open();
        // With the network cleared, the photo sits as one queued row for the new key, and the
        // voice note's file is still on disk.
        assertEquals(1, queue.getAllImage(key).size());
        assertTrue(new File(queue.getAudioByHisKey(key).getFile_path()).exists());
        queue.close();
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusesAnEmptySourceOrTopic() throws Exception {
        AddComplaintActivity a = open(null);
        // The first submit checks only the source error. After a source is typed that error
        // clears, and the topic box reports instead.
        submit(a);
        assertEquals("Can't be empty", field(a, R.id.et_Complaint_Staff).getError().toString());
        field(a, R.id.et_Complaint_Staff).setText("Walk-in guest");
        submit(a);
        assertNull(field(a, R.id.et_Complaint_Staff).getError());
        assertEquals("Can't be empty", field(a, R.id.et_Complaint_Cat).getError().toString());
        // No confirmation dialog opened and the three sample records are unchanged in number, so
        // nothing was saved.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, ((Map<?, ?>) secondary(OPEN)).size());
    }

    @Test
    public void typedSourceAndTopicWithoutAPickAreStoredByNameUnderOther() throws Exception {
        AddComplaintActivity a = open(null);
        field(a, R.id.et_Complaint_Staff).setText("Walk-in guest");
        // The trailing space is expected to be trimmed from the saved topic name.
        field(a, R.id.et_Complaint_Cat).setText("Lift noise ");
        submit(a);
        yes(ShadowAlertDialog.getLatestAlertDialog());

        Map<?, ?> saved = (Map<?, ?>) secondary(OPEN + "/" + newKey());
        // A source typed without a pick is stored with only its name, with no id, val or aptNo.
        assertEquals(Map.of("nm", "Walk-in guest"), saved.get("src"));
        // A free-typed topic is stored under the fixed key "othr", both as catId and as the key
        // inside tpc.
        assertEquals("othr", saved.get("catId"));
        assertEquals("Lift noise", ((Map<?, ?>) ((Map<?, ?>) saved.get("tpc")).get("othr")).get("nm"));
    }

    @Test
    public void editsAComplaintOpenedFromTheList() throws Exception {
        // Gives k1 an audio URL before the list loads, so the opened form builds a player for it.
        PersistentDatabase.getSecondaryDatabase().getReference(OPEN + "/k1/audio").setValue("https://storage.example/b1/g1/complaint/k1/a.3gpp");
        AddComplaintActivity a = fromList("Water leak");
        assertEquals("Meera Iyer", text(a, R.id.et_Complaint_Staff));
        assertEquals("Water leak", text(a, R.id.et_Complaint_Cat));
        assertEquals("Kitchen tap", text(a, R.id.et_Complaints_Description));
        assertTrue(label(a, "Critical").isChecked());
        assertFalse(label(a, "Angry").isChecked());
        assertNotNull(a.findViewById(R.id.ll_media_player).findViewById(R.id.play));

        field(a, R.id.et_Complaints_Description).setText("Kitchen tap, again");
        submit(a);
        yes(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Kitchen tap, again", secondary(OPEN + "/k1/rmks"));
        // Editing adds an mDt timestamp alongside the original dt.
        assertTrue(secondary(OPEN + "/k1/mDt") instanceof Long);
        // Still three records, so the edit updated k1 in place rather than adding a new one.
        assertEquals(3, ((Map<?, ?>) secondary(OPEN)).size());
        assertTrue(a.isFinishing());
    }

    @Test
    public void closedComplaintHasNoSubmitAndANewOneNoStatusAction() throws Exception {
        // Marking k1 with status "C" before opening it makes the form hide submit.
        PersistentDatabase.getSecondaryDatabase().getReference(OPEN + "/k1/st").setValue("C");
        AddComplaintActivity a = fromList("Water leak");
        assertEquals(View.GONE, a.findViewById(R.id.btn_Complaint_Submit).getVisibility());
        a = open(null);
        // A fresh form has no record to change, so the status item stays hidden.
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.action_status).isVisible());
    }

    private static Dialog statusDialog(AddComplaintActivity a) {
        // Asserts the item is visible first, so a hidden status action fails here rather than
        // silently clicking nothing.
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_status).isVisible());
        shadowOf(a).clickMenuItem(R.id.action_status);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void changesTheStatusWithAQuickCommentAndPlannedDate() throws Exception {
        AddComplaintActivity a = fromList("Water leak");
        Dialog dialog = statusDialog(a);
        Spinner status = dialog.findViewById(R.id.status_list);
        // Selects by the shown label; if two entries read "Fixing", the last one stays selected.
        for (int i = 0; i < status.getCount(); i++) {
            if (status.getItemAtPosition(i).toString().equals("Fixing")) status.setSelection(i);
        }
        idle();
        // Choosing "Fixing" reveals the planned date and time row.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_Dt).getVisibility());
        dialog.findViewById(R.id.et_Dt).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2031, 4, 20);
        yes((android.app.AlertDialog) ShadowDialog.getLatestDialog());
        dialog.findViewById(R.id.et_Tm).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(16, 45);
        yes((android.app.AlertDialog) ShadowDialog.getLatestDialog());
        pick((ExtendedEditText) dialog.findViewById(R.id.et_comment), "Technician sent");
        dialog.findViewById(R.id.btn_Save).performClick();
        idle();

        // The shown status "Fixing" is saved as the code "W", while the comment keeps the label.
        assertEquals("W", secondary(OPEN + "/k1/st"));
        Calendar planned = Calendar.getInstance();
        planned.set(2031, 4, 20, 16, 45, 0);
        // Compared in whole seconds: Calendar.set leaves the current milliseconds in planned, so
        // an exact match could fail.
        assertEquals(planned.getTimeInMillis() / 1000, (Long) secondary(OPEN + "/k1/pDt") / 1000);
        Map<?, ?> comments = (Map<?, ?>) secondary("complaint/cmt/b1/g1/k1");
        // The comment sits under a generated key, so the first value is taken; this test adds only
        // one.
        Map<?, ?> comment = (Map<?, ?>) comments.values().iterator().next();
        assertEquals("Fixing", comment.get("st"));
        assertEquals("Technician sent", comment.get("cmt"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void savingThePlaceholderStatusIsRefused() throws Exception {
        AddComplaintActivity a = fromList("Water leak");
        // Saving without choosing leaves the placeholder entry selected.
        statusDialog(a).findViewById(R.id.btn_Save).performClick();
        idle();
        assertEquals("please select status", ShadowToast.getTextOfLatestToast());
        // Status stays "O" and no comment node exists, so a refused save writes nothing.
        assertEquals("O", secondary(OPEN + "/k1/st"));
        assertNull(secondary("complaint/cmt"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void aTakenPhotoJoinsTheStrip() throws Exception {
        AddComplaintActivity a = open(null);
        String path = photo(a, false);
        assertEquals(1, images(a));
        // A non-empty file shows that CameraActivity wrote the JPEG to the path the form asked
        // for.
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void aPhotoWhoseFileIsGoneIsNotAdded() throws Exception {
        AddComplaintActivity a = open(null);
        photo(a, true);
        // The form reports the missing file with a toast and leaves the strip empty.
        assertEquals("Something went wrong! try again", ShadowToast.getTextOfLatestToast());
        assertEquals(0, images(a));
    }

    @Test
    public void aVoiceNoteOfTwoSecondsGetsAPlayerWhoseDeleteAsksFirst() throws Exception {
        AddComplaintActivity a = open(null);
        // A 2.5 s press is long enough to keep one note.
        File[] notes = record(a, 2500);
        assertEquals(1, notes.length);
        ViewGroup player = a.findViewById(R.id.ll_media_player);
        assertNotNull(player.findViewById(R.id.play));
        player.findViewById(R.id.aud_delete).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Exact text including the space before "?"; the image delete dialog uses "Are you sure?"
        // without it.
        assertEquals("Are you sure ?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming removes the player views and the recorded file.
        assertEquals(0, player.getChildCount());
        assertFalse(notes[0].exists());
    }

    @Test
    public void deletingAStoredVoiceNoteClearsItsPlayer() throws Exception {
        PersistentDatabase.getSecondaryDatabase().getReference(OPEN + "/k1/audio").setValue("https://storage.example/b1/g1/complaint/k1/a.3gpp");
        AddComplaintActivity a = fromList("Water leak");
        ViewGroup player = a.findViewById(R.id.ll_media_player);
        // For a stored note there is no local file to check, only the player.
        player.findViewById(R.id.aud_delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, player.getChildCount());
    }

    @Test
    public void shortVoiceNotesAreDeletedAndLongOnesCut() throws Exception {
        AddComplaintActivity a = open(null);
        // Observed thresholds: 2.5 s keeps a note, while 1.5 s and 0.5 s leave none; only the 0.5
        // s press shows a toast.
        assertEquals(0, record(a, 1500).length);
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.ll_media_player)).getChildCount());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, record(a, 500).length);
        assertEquals("OnLessThanSecond", ShadowToast.getTextOfLatestToast());
        // Reads the private mediaRecorder by reflection; it must be null after the too-short
        // press. Renaming that field breaks this test.
        Field recorder = AddComplaintActivity.class.getDeclaredField("mediaRecorder");
        recorder.setAccessible(true);
        assertNull(recorder.get(a));
        // A 12 s press also ends with no file left and no player.
        assertEquals(0, record(a, 12000).length);
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.ll_media_player)).getChildCount());
    }

    /** Taps the first image, then delete in the zoomed view, then Yes. */
    private static void deleteFirstImage(Activity a) {
        RecyclerView strip = a.findViewById(R.id.rv_complaint_images);
        // Tapping the image opens a zoomed dialog that holds the delete button.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.in_image).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteImg).performClick();
        idle();
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(confirm).getMessage().toString());
        yes(confirm);
    }

    @Test
    public void deletesAQueuedLocalImageWithItsFileAndRows() throws Exception {
        // Builds a queue row by hand. createEntry returns its row id, which createEntryRef uses to
        // link the database path the URL would go to, with month_ref false.
        File file = jpeg("q1.jpg");
        ImagePath queued = new ImagePath();
        queued.setHisKey("k1");
        queued.setKey("q1");
        queued.setStoragePath("b1/g1/complaint/k1/");
        queued.setLocalPath(file.getPath());
        FirebaseImagePath queue = new FirebaseImagePath(app).open();
        long row = queue.createEntry(queued);
        queue.createEntryRef(List.of(new RefTable(OPEN + "/k1/img/q1/", false)), row);
        queue.close();
        // Offline before the form opens, so the queued image is not uploaded in the meantime.
        offline();

        AddComplaintActivity a = fromList("Water leak");
        assertEquals(1, images(a));
        deleteFirstImage(a);
        assertEquals(0, images(a));
        // The delete removes the file, its queue row looked up by file path, and its ref rows
        // keyed by the row id as a string.
        assertFalse(file.exists());
        queue.open();
        assertEquals(0, queue.getRowDataByFilePath(file.getPath()).size());
        assertEquals(0, queue.getDataRef(row + "").size());
        queue.close();
    }

    @Test
    public void deletesAStoredImageWithItsRecordEntryAndStoredFile() throws Exception {
        StorageReference stored = FirebaseStorage.getInstance().getReference("b1/g1/complaint/k1/i1.jpg");
        // getDownloadUrl().getResult() is read right after putFile, so this relies on the storage
        // used in tests finishing both at once.
        stored.putFile(Uri.fromFile(jpeg("i1.jpg")));
        PersistentDatabase.getSecondaryDatabase().getReference(OPEN + "/k1/img/i1").setValue(stored.getDownloadUrl().getResult().toString());
        AddComplaintActivity a = fromList("Water leak");
        assertEquals(1, images(a));
        deleteFirstImage(a);
        assertEquals(0, images(a));
        // The whole img node is gone, since i1 was its only child.
        assertNull(secondary(OPEN + "/k1/img"));
        // The download URL can no longer be fetched, showing the stored file itself was deleted.
        assertFalse(stored.getDownloadUrl().isSuccessful());
    }

    @Test
    public void fillsTheFormFromANotificationAndLeavesItBlankForAnUnknownId() throws Exception {
        // Opened as from a notification with id k1: the form loads that record by key instead of
        // getting it from the list.
        AddComplaintActivity a = open(new Intent().putExtra("notification", true).putExtra("id", "k1"));
        assertEquals("Meera Iyer", text(a, R.id.et_Complaint_Staff));
        assertEquals("Water leak", text(a, R.id.et_Complaint_Cat));
        assertEquals("Kitchen tap", text(a, R.id.et_Complaints_Description));
        submit(a);
        yes(ShadowAlertDialog.getLatestAlertDialog());
        // Resubmitting keeps the loaded source's id and val, not just its name.
        assertEquals("r1", secondary(OPEN + "/k1/src/id"));
        assertEquals("resident", secondary(OPEN + "/k1/src/val"));
        // For an id with no record, the fields stay empty rather than failing.
        a = open(new Intent().putExtra("notification", true).putExtra("id", "k9"));
        assertEquals("", text(a, R.id.et_Complaint_Staff));
        assertEquals("", text(a, R.id.et_Complaint_Cat));
    }
}
