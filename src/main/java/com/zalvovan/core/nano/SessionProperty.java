/*
 * Round-trips a two-string protobuf-nano message between bytes and the public key and value
 * fields. clear sets both to the empty string and marks the size cache stale.
 * computeSerializedSize and writeTo then emit only the non-empty fields, key before value.
 * mergeFrom reads them back in any order.
 */
package com.zalvovan.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/**
 * Protobuf-nano message with string key (field 1) and string value (field 2); fields holding ""
 * are left off the wire.
 */
public final class SessionProperty extends MessageNano {
    /**
     * Shared zero-length array, built at most once under the library's lazy-init lock; volatile so
     * a thread that skips the lock still sees the finished array.
     */
    private static volatile SessionProperty[] emptyArrayCache;
    public String key;
    public String value;

    public SessionProperty() {
        clear();
    }

    /**
     * Double-checked init: the outer check skips the lock once the array exists, and the inner one
     * stops a second thread that also saw null from making another.
     */
    public static SessionProperty[] emptyArray() {
        if (emptyArrayCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyArrayCache == null) {
                    emptyArrayCache = new SessionProperty[0];
                }
            }
        }
        return emptyArrayCache;
    }

    public static SessionProperty parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        // Reads the whole array into a fresh message and throws InvalidProtocolBufferNanoException
        // on malformed bytes.
        return MessageNano.mergeFrom(new SessionProperty(), data);
    }

    public SessionProperty clear() {
        // Both must stay non-null, since size and write call equals on them.
        this.key = "";
        this.value = "";
        // -1 marks the cached size as not computed, so the next size query works it out again from
        // the current fields.
        this.cachedSize = -1;
        return this;
    }

    @Override
    protected int computeSerializedSize() {
        int computeSerializedSize = super.computeSerializedSize();
        if (!this.key.equals("")) {
            computeSerializedSize += CodedOutputByteBufferNano.computeStringSize(1, this.key);
        }
        // Example: key "a" and value "" give 3 bytes (one tag byte, one length byte and one data
        // byte for the key), with nothing for the value.
        return !this.value.equals("") ? computeSerializedSize + CodedOutputByteBufferNano.computeStringSize(2, this.value) : computeSerializedSize;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!this.key.equals("")) {
            output.writeString(1, this.key);
        }
        if (!this.value.equals("")) {
            output.writeString(2, this.value);
        }
        super.writeTo(output);
    }

    @Override
    public SessionProperty mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // Tag 10 is field 1 and 18 is field 2, both length-delimited; 0 ends the input.
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            // A repeated key or value overwrites the earlier one, so the last occurrence on the
            // wire wins.
            if (tag != 10) {
                if (tag != 18) {
                    // Any other field is skipped; a false return means an end-group tag, which
                    // ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                } else {
                    this.value = input.readString();
                }
            } else {
                this.key = input.readString();
            }
        }
    }

    public static SessionProperty parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new SessionProperty().mergeFrom(input);
    }
}
