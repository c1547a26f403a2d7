/*
 * A one-shot AsyncTask. It calls File.delete on the first path in the background and passes the
 * result to the callback on the main thread.
 */
package com.melrolio.SinachMusicFreeApp;

import android.os.AsyncTask;

import java.io.File;

// Deletes the path given to execute off the main thread and reports on the main thread.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface FileDeleteCallback {
    void onResult(boolean success);
  }

  private final FileDeleteCallback callback;

  public FileDeleteTask(FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only paths[0] is used. A non-empty directory is not deleted and yields false.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if (callback != null) {
      callback.onResult(success);
    }
  }
}
