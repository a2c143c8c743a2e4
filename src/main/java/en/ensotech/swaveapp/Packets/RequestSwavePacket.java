/*
 * Outgoing packet that always uses the default signature 80 and CRC 0, with an empty payload when
 * none is given so that getRawPacket can still join it.
 */
package en.ensotech.swaveapp.Packets;

public class RequestSwavePacket extends AbstractSwavePacket {
    public RequestSwavePacket(ACCESS_TYPE accessType, REGION region, int offset, int dataLength, byte[] data) {
        super(accessType, region, offset, dataLength, data);
    }

    public RequestSwavePacket(ACCESS_TYPE accessType, REGION region, int offset, int dataLength) {
        super(accessType, region, offset, dataLength, new byte[0]);
    }
}
