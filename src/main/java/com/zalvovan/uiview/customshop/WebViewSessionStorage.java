/*
 * Writes string pairs into a page's window.sessionStorage by loading javascript: URLs that run an
 * immediately invoked function. Keys and values are escaped into single-quoted literals before
 * they are put into the script. The dialog uses it after each page finishes, to hand the stored
 * SKU list to the page.
 */
package com.zalvovan.uiview.customshop;

import android.webkit.WebView;

import java.util.Map;
import java.util.Set;

public class WebViewSessionStorage {

    WebView webView;

    public WebViewSessionStorage(WebView webView) {
        this.webView = webView;
    }

    /**
     * Writes one pair with one loadUrl call, and does nothing when no web view was given.
     */
    public void setItem(String key, String value) {
        if (webView != null) {
            webView.loadUrl("javascript:(function(){window.sessionStorage.setItem('" + escapeJsString(key) + "','" + escapeJsString(value) + "');})()");
        }
    }

    /**
     * Joins every pair into one function, so a single loadUrl call writes them all in map order;
     * an empty map loads nothing.
     */
    public void setItems(Map<String,String> items) {
        if (webView != null) {
            Set<String> keySet = items.keySet();
            if (!keySet.isEmpty()) {
                StringBuilder sessionStorageFunc = new StringBuilder();
                sessionStorageFunc.append("javascript:(function(){");

                for (String key : keySet) {
                    String value = items.get(key);

                    sessionStorageFunc.append("window.sessionStorage.setItem('");
                    sessionStorageFunc.append(escapeJsString(key));
                    sessionStorageFunc.append("','");
                    sessionStorageFunc.append(escapeJsString(value));
                    sessionStorageFunc.append("');");
                }
                sessionStorageFunc.append("})()");

                webView.loadUrl(sessionStorageFunc.toString());
            }
        }
    }

    /**
     * Same escaping as the dialog's: quotes, backslashes and line terminators are escaped so
     * nothing ends the single-quoted literal, and null becomes the text null.
     */
    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '%': sb.append("\\x25"); break;
                case '<': sb.append("\\x3c"); break;
                case '>': sb.append("\\x3e"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }
}
