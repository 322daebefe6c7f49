// Stand-in for the game engine's activity (com.epicgames.ue4.GameActivity), which the project
// does not hold. It does the engine's part and no more: it is the launcher activity, Get() hands
// it to the bridge, and it passes its pause, resume and permission results on to the bridge parts
// that take them (background download, rewarded video ads, permissions).
package com.epicgames.ue4;

import android.app.Activity;
import android.os.Bundle;

import com.zalvovan.revolutionthm.AD;
import com.zalvovan.revolutionthm.BackgroundDownload;
import com.zalvovan.revolutionthm.Permission;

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

    @Override
    protected void onPause() {
        super.onPause();
        BackgroundDownload.OnPause();
        AD.OnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BackgroundDownload.OnResume();
        AD.OnResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Permission.REQUEST_CODE) {
            Permission.OnResult(Permission.CheckAllGranted(grantResults));
        }
    }
}
