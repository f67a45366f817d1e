/*
 * Logs staff in through StaffLogInActivity's phone field and login button on a registered device.
 * A known number stores the staff's key, name, number, login flag and cmp_typ in shared
 * preferences, writes them as the device's opr record in the primary database, and opens the
 * complaint list. A blank or unknown number sets an error on the field and leaves the device
 * logged out.
 */
package versionx.complaintEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

import java.util.Map;

import versionx.complaintEntry.Activity.ComplaintsActivity;
import versionx.complaintEntry.Activity.StaffLogInActivity;

public class StaffLogInTest extends AppTest {
    /**
     * Each call marks the device registered, starts a new activity, clicks login and idles, so the
     * database answer has been handled before it returns.
     */
    private StaffLogInActivity logIn(String phone) {
        registered();
        StaffLogInActivity activity = start(StaffLogInActivity.class, null);
        ((EditText) activity.findViewById(R.id.et_dc_staff_login_code)).setText(phone);
        activity.findViewById(R.id.btn_dc_login_btn).performClick();
        idle();
        return activity;
    }

    @Test
    public void logsTheStaffInByPhoneNumber() {
        StaffLogInActivity activity = logIn("9000000001");
        assertTrue(sp.getBoolean("stf_log_in", false));
        assertEquals("s1", sp.getString("stf_key", null));
        assertEquals("Asha Nair", sp.getString("stf_nm", null));
        assertEquals("9000000001", sp.getString("stf_mob_no", null));
        assertEquals("ST", sp.getString("cmp_typ", null));
        Map<?, ?> opr = (Map<?, ?>) primary("device/b1/complaintEntry/" + SampleServers.ANDROID_ID + "/opr");
        assertEquals("s1", opr.get("id"));
        assertEquals("Asha Nair", opr.get("nm"));
        assertEquals("9000000001", opr.get("mob"));
        assertEquals(ComplaintsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void refusesAnEmptyOrUnknownNumber() {
        // A single space gets the empty-field error, so whitespace alone does not count as a
        // number.
        StaffLogInActivity activity = logIn(" ");
        EditText phone = activity.findViewById(R.id.et_dc_staff_login_code);
        assertEquals("Enter your phone number..", phone.getError().toString());
        activity = logIn("9999999999");
        phone = activity.findViewById(R.id.et_dc_staff_login_code);
        assertEquals("Invalid number..", phone.getError().toString());
        assertFalse(sp.getBoolean("stf_log_in", false));
        assertNull(nextStarted(activity));
    }
}
