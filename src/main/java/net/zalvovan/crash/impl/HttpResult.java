/*
 * Holds one request's result code and message, both final; any nonzero code counts as failure, and
 * toString prints both, such as HttpResult(0, null).
 */
package net.zalvovan.crash.impl;

/**
 * The outcome of one request of HttpAsyncTask2: code 0 is success.
 */
class HttpResult {
    private final int code;
    private final String message;

    HttpResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    int getCode() {
        return code;
    }

    String getMessage() {
        return message;
    }

    boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "HttpResult(" + code + ", " + message + ")";
    }
}
