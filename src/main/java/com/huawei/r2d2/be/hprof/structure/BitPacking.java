/*
 * Packs and unpacks one compressed page. encode writes the header and the offsets; count, base and
 * width read the header back; read pulls out a single slot. width(byte[]) also checks that the
 * array is long enough for the payload the header describes, so calling it before read on bytes
 * from a file guards read against a truncated page. The header is 13 bytes: a 4-byte count, an
 * 8-byte base and a 1-byte width.
 */
package com.huawei.r2d2.be.hprof.structure;

/**
 * Fixed-width bit packing behind the compress arrays. Layout of an encoded page: int count, long
 * base (the smallest value), byte width, then each value minus base in width bits, most
 * significant bit first, all big-endian.
 */
final class BitPacking {
    /**
     * count (4) + base (8) + width (1)
     */
    static final int HEADER_LENGTH = 13;

    private BitPacking() {
    }

    /**
     * Encodes values whose offsets from base fit in width bits.
     */
    static byte[] encode(long[] diffs, int count, long base, int width) {
        // The payload is rounded up to whole bytes. For example, 5 values of width 3 need 15 bits,
        // which is 2 bytes, for a 15-byte array. The long cast keeps count times width from
        // overflowing an int.
        byte[] data = new byte[HEADER_LENGTH + (int) (((long) count * width + 7) >>> 3)];
        writeInt(data, 0, count);
        for (int i = 0; i < 8; i++) {
            // Writes the base big-endian, with the highest byte first.
            data[4 + i] = (byte) (base >>> (56 - 8 * i));
        }
        data[12] = (byte) width;
        // Bit positions here count from the start of the array, so the first 104 header bits are
        // skipped.
        long bitPos = HEADER_LENGTH * 8L;
        for (int i = 0; i < count; i++) {
            writeBits(data, bitPos, diffs[i], width);
            bitPos += width;
        }
        return data;
    }

    static int count(byte[] data) {
        checkLength(data, HEADER_LENGTH);
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    static long base(byte[] data) {
        long base = 0;
        for (int i = 0; i < 8; i++) {
            base = (base << 8) | (data[4 + i] & 0xFF);
        }
        return base;
    }

    static int width(byte[] data) {
        int width = data[12] & 0xFF;
        if (width > 64) {
            throw new IllegalArgumentException("bad compressed page width " + width);
        }
        // The expected length is worked out from the header's own count and width, so a page whose
        // header passes still holds every slot that read can reach.
        checkLength(data, HEADER_LENGTH + (int) (((long) count(data) * width + 7) >>> 3));
        return width;
    }

    /**
     * Reads the width-bit offset stored at the given slot.
     */
    static long read(byte[] data, int index, int width) {
        if (width == 0) {
            return 0L;
        }
        // In read, bit positions count from the start of the payload. The header is added as bytes
        // on the next line.
        long bitPos = (long) index * width;
        int byteIndex = HEADER_LENGTH + (int) (bitPos >>> 3);
        int available = 8 - (int) (bitPos & 7);
        long result = data[byteIndex] & (0xFF >>> (8 - available));
        // For example, with width 3 and index 3: bitPos is 9, the byte is 14, 7 bits are
        // available, the 0x7F mask leaves them, and shifting right by 4 keeps the top 3.
        if (width <= available) {
            return result >>> (available - width);
        }
        int need = width - available;
        byteIndex++;
        while (need >= 8) {
            result = (result << 8) | (data[byteIndex++] & 0xFF);
            need -= 8;
        }
        if (need > 0) {
            // Takes only the high need bits of the final byte, because the rest belong to the next
            // slot.
            result = (result << need) | ((data[byteIndex] & 0xFF) >>> (8 - need));
        }
        return result;
    }

    /**
     * Bits needed for the unsigned offset max - min.
     */
    static int width(long min, long max) {
        // max - min is treated as unsigned, so a span across the whole long range gives 64, and
        // equal values give 0, which stores no payload bits.
        return 64 - Long.numberOfLeadingZeros(max - min);
    }

    private static void writeBits(byte[] data, long bitPos, long value, int width) {
        long pos = bitPos;
        int remaining = width;
        while (remaining > 0) {
            int byteIndex = (int) (pos >>> 3);
            int room = 8 - (int) (pos & 7);
            int bits = Math.min(room, remaining);
            // bits is at most 8, so the int mask is always valid. value is taken most significant
            // bit first.
            int chunk = (int) ((value >>> (remaining - bits)) & ((1 << bits) - 1));
            // Uses |=, which depends on the array being freshly zeroed by encode.
            data[byteIndex] |= (byte) (chunk << (room - bits));
            remaining -= bits;
            pos += bits;
        }
    }

    private static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    private static void checkLength(byte[] data, int length) {
        if (data.length < length) {
            throw new IllegalArgumentException("compressed page is truncated");
        }
    }
}
