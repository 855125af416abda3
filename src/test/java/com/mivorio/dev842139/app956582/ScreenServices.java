package com.mivorio.dev842139.app956582;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The services behind the audio screens, run as Android would: AudioService and AudioCacheService
 * created for real and handed to the screens' bindService; every service a screen starts (the play
 * actions, its playlist manager, the cache, the ringtone service) gets its intent in onStartCommand.
 */
final class ScreenServices {

  private final Application app;
  private final Map<Class<?>, Service> running = new LinkedHashMap<>();
  private int startId;

  ScreenServices(Application app) {
    this.app = app;
    AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    running.put(AudioService.class, audio);
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
        audio.onBind(new Intent(app, AudioService.class)));
    Intent cacheIntent = new Intent(app, AudioCacheService.class);
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class, cacheIntent).create().get();
    running.put(AudioCacheService.class, cache);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
        new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
  }

  AudioService audio() {
    return (AudioService) running.get(AudioService.class);
  }

  /** The cache service the screens bind and start. */
  AudioCacheService cache() {
    return (AudioCacheService) running.get(AudioCacheService.class);
  }

  /** Ends the services, as Android does when nothing holds them any more. */
  void stop() {
    for (Service service : running.values()) {
      service.onDestroy();
    }
    running.clear();
  }

  /** Runs the main looper, the started services and their worker threads until all is done. */
  void settle() throws Exception {
    for (int round = 0; round < 50; round++) {
      ShadowLooper.idleMainLooper();
      boolean started = false;
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (type == AudioCacheService.class && intent.getAction() == null) {
          continue; // Robolectric records a bind as a start; the cache service is started by action only
        }
        Service service = running.get(type);
        if (service == null) {
          service = Robolectric.buildService(type).create().get();
          running.put(type, service);
        }
        service.onStartCommand(intent, 0, ++startId);
        started = true;
      }
      for (Service service : running.values()) {
        if (service instanceof IntentService) {
          Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
          shadowOf(worker).idle();
        }
      }
      if (!started && shadowOf(Looper.getMainLooper()).isIdle()) {
        return;
      }
    }
  }
}
