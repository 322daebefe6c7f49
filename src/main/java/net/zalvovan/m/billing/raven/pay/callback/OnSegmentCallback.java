/*
 * Receives a segment's IAPResult together with a map of extra string values.
 */
package net.zalvovan.m.billing.raven.pay.callback;

import java.util.Map;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnSegmentCallback {
    void onSegment(IAPResult result, Map<String, String> extras);
}
