/*
 * Writes any argument list as one FlatBuffers table and checks a nested record's layout by hand,
 * with no generated reader. Every serialize method takes one path: child objects are made first,
 * then table slots are filled by argument index, then the buffer is finished and copied out.
 */
package net.zalvovan.crash.impl;

import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * The binary form of the reports: each record is one FlatBuffers table whose fields are the
 * arguments in the order given, strings as strings, numbers as int or long, byte arrays as byte
 * vectors and lists of byte arrays as vectors of tables that each hold one byte vector (nested
 * records). Every field is written, defaults too, so a reader finds each slot.
 */
class FlatbuffersUtils {
    /**
     * The nested records that verifyBuffer checks, with the fields they hold.
     */
    enum BufferType {
        BINARY_FILE(2);

        private final int fieldCount;

        BufferType(int fieldCount) {
            this.fieldCount = fieldCount;
        }
    }

    private FlatbuffersUtils() {
    }

    /**
     * All serialize methods share this layout; the name only tells which record the caller builds,
     * so the arguments must come in that record's field order.
     */
    static byte[] serializeCrashMeta(Object... fields) {
        return serialize(fields);
    }

    static byte[] serializeSoFile(Object... fields) {
        return serialize(fields);
    }

    static byte[] serializeCrashReport(Object... fields) {
        return serialize(fields);
    }

    static byte[] serializeReportInfo(Object... fields) {
        return serialize(fields);
    }

    static byte[] serializeLogPacket(Object... fields) {
        return serialize(fields);
    }

    static byte[] serializeNetworkLogDataNative(Object... fields) {
        return serialize(fields);
    }

    static byte[] serializeNetworkBreadcrumbNative(Object... fields) {
        return serialize(fields);
    }

    /**
     * True when the bytes hold a table with at least the type's fields, every offset inside the
     * buffer.
     */
    static boolean verifyBuffer(BufferType type, byte[] data) {
        if (data == null || data.length < 12) {
            return false;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The first four bytes, little-endian as FlatBuffers stores them, give the root table's
        // position; it must leave room for the table's 4-byte vtable offset.
        int table = buffer.getInt(0);
        if (table < 4 || table > data.length - 4) {
            return false;
        }
        // The table starts with a signed offset that is subtracted to reach its vtable, which may
        // lie before or after the table.
        int vtable = table - buffer.getInt(table);
        if (vtable < 0 || vtable > data.length - 4) {
            return false;
        }
        int vtableSize = buffer.getShort(vtable);
        int tableSize = buffer.getShort(vtable + 2);
        if (vtableSize < 4 || vtable + vtableSize > data.length || table + tableSize > data.length) {
            return false;
        }
        // Each field has a 2-byte slot after the 4-byte header: a vtable of 8 bytes gives (8 - 4)
        // / 2 = 2 fields.
        int fields = (vtableSize - 4) / 2;
        if (fields < type.fieldCount) {
            return false;
        }
        for (int i = 0; i < fields; i++) {
            int offset = buffer.getShort(vtable + 4 + 2 * i);
            // An offset of 0 means the field is absent and passes; getShort is signed, so an
            // offset over 32767 reads negative and fails.
            if (offset < 0 || offset >= tableSize) {
                return false;
            }
        }
        return true;
    }

    private static byte[] serialize(Object[] fields) {
        FlatBufferBuilder builder = new FlatBufferBuilder(1024);
        // Without this, a field equal to its default (0, false) would be left out, and a reader
        // would find its slot empty.
        builder.forceDefaults(true);
        // Strings, vectors and nested tables are written before the table that points at them.
        int[] offsets = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            offsets[i] = createObject(builder, fields[i]);
        }
        builder.startTable(fields.length);
        // Example: ("a", 5, 7L) gives slot 0 an offset to string a, slot 1 int 5 and slot 2 long
        // 7.
        for (int i = fields.length - 1; i >= 0; i--) {
            Object field = fields[i];
            if (field instanceof Long) {
                builder.addLong(i, (Long) field, 0L);
            } else if (field instanceof Integer) {
                builder.addInt(i, (Integer) field, 0);
            } else if (field instanceof Boolean) {
                builder.addBoolean(i, (Boolean) field, false);
            } else {
                builder.addOffset(i, offsets[i], 0);
            }
        }
        builder.finish(builder.endTable());
        return builder.sizedByteArray();
    }

    private static int createObject(FlatBufferBuilder builder, Object field) {
        if (field instanceof byte[]) {
            return builder.createByteVector((byte[]) field);
        }
        if (field instanceof List) {
            List<?> list = (List<?>) field;
            int[] records = new int[list.size()];
            for (int i = 0; i < records.length; i++) {
                // Every element must be a byte array, or the cast throws ClassCastException; each
                // becomes a one-field table so the vector can hold tables.
                int bytes = builder.createByteVector((byte[]) list.get(i));
                builder.startTable(1);
                builder.addOffset(0, bytes, 0);
                records[i] = builder.endTable();
            }
            builder.startVector(4, records.length, 4);
            // The builder writes back to front, so adding in reverse leaves records[0] at index 0
            // of the vector.
            for (int i = records.length - 1; i >= 0; i--) {
                builder.addOffset(records[i]);
            }
            return builder.endVector();
        }
        if (field instanceof Long || field instanceof Integer || field instanceof Boolean) {
            // Numbers and booleans go inline into the table, so no object is made and this 0 is
            // never used.
            return 0;
        }
        // Any other object is written as its toString, and null as a string too, so a null field
        // still has a slot.
        return builder.createString(field == null ? "" : field.toString());
    }
}
