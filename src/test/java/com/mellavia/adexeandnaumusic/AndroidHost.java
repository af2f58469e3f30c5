package com.mellavia.adexeandnaumusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the services the app starts: Robolectric only records a started
 * service, so this creates it (or reuses the running instance), delivers the intent, lets an
 * IntentService's worker finish, and stops a service that stopped itself.
 */
final class AndroidHost {
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private AndroidHost() {
    }

    /** Makes an instance a test created the one that later starts of its class reach. */
    static void adopt(ServiceController<? extends Service> controller) {
        running.put(controller.get().getClass(), controller);
    }

    /** Runs every recorded service start, and those they cause, until none is left. */
    static void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            deliver(intent);
        }
    }

    /** Delivers one start intent to its service, as Android does, and returns the instance. */
    static Service deliver(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                running.put(type, controller);
            }
            Service service = controller.withIntent(intent).startCommand(0, ++startId).get();
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                running.remove(type);
                controller.destroy();
            }
            return service;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
