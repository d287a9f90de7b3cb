package com.mivorio.dev245803.app307233;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part that Robolectric leaves out, shared by the start and the tests: it starts a
 * screen as the launcher does and lets the main thread run what was posted to it.
 */
public final class Host {

    private Host() {
    }

    /** Creates, starts and resumes the activity with its window shown, as the launcher does. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller;
    }

    /** Runs what is posted to the main thread, such as delivered broadcasts. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The running services of the current test's application, by component. */
    private static final Map<ComponentName, Service> services = new HashMap<>();
    private static Application servicesApp;
    private static int startId;

    /** The running instance of the service, created as the system does on its first start. */
    public static <T extends Service> T service(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        if (servicesApp != app) { // a new test
            services.clear();
            servicesApp = app;
        }
        ComponentName name = new ComponentName(app, serviceClass);
        if (!services.containsKey(name)) {
            services.put(name, Robolectric.buildService(serviceClass).create().get());
        }
        return serviceClass.cast(services.get(name));
    }

    /**
     * Runs each started intent recorded so far, and those they start in turn, through its real
     * service's onStartCommand (an IntentService then works on its own thread).
     */
    public static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            service(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Destroys the running services, as the system does when they stop. */
    public static void stopServices() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** Runs what is posted to the main thread until the condition holds, for at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
    }
}
