package firebase.installations;

import android.text.TextUtils;

import appcore.CoreApp;

import installationstore.InstallationEntry;

import locks.ProcessLock;

import java.io.IOException;
import java.util.Iterator;

/**
 * Task types 0 and 1 run registration. Any other value reads the stored entry and registers or
 * refreshes it.
 */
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
        InstallationsManager runnable = installations;
        runnable.runRegistration();
        return;
        default:
        break;
    }
    InstallationsManager fIDActivityManager = installations;
    Object obj = InstallationsManager.LOCK;
    InstallationEntry entry;
    // The store is read under both the in-process lock and the cross-process lock. If acquire
    // returns null, only the in-process lock guards the read.
    synchronized (obj) {
      CoreApp firebaseApp = fIDActivityManager.app;
      firebaseApp.checkAlive();
      ProcessLock crossProcessLock = ProcessLock.acquire(firebaseApp.context);
      try {
        entry = fIDActivityManager.store.read();
      } finally {
        if (crossProcessLock != null) {
          crossProcessLock.release();
        }
      }
    }

    InstallationEntry updated;
    try {
      int prefs = entry.status;
      // Statuses 5 and 3 need registration. Any other entry is refreshed only when the validator
      // asks, otherwise the task returns without notifying anyone.
      if (prefs == 5 || prefs == 3) {
        updated = fIDActivityManager.registerEntry(entry);
      } else {
        if (!fIDActivityManager.validator.needsRefresh(entry)) {
          return;
        }
        updated = fIDActivityManager.refreshEntry(entry);
      }
    } catch (InstallationsException e) {
      fIDActivityManager.notifyFailure(e);
      return;
    }

    // No lock is held during the network step, so this write overwrites whatever was stored in the
    // meantime.
    synchronized (obj) {
      CoreApp firebaseApp = fIDActivityManager.app;
      firebaseApp.checkAlive();
      ProcessLock data = ProcessLock.acquire(firebaseApp.context);
      try {
        fIDActivityManager.store.write(updated);
      } finally {
        if (data != null) {
          data.release();
        }
      }
    }

    synchronized (fIDActivityManager) {
      if (fIDActivityManager.listeners.size() != 0 && !TextUtils.equals(entry.id, updated.id)) {
        // Any registered listener makes this throw
        Iterator iterator = fIDActivityManager.listeners.iterator();
        if (iterator.hasNext()) {
          if (iterator.next() == null) {
            throw null;
          }
          throw new ClassCastException();
        }
      }
    }
    // Only an entry with status 4 updates the cached id.
    if (updated.status == 4) {
      String id = updated.id;
      synchronized (fIDActivityManager) {
        fIDActivityManager.cachedId = id;
      }
    }

    if (updated.status == 5) {
      fIDActivityManager.notifyFailure(new InstallationsException());
      return;
    }
    int b_2 = updated.status;
    // Statuses 2 and 1 after the update are reported as an IOException rather than success.
    if (b_2 == 2 || b_2 == 1) {
      fIDActivityManager.notifyFailure(new IOException("Installation ID could not be validated with the Firebase servers (maybe it was deleted). Firebase Installations will need to create a new Installation ID and auth token. Please retry your last request."));
      return;
    }
    fIDActivityManager.notifySuccess(updated);
  }
}
