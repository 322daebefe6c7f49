/*
 * A protobuf-nano message holding one repeated string field. writeTo and computeSerializedSize
 * both walk values and skip nulls, so the size matches the bytes written. mergeFrom appends each
 * run of field-1 strings it meets, including runs split by other fields.
 */
package com.zalvovan.notification.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * The values of one key of a notification's filter (NotificationItem field 7): repeated string
 * field 1. Null entries are skipped when sizing and writing.
 */
public final class FilterValues extends MessageNano {

  public String[] values;

  public FilterValues() {
    clear();
  }

  public FilterValues clear() {
    // Starts as the library's shared empty array, so a new message has no values and writes
    // nothing.
    values = WireFormatNano.EMPTY_STRING_ARRAY;
    cachedSize = -1;
    return this;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    if (this.values != null && this.values.length > 0) {
      for (int i = 0; i < this.values.length; i++) {
        String element = this.values[i];
        if (element != null) {
          output.writeString(1, element);
        }
      }
    }
    super.writeTo(output);
  }

  @Override
  protected int computeSerializedSize() {
    int size = super.computeSerializedSize();
    if (this.values != null && this.values.length > 0) {
      int dataCount = 0;
      int dataSize = 0;
      for (int i = 0; i < this.values.length; i++) {
        String element = this.values[i];
        if (element != null) {
          dataCount++;
          // Example: values {"ab", null} give dataSize 3 (a length byte plus two bytes) and
          // dataCount 1, so the size grows by 4.
          dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(element);
        }
      }
      // One byte of tag per element: field 1 with wire type 2 is tag 10.
      size += dataSize + dataCount;
    }
    return size;
  }

  @Override
  public FilterValues mergeFrom(CodedInputByteBufferNano input) throws IOException {
    while (true) {
      int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        case 10: {
          // Merging appends the run of field-1 strings after the values already held.
          int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
          // getRepeatedFieldArrayLength counts the back-to-back tag-10 entries from here and
          // rewinds the input, so the loop below reads them again.
          int i = this.values == null ? 0 : this.values.length;
          String[] newArray = new String[i + arrayLength];
          if (i != 0) {
            System.arraycopy(this.values, 0, newArray, 0, i);
          }
          // Each pass reads one string and then the tag after it, which the count says is another
          // 10. The last string is read after the loop, so the tag after the run is left for the
          // next readTag. Example: 2 held and a run of 3 give length 5, with indices 2 and 3 read
          // here and 4 below.
          for (; i < newArray.length - 1; i++) {
            newArray[i] = input.readString();
            input.readTag();
          }
          newArray[i] = input.readString();
          this.values = newArray;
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

  public static FilterValues parseFrom(byte[] data)
      throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
    return MessageNano.mergeFrom(new FilterValues(), data);
  }

  public static FilterValues parseFrom(CodedInputByteBufferNano input) throws IOException {
    return new FilterValues().mergeFrom(input);
  }
}
