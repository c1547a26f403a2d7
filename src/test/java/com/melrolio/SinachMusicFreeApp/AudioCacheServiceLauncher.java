/*
 * A runnable host for AudioCacheService, also used by the tests. Host creates the service under
 * Robolectric, takes the service object through LocalBinder and records the service's local
 * broadcasts. run then stands in for Android: it drains the main looper, runs queued AsyncTasks
 * and starts every service that the app asked to start, repeating until nothing is left. command
 * turns a word such as "DELETE=uri" into a start intent, so every test drives the service through
 * the same path as a real start.
 */
package com.melrolio.SinachMusicFreeApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

// The start: Robolectric hosts AudioCacheService as Android would, and each word of -Dcommands is
// sent to it, e.g. -Dcommands="DOWNLOAD=http://127.0.0.1:8000/song.mp3 SAVE_CACHE=songs".
// Its name keeps it out of the test run; the tests use its Host.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceLauncher {
  /**
   * The prefixes of the service's actions and broadcasts. EXTRA matches AudioCacheSaver.EXTRA.
   */
  static final String ACTION = "com.melrolio.SinachMusicFreeApp.AudioCache.action.";
  static final String BROADCAST = "com.melrolio.SinachMusicFreeApp.AudioCache.broadcast.";
  static final String EXTRA = "com.melrolio.SinachMusicFreeApp.extra.";

  @Test
  public void run() {
    Host host = new Host(true);
    // Without the property, only START is sent.
    for (String word : System.getProperty("commands", "START").trim().split("\\s+")) {
      System.out.println("> " + word);
      host.command(word);
    }
  }

  // Plays Android's part: builds the service, binds to it, runs every service that the app asks to
  // start and every AsyncTask, and records each broadcast of the service.
  static class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    /**
     * Holds every AsyncTask until runAll, so run decides when tasks execute.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * One counter for all services, so every start gets a distinct id.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    Host(final boolean print) {
      // Each host is a new app process: Robolectric resets Android's state, not these statics.
      ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
      ReflectionHelpers.setStaticField(AudioCacheService.class, "sCacheMaps", null);
      // Routes every AsyncTask, such as FileDeleteTask, into tasks.
      ShadowPausedAsyncTask.overrideExecutor(tasks);
      IntentFilter filter = new IntentFilter();
      // Only the service's own broadcast names are listed. Worker broadcasts, such as the loader's
      // or PROGRESS, are not recorded.
      for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
          "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
        filter.addAction(BROADCAST + name);
      }
      // Needed because the broadcasts carry CATEGORY_DEFAULT, and an intent matches only filters
      // that list every one of its categories.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          broadcasts.add(intent);
          if (print) {
            // Prints the action suffix, then each extra without its prefix, such as "DELETED
            // FROM_URI=... TO_PATH=...".
            StringBuilder line = new StringBuilder(intent.getAction().substring(BROADCAST.length()));
            for (String key : intent.getExtras().keySet()) {
              line.append(' ').append(key.replace(EXTRA, "")).append('=').append(intent.getExtras().get(key));
            }
            System.out.println(line);
          }
        }
      }, filter);
      Intent intent = new Intent(app, AudioCacheService.class);
      // create runs onCreate. The service is then taken by calling onBind directly, not through a
      // ServiceConnection.
      controller = Robolectric.buildService(AudioCacheService.class, intent).create();
      service = ((LocalBinder<AudioCacheService>) controller.get().onBind(intent)).getService();
    }

    // ACTION=value sends value as FROM_URI (DOWNLOAD, DELETE) or FILENAME; SWITCH=name switches
    // the cache file as a bound screen would.
    void command(String word) {
      String[] parts = word.split("=", 2);
      if (parts[0].equals("SWITCH")) {
        service.switchCache(parts[1], false);
        run();
        return;
      }
      // A word without '=', such as START, becomes an action with no extra.
      Intent intent = new Intent(app, AudioCacheService.class).setAction(ACTION + parts[0]);
      if (parts.length > 1) {
        boolean uri = parts[0].equals("DOWNLOAD") || parts[0].equals("DELETE");
        intent.putExtra(EXTRA + (uri ? "FROM_URI" : "FILENAME"), parts[1]);
      }
      start(intent);
    }

    void start(Intent intent) {
      // The same service instance receives every start.
      controller.withIntent(intent).startCommand(0, ++startId);
      run();
    }

    // Until nothing is left: delivers what waits on the main looper, runs the AsyncTasks and then
    // each service that was asked to start.
    void run() {
      // The main looper goes first, because local broadcasts and onPostExecute are delivered
      // there. After any task runs, the loop returns to the looper. A started service is taken
      // only when both are empty, and the loop returns once no start is pending.
      while (true) {
        shadowOf(Looper.getMainLooper()).idle();
        if (tasks.runAll() > 0) {
          continue;
        }
        Intent next = shadowOf(app).getNextStartedService();
        if (next == null) {
          return;
        }
        // Starts of AudioCacheService go to the existing instance. Every other class gets a fresh
        // instance that runs and is then destroyed.
        if (next.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
          controller.withIntent(next).startCommand(0, ++startId);
        } else {
          finish(create(next));
        }
      }
    }

    ServiceController<? extends Service> create(Intent intent) {
      try {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // startCommand queues the intent on the worker's looper; it does not run it yet.
        return Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
      } catch (ClassNotFoundException e) {
        // An unknown class means the test setup is wrong.
        throw new IllegalStateException(e);
      }
    }

    // Waits for a worker's queue to drain, then destroys it, as Android does once it stops itself.
    void finish(ServiceController<? extends Service> worker) {
      // idle runs the queued onHandleIntent. destroy comes only afterwards, so a FileDownloader's
      // stopped flag is set only after its work is done.
      shadowOf(workerLooper(worker)).idle();
      worker.destroy();
    }

    static Looper workerLooper(ServiceController<? extends Service> worker) {
      // Read by reflection because IntentService keeps its looper in a private field.
      return ReflectionHelpers.getField(worker.get(), "mServiceLooper");
    }

    /**
     * The recorded broadcasts' names, in the order they arrived.
     */
    List<String> actions() {
      List<String> actions = new ArrayList<>();
      for (Intent intent : broadcasts) {
        actions.add(intent.getAction().substring(BROADCAST.length()));
      }
      return actions;
    }
  }
}
