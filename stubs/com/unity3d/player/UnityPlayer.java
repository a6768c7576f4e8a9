// Stand-in for Unity's player class, which the Unity engine supplies to a game's Android plug-in.
// It holds only what the plug-in uses: the game's activity, and the message call back into the
// game, which here logs each message under the tag "Unity" so that a run or a test can read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
