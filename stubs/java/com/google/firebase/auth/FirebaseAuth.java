// Stand-in for Firebase Authentication: e-mail and password accounts kept in memory for the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Map<String, String> accounts = new HashMap<>();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Creating an account for an e-mail already present here just overwrites its password,
        // unlike Firebase, which fails with a user-collision error.
        accounts.put(email, password);
        return Tasks.forResult(new AuthResult());
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (password.equals(accounts.get(email))) {
            return Tasks.forResult(new AuthResult());
        }
        return Tasks.forException(new Exception("The password is invalid or the user does not exist."));
    }
}
