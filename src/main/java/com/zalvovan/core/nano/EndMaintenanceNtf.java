/*
 * Holds a maintenance type and a service code string as protobuf nano fields 1 and 2 and converts
 * them to and from wire format. Each field is omitted on the wire when it equals its clear()
 * default of 0 or "", and size computation mirrors writeTo. During parsing, only maintenance type
 * values 0 and 1 are accepted. Any other value read is dropped, and the field keeps what it held
 * before.
 */
package com.zalvovan.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

public final class EndMaintenanceNtf extends MessageNano {
    private static volatile EndMaintenanceNtf[] emptyArrayCache;
    /**
     * mergeFrom only stores 0 or 1 here, while a direct assignment can hold any int and writeTo
     * writes any nonzero value as is.
     */
    public int maintenanceType;
    public String serviceCode;

    public EndMaintenanceNtf() {
        clear();
    }

    public static EndMaintenanceNtf[] emptyArray() {
        if (emptyArrayCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyArrayCache == null) {
                    emptyArrayCache = new EndMaintenanceNtf[0];
                }
            }
        }
        return emptyArrayCache;
    }

    public static EndMaintenanceNtf parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new EndMaintenanceNtf(), data);
    }

    public EndMaintenanceNtf clear() {
        this.maintenanceType = 0;
        this.serviceCode = "";
        this.cachedSize = -1;
        return this;
    }

    @Override
    protected int computeSerializedSize() {
        int computeSerializedSize = super.computeSerializedSize();
        int i = this.maintenanceType;
        if (i != 0) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(1, i);
        }
        // Same omission rule as writeTo: an empty code adds no bytes; otherwise the tag, length
        // prefix and UTF-8 bytes are counted.
        return !this.serviceCode.equals("") ? computeSerializedSize + CodedOutputByteBufferNano.computeStringSize(2, this.serviceCode) : computeSerializedSize;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        int i = this.maintenanceType;
        if (i != 0) {
            output.writeInt32(1, i);
        }
        if (!this.serviceCode.equals("")) {
            output.writeString(2, this.serviceCode);
        }
        super.writeTo(output);
    }

    @Override
    public EndMaintenanceNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            if (tag != 8) {
                if (tag != 18) {
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                } else {
                    this.serviceCode = input.readString();
                }
            } else {
                int value = input.readInt32();
                // Example: a read of 2 leaves maintenanceType at its previous value, which is 0 on
                // a fresh instance from parseFrom; a read of 1 is stored.
                if (value == 0 || value == 1) {
                    this.maintenanceType = value;
                }
            }
        }
    }

    public static EndMaintenanceNtf parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new EndMaintenanceNtf().mergeFrom(input);
    }
}
