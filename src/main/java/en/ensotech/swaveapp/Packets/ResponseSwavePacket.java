/*
 * Packet that can be built from fields, with or without a custom signature and CRC, or decoded
 * from a raw header with an optional payload. It can also be paired with a RequestSwavePacket
 * through setRequestPacket.
 */
package en.ensotech.swaveapp.Packets;

public class ResponseSwavePacket extends AbstractSwavePacket {
    /**
     * Every constructor sets this to null, and it stays null until setRequestPacket is called, so
     * callers of getRequestPacket must handle null.
     */
    private RequestSwavePacket mRequestPacket;

    public ResponseSwavePacket(ACCESS_TYPE accessType, int signature, REGION region, int offset, int dataLength, int packetCRC, byte[] data) {
        super(accessType, signature, region, offset, dataLength, packetCRC, data);
        mRequestPacket = null;
    }

    public ResponseSwavePacket(ACCESS_TYPE accessType, int signature, REGION region, int offset, int dataLength, int packetCRC) {
        super(accessType, signature, region, offset, dataLength, packetCRC, new byte[0]);
        mRequestPacket = null;
    }

    public ResponseSwavePacket(ACCESS_TYPE accessType, REGION region, int offset, int dataLength, byte[] data) {
        super(accessType, region, offset, dataLength, data);
        mRequestPacket = null;
    }

    public ResponseSwavePacket(ACCESS_TYPE accessType, REGION region, int offset, int dataLength) {
        super(accessType, region, offset, dataLength, new byte[0]);
        mRequestPacket = null;
    }

    public ResponseSwavePacket(byte[] header, byte[] data) {
        super(header, data);
        mRequestPacket = null;
    }

    /**
     * Header-only form: the payload defaults to an empty array so that getRawPacket still works.
     */
    public ResponseSwavePacket(byte[] header) {
        super(header, new byte[0]);
        mRequestPacket = null;
    }

    public void setRequestPacket(RequestSwavePacket requestPacket) {
        mRequestPacket = requestPacket;
    }

    public RequestSwavePacket getRequestPacket() {
        return mRequestPacket;
    }
}
