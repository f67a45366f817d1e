/*
 * Starts SplashScreenActivity and reads the next started activity to check its routing. Nothing
 * starts at once; after three seconds of main-looper time the splash finishes and opens
 * verification, staff login or the complaint list, depending on how far the device has been set
 * up. Without the Play services package the splash shows an error dialog instead and opens
 * nothing.
 */
package versionx.complaintEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import versionx.complaintEntry.Activity.ComplaintsActivity;
import versionx.complaintEntry.Activity.SplashScreenActivity;
import versionx.complaintEntry.Activity.StaffLogInActivity;
import versionx.complaintEntry.Activity.VerificationActivity;

public class SplashScreenTest extends AppTest {
    private String screenAfterSplash() {
        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        assertNull(nextStarted(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        return nextStarted(splash).getComponent().getClassName();
    }

    @Test
    public void opensTheScreenForTheDeviceState() {
        assertEquals(VerificationActivity.class.getName(), screenAfterSplash());
        // Each screenAfterSplash call starts a new splash, so the state set just before it decides
        // the screen.
        registered();
        assertEquals(StaffLogInActivity.class.getName(), screenAfterSplash());
        staffLoggedIn();
        assertEquals(ComplaintsActivity.class.getName(), screenAfterSplash());
    }

    @Test
    public void withoutPlayServicesShowsTheErrorDialogAndFinishesOnDismiss() {
        // Removing the package makes GoogleApiAvailability answer SERVICE_MISSING.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        idle();
        assertTrue(splash.isFinishing());
        // Also runs the three-second delay, to show that the dismissed splash still opens no
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(nextStarted(splash));
    }
}
