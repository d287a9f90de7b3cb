/*
 * Static helpers that do the system's part of the work that Robolectric leaves undone. They launch
 * activities, run the main looper, keep one instance per service component, deliver started
 * intents to onStartCommand, fix media lengths and wire binders. The service registry is static
 * and shared by service, runStartedServices, bindable and the tests' own Host.service calls, so a
 * test always sees the instance its intents reached. service() clears the registry whenever the
 * current Application changes, so a new test's application starts with no running services.
 */
package com.mivorio.dev245803.app307233;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part that Robolectric leaves out, shared by the start and the tests: it starts a
 * screen as the launcher does and lets the main thread run what was posted to it.
 */
public final class Host {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private Host() {
    }

    /** Creates, starts and resumes the activity with its window shown, as the launcher does. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start, resume and making its window visible;
        // idle then runs what those steps posted.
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
    /**
     * Compared by identity in service() to tell that the application, and so the test, has
     * changed.
     */
    private static Application servicesApp;
    /**
     * Never reset, so every onStartCommand gets a larger start id than any before it, across tests
     * as well.
     */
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
            // onCreate runs only here, on the first request for a component; later requests return
            // the same instance until it is removed.
            services.put(name, Robolectric.buildService(serviceClass).create().get());
        }
        return serviceClass.cast(services.get(name));
    }

    /**
     * Runs each started intent recorded so far, and those they start in turn, through its real
     * service's onStartCommand on the main thread, as the system does with intents that arrive
     * together. An IntentService's worker then handles its queued intents in order, and the
     * service is destroyed once they are done, as it stops itself. It goes on until the broadcasts
     * they send start no more services.
     */
    public static void runStartedServices() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        Map<IntentService, Looper> workers = new LinkedHashMap<>();
        Intent intent;
        // getNextStartedService takes the intent off the shadow's queue, so each one is delivered
        // once. Intents started during onStartCommand join the queue and are picked up by this
        // same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService && !workers.containsKey(service)) {
                // Reads the IntentService's private worker looper and pauses it, so none of its
                // queued work runs until every intent of this round has reached onStartCommand.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                workers.put((IntentService) service, (Looper) looper.get(service));
                shadowOf(workers.get(service)).pause();
            }
            // Delivered with no flags on the main thread, as the system does with a fresh start.
            service.onStartCommand(intent, 0, ++startId);
        }
        // Workers run in order of their service's first start, each handling its queue in order.
        // Each is then destroyed and dropped, so the next start creates a new instance.
        for (Map.Entry<IntentService, Looper> worker : workers.entrySet()) {
            shadowOf(worker.getValue()).idle();
            worker.getKey().onDestroy();
            // Removes the registry entry whose value is this instance.
            services.values().remove(worker.getKey());
        }
        // Delivers broadcasts the handlers sent; a receiver may start more services, which the
        // recursive call then runs.
        idle();
        if (shadowOf(app).peekNextStartedService() != null) runStartedServices();
    }

    /** Destroys the running services, as the system does when they stop. */
    public static void stopServices() {
        for (Service service : services.values()) {
            // Each service is destroyed once, and clearing the registry makes the next service()
            // call create a new instance.
            service.onDestroy();
        }
        services.clear();
    }

    /** Runs what is posted to the main thread until the condition holds, for at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Uses wall-clock time and real sleeps so work on other threads can progress between
        // idles. After 10 s it returns without error even if the condition is still false.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Tells the activity's window that the app is visible, as the window manager does on a device;
     * views such as a marquee run only in a visible window.
     */
    public static void showWindow(Activity activity) {
        // Calls the window root's dispatchAppVisibility(true) by reflection, then idles so the
        // views react.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        idle();
    }

    /** Media for the MediaPlayer: every source lasts durationMillis and prepares at once. */
    public static void media(int durationMillis) {
        // The second argument is the prepare delay, so zero makes every prepare complete at once
        // whatever the source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /** Makes bindService hand the running service's own binder to its connection, as the system does. */
    public static void bindable(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        // Creates the service if it is not running and calls onBind once now. Later bindService
        // connections to this component receive that binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service(serviceClass).onBind(new Intent(app, serviceClass)));
    }
}
