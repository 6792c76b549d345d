// Stand-in for Firebase Auth, a sign-in service, kept plain: any non-empty Facebook token signs
// in, the user's id derived from that token (the same token gives the same user); an empty one fails.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth
{
    private static final FirebaseAuth instance = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance()
    {
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential)
    {
        if (credential.accessToken == null || credential.accessToken.isEmpty())
        {
            return Task.forException(new IllegalArgumentException("No Facebook access token"));
        }
        byte[] token = ("facebook:" + credential.accessToken).getBytes(StandardCharsets.UTF_8);
        // The token is not checked with Facebook, unlike Firebase, which rejects an invalid one.
        currentUser = new FirebaseUser(UUID.nameUUIDFromBytes(token).toString().replace("-", ""));
        return Task.forResult(new AuthResult());
    }

    public FirebaseUser getCurrentUser()
    {
        return currentUser;
    }
}
