/*
 * Handles a link that copies a stored product list. convertQueryToObject checks the query and
 * builds a SkuData, and execute reads the value stored under "NM_IAP_SKU_LIST" in the
 * "ZalvovanS.IAP" preferences and writes it under the key named by the storedKey query value. It
 * answers RESPONSE_OK once the write is issued; the SkuData only decides whether execute does the
 * copy.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.SkuData;

/**
 * - 일반적으로, 웹에서 호출한 인터페이스가 처리되어야 하는 경우를 위해서
 *   사용되는 segment 클래스
 *
 */
public class SkuListSegment extends BaseSegment implements ISegment {
    private static final String TAG = "SkuListSegment";

    /**
     * 사전에 클라이언트 리다이 렉트 URI 와 매칭되는 Segment 를 호출하는 과정에서
     * query 문자열을 key/value set 으로 추출하는 작업을 진행하는 메소드
     *
     * @param uri query 문자열이 ? 로 Separate 된 클라이언트 Redirect URI
     * @return key/value set 으로 분석된 query map 객체
     */
    @Override
    public Map<String, String> getQueryParameters(Uri uri) {
        Map<String, String> queryMap = super.getQueryParameters(uri);
        return queryMap;
    }

    /**
     * 이 메소드는 deep linking 호출 이후에, 클라이언트 리다이렉트 URI 의
     * query 문자열은 만들어지고, key/value 를 매핑시키는 Map 객체로 parameter 가 전달된다.
     *
     * 이때, 해당 query 객체를 가지고, 코드 내에서 사용될 객체 변환 및 load 하는
     * application logic 을 작성하면 된다.
     *
     * @param queryParameter query 문자열을 key/value pair 로 변환된 Map 객체
     * @return query 를 가지고, application 내에서 사용될 Data 객체
     */
    @Override
    public Object convertQueryToObject(Map<String, String> queryParameter) {
        SkuData ret = null;
        Map<String, String> copy = new HashMap<>(queryParameter);

        // All four keys must exist and be non-empty, or null is returned; storedKey is required
        // because execute uses it as the target key.
        if (!queryParameter.containsKey("storeType")
                || !queryParameter.containsKey("gameCode")
                || !queryParameter.containsKey("playerId")
                || !queryParameter.containsKey("storedKey")) return ret;

        String storeType = copy.remove("storeType");
        String gameCode = copy.remove("gameCode");
        String playerId = copy.remove("playerId");
        String storedKey = copy.remove("storedKey");
        String kindType = copy.remove("kindType");
        String worldId = copy.remove("worldId");
        String characterId = copy.remove("NMCharacterID");

        if (TextUtils.isEmpty(storeType) || TextUtils.isEmpty(gameCode)
                || TextUtils.isEmpty(playerId) || TextUtils.isEmpty(storedKey)) return ret;

        ret = new SkuData(storeType);

        if (!TextUtils.isEmpty(kindType)) ret.setKindType(kindType);
        else ret.setKindType("C");

        if (!TextUtils.isEmpty(worldId)) ret.setWorldId(worldId);

        if (!TextUtils.isEmpty(characterId)) ret.setCharacterId(characterId);

        // Keys other than the known ones pass through as extra parameters.
        if (copy.size() > 0) ret.setParam(copy);

        return ret;
    }

    /**
     * Deep Linking 실행할 Scheme 이 전달된 querydata 를 처리하기 위한 실제 로직이 작성되는 메소드
     *
     * @param objectParam Context/Activity 객체
     * @param objectData  Deep Linked Scheme 이 전달되어 만들어진 변환된 query data
     * @param queryParameter 파라메터로 변환된 Map 객체
     * @param callback 처리된 Sku 콜백 로직
     */
    @Override
    public void execute(Object objectParam, Object objectData, Map<String, String> queryParameter, OnSegmentCallback callback) {
        if (objectData != null && objectData instanceof SkuData) {
            Context context = (Context) objectParam;
            // The key is taken from the query map, not the SkuData, so execute needs the same map
            // that was converted.
            String storeKey = queryParameter.get("storedKey");
            // Passes null as the preferences name for the write; what that selects is up to
            // PreferencesManager.
            PreferencesManager.update(context, null, storeKey, PreferencesManager.read(context, "ZalvovanS.IAP", "NM_IAP_SKU_LIST"));
            // RESPONSE_OK is returned with no extras and without checking what was read or
            // written.
            if (callback != null) callback.onSegment(new IAPResult(IAPResponse.RESPONSE_OK), null);
        } else {
            if (callback != null) {
                callback.onSegment(new IAPResult(IAPResponse.INITIALIZE_FAIL.getResponse(), "unknown objectData, need SkuData object."), null);
            }
        }
    }
}
