// Stand-in for the Firebase Realtime Database, a small working in-memory replacement: values are
// kept per path for as long as the process lives.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase
{
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    final Map<String, Object> values = new HashMap<String, Object>();

    public static FirebaseDatabase getInstance()
    {
        return instance;
    }

    public DatabaseReference getReference()
    {
        return new DatabaseReference(this, "");
    }
}
