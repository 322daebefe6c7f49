/*
 * Builds a purchase record from a billing server's JSON response and can turn it back into request
 * JSON. The constructor stamps the session player ID and a fixed platform code. parseResponse then
 * fills the fields and sets result, either to the server's resCode or to a local negative code
 * when the text is empty, malformed or missing required fields. Callers may then adjust the
 * account, country, token, application ID or transaction ID through setters, and toJSONString
 * emits the record only while result is 0.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
    public static final String TAG = "PurchaseData";
    private String applicationId = "";
    private String applicationKey = "";
    private String productId = "";

    private String accessToken = "";
    private String platformId = "";
    private String platformCode = "";

    private String accountSeq = "";
    /**
     * Sent under the key CountryCD and stays "KR" unless setCountryCode changes it.
     */
    private String countryCode = "KR";

    private String urlInfo = "";
    private String productTypeCd = "";
    private String provideTypeCd = "";
    private String currencyUnit = "";
    private String itemId = "";

    /**
     * Replaced only when the response has kindType; a value of "P" also requires both subscription
     * group fields.
     */
    private String kindType = "D";

    private long transactionId = 0;
    private int amount = 0;
    /**
     * Stays -1 until parseResponse runs; 0 means success and is the only value toJSONString
     * accepts.
     */
    private int result = -1;

    private String subscriptionGroupId = "";
    private int subscriptionGroupLevel = -1;

    /**
     * Sets result from serverResponse and copies the fields only when resCode is 0; any other
     * server code is kept as result and the fields keep their defaults. Local codes are -9000 for
     * empty input, -9001 for no resCode, -9006 for kind "P" without group fields, -9003 for an
     * empty applicationId, -9005 for an empty productId, and -9999 for a JSON error such as Etc01
     * not being an object. Fields read before a failing check stay set.
     */
    private void parseResponse(String serverResponse) {
        if (TextUtils.isEmpty(serverResponse)) {
            this.result = -9000;
            return;
        }

        try {
            JSONObject json = new JSONObject(serverResponse);
            this.result = json.optInt("resCode", -9001);
            if(this.result == 0) {
                // transactionId arrives as text and is parsed into a long; a missing key gives "0"
                // and so 0.
                this.transactionId = Long.parseLong(json.optString("transactionId", "0"));
                this.applicationId = json.optString("applicationId");
                this.productId = json.optString("productId");
                this.amount = json.optInt("amount");
                this.currencyUnit = json.optString("currencyUnit");
                this.applicationKey = json.optString("applicationKey");
                this.urlInfo = json.optString("urlInfo");
                this.productTypeCd = json.optString("productTypeCd");
                this.provideTypeCd = json.optString("provideTypeCd");
                // Etc01 takes the token from strMac when present, else from token, and its amount
                // overrides the top-level one. For example, amount 1200 with Etc01
                // {"amount":"1100"} leaves 1100, and an Etc01 without amount sets 0.
                if (json.has("Etc01")) {
                    JSONObject etc01 = json.getJSONObject("Etc01");
                    if (etc01.has("strMac")) {
                        this.accessToken = etc01.optString("strMac");
                    } else if (etc01.has("token")) {
                        this.accessToken = etc01.optString("token");
                    }
                    this.amount = Integer.parseInt(etc01.optString("amount","0"));
                }
                this.itemId = json.optString("itemId");
                if (json.has("kindType")) {
                    this.kindType = json.optString("kindType");
                    if (this.kindType.equals("P")) {
                        // Both keys must exist; a missing one sets -9006 and returns before the
                        // applicationId and productId checks.
                        if (json.has("subscriptionGroupId") && json.has("subscriptionGroupLevel")) {
                            this.subscriptionGroupId = json.getString("subscriptionGroupId");
                            this.subscriptionGroupLevel = json.getInt("subscriptionGroupLevel");
                        } else {
                            this.result = -9006;
                            return;
                        }
                    }
                }

                if (TextUtils.isEmpty(this.applicationId)) {
                    this.result = -9003;
                    return;
                }

                if (TextUtils.isEmpty(this.productId)) {
                    this.result = -9005;
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            this.result = -9999;
        }
    }

    /**
     * Only serverResponse is used; the applicationId and applicationKey arguments are not stored.
     */
    @Deprecated
    public PurchaseData(String applicationId, String applicationKey, String serverResponse) {
        this(serverResponse);
    }

    public PurchaseData(String serverResponse) {
        // accountSeq and platformId both start as the session's player ID; setAccountSeq can later
        // make them differ.
        this.accountSeq = this.platformId = SessionImpl.getInstance().getPlayerID();
        this.platformCode = "NM";

        // The response carries tokens and keys, so only its size is logged
        Log.d(TAG, "serverResponse length : " + (serverResponse == null ? 0 : serverResponse.length()));

        parseResponse(serverResponse);
    }

    /**
     * Unwraps a JSON envelope and parses its serverResponse field. A missing field gives an empty
     * string and so result -9000, while malformed envelope text is rethrown unchecked as the
     * original JSONException.
     */
    public static PurchaseData getObject(String json) {
        try {
            JSONObject o = new JSONObject(json);
            String s = o.optString("serverResponse");

            return new PurchaseData(s);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getKindType() {
        return kindType;
    }

    public String getPlatformCode() {
        return platformCode;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getProductId() {
        return productId;
    }

    public String getProvideTypeCd() {
        return provideTypeCd;
    }

    public int getResult() {
        return result;
    }

    public String getSubscriptionGroupId() {
        return subscriptionGroupId;
    }

    public int getSubscriptionGroupLevel() {
        return subscriptionGroupLevel;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAccountSeq(String accountSeq) {
        this.accountSeq = accountSeq;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public String toJSONString() {
        // Returns null for any non-zero result, including the local negative codes set by
        // parseResponse.
        if (this.result != 0) {
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("transactionId", this.transactionId);
            json.put("applicationId", this.applicationId);
            json.put("productId", this.productId);
            json.put("itemId", this.itemId);
            json.put("accountSeq", this.accountSeq);
            // platformId is written twice, under userId and under platformId.
            json.put("userId", this.platformId);
            json.put("amount", this.amount);
            json.put("applicationKey", this.applicationKey);
            json.put("accessToken", this.accessToken);
            json.put("platformCode", this.platformCode);
            json.put("platformId", this.platformId);
            json.put("CountryCD", this.countryCode);
            json.put("urlInfo", this.urlInfo);
            json.put("productTypeCd", this.productTypeCd);
            json.put("currencyUnit", this.currencyUnit);
            json.put("kindType", this.kindType);
            json.put("subscriptionGroupId", this.subscriptionGroupId);
            json.put("subscriptionGroupLevel", this.subscriptionGroupLevel);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json.toString();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so a checked exception passes
        // through undeclared. The RuntimeException return type lets callers write throw
        // rethrow(t), so the compiler sees that branch end.
        throw (T) thrown;
    }

}
