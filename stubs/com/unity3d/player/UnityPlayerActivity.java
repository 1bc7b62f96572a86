// Stand-in for the Unity engine's activity (com.unity3d.player): it creates the player view,
// shows it and makes this activity the current one, as a Unity build does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        UnityPlayer.currentActivity = this;
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onDestroy() {
        mUnityPlayer.quit();
        super.onDestroy();
    }
}
