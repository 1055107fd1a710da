/*
 * Static helpers that convert between byte arrays and int, short or long values, in either byte
 * order, and between bytes and hex text. They also format bytes as index:value lists. The class
 * keeps no state, and each method works only on its arguments.
 */
package app.bytes;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public abstract class ByteUtils {

    /**
     * Index 0 is the least significant byte: {0x01, 0x02} gives 0x0201 = 513.
     */
    public static int bytesToIntLE(byte[] bytes) {
        int value = 0;
        for (int i = bytes.length -1; i >= 0; i--) {
            value |= (bytes[i] & 0xFF) << (8 * i);
        }
        return value;
    }

    public static short bytesToShort(byte[] bytes) {
        // Reads only the first two bytes, big-endian: {0x12, 0x34} gives 0x1234.
        return (short)(((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    public static String toIndexedString(byte[] bytes) {
        return toIndexedStringLimit(bytes, bytes.length);
    }

    /**
     * limit must not exceed bytes.length; values print signed, so {5, 0xFF} gives "0:5, 1:-1".
     */
    public static String toIndexedStringLimit(byte[] bytes, int limit) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < limit; i++) {
            String value = Integer.toString(bytes[i]);
            sb.append(i + ":");
            sb.append(value);
            if (i != limit - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    public static String toHexString(byte[] bytes) {
        char[] hexChars = ("0123456789ABCDEF").toCharArray();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The masks select each nibble of the byte, so negative bytes still map to 0..15: 0xAB
            // gives "AB".
            sb.append(hexChars[(b & 0xF0) >> 4]).append(hexChars[b & 0x0F]);
        }
        return sb.toString();
    }

    public static byte[] fromHexString(String hexBinary) {
        int len = hexBinary.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("hexBinary needs to be even-length: " + hexBinary);
        }

        byte[] resultBytes = new byte[len / 2];
        // Each pair of chars forms one byte, high digit first: "1F" gives 31.
        for (int i = 0; i < len; i += 2) {
            int high = hexDigitValue(hexBinary.charAt(i));
            int low = hexDigitValue(hexBinary.charAt(i + 1));
            if (high == -1 || low == -1) {
                throw new IllegalArgumentException("contains illegal character for hexBinary: " + hexBinary);
            }
            resultBytes[i / 2] = (byte) (high * 16 + low);
        }
        return resultBytes;
    }

    public static byte[] fromHexChars(byte[] data, int length) {
        // length counts chars read from data; an odd length leaves the last char unread.
        byte[] output = new byte[length / 2];
        for (int i = 0; i < length - 1; i += 2) {
            output[i / 2] =
                    (byte) ((Character.digit(data[i], 16) << 4)
                            + Character.digit(data[i + 1], 16));
        }
        return output;
    }

    /**
     * Accepts both letter cases and returns -1 for any other char, which fromHexString turns into
     * an exception.
     */
    private static int hexDigitValue(char ch) {
        if ('0' <= ch && ch <= '9') {
            return ch - '0';
        } else if ('A' <= ch && ch <= 'F') {
            return ch - 'A' + 0x0A;
        } else if ('a' <= ch && ch <= 'f') {
            return ch - 'a' + 0x0a;
        } else {
            return -1;
        }
    }

    public static byte[] intToBigIntegerBytes(int value) {
        // BigInteger gives the minimal big-endian two's-complement form, so the length varies: 1
        // gives {1} and 128 gives {0, -128}.
        return BigInteger.valueOf(value).toByteArray();
    }

    /**
     * Example: 0x01020304 with length 4 gives {0x04, 0x03, 0x02, 0x01}.
     */
    public static byte[] intToBytesLE(int value, int length) {
        byte[] b = new byte[length];
        // least significant is index 0, bit shift is 0
        // most significant is length - 1, as much as we need
        for (int i = 0, s = 0; i < length; i++) {
            if (s != 0) {
                b[i] = (byte) (value >>> s);
            } else {
                b[i] = (byte) value;
            }
            s += 8;
        }
        return b;
    }

    public static byte[] longToBytes(long x) {
        // ByteBuffer defaults to big-endian, so the most significant byte comes first in the
        // 8-byte array.
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(x);
        return buffer.array();
    }

    public static int bytesToIntBE(byte[] bytes) {
        // The first byte lands in the highest position: {0x02, 0x01} gives 0x0201 = 513.
        int bits = 8 * bytes.length;
        int value = 0;
        int i = 0;
        while (i < bytes.length){
            value |= (bytes[i] & 0xFF) << (bits - 8);
            bits -= 8;
            i++;
        }
        return value;
    }

}
