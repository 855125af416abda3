/*
 * Hosts the app's services for screen tests under Robolectric. The constructor creates
 * AudioService and AudioCacheService up front and registers their binders with the shadow
 * application, so a screen's bindService receives these instances. running keys every service by
 * class, so later starts reuse the same instance. settle stands in for the framework's start
 * mechanism: it pulls each intent the app recorded as started and hands it to deliver, which calls
 * onStartCommand and drains an IntentService's worker looper. stop destroys every service and
 * clears the cache map; the expected order is to construct, let the screen run, settle, then stop.
 */
package com.mivorio.dev842139.app956582;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.net.BindException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import stubs.StreamServer;

/**
 * The services behind the audio screens, run as Android would: AudioService and AudioCacheService
 * created for real and handed to the screens' bindService; every service a screen starts (the play
 * actions, its playlist manager, the cache, the ringtone service) gets its intent in onStartCommand.
 * Also starts the stream server stand-in on the port the track arrays name.
 */
final class ScreenServices {

  private final Application app;
  /**
   * A LinkedHashMap keeps creation order, so stop destroys AudioService first and then the others
   * in the order they started.
   */
  private final Map<Class<?>, Service> running = new LinkedHashMap<>();
  /**
   * Counts across all deliveries, so each onStartCommand gets a new start id.
   */
  private int startId;

  ScreenServices(Application app) {
    this.app = app;
    AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    running.put(AudioService.class, audio);
    // Registered by component name, so any bind to AudioService gets this binder.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
        audio.onBind(new Intent(app, AudioService.class)));
    Intent cacheIntent = new Intent(app, AudioCacheService.class);
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class, cacheIntent).create().get();
    running.put(AudioCacheService.class, cache);
    // The cache binder is registered for this exact intent as well as the component, so a bind
    // made with a matching intent returns the cache's binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
        new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
  }

  /** The stream server stand-in, started; another test run on this machine may hold the port a while. */
  static StreamServer startStandIn() throws Exception {
    // Up to 301 attempts with 200 ms between them, about 60 s of waiting, before the BindException
    // reaches the caller.
    for (int tries = 0; ; tries++) {
      try {
        // Files are served from stubs/www relative to the working directory, so tests must run
        // from the project directory.
        StreamServer server = new StreamServer(StreamServer.DEFAULT_PORT, new File("stubs/www"), 2000);
        server.start();
        return server;
      } catch (BindException busy) {
        if (tries == 300) {
          throw busy;
        }
        Thread.sleep(200);
      }
    }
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
    // Clears the cache map stored for CACHE_INDEX_FILE, so the next test does not see this test's
    // cached entries.
    AudioCacheService.putCacheMap(AudioService.CACHE_INDEX_FILE, null);
  }

  /** Hands one started intent to its service, as Android does, and runs the service's worker. */
  void deliver(Intent intent) throws Exception {
    // Needs an explicit component: an intent without one throws a NullPointerException, and a
    // class that is not a Service fails in asSubclass.
    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    Service service = running.get(type);
    if (service == null) {
      // A service started for the first time is created here and kept, so repeated starts reach
      // the same instance, as they would on a device.
      service = Robolectric.buildService(type).create().get();
      running.put(type, service);
    }
    service.onStartCommand(intent, 0, ++startId);
    if (service instanceof IntentService) {
      // An IntentService's onStartCommand only queues the intent on its private worker looper;
      // reading that field by reflection and idling it runs onHandleIntent now.
      Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
      shadowOf(worker).idle();
    }
    // Lets results that the services post back to the main thread arrive before the caller
    // continues.
    ShadowLooper.idleMainLooper();
  }

  /** Runs the main looper, the started services and their worker threads until all is done. */
  void settle() throws Exception {
    // Limited to 50 rounds so services that keep starting each other cannot loop forever; when the
    // limit is reached, settle returns without an error.
    for (int round = 0; round < 50; round++) {
      ShadowLooper.idleMainLooper();
      boolean started = false;
      // getNextStartedService removes each intent as it reads it, so no start is delivered twice.
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName()) && intent.getAction() == null) {
          continue; // Robolectric records a bind as a start; the cache service is started by action only
        }
        deliver(intent);
        started = true;
      }
      // Stops only when a round started nothing and the main looper is idle; otherwise the work
      // just run may have queued new starts.
      if (!started && shadowOf(Looper.getMainLooper()).isIdle()) {
        return;
      }
    }
  }
}
