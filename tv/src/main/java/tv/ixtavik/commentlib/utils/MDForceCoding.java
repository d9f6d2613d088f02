/*
 * Writes and reads big-endian integers of one to eight bytes inside byte arrays, and copies or
 * joins arrays.
 */
package tv.ixtavik.commentlib.utils;

/**
 * 大端整数编解码与字节数组拼接，用于IM包头
 */
public class MDForceCoding {

    /**
     * Writes the low size bytes of value at offset, most significant first.
     *
     * @return the offset just after the written bytes
     */
    public static int encodeIntBigEndian(byte[] dst, long value, int offset, int size) {
        for (int i = 0; i < size; i++) {
            // The shift moves byte i into the low eight bits that the cast keeps: 0x0102 with size
            // 2 writes 0x01 then 0x02.
            dst[offset + i] = (byte) (value >> (8 * (size - 1 - i)));
        }
        return offset + size;
    }

    public static long decodeIntBigEndian(byte[] src, int offset, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            // Masking with 0xFF stops a negative byte from sign-extending; beyond eight bytes the
            // earliest bytes shift out.
            value = (value << 8) | (src[offset + i] & 0xFF);
        }
        return value;
    }

    public static byte[] tail(byte[] src, int offset, int length) {
        byte[] dst = new byte[length];
        System.arraycopy(src, offset, dst, 0, length);
        return dst;
    }

    public static byte[] add(byte[] a, byte[] b) {
        byte[] dst = new byte[a.length + b.length];
        System.arraycopy(a, 0, dst, 0, a.length);
        System.arraycopy(b, 0, dst, a.length, b.length);
        return dst;
    }
}
