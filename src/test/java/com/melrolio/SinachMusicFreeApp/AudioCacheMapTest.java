/*
 * Plain JUnit tests of AudioCacheMap's own rules: what counts as cached, which entries mergeFrom
 * takes, and that a new path deletes the file it replaces. No listener is set except in the last
 * test.
 */
package com.melrolio.SinachMusicFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// The map's own rules.
public class AudioCacheMapTest {
  private static final CacheItem.CacheItemStatus READY = CacheItem.CacheItemStatus.READY;

  @Test
  public void cachedMeansPersistentWithAPath() {
    AudioCacheMap map = new AudioCacheMap(null);
    // a: persistent with no path; b: a path but not persistent; c: both; "none" has no entry at
    // all.
    map.setPersistent("a", true);
    map.setTempPath("b", "/music/b.mp3");
    map.setPersistent("c", true);
    map.setTempPath("c", "/music/c.mp3");
    // The status plays no part in isCached.
    map.setStatus("c", READY);
    assertFalse(map.isCached("a"));
    assertFalse(map.isCached("b"));
    assertTrue(map.isCached("c"));
    assertFalse(map.isCached("none"));
  }

  @Test
  public void mergeTakesMissingAndNewlyCachedEntries() {
    AudioCacheMap map = new AudioCacheMap(null);
    // This entry exists only here and must survive the merge.
    map.setStatus("missing-there", READY);
    // This entry has a path but is not persistent, so other's cached copy replaces it.
    map.setTempPath("uncached-here", "/music/old.mp3");
    map.setPersistent("cached-here", true);
    map.setTempPath("cached-here", "/music/mine.mp3");
    AudioCacheMap other = new AudioCacheMap(null);
    for (String uri : new String[] {"new", "uncached-here", "cached-here"}) {
      other.setPersistent(uri, true);
      // Every old path in other is "", so these calls delete nothing.
      other.setTempPath(uri, "/music/theirs.mp3");
    }
    map.mergeFrom(other);
    assertTrue(map.isCached("new"));
    assertEquals("/music/theirs.mp3", map.getPath("uncached-here"));
    assertEquals("/music/mine.mp3", map.getPath("cached-here"));
    assertTrue(map.hasEntry("missing-there"));
  }

  @Test
  public void newPathDeletesTheFileItReplaces() throws Exception {
    final List<String> deleted = new ArrayList<>();
    // Records each listener call as "uri path success".
    AudioCacheMap map = new AudioCacheMap((fromUri, toPath, success) -> deleted.add(fromUri + " " + toPath + " " + success));
    File old = File.createTempFile("song", ".mp3");
    map.setTempPath("a", old.getPath());
    // Setting the same path again must not delete the file or call the listener.
    map.setTempPath("a", old.getPath());
    assertTrue(old.exists());
    // A different path deletes the old file and calls the listener exactly once.
    map.setTempPath("a", old.getPath() + ".new");
    assertFalse(old.exists());
    assertEquals("[a " + old.getPath() + " true]", deleted.toString());
    assertEquals(old.getPath() + ".new", map.getPath("a"));
  }
}
