/*
 * Calls ComplaintsActivity.onActivityResult by hand on an activity started with staff logged in,
 * to check which scanner results give a toast. A cancelled scan under
 * IntentIntegrator.REQUEST_CODE with no data shows "No data received!", while another request code
 * or a scan carrying a SCAN_RESULT shows none.
 */
package versionx.complaintEntry;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import versionx.complaintEntry.Activity.ComplaintsActivity;

public class ScanResultTest extends AppTest {
    private ComplaintsActivity list() {
        staffLoggedIn();
        return start(ComplaintsActivity.class, null);
    }

    @Test
    public void aScanWithNoContentsSaysNoDataReceived() {
        ComplaintsActivity activity = list();
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("No data received!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherResultsSayNothing() {
        ComplaintsActivity activity = list();
        // Counting toasts first keeps any toasts shown while the screen started out of the
        // comparison.
        int toasts = ShadowToast.shownToastCount();
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "k1"));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
