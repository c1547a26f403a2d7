/*
 * Robolectric tests drive AudioCacheService through a Host helper against a local HttpServer that
 * is started before each test and stopped after it. The server's handler always flushes a first
 * part of the song, counts down `started`, then blocks on `release` before writing the rest, so
 * most tests count down `release` first and `stoppingTheDownloaderCancels` holds it to stop a
 * download mid-way. Each test then checks the ordered broadcast actions, the cached file's bytes,
 * the item status and the download notification.
 */
package com.melrolio.SinachMusicFreeApp;

import static com.melrolio.SinachMusicFreeApp.AudioCacheServiceLauncher.ACTION;
import static com.melrolio.SinachMusicFreeApp.AudioCacheServiceLauncher.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Downloads from a server on 127.0.0.1, also when the cache file is switched during one.
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  /**
   * Static, but refilled from `new Random(1)` in every setup, so each test serves the same 200000
   * bytes.
   */
  private static final byte[] SONG = new byte[200000];
  /**
   * JUnit makes a new instance per test, so both latches start fresh and count down once each.
   */
  private final CountDownLatch started = new CountDownLatch(1);
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer server;
  private String song;
  private AudioCacheServiceLauncher.Host host;

  // /missing.mp3 is not found, a .html path is a page, and /slow.mp3 stops after its first bytes
  // until release.
  @Before
  public void serve() throws Exception {
    new Random(1).nextBytes(SONG);
    // Port 0 lets the system pick a free port, which is read back when `song` is built.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/missing.mp3")) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The full 200000-byte length is announced before any body bytes are written, the slow
        // path included.
        exchange.sendResponseHeaders(200, SONG.length);
        OutputStream out = exchange.getResponseBody();
        // For other paths `first` is 0, so nothing is sent before the wait, and every response
        // stalls until `release` is counted down.
        int first = path.equals("/slow.mp3") ? 1000 : 0;
        out.write(SONG, 0, first);
        out.flush();
        started.countDown();
        try {
          // The timeout bounds the stall when a test never releases; an interrupt is ignored and
          // the rest of the song is still written.
          release.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        out.write(SONG, first, SONG.length - first);
      }
      exchange.close();
    });
    server.start();
    song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
    host = new AudioCacheServiceLauncher.Host(false);
  }

  @After
  public void stop() {
    // Frees any handler still waiting on the latch before the server is stopped with no delay.
    release.countDown();
    server.stop(0);
  }

  private Intent download(String uri) {
    // Action and extra names are the launcher's prefixes plus a suffix, as in all commands below.
    return new Intent(host.app, AudioCacheService.class).setAction(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
  }

  @Test
  public void downloadFetchesTheSong() throws Exception {
    release.countDown();
    // Switching and running first, then clearing broadcasts, keeps the switch's own broadcasts out
    // of the asserted list.
    host.service.switchCache("songs", false);
    host.run();
    host.broadcasts.clear();
    PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    host.start(download(song).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

    // Expected order: three STATUS_CHANGE broadcasts surround DOWNLOADING, followed by DOWNLOADED
    // and SAVED.
    assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED"),
        host.actions());
    String path = host.service.getCachedPath(song);
    assertTrue(host.service.isCached(song));
    assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
    assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, host.service.getItem(song).getStatus());
    assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    // The progress went into the foreground notification, which is gone now.
    NotificationCompat.Builder builder = ReflectionHelpers.getField(host.service, "notificationBuilder");
    Notification progress = builder.build();
    assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals("song.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertTrue(shadowOf(host.service).isForegroundStopped());
    assertNull(notification());
    assertTrue(host.app.getFileStreamPath("songs").exists());
  }

  private Notification notification() {
    NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(manager).getNotification(R.id.audio_download_notification);
  }

  @Test
  public void cachedSongIsNotFetchedAgain() {
    release.countDown();
    host.start(download(song));
    host.broadcasts.clear();
    // Same URI again, after its first download completed.
    host.start(download(song));

    assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), host.actions());
    // No downloader service is queued for a song already cached.
    assertNull(shadowOf(host.app).getNextStartedService());
    assertTrue(shadowOf(host.service).isForegroundStopped());
    assertNull(notification());
  }

  @Test
  public void overwriteDeletesTheOldFile() throws Exception {
    release.countDown();
    host.start(download(song));
    String oldPath = host.service.getCachedPath(song);
    host.broadcasts.clear();
    host.start(download(song).putExtra(EXTRA + "OVERWRITE", true));

    // If no DELETED broadcast arrived, indexOf gives -1 and get throws, failing the test.
    Intent deleted = host.broadcasts.get(host.actions().indexOf("DELETED"));
    assertEquals(oldPath, deleted.getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(new File(oldPath).exists());
    assertTrue(host.actions().contains("DOWNLOADED"));
    assertArrayEquals(SONG, Files.readAllBytes(new File(host.service.getCachedPath(song)).toPath()));
  }

  @Test
  public void errorAnswersFailTheDownload() {
    release.countDown();
    // One 404 answer and one 200 answer typed text/html.
    for (String uri : new String[] {song.replace("song.mp3", "missing.mp3"), song.replace("song.mp3", "page.html")}) {
      host.broadcasts.clear();
      host.start(download(uri));

      assertTrue(uri, host.actions().contains("ERROR"));
      assertEquals(CacheItem.CacheItemStatus.ERROR, host.service.getItem(uri).getStatus());
      // An error must leave no file at the item's cached path.
      assertFalse(new File(host.service.getCachedPath(uri)).exists());
    }
    assertNull(notification());
  }

  @Test
  public void stoppingTheDownloaderCancels() throws Exception {
    String slow = song.replace("song.mp3", "slow.mp3");
    // downloadDefault only queues the downloader start; the test creates that service itself from
    // the started intent.
    assertTrue(host.service.downloadDefault(slow));
    ServiceController<? extends Service> downloader = host.create(shadowOf(host.app).getNextStartedService());
    // Waits until the handler has flushed its first 1000 bytes, so the download is in progress
    // when destroyed.
    assertTrue(started.await(20, TimeUnit.SECONDS));
    // Destroying before release means the worker is cut off mid-stream; releasing afterwards lets
    // the server thread finish so the join can end.
    downloader.destroy();
    release.countDown();
    AudioCacheServiceLauncher.Host.workerLooper(downloader).getThread().join(20000);
    host.run();

    assertTrue(host.actions().contains("DOWNLOADING"));
    assertEquals(CacheItem.CacheItemStatus.CANCELLED, host.service.getItem(slow).getStatus());
    assertFalse(new File(host.service.getCachedPath(slow)).exists());
    assertNull(notification());
  }

  @Test
  public void downloadEndingAfterASwitchIsRecordedInItsFile() throws Exception {
    release.countDown();
    // Makes "a" the current cache before the download is queued; it is switched to "b" before
    // host.run processes it.
    host.command("SWITCH=a");
    host.service.downloadDefault(song);
    host.service.switchCache("b", false);
    host.run();

    assertTrue(host.actions().contains("DOWNLOADED"));
    // The finished item lands in "a", not in the current map of "b", which readFrom on the stored
    // file confirms.
    assertFalse(host.service.hasItem(song));
    try (InputStream in = host.app.openFileInput("a")) {
      assertTrue(AudioCacheMap.readFrom(in).isCached(song));
    }
    assertNull(notification());
  }
}
