/*
 * Collects what the monitored stream reports through its setters and logs twice: once when the
 * response head is parsed and once when the exchange completes. Its fields are plain, neither
 * synchronized nor volatile.
 */
package net.zalvovan.crash.impl;

/**
 * One monitored HTTP exchange: what HttpMonitorInputStream reads of the response head and body.
 * It completes once, when the body is known to be whole or the stream fails.
 */
class HttpTransaction {
    /**
     * Taken on the creating thread; complete removes the registry entry under this id, whichever
     * thread later calls it.
     */
    private final long threadId = Thread.currentThread().getId();
    private final long startTime = DeviceUtils.getElapsedTime(false);
    private String scheme = "http";
    private long receivedBytes;
    /**
     * -1 marks the last read, the end and the total length as not yet known.
     */
    private long lastReadTime = -1;
    private long endTime = -1;
    private long totalLength = -1;
    private boolean headerParsed;
    private boolean chunked;
    private boolean hasStatusCode;
    private int statusCode = -1;
    private final StringBuilder responseHead = new StringBuilder();
    private Exception error;
    /**
     * Guards complete so the end time, registry removal and log happen once.
     */
    private boolean completed;

    void setScheme(String scheme) {
        this.scheme = scheme;
    }

    long getReceivedBytes() {
        return receivedBytes;
    }

    void addReceivedBytes(long count) {
        // Adds up across reads; the count is added as given, so the caller passes only bytes
        // actually read.
        receivedBytes += count;
    }

    void setLastReadTime(long time) {
        lastReadTime = time;
    }

    boolean isHeaderParsed() {
        return headerParsed;
    }

    void setHeaderParsed(boolean parsed) {
        headerParsed = parsed;
    }

    boolean isChunked() {
        return chunked;
    }

    void setChunked(boolean chunked) {
        this.chunked = chunked;
    }

    void appendResponseHead(String text) {
        responseHead.append(text);
    }

    String getResponseHead() {
        return responseHead.toString();
    }

    /**
     * The head is whole: the time to the first response byte is the last read so far.
     */
    void onResponseHeadParsed() {
        // Example: started at elapsed 1000 ms and last read at 1250 ms gives 250 ms.
        CrashLogger.debug(scheme + " response head " + statusCode + " after " + (lastReadTime - startTime) + " ms");
    }

    boolean hasStatusCode() {
        return hasStatusCode;
    }

    void setHasStatusCode(boolean has) {
        hasStatusCode = has;
    }

    void setStatusCode(int code) {
        statusCode = code;
    }

    void setTotalLength(long length) {
        totalLength = length;
    }

    /**
     * Ends the exchange, with the error that ended it or null, and takes it out of the registry.
     * Later calls change nothing.
     */
    void complete(Exception e) {
        if (completed) {
            return;
        }
        completed = true;
        error = e;
        endTime = DeviceUtils.getElapsedTime(false);
        TransactionRegistry.getInstance().remove(threadId);
        // The log line reads received/total bytes; total stays -1 when setTotalLength was never
        // called.
        CrashLogger.debug(scheme + " transaction " + statusCode + ", " + receivedBytes + "/" + totalLength
                + " bytes in " + (endTime - startTime) + " ms" + (error == null ? "" : ", " + error));
    }
}
