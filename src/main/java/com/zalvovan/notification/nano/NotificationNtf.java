/*
 * Protobuf nano message carrying a repeated list of NotificationItem under field 1. clear installs
 * NotificationItem.emptyArray() in place of null. writeTo and computeSerializedSize walk the same
 * non-null elements, so the size agrees with the bytes. mergeFrom appends each run of items to the
 * ones already held, and the parsing helpers start from a cleared instance.
 */
package com.zalvovan.notification.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Notifications the server sends unasked while the TCP session is up: repeated NotificationItem
 * field 1. Null entries are skipped when sizing and writing.
 */
public final class NotificationNtf extends MessageNano {

  public NotificationItem[] notification;

  public NotificationNtf() {
    clear();
  }

  public NotificationNtf clear() {
    notification = NotificationItem.emptyArray();
    cachedSize = -1;
    return this;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    if (this.notification != null && this.notification.length > 0) {
      for (int i = 0; i < this.notification.length; i++) {
        NotificationItem element = this.notification[i];
        if (element != null) {
          output.writeMessage(1, element);
        }
      }
    }
    super.writeTo(output);
  }

  @Override
  protected int computeSerializedSize() {
    int size = super.computeSerializedSize();
    if (this.notification != null && this.notification.length > 0) {
      for (int i = 0; i < this.notification.length; i++) {
        NotificationItem element = this.notification[i];
        if (element != null) {
          size += CodedOutputByteBufferNano.computeMessageSize(1, element);
        }
      }
    }
    return size;
  }

  @Override
  public NotificationNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
    while (true) {
      int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        case 10: {
          // Merging appends the run of field-1 items after the ones already held.
          int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
          int i = this.notification == null ? 0 : this.notification.length;
          NotificationItem[] newArray = new NotificationItem[i + arrayLength];
          if (i != 0) {
            System.arraycopy(this.notification, 0, newArray, 0, i);
          }
          // Every item but the last is followed by a readTag that consumes the next tag 10, which
          // was already counted. The last item is read without that step, so the outer loop's
          // readTag sees whatever tag comes next. For example, with 2 items held and 3 read,
          // newArray has 5 slots: indices 2 and 3 are filled in the loop and index 4 after it.
          for (; i < newArray.length - 1; i++) {
            newArray[i] = new NotificationItem();
            input.readMessage(newArray[i]);
            input.readTag();
          }
          newArray[i] = new NotificationItem();
          input.readMessage(newArray[i]);
          this.notification = newArray;
          break;
        }
        default: {
          if (!WireFormatNano.parseUnknownField(input, tag)) {
            return this;
          }
          break;
        }
      }
    }
  }

  public static NotificationNtf parseFrom(byte[] data)
      throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
    return MessageNano.mergeFrom(new NotificationNtf(), data);
  }

  public static NotificationNtf parseFrom(CodedInputByteBufferNano input) throws IOException {
    return new NotificationNtf().mergeFrom(input);
  }
}
