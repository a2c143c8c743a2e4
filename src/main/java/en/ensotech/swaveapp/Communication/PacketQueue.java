/*
 * Sends request packets to the controller one at a time. Callers queue requests at the front or
 * back, and a timer task takes the next one and posts it on EventBus for transmission. Incoming
 * byte chunks arrive as async events and are collected until a full response matching the current
 * request can be cut out and posted as a ResponseAssembledEvent. The in-flight slot is freed by
 * onResponseAccepted, which the response handler must call, or by onErrorOccurred on timeout,
 * which retries, drops a failed firmware sector or reports failure. run must be called before
 * anything is sent; stop unregisters, cancels the timer and clears the queue.
 */
package en.ensotech.swaveapp.Communication;

import android.util.Log;

import en.ensotech.swaveapp.BusEvents.ControllerDataUpdatingEvent.FirmwareSaveErrorEvent;
import en.ensotech.swaveapp.BusEvents.ControllerDataUpdatingEvent.LogLoadErrorEvent;
import en.ensotech.swaveapp.BusEvents.DataExchangeEvent;
import en.ensotech.swaveapp.BusEvents.DataExchangeEvent.EXCHANGE_TYPE;
import en.ensotech.swaveapp.BusEvents.DataExchangeEvent.ResponseAssembledEvent;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent.CommunicationErrorEvent;
import en.ensotech.swaveapp.Packets.AbstractSwavePacket.ACCESS_TYPE;
import en.ensotech.swaveapp.Packets.AbstractSwavePacket.REGION;
import en.ensotech.swaveapp.Packets.RequestSwavePacket;
import en.ensotech.swaveapp.Packets.ResponseSwavePacket;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static en.ensotech.swaveapp.Formatter.bytesToHexString;
import static en.ensotech.swaveapp.Packets.AbstractSwavePacket.ACCESS_TYPE.READ;
import static en.ensotech.swaveapp.Packets.AbstractSwavePacket.ACCESS_TYPE.WRITE;
import static en.ensotech.swaveapp.Packets.AbstractSwavePacket.REGION.CONTROL;
import static en.ensotech.swaveapp.Packets.AbstractSwavePacket.REGION.LOG;

/**
 * Keeps one request in flight at a time. A 50 ms timer sends the next queued request once the
 * current one is accepted or failed, and it times out unanswered requests. mLock guards the
 * in-flight state and the request list, which the timer thread, callers and async EventBus
 * deliveries share.
 */
public class PacketQueue {
    private final String TAG = PacketQueue.class.getSimpleName();
    /**
     * Timeouts are only checked on each 50 ms tick, so a read is declared late at the first tick
     * after 300 ms has passed.
     */
    private final int CHECK_QUEUE_TIMEOUT = 50;
    private final int READ_RESPONSE_TIMEOUT = 300;
    private final int WRITE_RESPONSE_TIMEOUT = 1000;
    /**
     * mErrorPacketCount reaching 3 ends the retries.
     */
    private final int ERROR_PACKET_LIMIT = 3;

    private LinkedList<RequestSwavePacket> mRequestList;
    /**
     * null means nothing is in flight. The timer takes a new request only in that state.
     */
    private RequestSwavePacket mCurrentRequest;
    private Timer mCheckQueueTimer;
    private long mRequestSendingTime;
    /**
     * A fresh 512-byte buffer for each request. It collects the echoed request followed by the
     * response.
     */
    private ByteBuffer mResponseBuffer;
    /**
     * Reset only by onResponseAccepted, so it counts failures in a row, even across different
     * requests.
     */
    private int mErrorPacketCount;
    /**
     * Reentrancy is needed because locked methods call other locked methods on the same thread,
     * e.g. onErrorOccurred calls pushPacket and onResponseAccepted.
     */
    private ReentrantLock mLock;

    public PacketQueue() {
        mRequestList = new LinkedList<>();
        mLock = new ReentrantLock();
    }

    /**
     * The first tick runs immediately, and then every 50 ms on the Timer's own background thread.
     */
    public void run() {
        EventBus.getDefault().register(this);
        mCheckQueueTimer = new Timer();
        mCheckQueueTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimerTimeout();
            }
        }, 0, CHECK_QUEUE_TIMEOUT);
    }

    /**
     * Unregistering first stops new response chunks from arriving. The final onResponseAccepted
     * clears the in-flight request and the error count, so a later run starts clean.
     */
    public void stop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mCheckQueueTimer != null) {
            mCheckQueueTimer.cancel();
            mCheckQueueTimer = null;
        }
        removePackets();
        onResponseAccepted();
    }

    /**
     * Adds to the front, so this packet goes out next. This is the path used for retries.
     */
    public void pushPacket(RequestSwavePacket packet) {
        mLock.lock();
        try {
            mRequestList.addFirst(packet);
        } finally {
            mLock.unlock();
        }
    }

    public void putPacket(RequestSwavePacket packet) {
        mLock.lock();
        try {
            mRequestList.add(packet);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * addAll at index 0 keeps the list's order, so the given packets go out in sequence ahead of
     * everything already queued.
     */
    public void pushPackets(List<RequestSwavePacket> packets) {
        mLock.lock();
        try {
            mRequestList.addAll(0, packets);
        } finally {
            mLock.unlock();
        }
    }

    public void putPackets(List<RequestSwavePacket> packets) {
        mLock.lock();
        try {
            mRequestList.addAll(packets);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Clears only the waiting packets. A request already in flight stays in mCurrentRequest.
     */
    public void removePackets() {
        mLock.lock();
        try {
            mRequestList.clear();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * ASYNC delivery runs on an EventBus background thread, so chunks can arrive while the timer
     * holds the lock. Other exchange types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDataExchangeEvent(DataExchangeEvent event) {
        switch (event.getType()) {
            case RESPONSE_RECEIVED:
                onResponseReceived(event.getData());
                break;
            default:
                break;
        }
    }

    private void onTimerTimeout() {
        mLock.lock();
        try {
            if (mCurrentRequest == null) {
                if (mRequestList.isEmpty()) {
                    return;
                }
                // Allocating here drops any leftover bytes from the previous response.
                mResponseBuffer = ByteBuffer.allocate(512);
                mCurrentRequest = mRequestList.pop();
                // This only announces the raw bytes. Transmission is done by whichever subscriber
                // handles REQUEST_ATTEMPT.
                EventBus.getDefault().post(new DataExchangeEvent(EXCHANGE_TYPE.REQUEST_ATTEMPT,
                        mCurrentRequest.getRawPacket()));
                // Writes to the CONTROL region expect no reply, so the slot is freed at once and
                // the next packet can go on the following tick.
                if (mCurrentRequest.getAccessType() == WRITE &&
                        mCurrentRequest.getRegion() == CONTROL) {
                    onResponseAccepted();
                } else {
                    mRequestSendingTime = System.nanoTime();
                }
            } else {
                ACCESS_TYPE accessType = mCurrentRequest.getAccessType();
                // Integer division turns nanoseconds into whole milliseconds, truncating: 300.9 ms
                // becomes 300, which is not yet over the read limit.
                long waitingTime = (System.nanoTime() - mRequestSendingTime) /
                        (long) Math.pow(10, 6);
                if ((accessType == READ && waitingTime > READ_RESPONSE_TIMEOUT)
                        || (accessType == WRITE && waitingTime > WRITE_RESPONSE_TIMEOUT)) {
                    Log.w(TAG, "Response waiting time is out");
                    // Still holding the lock, which works because mLock is reentrant.
                    onErrorOccurred();
                }
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Chunks are appended until the buffer holds the echoed request, a 6-byte response header and
     * the data. A chunk too large for the remaining space is dropped whole.
     */
    private void onResponseReceived(byte[] data) {
        mLock.lock();
        try {
            if (mCurrentRequest == null) {
                return;
            }
            if (data.length > mResponseBuffer.remaining()) {
                return;
            }
            mResponseBuffer.put(data);
            // For example, with a 6-byte header, a 6-byte raw request and a data length of 10, the
            // minimum is 22 bytes, and bufferData below gets exactly 10 bytes.
            int respPacketMinimumLength = mCurrentRequest.getRawHeader().length * 2 +
                    mCurrentRequest.getDataLength();
            if (mResponseBuffer.position() < respPacketMinimumLength) {
                return;
            }
            // The search runs on hex text, so the index counts characters. Halving it gives the
            // byte offset; a match at an odd character straddles two bytes and is passed over.
            String bufferHex = bytesToHexString(mResponseBuffer.array());
            String requestHex = bytesToHexString(mCurrentRequest.getRawPacket());
            int requestPacketIndex = bufferHex.indexOf(requestHex);
            while (requestPacketIndex > 0 && requestPacketIndex % 2 != 0) {
                requestPacketIndex = bufferHex.indexOf(requestHex, requestPacketIndex + 1);
            }
            // No aligned match yet, so the method waits for more chunks.
            if (requestPacketIndex < 0) {
                return;
            }
            // The count is taken from where the match starts. A match at byte 3 with position 20
            // and a minimum of 18 leaves 17 bytes, so the method keeps waiting.
            if ((mResponseBuffer.position() - requestPacketIndex / 2) < respPacketMinimumLength) {
                return;
            }
            // Skips past the echoed request so the reads start at the response header.
            int newPosition = mCurrentRequest.getRawPacket().length +
                    requestPacketIndex / 2;
            mResponseBuffer.position(newPosition);
            // Response header
            byte[] bufferHeader = new byte[6];
            mResponseBuffer.get(bufferHeader);
            // Response Data
            byte[] bufferData = new byte[respPacketMinimumLength - mCurrentRequest.getRawPacket().length - 6];
            mResponseBuffer.get(bufferData);
            ResponseSwavePacket packet = new ResponseSwavePacket(bufferHeader, bufferData);
            // Links the response to the request that produced it. mCurrentRequest stays set, so
            // unless a handler calls onResponseAccepted, the timer will still time it out and
            // count an error.
            packet.setRequestPacket(mCurrentRequest);
            Log.i(TAG, "Received response: " + bytesToHexString(packet.getRawPacket()));
            EventBus.getDefault().post(new ResponseAssembledEvent(packet));
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Clears the error streak and frees the slot, so the next tick sends the next queued packet.
     */
    public void onResponseAccepted() {
        mLock.lock();
        try {
            if (mErrorPacketCount > 0) {
                mErrorPacketCount = 0;
            }
            mCurrentRequest = null;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * On the first or second failure in a row, a failed firmware write drops the remaining packets
     * of its sector from the front of the queue. The count includes the failed one: it plus 3
     * queued packets from the same sector gives 4. Only a run of matching packets at the front is
     * removed. Any other request is pushed to the front to be retried next.
     */
    public void onErrorOccurred() {
        mLock.lock();
        try {
            mErrorPacketCount++;
            if (mErrorPacketCount < ERROR_PACKET_LIMIT) {
                if (mCurrentRequest.getAccessType() == WRITE &&
                        mCurrentRequest.getRegion() == REGION.FIRMWARE) {
                    int removedNumber = 1;
                    int errorSector = mCurrentRequest.getSector();
                    // Drop the remaining packets of the failed sector from the queue
                    while (!mRequestList.isEmpty() &&
                            mRequestList.getFirst().getSector() == errorSector) {
                        mRequestList.removeFirst();
                        removedNumber++;
                    }
                    EventBus.getDefault().post(new FirmwareSaveErrorEvent(errorSector,
                            removedNumber));
                } else {
                    pushPacket(mCurrentRequest);
                }
                // Freeing the slot lets the timer pick up the next or retried packet.
                mCurrentRequest = null;
            } else {
                // On the third failure, a failed log read clears the queue, frees the slot and
                // reports a LogLoadErrorEvent. Any other request stays in flight with its old send
                // time, so each later tick calls this method again and posts the sticky error
                // again, while nothing new is sent.
                if (mCurrentRequest.getAccessType() == READ &&
                        mCurrentRequest.getRegion() == LOG) {
                    removePackets();
                    onResponseAccepted();
                    EventBus.getDefault().post(new LogLoadErrorEvent());
                } else {
                    Log.w(TAG, "Controller not responding");
                    EventBus.getDefault().postSticky(new CommunicationErrorEvent());
                }
            }
        } finally {
            mLock.unlock();
        }
    }
}
