/*
 * Encodes and decodes the packet body exchanged on the TCP session in protobuf wire format, with
 * four optional scalar fields. Fields left at their default values are neither counted nor
 * written.
 */
package com.zalvovan.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/**
 * Protobuf-nano frame of the TCP session: the service it is for (field 1), the message type
 * (field 2), the sequence number (field 3) and the message itself (field 4).
 */
public final class BasePacket extends MessageNano {
    public String serviceCode;
    public int msgType;
    public long sequence;
    public byte[] payload;

    public BasePacket() {
        clear();
    }

    public static BasePacket parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        // Merging into a fresh, cleared packet means that fields absent from data keep their
        // defaults, and a field that appears twice keeps the last value read.
        return MessageNano.mergeFrom(new BasePacket(), data);
    }

    /**
     * Defaults mark fields as unset, so a cleared packet encodes to zero bytes; a cachedSize of -1
     * means the size is not yet computed.
     */
    public BasePacket clear() {
        this.serviceCode = "";
        this.msgType = 0;
        this.sequence = 0L;
        this.payload = WireFormatNano.EMPTY_BYTES;
        this.cachedSize = -1;
        return this;
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Each field is counted only under the same condition writeTo uses, which keeps the size
        // equal to the bytes written.
        if (!this.serviceCode.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, this.serviceCode);
        }
        if (this.msgType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, this.msgType);
        }
        if (this.sequence != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(3, this.sequence);
        }
        if (this.payload.length != 0) {
            size += CodedOutputByteBufferNano.computeBytesSize(4, this.payload);
        }
        return size;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!this.serviceCode.equals("")) {
            output.writeString(1, this.serviceCode);
        }
        if (this.msgType != 0) {
            output.writeInt32(2, this.msgType);
        }
        if (this.sequence != 0L) {
            output.writeInt64(3, this.sequence);
        }
        if (this.payload.length != 0) {
            output.writeBytes(4, this.payload);
        }
        super.writeTo(output);
    }

    @Override
    public BasePacket mergeFrom(CodedInputByteBufferNano input) throws IOException {
        // Tag 0 means end of input. Every other tag is the field number shifted left three bits
        // plus the wire type, for example field 4 as bytes: (4<<3)|2 = 34, and field 2 as a
        // varint: (2<<3)|0 = 16.
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    this.serviceCode = input.readString();
                    break;
                case 16:
                    this.msgType = input.readInt32();
                    break;
                case 24:
                    this.sequence = input.readInt64();
                    break;
                case 34:
                    this.payload = input.readBytes();
                    break;
                default:
                    // Unknown fields are skipped, not rejected; a false return, as for an
                    // end-group tag, ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }
}
