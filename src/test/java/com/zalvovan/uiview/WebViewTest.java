package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.zalvovan.TestSession;
import com.zalvovan.webview.R;

import java.util.concurrent.atomic.AtomicReference;

import host.ShadowWebViewEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs J10 to J15: the web view contents shown from a started session. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    /** The events a show's listener hears, one reference per state. */
    static final class Events implements OnWebViewEventListener {
        final AtomicReference<WebViewResult> opened = new AtomicReference<>();
        final AtomicReference<WebViewResult> closed = new AtomicReference<>();
        final AtomicReference<WebViewResult> failed = new AtomicReference<>();
        final AtomicReference<WebViewResult> rewarded = new AtomicReference<>();

        @Override
        public void onEvent(WebViewState state, WebViewResult result) {
            switch (state) {
                case OPENED: opened.set(result); break;
                case CLOSED: closed.set(result); break;
                case FAILED: failed.set(result); break;
                default: rewarded.set(result); break;
            }
        }
    }

    @Test
    public void commonWebViewShowsThePageAndClosesFromIt() {
        TestSession.signedIn();
        Events events = new Events();
        WebView.contents(TestSession.server.baseUrl() + "/webviewUrl/page/common").listener(events).show();

        assertTrue(TestSession.await(events.opened).isSuccess());
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.webkit.WebView page = dialog.findViewById(R.id.nm_webview_webview);
        ShadowWebViewEngine.awaitLoaded(page);
        assertEquals("Page common", page.getTitle());
        ShadowWebViewEngine.click(page, "close");
        assertEquals(0, TestSession.await(events.closed).getResultCode());
        assertFalse(dialog.isShowing());
    }
}
