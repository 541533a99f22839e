package com.brivario.jihanaudy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves to the test: it runs the services the app starts
 * (one instance per class, destroyed when it stops itself) and connects the app to the services
 * it binds.
 */
final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private int startId;

    /**
     * Each test runs as a new process: the app's process-wide state starts empty, as it would.
     */
    AndroidHost() {
        try {
            for (Class<?> holder : new Class<?>[] {LocalBroadcastManager.class, AudioCacheService.class,
                AudioService.class, Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.class,
                Audioplayer_1583517265_5839750007_PlaylistManager.class,
                Audioplayer_1583517519_22efd15277_PlaylistManager.class,
                Audioplayer_1583516450_afae45df49_PlaylistManager.class}) {
                for (Field field : holder.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && Arrays.asList("mInstance", "caches",
                        "cache", "playlist", "currentPlaylist").contains(field.getName())) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates the service, as a bind would, and connects every bind of it to its binder.
     */
    <T extends Service> T bindable(Class<T> serviceClass) {
        T service = service(serviceClass);
        bound.add(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
            service.onBind(new Intent(app, serviceClass)));
        return service;
    }

    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
        }
        return serviceClass.cast(controller.get());
    }

    /**
     * Collects the local broadcasts of the actions given, as they arrive.
     */
    List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Runs until a broadcast of the action has been received.
     */
    Intent await(List<Intent> received, String action) throws Exception {
        if (!runUntil(() -> received.stream().anyMatch(i -> action.equals(i.getAction())), 15000)) {
            throw new AssertionError("no " + action + " in " + received);
        }
        return received.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    /**
     * Runs the main thread and the started services until the condition holds; false if it did not
     * within the time given.
     */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (bound.contains(serviceClass) && intent.getAction() == null) {
                    continue; // Robolectric lists each bind among the started services
                }
                lastStartIds.put(serviceClass, ++startId);
                service(serviceClass).onStartCommand(intent, 0, startId);
            }
            running.entrySet().removeIf(entry -> {
                ShadowService shadow = shadowOf(entry.getValue().get());
                int stopId = shadow.getStopSelfId();
                boolean stopped = shadow.isStoppedBySelf()
                    && (stopId == 0 || stopId == lastStartIds.getOrDefault(entry.getKey(), 0));
                if (stopped) {
                    entry.getValue().destroy();
                }
                return stopped;
            });
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }
}
