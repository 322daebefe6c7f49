/*
 * Protobuf nano message with two string fields, pid (field 1) and gameCode (field 2), nested
 * inside GetNotificationsReq. Both strings start empty rather than null, and writeTo and
 * computeSerializedSize rely on that when they call equals on them. Both methods skip empty
 * values, so size and bytes match. mergeFrom overwrites each field with the last value seen and
 * skips unknown tags.
 */
package com.zalvovan.notification.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * The player a notification request is for: string pid (field 1) and string gameCode (field 2);
 * empty strings are left off the wire.
 */
public final class User extends MessageNano {

  public String pid;
  public String gameCode;

  public User() {
    clear();
  }

  public User clear() {
    pid = "";
    gameCode = "";
    cachedSize = -1;
    return this;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    // pid and gameCode must stay non-null, since equals is called on them here and in
    // computeSerializedSize.
    if (!this.pid.equals("")) {
      output.writeString(1, this.pid);
    }
    if (!this.gameCode.equals("")) {
      output.writeString(2, this.gameCode);
    }
    super.writeTo(output);
  }

  @Override
  protected int computeSerializedSize() {
    int size = super.computeSerializedSize();
    if (!this.pid.equals("")) {
      size += CodedOutputByteBufferNano.computeStringSize(1, this.pid);
    }
    if (!this.gameCode.equals("")) {
      size += CodedOutputByteBufferNano.computeStringSize(2, this.gameCode);
    }
    return size;
  }

  @Override
  public User mergeFrom(CodedInputByteBufferNano input) throws IOException {
    while (true) {
      int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        // Tag 10 is field 1 and tag 18 is field 2, both length-delimited (wire type 2).
        case 10: {
          this.pid = input.readString();
          break;
        }
        case 18: {
          this.gameCode = input.readString();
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

  public static User parseFrom(byte[] data)
      throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
    return MessageNano.mergeFrom(new User(), data);
  }

  public static User parseFrom(CodedInputByteBufferNano input) throws IOException {
    return new User().mergeFrom(input);
  }
}
