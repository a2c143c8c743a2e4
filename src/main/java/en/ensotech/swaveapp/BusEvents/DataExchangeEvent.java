/*
 * Pairs an exchange stage from EXCHANGE_TYPE with the raw bytes involved; ResponseAssembledEvent
 * fixes the stage to RESPONSE_ASSEMBLED and also keeps the parsed response, whose raw packet
 * becomes the base data.
 */
package en.ensotech.swaveapp.BusEvents;

import en.ensotech.swaveapp.Packets.ResponseSwavePacket;

public class DataExchangeEvent {
    public enum EXCHANGE_TYPE {
        REQUEST_ATTEMPT,
        REQUEST_SEND,
        RESPONSE_RECEIVED,
        RESPONSE_ASSEMBLED
    }

    private final EXCHANGE_TYPE mType;
    private final byte[] mData;

    public DataExchangeEvent(EXCHANGE_TYPE type, byte[] data){
        mType = type;
        mData = data;
    }

    public EXCHANGE_TYPE getType(){ return mType; }
    public byte[] getData(){ return mData; }

    public static class ResponseAssembledEvent extends  DataExchangeEvent {
        private final ResponseSwavePacket mResponse;
        public ResponseAssembledEvent(ResponseSwavePacket response){
            // A null response throws here, since getRawPacket is called before anything is stored.
            super(EXCHANGE_TYPE.RESPONSE_ASSEMBLED, response.getRawPacket());
            mResponse = response;
        }
        public ResponseSwavePacket getResponse(){ return mResponse; }
    }

}
