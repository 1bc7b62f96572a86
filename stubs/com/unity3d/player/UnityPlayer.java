// Stand-in for the Unity engine's player (com.unity3d.player), which only a Unity build ships.
// The engine itself is not rebuilt: this view holds no game, and UnitySendMessage, the engine's
// message bus to C# game objects, logs each message with tag "Unity", where tests read it.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
    }

    public void quit() {
        if (currentActivity == getContext()) {
            currentActivity = null;
        }
    }
}
