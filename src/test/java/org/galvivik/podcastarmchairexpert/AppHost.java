package org.galvivik.podcastarmchairexpert;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android host that Robolectric lacks, and nothing more: it hands each intent the
 * app starts to the real service class (one live instance per class, as in one app process),
 * registers the bound services' binders, mounts external storage as a device has it, gives
 * Robolectric's MediaPlayer media info for every data source, and runs the main looper while
 * background work finishes.
 */
public final class AppHost {

    /** Length that Robolectric's MediaPlayer gives every data source. */
    public static final int MEDIA_DURATION_MS = 60000;

    private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static int sStartId;

    private AppHost() {
    }

    /** Sets the host up for a new application: call before launching an activity. */
    public static void install() {
        shutdown();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        bindable("org.galvivik.podcastarmchairexpert.audio.action.START", AudioService.class);
        bindable("org.galvivik.podcastarmchairexpert.AudioCache.action.START", AudioCacheService.class);
        // A play request binds AudioService with its own intent: the default answers it.
        shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                service(AudioService.class).onBind(new Intent()));
    }

    /** The live instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        return (T) controller(cls).get();
    }

    /** Runs the main looper and hands on started services until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pumpOnce();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper and hands on started services for the given time. */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /**
     * Ends the app as its process ends: destroys every live service. Their local broadcast
     * receivers would otherwise stay in the LocalBroadcastManager, which outlives a test, and
     * answer the next test's broadcasts. Service starts still pending die with the process too.
     * Call after the test's activities are destroyed; install() calls it for a test that did not.
     */
    public static void shutdown() {
        for (ServiceController<? extends Service> controller : sServices.values()) {
            controller.destroy();
        }
        sServices.clear();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        while (app.getNextStartedService() != null) {
            // dropped with the process
        }
    }

    private static void pumpOnce() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            try {
                ServiceController<? extends Service> controller =
                        controller(Class.forName(intent.getComponent().getClassName()));
                controller.withIntent(intent).startCommand(0, ++sStartId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controller(Class<?> cls) {
        ServiceController<? extends Service> controller = sServices.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) cls).create();
            sServices.put(cls, controller);
        }
        return controller;
    }

    /** Robolectric matches a bind request by its intent: the app binds with these actions. */
    private static void bindable(String action, Class<? extends Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, cls), controller(cls).get().onBind(intent));
    }
}
