/*
 * Robolectric tests that drive AudioCacheService through AudioCacheServiceLauncher.Host. They
 * check that START creates the notification channel, that a bound client can read and set items
 * and sees STATUS_CHANGE broadcasts, and what DELETE does to a cached song. The helper cached sets
 * up a downloaded song and clears the broadcasts so each test sees only its own. Deleting a
 * non-empty directory is used as a file that cannot be deleted, to reach the error path.
 */
package com.melrolio.SinachMusicFreeApp;

import static com.melrolio.SinachMusicFreeApp.AudioCacheServiceLauncher.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

// The start, deleting a cached song, and a bound client.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * No server is needed, because nothing is downloaded.
   */
  private static final String URI = "http://127.0.0.1/song.mp3";

  @Test
  public void startCreatesTheNotificationChannel() {
    AudioCacheServiceLauncher.Host host = new AudioCacheServiceLauncher.Host(false);
    host.command("START");
    NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel id used by AudioCacheSaver.notification.
    assertNotNull(manager.getNotificationChannel("audio_cache"));
  }

  @Test
  public void boundClientReadsAndSetsItems() {
    AudioCacheServiceLauncher.Host host = new AudioCacheServiceLauncher.Host(false);
    // The service is used through CacheController, as a bound client would.
    CacheController controller = host.service;
    assertFalse(controller.hasItem(URI));
    assertEquals("", controller.getCachedPath(URI));

    controller.setItemStatus(URI, CacheItem.CacheItemStatus.QUEUED);
    // The status change is broadcast through the main looper, so it arrives only after run.
    host.run();
    Intent change = host.broadcasts.get(0);
    assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
    // STATUS_CHANGE carries the uri under FILE, while DELETED uses FROM_URI.
    assertEquals(URI, change.getStringExtra(EXTRA + "FILE"));

    controller.setProgress2(URI, 40);
    assertTrue(controller.hasItem(URI));
    assertFalse(controller.isCached(URI));
    // Status, progress and persistent are kept independently on the one item.
    controller.setItemPersistent(URI, true);
    assertTrue(controller.getItem(URI).isPersistent());
    assertEquals(40, controller.getItem(URI).getProgress());
    assertEquals(CacheItem.CacheItemStatus.QUEUED, controller.getItem(URI).getStatus());
  }

  // A cached song whose file is at path, set up as a finished download leaves it.
  private static AudioCacheServiceLauncher.Host cached(File path) {
    AudioCacheServiceLauncher.Host host = new AudioCacheServiceLauncher.Host(false);
    // The path is set on cacheMap directly; marking the item persistent then makes it cached.
    host.service.cacheMap.setTempPath(URI, path.getAbsolutePath());
    host.service.setItemPersistent(URI, true);
    host.service.setItemStatus(URI, CacheItem.CacheItemStatus.DOWNLOADED);
    host.run();
    // Drops the status changes caused by the setup.
    host.broadcasts.clear();
    return host;
  }

  @Test
  public void deleteRemovesTheFile() throws Exception {
    File file = File.createTempFile("song", ".mp3");
    AudioCacheServiceLauncher.Host host = cached(file);
    // The DELETE word sends FROM_URI, and command runs until the file task and every broadcast are
    // done.
    host.command("DELETE=" + URI);

    assertFalse(file.exists());
    assertEquals(Arrays.asList("STATUS_CHANGE", "DELETED"), host.actions());
    Intent deleted = host.broadcasts.get(1);
    assertEquals(URI, deleted.getStringExtra(EXTRA + "FROM_URI"));
    assertEquals(file.getAbsolutePath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    // A successful delete resets the item to READY and clears persistent.
    assertEquals(CacheItem.CacheItemStatus.READY, host.service.getItem(URI).getStatus());
    assertFalse(host.service.getItem(URI).isPersistent());
  }

  @Test
  public void deleteOfAFileThatStaysGivesError() throws Exception {
    // A directory that is not empty can't be deleted, even by root.
    File dir = File.createTempFile("song", "");
    dir.delete();
    new File(dir, "inside").mkdirs();
    AudioCacheServiceLauncher.Host host = cached(dir);
    // true means the delete was accepted; the failure arrives later as a broadcast.
    assertTrue(host.service.delete(URI));
    host.run();

    // Only ERROR is sent: no STATUS_CHANGE, and the item stays cached.
    assertEquals(Arrays.asList("ERROR"), host.actions());
    assertEquals("Unable to delete file " + dir.getAbsolutePath(),
        host.broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    assertTrue(host.service.isCached(URI));
  }
}
