// Stand-in for the Play Store app and Google's purchase records, which Play Billing (the
// BillingClient stand-in in com/android/billingclient/api) talks to and which the maker's billing
// server asks about a purchase token. Products are on sale only when a test or run offers them.
// A purchase flow ends with the buyer cancelling, unpaid, unless a test's own call says that the
// buyer pays (or starts a pending payment) in the next flow; nothing else makes a purchase.
package store;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one process-wide, synchronized record of the products on sale and of every purchase by its
 * token, so tests can decide how the next purchase flow ends and the billing side can buy, list,
 * consume and acknowledge against it. buy reads the one-shot outcome and at once resets it to
 * cancel, so each flow that should pay or stay pending needs its own payNextPurchase or
 * leaveNextPurchasePending call before it. reset clears offers, purchases and the outcome between
 * tests.
 */
public final class PlayStore {
    /** Play's purchaseState values in a purchase's JSON. */
    public static final int PURCHASED = 0;
    public static final int PENDING = 4;

    /** How the next purchase flow ends. */
    private enum Outcome { CANCEL, PAY, PENDING }

    private static final Map<String, JSONObject> offers = new LinkedHashMap<>();
    /** Every purchase the store made, by purchase token, with its state. */
    private static final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    private static Outcome nextOutcome = Outcome.CANCEL;
    private static int orders;
    private static final SecureRandom random = new SecureRandom();

    private PlayStore() {
    }

    /** Puts a product on sale: type "inapp" or "subs", price in micros of the currency. */
    public static synchronized void offer(String productId, String type, long priceAmountMicros, String currencyCode) {
        Currency currency = Currency.getInstance(currencyCode);
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(currency);
        format.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        // The title is always the product ID and every subscription bills monthly (P1M), unlike
        // Play, where the title and billing period come from how the product is set up in the Play
        // Console.
        JSONObject offer = json("productId", productId, "type", type, "priceAmountMicros", priceAmountMicros,
                "priceCurrencyCode", currencyCode,
                "formattedPrice", format.format(BigDecimal.valueOf(priceAmountMicros, 6)),
                "title", productId, "billingPeriod", type.equals("subs") ? "P1M" : "");
        offers.put(productId, offer);
    }

    /** The buyer pays in the next purchase flow. */
    public static synchronized void payNextPurchase() {
        nextOutcome = Outcome.PAY;
    }

    /** The buyer chooses a payment that stays pending (e.g. cash at a shop) in the next flow. */
    public static synchronized void leaveNextPurchasePending() {
        nextOutcome = Outcome.PENDING;
    }

    /** The payments that were pending arrive: those purchases are paid. */
    public static synchronized void completePendingPayments() {
        for (JSONObject purchase : purchases.values()) {
            if (purchase.optInt("purchaseState") == PENDING) {
                put(purchase, "purchaseState", PURCHASED);
            }
        }
    }

    /** The store's record of a purchase token (a copy), or null when the store never issued it. */
    public static synchronized JSONObject purchase(String purchaseToken) {
        JSONObject purchase = purchases.get(purchaseToken);
        return purchase == null ? null : copy(purchase);
    }

    /** Takes every product off sale, forgets every purchase, and lets the next flow end unpaid. */
    public static synchronized void reset() {
        offers.clear();
        purchases.clear();
        nextOutcome = Outcome.CANCEL;
    }

    // ---------------------------------------------------------------- for the BillingClient stand-in

    /** The offer of a product of that type, or null when it is not on sale. */
    public static synchronized JSONObject offerOf(String productId, String type) {
        JSONObject offer = offers.get(productId);
        return offer != null && offer.optString("type").equals(type) ? copy(offer) : null;
    }

    /**
     * Ends a purchase flow for the product: returns the new purchase's receipt, or null when the
     * buyer cancelled. The outcome a test set holds for this one flow only.
     */
    public static synchronized JSONObject buy(String packageName, String productId, String obfuscatedAccountId,
                                              String obfuscatedProfileId) {
        Outcome outcome = nextOutcome;
        nextOutcome = Outcome.CANCEL;
        JSONObject offer = offers.get(productId);
        if (outcome == Outcome.CANCEL || offer == null) {
            return null;
        }
        orders++;
        // Quantity is always 1, and a subscription stays owned and auto-renewing with no end,
        // whereas Play allows multi-quantity purchases and ends subscriptions that lapse or are
        // cancelled.
        JSONObject purchase = json("orderId", String.format(Locale.ROOT, "GPA.3300-%04d-%04d-%05d",
                        random.nextInt(10000), random.nextInt(10000), orders),
                "packageName", packageName, "productId", productId, "purchaseTime", System.currentTimeMillis(),
                "purchaseState", outcome == Outcome.PAY ? PURCHASED : PENDING, "purchaseToken", token(),
                "quantity", 1, "acknowledged", false, "autoRenewing", offer.optString("type").equals("subs"));
        if (obfuscatedAccountId != null) {
            put(purchase, "obfuscatedAccountId", obfuscatedAccountId);
        }
        if (obfuscatedProfileId != null) {
            put(purchase, "obfuscatedProfileId", obfuscatedProfileId);
        }
        JSONObject receipt = copy(purchase);
        put(purchase, "type", offer.optString("type"));
        purchases.put(purchase.optString("purchaseToken"), purchase);
        return receipt;
    }

    /** The receipts of the purchases of that type the buyer holds: paid or pending, not consumed. */
    public static synchronized List<JSONObject> owned(String type) {
        List<JSONObject> owned = new ArrayList<>();
        for (JSONObject purchase : purchases.values()) {
            if (purchase.optString("type").equals(type) && !purchase.optBoolean("consumed")) {
                JSONObject receipt = copy(purchase);
                receipt.remove("type");
                receipt.remove("consumed");
                owned.add(receipt);
            }
        }
        return owned;
    }

    /** Consumes a paid, held in-app purchase; false when the buyer does not hold one by that token. */
    public static synchronized boolean consume(String purchaseToken) {
        JSONObject purchase = purchases.get(purchaseToken);
        if (purchase == null || purchase.optBoolean("consumed") || purchase.optInt("purchaseState") != PURCHASED
                || !purchase.optString("type").equals("inapp")) {
            return false;
        }
        put(purchase, "consumed", true);
        return true;
    }

    /** Acknowledges a paid, held purchase; false when the buyer does not hold one by that token. */
    public static synchronized boolean acknowledge(String purchaseToken) {
        JSONObject purchase = purchases.get(purchaseToken);
        if (purchase == null || purchase.optBoolean("consumed") || purchase.optInt("purchaseState") != PURCHASED) {
            return false;
        }
        put(purchase, "acknowledged", true);
        return true;
    }

    private static String token() {
        StringBuilder token = new StringBuilder();
        while (token.length() < 40) {
            token.append(Integer.toHexString(random.nextInt(16)));
        }
        return token.toString();
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject json(Object... namesAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            put(object, (String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }

    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
