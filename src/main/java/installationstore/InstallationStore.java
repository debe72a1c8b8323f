/*
 * Persists a single InstallationEntry as a properties file under the app's files directory; each
 * write replaces the whole file, and each read rebuilds an entry from it. runRegistration reads
 * and writes it while holding both locks.
 */
package installationstore;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** Keeps the installation entry in a file of the app's own storage. */
public final class InstallationStore {
  private final File file;

  public InstallationStore(Context context) {
    this.file = new File(context.getFilesDir(), "installation_entry.properties");
  }

  /** An empty store reads as an entry with no id yet (status 1). */
  public InstallationEntry read() {
    Properties props = new Properties();
    // A missing file leaves props empty, so every field falls back to its default below.
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        props.load(in);
      } catch (IOException e) {
        // I/O failures surface unchecked, so neither read nor write declares an exception.
        throw new UncheckedIOException(e);
      }
    }
    // Defaults: status 1, times 0, strings null; a non-numeric status or time throws
    // NumberFormatException.
    return new InstallationEntry(props.getProperty("id"),
        Integer.parseInt(props.getProperty("status", "1")),
        props.getProperty("refreshToken"), props.getProperty("authToken"),
        Long.parseLong(props.getProperty("tokenExpiration", "0")),
        Long.parseLong(props.getProperty("tokenCreation", "0")));
  }

  public void write(InstallationEntry entry) {
    Properties props = new Properties();
    put(props, "id", entry.id);
    put(props, "status", String.valueOf(entry.status));
    put(props, "refreshToken", entry.refreshToken);
    put(props, "authToken", entry.authToken);
    put(props, "tokenExpiration", String.valueOf(entry.tokenExpiration));
    put(props, "tokenCreation", String.valueOf(entry.tokenCreation));
    // FileOutputStream truncates first, so fields absent from this entry disappear from the file.
    try (OutputStream out = new FileOutputStream(file)) {
      props.store(out, null);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static void put(Properties props, String key, String value) {
    // Properties rejects null values, so null fields are left out and read back as null.
    if (value != null) {
      props.setProperty(key, value);
    }
  }
}
