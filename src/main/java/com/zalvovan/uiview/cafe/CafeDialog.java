/*
 * Adds nothing beyond a constructor that passes a configuration built from an untouched Builder,
 * so every setting takes its Builder default.
 */
package com.zalvovan.uiview.cafe;

import android.app.Activity;

import com.zalvovan.uiview.CustomerSupportViewConfiguration;
import com.zalvovan.uiview.customersupport.CustomerSupportDialog;

/**
 * The cafe's pages in a full-screen web view dialog: the customer support dialog with its default
 * settings (title bar and progress bar, no dim, no "not show today").
 */
public class CafeDialog extends CustomerSupportDialog {
    public CafeDialog(Activity activity, int theme, String url) {
        super(activity, theme, url, new CustomerSupportViewConfiguration.Builder().build());
    }
}
