package com.dravabex.diamondplatnumzsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The part of Android that Robolectric leaves out, for the tests and the start: it binds the app's
 * services to the real service objects, runs the intents the app starts services with, and gives
 * MediaPlayer a duration for every data source.
 */
final class AppHost {

    static final int TRACK_MILLIS = 3000;

    private static final String BIND_ACTION = "com.dravabex.diamondplatnumzsongs.audio.action.START";

    private static final Map<Class<?>, Service> services = new HashMap<>();

    private AppHost() {
    }

    /** Call before the first screen is built. */
    static void prepare() {
        services.clear();
        // LocalBroadcastManager's instance outlives a test in Robolectric's sandbox, and with it the
        // receivers of the screens of earlier tests: each test starts with a new one, as a new app.
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bind(AudioService.class, BIND_ACTION);
        bind(AudioService.class, "com.dravabex.diamondplatnumzsongs.audio.action.PLAY");
        bind(AudioCacheService.class, null);
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    private static void bind(Class<? extends Service> serviceClass, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    /**
     * Hands every intent the app has started a service with to that service, as Android would
     * (an IntentService handles it at once, on this thread), then delivers the broadcasts.
     */
    static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bindService intents too; the app only binds with these two.
            String bound = intent.getComponent().getClassName();
            if (BIND_ACTION.equals(intent.getAction())
                    || (intent.getAction() == null && bound.equals(AudioCacheService.class.getName()))) {
                continue;
            }
            try {
                Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
                Service service = service(serviceClass.asSubclass(Service.class));
                if (service instanceof android.app.IntentService) {
                    Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
