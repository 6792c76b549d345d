// Stand-in for the Firebase Realtime Database's DataSnapshot: the value read at a path.
package com.google.firebase.database;

public class DataSnapshot
{
    private final Object value;

    DataSnapshot(Object value)
    {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType)
    {
        // Only casts, so asking for another type throws, where Firebase converts the stored value.
        return value == null ? null : valueType.cast(value);
    }
}
