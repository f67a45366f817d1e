/*
 * Drives ComplaintsActivity end to end. Tests log staff s1 in, start the screen, and force a
 * layout of its RecyclerView so rows are bound and can be read by adapter position. Each test then
 * changes database nodes: the group's open complaint log in the secondary database, or the
 * business, admin and device nodes in the primary one. After that it checks row text, colours,
 * visibility, stored preferences and the next activity started. A write must be followed by
 * layOut() or idle() before checking, because listener callbacks and rebinding run as queued
 * main-thread work.
 */
package versionx.complaintEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import versionx.complaintEntry.Activity.ComplaintsActivity;
import versionx.complaintEntry.Activity.StaffLogInActivity;
import versionx.complaintEntry.Activity.VerificationActivity;
import versionx.complaintEntry.Firebase.PersistentDatabase;

public class ComplaintsTest extends AppTest {
    /**
     * The device's own node under business b1 in the primary database, keyed by the sample Android
     * id. The screen reads remote commands from it and writes its status back.
     */
    private static final String DEVICE = "device/b1/complaintEntry/" + SampleServers.ANDROID_ID;
    private ComplaintsActivity activity;
    private RecyclerView list;

    private void open() {
        staffLoggedIn();
        activity = start(ComplaintsActivity.class, null);
        list = activity.findViewById(R.id.rv_Complaint_History);
        layOut();
    }

    /**
     * Without an explicit measure and layout at a fixed 480 by 2000 pixel size, no view holders
     * are bound and row() has nothing to find. It idles first so pending data changes reach the
     * adapter.
     */
    private void layOut() {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that has not been laid out, so
     * callers need layOut() after any change.
     */
    private View row(int position, int view) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(view);
    }

    private String rowText(int position, int view) {
        return ((TextView) row(position, view)).getText().toString();
    }

    private String text(int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    @Test
    public void listsTheStaffsOpenComplaintsNewestFirst() {
        open();
        assertEquals("Complaints - Asha Nair", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Sunrise Residency", text(R.id.nav_header_businessName));
        assertEquals("Tower A", text(R.id.nav__header_groupName));
        assertEquals("Ver 1.3.5", text(R.id.tv_ver_Dtl));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Lift noise", rowText(0, R.id.tv_Complaint_History_Description));
        assertEquals("Guest One", rowText(0, R.id.tv_Complaint_Source));
        assertTrue(rowText(0, R.id.tv_Complaint_status).startsWith("Fixing - "));
        assertEquals("Water leak", rowText(1, R.id.tv_Complaint_History_Description));
        assertEquals("Meera Iyer", rowText(1, R.id.tv_Complaint_Source));
        assertEquals(View.VISIBLE, row(1, R.id.img_Angry).getVisibility());
        // Both sample complaints are past their 15-minute action window.
        assertEquals(red(), ((TextView) row(1, R.id.tv_Complaint_History_Description)).getCurrentTextColor());
        // Opening the screen stamps the device node's dt with a numeric time.
        assertTrue(primary(DEVICE + "/dt") instanceof Long);
        // The screen saves which complaint features and which complaint sources are enabled as
        // preference flags.
        assertTrue(sp.getBoolean("comp_audio", false) && sp.getBoolean("comp_img", false));
        assertTrue(sp.getBoolean("is_src_staff", false) && sp.getBoolean("is_src_room", false)
                && sp.getBoolean("is_src_resident", false));
    }

    private int red() {
        return ContextCompat.getColor(app, R.color.light_red_color);
    }

    private static DatabaseReference openLog() {
        return PersistentDatabase.getSecondaryDatabase().getReference("complaint/log/b1/g1/open");
    }

    /**
     * Builds a minimal open-log entry: category, the reporting person's id under p, status "O" and
     * free text in othr. It is dated 10 minutes ago, so it starts inside the 15-minute action
     * window.
     */
    private static Map<String, Object> complaint(String catId, String staff, String text) {
        Map<String, Object> complaint = new HashMap<>();
        complaint.put("catId", catId);
        complaint.put("p", Collections.singletonMap("id", staff));
        complaint.put("dt", System.currentTimeMillis() - 10 * 60000L);
        complaint.put("st", "O");
        complaint.put("othr", text);
        return complaint;
    }

    @Test
    public void followsAddedChangedAndRemovedComplaintsAndTurnsRedWhenTheWindowPasses() {
        open();
        // Two entries are added but the count only goes from 2 to 3. Entry k8, under category c2,
        // is left out of this staff's list.
        openLog().child("k9").setValue(complaint("c1", "s2", "Broken gate"));
        openLog().child("k8").setValue(complaint("c2", "s2", "Not mine"));
        layOut();
        assertEquals(3, list.getAdapter().getItemCount());
        // The new entry lands at row 0 because its timestamp is newer than both sample complaints.
        // It is still black while inside the window.
        assertEquals("Broken gate", rowText(0, R.id.tv_Complaint_History_Description));
        assertEquals(ContextCompat.getColor(app, R.color.black),
                ((TextView) row(0, R.id.tv_Complaint_History_Description)).getCurrentTextColor());
        // Advancing the looper clock 6 minutes takes the entry from 10 to 16 minutes old, past the
        // 15-minute window. A timer the screen scheduled must fire and recolour the row red.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        layOut();
        assertEquals(red(), ((TextView) row(0, R.id.tv_Complaint_History_Description)).getCurrentTextColor());

        // Changing one child of k9 updates that row in place rather than adding a new one.
        openLog().child("k9/othr").setValue("Gate hinge");
        layOut();
        assertEquals("Gate hinge", rowText(0, R.id.tv_Complaint_History_Description));
        // Removing the entry drops the count back to the two sample complaints, and "Lift noise"
        // returns to row 0.
        openLog().child("k9").removeValue();
        layOut();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Lift noise", rowText(0, R.id.tv_Complaint_History_Description));
    }

    @Test
    public void staffWithoutTheOtherCategoryAlsoSeeTheirOwnUncategorisedComplaints() {
        open();
        // Switches the stored staff to s2 and starts a fresh screen, which builds its list from
        // s2's identity.
        sp.edit().putString("stf_key", "s2").putString("stf_nm", "Vijay Kumar").commit();
        openLog().child("k9").setValue(complaint(null, "s2", "Own note"));
        openLog().child("k8").setValue(complaint("c1", "s2", "Plumbing, not mine"));
        activity = start(ComplaintsActivity.class, null);
        list = activity.findViewById(R.id.rv_Complaint_History);
        layOut();
        // For s2 the list holds the uncategorised note s2 wrote plus sample complaint "Power cut".
        // The c1 entry "Plumbing, not mine" is excluded.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Own note", rowText(0, R.id.tv_Complaint_History_Description));
        assertEquals("Power cut", rowText(1, R.id.tv_Complaint_History_Description));
    }

    @Test
    public void readsTheGroupNameUnderGrpWhenTheBusinessHasNoName() {
        // With the business name removed and a group name set under grp/g1, the header shows that
        // group name and also writes it back to GroupNm.
        PersistentDatabase.getPrimaryDatabase().getReference("biz/b1/nm").removeValue();
        PersistentDatabase.getPrimaryDatabase().getReference("biz/b1/grp/g1/nm").setValue("Tower A (north)");
        open();
        assertEquals("Tower A (north)", text(R.id.nav__header_groupName));
        assertEquals("Tower A (north)", sp.getString("GroupNm", null));
    }

    @Test
    public void showsWholeHoursPastADayAndKeepsTheAngryMarkBesideOtherLabels() {
        // Backdates sample complaint k2 by 26 × 3,600,000 ms and gives it an extra VIP label
        // before the screen opens.
        openLog().child("k2/dt").setValue(System.currentTimeMillis() - 26 * 3600000L);
        openLog().child("k2/lbl/VIP").setValue("VIP guest");
        open();
        // Past a day, the elapsed time shows as whole hours, here "26 Hr". The extra label does
        // not hide the angry mark's background.
        assertEquals("Fixing - 26 Hr", rowText(0, R.id.tv_Complaint_status).trim());
        assertNotNull(row(0, R.id.img_Angry).getBackground());
    }

    @Test
    public void refreshesTheNameAndGroupNameOfABusinessWithALogo() {
        // A business that has a logo set in img still gets its header name and group name
        // refreshed from the database.
        PersistentDatabase.getPrimaryDatabase().getReference("biz/b1/nm").setValue("Sunrise Homes");
        PersistentDatabase.getPrimaryDatabase().getReference("biz/b1/img").setValue("file:///logo.png");
        PersistentDatabase.getPrimaryDatabase().getReference("biz/b1/grp/g1/nm").setValue("Tower A (north)");
        open();
        assertEquals("Sunrise Homes", text(R.id.nav_header_businessName));
        assertEquals("Tower A (north)", text(R.id.nav__header_groupName));
    }

    @Test
    public void aClosedListLeavesNoListenersOrTimersBehind() {
        staffLoggedIn();
        // Keeps the ActivityController so the screen can later be paused, stopped and destroyed.
        ActivityController<ComplaintsActivity> screen = Robolectric.buildActivity(ComplaintsActivity.class).setup();
        list = screen.get().findViewById(R.id.rv_Complaint_History);
        openLog().child("k9").setValue(complaint("c1", "s2", "Broken gate"));
        layOut();
        assertEquals(3, list.getAdapter().getItemCount());
        // Every write after destroy must go unanswered. The list stays at 3 rows, the "l" command
        // stays "now" where a live screen clears it, the status false does not log the device out,
        // and no timer remains queued.
        screen.pause().stop().destroy();
        openLog().child("k8").setValue(complaint("c1", "s2", "Broken tap"));
        DatabaseReference device = PersistentDatabase.getPrimaryDatabase().getReference(DEVICE);
        device.child("l").setValue("now");
        device.child("status").setValue(false);
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("now", primary(DEVICE + "/l"));
        assertTrue(sp.getBoolean("IsLoggedIn", false));
        // A next scheduled task time of zero means no delayed main-looper task is left, so the
        // refresh timer was cancelled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void showsTheExpiredBannerAndHidesTheListOnceTheDateHasCome() {
        DatabaseReference admin = PersistentDatabase.getPrimaryDatabase().getReference("admin/app/complaintEntry");
        // A published version of 1.4.0, above the app's 1.3.5, shows the expired banner. The list
        // stays visible until the admin date is in the past.
        admin.child("ver").setValue("1.4.0");
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_app_expired).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        admin.child("dt").setValue(System.currentTimeMillis() - 1000);
        idle();
        assertEquals(View.GONE, list.getVisibility());
        activity.findViewById(R.id.btn_ver_update).performClick();
        assertEquals("market://details?id=versionx.complaintEntry", nextStarted(activity).getData().toString());
        // Once the published version matches the app again, the banner hides and the list returns.
        admin.child("ver").setValue("1.3.5");
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_app_expired).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void obeysTheDevicesRemoteCommandsAndDeregistration() {
        open();
        // The device name shown in the drawer header matches the name written to the device node.
        assertEquals(text(R.id.nav__header_deviceName), primary(DEVICE + "/nm"));
        DatabaseReference device = PersistentDatabase.getPrimaryDatabase().getReference(DEVICE);
        // Command "ver" makes the screen write its own version over the stale "0.9" and clear the
        // command to an empty string.
        device.child("ver").setValue("0.9");
        device.child("l").setValue("ver");
        idle();
        assertEquals("1.3.5", primary(DEVICE + "/ver"));
        assertEquals("", primary(DEVICE + "/l"));
        // Command "now" overwrites dt with the current time, so it grows past the planted value of
        // 1.
        device.child("dt").setValue(1L);
        device.child("l").setValue("now");
        idle();
        assertTrue((Long) primary(DEVICE + "/dt") > 1L);

        // Setting status to false deregisters the device. It sets del, removes BizId from
        // preferences, finishes the screen and starts VerificationActivity.
        device.child("status").setValue(false);
        idle();
        assertEquals(true, primary(DEVICE + "/del"));
        assertFalse(sp.contains("BizId"));
        assertTrue(activity.isFinishing());
        assertEquals(VerificationActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void searchFiltersByOtherTextOrTopicAndEmptyRestoresAll() throws Exception {
        open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        SearchView search = (SearchView) menu.findItem(R.id.action_complaint_search).getActionView();
        // The query " LEAK " matches "Water leak", so the search trims spaces and ignores case.
        search.setQuery(" LEAK ", false);
        // Polls because the filter result may reach the adapter only after work off the main
        // thread.
        waitForList(1);
        assertEquals("Water leak", rowText(0, R.id.tv_Complaint_History_Description));
        search.setQuery("", false);
        waitForList(2);
    }

    private void waitForList(int count) throws InterruptedException {
        // Up to 200 rounds of a 10 ms real sleep followed by idle(), about two seconds, stopping
        // as soon as the count matches. It asserts afterwards so a timeout still fails.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() != count; i++) {
            Thread.sleep(10);
            idle();
        }
        layOut();
        assertEquals(count, list.getAdapter().getItemCount());
    }

    @Test
    public void logsTheStaffOutAfterConfirming() {
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels. No activity starts and the staff stays logged in.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(nextStarted(activity));
        assertTrue(sp.getBoolean("stf_log_in", false));

        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        // Confirming logs out only the staff: staff keys become empty while BizId stays. The
        // device's opr node is removed and StaffLogInActivity opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(sp.getBoolean("stf_log_in", true));
        assertEquals("", sp.getString("stf_key", null));
        assertEquals("", sp.getString("stf_nm", null));
        assertEquals("b1", sp.getString("BizId", null));
        assertNull(primary(DEVICE + "/opr"));
        assertEquals(StaffLogInActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
