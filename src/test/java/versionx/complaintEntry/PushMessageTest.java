/*
 * Drives MyFirebaseMessagingService directly and inspects what it posts through Robolectric's
 * NotificationManager shadow. A data message carrying an id gives one "Complaint" notification.
 * When staff is logged in, tapping it opens AddComplaintActivity for that id; otherwise it opens
 * StaffLogInActivity with no id. A message without data posts nothing, and a new token is checked
 * both in shared preferences and in the device's record in the primary database.
 */
package versionx.complaintEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import versionx.complaintEntry.Activity.AddComplaintActivity;
import versionx.complaintEntry.Activity.StaffLogInActivity;
import versionx.complaintEntry.FCM.MyFirebaseMessagingService;

public class PushMessageTest extends AppTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own freshly
     * created service.
     */
    private final MyFirebaseMessagingService service =
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Fails unless exactly one notification was posted and its title is "Complaint", then returns
     * the Intent stored in its tap PendingIntent.
     */
    private Intent tapOfOnlyNotification() {
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("Complaint", notification.extras.getString(Notification.EXTRA_TITLE));
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aDataMessageOpensTheComplaintForLoggedInStaff() {
        staffLoggedIn();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("id", "k1")));
        Intent tap = tapOfOnlyNotification();
        assertEquals(AddComplaintActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("k1", tap.getStringExtra("id"));
        assertTrue(tap.getBooleanExtra("notification", false));
    }

    @Test
    public void eachNotificationOpensItsOwnComplaint() {
        staffLoggedIn();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("id", "k1")));
        // Moves the main looper's clock 5 ms forward so the two messages are not handled at the
        // same instant.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("id", "k2")));
        Set<String> opened = new HashSet<>();
        for (Notification notification : posted()) {
            opened.add(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("id"));
        }
        // Had the second notification replaced the first, or had both taps carried the same id,
        // the set would hold one key and the check would fail.
        assertEquals(Set.of("k1", "k2"), opened);
    }

    @Test
    public void withoutStaffTheTapOpensStaffLoginAndAnEmptyMessageIsIgnored() throws Exception {
        service.onMessageReceived(new RemoteMessage(Collections.<String, String>emptyMap()));
        assertTrue(posted().isEmpty());

        registered();
        // Delivers the message from a background thread, then joins it and idles the main looper
        // so that work posted back, such as the toast, has run.
        Thread messaging = new Thread(() -> service.onMessageReceived(new RemoteMessage(Collections.singletonMap("id", "k1"))));
        messaging.start();
        messaging.join();
        idle();
        Intent tap = tapOfOnlyNotification();
        assertEquals(StaffLogInActivity.class.getName(), tap.getComponent().getClassName());
        assertNull(tap.getStringExtra("id"));
        assertEquals("Staff not login", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewTokenIsStoredAndWrittenToTheDevice() {
        registered();
        service.onNewToken("t");
        idle();
        assertEquals("t", sp.getString("firebase_token", null));
        assertEquals("t", primary("device/b1/complaintEntry/" + SampleServers.ANDROID_ID + "/token"));
    }
}
