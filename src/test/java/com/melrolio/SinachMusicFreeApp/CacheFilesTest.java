/*
 * Robolectric tests of cache files through the Host: saving with and without ONLY_IF_CHANGED,
 * saving on destroy, switching to a saved or missing file, reloading the current file, and a
 * loader run with MERGE_AND_DELETE. saved writes a file and then builds a new Host, so the next
 * steps act like a new app process that finds only the private file. read parses a file with
 * AudioCacheMap.readFrom to check what was written.
 */
package com.melrolio.SinachMusicFreeApp;

import static com.melrolio.SinachMusicFreeApp.AudioCacheServiceLauncher.ACTION;
import static com.melrolio.SinachMusicFreeApp.AudioCacheServiceLauncher.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

// Saving, switching, reloading and merging cache files.
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
  private static final String URI = "http://127.0.0.1/song.mp3";
  private static final String OTHER = "http://127.0.0.1/other.mp3";
  private AudioCacheServiceLauncher.Host host;

  @Before
  public void start() {
    host = new AudioCacheServiceLauncher.Host(false);
  }

  private AudioCacheMap read(String filename) throws Exception {
    try (InputStream in = host.app.openFileInput(filename)) {
      return AudioCacheMap.readFrom(in);
    }
  }

  // Saves the file filename with URI cached in it, then starts a new app process.
  private void saved(String filename) {
    // No file exists at this path; it is only recorded.
    host.service.cacheMap.setTempPath(URI, "/music/song.mp3");
    host.service.setItemPersistent(URI, true);
    // The private file outlives the Host, while the registered maps are reset by the new Host.
    host.command("SAVE_CACHE=" + filename);
    host = new AudioCacheServiceLauncher.Host(false);
  }

  private void saveIfChanged() {
    host.start(new Intent(host.app, AudioCacheService.class).setAction(ACTION + "SAVE_CACHE")
        .putExtra(EXTRA + "FILENAME", "songs").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
  }

  @Test
  public void saveCacheWritesTheFileWhenChanged() throws Exception {
    host.service.setItemStatus(URI, CacheItem.CacheItemStatus.DOWNLOADED);
    host.command("SAVE_CACHE=songs");
    assertEquals(Arrays.asList("STATUS_CHANGE", "SAVED"), host.actions());
    assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, read("songs").getItem(URI).getStatus());

    // Nothing changed since the save, so no broadcast follows and the count stays 2.
    saveIfChanged();
    assertEquals(2, host.broadcasts.size());
    Thread.sleep(5); // the stamps are whole milliseconds
    host.service.setItemStatus(OTHER, CacheItem.CacheItemStatus.QUEUED);
    saveIfChanged();
    // Index 2 is the STATUS_CHANGE just caused; index 3 is the new SAVE.
    assertEquals("SAVED", host.actions().get(3));
    assertTrue(read("songs").hasEntry(OTHER));
  }

  @Test
  public void destroySavesUnsavedChanges() throws Exception {
    // The file does not exist yet, so the only thing that can create it is the save on destroy.
    host.command("SWITCH=songs");
    host.service.setItemStatus(URI, CacheItem.CacheItemStatus.QUEUED);
    // run executes the save worker started during onDestroy.
    host.controller.destroy();
    host.run();
    assertTrue(read("songs").hasEntry(URI));
  }

  @Test
  public void switchCacheLoadsTheFileAndMergesTheCurrentEntries() {
    saved("old");
    host.service.switchCache("old", false);
    // OTHER is set before run lets the loader finish, so it lives in the current map and must
    // survive the merge.
    host.service.setItemStatus(OTHER, CacheItem.CacheItemStatus.QUEUED);
    host.run();
    assertTrue(host.actions().contains("LOADED"));
    assertTrue(host.service.isCached(URI));
    assertTrue(host.service.hasItem(OTHER));

    host.broadcasts.clear();
    // A file that does not exist ends in ERROR alone.
    host.command("SWITCH=missing");
    assertEquals(Collections.singletonList("ERROR"), host.actions());
  }

  @Test
  public void loadCacheReloadsTheCurrentFile() {
    saved("songs");
    host.command("SWITCH=songs");
    // Kept in order to check that LOAD_CACHE installs a different map object.
    AudioCacheMap before = host.service.cacheMap;
    host.broadcasts.clear();
    host.command("LOAD_CACHE=songs");
    assertEquals(Collections.singletonList("LOADED"), host.actions());
    assertNotSame(before, host.service.cacheMap);
    assertTrue(host.service.isCached(URI));
  }

  private void mergeAndDelete(String filename) {
    // Started as the service would start the loader; run then executes it and lets the service
    // handle its broadcast.
    host.app.startService(new Intent(host.app, AudioCacheLoader.class)
        .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MERGE_AND_DELETE", true));
    host.run();
  }

  @Test
  public void mergeAndDeleteTakesAnOldFileIn() {
    saved("old");
    host.command("SWITCH=songs");
    host.broadcasts.clear();
    mergeAndDelete("old");
    assertEquals(Collections.singletonList("LOADED"), host.actions());
    assertTrue(host.service.isCached(URI));
    // The merged file is removed afterwards, and wasNotFound reports it as not found.
    assertFalse(host.app.getFileStreamPath("old").exists());
    assertTrue(AudioCacheService.wasNotFound(host.app, "old"));

    host.broadcasts.clear();
    // A file that never existed produces no service broadcast and is also reported as not found.
    mergeAndDelete("gone");
    assertTrue(host.actions().isEmpty());
    assertTrue(AudioCacheService.wasNotFound(host.app, "gone"));
  }
}
