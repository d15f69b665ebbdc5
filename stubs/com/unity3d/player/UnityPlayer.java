/*
 * Stand-in for the Unity engine's UnityPlayer class, so that the plug-in compiles and runs outside
 * Unity. Unity ships the real class to the game; the plug-in jar leaves this one out. It keeps the
 * two members the plug-in uses: the host's activity, and a message sender that only logs.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The activity the game runs in; the host sets it. */
    public static Activity currentActivity;

    /** Writes one line under the tag Unity: "gameObject.methodName(message)". */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
