/*
 * Keeps an in-memory map of audio download records for one named cache file and drives helper
 * services that load, save, download and update those records. Requests arrive either as start
 * intents handled in onStartCommand or as direct CacheController calls through the binder. The
 * helpers report back through in-process local broadcasts, which four inner receivers registered
 * in onCreate turn into map updates and broadcasts of this service's own. A static registry maps
 * cache file names to maps, so helpers need only be given a filename. The loadingFileName and
 * savingFileName fields stop a second load or save of the same file from starting, and
 * pendingDownloads with activeDownloads count open downloads; when that count reaches zero the
 * service saves if needed and leaves the foreground.
 */
package com.melrolio.SinachMusicFreeApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as both the started service and the CacheController that bound clients use; the map in
 * cacheMap is the one every query, status change and download result applies to.
 */
@SuppressWarnings({"SpellCheckingInspection", "WeakerAccess", "CatchMayIgnoreException"})
public class AudioCacheService extends Service implements CacheController {
  // Local broadcast manager used both to receive helper results and to publish this service's
  // events; these broadcasts stay inside the app process.
  android.support.v4.content.LocalBroadcastManager broadcaster;
  private NotificationManager notificationManager;
  // Built once and reused, so the foreground notification and later progress updates change the
  // same notification instead of creating new ones.
  private NotificationCompat.Builder notificationBuilder;

  // Source URIs whose downloads are in flight. It is null until the first add, and receivers set
  // it back to null once it empties, so every reader checks for null first.
  private Set<String> pendingDownloads;
  // Number of downloads started by download(). Terminal download results decrement it and clamp it
  // at zero; at zero the service saves changes and calls stopForeground.
  private int activeDownloads;

  // Registry from cache file name to map, kept in a static field so it outlives a service
  // instance; it is created lazily as a ConcurrentHashMap by putCacheMap.
  private static Map<String,AudioCacheMap> sCacheMaps;

  // Name of the cache file that cacheMap belongs to; an empty value means no file yet. SAVE_CACHE
  // and LOAD_CACHE fall back to it when no FILENAME extra is given.
  String currentFileName = "";
  // File to load once the running save finishes; loadFile and the saver receiver clear it after
  // they start that load.
  private String queuedFileName = "";
  // Together with lastChangeTime, in milliseconds since the epoch, this decides hasUnsavedChanges;
  // both start at zero, so a fresh instance has nothing to save.
  private long lastSaveTime;
  private long lastChangeTime;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  // When set, it receives every status change after the STATUS_CHANGE broadcast has gone out.
  private CacheController.CacheStatusListener externalListener;

  // Name of the file a loader was started for, or empty; loadFile skips a repeat start for the
  // same name until a loader result clears it.
  private String loadingFileName;
  // Name of the file a saver was started for, or empty; startSaving skips a repeat save of the
  // same name until a saver result clears it.
  private String savingFileName;

  // Registers a map under a filename, or removes the entry when map is null, since
  // ConcurrentHashMap rejects null values. A null or empty filename is ignored.
  public static void putCacheMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (sCacheMaps == null) {
        sCacheMaps = new ConcurrentHashMap<>();
      }
      if (map != null) {
        sCacheMaps.put(filename, map);
      } else {
        sCacheMaps.remove(filename);
      }
    }
  }

  // Returns null when the name is null or empty, when the registry has not been created yet, or
  // when nothing is registered under that name.
  public static AudioCacheMap getCacheMap(String filename) {
    AudioCacheMap map = null;
    if (filename != null && filename.length() > 0) {
      if (sCacheMaps != null) {
        map = sCacheMaps.get(filename);
      }
    }
    return map;
  }

  // Records in the private preferences file "AudioCacheService" that a file was found missing,
  // using the key "notfound_" plus the filename; apply writes it asynchronously.
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          String key = "notfound_" + filename;
          editor.putBoolean(key, true);
          editor.apply();
        }
      }
    }
  }

  // Reads the flag that markNotFound writes and returns false when it is absent. The filename must
  // not be null, since length() is called on it directly; an empty name returns false.
  static boolean wasNotFound(Context context, String filename) {
    boolean notfound = false;
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        String key = "notfound_" + filename;
        notfound = prefs.getBoolean(key, false);
      }
    }
    return notfound;
  }

  // True only when a status change came after the last successful save. For example, a change at
  // time 100 and a save at 150 give false, and another change at 200 gives true.
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

  // The channel id "audio_cache" matches the channel created in onCreate on API 26 and above. The
  // ongoing flag keeps the notification from being swiped away, and alerting only once keeps
  // repeated progress updates silent.
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  // Lazily creates the set; adding a URI that is already present has no effect.
  private void addPendingDownload(String fromUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new android.support.v4.util.ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }

  // Attached to whichever map is current. Each status change stamps lastChangeTime, so the next
  // save-if-changed writes the file, and then broadcasts STATUS_CHANGE carrying the enum name and
  // the source URI.
  private CacheController.CacheStatusListener internalStatusListener = new CacheController.CacheStatusListener() {
    @Override public final void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status) {
      lastChangeTime = System.currentTimeMillis();
      broadcaster.sendBroadcast(new Intent()
        .setAction("com.melrolio.SinachMusicFreeApp.AudioCache.broadcast.STATUS_CHANGE")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.melrolio.SinachMusicFreeApp.extra.STATUS", status.name())
        .putExtra("com.melrolio.SinachMusicFreeApp.extra.FILE", fromUri));
      if (externalListener != null) {
        externalListener.onStatusChanged(fromUri, status);
      }
    }
  };

  // Map-level delete callback: a success is reported as DELETED, and a failure as ERROR with a
  // message that names the path.
  private AudioCacheMap.CacheDeleteListener mapListener = new AudioCacheMap.CacheDeleteListener() {
    @Override public final void onDelete(String fromUri, String toPath, boolean success) {
      if (success) {
        broadcastDeleted(fromUri, toPath);
      } else {
        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
      }
    }
  };

  // Created when the instance is constructed, before onCreate runs; onCreate replaces it only if
  // it is null or the EMPTY sentinel.
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

  @Override
  public void onCreate() {
    super.onCreate();

    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from API 26; the channel is created with low importance and
    // is hidden on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.audio_manager_notification_channel);
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(mapListener);
    }
    // Routes status changes from the map to the STATUS_CHANGE broadcast and the external listener.
    cacheMap.statusListener = internalStatusListener;

    // Each receiver is registered only if it is not already set, and onDestroy unregisters it and
    // sets it back to null.
    if (downloaderReceiver == null) {
      IntentFilter downloaderFilter = new IntentFilter("com.melrolio.SinachMusicFreeApp.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.melrolio.SinachMusicFreeApp.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.melrolio.SinachMusicFreeApp.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.melrolio.SinachMusicFreeApp.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.melrolio.SinachMusicFreeApp.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
    }

    if (saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.melrolio.SinachMusicFreeApp.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.melrolio.SinachMusicFreeApp.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.melrolio.SinachMusicFreeApp.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      broadcaster.registerReceiver(saverReceiver, saverFilter);
      // Starting with an empty name means the first save of any file passes the duplicate check in
      // startSaving.
      savingFileName = "";
    }

    if (loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.melrolio.SinachMusicFreeApp.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.melrolio.SinachMusicFreeApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.melrolio.SinachMusicFreeApp.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.melrolio.SinachMusicFreeApp.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      broadcaster.registerReceiver(loaderReceiver, loaderFilter);
      // Starting with an empty name means the first loadFile call for any file passes its
      // duplicate check.
      loadingFileName = "";
    }

    if (updaterReceiver == null) {
      IntentFilter updaterFilter = new IntentFilter("com.melrolio.SinachMusicFreeApp.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.melrolio.SinachMusicFreeApp.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.melrolio.SinachMusicFreeApp.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      broadcaster.registerReceiver(updaterReceiver, updaterFilter);
    }
  }

  // Each bind returns a new LocalBinder wrapping this instance, through which in-process clients
  // call the CacheController methods directly.
  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<>(this);
  }

  // Dispatches on the intent action. Both the intent and its action must be non-null, since equals
  // is called on the action. Actions that match no branch are ignored.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent.getAction();

    if (action.equals("com.melrolio.SinachMusicFreeApp.AudioCache.action.START")) {
      // nothing to do...
    }

    else if (action.equals("com.melrolio.SinachMusicFreeApp.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.FILENAME");
      // A missing or empty FILENAME extra falls back to the current cache file; if both are empty,
      // startSaving does nothing.
      if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        filename = currentFileName;
      }
      // The flag defaults to false, so a plain SAVE_CACHE request saves even when nothing has
      // changed.
      boolean only_if_changed = intent.getBooleanExtra("com.melrolio.SinachMusicFreeApp.extra.ONLY_IF_CHANGED", false);
      if (!only_if_changed || hasUnsavedChanges()) {
        saveCache(filename);
      }
    }

    else if (action.equals("com.melrolio.SinachMusicFreeApp.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.FILENAME");
      // The same fallback as for saving; loadFile ignores a name that is still empty after it.
      if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        filename = currentFileName;
      }
      loadFile(filename);
    }

    else if (action.equals("com.melrolio.SinachMusicFreeApp.AudioCache.action.SET_ITEM")) {
      // nothing to do...
    }

    else if (action.equals("com.melrolio.SinachMusicFreeApp.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.melrolio.SinachMusicFreeApp.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.melrolio.SinachMusicFreeApp.extra.AUTOPLAY", false);
      // The pending intent, if any, is passed through to the downloader and fired by the receiver
      // once the file arrives.
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.melrolio.SinachMusicFreeApp.extra.AUTOPLAY_INTENT");
      download(fromUri, overwrite, autoplay, autoplayIntent);
    }

    else if (action.equals("com.melrolio.SinachMusicFreeApp.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.FROM_URI");
      delete(fromUri);
    }

    // START_NOT_STICKY means the system does not recreate the service after killing it unless new
    // start intents are pending.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  // Receivers are unregistered first so no helper result reaches a service that is shutting down.
  // The save must come before cacheMap is set to null, because saveCurrentIfChanged reads it.
  // Listeners are then detached because the map may stay in the static registry after this
  // instance is gone.
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveCurrentIfChanged();
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  // Returning true asks the system to call onRebind when clients bind again later.
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  private void saveCurrentIfChanged() {
    if (hasUnsavedChanges()) {
      // Saves the map under the current file name; if currentFileName is empty, startSaving does
      // nothing.
      startSaving(currentFileName, cacheMap);
    }
  }

  // The saver is given only a filename, so the map is first registered under that name in the
  // static registry. If a save of the same name is already running, nothing happens;
  // savingFileName stays set until the saver receiver sees SAVED, CANCELLED or ERROR for it.
  private void startSaving(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (map != null) {
        if (!filename.equals(savingFileName)) {
          Intent intent = new Intent(this, AudioCacheSaver.class);
          putCacheMap(filename, map);
          intent.putExtra("com.melrolio.SinachMusicFreeApp.extra.FILENAME", filename);
          savingFileName = filename;
          android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
      }
    }
  }

  void saveCache(String filename) {
    startSaving(filename, cacheMap);
  }

  // If no map is registered under the name, a new empty map becomes current, is registered, and a
  // load is started to fill it. Otherwise the registered map gets this service's listeners, takes
  // in the entries of the outgoing map when merging is requested and the two maps differ, and
  // becomes current. In both cases currentFileName is set to the new name.
  void switchCache(String filename, boolean merge_from_current) {
    AudioCacheMap newCacheMap = getCacheMap(filename);
    if (newCacheMap == null) {
      cacheMap = new AudioCacheMap(mapListener);
      cacheMap.statusListener = internalStatusListener;
      putCacheMap(filename, cacheMap);
      loadFile(filename);
    } else {
      newCacheMap.deleteListener = mapListener;
      newCacheMap.statusListener = internalStatusListener;
      if (merge_from_current && cacheMap != null && newCacheMap != cacheMap) {
        newCacheMap.mergeFrom(cacheMap);
      }
      cacheMap = newCacheMap;
    }
    currentFileName = filename;
  }

  // A null or empty name, or a name whose load is already running, is ignored. The loader is
  // started as a plain service; its result arrives at AudioCacheLoaderReceiver, which clears
  // loadingFileName.
  void loadFile(final String filename) {
    if (filename != null && filename.length() > 0) {
      if (!filename.equals(loadingFileName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.melrolio.SinachMusicFreeApp.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);
        // Starting the load satisfies any queued request for the same file, so the queue is
        // cleared to avoid a second load after the next save.
        if (filename.equals(queuedFileName)) {
          queuedFileName = "";
        }
      }
    }
  }

  // This and the following CacheController methods delegate to the current map and return neutral
  // defaults when cacheMap is null, which it is after onDestroy.
  @Override
  public void setProgress2(String fromUri, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(fromUri, progress);
    }
  }

  @Override
  public void setItemStatus(String fromUri, CacheItem.CacheItemStatus status) {
    if (cacheMap != null) {
      cacheMap.setStatus(fromUri, status);
    }
  }

  @Override
  public void setItemPersistent(String fromUri, boolean persistent) {
    if (cacheMap != null) {
      cacheMap.setPersistent(fromUri, persistent);
    }
  }

  @Override
  public CacheItem getItem(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.getItem(fromUri);
    } else {
      return CacheItem.empty();
    }
  }

  @Override
  public boolean hasItem(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.hasEntry(fromUri);
    } else {
      return false;
    }
  }

  @Override
  public boolean isCached(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.isCached(fromUri);
    } else {
      return false;
    }
  }

  @Override
  public String getCachedPath(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.getPath(fromUri);
    } else {
      return "";
    }
  }

  // Returns true whenever the entry is marked cached, even though the file itself is removed
  // asynchronously. If the file is already missing, the entry is reset at once to non-persistent
  // and READY. Returns false when there is no map, the URI is null or empty, or the entry is not
  // cached.
  @Override
  public boolean delete(String fromUri) {
    if (cacheMap != null) {
      if (fromUri != null && fromUri.length() > 0) {
        if (cacheMap.isCached(fromUri)) {
          final String path = cacheMap.getPath(fromUri);
          if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
              // The callback runs after the background delete finishes; the entry is reset only on
              // success, so a failed delete leaves it marked as cached.
              new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public final void onResult(boolean success) {
                  if (success) {
                    cacheMap.setPersistent(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastDeleted(fromUri, path);
                  } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                  }
                }
              }).execute(path);
            } else {
              cacheMap.setPersistent(fromUri, false);
              cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
            }
          }
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean downloadDefault(String fromUri) {
    return download(fromUri, false, false, null);
  }

  // A URI that is already pending returns true without starting a second download. Unless
  // overwrite is set, an entry that is cached and whose file exists is marked READY and reported
  // as ALREADY_IN_CACHE. Otherwise a download starts only when the network is available; without
  // it, or with no map or an empty URI, the method returns false.
  @Override
  public boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (isPending(fromUri)) {
      return true;
    }

    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

      if (!overwrite && cacheMap.isCached(fromUri)) {
        String toPath = cacheMap.getPath(fromUri);
        File toFile = new File(toPath);
        if (toFile.exists()) {
          cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
          broadcaster.sendBroadcast(new Intent()
            .setAction("com.melrolio.SinachMusicFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.melrolio.SinachMusicFreeApp.extra.FROM_URI", fromUri)
            .putExtra("com.melrolio.SinachMusicFreeApp.extra.TO_PATH", toPath));
          return true;
        }
      }

      if (NetworkUtils.isAvailable()) {
        // QUEUED is set before the temp path and the intent so that listeners see the queued state
        // as soon as the request is accepted.
        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
        String cacheDir = cacheMap.getDirectory();
        new File(cacheDir).mkdirs();
        // The entry's temp path is set before getPath is read below for the TO_PATH extra.
        String toPath = cacheMap.createTempPath(fromUri);
        cacheMap.setTempPath(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.melrolio.SinachMusicFreeApp.extra.FROM_URI", fromUri);
        intent.putExtra("com.melrolio.SinachMusicFreeApp.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.melrolio.SinachMusicFreeApp.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.melrolio.SinachMusicFreeApp.extra.AUTOPLAY", autoplay);
        // The cache file name travels with the download so that, when the result comes back, the
        // receiver can tell whether it belongs to the map that is current at that time.
        intent.putExtra("com.melrolio.SinachMusicFreeApp.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.melrolio.SinachMusicFreeApp.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("com.melrolio.SinachMusicFreeApp.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader is always told not to overwrite, whatever the caller asked for; the
        // overwrite flag only decides whether the cached-file check above is skipped.
        intent.putExtra("com.melrolio.SinachMusicFreeApp.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // A text/html response is listed as unacceptable, so the downloader is told to refuse a
        // page in place of audio.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.melrolio.SinachMusicFreeApp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        Notification notification = getNotificationBuilder()
          .setContentText("")
          .build();

        // Each accepted download adds one here; a matching DOWNLOADED, CANCELLED or ERROR result,
        // or the updater's outcome, subtracts it again.
        activeDownloads++;
        // The service enters the foreground under the same notification id that PROGRESS updates
        // reuse, so the progress replaces this initial notification.
        startForeground(R.id.audio_download_notification, notification);
        startService(intent);
        addPendingDownload(fromUri);
        return true;
      }
    }
    return false;
  }

  void broadcastDeleted(String fromUri, String toPath) {
    broadcaster.sendBroadcast(new Intent()
      .setAction("com.melrolio.SinachMusicFreeApp.AudioCache.broadcast.DELETED")
      .addCategory(Intent.CATEGORY_DEFAULT)
      .putExtra("com.melrolio.SinachMusicFreeApp.extra.FROM_URI", fromUri)
      .putExtra("com.melrolio.SinachMusicFreeApp.extra.TO_PATH", toPath));
  }

  void broadcastDownloaded(String fromUri, String toPath) {
    broadcaster.sendBroadcast(new Intent()
      .setAction("com.melrolio.SinachMusicFreeApp.AudioCache.broadcast.DOWNLOADED")
      .addCategory(Intent.CATEGORY_DEFAULT)
      .putExtra("com.melrolio.SinachMusicFreeApp.extra.FROM_URI", fromUri)
      .putExtra("com.melrolio.SinachMusicFreeApp.extra.TO_PATH", toPath));
  }

  void broadcastLoaded(String filename) {
    broadcaster.sendBroadcast(new Intent()
      .setAction("com.melrolio.SinachMusicFreeApp.AudioCache.broadcast.LOADED")
      .addCategory(Intent.CATEGORY_DEFAULT)
      .putExtra("com.melrolio.SinachMusicFreeApp.extra.FILENAME", filename));
  }

  void broadcastCancelled(String filename) {
    broadcaster.sendBroadcast(new Intent()
      .setAction("com.melrolio.SinachMusicFreeApp.AudioCache.broadcast.CANCELLED")
      .addCategory(Intent.CATEGORY_DEFAULT)
      .putExtra("com.melrolio.SinachMusicFreeApp.extra.FILENAME", filename));
  }

  // Generic error without a message; the FILE extra is sent empty, so receivers cannot tell which
  // item failed.
  void broadcastError() {
    broadcaster.sendBroadcast(new Intent()
      .setAction("com.melrolio.SinachMusicFreeApp.AudioCache.broadcast.ERROR")
      .addCategory(Intent.CATEGORY_DEFAULT)
      .putExtra("com.melrolio.SinachMusicFreeApp.extra.FILE", ""));
  }

  void broadcastErrorMessage(String fromUri, String message) {
    broadcaster.sendBroadcast(new Intent()
      .setAction("com.melrolio.SinachMusicFreeApp.AudioCache.broadcast.ERROR")
      .addCategory(Intent.CATEGORY_DEFAULT)
      .putExtra("com.melrolio.SinachMusicFreeApp.extra.ERROR_MESSAGE", message)
      .putExtra("com.melrolio.SinachMusicFreeApp.extra.FILE", fromUri));
  }

  // Null-safe membership test, because the pending set is null whenever it is empty.
  boolean isPending(String fromUri) {
    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
  }

  // Handles AudioCacheLoader results. A result flagged MERGE_AND_DELETE goes to mergeAndDelete. A
  // plain load is applied only when it is for the current file, and other results act only when
  // they match loadingFileName, so stale results are ignored.
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.melrolio.SinachMusicFreeApp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String loadedFilename = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.FILENAME");
        if (loadedFilename != null && loadedFilename.length() > 0) {
          boolean merge_and_delete = intent.getBooleanExtra("com.melrolio.SinachMusicFreeApp.extra.MERGE_AND_DELETE", false);
          if (merge_and_delete) {
            // loadingFileName is not cleared on this branch, so a later loadFile call with the
            // same name is skipped.
            if (mergeAndDelete(loadedFilename)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(loadedFilename);
            }
          } else if (loadedFilename.equals(currentFileName)) {
            // With merge enabled, entries added to the current map while the load was running are
            // merged into the freshly loaded map before it takes over.
            switchCache(loadedFilename, true);
            if (loadedFilename.equals(queuedFileName)) {
              queuedFileName = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(loadedFilename);
            loadingFileName = "";
          }
        }
      } else if ("com.melrolio.SinachMusicFreeApp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.FILENAME");
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastCancelled(filename);
          loadingFileName = "";
        }
      } else if ("com.melrolio.SinachMusicFreeApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String filename = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.FILENAME");
        boolean merge_and_delete = intent.getBooleanExtra("com.melrolio.SinachMusicFreeApp.extra.MERGE_AND_DELETE", false);
        if (merge_and_delete) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      } else if ("com.melrolio.SinachMusicFreeApp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.FILENAME");
        boolean merge_and_delete = intent.getBooleanExtra("com.melrolio.SinachMusicFreeApp.extra.MERGE_AND_DELETE", false);
        // Errors on the merge path are dropped silently; only the error for the load being tracked
        // is reported.
        if (!merge_and_delete) {
          if (filename != null && filename.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  // Merges the current cache into the loaded one, then deletes the loaded file and marks it as gone.
  boolean mergeAndDelete(final String loadedFilename) {
    if (loadedFilename != null && loadedFilename.length() > 0) {
      // A file that is already current is never merged into itself; the method returns false for
      // it and for a name with no registered map.
      if (!loadedFilename.equals(currentFileName)) {
        AudioCacheMap map = getCacheMap(loadedFilename);
        if (map != null) {
          map.deleteListener = mapListener;
          map.statusListener = internalStatusListener;
          if (map != cacheMap && cacheMap != null) {
            map.mergeFrom(cacheMap);
          }
          // The loaded map takes over under the current file name, so currentFileName stays the
          // same while its contents now include the loaded file's entries.
          cacheMap = map;
          putCacheMap(currentFileName, cacheMap);
          // The loaded file is resolved in the app's private files directory; the delete result is
          // ignored.
          File file = getFileStreamPath(loadedFilename);
          final String path = file.getAbsolutePath();
          if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
              @Override
              public final void onResult(boolean success) {
              }
            }).execute(path);
          }
          markNotFound(AudioCacheService.this, loadedFilename);
          // The old name is removed from the registry so a later switchCache to it starts from an
          // empty map and a fresh load.
          if (sCacheMaps != null) {
            sCacheMaps.remove(loadedFilename);
          }
          return true;
        }
      }
    }
    return false;
  }

  // Handles AudioCacheSaver results, but only for the file recorded in savingFileName. Every such
  // outcome clears savingFileName and then starts any queued load, so a load waits until the save
  // before it has ended.
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.melrolio.SinachMusicFreeApp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String saved_filename = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.FILENAME");
        if (saved_filename != null) {
          if (saved_filename.equals(savingFileName)) {
            // Stamping the save time makes hasUnsavedChanges false until the next status change.
            lastSaveTime = System.currentTimeMillis();
            broadcaster.sendBroadcast(new Intent()
              .setAction("com.melrolio.SinachMusicFreeApp.AudioCache.broadcast.SAVED")
              .addCategory(Intent.CATEGORY_DEFAULT)
              .putExtra("com.melrolio.SinachMusicFreeApp.extra.FILENAME", saved_filename));
            savingFileName = "";
            if (queuedFileName != null && queuedFileName.length() > 0) {
              loadFile(queuedFileName);
              queuedFileName = "";
            }
          }
        }
      } else if ("com.melrolio.SinachMusicFreeApp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          broadcastCancelled(filename);
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if ("com.melrolio.SinachMusicFreeApp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }
  }

  // Handles FileDownloader results. in_current_cache is true when the cache file name sent with
  // the download equals the current file. A result also applies to the current map when that map
  // already has an entry for the URI.
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      final String intent_filename = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.AUDIO_CACHE_FILENAME");
      final boolean in_current_cache = intent_filename != null && intent_filename.equals(currentFileName);

      if ("com.melrolio.SinachMusicFreeApp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (in_current_cache || cacheMap.hasEntry(fromUri)) {
            String toPath = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.TO_PATH");
            cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
            // Adding to the pending set here also counts downloads that reached the downloader
            // through some other path.
            addPendingDownload(fromUri);
            broadcaster.sendBroadcast(new Intent()
              .setAction("com.melrolio.SinachMusicFreeApp.AudioCache.broadcast.DOWNLOADING")
              .addCategory(Intent.CATEGORY_DEFAULT)
              .putExtra("com.melrolio.SinachMusicFreeApp.extra.FROM_URI", fromUri)
              .putExtra("com.melrolio.SinachMusicFreeApp.extra.TO_PATH", toPath));
          }
        }
      }

      // This test is a plain if rather than part of an else-if chain; the later PROGRESS,
      // CANCELLED and ERROR branches chain onto it.
      if ("com.melrolio.SinachMusicFreeApp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (in_current_cache || cacheMap.hasEntry(fromUri)) {
            String toPath = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.TO_PATH");
            cacheMap.setPersistent(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.melrolio.SinachMusicFreeApp.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent pendingIntent = intent.getParcelableExtra("com.melrolio.SinachMusicFreeApp.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // Computed before the URI is removed from the pending set, because isPending would be
            // false afterwards.
            boolean decrement_pending = in_current_cache||isPending(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(fromUri, toPath);
            if (decrement_pending) {
              activeDownloads--;
              // Clamping at zero keeps the count from going negative. Reaching zero saves any
              // changes and removes the foreground notification.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentIfChanged();
                stopForeground(true);
              }
            }
          }

          // This can run even after the current map was updated above, when that map merely had an
          // entry for the URI.
          if (!in_current_cache) {
            // The download belongs to another cache file: let the updater record it there.
            final String toPath = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.TO_PATH");
            if (intent_filename != null && !intent_filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
              // The updater receives every original extra plus the cache file name, key and path;
              // its outcome comes back through AudioCacheUpdaterReceiver.
              Intent updateIntent = new Intent("com.melrolio.SinachMusicFreeApp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
              }
              updateIntent.putExtra("com.melrolio.SinachMusicFreeApp.extra.AUDIO_CACHE_FILENAME", intent_filename);
              updateIntent.putExtra("com.melrolio.SinachMusicFreeApp.extra.KEY", fromUri);
              updateIntent.putExtra("com.melrolio.SinachMusicFreeApp.extra.PATH", toPath);
              android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      }

      else if ("com.melrolio.SinachMusicFreeApp.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromUri = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (in_current_cache || cacheMap.hasEntry(fromUri)) {
            long progressBytes = intent.getLongExtra("com.melrolio.SinachMusicFreeApp.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.melrolio.SinachMusicFreeApp.extra.TOTAL_BYTES", 0);
            String path = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.TO_PATH");
            if (path == null) { path = ""; }
            String filename = path;
            // Keeps only the last path segment for display, accepting either separator; for
            // example "/data/cache/song.mp3" becomes "song.mp3", and a path without a separator is
            // kept whole.
            int i = filename.lastIndexOf('/');
            if (i < 0) {
              i = filename.lastIndexOf('\\');
            }
            if (i >= 0) {
              filename = filename.substring(i + 1);
            }

            // The byte counts are narrowed to int for the notification progress bar, and a missing
            // extra reads as 0.
            Notification notification = getNotificationBuilder()
              .setContentText(filename)
              .setProgress((int)totalBytes, (int)progressBytes, false)
              .build();

            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      else if ("com.melrolio.SinachMusicFreeApp.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (in_current_cache || cacheMap.hasEntry(fromUri)) {
            cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
            // Unlike DOWNLOADED, the URI is removed from the pending set only when the counter is
            // also decremented.
            boolean decrement_pending = in_current_cache||isPending(fromUri);
            if (decrement_pending) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }

      else if ("com.melrolio.SinachMusicFreeApp.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (in_current_cache || cacheMap.hasEntry(fromUri)) {
            cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
            String message = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.ERROR_MESSAGE");
            // A message from the downloader is passed on; without one, the generic error is sent
            // with an empty FILE extra.
            if (message != null && message.length() > 0) {
              broadcastErrorMessage(fromUri, message);
            } else {
              broadcastError();
            }
            boolean decrement_pending = in_current_cache||isPending(fromUri);
            if (decrement_pending) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  // Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
  // current one. SAVED fires any autoplay intent and broadcasts DOWNLOADED. All three outcomes end
  // a pending download and lower the counter when the key is still pending.
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.melrolio.SinachMusicFreeApp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.KEY");
        if (key != null && key.length() > 0) {
          final String path = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.melrolio.SinachMusicFreeApp.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.melrolio.SinachMusicFreeApp.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // Only a key that is still pending lowers the counter, so a result for a download
          // already settled elsewhere does not count it twice.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.melrolio.SinachMusicFreeApp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.KEY");
        // A cancel or error for a key that is not pending does nothing and is not broadcast.
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.melrolio.SinachMusicFreeApp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("com.melrolio.SinachMusicFreeApp.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }
}
