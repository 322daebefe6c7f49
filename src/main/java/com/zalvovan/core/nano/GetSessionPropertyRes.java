/*
 * Carries an error code, an error message and a list of SessionProperty entries as protobuf nano
 * fields 1, 2 and 4, and converts them to and from wire format. Scalars are omitted when at their
 * clear() defaults, and null list entries are skipped. computeSerializedSize and writeTo apply
 * these rules in the same way, so declared lengths match the written bytes. Parsing overwrites the
 * scalars on each occurrence and appends each run of field-4 entries after those already held.
 */
package com.zalvovan.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

public final class GetSessionPropertyRes extends MessageNano {
    private static volatile GetSessionPropertyRes[] emptyArrayCache;
    public int errorCode;
    public String errorMessage;
    /**
     * Non-null after clear(), which assigns SessionProperty's shared empty array; parsing replaces
     * it with a larger copy rather than filling it in place.
     */
    public SessionProperty[] sessionProperties;

    public GetSessionPropertyRes() {
        clear();
    }

    public static GetSessionPropertyRes[] emptyArray() {
        if (emptyArrayCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyArrayCache == null) {
                    emptyArrayCache = new GetSessionPropertyRes[0];
                }
            }
        }
        return emptyArrayCache;
    }

    public static GetSessionPropertyRes parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetSessionPropertyRes(), data);
    }

    public GetSessionPropertyRes clear() {
        this.errorCode = 0;
        this.errorMessage = "";
        this.sessionProperties = SessionProperty.emptyArray();
        this.cachedSize = -1;
        return this;
    }

    @Override
    protected int computeSerializedSize() {
        int computeSerializedSize = super.computeSerializedSize();
        int i = this.errorCode;
        if (i != 0) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(1, i);
        }
        if (!this.errorMessage.equals("")) {
            computeSerializedSize += CodedOutputByteBufferNano.computeStringSize(2, this.errorMessage);
        }
        SessionProperty[] sessionPropertyArr = this.sessionProperties;
        // Each non-null entry adds its own field-4 tag plus a length-prefixed body; an empty or
        // null array adds nothing.
        if (sessionPropertyArr != null && sessionPropertyArr.length > 0) {
            int i2 = 0;
            while (true) {
                SessionProperty[] sessionPropertyArr2 = this.sessionProperties;
                if (i2 >= sessionPropertyArr2.length) {
                    break;
                }
                SessionProperty sessionProperty = sessionPropertyArr2[i2];
                if (sessionProperty != null) {
                    computeSerializedSize += CodedOutputByteBufferNano.computeMessageSize(4, sessionProperty);
                }
                i2++;
            }
        }
        return computeSerializedSize;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        int i = this.errorCode;
        if (i != 0) {
            output.writeInt32(1, i);
        }
        if (!this.errorMessage.equals("")) {
            output.writeString(2, this.errorMessage);
        }
        SessionProperty[] sessionPropertyArr = this.sessionProperties;
        if (sessionPropertyArr != null && sessionPropertyArr.length > 0) {
            int i2 = 0;
            while (true) {
                SessionProperty[] sessionPropertyArr2 = this.sessionProperties;
                if (i2 >= sessionPropertyArr2.length) {
                    break;
                }
                SessionProperty sessionProperty = sessionPropertyArr2[i2];
                if (sessionProperty != null) {
                    // Entries go out as repeated field 4, one tag and length prefix per entry,
                    // after fields 1 and 2.
                    output.writeMessage(4, sessionProperty);
                }
                i2++;
            }
        }
        super.writeTo(output);
    }

    @Override
    public GetSessionPropertyRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            if (tag != 8) {
                if (tag != 18) {
                    // Tag 34 is field 4 with the length-delimited wire type, since 4 << 3 | 2 =
                    // 34.
                    if (tag != 34) {
                        // Other tags are skipped; a false return ends parsing with the fields read
                        // so far.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                    } else {
                        // Counts the consecutive tag-34 entries from here; for example, 1 entry
                        // held plus a run of 2 gives a 3-slot array, where slot 1 is read in the
                        // loop and slot 2 after it.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                        SessionProperty[] sessionPropertyArr = this.sessionProperties;
                        int length = sessionPropertyArr == null ? 0 : sessionPropertyArr.length;
                        int i = length;
                        SessionProperty[] newArray = new SessionProperty[(arrayLength + length)];
                        if (length != 0) {
                            System.arraycopy(this.sessionProperties, 0, newArray, 0, length);
                        }
                        int length2 = newArray.length;
                        while (true) {
                            if (i >= length2 - 1) {
                                break;
                            }
                            newArray[i] = new SessionProperty();
                            input.readMessage(newArray[i]);
                            // Consumes the next entry's tag, already counted as 34, so the next
                            // readMessage lines up with that entry's body.
                            input.readTag();
                            i++;
                        }
                        newArray[length2 - 1] = new SessionProperty();
                        // The final entry is read without taking the following tag, which the
                        // outer loop reads next.
                        input.readMessage(newArray[length2 - 1]);
                        this.sessionProperties = newArray;
                    }
                } else {
                    this.errorMessage = input.readString();
                }
            } else {
                this.errorCode = input.readInt32();
            }
        }
    }

    public static GetSessionPropertyRes parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new GetSessionPropertyRes().mergeFrom(input);
    }
}
