// Stand-in for Google Play services' instance-ID service, which the real FirebaseInstanceId (from
// the firebase-iid AAR) asks, through the default FirebaseApp, for the device's FCM registration
// token. A Robolectric shadow (registered in src/test/resources/robolectric.properties, which
// also instruments com.google.firebase.iid): getInstance() needs no FirebaseApp, and
// getInstanceId() gives the device's instance ID and token, made once per device and kept in its
// data, as Google Play services keeps them.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;

import java.security.SecureRandom;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;

@DoNotInstrument
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    private static FirebaseInstanceId instance;

    /**
     * The real constructor's body is replaced by this empty one, so every argument is ignored and
     * the instance's own fields stay unset.
     */
    @Implementation
    protected void __constructor__(FirebaseApp app, Metadata metadata, Executor receiver, Executor task,
                                   Provider<?> userAgent, Provider<?> heartBeat, FirebaseInstallationsApi installations) {
    }

    @Implementation
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            // All seven arguments are null; the real getInstance uses the default FirebaseApp and
            // throws when none is initialized.
            instance = Shadow.newInstance(FirebaseInstanceId.class,
                    new Class<?>[] {FirebaseApp.class, Metadata.class, Executor.class, Executor.class,
                            Provider.class, Provider.class, FirebaseInstallationsApi.class},
                    new Object[7]);
        }
        return instance;
    }

    @Implementation
    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences device = ActivityThread.currentApplication().getSharedPreferences("gms.instanceid", Context.MODE_PRIVATE);
        synchronized (ShadowFirebaseInstanceId.class) {
            if (!device.contains("token")) {
                String newId = randomText(11);
                device.edit().putString("id", newId).putString("token", newId + ":" + randomText(140)).commit();
            }
        }
        final String id = device.getString("id", null);
        final String token = device.getString("token", null);
        // The task is complete on return and never fails, unlike the real one, which waits on
        // Google Play services.
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private static String randomText(int length) {
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        SecureRandom random = new SecureRandom();
        StringBuilder text = new StringBuilder();
        while (text.length() < length) {
            text.append(characters.charAt(random.nextInt(characters.length())));
        }
        return text.toString();
    }
}
