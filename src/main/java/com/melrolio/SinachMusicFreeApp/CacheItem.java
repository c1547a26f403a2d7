/*
 * A mutable record whose fields are package-private and written by AudioCacheMap under the map's
 * lock. The public getters read those fields without the lock.
 */
package com.melrolio.SinachMusicFreeApp;

// The state of one song in an AudioCacheMap: where its file is, whether it is kept, how far it got.
public class CacheItem {
  public enum CacheItemStatus {
    /**
     * Cache files store these values by name, so renaming or removing one breaks reading older
     * files.
     */
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  String path;
  boolean persistent;
  CacheItemStatus status;
  /**
   * Stored as given; nothing here limits its range.
   */
  int progress;

  CacheItem(String path, boolean persistent, CacheItemStatus status, int progress) {
    this.path = path;
    this.persistent = persistent;
    this.status = status;
    this.progress = progress;
  }

  // The item of a uri that has no entry.
  public static CacheItem empty() {
    // Path "" means no file, and a new object is returned on each call.
    return new CacheItem("", false, CacheItemStatus.READY, 0);
  }

  public String getPath() {
    return path;
  }

  public boolean isPersistent() {
    return persistent;
  }

  public CacheItemStatus getStatus() {
    return status;
  }

  public int getProgress() {
    return progress;
  }
}
