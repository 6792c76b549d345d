// Stand-in for Firebase Auth's AuthResult: the result of a successful sign-in (nothing reads it).
package com.google.firebase.auth;

public class AuthResult
{
}
