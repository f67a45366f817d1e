// Stand-in for the Firebase Realtime Database: the error type the callbacks name; the in-process database never fails.
package com.google.firebase.database;

public class DatabaseError {
}
