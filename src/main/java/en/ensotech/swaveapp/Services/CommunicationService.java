/*
 * Keeps the selected USB or BLE connector in a service that clients both start and bind. The start
 * command only records the connection type and connector data. A bound client, reached through
 * CommunicationBinder, then calls instantiateConnection to build the matching connector, and can
 * pair it, ask its name or close it. While a client is bound, the service subscribes to EventBus
 * and forwards write requests from DataExchangeEvent to whichever connector exists.
 * showServiceNotification moves the service to the foreground, and the stop command leaves the
 * foreground and stops the service.
 */
package en.ensotech.swaveapp.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import en.ensotech.swaveapp.BusEvents.DataExchangeEvent;
import en.ensotech.swaveapp.Connectors.BleConnector;
import en.ensotech.swaveapp.Constants;
import en.ensotech.swaveapp.Connectors.UsbConnector;
import en.ensotech.swaveapp.MainActivity;
import en.ensotech.swaveapp.R;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommunicationService extends Service {

    /**
     * Integer codes travel in the start intent; valueOf(int) turns them back through the map
     * filled once in the static block, and returns null for an unknown code.
     */
    public enum CONNECTION_TYPE {
        CONNECTION_USB(0),
        CONNECTION_BLE(1);

        private int number;
        private static Map<Integer, CONNECTION_TYPE> map;
        static {
            map = new HashMap<>();
            for (CONNECTION_TYPE key : CONNECTION_TYPE.values()) {
                map.put(key.number, key);
            }
        }

        CONNECTION_TYPE(int number) {
            this.number = number;
        }

        public int getInt() {
            return number;
        }

        public static CONNECTION_TYPE valueOf(int number) {
            return map.get(number);
        }
    }

    /**
     * Hands local clients the service instance itself, so its public methods run directly on the
     * caller's thread.
     */
    public class CommunicationBinder extends Binder {
        public CommunicationService getService() {
            return CommunicationService.this;
        }
    }

    private static final int NOTIFICATION_ID = 100;
    private static final String NOTIFICATION_CHANNEL = "NotificationChannel";

    private IBinder mBinder = new CommunicationBinder();

    private CONNECTION_TYPE mConnectionType;
    private String mConnectorData;

    private BleConnector mBleConnector;
    private UsbConnector mUsbConnector;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getExtras() != null) {
            String action = intent.getExtras().getString(Constants.BUNDLE_SERVICE_ACTION);
            if (Constants.ACTION_START_SERVICE.equals(action)) {
                // Bundle.getInt returns 0 for a missing key, so an intent without a connection
                // type selects CONNECTION_USB.
                mConnectionType = CONNECTION_TYPE.valueOf(intent.getExtras().getInt(Constants.BUNDLE_CONNECTION_TYPE));
                mConnectorData = intent.getExtras().getString(Constants.BUNDLE_CONNECTOR_DATA);
            } else if (Constants.ACTION_STOP_SERVICE.equals(action)) {
                // Passing true also removes the notification posted by showServiceNotification.
                stopForeground(true);
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Registration lasts from bind to unbind, so write events are handled only while a client
        // is bound.
        EventBus.getDefault().register(this);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        EventBus.getDefault().unregister(this);
        // Returning false tells the system not to call onRebind for later binds.
        return false;
    }

    /**
     * Must follow the start command, because it switches on mConnectionType. Calling it again
     * replaces the stored connector with a new one.
     */
    public void instantiateConnection() {
        switch (mConnectionType) {
            case CONNECTION_USB:
                mUsbConnector = new UsbConnector(mConnectorData);
                break;
            case CONNECTION_BLE:
                mBleConnector = new BleConnector(mConnectorData);
                break;
        }
    }

    public void pairBleConnector(String pin, boolean permanently) {
        if (mConnectionType == CONNECTION_TYPE.CONNECTION_BLE && (mBleConnector != null)) {
            mBleConnector.setPin(pin, permanently);
        }
    }

    public CONNECTION_TYPE getConnectionType() {
        return mConnectionType;
    }

    public String getConnectorName() {
        // Returns null until instantiateConnection has created the connector of the current type.
        switch (mConnectionType) {
            case CONNECTION_USB:
                return (mUsbConnector != null) ? mUsbConnector.getName() : null;
            case CONNECTION_BLE:
                return (mBleConnector != null) ? mBleConnector.getName() : null;
        }
        return null;
    }

    public void closeConnection() {
        // Acts only on the connector of the current type; nothing happens if instantiateConnection
        // has not run.
        switch (mConnectionType) {
            case CONNECTION_USB:
                if (mUsbConnector != null) {
                    mUsbConnector.closeSerialPort();
                }
                break;
            case CONNECTION_BLE:
                if (mBleConnector != null) {
                    mBleConnector.closeConnection(false);
                }
                break;
        }
    }

    /**
     * ASYNC delivery keeps the write off the posting thread. Only REQUEST_ATTEMPT events are
     * written, and events arriving before the start command or instantiateConnection are dropped
     * by the null checks.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDataExchangeEvent(DataExchangeEvent event) {
        if (event.getType() == DataExchangeEvent.EXCHANGE_TYPE.REQUEST_ATTEMPT && mConnectionType != null) {
            switch (mConnectionType) {
                case CONNECTION_USB:
                    if (mUsbConnector != null) {
                        mUsbConnector.writeData(event.getData());
                    }
                    break;
                case CONNECTION_BLE:
                    if (mBleConnector != null) {
                        mBleConnector.writeData(event.getData());
                    }
                    break;
            }
        }
    }

    public void showServiceNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent before this one is
        // created, so a tap on the notification opens MainActivity.
        PendingIntent notificationIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = getNotificationBuilder()
                .setContentIntent(notificationIntent)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_message))
                .setSmallIcon(R.mipmap.ic_launcher);
        // Every call uses the same NOTIFICATION_ID, so repeated calls replace one notification
        // instead of adding more.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationChannel channel = null;
        // Notification channels exist only from Android O; creating a channel whose id already
        // exists adds no second one. Before O the builder still gets the id string but does not
        // use it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, (channel != null) ? channel.getId() : NOTIFICATION_CHANNEL);
    }
}
