package en.ensotech.swaveapp.stand;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for Android's service manager, not part of the app: Robolectric only records
 * startService and bindService, so the app's services would never run. This shadow of ContextImpl
 * runs them as Android does, on the main looper: a start creates the service if needed and calls
 * onStartCommand; a bind calls onBind once and hands the binder to onServiceConnected; an unbind
 * calls onUnbind; a service that is stopped (stopSelf or stopService) or only bound is destroyed
 * once nothing is bound to it. Use it with @Config(shadows = {ShadowServiceHost.class, ...}).
 *
 * idleUntil(condition, timeoutMillis) runs the main looper (services, EventBus MAIN handlers,
 * broadcasts) with its clock in step with real time until the condition holds; false on timeout.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceHost extends ShadowContextImpl {
    private static final Map<ComponentName, Running> sRunning = new HashMap<>();
    private static final Map<ServiceConnection, ComponentName> sConnections = new HashMap<>();
    private static final ArrayDeque<Runnable> sQueue = new ArrayDeque<>();
    private static boolean sPumping;
    private static int sStartId;

    private static class Running {
        ServiceController<? extends Service> controller;
        IBinder binder;
        int bindings;
        boolean started;
        boolean stopRequested;
    }

    @Resetter
    public static void reset() {
        ShadowContextImpl.reset();
        sRunning.clear();
        sConnections.clear();
        synchronized (sQueue) {
            sQueue.clear();
        }
    }

    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        Intent command = new Intent(intent);
        onMainLooper(() -> {
            Running running = obtain(command);
            running.started = true;
            running.controller.get().onStartCommand(command, 0, ++sStartId);
            destroyIfStopped(command.getComponent());
        });
        return name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        boolean wasStarted = super.stopService(intent);
        ComponentName name = intent.getComponent();
        onMainLooper(() -> {
            Running running = sRunning.get(name);
            if (running == null) return;
            running.stopRequested = true;
            destroyIfStopped(name);
        });
        return wasStarted;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Intent bind = new Intent(intent);
        onMainLooper(() -> {
            Running running = obtain(bind);
            if (running.binder == null) running.binder = running.controller.get().onBind(bind);
            running.bindings++;
            sConnections.put(connection, bind.getComponent());
            connection.onServiceConnected(bind.getComponent(), running.binder);
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        onMainLooper(() -> {
            ComponentName name = sConnections.remove(connection);
            Running running = name == null ? null : sRunning.get(name);
            if (running == null) return;
            if (--running.bindings == 0) {
                running.controller.get().onUnbind(new Intent().setComponent(name));
                running.binder = null;
            }
            destroyIfStopped(name);
        });
    }

    /**
     * Service calls run one after another, in the order asked: Robolectric idles the main looper
     * while it creates or destroys a service, and the next call must not run inside that.
     */
    private static void onMainLooper(Runnable runnable) {
        synchronized (sQueue) {
            sQueue.add(runnable);
        }
        new Handler(Looper.getMainLooper()).post(ShadowServiceHost::runQueue);
    }

    private static void runQueue() {
        if (sPumping) return;
        sPumping = true;
        try {
            Runnable next;
            while (true) {
                synchronized (sQueue) {
                    next = sQueue.poll();
                }
                if (next == null) break;
                next.run();
            }
        } finally {
            sPumping = false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Running obtain(Intent intent) {
        ComponentName name = intent.getComponent();
        destroyIfStopped(name);
        Running running = sRunning.get(name);
        if (running == null) {
            running = new Running();
            try {
                running.controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No service " + name, e);
            }
            sRunning.put(name, running);
        }
        return running;
    }

    /** A service that stopped itself is destroyed lazily, since stopSelf may come from any thread. */
    private static void destroyIfStopped(ComponentName name) {
        Running running = sRunning.get(name);
        if (running == null || running.bindings > 0) return;
        boolean stopped = !running.started || running.stopRequested
                || Shadows.shadowOf(running.controller.get()).isStoppedBySelf();
        if (stopped) {
            sRunning.remove(name);
            running.controller.destroy();
        }
    }
}
