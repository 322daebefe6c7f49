/*
 * A protobuf nano message describing one session: seven string fields, a string-to-string map, a
 * repeated SessionProperty message and a device key, numbered 1 to 10. Serialization skips any
 * string equal to "", a null map and null array elements, and computeSerializedSize mirrors
 * writeTo's checks so the precomputed length matches the bytes written. mergeFrom reads tags until
 * end of input and overwrites, adds or appends to the current values. The constructor calls clear,
 * so fields start at the non-null defaults these checks expect.
 */
package com.zalvovan.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MapFactories;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Map;

public final class SessionInfo extends MessageNano {
    /**
     * Shared zero-length array, built once under the library's lazy-init lock with double-checked
     * locking; volatile lets other threads see the published array.
     */
    private static volatile SessionInfo[] emptyArrayCache;
    public String clientAddr;
    public String cid;
    public String deviceKey;
    public Map<String, String> extraData;
    public String gameCode;
    public String pid;
    public String serverAddr;
    public SessionProperty[] sessionProperties;
    public String sid;
    public String wid;

    public SessionInfo() {
        clear();
    }

    public static SessionInfo[] emptyArray() {
        if (emptyArrayCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyArrayCache == null) {
                    emptyArrayCache = new SessionInfo[0];
                }
            }
        }
        return emptyArrayCache;
    }

    /**
     * Parses into a fresh instance and throws InvalidProtocolBufferNanoException on malformed
     * bytes.
     */
    public static SessionInfo parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new SessionInfo(), data);
    }

    /**
     * Must count exactly what writeTo emits, with the same fields and the same skip conditions, or
     * the length prefixes of enclosing messages go wrong.
     */
    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.gameCode.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, this.gameCode);
        }
        if (!this.pid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.pid);
        }
        if (!this.cid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, this.cid);
        }
        if (!this.wid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(4, this.wid);
        }
        if (!this.sid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(5, this.sid);
        }
        if (!this.serverAddr.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(6, this.serverAddr);
        }
        if (!this.clientAddr.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(7, this.clientAddr);
        }
        Map<String, String> map = this.extraData;
        if (map != null) {
            // Field 8 holds map entries; the two 9s are protobuf's string type code for key and
            // value.
            size += InternalNano.computeMapFieldSize(map, 8, 9, 9);
        }
        SessionProperty[] properties = this.sessionProperties;
        if (properties != null && properties.length > 0) {
            int i = 0;
            while (true) {
                // Null elements add nothing, just as writeTo writes nothing for them.
                SessionProperty[] currentProperties = this.sessionProperties;
                if (i >= currentProperties.length) {
                    break;
                }
                SessionProperty sessionProperty = currentProperties[i];
                if (sessionProperty != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(9, sessionProperty);
                }
                i++;
            }
        }
        return !this.deviceKey.equals("") ? size + CodedOutputByteBufferNano.computeStringSize(10, this.deviceKey) : size;
    }

    /**
     * Resets every field to the value the serializer treats as absent: "" for strings, null for
     * the map, the shared empty array for properties. cachedSize of -1 marks any cached size as
     * stale.
     */
    public SessionInfo clear() {
        this.gameCode = "";
        this.pid = "";
        this.cid = "";
        this.wid = "";
        this.sid = "";
        this.serverAddr = "";
        this.clientAddr = "";
        this.extraData = null;
        this.sessionProperties = SessionProperty.emptyArray();
        this.deviceKey = "";
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!this.gameCode.equals("")) {
            output.writeString(1, this.gameCode);
        }
        if (!this.pid.equals("")) {
            output.writeString(2, this.pid);
        }
        if (!this.cid.equals("")) {
            output.writeString(3, this.cid);
        }
        if (!this.wid.equals("")) {
            output.writeString(4, this.wid);
        }
        if (!this.sid.equals("")) {
            output.writeString(5, this.sid);
        }
        if (!this.serverAddr.equals("")) {
            output.writeString(6, this.serverAddr);
        }
        if (!this.clientAddr.equals("")) {
            output.writeString(7, this.clientAddr);
        }
        Map<String, String> map = this.extraData;
        if (map != null) {
            InternalNano.serializeMapField(output, map, 8, 9, 9);
        }
        SessionProperty[] properties = this.sessionProperties;
        if (properties != null && properties.length > 0) {
            int i = 0;
            while (true) {
                SessionProperty[] currentProperties = this.sessionProperties;
                if (i >= currentProperties.length) {
                    break;
                }
                SessionProperty sessionProperty = currentProperties[i];
                if (sessionProperty != null) {
                    output.writeMessage(9, sessionProperty);
                }
                i++;
            }
        }
        if (!this.deviceKey.equals("")) {
            output.writeString(10, this.deviceKey);
        }
        super.writeTo(output);
    }

    public static SessionInfo parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new SessionInfo().mergeFrom(input);
    }

    /**
     * Merges rather than replaces: a repeated string field keeps its last value, map entries
     * accumulate, and properties are appended. A tag of 0 means end of input; parseUnknownField
     * skips unrecognized fields and returns false only on an end-group tag, which also ends the
     * loop.
     */
    @Override
    public SessionInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
        MapFactories.MapFactory extensionRegistry = MapFactories.getMapFactory();
        while (true) {
            // A tag is the field number shifted left by 3, OR'd with the wire type; every known
            // field here is length-delimited (type 2), so 10 means field 1 and 82 means field 10.
            int tag = input.readTag();
            if (tag != 0) {
                if (tag == 10) {
                    this.gameCode = input.readString();
                } else if (tag == 18) {
                    this.pid = input.readString();
                } else if (tag == 26) {
                    this.cid = input.readString();
                } else if (tag == 34) {
                    this.wid = input.readString();
                } else if (tag == 42) {
                    this.sid = input.readString();
                } else if (tag == 50) {
                    this.serverAddr = input.readString();
                } else if (tag == 58) {
                    this.clientAddr = input.readString();
                } else if (tag == 66) {
                    // Inside each entry, 10 and 18 are the tags of the key (field 1) and the value
                    // (field 2).
                    this.extraData = InternalNano.mergeMapEntry(input, this.extraData, extensionRegistry, 9, 9, null, 10, 18);
                } else if (tag == 74) {
                    // Counts the run of consecutive tag-74 records starting here, then rewinds so
                    // they can be read one by one.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 74);
                    SessionProperty[] properties = this.sessionProperties;
                    int oldLength = properties == null ? 0 : properties.length;
                    // Example: 2 existing properties and a run of 3 give an array of 5, filled at
                    // indexes 2, 3 and 4.
                    int newArraySize = arrayLength + oldLength;
                    SessionProperty[] newArray = new SessionProperty[newArraySize];
                    if (oldLength != 0) {
                        System.arraycopy(this.sessionProperties, 0, newArray, 0, oldLength);
                    }
                    int index = oldLength;
                    // Each element except the last is followed by readTag to consume the next
                    // tag-74 header. The last one is not, so the outer loop's readTag sees the
                    // following field.
                    while (index < newArraySize - 1) {
                        newArray[index] = new SessionProperty();
                        input.readMessage(newArray[index]);
                        input.readTag();
                        index++;
                    }
                    newArray[index] = new SessionProperty();
                    input.readMessage(newArray[index]);
                    this.sessionProperties = newArray;
                } else if (tag == 82) {
                    this.deviceKey = input.readString();
                } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                    break;
                }
            } else {
                break;
            }
        }
        return this;
    }
}
