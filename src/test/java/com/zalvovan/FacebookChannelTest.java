package com.zalvovan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.epicgames.ue4.GameActivity;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job J28's Facebook channel: a cancelled login. */
@RunWith(RobolectricTestRunner.class)
public class FacebookChannelTest {
    /**
     * A signed-in session in an app whose process start ran the Facebook SDK's init provider, as
     * Android runs the manifest's providers (Robolectric creates them only when asked).
     */
    private static GameActivity signedIn() {
        GameActivity activity = TestSession.signedIn();
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.zalvovan.revolutionthm.FacebookInitProvider");
        return activity;
    }

    private static AtomicReference<Result> connect() {
        LoginManager.getInstance().logOut();
        AtomicReference<Result> result = new AtomicReference<>();
        Session.getInstance().connectToChannel("Facebook", (connected, options) -> result.set(connected));
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void aCancelledFacebookLoginReportsTheCancel() {
        signedIn();
        AtomicReference<Result> connected = connect();

        Session.getInstance().onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_CANCELED, null);

        assertEquals(131073, TestSession.await(connected).getCode());
    }
}
