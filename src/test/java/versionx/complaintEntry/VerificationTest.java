/*
 * Signs a device in through VerificationActivity with business code "demo" and its account
 * password. It then checks the group choice, the stored settings and the device record in the
 * primary database. Two groups give a list picker and one group is stored directly. No groups, a
 * code that matches no business, blank fields, a wrong password and a missing network are all
 * refused. While the server's version for the app differs from 1.3.5 an update alert is shown, and
 * the alert follows that value live.
 */
package versionx.complaintEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import versionx.complaintEntry.Activity.StaffLogInActivity;
import versionx.complaintEntry.Activity.VerificationActivity;
import versionx.complaintEntry.Firebase.PersistentDatabase;

public class VerificationTest extends AppTest {
    /**
     * Each call starts a new activity, so errors and the next started screen are read from the
     * returned one; idle lets the server answers arrive before the call returns.
     */
    private VerificationActivity signIn(String code, String password) {
        VerificationActivity activity = start(VerificationActivity.class, null);
        ((EditText) activity.findViewById(R.id.et_login_code)).setText(code);
        ((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        idle();
        return activity;
    }

    @Test
    public void registersTheDeviceInThePickedGroup() {
        VerificationActivity activity = signIn("demo", "demo123");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks position 1, the second entry in the list; the assertions below expect that entry
        // to be group g2, Tower B.
        picker.getListView().performItemClick(null, 1, 1);
        idle();

        assertEquals("b1", sp.getString("BizId", null));
        assertEquals("Sunrise Residency", sp.getString("bizName", null));
        assertEquals("APT", sp.getString("biz_type", null));
        assertEquals("g2", sp.getString("GroupId", null));
        assertEquals("Tower B", sp.getString("GroupNm", null));
        assertEquals(SampleServers.ANDROID_ID, sp.getString("Device_Id", null));
        assertTrue(sp.getBoolean("IsLoggedIn", false));
        // The registered record lives at device/<business>/complaintEntry/<ANDROID_ID> and carries
        // the chosen group, the app's version and a token.
        Map<?, ?> device = (Map<?, ?>) primary("device/b1/complaintEntry/" + SampleServers.ANDROID_ID);
        assertEquals(true, device.get("status"));
        assertEquals(false, device.get("del"));
        assertEquals("1.3.5", device.get("ver"));
        assertEquals("complaintEntry", device.get("app"));
        assertEquals("g2", device.get("gId"));
        assertNotNull(device.get("token"));
        assertTrue(device.get("dt") instanceof Long);
        assertEquals(StaffLogInActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void aSingleGroupIsStoredWithoutAPicker() {
        // With g2 removed only g1 remains, and it is stored without a picker.
        PersistentDatabase.getPrimaryDatabase().getReference("biz/b1/grp/g2").removeValue();
        VerificationActivity activity = signIn("demo", "demo123");
        assertEquals("g1", sp.getString("GroupId", null));
        assertEquals(StaffLogInActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void aBusinessWithoutAContactNameStillStoresThePickedGroup() {
        // Removing the business contact name must not stop the picked group from being stored.
        PersistentDatabase.getPrimaryDatabase().getReference("biz/b1/person").removeValue();
        signIn("demo", "demo123");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("Tower B", sp.getString("GroupNm", null));
        assertEquals("g2", primary("device/b1/complaintEntry/" + SampleServers.ANDROID_ID + "/gId"));
    }

    @Test
    public void aBusinessWithoutGroupsIsRefused() {
        // A business with no groups at all is answered like a wrong code.
        PersistentDatabase.getPrimaryDatabase().getReference("biz/b1/grp").removeValue();
        VerificationActivity activity = signIn("demo", "demo123");
        assertEquals("Invalid code!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(sp.getBoolean("IsLoggedIn", false));
        assertNull(nextStarted(activity));
    }

    @Test
    public void refusesEmptyFieldsWrongPasswordUnknownCodeAndNoNetwork() {
        VerificationActivity activity = signIn(" ", "");
        // The errors go on the TextInputLayouts wrapping the fields; a code of one space counts as
        // empty.
        assertEquals("Enter code..", ((TextInputLayout) activity.findViewById(R.id.tl_login_code)).getError());
        assertEquals("Enter password..", ((TextInputLayout) activity.findViewById(R.id.tl_login_password)).getError());

        signIn("demo", "wrong1");
        assertEquals("Authentication failed..", ShadowToast.getTextOfLatestToast());
        // Changing the business's stored code makes "demo" unknown even though the password is
        // right.
        PersistentDatabase.getPrimaryDatabase().getReference("biz/b1/code").setValue("other");
        activity = signIn("demo", "demo123");
        assertEquals("Invalid code!", ShadowToast.getTextOfLatestToast());

        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signIn("demo", "demo123");
        assertEquals("No Internet Connection! Try again", ShadowToast.getTextOfLatestToast());
        assertFalse(sp.getBoolean("IsLoggedIn", false));
        assertNull(nextStarted(activity));
    }

    @Test
    public void promptsForAnUpdateWhileTheVersionDiffers() {
        PersistentDatabase.getPrimaryDatabase().getReference("admin/app/complaintEntry/ver").setValue("1.4.0");
        VerificationActivity activity = start(VerificationActivity.class, null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // Version 1.4.0 on the server differs from 1.3.5, the version the device record carries in
        // the first test, so the alert is shown.
        assertEquals("A new version is available. Please update.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Setting the server version back to the app's own closes the alert without restarting the
        // activity, so the screen reacts to later changes of the value.
        PersistentDatabase.getPrimaryDatabase().getReference("admin/app/complaintEntry/ver").setValue("1.3.5");
        idle();
        assertFalse(alert.isShowing());

        PersistentDatabase.getPrimaryDatabase().getReference("admin/app/complaintEntry/ver").setValue("1.4.1");
        idle();
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The update action is the negative button; it opens this package's Play Store page
        // through a market: link.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent store = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=versionx.complaintEntry", store.getData().toString());
    }
}
