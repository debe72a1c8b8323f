/*
 * Decides whether a registered entry's auth token must be renewed.
 */
package firebase.installations;

import android.text.TextUtils;

import installationstore.InstallationEntry;

/** Calls a registered entry's token stale when it is missing or expires within the margin. */
public final class TokenValidator {
  /**
   * If now is T, an expiration of T+240000 counts as stale and T+360000 does not; entries at any
   * status other than 4 never need refresh.
   */
  public static final long MARGIN_MILLIS = 5 * 60 * 1000L;

  public boolean needsRefresh(InstallationEntry entry) {
    return entry.status == 4
        && (TextUtils.isEmpty(entry.authToken)
            || entry.tokenExpiration <= System.currentTimeMillis() + MARGIN_MILLIS);
  }
}
