/*
 * Background step for an installation manager, chosen by taskType: 0 and 1 both run registration,
 * and any other value syncs the stored entry. The sync reads the persisted entry, then registers
 * or refreshes it through the manager outside any lock. It writes the result back and reports
 * success or failure. Each store read and write holds both InstallationsManager.LOCK and a
 * ProcessLock taken from the app context. The returned status of the updated entry decides what
 * listeners are told.
 */
package firebase.installations;

import android.text.TextUtils;

import appcore.CoreApp;

import installationstore.InstallationEntry;

import locks.ProcessLock;

import java.io.IOException;
import java.util.Iterator;

public final class InstallationTask implements Runnable {
  public final InstallationsManager installations;

  public final int taskType;

  public InstallationTask(InstallationsManager installations, int taskType) {
    this.taskType = taskType;
    this.installations = installations;
  }

  @Override
  public void run() {
    switch (this.taskType) {
        case 0:
        installations.runRegistration();
        return;
        case 1:
        installations.runRegistration();
        return;
        default:
        break;
    }
    InstallationEntry entry;
    synchronized (InstallationsManager.LOCK) {
      CoreApp firebaseApp = installations.app;
      firebaseApp.checkAlive();
      ProcessLock crossProcessLock = ProcessLock.acquire(firebaseApp.context);
      try {
        entry = installations.store.read();
      } finally {
        // acquire may return null, and the store is still accessed in that case, guarded only by
        // the in-process lock.
        if (crossProcessLock != null) {
          crossProcessLock.release();
        }
      }
    }

    InstallationEntry updated;
    try {
      int status = entry.status;
      // Status 5 or 3 is always sent to registerEntry. Any other status is refreshed only when the
      // validator asks; otherwise the task ends without any notification.
      if (status == 5 || status == 3) {
        updated = installations.registerEntry(entry);
      } else {
        if (!installations.validator.needsRefresh(entry)) {
          return;
        }
        updated = installations.refreshEntry(entry);
      }
    } catch (InstallationsException e) {
      // A failed network step is reported and nothing is written back.
      installations.notifyFailure(e);
      return;
    }

    synchronized (InstallationsManager.LOCK) {
      CoreApp firebaseApp = installations.app;
      firebaseApp.checkAlive();
      ProcessLock crossProcessLock = ProcessLock.acquire(firebaseApp.context);
      try {
        installations.store.write(updated);
      } finally {
        if (crossProcessLock != null) {
          crossProcessLock.release();
        }
      }
    }

    synchronized (installations) {
      if (installations.listeners.size() != 0 && !TextUtils.equals(entry.id, updated.id)) {
        // Any registered listener makes this throw
        Iterator iterator = installations.listeners.iterator();
        if (iterator.hasNext()) {
          if (iterator.next() == null) {
            throw null;
          }
          throw new ClassCastException();
        }
      }
    }
    // Status 4 caches the new id under the manager's own monitor, the same one the listener check
    // uses.
    if (updated.status == 4) {
      synchronized (installations) {
        installations.cachedId = updated.id;
      }
    }

    // The entry is already persisted at this point. Status 5 is then reported as
    // InstallationsException, 1 or 2 as IOException, and every other status as success.
    if (updated.status == 5) {
      installations.notifyFailure(new InstallationsException());
      return;
    }
    int status = updated.status;
    if (status == 2 || status == 1) {
      installations.notifyFailure(new IOException("Installation ID could not be validated with the Firebase servers (maybe it was deleted). Firebase Installations will need to create a new Installation ID and auth token. Please retry your last request."));
      return;
    }
    installations.notifySuccess(updated);
  }
}
