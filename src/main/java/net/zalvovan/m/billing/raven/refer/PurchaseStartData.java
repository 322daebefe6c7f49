/*
 * Holds an item ID and a reserved JSON string for starting a purchase. It is filled either from a
 * TransactionData's item ID and reserved parameter or from its own JSON form, and toJSONString
 * writes it back out with the same two keys.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.Log;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class PurchaseStartData {
    private String itemId = "";
    private String reserved = "";

    public PurchaseStartData(TransactionData transactionData) {
        if (transactionData != null) {
            String reserved = null;
            try {
                // itemId is copied before reserved is parsed, so it survives when the reserved
                // parameter is absent or not a JSON object; in that case reserved stays empty.
                this.itemId = transactionData.getItemId();
                reserved = transactionData.getParam("reserved");
                this.reserved = new JSONObject(reserved).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getItemId() {
        return itemId;
    }

    public String getReserved() {
        return reserved;
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();
        Log.d("PurchaseStartData", "toJSONString");
        try {
            json.put("itemId", this.itemId);
            json.put("reserved", this.reserved);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json.toString();
    }

    public PurchaseStartData(String jsonStr) {
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject json = new JSONObject(jsonStr);
                // getString throws on a missing key; the exception is printed and any field
                // already set is kept.
                this.itemId = json.getString("itemId");
                this.reserved = json.getString("reserved");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
