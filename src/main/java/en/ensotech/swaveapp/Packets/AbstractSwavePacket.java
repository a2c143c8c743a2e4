/*
 * Models one protocol packet as a header plus a payload, and converts between typed fields and raw
 * header bytes. The header holds a REQ byte, a 3-byte offset, a length byte and a CRC byte. The
 * field constructors encode the header with formHeader and Formatter.hexStringToBytes. The byte
 * constructor decodes a received header into the same fields through parseHeader and parseREQ.
 * getRawPacket joins the header and payload into one array, and REGION and ACCESS_TYPE map
 * protocol numbers to constants in both directions.
 */
package en.ensotech.swaveapp.Packets;

import en.ensotech.swaveapp.Formatter;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSwavePacket {
    public enum REGION {
        INIT(0),
        SETTINGS(1),
        CONTROL(2),
        FIRMWARE(3),
        MIRROR(4),
        LOG(5);

        /**
         * Filled once by the static block; valueOf(int) returns null for any number without a
         * constant, such as 6.
         */
        private static Map<Integer, REGION> map = new HashMap<>();

        static {
            for (REGION reg : REGION.values()) {
                map.put(reg.number, reg);
            }
        }

        private int number;

        REGION(int number) {
            this.number = number;
        }

        public int getInt() {
            return number;
        }

        public static REGION valueOf(int number) {
            return map.get(number);
        }
    }

    public enum ACCESS_TYPE {
        READ(0),
        WRITE(0x80);

        private static Map<Integer, ACCESS_TYPE> map = new HashMap<>();

        static {
            for (ACCESS_TYPE type : ACCESS_TYPE.values()) {
                map.put(type.number, type);
            }
        }

        private int number;

        ACCESS_TYPE(int number) {
            this.number = number;
        }

        public int getInt() {
            return number;
        }

        public static ACCESS_TYPE valueOf(int number) {
            return map.get(number);
        }
    }

    private ACCESS_TYPE mAccessType;
    private int mSignature;
    private REGION mRegion;
    private int mOffset;
    private int mDataLength;
    private int mPacketCRC;

    private byte[] mHeader;
    private byte[] mData;

    public static final int SECTOR_SIZE = 1024;
    public static final int FIRMWARE_START_OFFSET = 7 * SECTOR_SIZE;
    public static final int FIRMWARE_END_OFFSET = 32 * SECTOR_SIZE;
    /**
     * 80 is 0x50, which lies inside bits 4-6 of the REQ byte, so it adds to the access type and
     * region without overlapping them.
     */
    public static final int PACKET_SIGNATURE = 80;
    public static final int PACKET_CRC = 0;

    protected AbstractSwavePacket(ACCESS_TYPE accessType, int signature, REGION region, int offset, int dataLength, int packetCRC, byte[] data) {
        mAccessType = accessType;
        mSignature = signature;
        mRegion = region;
        mOffset = offset;
        mDataLength = dataLength;
        mPacketCRC = packetCRC;

        // dataLength is encoded as given and is not checked against data.length.
        mHeader = formHeader(accessType, signature, region, offset, dataLength, packetCRC);
        mData = data;
    }

    protected AbstractSwavePacket(ACCESS_TYPE accessType, REGION region, int offset, int dataLength, byte[] data) {
        mAccessType = accessType;
        mSignature = PACKET_SIGNATURE;
        mRegion = region;
        mOffset = offset;
        mDataLength = dataLength;
        mPacketCRC = PACKET_CRC;

        mHeader = formHeader(accessType, mSignature, region, offset, dataLength, mPacketCRC);
        mData = data;
    }

    /**
     * The header needs at least 6 bytes, and the array is kept as the raw header rather than
     * rebuilt.
     */
    protected AbstractSwavePacket(byte[] header, byte[] data) {
        parseHeader(header);
        mHeader = header;
        mData = data;
    }

    public ACCESS_TYPE getAccessType() {
        return mAccessType;
    }

    public int getSignature() {
        return mSignature;
    }

    public REGION getRegion() {
        return mRegion;
    }

    public int getOffset() { return mOffset; }

    public int getDataLength() {
        return mDataLength;
    }

    public int getPacketCRC() {
        return mPacketCRC;
    }

    public int getSector() {
        if (mRegion != REGION.FIRMWARE && mRegion != REGION.MIRROR) {
            return 0;
        }

        // Offset 7168 gives sector 1 and 8192 gives sector 2; other regions report 0.
        return ((mOffset - FIRMWARE_START_OFFSET) / SECTOR_SIZE) + 1;
    }

    public byte[] getRawHeader() {
        return mHeader;
    }

    public byte[] getRawData() {
        return mData;
    }

    /**
     * Both arrays must be non-null, which is why the subclasses pass an empty payload rather than
     * null.
     */
    public byte[] getRawPacket() {
        byte[] packet = new byte[mHeader.length + mData.length];

        System.arraycopy(mHeader, 0, packet, 0, mHeader.length);
        System.arraycopy(mData, 0, packet, mHeader.length, mData.length);

        return packet;
    }

    /**
     * The offset takes 6 hex digits, and the length and CRC take 2 each; a value too large for its
     * width lengthens the string and shifts every later field.
     */
    private byte[] formHeader(ACCESS_TYPE accessType, int signature, REGION region, int offset, int dataLength, int packetCRC){
        return Formatter.hexStringToBytes(formREQString(accessType, signature, region)
                + String.format("%06x", offset)
                + String.format("%02x", dataLength) + String.format("%02x", packetCRC));
    }

    private String formREQString(ACCESS_TYPE type, int signature, REGION region) {
        // The parts are summed, which matches a bitwise OR only while their bits do not overlap;
        // for example, WRITE 0x80 + 80 + FIRMWARE 3 = 0xd3.
        int REQ = type.getInt() + signature + region.getInt();

        return String.format("%02x",REQ);
    }

    private void parseHeader(byte[] header) {
        parseREQ(header[0]);

        byte[] offsetBytes = new byte[3];
        System.arraycopy(header, 1, offsetBytes, 0, 3);

        // BigInteger reads the bytes as signed big-endian, so 00 1c 00 gives 7168, but a first
        // byte of 0x80 or more gives a negative offset.
        mOffset = new BigInteger(offsetBytes).intValue();
        // Masking with 0xff keeps the length and CRC in the range 0-255 instead of negative byte
        // values.
        mDataLength = header[4] & 0xff;
        mPacketCRC = header[5] & 0xff;
    }

    // REQ byte: bit 7 access type, bits 4-6 signature, bits 0-3 region
    private void parseREQ(byte REQ) {
        mAccessType = ACCESS_TYPE.valueOf(REQ  & 0x80);
        mSignature = REQ  & 0x70;
        mRegion = REGION.valueOf(REQ  & 0x0f);
    }
}
