/*
 * load must run before the app under test starts. It first fakes the device: a Play services
 * package record, external storage and a fixed ANDROID_ID. It then calls FirebaseDatabase.reset,
 * writes the file's "primary" and "secondary" trees over the two database roots, and creates each
 * auth account.
 */
package versionx.complaintEntry;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Map;

import versionx.complaintEntry.Firebase.PersistentDatabase;

/**
 * Gives the Robolectric device what a phone has (Play services, an ANDROID_ID, shared storage) and loads
 * stubs/sample-data.json into fresh stand-in servers.
 */
public class SampleServers {
    /**
     * Tests build device paths such as device/b1/complaintEntry/dev1/token from this id.
     */
    public static final String ANDROID_ID = "dev1";

    @SuppressWarnings("unchecked")
    public static void load(Context context) throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // GoogleApiAvailability as defined in this program reports success only while this package
        // is installed.
        shadowOf(context.getPackageManager()).installPackage(gms);
        // A phone has shared storage (ComplaintsActivity asks Environment.isExternalStorageManager).
        ShadowEnvironment.addExternalDir("sdcard");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);

        FirebaseDatabase.reset();
        Map<String, Object> data = new ObjectMapper().readValue(new File("stubs/sample-data.json"), Map.class);
        PersistentDatabase.getPrimaryDatabase().getReference().setValue(data.get("primary"));
        PersistentDatabase.getSecondaryDatabase().getReference().setValue(data.get("secondary"));
        // "accounts" maps each email to its password; a non-string password would throw
        // ClassCastException on the cast.
        for (Map.Entry<String, Object> account : ((Map<String, Object>) data.get("accounts")).entrySet()) {
            FirebaseAuth.getInstance().createUserWithEmailAndPassword(account.getKey(), (String) account.getValue());
        }
    }
}
