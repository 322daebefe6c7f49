package com.zalvovan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job J28's Facebook channel: a cancelled login. */
@RunWith(RobolectricTestRunner.class)
public class FacebookChannelTest {
    private static AtomicReference<Result> connect() {
        LoginManager.getInstance().logOut();
        AtomicReference<Result> result = new AtomicReference<>();
        Session.getInstance().connectToChannel("Facebook", (connected, options) -> result.set(connected));
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void aCancelledFacebookLoginReportsTheCancel() {
        TestSession.signedIn();
        AtomicReference<Result> connected = connect();

        Session.getInstance().onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_CANCELED, null);

        assertEquals(131073, TestSession.await(connected).getCode());
    }
}
