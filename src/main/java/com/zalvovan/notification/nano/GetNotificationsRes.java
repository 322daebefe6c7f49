/*
 * Holds a notification query response as a protobuf nano message: an error code, an error message
 * and a repeated list of NotificationItem messages. Encoding runs through writeTo, and
 * computeSerializedSize must count the same fields under the same conditions so its byte total
 * matches what is written. Decoding runs through mergeFrom, which both parseFrom overloads call on
 * a freshly cleared instance. Fields equal to their defaults (zero, empty string, empty array) are
 * left off the wire, and clear resets every field to those defaults so a reused instance encodes
 * as empty.
 */
package com.zalvovan.notification.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class GetNotificationsRes extends MessageNano {
  /**
   * Shared zero-length array, built on first use under the library's lazy-init lock with a second
   * null test inside; volatile makes the published array visible to other threads.
   */
  private static volatile GetNotificationsRes[] _emptyArray;

  public int errorCode;
  public String errorMessage;
  public NotificationItem[] notification;

  public static GetNotificationsRes[] emptyArray() {
    // Lazily initializes the empty array
    if (_emptyArray == null) {
      synchronized (
              InternalNano.LAZY_INIT_LOCK) {
        if (_emptyArray == null) {
          _emptyArray = new GetNotificationsRes[0];
        }
      }
    }
    return _emptyArray;
  }

  public GetNotificationsRes() {
    clear();
  }

  public GetNotificationsRes clear() {
    errorCode = 0;
    errorMessage = "";
    notification = NotificationItem.emptyArray();
    // -1 marks the cached size as unknown, so the next size query recomputes it after the reset.
    cachedSize = -1;
    return this;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    // A field is written only when it differs from its default, and computeSerializedSize repeats
    // each condition so both methods agree.
    if (this.errorCode != 0) {
      output.writeInt32(1, this.errorCode);
    }
    if (!this.errorMessage.equals("")) {
      output.writeString(2, this.errorMessage);
    }
    if (this.notification != null && this.notification.length > 0) {
      for (int i = 0; i < this.notification.length; i++) {
        com.zalvovan.notification.nano.NotificationItem element = this.notification[i];
        // Null slots in the array are skipped both here and in the size count, so they disappear
        // after a round trip.
        if (element != null) {
          output.writeMessage(3, element);
        }
      }
    }
    // Unknown fields kept by the base class are appended after the known ones.
    super.writeTo(output);
  }

  @Override
  protected int computeSerializedSize() {
    int size = super.computeSerializedSize();
    if (this.errorCode != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(1, this.errorCode);
    }
    if (!this.errorMessage.equals("")) {
      size += CodedOutputByteBufferNano.computeStringSize(2, this.errorMessage);
    }
    if (this.notification != null && this.notification.length > 0) {
      for (int i = 0; i < this.notification.length; i++) {
        com.zalvovan.notification.nano.NotificationItem element = this.notification[i];
        if (element != null) {
          size += CodedOutputByteBufferNano.computeMessageSize(3, element);
        }
      }
    }
    return size;
  }

  @Override
  public GetNotificationsRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
    while (true) {
      // Each tag packs field number and wire type as (field << 3) | type: 8 is field 1 as a
      // varint, 18 is field 2 and 26 is field 3 as length-delimited, and 0 means end of input.
      int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        case 8: {
          int value = input.readInt32();
          // Only the listed code values are accepted; any other number is read and dropped,
          // leaving errorCode as it was.
          switch (value) {
            case 0:
            case 10000:
            case 11000:
            case 12000:
            case 12001:
            case 13000:
            case 13001:
            case 20000:
              this.errorCode = value;
              break;
          }
          break;
        }
        case 18: {
          this.errorMessage = input.readString();
          break;
        }
        case 26: {
          // Counts how many consecutive field-3 entries follow, so one allocation covers the whole
          // run; the input position is left at the first entry.
          int arrayLength = com.google.protobuf.nano.WireFormatNano
              .getRepeatedFieldArrayLength(input, 26);
          // New entries go after any already present, so merging twice concatenates the lists; for
          // example, 2 existing entries plus a run of 3 give a 5-slot array.
          int i = this.notification == null ? 0 : this.notification.length;
          com.zalvovan.notification.nano.NotificationItem[] newArray =
              new com.zalvovan.notification.nano.NotificationItem[i + arrayLength];
          if (i != 0) {
            java.lang.System.arraycopy(this.notification, 0, newArray, 0, i);
          }
          // Each entry except the last is followed by reading the next tag, which the count above
          // has already shown to be 26; the last entry is read after the loop so the tag after it
          // is left for the outer loop.
          for (; i < newArray.length - 1; i++) {
            newArray[i] = new com.zalvovan.notification.nano.NotificationItem();
            input.readMessage(newArray[i]);
            input.readTag();
          }
          newArray[i] = new com.zalvovan.notification.nano.NotificationItem();
          input.readMessage(newArray[i]);
          this.notification = newArray;
          break;
        }
        default: {
          // Unknown tags are skipped; a false return stops parsing and returns what has been read
          // so far.
          if (!com.google.protobuf.nano.WireFormatNano
              .parseUnknownField(input, tag)) {
            return this;
          }
          break;
        }
      }
    }
  }

  public static GetNotificationsRes parseFrom(byte[] data)
      throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
    return com.google.protobuf.nano.MessageNano.mergeFrom(new GetNotificationsRes(), data);
  }

  public static GetNotificationsRes parseFrom(CodedInputByteBufferNano input)
      throws IOException {
    return new GetNotificationsRes().mergeFrom(input);
  }
}
