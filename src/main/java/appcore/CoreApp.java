/*
 * Carries one app's context and server id plus a deleted flag: delete sets it once, and every
 * later checkAlive throws IllegalStateException naming the id, so callers check before touching
 * shared state.
 */
package appcore;

import android.content.Context;

/** The app that installations belong to: its context, its id at the installations server, and whether it is still alive. */
public final class CoreApp {
  public final Context context;
  public final String appId;
  private volatile boolean deleted;

  public CoreApp(Context context, String appId) {
    this.context = context;
    this.appId = appId;
  }

  public void checkAlive() {
    if (deleted) {
      throw new IllegalStateException("CoreApp " + appId + " was deleted");
    }
  }

  public void delete() {
    deleted = true;
  }
}
