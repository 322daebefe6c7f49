/*
 * Contract for one deep-link kind: a caller is expected to read the query, convert it, and run
 * execute with the object, treating a null object as a missing parameter.
 */
package net.zalvovan.m.billing.raven.pay.deeplink;

import android.net.Uri;

import java.util.Map;

import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;

/**
 * One kind of billing deep link (purchase, SKU list, SKU ids): reads the link's query, turns it
 * into the data object the work needs, and does the work.
 */
public interface ISegment {

    Map<String, String> getQueryParameters(Uri uri);

    /** The data object made from the query, or null when a required parameter is missing. */
    Object convertQueryToObject(Map<String, String> queryParameter);

    void execute(Object objectParam, Object objectData, Map<String, String> queryParameter, OnSegmentCallback callback);
}
