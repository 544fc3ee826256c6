package com.lorlavio.tflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * What a device does for the app and Robolectric leaves out: it starts the stand-in server, gives
 * MediaPlayer media info for every source, is on Wi-Fi, binds the screens to the playback and cache services,
 * and hands each started service its intents (one instance a service, as on a device).
 */
final class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    AppHost() throws Exception
    {
        StandInServerProcess.ensureRunning();
        freshDevice();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 200));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        bindable(AudioService.class, new Intent("com.lorlavio.tflow.audio.action.START", null, app, AudioService.class),
                new Intent("com.lorlavio.tflow.audio.action.PLAY", null, app, AudioService.class));
        bindable(AudioCacheService.class, new Intent("com.lorlavio.tflow.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /** A new device: no receivers or cache maps left from an earlier test's screens and services. */
    static void freshDevice() throws Exception
    {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private void bindable(Class<? extends Service> type, Intent... intents)
    {
        IBinder binder = service(type.getName()).onBind(intents[0]);
        for (Intent intent : intents)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
    }

    Service service(String className)
    {
        Service service = services.get(className);
        if (service == null)
        {
            try
            {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Runs the app for a while: the main looper, the started services and their workers. */
    void settle(long ms) throws InterruptedException
    {
        for (long t = 0; t < ms; t += 100)
        {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
                service(started.getComponent().getClassName()).onStartCommand(started, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
