/*
 * Static helpers that read and write the controller's field types on a ByteBuffer. Each call moves
 * the buffer's position forward by the width of the field, using whatever byte order the buffer is
 * set to. Unsigned reads widen the signed value into the next larger type, and the scaled types
 * convert between fixed-point integers and floats.
 */
package en.ensotech.swaveapp.Communication;

import en.ensotech.swaveapp.Formatter;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ControllerBuffer {
    public static byte readInt8(ByteBuffer buffer) {
        return buffer.get();
    }

    public static void writeInt8(ByteBuffer buffer, byte value) {
        buffer.put(value);
    }

    /**
     * The byte is formatted as two hex digits of its two's-complement form and then parsed back,
     * so byte -1 gives "ff" and then 255.
     */
    public static short readUInt8(ByteBuffer buffer) {
        return Short.parseShort(String.format("%02x", buffer.get()), 16);
    }

    public static void writeUInt8(ByteBuffer buffer, short value) {
        buffer.put((byte)value);
    }

    public static short readInt16(ByteBuffer buffer) {
        return buffer.getShort();
    }

    public static void writeInt16(ByteBuffer buffer, short value) {
        buffer.putShort(value);
    }

    /**
     * The same widening at 16 bits: short -1 gives "ffff" and then 65535.
     */
    public static int readUInt16(ByteBuffer buffer) {
        return Integer.parseInt(String.format("%04x", buffer.getShort()), 16);
    }

    public static void writeUInt16(ByteBuffer buffer, int value) {
        buffer.putShort((short)value);
    }

    public static int readInt32(ByteBuffer buffer) {
        return buffer.getInt();
    }

    public static void writeInt32(ByteBuffer buffer, int value) {
        buffer.putInt(value);
    }

    public static long readUInt32(ByteBuffer buffer) {
        return Long.parseLong(String.format("%08x", buffer.getInt()), 16);
    }

    public static void writeUInt32(ByteBuffer buffer, long value) {
        buffer.putInt((int)value);
    }

    public static float readFloat(ByteBuffer buffer) {
        return buffer.getFloat();
    }

    public static void writeFloat(ByteBuffer buffer, float value) {
        buffer.putFloat(value);
    }

    /**
     * A signed 32-bit value with 22 fractional bits: raw 4194304 (2^22) reads as 1.0. The write
     * truncates toward zero through the int cast.
     */
    public static float readIQ22(ByteBuffer buffer) {
        return (float)(buffer.getInt() / Math.pow(2, 22));
    }

    public static void writeIQ22(ByteBuffer buffer, float value) {
        buffer.putInt((int)(value * Math.pow(2, 22)));
    }

    /**
     * A signed 16-bit count of hundredths: raw -150 reads as -1.5. The write keeps the low 16 bits
     * of the rounded value, so -1.5 becomes -150 and lands as the same bit pattern.
     */
    public static float readSprc_t(ByteBuffer buffer) {
        return (float)readInt16(buffer) / 100;
    }

    public static void writeSprc_t(ByteBuffer buffer, float value) {
        writeUInt16(buffer, Math.round(value * 100));
    }

    /**
     * The unsigned counterpart of the hundredths type: raw 0xFFFF reads as 655.35.
     */
    public static float readSmeas_t(ByteBuffer buffer) {
        return (float)readUInt16(buffer) / 100;
    }

    public static void writeSmeas_t(ByteBuffer buffer, float value) {
        writeUInt16(buffer, Math.round(value * 100));
    }

    /**
     * The two bytes are joined in read order whatever the buffer's byte order, so 0x01 then 0x02
     * gives 0x0102 = 258.
     */
    public static int readBootloaderVersion(ByteBuffer buffer) {
        return Integer.parseInt(
                String.format("%02x", buffer.get()) + String.format("%02x", buffer.get()),
                16);
    }

    /**
     * Consumes four bytes and returns them as eight uppercase hex characters.
     */
    public static String readSerialNumber(ByteBuffer buffer) {
        byte[] array = new byte[4];
        buffer.get(array);
        return Formatter.bytesToHexString(array).toUpperCase();
    }

    /**
     * Writes the raw UTF-8 bytes with no length prefix or terminator. If the exception is thrown,
     * nothing is written.
     */
    public static void writeString(ByteBuffer buffer, String str) {
        try {
            buffer.put(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
