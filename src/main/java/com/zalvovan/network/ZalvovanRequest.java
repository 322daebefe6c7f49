package com.zalvovan.network;

import android.text.TextUtils;

import e.a.b.k;
import e.a.b.m;
import e.a.b.n;
import e.a.b.p;
import e.a.b.x.g;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ZalvovanRequest extends n<String> {

    private p.b<String> listener;
    private Map<String, String> headers;
    private n.c_2 priority;

    private byte[] body;
    private String contentType;
    private String charset;

    /**
     * Constructor
     */
    public ZalvovanRequest(
            int method,
            String url,
            n.c_2 priority,
            Map<String, String> headers,
            p.b<String> listener,
            p.a errorListener) {
        super(method, url, errorListener);

        this.priority = priority;
        this.headers = headers;
        this.listener = listener;
    }

    /**
     * Passes the response to the listener
     */
    @Override
    protected void a(String response) {
        if (listener != null) {
            listener.a(response);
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
        // The custom type is used only when both parts are set; otherwise the parent's default
        // applies.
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
    public n.c_2 getPriority() {
        // A null priority passed to the constructor falls back to the parent's default.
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
    protected p<String> a(k response) {
        // Without a response or its header map there is nothing to read the encoding from, so this
        // is reported as an error rather than a success.
        if (response == null ||
                response.c == null) 
            return p.a(new m(response));

        // A missing or zero-length body succeeds with an empty string, so the listener never
        // receives null for a bodiless reply.
        if (response.b == null ||
            response.b.length <= 0)
            return p.a("", g.a(response));

        String encoding = response.c.get("Content-Encoding");
        // Only the exact, case-sensitive value "deflate" is inflated; any other encoding falls
        // through to plain charset decoding.
        if(!TextUtils.isEmpty(encoding)
                && encoding.equals("deflate")) {
            try {
                ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                // The true flag expects raw deflate data with no zlib header or checksum; a
                // zlib-wrapped body fails with DataFormatException.
                Inflater inflater = new Inflater(true);

                inflater.setInput(response.b);

                byte[] buf = new byte[1024];
                // This loop ends only when the stream's end marker arrives; input cut off before
                // it keeps inflate returning zero.
                while (!inflater.finished()) {
                    int count = inflater.inflate(buf);
                    responseBytes.write(buf, 0, count);
                }

                // Inflated bytes are decoded with the platform default charset, not the response
                // charset.
                return p.a(new String(responseBytes.toByteArray()), g.a(response));
            } catch (DataFormatException e) {
                e.printStackTrace();
                return p.a(new m(response));
            }

        } else {
            String str = null;
            try {
                // The charset comes from the response headers, with UTF-8 used when none is named.
                str = new String(response.b,
                        g.a(response.c, "UTF-8"));
                return p.a(str, g.a(response));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return p.a(new m(response));
            }
        }
    }
}
