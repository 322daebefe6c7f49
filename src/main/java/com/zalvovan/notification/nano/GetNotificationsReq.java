/*
 * Protobuf nano message for a notifications request, holding an int64 sequence and a nested User.
 * The constructor calls clear, so every field starts at its default. writeTo and
 * computeSerializedSize skip exactly the same defaults, which keeps the computed size equal to the
 * bytes written. mergeFrom reads tags until the end of input and hands unknown ones to
 * WireFormatNano. Both parseFrom helpers start from a freshly cleared instance.
 */
package com.zalvovan.notification.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Asks for the notifications of user newer than sequence: int64 sequence (field 1) and the User
 * message (field 2). A zero sequence and a null user are left off the wire.
 */
public final class GetNotificationsReq extends MessageNano {

  public long sequence;
  public User user;

  public GetNotificationsReq() {
    clear();
  }

  public GetNotificationsReq clear() {
    sequence = 0L;
    user = null;
    // A cachedSize of -1 marks the size as not yet computed, so the next size query recomputes it
    // after a reset.
    cachedSize = -1;
    return this;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    if (this.sequence != 0L) {
      output.writeInt64(1, this.sequence);
    }
    if (this.user != null) {
      output.writeMessage(2, this.user);
    }
    super.writeTo(output);
  }

  @Override
  protected int computeSerializedSize() {
    int size = super.computeSerializedSize();
    if (this.sequence != 0L) {
      size += CodedOutputByteBufferNano.computeInt64Size(1, this.sequence);
    }
    if (this.user != null) {
      size += CodedOutputByteBufferNano.computeMessageSize(2, this.user);
    }
    return size;
  }

  @Override
  public GetNotificationsReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
    while (true) {
      int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        // Tag 8 is field 1 with varint wire type (1 << 3 | 0); tag 18 below is field 2,
        // length-delimited (2 << 3 | 2).
        case 8: {
          this.sequence = input.readInt64();
          break;
        }
        case 18: {
          // A second field-2 record merges into the User already held rather than replacing it,
          // following the protobuf merge rule for embedded messages.
          if (this.user == null) {
            this.user = new User();
          }
          input.readMessage(this.user);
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

  public static GetNotificationsReq parseFrom(byte[] data)
      throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
    return MessageNano.mergeFrom(new GetNotificationsReq(), data);
  }

  public static GetNotificationsReq parseFrom(CodedInputByteBufferNano input) throws IOException {
    return new GetNotificationsReq().mergeFrom(input);
  }
}
