/*
 * An unchanging pair of URL and method; NetworkThread appends a GET form to the URL and uppercases
 * any other method before use.
 */
package net.zalvovan.m.billing.raven.network;

/**
 * Where a NetworkThread sends its request: the URL and the HTTP method.
 */
public class NetworkEnvironment {
    private final String url;
    private final String method;

    public NetworkEnvironment(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }
}
