/*
 * Holds a single int error code as protobuf nano field 1 and converts it to and from wire format.
 * Encoding skips a code of 0, the clear() default, in both computeSerializedSize and writeTo. A
 * message whose code is 0 therefore serializes to nothing and parses back with 0.
 */
package com.zalvovan.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

public final class Response extends MessageNano {
    /**
     * Lazily built shared zero-length array for callers that need an empty Response[]; the
     * double-checked lock creates at most one.
     */
    private static volatile Response[] emptyArrayCache;
    public int errorCode;

    public Response() {
        clear();
    }

    public static Response[] emptyArray() {
        if (emptyArrayCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyArrayCache == null) {
                    emptyArrayCache = new Response[0];
                }
            }
        }
        return emptyArrayCache;
    }

    public static Response parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new Response(), data);
    }

    public Response clear() {
        this.errorCode = 0;
        this.cachedSize = -1;
        return this;
    }

    @Override
    protected int computeSerializedSize() {
        int computeSerializedSize = super.computeSerializedSize();
        int i = this.errorCode;
        // Example: errorCode 300 needs a two-byte varint, so the field costs 3 bytes including the
        // one-byte tag.
        return i != 0 ? computeSerializedSize + CodedOutputByteBufferNano.computeInt32Size(1, i) : computeSerializedSize;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        int i = this.errorCode;
        if (i != 0) {
            output.writeInt32(1, i);
        }
        super.writeTo(output);
    }

    @Override
    public Response mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            if (tag != 8) {
                // Any tag other than 8 is skipped; a false result stops parsing and returns the
                // message as read.
                if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            } else {
                this.errorCode = input.readInt32();
            }
        }
    }

    /**
     * Parses a stream into a new instance, reading until readTag returns 0 at the end of input.
     */
    public static Response parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new Response().mergeFrom(input);
    }
}
