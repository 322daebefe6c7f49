/*
 * A callback with an IAPResult and a list of subscriptions, each a map with string keys.
 */
package net.zalvovan.m.billing.raven.listener;

import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnRestoreSubscriptionsListener {
    void onRestoreSubscriptions(IAPResult result, List<Map<String, Object>> subscriptions);
}
