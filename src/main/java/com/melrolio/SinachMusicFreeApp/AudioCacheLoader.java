/*
 * Loads one saved cache file on the IntentService worker thread, parses it with
 * AudioCacheMap.readFrom and hands the new map to AudioCacheService.putCacheMap. It then sends one
 * local broadcast, LOADED, FILE_NOT_FOUND or ERROR, carrying FILENAME and the request's
 * MERGE_AND_DELETE flag, so the receiver can decide what to do with the result.
 */
package com.melrolio.SinachMusicFreeApp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;

// Reads the private file FILENAME into a new map and registers it under that name.
public class AudioCacheLoader extends IntentService {
  private static final String EXTRA = AudioCacheSaver.EXTRA;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String filename = request.getStringExtra(EXTRA + "FILENAME");
    // ERROR stays the result whenever the try block throws before setting LOADED, so a failed read
    // never registers a map.
    String result = "ERROR";
    if (!getFileStreamPath(filename).exists()) {
      result = "FILE_NOT_FOUND";
    } else {
      try (InputStream in = openFileInput(filename)) {
        // IllegalArgumentException comes from CacheItemStatus.valueOf when the file names a status
        // that the enum lacks.
        AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(in));
        result = "LOADED";
      } catch (IOException | JSONException | IllegalArgumentException e) {
      }
    }
    // MERGE_AND_DELETE is echoed back, false when the request lacked it.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
      .setAction("com.melrolio.SinachMusicFreeApp.AudioCacheLoader.broadcast." + result)
      .addCategory(Intent.CATEGORY_DEFAULT)
      .putExtra(EXTRA + "FILENAME", filename)
      .putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
  }
}
