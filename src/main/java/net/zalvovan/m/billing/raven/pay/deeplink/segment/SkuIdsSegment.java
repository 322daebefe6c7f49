/*
 * Answers a link asking for product ids. convertQueryToObject builds a SkuData from the query, and
 * execute posts it as JSON to the private-ids URL from SkuEnvironment, then turns the reply into a
 * comma-separated id list. The list goes back to the OnSegmentCallback under the "ids" key with
 * RESPONSE_OK; a network error, empty reply, parse error or empty list gives EXCEPTION_OCCURE with
 * no extras.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnSkuListCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.sku.SkuEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkuIdsSegment extends BaseSegment implements ISegment {
    private static final String TAG = "SkuIdsSegment";

    @Override
    public Map<String, String> getQueryParameters(Uri uri) {
        return super.getQueryParameters(uri);
    }

    @Override
    public Object convertQueryToObject(Map<String, String> queryParameter) {
        SkuData skuData = null;
        Map<String, String> copy = new HashMap<>(queryParameter);

        // Presence is checked on the original map and emptiness after removal; a missing or empty
        // storeType, gameCode or playerId yields null.
        if (!queryParameter.containsKey("storeType")
                || !queryParameter.containsKey("gameCode")
                || !queryParameter.containsKey("playerId")) {
            return skuData;
        }

        // Removing known keys leaves only unknown ones in the copy; gameCode and playerId are
        // checked but not put on the SkuData.
        String storeType = copy.remove("storeType");
        String gameCode = copy.remove("gameCode");
        String playerId = copy.remove("playerId");
        String kindType = copy.remove("kindType");
        String worldId = copy.remove("worldId");
        String characterId = copy.remove("NMCharacterID");

        if (TextUtils.isEmpty(storeType) || TextUtils.isEmpty(gameCode) || TextUtils.isEmpty(playerId)) {
            return skuData;
        }

        skuData = new SkuData(storeType);

        if (!TextUtils.isEmpty(kindType)) skuData.setKindType(kindType);

        if (!TextUtils.isEmpty(worldId)) skuData.setWorldId(worldId);

        if (!TextUtils.isEmpty(characterId)) skuData.setCharacterId(characterId);

        // Leftover query keys pass through as extra parameters, so a=1 in the query stays in the
        // copy and reaches setParam.
        if (copy.size() > 0) skuData.setParam(copy);
        return skuData;
    }

    @Override
    public void execute(Object objectParam, Object objectData, Map<String, String> queryParameter, final OnSegmentCallback callback) {
        // Only a SkuData is accepted; anything else is answered with INITIALIZE_FAIL and no
        // request is sent.
        if (objectData == null || !(objectData instanceof SkuData)) {
            if (callback != null) {
                callback.onSegment(new IAPResult(IAPResponse.INITIALIZE_FAIL.getResponse(), "unknown objectData, need SkuData object."), null);
            }
            return;
        }

        // objectParam must be a Context, used to load the SkuEnvironment.
        Context context = (Context) objectParam;
        SkuData skuData = (SkuData) objectData;
        try {
            final Network network = new Network();

            SkuEnvironment skuEnvironment = getEnvironmentConfig(context);
            network.sendSkuList(skuEnvironment.getSkuPrivateIdsUrl(), skuData.toJSONString(), new OnSkuListCallback() {
                @Override
                public void onSkuList(int errorCode, String result) {
                    // Starts as EXCEPTION_OCCURE and is replaced only when a non-empty id list was
                    // built.
                    IAPResult iapResult = new IAPResult(IAPResponse.EXCEPTION_OCCURE);
                    Map<String, String> extras = null;

                    if (errorCode == 0 && !TextUtils.isEmpty(result)) {
                        try {
                            String format = makeResponseFormat(result);

                            // An empty JSON array gives an empty string, so it stays a failure.
                            if (!TextUtils.isEmpty(format)) {
                                iapResult = new IAPResult(IAPResponse.RESPONSE_OK);
                                extras = new HashMap<String, String>();
                                extras.put("ids", format);
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (callback != null) callback.onSegment(iapResult, extras);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onSegment(new IAPResult(IAPResponse.EXCEPTION_OCCURE), null);
            }
        }
    }

    /**
     * Reads the reply as a JSON array and joins each element's PRODUCT_CODE with commas:
     * [{"PRODUCT_CODE":"a"},{"PRODUCT_CODE":"b"}] gives "a,b". An element without that field adds
     * an empty entry, as in "a,"; a reply that is not an array, or holds a non-object, throws to
     * the caller.
     */
    private String makeResponseFormat(String skuList) throws Exception {
        StringBuilder sb = new StringBuilder();
        JSONArray array = new JSONArray(skuList);
        for(int i = 0; i < array.length() ; i++) {
            if (i != 0) sb.append(",");
            JSONObject object = array.getJSONObject(i);
            sb.append(object.optString("PRODUCT_CODE"));
        }
        Log.d(TAG, "ids=" + sb.toString());
        return sb.toString();
    }

    public SkuEnvironment getEnvironmentConfig(Context context) {
        // Returns the SkuEnvironment instance that getInstance gives for this context.
        SkuEnvironment skuEnv = SkuEnvironment.getInstance(context);
        return skuEnv;
    }
}
