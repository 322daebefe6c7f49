/*
 * Checks that both advertising-id lookups come back empty on the host. Each lookup reports through
 * a callback that formats its result into a string in an AtomicReference, and TestSession.await
 * waits for that string. The advertising id is looked up by an AdvertisingIdHandler on a
 * HandlerThread of its own. The OAID is looked up twice through OaidFetcher: once with the host's
 * manufacturer, then with Build.MANUFACTURER set to "HUAWEI".
 */
package com.zalvovan.util;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.os.HandlerThread;

import com.zalvovan.TestSession;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The advertising ids: without Google Play services the advertising id is empty and
 * unlimited; without an HMS or MSA provider, on a Huawei device or another, the OAID is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {

    @Test
    public void withoutPlayServicesTheAdvertisingIdIsEmpty() {
        // The thread is started before getLooper is called, because a HandlerThread that isn't
        // running gives no looper.
        HandlerThread lookup = new HandlerThread("advertising id");
        lookup.start();
        AtomicReference<String> answer = new AtomicReference<>();
        try {
            // The callback prints the id in brackets, then the flag. So an empty id that isn't
            // limited reads "[] false". Message 0 is queued on the lookup thread's looper.
            new AdvertisingIdHandler(lookup.getLooper(), TestSession.activity(),
                    (id, limited) -> answer.set("[" + id + "] " + limited)).sendEmptyMessage(0);
            assertEquals("[] false", TestSession.await(answer));
        } finally {
            // Quit in finally, so the lookup thread ends even when the assertion fails.
            lookup.quit();
        }
    }

    @Test
    public void withoutAnOaidProviderTheOaidIsEmpty() {
        AtomicReference<String> other = new AtomicReference<>();
        OaidFetcher.fetchOaidAsync(TestSession.activity(), oaid -> other.set("[" + oaid + "]"));
        assertEquals("[]", TestSession.await(other));

        // Saved so the finally block can put it back. Build.MANUFACTURER is static, so a changed
        // value would carry into later tests in the same run.
        String manufacturer = Build.MANUFACTURER;
        // Overwrites the static final field by reflection, so the second fetch runs as if on a
        // Huawei device.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        try {
            AtomicReference<String> huawei = new AtomicReference<>();
            OaidFetcher.fetchOaidAsync(TestSession.activity(), oaid -> huawei.set("[" + oaid + "]"));
            assertEquals("[]", TestSession.await(huawei));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }
    }
}
