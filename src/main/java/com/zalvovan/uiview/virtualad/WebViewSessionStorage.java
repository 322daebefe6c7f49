/*
 * Writes key-value pairs into a WebView page's sessionStorage. It loads one javascript: URL that
 * sets each item and then calls the page's own savedItems(), so the page must define that
 * function. Keys and values are escaped to fit inside single-quoted JavaScript strings.
 */
package com.zalvovan.uiview.virtualad;

import android.webkit.WebView;

import java.util.Map;
import java.util.Set;

public class WebViewSessionStorage {
    WebView webView;

    public WebViewSessionStorage(WebView web) {
        webView = web;
    }

    public void setItem(String key, String value) {
        if (webView != null) {
            StringBuilder sessionStorageFunc = new StringBuilder();
            sessionStorageFunc.append("javascript:(function(){");
            sessionStorageFunc.append("window.sessionStorage.setItem('").append(escapeJs(key)).append("','").append(escapeJs(value)).append("');");
            sessionStorageFunc.append("savedItems();})()");

            webView.loadUrl(sessionStorageFunc.toString());
        }
    }

    public void setItems(Map<String, String> item) {
        if (webView != null) {
            Set<String> keys = item.keySet();

            // An empty map still calls savedItems(), so the page is notified even when nothing was
            // stored.
            if (keys.isEmpty()){
                webView.loadUrl("javascript:savedItems()");
                return;
            }

            StringBuilder sessionStorageFunc = new StringBuilder();
            sessionStorageFunc.append("javascript:(function(){");
            for (String key : keys) {
                String value = item.get(key);
                sessionStorageFunc.append("window.sessionStorage.setItem('").append(escapeJs(key)).append("','").append(escapeJs(value)).append("');");
            }

            sessionStorageFunc.append("savedItems();})()");

            webView.loadUrl(sessionStorageFunc.toString());
        }
    }

    // 작은따옴표 JS 문자열 리터럴 안에 넣을 수 있도록 escape 한다.
    private static String escapeJs(String text) {
        // The backslash is escaped first so the backslashes added for quotes are not doubled; for
        // example it's becomes it\'s. A null is returned as null, and StringBuilder then appends
        // the text "null".
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
