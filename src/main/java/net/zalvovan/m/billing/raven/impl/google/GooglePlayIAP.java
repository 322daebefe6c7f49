/*
 * A host activity with no layout of its own. On creation it reads the two string extras and passes
 * itself and them to the shared GooglePlayIAPImpl, which drives the purchase. An extra the intent
 * lacks arrives as null.
 */
package net.zalvovan.m.billing.raven.impl.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalvovan.Log;

/**
 * The activity a purchase or subscription replace runs in: GooglePlayIAPImpl starts it with the
 * request ("requestType" and "itemInfo"), it hands them back to GooglePlayIAPImpl, which shows the
 * store's purchase screen over it and finishes it when the purchase ends.
 */
public class GooglePlayIAP extends Activity {
    private static final String TAG = "GooglePlayIAP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String requestType = intent.getStringExtra("requestType");
        String itemInfo = intent.getStringExtra("itemInfo");
        Log.d(TAG, "request : " + requestType);
        // Runs on every onCreate, including a re-creation, because savedInstanceState is not
        // checked.
        GooglePlayIAPImpl.getInstance().purchase(this, requestType, itemInfo);
    }
}
