package en.ensotech.swaveapp.stand;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the controller's USB serial port, not part of the app: it attaches a
 * ControllerStandIn to the phone's USB host port through Robolectric's USB shadows, so that the
 * app's own UsbDetectionService, UsbConnector (with the com.felhr.usbserial stand-in),
 * CommunicationService, PacketQueue and ControllerNegotiator do the work. The port is a CDC ACM
 * device (a communication interface, and a data interface with a bulk OUT and a bulk IN
 * endpoint), by default vendor 1155 product 22336, as res/xml/device_filter.xml lists it.
 * Plugging it in adds it to UsbManager's device list and broadcasts ACTION_USB_DEVICE_ATTACHED;
 * unplugging removes it, broadcasts ACTION_USB_DEVICE_DETACHED and fails its transfers. The user
 * answers UsbManager.requestPermission as told (grants by default) and the answer comes back
 * through the app's PendingIntent, as Android's permission dialog sends it. Each bulk OUT
 * transfer is one request frame for the controller and its answer is read back through bulk IN;
 * the controller hears the bytes only while the line is set (SET_LINE_CODING) to 38400 baud 8N1.
 *
 * API (tests also need @Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class,
 * UsbControllerLink.ShadowUsbHost.class, UsbControllerLink.ShadowUsbConnection.class})):
 *   UsbControllerLink.attach(controller)   plugs in the port (VENDOR_ID, PRODUCT_ID); each port
 *                                          gets its own device name, /dev/bus/usb/001/002 on
 *   attach(controller, vendorId, productId) a port with other ids
 *   denyPermission()                       the user refuses the app's permission request
 *   detach()                               unplugs the port; attach() plugs it in again
 *   isOpen()                               the app has opened the port and not closed it
 *   getDeviceName()
 *   getPermissionRequests()                permission requests the app made so far
 * To connect without the screens: attach(...) before or after MainActivity starts (it calls
 * ServiceController.checkUsbConnection), then idle the main looper with
 * ShadowServiceHost.idleUntil until EscCommunicator's INIT data show the controller's type.
 */
public class UsbControllerLink {
    public static final int VENDOR_ID = 1155;
    public static final int PRODUCT_ID = 22336;

    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final byte[] LINE_38400_8N1 = {0x00, (byte) 0x96, 0x00, 0x00, 0, 0, 8};

    private static final Map<String, UsbControllerLink> sLinks = new ConcurrentHashMap<>();
    private static int sDeviceAddress = 1;

    private final ControllerStandIn mController;
    private final UsbDevice mDevice;
    private final BlockingDeque<byte[]> mToPhone = new LinkedBlockingDeque<>();
    private volatile boolean mPlugged;
    private volatile boolean mGrant = true;
    private volatile boolean mLineSet;
    private volatile UsbDeviceConnection mConnection;
    private volatile int mPermissionRequests;

    public static UsbControllerLink attach(ControllerStandIn controller) {
        return attach(controller, VENDOR_ID, PRODUCT_ID);
    }

    public static UsbControllerLink attach(ControllerStandIn controller, int vendorId, int productId) {
        UsbControllerLink link = new UsbControllerLink(controller, vendorId, productId);
        link.attach();
        return link;
    }

    private UsbControllerLink(ControllerStandIn controller, int vendorId, int productId) {
        mController = controller;
        UsbInterface communication = new UsbInterface(0, 0, "CDC Control", UsbConstants.USB_CLASS_COMM, 2, 1);
        communication.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{communication, data});
        IUsbSerialReader serialReader = (IUsbSerialReader) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IUsbSerialReader.class}, (proxy, method, args) -> null);
        String name = String.format("/dev/bus/usb/001/%03d", ++sDeviceAddress);
        mDevice = new UsbDevice.Builder(name, vendorId, productId, UsbConstants.USB_CLASS_COMM, 0, 0,
                "STMicroelectronics", "Virtual COM Port", "2.0", new UsbConfiguration[]{configuration},
                "1A2B3C", false, false, false, false, false).build(serialReader);
    }

    /** Plugs the port in (again) */
    public UsbControllerLink attach() {
        mToPhone.clear();
        mLineSet = false;
        mPlugged = true;
        sLinks.put(mDevice.getDeviceName(), this);
        shadowOf(usbManager()).addOrUpdateUsbDevice(mDevice, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        return this;
    }

    public void detach() {
        mPlugged = false;
        shadowOf(usbManager()).removeUsbDevice(mDevice);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    public UsbControllerLink denyPermission() {
        mGrant = false;
        return this;
    }

    public boolean isOpen() {
        return mConnection != null;
    }

    public String getDeviceName() {
        return mDevice.getDeviceName();
    }

    public int getPermissionRequests() {
        return mPermissionRequests;
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(UsbManager.EXTRA_DEVICE, mDevice);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static UsbManager usbManager() {
        Application application = RuntimeEnvironment.getApplication();
        return (UsbManager) application.getSystemService(Context.USB_SERVICE);
    }

    /******************* The port's side of the transfers **************************/

    private int control(int requestType, int request, byte[] buffer, int length) {
        if (!mPlugged) return -1;
        if (requestType == REQUEST_TYPE_CLASS_INTERFACE_OUT && request == SET_LINE_CODING)
            mLineSet = buffer != null && Arrays.equals(LINE_38400_8N1, Arrays.copyOf(buffer, length));
        return length;
    }

    private int write(byte[] buffer, int offset, int length) {
        if (!mPlugged) return -1;
        // At another speed or framing the controller hears noise and keeps silent
        if (mLineSet) {
            byte[] answer = mController.answer(Arrays.copyOfRange(buffer, offset, offset + length));
            if (answer.length > 0) mToPhone.add(answer);
        }
        return length;
    }

    private int read(byte[] buffer, int offset, int length, int timeout) {
        if (!mPlugged) return -1;
        try {
            byte[] chunk = mToPhone.poll(timeout, TimeUnit.MILLISECONDS);
            // A read that times out fails, as on Android
            if (chunk == null) return -1;
            int count = Math.min(length, chunk.length);
            System.arraycopy(chunk, 0, buffer, offset, count);
            // What does not fit stays first in line for the next read
            if (count < chunk.length) mToPhone.offerFirst(Arrays.copyOfRange(chunk, count, chunk.length));
            return count;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /******************* Shadows **************************/

    /**
     * The phone's USB host service: the user's answer to a permission request, and no connection
     * to a device the app may not use, as on Android.
     */
    @Implements(UsbManager.class)
    public static class ShadowUsbHost extends ShadowUsbManager {

        @Resetter
        public static void reset() {
            ShadowUsbManager.reset();
            sLinks.clear();
            sDeviceAddress = 1;
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            UsbControllerLink link = sLinks.get(device.getDeviceName());
            if (link != null) link.mPermissionRequests++;
            boolean granted = hasPermission(device) || (link != null && link.mGrant);
            if (granted) grantPermission(device);
            Intent answer = new Intent();
            answer.putExtra(UsbManager.EXTRA_DEVICE, device);
            answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
            try {
                pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            if (!hasPermission(device))
                throw new SecurityException("User has not given permission to device " + device);
            UsbDeviceConnection connection = super.openDevice(device);
            UsbControllerLink link = sLinks.get(device.getDeviceName());
            if (link != null && link.mPlugged) link.mConnection = connection;
            return connection;
        }
    }

    /** A connection to the port: the transfers reach the link of the connection's device */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowUsbConnection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection mRealConnection;

        private UsbControllerLink link() {
            UsbDevice device = ReflectionHelpers.getField(mRealConnection, "mDevice");
            UsbControllerLink link = sLinks.get(device.getDeviceName());
            return link != null && link.mConnection == mRealConnection ? link : null;
        }

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            UsbControllerLink link = link();
            return link != null && link.mPlugged;
        }

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface usbInterface) {
            UsbControllerLink link = link();
            return link != null && link.mPlugged;
        }

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                      int length, int timeout) {
            UsbControllerLink link = link();
            return link == null ? -1 : link.control(requestType, request, buffer, length);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            UsbControllerLink link = link();
            if (link == null) return -1;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                return link.write(buffer, offset, length);
            return link.read(buffer, offset, length, timeout);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected void close() {
            UsbControllerLink link = link();
            if (link != null) link.mConnection = null;
        }
    }
}
