/*
 * Sends an HTTP request through Volley and turns the reply into a String for a listener. The
 * caller builds it with a method, URL, priority and headers, and may set a raw body and its
 * content type. Volley then reads these through getBody, getBodyContentType, getHeaders and
 * getPriority while sending. When the reply arrives, parseNetworkResponse either inflates a raw
 * deflate body or decodes the bytes with the declared charset, and Volley later passes the String
 * to deliverResponse.
 */
package com.zalvovan.network;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ZalvovanRequest extends Request<String> {

    /**
     * Null is allowed, in which case deliverResponse drops the result.
     */
    private Response.Listener<String> listener;
    /**
     * Held by reference and handed to Volley unchanged by getHeaders.
     */
    private Map<String, String> headers;
    /**
     * Null means Volley's default priority is used, as getPriority shows.
     */
    private Request.Priority priority;

    /**
     * Stays null until setBody is called, and Volley treats a null body as a request with no body.
     */
    private byte[] body;
    /**
     * Used only when both this and charset are non-empty.
     */
    private String contentType;
    private String charset;

    /**
     * Constructor
     */
    public ZalvovanRequest(
            int method,
            String url,
            Request.Priority priority,
            Map<String, String> headers,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.priority = priority;
        this.headers = headers;
        this.listener = listener;
    }

    /**
     * Passes the response to the listener
     */
    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Returns the body
     */
    @Override
    public byte[] getBody() {
        return this.body;
    }

    /**
     * Returns the contentType
     */
    @Override
    public String getBodyContentType() {
        // Falls back to Volley's default content type unless both parts are set; with
        // "application/json" and "UTF-8" the value becomes "application/json; charset=UTF-8".
        if (TextUtils.isEmpty(contentType) ||
                TextUtils.isEmpty(charset))
            return super.getBodyContentType();

        return contentType + "; charset=" + charset;
    }

    /**
     * Returns the headers
     */
    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Returns the priority
     */
    @Override
    public Request.Priority getPriority() {
        return (priority == null) ? super.getPriority() : priority;
    }

    /**
     * Set the body
     */
    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Set the body content type
     */
    public void setBodyContentType(String contentType, String charset) {
        this.contentType = contentType;
        this.charset = charset;
    }

    /**
     * Parses the network response, inflating deflate-encoded bodies
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Without a response or its headers there is nothing to parse or cache, so the request
        // fails with a ParseError.
        if (response == null ||
                response.headers == null) 
            return Response.error(new ParseError(response));

        // An empty body counts as success with an empty string and still carries the cache
        // headers.
        if (response.data == null ||
            response.data.length <= 0)
            return Response.success("", HttpHeaderParser.parseCacheHeaders(response));

        // The comparison is exact and case-sensitive, so only a value of exactly "deflate" takes
        // the inflate path; any other encoding is decoded as text.
        String encoding = response.headers.get("Content-Encoding");
        if(!TextUtils.isEmpty(encoding)
                && encoding.equals("deflate")) {
            try {
                ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                // The true argument makes it expect raw deflate data with no zlib header or
                // checksum.
                Inflater inflater = new Inflater(true);

                inflater.setInput(response.data);

                // Output is drained up to 1024 bytes per pass into responseBytes, so an inflated
                // body of any size is collected.
                byte[] buf = new byte[1024];
                // This loop ends when the stream's end marker arrives; input cut off before it
                // is reported as an error.
                while (!inflater.finished()) {
                    int count = inflater.inflate(buf);
                    // All input was supplied up front, so a zero-byte pass that is not finished
                    // and is waiting for more input or a preset dictionary cannot make progress;
                    // ending the inflater frees its native memory before failing.
                    if (count == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                        inflater.end();
                        return Response.error(new ParseError(response));
                    }
                    responseBytes.write(buf, 0, count);
                }

                // The inflated bytes are decoded with the platform default charset, not a charset
                // from the headers.
                return Response.success(new String(responseBytes.toByteArray()), HttpHeaderParser.parseCacheHeaders(response));
            } catch (DataFormatException e) {
                e.printStackTrace();
                return Response.error(new ParseError(response));
            }

        } else {
            String str = null;
            try {
                // Uses the charset named in Content-Type, falling back to UTF-8 when none is
                // given.
                str = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                return Response.success(str, HttpHeaderParser.parseCacheHeaders(response));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return Response.error(new ParseError(response));
            }
        }
    }
}
