/*
 * Carries a list of SessionProperty messages as repeated field 1 and converts it to and from
 * protobuf nano wire format. clear() sets the list to SessionProperty's shared empty array, and
 * size computation and writing both skip null entries. Parsing appends each run of field-1 entries
 * to whatever the array already holds, growing it by copying into a larger array.
 */
package com.zalvovan.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

public final class DeleteSessionPropertyReq extends MessageNano {
    private static volatile DeleteSessionPropertyReq[] emptyArrayCache;
    public SessionProperty[] sessionProperties;

    public DeleteSessionPropertyReq() {
        clear();
    }

    public static DeleteSessionPropertyReq[] emptyArray() {
        if (emptyArrayCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyArrayCache == null) {
                    emptyArrayCache = new DeleteSessionPropertyReq[0];
                }
            }
        }
        return emptyArrayCache;
    }

    public static DeleteSessionPropertyReq parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new DeleteSessionPropertyReq(), data);
    }

    public DeleteSessionPropertyReq clear() {
        // Uses the shared empty array rather than null, so the array is non-null after clear();
        // the null checks below still cover a caller assigning null.
        this.sessionProperties = SessionProperty.emptyArray();
        this.cachedSize = -1;
        return this;
    }

    @Override
    protected int computeSerializedSize() {
        int computeSerializedSize = super.computeSerializedSize();
        SessionProperty[] sessionPropertyArr = this.sessionProperties;
        // A null or empty array contributes nothing; each non-null element adds its tag, length
        // prefix and body size, and null elements are skipped exactly as in writeTo.
        if (sessionPropertyArr != null && sessionPropertyArr.length > 0) {
            int i = 0;
            while (true) {
                SessionProperty[] sessionPropertyArr2 = this.sessionProperties;
                if (i >= sessionPropertyArr2.length) {
                    break;
                }
                SessionProperty sessionProperty = sessionPropertyArr2[i];
                if (sessionProperty != null) {
                    computeSerializedSize += CodedOutputByteBufferNano.computeMessageSize(1, sessionProperty);
                }
                i++;
            }
        }
        return computeSerializedSize;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        SessionProperty[] sessionPropertyArr = this.sessionProperties;
        if (sessionPropertyArr != null && sessionPropertyArr.length > 0) {
            int i = 0;
            while (true) {
                SessionProperty[] sessionPropertyArr2 = this.sessionProperties;
                if (i >= sessionPropertyArr2.length) {
                    break;
                }
                SessionProperty sessionProperty = sessionPropertyArr2[i];
                if (sessionProperty != null) {
                    // Each element is written as its own field-1 entry, with one tag per element.
                    output.writeMessage(1, sessionProperty);
                }
                i++;
            }
        }
        super.writeTo(output);
    }

    @Override
    public DeleteSessionPropertyReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            if (tag != 10) {
                // An unknown field is skipped; a false return from parseUnknownField ends parsing
                // with the message read so far.
                if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            } else {
                // Counts how many consecutive field-1 tags follow, starting at the current one, so
                // one allocation covers the whole run; for example, with 2 elements already held
                // and 3 in the run, newArray has 5 slots and indices 2 to 4 are filled.
                int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                SessionProperty[] sessionPropertyArr = this.sessionProperties;
                int length = sessionPropertyArr == null ? 0 : sessionPropertyArr.length;
                int i = length;
                SessionProperty[] newArray = new SessionProperty[(arrayLength + length)];
                if (length != 0) {
                    System.arraycopy(this.sessionProperties, 0, newArray, 0, length);
                }
                while (true) {
                    int length2 = newArray.length;
                    if (i < length2 - 1) {
                        newArray[i] = new SessionProperty();
                        input.readMessage(newArray[i]);
                        // Consumes the tag of the next element in the run, which
                        // getRepeatedFieldArrayLength has already counted as 10.
                        input.readTag();
                        i++;
                    } else {
                        // The last element is read without consuming a following tag, leaving that
                        // tag for the outer loop's readTag.
                        newArray[length2 - 1] = new SessionProperty();
                        input.readMessage(newArray[length2 - 1]);
                        // The field is replaced only after the whole run is read, and the copied
                        // entries stay ahead of the new ones.
                        this.sessionProperties = newArray;
                        break;
                    }
                }
            }
        }
    }

    public static DeleteSessionPropertyReq parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new DeleteSessionPropertyReq().mergeFrom(input);
    }
}
