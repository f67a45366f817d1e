/*
 * Hands out two lazily created FirebaseDatabase instances, one per database URL, each with disk
 * persistence turned on. Persistence is set right after getInstance because the SDK accepts it
 * only before the instance is otherwise used; later calls return the cached instance.
 */
package versionx.complaintEntry.Firebase;

import com.google.firebase.database.FirebaseDatabase;

public class PersistentDatabase {
    private static FirebaseDatabase mPrimaryDatabase;
    private static FirebaseDatabase mSecondaryDatabase;

    public static FirebaseDatabase getSecondaryDatabase() {
        if (mSecondaryDatabase == null) {
            mSecondaryDatabase = FirebaseDatabase.getInstance("https://secondary-db.example/");
            mSecondaryDatabase.setPersistenceEnabled(true);
        }
        return mSecondaryDatabase;
    }

    public static FirebaseDatabase getPrimaryDatabase() {
        if (mPrimaryDatabase == null) {
            mPrimaryDatabase = FirebaseDatabase.getInstance("https://primary-db.example/");
            mPrimaryDatabase.setPersistenceEnabled(true);
        }
        return mPrimaryDatabase;
    }
}
