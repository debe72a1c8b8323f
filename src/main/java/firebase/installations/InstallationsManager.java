/*
 * Drives one app's installation through its states. runRegistration gives an id-less entry a fresh
 * id under an in-process monitor and a cross-process file lock, then starts an InstallationTask.
 * registerEntry and refreshEntry turn server answers into new entries that replace the old one,
 * since entries are immutable. A task's outcome lands in token or failure through the synchronized
 * notify methods.
 */
package firebase.installations;

import appcore.CoreApp;

import firebase.installations.server.InstallationsServer;

import installationstore.InstallationEntry;
import installationstore.InstallationStore;

import locks.ProcessLock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Runs the installation tasks of one app against the installations server. */
public final class InstallationsManager {
  /** Guards the store within this process; ProcessLock guards it across processes. */
  public static final Object LOCK = new Object();

  public final CoreApp app;
  public final InstallationStore store;
  public final TokenValidator validator = new TokenValidator();
  public final List<Object> listeners = new ArrayList<>();
  public String cachedId;
  /** The last success and the last failure that a task reported. */
  public InstallationToken token;
  public Exception failure;

  private final InstallationsServer server;

  public InstallationsManager(CoreApp app, InstallationsServer server) {
    this.app = app;
    this.server = server;
    this.store = new InstallationStore(app.context);
  }

  /** Gives an entry without an id a new one, stores it, then registers or refreshes it. */
  public void runRegistration() {
    // The static monitor serialises every thread of this process and the file lock serialises
    // other processes, so two callers can't both mint an id for the same empty entry.
    synchronized (LOCK) {
      app.checkAlive();
      ProcessLock lock = ProcessLock.acquire(app.context);
      try {
        InstallationEntry entry = store.read();
        // Only entries without an id get one; an entry at status 3, 4 or 5 keeps its id.
        if (entry.status == 1 || entry.status == 2) {
          store.write(new InstallationEntry(UUID.randomUUID().toString(), 3, null, null, 0, 0));
        }
      } finally {
        // acquire returns null when the lock can't be had; the read and write above then ran
        // without the cross-process guard.
        if (lock != null) {
          lock.release();
        }
      }
    }
    // Runs after both locks are released.
    new InstallationTask(this, 2).run();
  }

  /** A refused registration is kept as status 5. */
  public InstallationEntry registerEntry(InstallationEntry entry) {
    InstallationsServer.Answer answer = server.register(app.appId, entry.id);
    // Example: REFUSED for entry "x" yields ("x", 5) with no tokens and times 0; every other code,
    // UNKNOWN_ID included, is taken as registered.
    if (answer.code == InstallationsServer.REFUSED) {
      return new InstallationEntry(entry.id, 5, null, null, 0, 0);
    }
    return registered(entry, answer);
  }

  /** An id the server no longer knows leaves the entry without one (status 2); a refused refresh
   * is reported and changes nothing. */
  public InstallationEntry refreshEntry(InstallationEntry entry) throws InstallationsException {
    InstallationsServer.Answer answer = server.refresh(app.appId, entry.id, entry.refreshToken);
    if (answer.code == InstallationsServer.UNKNOWN_ID) {
      return new InstallationEntry(null, 2, null, null, 0, 0);
    }
    if (answer.code == InstallationsServer.REFUSED) {
      throw new InstallationsException("The installations server does not serve app " + app.appId);
    }
    return registered(entry, answer);
  }

  private static InstallationEntry registered(InstallationEntry entry, InstallationsServer.Answer answer) {
    // Keeps the old id and takes both tokens and both times from the answer, so status 4 always
    // pairs with the server's values.
    return new InstallationEntry(entry.id, 4, answer.refreshToken, answer.authToken,
        answer.expiration, answer.creation);
  }

  public synchronized void notifySuccess(InstallationEntry entry) {
    token = entry.token();
  }

  public synchronized void notifyFailure(Exception e) {
    failure = e;
  }
}
