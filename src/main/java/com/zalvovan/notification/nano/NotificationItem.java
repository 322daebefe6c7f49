/*
 * Defines the notification entry message carried in the response's repeated field: a sequence
 * number, a type, two service strings, start and end values, a string-keyed map of FilterValues,
 * extra data and a deleted flag. writeTo and computeSerializedSize walk the same fields in the
 * same order with the same default checks, so the precomputed size matches the bytes written.
 * mergeFrom reads tags until end of input, overwriting scalar fields and adding map entries as
 * they arrive, and parseFrom calls it on a newly cleared item.
 */
package com.zalvovan.notification.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MapFactories;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class NotificationItem extends MessageNano {
  /**
   * Lazily built shared empty array, which GetNotificationsRes.clear uses as its default list.
   */
  private static volatile NotificationItem[] _emptyArray;

  public long sequence;
  public int type;
  public String serviceCode;
  public String serviceDataKey;
  public long startDate;
  public long endDate;
  public java.util.Map<String, FilterValues> filter;
  public String extraData;
  public boolean deleted;

  public static NotificationItem[] emptyArray() {
    // Lazily initializes the empty array
    if (_emptyArray == null) {
      synchronized (
              InternalNano.LAZY_INIT_LOCK) {
        if (_emptyArray == null) {
          _emptyArray = new NotificationItem[0];
        }
      }
    }
    return _emptyArray;
  }

  public NotificationItem() {
    clear();
  }

  public NotificationItem clear() {
    sequence = 0L;
    type = 0;
    serviceCode = "";
    serviceDataKey = "";
    startDate = 0L;
    endDate = 0L;
    // The map stays null until an entry is parsed or a map is assigned; writeTo and
    // computeSerializedSize test for null rather than for emptiness.
    filter = null;
    extraData = "";
    deleted = false;
    cachedSize = -1;
    return this;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    if (this.sequence != 0L) {
      output.writeInt64(1, this.sequence);
    }
    if (this.type != 0) {
      output.writeInt32(2, this.type);
    }
    if (!this.serviceCode.equals("")) {
      output.writeString(3, this.serviceCode);
    }
    if (!this.serviceDataKey.equals("")) {
      output.writeString(4, this.serviceDataKey);
    }
    if (this.startDate != 0L) {
      output.writeInt64(5, this.startDate);
    }
    if (this.endDate != 0L) {
      output.writeInt64(6, this.endDate);
    }
    if (this.filter != null) {
      // The map is written as repeated field-7 entries, each an embedded message; 9 and 11 are the
      // library's type codes for the string key and the message value.
      InternalNano.serializeMapField(
          output, this.filter, 7,
          9, 11);
    }
    if (!this.extraData.equals("")) {
      output.writeString(8, this.extraData);
    }
    if (this.deleted != false) {
      output.writeBool(9, this.deleted);
    }
    super.writeTo(output);
  }

  @Override
  protected int computeSerializedSize() {
    int size = super.computeSerializedSize();
    if (this.sequence != 0L) {
      size += CodedOutputByteBufferNano.computeInt64Size(1, this.sequence);
    }
    if (this.type != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(2, this.type);
    }
    if (!this.serviceCode.equals("")) {
      size += CodedOutputByteBufferNano.computeStringSize(3, this.serviceCode);
    }
    if (!this.serviceDataKey.equals("")) {
      size += CodedOutputByteBufferNano.computeStringSize(4, this.serviceDataKey);
    }
    if (this.startDate != 0L) {
      size += CodedOutputByteBufferNano.computeInt64Size(5, this.startDate);
    }
    if (this.endDate != 0L) {
      size += CodedOutputByteBufferNano.computeInt64Size(6, this.endDate);
    }
    if (this.filter != null) {
      size += InternalNano.computeMapFieldSize(
          this.filter, 7,
          9, 11);
    }
    if (!this.extraData.equals("")) {
      size += CodedOutputByteBufferNano.computeStringSize(8, this.extraData);
    }
    if (this.deleted != false) {
      size += CodedOutputByteBufferNano.computeBoolSize(9, this.deleted);
    }
    return size;
  }

  @Override
  public NotificationItem mergeFrom(CodedInputByteBufferNano input) throws IOException {
    // The factory is fetched once per call and supplies the map instance when the first entry
    // arrives.
    MapFactories.MapFactory mapFactory;
    mapFactory = MapFactories.getMapFactory();
    while (true) {
      int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        case 8: {
          this.sequence = input.readInt64();
          break;
        }
        case 16: {
          int value = input.readInt32();
          // type accepts only 0 or 1; any other value is consumed and dropped, so the previous
          // type stays.
          switch (value) {
            case 0:
            case 1:
              this.type = value;
              break;
          }
          break;
        }
        case 26: {
          this.serviceCode = input.readString();
          break;
        }
        case 34: {
          this.serviceDataKey = input.readString();
          break;
        }
        case 40: {
          this.startDate = input.readInt64();
          break;
        }
        case 48: {
          this.endDate = input.readInt64();
          break;
        }
        case 58: {
          // Each field-7 record (tag 58) adds or replaces one entry; inside the record, 10 and 18
          // are the tags of key field 1 and value field 2, and the new FilterValues is the object
          // the value is parsed into.
          this.filter = InternalNano.mergeMapEntry(
              input, this.filter, mapFactory, 9, 11,
              new FilterValues(), 10, 18);
          break;
        }
        case 66: {
          this.extraData = input.readString();
          break;
        }
        case 72: {
          // Tag 72 is field 9 read as a varint.
          this.deleted = input.readBool();
          break;
        }
        default: {
          // Unknown tags are skipped; a false return ends parsing with the fields read so far.
          if (!com.google.protobuf.nano.WireFormatNano
              .parseUnknownField(input, tag)) {
            return this;
          }
          break;
        }
      }
    }
  }

  public static NotificationItem parseFrom(byte[] data)
      throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
    return com.google.protobuf.nano.MessageNano.mergeFrom(new NotificationItem(), data);
  }

  public static NotificationItem parseFrom(CodedInputByteBufferNano input)
      throws IOException {
    return new NotificationItem().mergeFrom(input);
  }
}
