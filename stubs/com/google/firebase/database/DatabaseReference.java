// Stand-in for the Firebase Realtime Database's DatabaseReference: a path in the in-memory
// database; writes and reads complete on the main looper, as on a device.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class DatabaseReference
{
    public interface CompletionListener
    {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    private final FirebaseDatabase database;
    private final String path;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    DatabaseReference(FirebaseDatabase database, String path)
    {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString)
    {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    public void setValue(Object value, final CompletionListener listener)
    {
        synchronized (database.values)
        {
            // Each full path is a separate key, so writing "a" neither changes nor returns what
            // was written at "a/b", unlike the Realtime Database's tree of nested paths.
            database.values.put(path, value);
        }
        mainHandler.post(() -> listener.onComplete(null, this));
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener)
    {
        final Object value;
        synchronized (database.values)
        {
            value = database.values.get(path);
        }
        mainHandler.post(() -> listener.onDataChange(new DataSnapshot(value)));
    }
}
