/*
 * Carries the request for starting a store transaction: store type, game code, player ID, platform
 * code, item, world, mode flag and a string map of extra parameters. Every constructor takes the
 * game code from configuration and the player ID from the session, and sets mode flag "NM".
 * getObject rebuilds an instance from JSON, and toJSONString writes the fixed fields plus the
 * parameters as a payload list. PurchaseStartData reads its reserved value from these parameters.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request data for starting a transaction; platformCode is always "zalvovan", whatever the
 * constructor is given.
 */
public class TransactionData {

    private String storeType = "";
    private String gameCode = "";
    private String platformId = "";
    private String platformCode = "";
    private String itemId= "";
    private String worldId = "";
    /**
     * Set to "NM" in each constructor; getObject overwrites it, with an empty string when the JSON
     * lacks modeFlag.
     */
    private String modeFlag = "";

    /**
     * Extra key-value pairs; toJSONString sends each one as its own single-key object inside
     * payload.
     */
    private Map<String, String> params = new HashMap<>();

    public TransactionData() {
        this.storeType = "googleplay";
        this.gameCode = ConfigurationImpl.getInstance().getGameCode();
        this.platformId = SessionImpl.getInstance().getPlayerID();
        this.platformCode = "zalvovan";
        this.modeFlag = "NM";
    }

    /**
     * Of the arguments only storeType is kept; gameCode comes from configuration instead.
     */
    @Deprecated
    public TransactionData(String storeType, String gameCode) {
        this.storeType = storeType;
        this.gameCode = ConfigurationImpl.getInstance().getGameCode();
        this.platformId = SessionImpl.getInstance().getPlayerID();
        this.platformCode = "zalvovan";
        this.modeFlag = "NM";
    }

    /**
     * Only storeType is kept; the platformCode and itemId arguments are ignored, so itemId stays
     * empty until setItemId.
     */
    @Deprecated
    public TransactionData(String storeType, String platformCode, String itemId) {
        this.storeType = storeType;
        this.gameCode = ConfigurationImpl.getInstance().getGameCode();
        this.platformId = SessionImpl.getInstance().getPlayerID();
        this.platformCode = "zalvovan";
        this.modeFlag = "NM";
    }

    public TransactionData(String storeType) {
        this.storeType = storeType;
        this.gameCode = ConfigurationImpl.getInstance().getGameCode();
        this.platformId = SessionImpl.getInstance().getPlayerID();
        this.platformCode = "zalvovan";
        this.modeFlag = "NM";
    }

    /**
     * Same as the three-argument form; productName is not stored either.
     */
    @Deprecated
    public TransactionData(String storeType, String platformCode, String itemId, String productName) {
        this.storeType = storeType;
        this.gameCode = ConfigurationImpl.getInstance().getGameCode();
        this.platformId = SessionImpl.getInstance().getPlayerID();
        this.platformCode = "zalvovan";
        this.modeFlag = "NM";
    }

    /**
     * Parses JSON that uses the keys toJSONString writes. The instance comes from the default
     * constructor, so store type, game code and player ID are that constructor's values. modeFlag
     * is always applied, itemId and worldId only when non-empty, and payload entries only when
     * payload is a JSON array. Malformed text is rethrown unchecked.
     */
    public static TransactionData getObject(String data) {
        try {
            JSONObject jo = new JSONObject(data);

            String storeCd = jo.optString("StoreCD");
            String gameCode = jo.optString("gameCode");
            String zalvovanId = jo.optString("platformId");
            String tag = jo.optString("platformCode");
            String itemId = jo.optString("itemId");
            String worldId = jo.optString("worldId");

            if (TextUtils.isEmpty(zalvovanId))
                zalvovanId = SessionImpl.getInstance().getPlayerID();

            TransactionData obj = new TransactionData();
            obj.setModeFlag(jo.optString("modeFlag"));
            if (!TextUtils.isEmpty(itemId)) {
                obj.setItemId(itemId);
            }
            if (!TextUtils.isEmpty(worldId)) {
                obj.setWorldId(worldId);
            }

            if (jo.has("payload")) {
                JSONArray payload = jo.optJSONArray("payload");

                // Every key of each array element becomes a parameter. For example, payload
                // [{"a":"1"},{"b":"2","c":"3"}] adds a, b and c, and a repeated key keeps the last
                // value.
                if (payload != null && payload.length() > 0) {
                    for (int i=0; i<payload.length(); i++) {
                        JSONObject j = payload.optJSONObject(i);

                        Iterator<String> keys = j.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // optString turns non-string values into their text, so 5 becomes "5".
                            String v = j.optString(key);
                            obj.addParam(key, v);
                        }
                    }
                }
            }

            return obj;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void addParam(String key, String value) {
        this.params.put(key, value);
    }

    /**
     * putAll overwrites parameters already present under the same keys.
     */
    public void addParams(Map<String, String> params) {
        this.params.putAll(params);
    }

    public String getGameCode() {
        return this.gameCode;
    }

    public String getItemId() {
        return this.itemId;
    }

    public String getModeFlag() {
        return this.modeFlag;
    }

    public String getParam(String key) {
        return this.params.get(key);
    }

    /**
     * Returns the live map, so changes the caller makes show up in toJSONString.
     */
    public Map<String, String> getParams() {
        return this.params;
    }

    public String getPlatformCode() {
        return this.platformCode;
    }

    public String getPlatformId() {
        return this.platformId;
    }

    public String getStoreType() {
        return this.storeType;
    }

    public String getWorldId() {
        return this.worldId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setModeFlag(String modeFlag) {
        this.modeFlag = modeFlag;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public void setWorldId(String worldId) {
        this.worldId = worldId;
    }

    public String toJSONString() {
        JSONObject jo = new JSONObject();

        try {
            jo.put("StoreCD", this.storeType);
            jo.put("gameCode", this.gameCode);
            jo.put("platformId", this.platformId);
            jo.put("platformCode", this.platformCode);
            jo.put("itemId", this.itemId);
            jo.put("worldId", this.worldId);
            jo.put("modeFlag", this.modeFlag);

            // payload is omitted when there are no parameters. It is written as the array's text
            // in a string value, not as a nested array, so params {a=1} give
            // "payload":"[{\"a\":\"1\"}]". Entries follow HashMap iteration order, which is
            // unspecified.
            if (this.params.size() > 0) {
                JSONArray payload = new JSONArray();
                Iterator<Map.Entry<String, String>> iterator = this.params.entrySet().iterator();

                     while(iterator.hasNext()) {
                         Map.Entry<String, String> entry = iterator.next();
                         JSONObject obj = new JSONObject();
                         obj.put(entry.getKey(), entry.getValue());
                         payload.put(obj);
                     }

                if (payload.length() > 0) {
                    jo.put("payload", payload.toString());
                }
            }
            return jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }


    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call, so checked exceptions from parsing leave
        // getObject without a throws clause.
        throw (T) thrown;
    }

}
