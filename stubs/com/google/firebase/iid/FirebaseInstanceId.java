// Stand-in for Firebase Instance ID (no Firebase server here): the token is generated once.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance()
    {
        return instance;
    }

    public String getToken()
    {
        // Never null here; Firebase gives null until a token has been generated.
        return token;
    }
}
