/*
 * Holds a two-field protobuf nano message, an int cause and a string message, and converts it to
 * and from the wire format. Field 1 is written as a varint and field 2 as a length-delimited
 * string, each only when it differs from its clear() default. For that reason
 * computeSerializedSize and writeTo must skip exactly the same fields. Parsing starts from a
 * cleared instance and overwrites a field each time its tag arrives.
 */
package com.zalvovan.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

public final class CloseSessionNtf extends MessageNano {
    /**
     * Shared zero-length array, built lazily under the library lock; it is volatile so the
     * double-checked read in emptyArray sees a fully set reference.
     */
    private static volatile CloseSessionNtf[] emptyArrayCache;
    public int cause;
    public String message;

    public CloseSessionNtf() {
        clear();
    }

    public static CloseSessionNtf[] emptyArray() {
        if (emptyArrayCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyArrayCache == null) {
                    emptyArrayCache = new CloseSessionNtf[0];
                }
            }
        }
        return emptyArrayCache;
    }

    public static CloseSessionNtf parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new CloseSessionNtf(), data);
    }

    public CloseSessionNtf clear() {
        this.cause = 0;
        this.message = "";
        // -1 tells MessageNano the cached size is stale, so the next size query recomputes it
        // after the reset.
        this.cachedSize = -1;
        return this;
    }

    @Override
    protected int computeSerializedSize() {
        int computeSerializedSize = super.computeSerializedSize();
        int i = this.cause;
        if (i != 0) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(1, i);
        }
        // A message equal to "" adds nothing, matching writeTo, which omits it; a receiver then
        // reads the default back from clear().
        return !this.message.equals("") ? computeSerializedSize + CodedOutputByteBufferNano.computeStringSize(2, this.message) : computeSerializedSize;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        int i = this.cause;
        if (i != 0) {
            output.writeInt32(1, i);
        }
        if (!this.message.equals("")) {
            output.writeString(2, this.message);
        }
        super.writeTo(output);
    }

    @Override
    public CloseSessionNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            // Tag 8 is field 1 as a varint and tag 18 is field 2 length-delimited, from (field <<
            // 3) | wire type; a repeated tag overwrites the earlier value.
            if (tag != 8) {
                if (tag != 18) {
                    // Other tags are skipped; when parseUnknownField returns false, parsing stops
                    // and the fields read so far are kept.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                } else {
                    this.message = input.readString();
                }
            } else {
                this.cause = input.readInt32();
            }
        }
    }

    public static CloseSessionNtf parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new CloseSessionNtf().mergeFrom(input);
    }
}
