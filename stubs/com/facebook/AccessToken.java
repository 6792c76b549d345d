// Stand-in for the Facebook SDK's AccessToken (login is a sign-in service, kept plain): the token
// a login gave, and the current one.
package com.facebook;

public class AccessToken
{
    private static volatile AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token)
    {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken()
    {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken)
    {
        currentAccessToken = accessToken;
    }

    public String getToken()
    {
        return token;
    }
}
