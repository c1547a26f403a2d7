/*
 * Keeps one CacheItem per uri in insertion order. Every setter creates the entry on demand through
 * entry(), while getItem and getPath fall back to an unstored empty item, so reading never adds
 * entries. Status changes go out through statusListener, and replaced files are deleted in
 * setTempPath with deleteListener told the outcome; both listeners run after the lock is released.
 * writeTo and readFrom round-trip the map as JSON, and mergeFrom combines two maps without ever
 * holding both locks.
 */
package com.melrolio.SinachMusicFreeApp;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// The cache items by uri. The service and its worker threads share a map, so every access to the
// items holds its lock; the listeners are called outside it.
public class AudioCacheMap {
  /**
   * Called by setTempPath only when a replaced file existed; toPath is the old path and success is
   * File.delete's result.
   */
  public interface CacheDeleteListener {
    void onDelete(String fromUri, String toPath, boolean success);
  }

  /**
   * Mutable like any other map, so a setter called on it adds entries to this one shared instance.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /**
   * Not guarded by the lock; setStatus reads it once into a local, so a listener swapped mid-call
   * is either called once or not at all.
   */
  CacheController.CacheStatusListener statusListener;
  CacheDeleteListener deleteListener;
  /**
   * Insertion order decides the order in which writeTo writes entries and mergeFrom copies them.
   */
  private final Map<String, CacheItem> items = new LinkedHashMap<>();

  public AudioCacheMap(CacheDeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /**
   * Callers must hold the lock. Because of this helper, setProgress or setPersistent on an unknown
   * uri makes hasEntry true afterwards.
   */
  private CacheItem entry(String fromUri) {
    CacheItem item = items.get(fromUri);
    if (item == null) {
      item = CacheItem.empty();
      items.put(fromUri, item);
    }
    return item;
  }

  /**
   * A persistent item with path "" counts as uncached, as does a missing entry (null).
   */
  private static boolean isCached(CacheItem item) {
    return item != null && item.persistent && item.path.length() > 0;
  }

  /**
   * The listener is called after the lock is released, so it may call back into the map. Another
   * thread may already have overwritten the status it is given.
   */
  public void setStatus(String fromUri, CacheItem.CacheItemStatus status) {
    synchronized (this) {
      entry(fromUri).status = status;
    }
    CacheController.CacheStatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(fromUri, status);
    }
  }

  public synchronized void setPersistent(String fromUri, boolean persistent) {
    entry(fromUri).persistent = persistent;
  }

  public synchronized void setProgress(String fromUri, int progress) {
    entry(fromUri).progress = progress;
  }

  /**
   * Returns the stored item itself, so later setters show through it, and its getters read without
   * the lock. An unknown uri gets a fresh empty item that is not stored.
   */
  public synchronized CacheItem getItem(String fromUri) {
    CacheItem item = items.get(fromUri);
    return item != null ? item : CacheItem.empty();
  }

  public synchronized boolean hasEntry(String fromUri) {
    return items.containsKey(fromUri);
  }

  public synchronized String getPath(String fromUri) {
    return getItem(fromUri).path;
  }

  // The entry is persistent and has a path; whether the file is still there is the caller's check.
  public synchronized boolean isCached(String fromUri) {
    return isCached(items.get(fromUri));
  }

  // The app's own folder under the public Music directory.
  public String getDirectory() {
    File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    return new File(music, "SinachMusicFreeApp").getAbsolutePath();
  }

  // A path in getDirectory, named after the uri's last segment, where no file is yet and that no
  // other item holds.
  public synchronized String createTempPath(String fromUri) {
    String name = Uri.parse(fromUri).getLastPathSegment();
    // Every character outside letters, digits, '.', '_' and '-' becomes '_', so "my song.mp3"
    // gives "my_song.mp3"; a null or empty last segment gives "audio".
    name = name == null || name.length() == 0 ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    File file = new File(getDirectory(), name);
    // Tries name, then 1_name, 2_name and so on. If song.mp3 exists on disk and 1_song.mp3 is some
    // item's path, the result is 2_song.mp3. The path is not recorded here; it counts as held only
    // once setTempPath stores it.
    for (int i = 1; file.exists() || isHeld(file.getAbsolutePath()); i++) {
      file = new File(getDirectory(), i + "_" + name);
    }
    return file.getAbsolutePath();
  }

  /**
   * A linear scan over all items; callers hold the lock.
   */
  private boolean isHeld(String path) {
    for (CacheItem item : items.values()) {
      if (item.path.equals(path)) {
        return true;
      }
    }
    return false;
  }

  // The item's path from now on. An existing file at the path it replaces is deleted, and
  // deleteListener is told whether that worked.
  public void setTempPath(String fromUri, String path) {
    // Only the swap happens under the lock. The disk delete and the listener call run outside it,
    // so file I/O never blocks other threads using the map. A new entry's old path is "", so
    // nothing is deleted.
    String oldPath;
    synchronized (this) {
      CacheItem item = entry(fromUri);
      oldPath = item.path;
      item.path = path;
    }
    // Setting the same path again deletes nothing and calls no listener.
    if (oldPath.length() > 0 && !oldPath.equals(path)) {
      File oldFile = new File(oldPath);
      if (oldFile.exists()) {
        boolean success = oldFile.delete();
        CacheDeleteListener listener = deleteListener;
        if (listener != null) {
          listener.onDelete(fromUri, oldPath, success);
        }
      }
    }
  }

  // Takes over the entries of other that this map lacks, or holds uncached where other has them
  // cached.
  public void mergeFrom(AudioCacheMap other) {
    // The other map is copied under its own lock, which is released before this map's lock is
    // taken. Two maps merging each other at once therefore never wait on each other.
    Map<String, CacheItem> theirs;
    synchronized (other) {
      theirs = new LinkedHashMap<>(other.items);
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
        CacheItem mine = items.get(e.getKey());
        CacheItem item = e.getValue();
        // Missing here: take theirs. Uncached here but cached there: take theirs. Cached here:
        // keep mine, even if theirs is cached too.
        if (mine == null || (!isCached(mine) && isCached(item))) {
          // A new CacheItem is made so the two maps never share a mutable item.
          items.put(e.getKey(), new CacheItem(item.path, item.persistent, item.status, item.progress));
        }
      }
    }
  }

  // A cache file is one JSON object: each uri maps to its item's path, persistent, status and
  // progress.
  public synchronized void writeTo(OutputStream out) throws IOException, JSONException {
    // The lock is held for the whole serialization, so the file reflects one consistent moment.
    JSONObject json = new JSONObject();
    for (Map.Entry<String, CacheItem> e : items.entrySet()) {
      CacheItem item = e.getValue();
      json.put(e.getKey(), new JSONObject()
        .put("path", item.path)
        .put("persistent", item.persistent)
        .put("status", item.status.name())
        .put("progress", item.progress));
    }
    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Reads the whole stream into memory before parsing. It throws JSONException for a missing or
   * mistyped field and IllegalArgumentException for an unknown status.
   */
  public static AudioCacheMap readFrom(InputStream in) throws IOException, JSONException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; ) {
      bytes.write(buffer, 0, n);
    }
    JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    // The new map has no listeners, and its items are filled without the lock because no other
    // thread can see it yet.
    AudioCacheMap map = new AudioCacheMap(null);
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      JSONObject item = json.getJSONObject(key);
      map.items.put(key, new CacheItem(item.getString("path"), item.getBoolean("persistent"),
        CacheItem.CacheItemStatus.valueOf(item.getString("status")), item.getInt("progress")));
    }
    return map;
  }
}
