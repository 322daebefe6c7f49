/*
 * Maps a segment name taken from a link to a new segment object, matching "purchase", "skulist" or
 * "skuids" without regard to case.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.factory;

import android.text.TextUtils;

import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.pay.deeplink.segment.PurchaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.segment.SkuIdsSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.segment.SkuListSegment;

public class SegmentFactory {
    public static ISegment newInstance(String segmentName) {
        ISegment segment = null;

        // Null or empty names return null, as do names matching none of the three, so callers must
        // check for null.
        if (TextUtils.isEmpty(segmentName)) return segment;

        if (segmentName.equalsIgnoreCase("purchase")) {
            segment = new PurchaseSegment();
        } else if (segmentName.equalsIgnoreCase("skulist")) {
            segment = new SkuListSegment();
        } else if (segmentName.equalsIgnoreCase("skuids")) {
            segment = new SkuIdsSegment();
        }

        return segment;
    }
}
