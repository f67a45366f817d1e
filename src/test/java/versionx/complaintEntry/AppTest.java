/*
 * A shared base for Robolectric tests. Before each test it loads sample data through SampleServers
 * and opens the "LoginSp" preferences. Subclasses then write the preference sets that device
 * registration or staff login leaves behind. They can also start activities, drain the main
 * looper, and read values back from either the primary or the secondary database. Each start and
 * each read ends with idle(), so queued main-thread work, including database listener callbacks,
 * has run before a test asserts anything.
 */
package versionx.complaintEntry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import versionx.complaintEntry.Firebase.PersistentDatabase;

/** Sample data in fresh stand-in servers before each test, and the steps the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected SharedPreferences sp;

    @Before
    public void loadServers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SampleServers.load(app);
        sp = app.getSharedPreferences("LoginSp", 0);
    }

    /**
     * Runs every task currently queued on the main looper. Posted UI work and listener callbacks
     * wait here until a test calls this.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What VerificationActivity stores for the sample device (business b1, group g1). */
    protected void registered() {
        sp.edit().putBoolean("IsLoggedIn", true).putString("BizId", "b1").putString("GroupId", "g1")
                .putString("GroupNm", "Tower A").putString("bizName", "Sunrise Residency")
                .putString("Device_Id", SampleServers.ANDROID_ID).commit();
    }

    /** What StaffLogInActivity stores for staff s1. */
    protected void staffLoggedIn() {
        // Calls registered() first, so the staff keys always sit on top of a complete device
        // registration for business b1 and group g1.
        registered();
        sp.edit().putBoolean("stf_log_in", true).putString("stf_key", "s1").putString("stf_nm", "Asha Nair")
                .putString("stf_mob_no", "9000000001").commit();
    }

    protected <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() drives the activity through create, start, resume and visible. idle() then lets
        // the listeners it attached deliver their first data.
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return started;
    }

    protected Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static Object primary(String path) {
        return read(PersistentDatabase.getPrimaryDatabase(), path);
    }

    protected static Object secondary(String path) {
        return read(PersistentDatabase.getSecondaryDatabase(), path);
    }

    private static Object read(FirebaseDatabase database, String path) {
        // A one-element array lets the anonymous listener hand the value back. It stays null if
        // the path holds nothing or the read is cancelled.
        final Object[] value = new Object[1];
        database.getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Drains the looper so the queued single-value callback can fill value[0] before it is
        // returned.
        idle();
        return value[0];
    }
}
