/*
 * A foreground worker, notification id 3, that reuses the saver's notification. It picks a map:
 * the registered one, else one read from AUDIO_CACHE_FILENAME, else a new empty one. It records
 * KEY as persistent and DOWNLOADED at PATH, writes the whole map back to the file, and echoes the
 * request's extras in a SAVED or ERROR broadcast.
 */
package com.melrolio.SinachMusicFreeApp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// SET_DOWNLOADED: records a download in the cache file it was started for, when that file is no
// longer current.
public class AudioCacheUpdater extends IntentService {
  private static final String EXTRA = AudioCacheSaver.EXTRA;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(3, AudioCacheSaver.notification(this));
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    String key = request.getStringExtra(EXTRA + "KEY");
    String result = "ERROR";
    try {
      // The registered map when there is one, else the file's, else a new one.
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      // When the map is the registered one, the changes below also reach the live map and its
      // statusListener. A map read from the file, or a new one, has no listeners.
      if (map == null && getFileStreamPath(filename).exists()) {
        try (InputStream in = openFileInput(filename)) {
          map = AudioCacheMap.readFrom(in);
        }
      } else if (map == null) {
        map = new AudioCacheMap(null);
      }
      // If KEY already pointed at a different existing file, setTempPath deletes that file.
      map.setTempPath(key, request.getStringExtra(EXTRA + "PATH"));
      map.setPersistent(key, true);
      map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
      try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
        map.writeTo(out);
      }
      result = "SAVED";
    } catch (IOException | JSONException | IllegalArgumentException e) {
    }
    // Copying the request keeps all its extras. Clearing the component stops the broadcast from
    // naming this service's class.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(request)
      .setComponent(null)
      .setAction("com.melrolio.SinachMusicFreeApp.AudioCacheUpdater.broadcast." + result)
      .addCategory(Intent.CATEGORY_DEFAULT));
  }
}
