/*
 * Reaches the SDK's content providers through the application's ContentResolver. Each operation is
 * an insert whose returned Uri carries the answer: plain text for status, or Base64 of UTF-8 text
 * for the version and configuration reads. The helper ask sends such an insert to a path under the
 * provider authority and decodes the answer. Tests that store a custom configuration send
 * /configuration/reset in a finally block, so later reads see the resource configuration again.
 */
package com.zalvovan.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Base64;

import com.zalvovan.Configuration;
import com.zalvovan.TestSession;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's content providers, asked through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ContentProvidersTest {
    /**
     * Authority of the SDK provider; the path after it names the operation, such as
     * /configuration/get or /configuration/set.
     */
    private static final String SDK = "content://com.zalvovan.revolutionthm.contentprovider";

    @Test
    public void theSdkProviderTellsItsVersionAndConfiguration() {
        TestSession.created();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        String version = ask(resolver, "/sdkVersion/get");
        String configuration = ask(resolver, "/configuration/get");

        // The version answer is newline-separated key:value lines, beginning with the SDK version
        // and then the game code.
        assertTrue(version, version.startsWith("netmarbles:" + Configuration.getSDKVersion() + "\ngameCode:" + Configuration.getGameCode() + "\n"));
        assertTrue(version, version.contains("\npackageName:com.zalvovan.revolutionthm\n"));
        // The configuration answer first names its source, the XML resource, followed by a blank
        // line.
        assertTrue(configuration, configuration.startsWith("at res/xml/nmconfiguration.xml\n\n"));
        assertTrue(configuration, configuration.contains("\ngameCode=" + Configuration.getGameCode() + "\n"));
    }

    @Test
    public void aCustomConfigurationIsTakenOnlyWhole() {
        TestSession.activity();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try {
            // A set with only zone is refused, and the message echoes the query; zone, useLog and
            // useTraceLog given together are accepted.
            assertEquals("Fail. cause of data is wrong : zone=alpha", resolver.insert(Uri.parse(SDK + "/configuration/set?zone=alpha"), new ContentValues()).toString());
            assertEquals("Success", resolver.insert(Uri.parse(SDK + "/configuration/set?zone=alpha&useLog=true&useTraceLog=false"), new ContentValues()).toString());
            // The custom pairs are appended after the resource configuration, under their own
            // heading, in the order they were given.
            assertTrue(ask(resolver, "/configuration/get").endsWith("\n\nat custom configuration\n\nzone=alpha\nuseLog=true\nuseTraceLog=false"));
        } finally {
            assertEquals("Success", resolver.insert(Uri.parse(SDK + "/configuration/reset"), new ContentValues()).toString());
        }
        // After the reset the custom block is gone, and a path the provider does not know yields a
        // null Uri.
        assertFalse(ask(resolver, "/configuration/get").contains("at custom configuration"));
        assertNull(resolver.insert(Uri.parse(SDK + "/unknown"), new ContentValues()));
    }

    @Test
    public void aStoredPairWithoutValueIsSkippedWhenTheSessionAppliesIt() {
        TestSession.activity();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String zone = Configuration.getZone();
        try {
            // "zone=" and "useLog=" have empty values and "useTraceLog" has no "=" at all, yet the
            // set is accepted because all three keys are named.
            assertEquals("Success", resolver.insert(Uri.parse(SDK + "/configuration/set?zone=&useLog=&useTraceLog"), new ContentValues()).toString());
            // Applying the stored pairs must skip those without a value, so the zone read before
            // the set stays in place.
            ConfigurationImpl.getInstance().checkDynamicConfiguration();
        } finally {
            resolver.insert(Uri.parse(SDK + "/configuration/reset"), new ContentValues());
        }
        assertEquals(zone, Configuration.getZone());
    }

    @Test
    public void theLogProviderStartsTheSdksContextAndAnswersNoQuery() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // Resolving the authority for this query creates the log provider. The query itself
        // throws, but the SDK's application context is expected to be set afterwards.
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.query(Uri.parse("content://com.zalvovan.revolutionthm.logprovider/logs"), null, null, null, null));
        assertSame(RuntimeEnvironment.getApplication(), ActivityManager.getInstance().getApplicationContext());
    }

    private static String ask(ContentResolver resolver, String path) {
        // The insert carries empty ContentValues; only the Uri path and query matter.
        String encoded = resolver.insert(Uri.parse(SDK + path), new ContentValues()).toString();
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
