// Stand-in for the Firebase Realtime Database's DatabaseError: a failed or cancelled operation
// (the in-memory database has none to report).
package com.google.firebase.database;

public class DatabaseError
{
    private final String message;

    DatabaseError(String message)
    {
        this.message = message;
    }

    public Exception toException()
    {
        return new RuntimeException(message);
    }
}
