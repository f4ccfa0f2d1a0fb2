/*
 * Stand-in for Unity's player, not the engine: it holds only what ComBleWrapper uses, so the
 * plug-in builds and runs without Unity. UnitySendMessage logs what the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
