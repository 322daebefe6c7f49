/*
 * Builds a JSON request describing a store query. It carries the game code from configuration and
 * the player ID from the session, plus store type, kind and source, and optional world, character,
 * revision and extra parameters. The constructors fill the identity fields, setters or getObject
 * adjust the rest, and toJSONString writes each optional value only when it is set.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuData {
    private String gameCode = "";
    private String platformId = "";
    private String storeType = "";
    private String worldId = "";
    private String kindType = "D";
    private String source = "store";
    private String characterId = "";
    /**
     * 0 means unset; toJSONString writes revision only when it is non-zero.
     */
    private long revision = 0;
    private Map<String, String> params = new HashMap<>();

    public SkuData() {
        // Default store type; the other constructors take the store type as an argument.
        this.storeType = "googleplay";
        this.gameCode = ConfigurationImpl.getInstance().getGameCode();
        this.platformId = SessionImpl.getInstance().getPlayerID();
    }

    /**
     * applicationId and langCd are not stored, so this behaves like SkuData(String).
     */
    @Deprecated
    public SkuData(String storeType, String applicationId, String langCd) {
        this.storeType = storeType;
        this.gameCode = ConfigurationImpl.getInstance().getGameCode();
        this.platformId = SessionImpl.getInstance().getPlayerID();
    }

    public SkuData(String storeType) {
        this.storeType = storeType;
        this.gameCode = ConfigurationImpl.getInstance().getGameCode();
        this.platformId = SessionImpl.getInstance().getPlayerID();
    }

    /**
     * Starts from the default constructor, then overwrites store type, kind and source with the
     * JSON values. A missing storeCd, kindType or source yields an empty string rather than the
     * default, while worldId is set only when present. Malformed text is rethrown unchecked.
     */
    public static SkuData getObject(String json) {
        try {
            JSONObject jSONObject = new JSONObject(json);
            SkuData skuData = new SkuData();
            skuData.setStoreType(jSONObject.optString("storeCd"));
            skuData.setKindType(jSONObject.optString("kindType"));
            skuData.setSource(jSONObject.optString("source"));
            if (jSONObject.has("worldId")) {
                skuData.setWorldId(jSONObject.optString("worldId"));
            }
            return skuData;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public void addParam(String key, String value) {
        this.params.put(key, value);
    }

    public String getGameCode() {
        return this.gameCode;
    }

    public String getKindType() {
        return this.kindType;
    }

    public String getParam(String str) {
        return this.params.get(str);
    }

    public Map<String, String> getParams() {
        return this.params;
    }

    public String getStoreType() {
        return this.storeType;
    }

    public void setCharacterId(String characterId) {
        this.characterId = characterId;
    }

    public void setKindType(String kindType) {
        this.kindType = kindType;
    }

    /**
     * Replaces the map itself rather than copying entries into it, so later addParam calls write
     * into the caller's map.
     */
    public void setParam(Map<String, String> map) {
        this.params = map;
    }

    public void setPlatformId(String str) {
        this.platformId = str;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Deprecated
    public void setStoreType(StoreType storeType) {
        this.storeType = storeType.getType();
    }

    public void setWorldId(String worldId) {
        this.worldId = worldId;
    }

    public String toJSONString() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("gameCode", this.gameCode);
            jSONObject.put("source", this.source);
            jSONObject.put("kindType", this.kindType);
            jSONObject.put("storeCd", this.storeType);
            // userKey, worldId and characterId are written only when non-empty.
            if (!TextUtils.isEmpty(this.platformId)) {
                jSONObject.put("userKey", this.platformId);
            }
            if (!TextUtils.isEmpty(this.worldId)) {
                jSONObject.put("worldId", this.worldId);
            }
            if (!TextUtils.isEmpty(this.characterId)) {
                jSONObject.put("characterId", this.characterId);
            }
            if (this.revision != 0) {
                jSONObject.put("revision", this.revision);
            }
            // Extra parameters go in as top-level keys after the fixed ones, so a parameter named
            // gameCode or storeCd replaces that value.
            if (this.params != null && this.params.size() > 0) {
                Map<String, String> map = this.params;
                if (map != null) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        jSONObject.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            return jSONObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    /**
     * T is inferred as RuntimeException at the call, so checked exceptions from parsing leave
     * getObject without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
