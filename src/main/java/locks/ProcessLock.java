/*
 * Wraps a blocking exclusive lock on installation.lock in the files directory. acquire opens the
 * file and waits; release frees the lock and closes the channel. Callers pair the two in
 * try/finally.
 */
package locks;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/** A lock on a file of the app's storage, shared by all of the app's processes. */
public final class ProcessLock {
  private final FileChannel channel;
  private final FileLock lock;

  private ProcessLock(FileChannel channel, FileLock lock) {
    this.channel = channel;
    this.lock = lock;
  }

  /** Waits for the lock; null when it cannot be had. */
  public static ProcessLock acquire(Context context) {
    FileChannel channel = null;
    try {
      // lock() blocks until no other process holds the file.
      channel = new RandomAccessFile(new File(context.getFilesDir(), "installation.lock"), "rw").getChannel();
      return new ProcessLock(channel, channel.lock());
    } catch (IOException | OverlappingFileLockException e) {
      close(channel);
      return null;
    }
  }

  public void release() {
    try {
      lock.release();
    } catch (IOException ignored) {
      // Closing the channel below frees the lock too.
    }
    close(channel);
  }

  private static void close(FileChannel channel) {
    try {
      if (channel != null) {
        channel.close();
      }
    } catch (IOException ignored) {
      // Nothing is left to free.
    }
  }
}
