package com.mivorio.dev245803.app307233;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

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

    /**
     * Runs the recorded started-service intents through their real IntentServices, as the system
     * does with intents that arrive together: each service is created once and gets
     * onStartCommand for each of its intents in order on the main thread; then its worker thread
     * handles the queued intents in onHandleIntent, the service is destroyed, and what the
     * workers broadcast is delivered.
     */
    @SuppressWarnings("unchecked")
    public static void runIntentServices() throws Exception {
        Map<ComponentName, ServiceController<IntentService>> services = new LinkedHashMap<>();
        int startId = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<IntentService> service = services.get(intent.getComponent());
            if (service == null) {
                Class<IntentService> type = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
                service = Robolectric.buildService(type, intent).create();
                shadowOf(workerLooper(service.get())).pause();
                services.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (ServiceController<IntentService> service : services.values()) {
            shadowOf(workerLooper(service.get())).idle();
            service.destroy();
        }
        idle();
    }

    private static Looper workerLooper(IntentService service) throws ReflectiveOperationException {
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper) looper.get(service);
    }
}
