package com.sylarel.lasersounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Plays the system's part that Robolectric leaves out: creates the service that a started intent
 * names and hands it the intent, binds the LocalBinder services, gives MediaPlayer a media
 * description, and mounts external storage. Background tasks run when run() is called.
 */
public class AndroidSystem {
    /** The length of every sound, as MediaPlayer is told. */
    public static final int DURATION = 3000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int startId;

    public AndroidSystem() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Audio238467_PlaylistManager.setCurrentPlaylist(null);
        bindable(AudioService.class, "com.sylarel.lasersounds.audio.action.START",
                service(AudioService.class).getPlayAction());
        bindable(AudioCacheService.class, "com.sylarel.lasersounds.AudioCache.action.START");
    }

    /** The service of that class, created on first use as the system creates it. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create().get());
    }

    private void bindable(Class<? extends Service> serviceClass, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
        }
    }

    /** Hands each started intent to its service, without waiting for the service's own thread. */
    public boolean deliver() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            delivered = true;
        }
        return delivered;
    }

    /** Runs everything due: the main looper, background tasks, started intents and services' threads. */
    public void run() {
        Looper main = Looper.getMainLooper();
        boolean busy = true;
        while (busy) {
            shadowOf(main).idle();
            busy = deliver();
            Runnable task;
            while ((task = tasks.poll()) != null) {
                task.run();
                busy = true;
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) idleWorker((IntentService) service);
            }
            busy |= !shadowOf(main).isIdle();
        }
    }

    private static void idleWorker(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            Looper looper = (Looper) field.get(service);
            if (looper != null) shadowOf(looper).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
