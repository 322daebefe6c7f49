/*
 * Wraps one optional SessionInfo message as protobuf nano field 1 and converts it to and from wire
 * format. A null session means the field is absent: it adds no bytes and nothing is written.
 * Parsing creates the SessionInfo when field 1 first appears and merges any later occurrence into
 * the same instance.
 */
package com.zalvovan.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

public final class GetSessionPropertyReq extends MessageNano {
    private static volatile GetSessionPropertyReq[] emptyArrayCache;
    public SessionInfo session;

    public GetSessionPropertyReq() {
        clear();
    }

    public static GetSessionPropertyReq[] emptyArray() {
        if (emptyArrayCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyArrayCache == null) {
                    emptyArrayCache = new GetSessionPropertyReq[0];
                }
            }
        }
        return emptyArrayCache;
    }

    public static GetSessionPropertyReq parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetSessionPropertyReq(), data);
    }

    public GetSessionPropertyReq clear() {
        // Null marks the nested message as absent, unlike the scalar defaults used for int and
        // string fields.
        this.session = null;
        this.cachedSize = -1;
        return this;
    }

    @Override
    protected int computeSerializedSize() {
        int computeSerializedSize = super.computeSerializedSize();
        SessionInfo sessionInfo = this.session;
        // computeMessageSize counts the tag, the length prefix and the nested size, so it must
        // agree with writeMessage in writeTo.
        return sessionInfo != null ? computeSerializedSize + CodedOutputByteBufferNano.computeMessageSize(1, sessionInfo) : computeSerializedSize;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        SessionInfo sessionInfo = this.session;
        if (sessionInfo != null) {
            output.writeMessage(1, sessionInfo);
        }
        super.writeTo(output);
    }

    @Override
    public GetSessionPropertyReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            if (tag != 10) {
                if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            } else {
                // Reusing an existing instance makes repeated field-1 entries merge into one
                // SessionInfo instead of replacing it.
                if (this.session == null) {
                    this.session = new SessionInfo();
                }
                input.readMessage(this.session);
            }
        }
    }

    public static GetSessionPropertyReq parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new GetSessionPropertyReq().mergeFrom(input);
    }
}
