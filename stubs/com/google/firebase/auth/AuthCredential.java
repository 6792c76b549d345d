// Stand-in for Firebase Auth's AuthCredential: the Facebook access token to sign in with.
package com.google.firebase.auth;

public class AuthCredential
{
    final String accessToken;

    AuthCredential(String accessToken)
    {
        this.accessToken = accessToken;
    }
}
