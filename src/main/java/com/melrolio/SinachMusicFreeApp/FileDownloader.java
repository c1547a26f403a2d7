/*
 * Handles one request at a time on the IntentService worker thread. It refuses an existing TO_PATH
 * unless OVERWRITE is set, then connects to FROM_URI with an optional Accept header and rejects
 * non-2xx responses and listed MIME types. It broadcasts DOWNLOADING, then PROGRESS steps, then
 * DOWNLOADED or CANCELLED. Any refusal or IOException becomes one ERROR broadcast with
 * ERROR_MESSAGE. onDestroy sets stopped, and transfer checks it after each read.
 */
package com.melrolio.SinachMusicFreeApp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

// Fetches FROM_URI over HTTP(S) into TO_PATH. Every broadcast carries all the extras of its request.
public class FileDownloader extends IntentService {
  private static final String EXTRA = AudioCacheSaver.EXTRA;

  /**
   * volatile because onDestroy writes it on the main thread while transfer reads it on the worker
   * thread.
   */
  private volatile boolean stopped;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onDestroy() {
    stopped = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent request) {
    File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
    // OVERWRITE defaults to false, so an existing file fails without any network traffic.
    if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
      sendError(request, "File already exists: " + file);
      return;
    }
    HttpURLConnection connection = null;
    try {
      // A malformed FROM_URI throws MalformedURLException, which is an IOException and so ends in
      // an ERROR broadcast.
      connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
      String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      // getResponseCode sends the request. Dividing by 100 accepts 200 to 299: 206 gives 2, while
      // 404 gives 4 and -1 gives 0, both rejected.
      int code = connection.getResponseCode();
      if (code / 100 != 2) {
        sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
        return;
      }
      String type = connection.getContentType();
      // "Audio/MPEG; charset=x" becomes "audio/mpeg", and a missing header gives "". Entries in
      // the list must be lowercase and carry no parameters to match.
      String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
      ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (unacceptable != null && unacceptable.contains(mimeType)) {
        sendError(request, "Unacceptable content type: " + type);
        return;
      }
      // Every send gets its own copy because send changes the Intent it is given.
      send(new Intent(request), "DOWNLOADING");
      send(new Intent(request), transfer(connection, file, request) ? "DOWNLOADED" : "CANCELLED");
    } catch (IOException e) {
      // This can follow a DOWNLOADING broadcast; by then transfer has already deleted the partial
      // file.
      sendError(request, e.toString());
    } finally {
      // Runs on every path, including the early returns.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  // Returns false when the service was stopped during the transfer. A transfer that does not end
  // whole deletes what it wrote.
  private boolean transfer(HttpURLConnection connection, File file, Intent request) throws IOException {
    boolean whole = false;
    // -1 when the server gives no length.
    long total = connection.getContentLengthLong();
    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
      byte[] buffer = new byte[8192];
      long done = 0;
      long lastStep = -1;
      for (int n; (n = in.read(buffer)) != -1; ) {
        // The chunk just read is dropped. Returning leads through finally, which deletes the
        // partial file.
        if (stopped) {
          return false;
        }
        out.write(buffer, 0, n);
        done += n;
        // One broadcast a percent, or every 64 KiB when the length is not known.
        long step = total > 0 ? done * 100 / total : done >> 16;
        if (step != lastStep) {
          lastStep = step;
          send(new Intent(request)
            .putExtra(EXTRA + "PROGRESS_BYTES", done)
            .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
        }
      }
      // Set only when the stream ends normally, so both a cancel and an exception leave whole
      // false.
      whole = true;
    } finally {
      if (!whole) {
        // The result of the delete is ignored.
        file.delete();
      }
    }
    return true;
  }

  private void sendError(Intent request, String message) {
    send(new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", message), "ERROR");
  }

  /**
   * The copy still names this service as its component until it is cleared. Because
   * CATEGORY_DEFAULT is added, only receiver filters that list that category match.
   */
  private void send(Intent broadcast, String name) {
    broadcast.setComponent(null);
    broadcast.setAction("com.melrolio.SinachMusicFreeApp.FileDownloader.broadcast." + name);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
