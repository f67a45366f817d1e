// Stand-in for Firebase Storage: one store for the process, in the folder named by the system property storage.root (default <java.io.tmpdir>/storage-standin).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    static final String URL = "https://storage.example/";
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    static File root() {
        return new File(System.getProperty("storage.root", System.getProperty("java.io.tmpdir") + "/storage-standin"));
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    public StorageReference getReference(String location) {
        return new StorageReference(location);
    }

    public StorageReference getReferenceFromUrl(String fullUrl) {
        if (!fullUrl.startsWith(URL)) {
            throw new IllegalArgumentException("Not a storage URL: " + fullUrl);
        }
        return new StorageReference(fullUrl.substring(URL.length()));
    }
}
