// Stand-in for the Unity engine's UnityPlayer (the engine is not part of this build): instead of
// reaching a game object, UnitySendMessage records and logs what the game object would receive.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
    /** Each message sent, as {gameObject, method, message}. */
    public static final List<String[]> sentMessages = new ArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        sentMessages.add(new String[] {gameObject, method, message});
        Log.d("UnityPlayer", "UnitySendMessage " + gameObject + "." + method + "(\"" + message + "\")");
    }
}
