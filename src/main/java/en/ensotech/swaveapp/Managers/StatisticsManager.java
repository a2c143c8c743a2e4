/*
 * Stores statistics messages in Repository and delivers them one at a time through RestController.
 * A Timer fires first after 1 s and then every 60 s. Each tick sends the next stored message if
 * none is in flight and the internet check passes. A success removes the message and sends the
 * next one at once, while a failure keeps it stored until the fifth consecutive error drops it.
 * mLock guards the in-flight message and the error count, which the timer thread and the EventBus
 * handlers share.
 */
package en.ensotech.swaveapp.Managers;

import android.util.Log;

import en.ensotech.swaveapp.BusEvents.RegisterStatisticsEvent;
import en.ensotech.swaveapp.BusEvents.RestRequestEvent;
import en.ensotech.swaveapp.Controllers.RestController;
import en.ensotech.swaveapp.Controllers.WebController;
import en.ensotech.swaveapp.Repository;
import en.ensotech.swaveapp.RestApi.Outgoing.StatisticsData;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StatisticsManager {

    private static final String TAG = "StatisticsManager";
    private static final int START_QUEUE_DELAY = 1000;
    private static final int CHECK_QUEUE_TIMEOUT = 60000;
    private static final int ERROR_SEND_LIMIT = 5;

    /**
     * Message awaiting a REST result; while it is non-null, a send is in flight and no further
     * send starts.
     */
    private StatisticsData mCurrentMessage;
    /**
     * Consecutive failed sends, reset on a success or when a message is dropped.
     */
    private int mErrorSendCount;
    /**
     * Reentrant, so onMessageDelivered can call onSendNextMessage while it already holds the lock.
     */
    private ReentrantLock mLock = new ReentrantLock();

    public StatisticsManager() {

        Timer checkMessagesTimer = new Timer();
        checkMessagesTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onSendNextMessage();
            }
        }, START_QUEUE_DELAY, CHECK_QUEUE_TIMEOUT);
        EventBus.getDefault().register(this);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onRegisterStatisticsEvent(RegisterStatisticsEvent event) {

        StatisticsData statMessage = event.getMessage();
        // Only stored here; it goes out on the next timer tick or right after the next successful
        // delivery.
        Repository.getInstance().setStatisticsData(statMessage);

        Log.d(TAG, String.format("Registered statistics message: type %s", statMessage.getType()));
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onRestSuccessEvent(RestRequestEvent.RestSuccessEvent event) {

        // Results for other request types are ignored.
        switch (event.getRequestType()) {

            case POST_STATISTICS:
                onMessageDelivered();
                break;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onRestErrorEvent(RestRequestEvent.RestErrorEvent event) {

        switch (event.getRequestType()) {

            case POST_STATISTICS:
                onDeliveryError();
                break;
        }
    }

    private void onSendNextMessage() {

        mLock.lock();

        try {

            if (mCurrentMessage != null ||
                    !WebController.getInstance().checkInternetConnection()) return;

            mCurrentMessage = Repository.getInstance().getNextStatisticsData();

            if (mCurrentMessage == null) return;

            RestController.getInstance().postStatistics(mCurrentMessage);
        } finally {
            mLock.unlock();
        }
    }

    private void onMessageDelivered() {

        mLock.lock();

        try {

            if (mErrorSendCount > 0)
                mErrorSendCount = 0;

            if (mCurrentMessage != null) {
                Repository.getInstance().removeStatisticsData(mCurrentMessage);
                mCurrentMessage = null;
            }

            onSendNextMessage();
        } finally {
            mLock.unlock();
        }

    }

    private void onDeliveryError() {

        mLock.lock();

        try {

            mErrorSendCount++;

            // With the limit at 5, errors one to four keep the message stored for a later tick,
            // and the fifth removes it.
            if (mCurrentMessage != null && mErrorSendCount >= ERROR_SEND_LIMIT) {

                Repository.getInstance().removeStatisticsData(mCurrentMessage);
                mErrorSendCount = 0;
            }

            // Cleared in either case, so the next timer tick can send again instead of waiting on
            // this message.
            mCurrentMessage = null;
        } finally {
            mLock.unlock();
        }
    }
}
