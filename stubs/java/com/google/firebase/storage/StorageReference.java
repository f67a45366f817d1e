// Stand-in for Firebase Storage's StorageReference: a path in the local store of FirebaseStorage.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    private File file() {
        return new File(FirebaseStorage.root(), path);
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path + "/" + pathString);
    }

    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        try {
            file().getParentFile().mkdirs();
            // The copy finishes before putFile returns, so the task is already complete, unlike
            // Firebase, which uploads in the background and reports progress.
            Files.copy(new File(uri.getPath()).toPath(), file().toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.source.setResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            task.source.setException(e);
        }
        return task;
    }

    public Task<Uri> getDownloadUrl() {
        if (!file().isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location " + path));
        }
        return Tasks.forResult(Uri.parse(FirebaseStorage.URL + path));
    }

    public Task<Void> delete() {
        if (!file().isFile() || !file().delete()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location " + path));
        }
        return Tasks.forResult(null);
    }
}
