/*
 * Steps TasSdk.initialize through each thing it needs, in order: a TAS content provider, a numeric
 * port from it, a listener, and an expansion jar that the server on that port serves. Each call
 * before the last is expected to return false; once everything is there, initialize downloads the
 * jar into the app's files, loads it and hands it the listener. A second initialize also returns
 * false. The loaded TasExpansion class records the listener, version and messages in static
 * fields, which the assertions read.
 */
package com.zalvovan.tas.expansion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.TestSession;
import com.zalvovan.tas.OnMessageListener;
import com.zalvovan.tas.provider.TasInfoProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The TAS SDK: without the TAS app on the device it is not supported; with it, the
 * expansion the app serves is fetched, loaded and handed the game's listener, once.
 */
@RunWith(RobolectricTestRunner.class)
public class TasSdkTest {

    @Test
    public void theExpansionIsLoadedOnlyFromAWorkingTasApp() throws IOException {
        Activity activity = TestSession.activity();
        OnMessageListener listener = new OnMessageListener() {
        };
        TasSdk sdk = TasSdk.getInstance();

        assertFalse("no TAS app", sdk.initialize(activity, listener));
        // Registers the provider under the authority the SDK queries, so the TAS app counts as
        // installed.
        TasInfoProvider tasApp = Robolectric.setupContentProvider(TasInfoProvider.class, "com.zalvovan.tas.provider");
        // A port that is not numeric makes initialize return false even though the provider
        // answers.
        tasApp.port = "unknown";
        assertFalse("no port", sdk.initialize(activity, listener));
        tasApp.port = String.valueOf(TestSession.server.port());
        assertFalse("a listener is needed", sdk.initialize(activity, null));
        byte[] jar = expansionJar();
        // Only now does the server have an expansion to serve, so this is the first initialize
        // that can succeed.
        TestSession.server.putTasExpansion(jar);

        assertTrue(sdk.initialize(activity, listener));
        assertFalse("once only", sdk.initialize(activity, listener));
        sdk.sendMessage(7, "hello");
        sdk.sendAsync("ping");

        // The download is written byte for byte to tas/expansion.jar under the app's files
        // directory.
        assertArrayEquals(jar, Files.readAllBytes(new File(activity.getFilesDir(), "tas/expansion.jar").toPath()));
        assertSame(listener, TasExpansion.listener);
        assertEquals("v1.3.0", TasExpansion.sdkVersion);
        // sendMessage is recorded as "<id> <text>" and sendAsync as "async <text>", in the order
        // they were sent.
        assertEquals(List.of("7 hello", "async ping"), TasExpansion.messages);
    }

    /** The expansion's class file stands for the jar the TAS app serves. */
    private static byte[] expansionJar() throws IOException {
        // Reads TasExpansion's own class file from the classpath, next to the class, to serve as
        // the jar's bytes.
        try (InputStream in = TasExpansion.class.getResourceAsStream("TasExpansion.class")) {
            return in.readAllBytes();
        }
    }
}
