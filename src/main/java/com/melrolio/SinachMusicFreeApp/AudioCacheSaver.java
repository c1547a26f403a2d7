/*
 * A worker that runs in the foreground under notification id 2. It looks up the map registered
 * under FILENAME, writes it with AudioCacheMap.writeTo into the app-private file of that name, and
 * broadcasts SAVED or ERROR with FILENAME. ERROR covers both a missing registered map and a failed
 * write.
 */
package com.melrolio.SinachMusicFreeApp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

// Writes the map registered under FILENAME to the private file of that name.
public class AudioCacheSaver extends IntentService {
  /**
   * The extra-key prefix that the loader, updater and downloader reuse for their extras.
   */
  static final String EXTRA = "com.melrolio.SinachMusicFreeApp.extra.";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  // The notification of a cache-file worker started with startForegroundService.
  static Notification notification(Context context) {
    // Channel id "audio_cache"; the service test expects this channel to exist after START.
    return new NotificationCompat.Builder(context, "audio_cache")
      .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setOngoing(true)
      .build();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Called in onCreate because a service started with startForegroundService must enter the
    // foreground soon after it starts.
    startForeground(2, notification(this));
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String filename = request.getStringExtra(EXTRA + "FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    String result = "ERROR";
    if (map != null) {
      // MODE_PRIVATE replaces whatever the file held before.
      try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
        map.writeTo(out);
        result = "SAVED";
      } catch (IOException | JSONException e) {
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
      .setAction("com.melrolio.SinachMusicFreeApp.AudioCacheSaver.broadcast." + result)
      .addCategory(Intent.CATEGORY_DEFAULT)
      .putExtra(EXTRA + "FILENAME", filename));
  }
}
