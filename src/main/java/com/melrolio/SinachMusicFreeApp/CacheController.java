/*
 * The operations a bound client calls on AudioCacheService. CacheStatusListener is the callback
 * type that AudioCacheMap.setStatus invokes outside the map's lock.
 */
package com.melrolio.SinachMusicFreeApp;

import android.app.PendingIntent;

// What a bound client can ask of the audio cache, through the LocalBinder of AudioCacheService.
public interface CacheController {
  /**
   * Runs on whatever thread called setStatus.
   */
  interface CacheStatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status);
  }

  void setProgress2(String fromUri, int progress);

  void setItemStatus(String fromUri, CacheItem.CacheItemStatus status);

  void setItemPersistent(String fromUri, boolean persistent);

  CacheItem getItem(String fromUri);

  boolean hasItem(String fromUri);

  boolean isCached(String fromUri);

  /**
   * The service test shows "" for a uri without an entry.
   */
  String getCachedPath(String fromUri);

  boolean delete(String fromUri);

  boolean downloadDefault(String fromUri);

  boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
