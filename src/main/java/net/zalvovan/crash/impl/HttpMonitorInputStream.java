/*
 * Wraps a response input stream and feeds what is read into the HttpTransaction registered for the
 * creating thread's id. Every read updates the last-read time and the received byte count. Until
 * the head is complete, the text read is appended to the response head, which is then scanned for
 * Transfer-Encoding, Content-Length and the status code. The transaction is completed when a
 * chunked body shows a "0" line, when a Content-Length is known, when no more data is available,
 * or with the exception when a delegated call throws. A first read that does not begin with
 * "HTTP/" detaches the stream from its transaction, after which reads pass straight through.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * This {@link HttpMonitorInputStream} class that wraps an {@link java.io.InputStream}
 * and intercepts reading data.
 * <br /><br />
 *
 */
class HttpMonitorInputStream extends InputStream {
    private final InputStream delegate;
    private HttpTransaction transaction;
    /**
     * This is captured during field initialization on the constructing thread, so both
     * constructors' registry lookups and the removal on a bad status code use that thread's id.
     */
    private final long threadId = Thread.currentThread().getId();

    /**
     * -1 means no Content-Length has been parsed yet; the first parsed value is kept.
     */
    private long contentLength = -1;
    /**
     * -1 means unset; once the head is parsed this holds the response head length in characters,
     * used as the start of the body.
     */
    private long offset = -1;

    @SuppressWarnings("unused")
    public HttpMonitorInputStream(InputStream delegate) {
        this.transaction = TransactionRegistry.getInstance().get(threadId);
        this.delegate = delegate;

        if(null != transaction) {
            transaction.setScheme("http");
        }
    }

    /**
     * Unlike the one-argument constructor, this one leaves the scheme untouched when https is
     * false.
     */
    public HttpMonitorInputStream(InputStream delegate, boolean https) {
        this.transaction = TransactionRegistry.getInstance().get(threadId);
        this.delegate = delegate;

        if(https && null != transaction) {
            transaction.setScheme("https");
        }
    }

    @Override
    public final int available() throws IOException {
        try {
            return delegate.available();
        } catch (IOException e) {
            if(null != transaction) {
                transaction.complete(e);
            }
            throw e;
        }
    }

    @Override
    public final void close() throws IOException {
        try {
            delegate.close();
        } catch (IOException e) {
            if(null != transaction) {
                transaction.complete(e);
            }
            throw e;
        }
    }

    @Override
    public final void mark(int readLimit) {
        delegate.mark(readLimit);
    }

    @Override
    public final boolean markSupported() {
        return delegate.markSupported();
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        try {
            int readCount =  delegate.read(buffer);

            // Received bytes are added only after this check, so it runs on the first read, and
            // again after reads returning 0 or -1, since those add nothing.
            if(null != this.transaction && this.transaction.getReceivedBytes() == 0) {
                // At most the first 8 bytes of the array are decoded, which is enough to test for
                // the "HTTP/" prefix.
                int length = (buffer.length < 8) ? buffer.length : 8;
                String check = new String(buffer, 0, length);
                String abandonCheck = new String(check);
                abandonIfNotHttp(abandonCheck);
            }

            if(null != transaction) {
                transaction.setLastReadTime(DeviceUtils.getElapsedTime(false));

                // -1 marks the end of the stream and is not counted.
                if(readCount >= 0) {
                    transaction.addReceivedBytes(readCount);
                }

                // The text just read goes to processResponseHead and then onBodyData. On the read
                // that completes the head, the chunked branch below can also run on the same text.
                if(transaction.isHeaderParsed() == false) {
                    // Decodes only the readCount bytes just read.
                    String msg = new String(buffer, 0, Math.max(readCount, 0));
                    processResponseHead(msg);

                    onBodyData(msg);
                }

                // In chunked mode each later read is scanned for the terminating zero-size chunk.
                if(transaction.isChunked() == true) {
                    onBodyData(new String(buffer, 0, Math.max(readCount, 0)));
                }
            }
            return readCount;
        } catch (IOException e) {
            if(null != transaction) {
                transaction.complete(e);
            }
            throw e;
        }
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            int readCount = delegate.read(buffer, offset, length);

            if(null != this.transaction && this.transaction.getReceivedBytes() == 0) {
                int len = (buffer.length < 8) ? buffer.length : 8;
                String check = new String(buffer, 0, len);
                String abandonCheck = new String(check);
                abandonIfNotHttp(abandonCheck);
            }

            if(null != transaction) {
                transaction.setLastReadTime(DeviceUtils.getElapsedTime(false));

                if(readCount >= 0) {
                    transaction.addReceivedBytes(readCount);
                }

                if(transaction.isHeaderParsed() == false) {
                    // Decodes exactly the bytes this read placed at offset.
                    String msg = new String(buffer, offset, Math.max(readCount, 0));
                    processResponseHead(msg);

                    onBodyData(msg);
                }

                if(transaction.isChunked() == true) {
                    onBodyData(new String(buffer, offset, Math.max(readCount, 0)));
                }
            }
            return readCount;
        } catch (IOException e) {
            if(null != transaction) {
                transaction.complete(e);
            }
            throw e;
        }
    }

    @Override
    public final synchronized void reset() throws IOException {
        try {
            delegate.reset();
        } catch (IOException e) {
            if(null != transaction) {
                transaction.complete(e);
            }
            throw e;
        }
    }

    @Override
    public final long skip(long byteCount) throws IOException {
        try {
            return delegate.skip(byteCount);
        } catch (IOException e) {
            if(null != transaction) {
                transaction.complete(e);
            }
            throw e;
        }
    }

    @Override
    public int read() throws IOException {
        try {
            int dataType = delegate.read();

            if(null != transaction) {
                transaction.setLastReadTime(DeviceUtils.getElapsedTime(false));

                if (dataType >= 0) {
                    // Counts the single byte just read.
                    transaction.addReceivedBytes(1);
                }

                if(transaction.isHeaderParsed() == false) {
                    if(offset == -1) {
                        offset = dataType;
                    }

                    // No text is passed, so single-byte reads never parse the head; onBodyData can
                    // still complete the transaction through a known Content-Length or through
                    // available().
                    onBodyData("");
                }

                if(transaction.isChunked() == true) {
                    onBodyData("");
                }
            }

            return dataType;
        } catch (IOException e) {
            if(null != transaction) {
                transaction.complete(e);
            }
            throw e;
        }
    }

    /**
     * Removes the registry entry for the thread doing the read and nulls the field, so every later
     * read and failure skips transaction bookkeeping. Example: "HTTP/1.1" keeps tracking, while a
     * read beginning "<html>" detaches.
     */
    private void abandonIfNotHttp(String result) {
        if(!TextUtils.isEmpty(result) && !result.startsWith("HTTP/")) {
            transaction = null;
            TransactionRegistry.getInstance().remove(Thread.currentThread().getId());
        }
    }

    private void processResponseHead(String msg) {
        String parseString = msg;
        // split drops trailing empty strings, so text ending exactly at "\r\n\r\n" yields no empty
        // element and the head stays unparsed for this read. Example: "HTTP/1.1 200 OK\r\nA:
        // b\r\n\r\nbody" gives three parts with "" in the middle.
        String[] splitHead = parseString.split("\\r\\n");
        String sub = "";

        if(!parseString.contains("\r\n\r\n")) {
            sub = parseString;
        }
        else {
            // Keeps everything up to and including the blank line, so body text after it is not
            // added to the head.
            sub = parseString.substring(0, parseString.indexOf("\r\n\r\n") + 4);
        }

        transaction.appendResponseHead(sub);

        for(String item : splitHead) {
            if(item.equals("")) {
                transaction.setHeaderParsed(true);

                //initalize offset with header length
                offset = transaction.getResponseHead().length();

                parseHeaders(transaction.getResponseHead());
                transaction.onResponseHeadParsed();
                break;
            }
        }
    }

    private void parseHeaders(String msg) {
        String toParse = msg;
        String[] splitHead = toParse.split("\\r\\n");

        for(String item : splitHead) {
            if(item.startsWith("Transfer-Encoding:")) {
                // "Transfer-Encoding: chunked" splits on whitespace into two tokens, and the
                // second is compared ignoring case; the header name itself must match exactly.
                String [] trans = item.split("\\s+");
                if(trans.length >= 2 && trans[1].equalsIgnoreCase("chunked")) {
                    transaction.setChunked(true);
                }
            }
            else if(item.startsWith("Content-Length:")) {//get content length
                if(contentLength != -1) {//already collected
                    continue;
                }

                String [] content_len = item.split("\\s+");
                if(content_len.length >= 2) {
                    try {
                        contentLength = Long.valueOf(content_len[1]);
                    } catch (NumberFormatException e) {
                        //invalid format. ignore exception
                    }
                }
            }

            // Once chunked is seen, later header lines are not examined, so a Content-Length after
            // it is not read.
            if(transaction.isChunked() == true) {
                break;
            }
        }

        if(transaction.hasStatusCode() == false) { //parse if no status code
            // Example: "HTTP/1.1 404 Not Found" splits into four tokens, and token 1 gives 404.
            String statusString = splitHead[0];
            String[] splitstatusLine = statusString.split("\\s+"); //tokenize

            for(int i = 0; i < splitstatusLine.length; i++) {
                if(1 == i) { //status code
                    try {
                        transaction.setStatusCode(Integer.parseInt(splitstatusLine[i]));
                        transaction.setHasStatusCode(true);
                    } catch (NumberFormatException e) {
                        //invalid format
                        TransactionRegistry.getInstance().remove(threadId);
                        // A non-numeric status removes the registry entry for the constructing
                        // thread but keeps this stream's transaction reference.
                        return;
                    }
                }
            }
        }
    }

    //handle chunked body or content -> Content-Length 0
    private void onBodyData(String msg) {
        // Example: a read containing "0\r\n\r\n" yields a "0" element and completes the
        // transaction with no exception, while a chunk size such as "1a" does not match.
        if(this.transaction.isChunked() == true) { //read until received zero-chunked data
            String verify = msg;
            String[] cols = verify.split("\\r\\n");

            for(String col : cols) {
                if(col.equals("0")) {
                    this.transaction.complete((Exception)null);
                    break;
                }
            }

        }else { //get offset and read until reach to content length
            try {
                if(contentLength != -1) {
                    // With a known length the transaction completes as soon as the head is parsed,
                    // recording where the body ends rather than waiting for it. Example: a
                    // 120-character head with Content-Length 500 gives 620. The reset lets a later
                    // head be measured afresh.
                    this.transaction.setTotalLength(offset + contentLength);
                    this.transaction.complete((Exception)null);

                    //reset values after transaction completed.
                    offset = -1;
                    contentLength = -1;
                    return;
                }

                // Without a length, an empty available() completes the transaction. An IOException
                // from available() has already completed it with that exception before being
                // ignored here.
                if(this.available() < 1) {
                    this.transaction.complete((Exception)null);
                }
            } catch(IOException e) {
                //ignore
            }
        }
    }
}
