package com.obbevik.marshmello;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric, which only records what the app asks of Android: it starts
 * screens from the manifest's launcher intent, binds the real services, delivers started services
 * to their instance (the bound one when there is one), and gives every media file a duration.
 */
final class Host {
    /** Duration that the host's MediaPlayer gives every media file. */
    static final int MEDIA_DURATION_MS = 30000;

    private static final Map<String, Service> started = new HashMap<String, Service>();
    private static int startId;
    private static Application application;

    private Host() {
    }

    /**
     * Starts the screen that the manifest's launcher intent names, as the launcher does.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        return launch(screen, null);
    }

    /**
     * Same, with extras on the launch intent (such as AutoPlayTrack); extras may be null.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent extras) {
        return launch(screen, extras, null);
    }

    /**
     * Same, recreated from the saved state that Android hands a screen after a restart; saved may
     * be null.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent extras, Bundle saved) {
        System.setProperty("robolectric.bindRealServices", "true");
        started.clear();
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        Application app = RuntimeEnvironment.getApplication();
        broadcasts();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                Intent intent = new Intent(launcher).setComponent(
                        new ComponentName(app, info.activityInfo.name));
                if (extras != null) {
                    intent.putExtras(extras);
                }
                ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
                controller = saved == null ? controller.setup() : controller.setup(saved);
                pump();
                return controller;
            }
        }
        throw new AssertionError("No launcher activity " + screen.getName());
    }

    /**
     * The LocalBroadcastManager of this test's application. A new test is a new process on a
     * device whose external storage is mounted: the process-wide statics that Robolectric does not
     * reset (the support library's broadcast manager, the audio cache's registry of maps) start
     * empty, so no receiver or map of an earlier test takes part. The earlier test's receivers are
     * unregistered too, as its services' workers may still broadcast to them on the main thread.
     */
    static LocalBroadcastManager broadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            try {
                LocalBroadcastManager earlier = (LocalBroadcastManager) field(LocalBroadcastManager.class, "mInstance").get(null);
                if (earlier != null) {
                    Map<?, ?> receivers = (Map<?, ?>) field(LocalBroadcastManager.class, "mReceivers").get(earlier);
                    List<BroadcastReceiver> registered;
                    synchronized (receivers) {
                        registered = new ArrayList<BroadcastReceiver>((Set<BroadcastReceiver>) receivers.keySet());
                    }
                    for (BroadcastReceiver receiver : registered) {
                        earlier.unregisterReceiver(receiver);
                    }
                }
                field(LocalBroadcastManager.class, "mInstance").set(null, null);
                field(AudioCacheService.class, "cacheMaps").set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return LocalBroadcastManager.getInstance(app);
    }

    /**
     * Delivers every service start that is waiting, and the starts that they cause, then runs the
     * main looper's due tasks.
     */
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = serviceFor(intent.getComponent());
            service.onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Pumps until the condition holds, for at most the given time; false when it never held.
     */
    static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /**
     * The running instance of a service: the one bound now, else the one the host started.
     */
    @SuppressWarnings("unchecked")
    static <S extends Service> S serviceFor(ComponentName component) {
        Service bound = boundService(component);
        if (bound != null) {
            return (S) bound;
        }
        Service service = started.get(component.getClassName());
        if (service == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                service = Robolectric.buildService(cls).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            started.put(component.getClassName(), service);
        }
        return (S) service;
    }

    private static Service boundService(ComponentName component) {
        try {
            Object shadow = org.robolectric.shadow.api.Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Object real = field(ShadowInstrumentation.class, "realBoundServices").get(shadow);
            Map<?, ?> records = (Map<?, ?>) field(real.getClass(), "records").get(real);
            Object record = records.get(component);
            return record == null ? null : (Service) field(record.getClass(), "service").get(record);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
