/*
 * Answers an incoming deep link. onCreate collects the query parameters of the intent's data URI,
 * picks an ISegment from the URI host through SegmentFactory, and runs it. The segment's result is
 * sent back by building a reply URI and starting ACTION_VIEW. When there is no URI or no matching
 * segment, NO_SUPPORTED_API is sent back instead. The activity finishes after every reply attempt.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.pay.deeplink.factory.SegmentFactory;
import net.zalvovan.m.billing.raven.refer.IAPResult;

@Deprecated
public class DeepLinkProxy extends Activity {

    private void sendDeepLink(Map<String, String> parameter, IAPResult result, Map<String, String> optional) {
        try {
            String gameCode = parameter.get("gameCode");
            String callbackUri = parameter.get("callbackUri");

            if (TextUtils.isEmpty(gameCode) || TextUtils.isEmpty(callbackUri)) {
                Log.d("DeepLinkProxy", "sendDeepLink fail : invalid params");
                return;
            }
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("nm" + gameCode);
            setAuthorityAndPath(builder, callbackUri);

            builder.appendQueryParameter("resultCode", Integer.toString(result.getResponse()));
            builder.appendQueryParameter("resultMsg", result.getMessage());

            if (optional != null && optional.size() > 0) {
                for (String key : optional.keySet()) {
                    builder.appendQueryParameter(key, optional.get(key));
                }
            }
            Uri url = builder.build();

            Log.d("DeepLinkProxy", "sendDeepLink : " + url.toString());
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(url);
            startActivity(i);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return and exceptions, so the proxy never
            // stays open.
            Log.d("DeepLinkProxy", "finish DeepLinkProxy Activity : " + isFinishing());
            finish();
        }
    }

    /**
     * For a repeated name, getQueryParameter returns the first value, so later duplicates are
     * dropped. An exception leaves the map partially filled or empty instead of failing.
     */
    public Map<String, String> getQueryParameters(Uri uri) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            for (String paramName : uri.getQueryParameterNames()) {
                params.put(paramName, uri.getQueryParameter(paramName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("DeepLinkProxy", "DeepLinkProxy onCreate");
        super.onCreate(savedInstanceState);

        Map<String, String> params = new HashMap<String, String>();
        // Reported when no segment handles the link, which includes a null intent or a URI without
        // data.
        IAPResult result = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API);

        Intent intent = getIntent();
        ISegment segment = null;

        if (intent != null) {
            Uri url = intent.getData();
            if (url != null) {
                params = getQueryParameters(url);
                segment = SegmentFactory.newInstance(url.getHost());
            }
        }

        if (segment != null) {
            final Map<String, String> query = params;
            // The reply reads gameCode and callbackUri from the original query, not from the
            // segment's extras, so the incoming link must carry both for a reply to go out.
            segment.execute(this, segment.convertQueryToObject(params), params, new OnSegmentCallback() {
                @Override
                public void onSegment(IAPResult segmentResult, Map<String, String> extras) {
                    sendDeepLink(query, segmentResult, extras);
                }
            });
            return;
        }
        sendDeepLink(params, result, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("DeepLinkProxy", "DeepLinkProxy onDestroy");
    }

    // Splits "authority/path" into the builder's authority and path parts
    private Uri.Builder setAuthorityAndPath(Uri.Builder b, String deepLink) {
        // Only the first '/' splits. "host/a/b" gives authority "host" and path "a/b"; "/x" gives
        // no authority and path "x"; "host/" gives authority only.
        if (deepLink.contains("/")) {
            String authority = deepLink.substring(0, deepLink.indexOf('/'));
            String path = deepLink.substring(deepLink.indexOf('/') + 1, deepLink.length());

            if (!TextUtils.isEmpty(authority))
                b.authority(authority);

            if (!TextUtils.isEmpty(path))
                b.path(path);
        } else {
            b.authority(deepLink);
        }

        return b;
    }
}
