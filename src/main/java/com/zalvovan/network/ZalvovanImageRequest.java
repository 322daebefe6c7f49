/*
 * A Volley ImageRequest that adds per-request headers. The constructor fixes the decode options
 * and keeps the map, and Volley calls getHeaders when it sends the request.
 */
package com.zalvovan.network;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.Collections;
import java.util.Map;

/**
 * A GET request for an image, sent with the caller's headers. The image is decoded at its full
 * size in ARGB_8888.
 */
public class ZalvovanImageRequest extends ImageRequest {

    private Map<String, String> headers;

    public ZalvovanImageRequest(
            String url,
            Map<String, String> headers,
            Response.Listener<Bitmap> listener,
            Response.ErrorListener errorListener) {
        // A maximum width and height of 0 mean no resizing in Volley, so the scale type has no
        // effect here.
        super(url, listener, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, errorListener);

        // Kept as given, not copied, so later changes by the caller show up in the request.
        this.headers = headers;
    }

    /**
     * Returns the headers; none when the caller gave null.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (headers == null) {
            return Collections.emptyMap();
        }
        return headers;
    }
}
