// Stand-in for the game engine's activity (com.epicgames.ue4.GameActivity), which the project
// does not hold. It does the engine's part and no more: it is the launcher activity, Get() hands
// it to the bridge, it passes its lifecycle calls on to the bridge (ZalvovanS) and to the bridge
// parts that take them (background download, rewarded video ads, permissions), and at start it
// creates the session through ZalvovanS.CreateSession, as the engine's game code does.
package com.epicgames.ue4;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zalvovan.revolutionthm.AD;
import com.zalvovan.revolutionthm.BackgroundDownload;
import com.zalvovan.revolutionthm.Permission;
import com.zalvovan.revolutionthm.ZalvovanS;

public class GameActivity extends Activity {
    private static GameActivity instance;

    public static GameActivity Get() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        ZalvovanS.onCreate(this);
        ZalvovanS.CreateSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ZalvovanS.OnPause();
        BackgroundDownload.OnPause();
        AD.OnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZalvovanS.OnResume();
        BackgroundDownload.OnResume();
        AD.OnResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ZalvovanS.OnStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZalvovanS.OnDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ZalvovanS.OnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ZalvovanS.OnNewIntent(this, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ZalvovanS.OnConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ZalvovanS.OnRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Permission.REQUEST_CODE) {
            Permission.OnResult(Permission.CheckAllGranted(grantResults));
        }
    }
}
