/*
 * Builds a market link with a referrer parameter appended, and keeps a broadcast receiver whose
 * onReceive only logs that install referrer is unsupported.
 */
package com.zalvovan.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@Deprecated
public class ReferralReceiver extends BroadcastReceiver {
    public ReferralReceiver() {
    }

    @Deprecated
    public static String makeReferralUrl(String urlString, int adKey) {
        // TextUtils.isEmpty covers null too, so null in gives null out.
        if (TextUtils.isEmpty(urlString)) {
            Log.d("REFERRER", "url is null or empty.");
            return urlString;
        }

        if (!urlString.contains("market://")) {
            Log.d("REFERRER", "google market이 아니므로 referrer를 추가하지 않습니다.");
            return urlString;
        }

        StringBuilder sb = new StringBuilder();

        sb.append("serviceName=netmarbles");
        sb.append("&adKey=").append(adKey);

        String encodedParams = sb.toString();

        // The whole parameter string is encoded as one value so its = and & stay inside referrer;
        // if encoding throws, the unencoded string is used.
        try {
            encodedParams = URLEncoder.encode(sb.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder referralUrl = new StringBuilder();
        referralUrl.append(urlString);
        referralUrl.append("&referrer=");
        referralUrl.append(encodedParams);

        Log.d("REFERRER", "referralUrl : " + referralUrl.toString());

        return referralUrl.toString();
    }

    @Override
    @Deprecated
    public void onReceive(Context context, Intent intent) {
        Log.d("REFERRER", "Install referrer is not supported since 4.5.2.");
    }
}
