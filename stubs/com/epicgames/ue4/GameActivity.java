// Stand-in for the game engine's activity (com.epicgames.ue4.GameActivity), which the project
// does not hold. It does the engine's part and no more: it is the launcher activity, and Get()
// hands it to the bridge.
package com.epicgames.ue4;

import android.app.Activity;
import android.os.Bundle;

public class GameActivity extends Activity {
    private static GameActivity instance;

    public static GameActivity Get() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
}
