/*
 * Flattens a Uri's query into a name-to-value map that ISegment implementations can share.
 */
package net.zalvovan.m.billing.raven.pay.deeplink;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * What every segment shares: the link's query as a map, one value per name (the first one).
 */
public abstract class BaseSegment {

    public Map<String, String> getQueryParameters(Uri uri) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            for (String name : uri.getQueryParameterNames()) {
                // Values come back decoded, so "a=x%20y" maps a to "x y".
                params.put(name, uri.getQueryParameter(name));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }
}
