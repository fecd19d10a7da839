package com.brameto.lagudygtaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host's part of running the app under Robolectric, which does not do it by itself: one
 * instance of each service, created on first use; a started service receives its intents through
 * onStartCommand; the services the screen binds are connected; MediaPlayer is told how long each
 * source plays; the external storage is mounted, as on a device. The app's code does none of this.
 */
public final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private int startId;

    /**
     * Every data source plays for durationMs once prepared; the external storage is mounted. Each
     * host stands for a new process, while Robolectric keeps static fields from one test to the
     * next: the support library's broadcast manager (it has no reset, hence the reflection) and the
     * cache service's registry start empty.
     */
    public AppHost(final int durationMs) {
        try {
            for (Field field : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"),
                    AudioCacheService.class.getDeclaredField("cacheRegistry")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindOnly.add(new Intent.FilterComparison(bindable(AudioCacheService.class, null)));
        bindOnly.add(new Intent.FilterComparison(
                bindable(AudioService.class, "com.brameto.lagudygtaoffline.audio.action.START")));
        bindable(AudioService.class, "com.brameto.lagudygtaoffline.audio.action.PLAY");
    }

    /** Connects a bindService call made with this action to the one instance of cls. */
    private Intent bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service(cls).onBind(intent));
        return intent;
    }

    /** The running instance of cls, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Hands one intent to its service, as the system does with a started service. */
    public void start(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            service(cls);
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Delivers every intent the app started so far; true when there was one. Robolectric lists a
     * bindService intent among the started ones too: those of a bind alone are left out, and a
     * play intent that was started and then bound at once is delivered once.
     */
    public boolean deliverStarted() {
        boolean delivered = false;
        Intent intent;
        Intent last = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!bindOnly.contains(new Intent.FilterComparison(intent))
                    && !(last != null && last.filterEquals(intent) && String.valueOf(last.getExtras())
                    .equals(String.valueOf(intent.getExtras())))) {
                start(intent);
                delivered = true;
            }
            last = intent;
        }
        return delivered;
    }

    /**
     * Runs the main thread's due work and the services' intents until nothing has happened for a
     * while, leaving background threads time to post their results.
     */
    public void settle() {
        int quiet = 0;
        while (quiet < 5) {
            boolean busy = deliverStarted();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets the clock run on by millis, a quarter of a second at a time. */
    public void advance(long millis) {
        for (long done = 0; done < millis; done += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(250, millis - done)));
            settle();
        }
    }
}
