/*
 * Carries the outcome of every SDK call as an immutable value. All five fields are final and set
 * by one private constructor. The public constructors call it and fill in the default domain,
 * detail code 0 or HTTP status 0 wherever they take none. Callers test isSuccess, read the parts
 * through the getters and log toString.
 */
package com.zalvovan;

/**
 * The outcome of an SDK call: a code (0 for success), a detail code that tells the failing step,
 * a message, the HTTP status of a network failure (0 when there was none) and the domain that
 * produced it.
 */
public class Result {
    /**
     * Every constructor without a domain argument uses this domain.
     */
    private static final String DEFAULT_DOMAIN = "NETMARBLES_DOMAIN";

    public static final int SUCCESS = 0;
    /** A service step failed: a push token could not be had, or the session lacks what it needs. */
    public static final int SERVICE = 1048578;

    private final String domain;
    private final int code;
    private final int detailCode;
    private final String message;
    private final int httpStatusCode;

    public Result(int code, String message) {
        this(DEFAULT_DOMAIN, code, 0, message, 0);
    }

    public Result(int code, int detailCode, String message) {
        this(DEFAULT_DOMAIN, code, detailCode, message, 0);
    }

    /**
     * The only public way to set an HTTP status; it always takes the default domain and detail
     * code 0.
     */
    public Result(int code, String message, int httpStatusCode) {
        this(DEFAULT_DOMAIN, code, 0, message, httpStatusCode);
    }

    /**
     * A result from another domain, such as a channel SDK ("GOOGLEPLUS_DOMAIN"), whose code is
     * that SDK's own.
     */
    public Result(String domain, int code, String message) {
        this(domain, code, 0, message, 0);
    }

    public Result(String domain, int code, int detailCode, String message) {
        this(domain, code, detailCode, message, 0);
    }

    private Result(String domain, int code, int detailCode, String message, int httpStatusCode) {
        this.domain = domain;
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
        this.httpStatusCode = httpStatusCode;
    }

    public int getCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getDomain() {
        return domain;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Success looks only at the code, so a result of any domain with code 0 counts as success,
     * whatever its detail code or HTTP status.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        // Example: new Result(1, 2, "m") prints as Result{Domain=<default domain>, Code=1,
        // DetailCode=2, Message=m, HttpStatusCode=0}, and a null message prints as null.
        StringBuilder builder = new StringBuilder();
        builder.append("Result{");
        builder.append("Domain=").append(domain);
        builder.append(", Code=").append(code);
        builder.append(", DetailCode=").append(detailCode);
        builder.append(", Message=").append(message);
        builder.append(", HttpStatusCode=").append(httpStatusCode);
        builder.append("}");
        return builder.toString();
    }
}
