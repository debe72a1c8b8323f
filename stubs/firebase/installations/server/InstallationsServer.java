// Stand-in for the Firebase Installations server (Google's), which cannot be reached here: a small
// working replacement that issues an installation's tokens with an expiry, keeps what it issued,
// refreshes the auth token for a known id and refresh token, and refuses what it does not know.
package firebase.installations.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class InstallationsServer {
  public static final int OK = 200;
  /** The app is not one that this server serves. */
  public static final int REFUSED = 400;
  /** The id, or its refresh token, was not issued here. */
  public static final int UNKNOWN_ID = 401;

  public static final class Answer {
    public final int code;
    public final String refreshToken;
    public final String authToken;
    public final long creation;
    public final long expiration;

    Answer(int code, String refreshToken, String authToken, long creation, long expiration) {
      this.code = code;
      this.refreshToken = refreshToken;
      this.authToken = authToken;
      this.creation = creation;
      this.expiration = expiration;
    }
  }

  private final Set<String> appIds;
  /**
   * This stub gives every token one fixed lifetime, while the real server sets each token's expiry
   * in its answer.
   */
  private final long tokenLifetimeMillis;
  /** The refresh token issued for each app id and installation id. */
  private final Map<String, String> refreshTokens = new HashMap<>();

  public InstallationsServer(long tokenLifetimeMillis, String... appIds) {
    this.tokenLifetimeMillis = tokenLifetimeMillis;
    this.appIds = new HashSet<>(Arrays.asList(appIds));
  }

  /**
   * This stub keeps the id that the client sent, while the real service answers with an
   * installation id of its own, which may differ.
   */
  public synchronized Answer register(String appId, String id) {
    if (!appIds.contains(appId) || id == null) {
      return new Answer(REFUSED, null, null, 0, 0);
    }
    String refreshToken = UUID.randomUUID().toString();
    refreshTokens.put(appId + "/" + id, refreshToken);
    return issue(refreshToken);
  }

  public synchronized Answer refresh(String appId, String id, String refreshToken) {
    if (!appIds.contains(appId)) {
      return new Answer(REFUSED, null, null, 0, 0);
    }
    String issued = refreshTokens.get(appId + "/" + id);
    if (issued == null || !issued.equals(refreshToken)) {
      return new Answer(UNKNOWN_ID, null, null, 0, 0);
    }
    return issue(refreshToken);
  }

  private Answer issue(String refreshToken) {
    long now = System.currentTimeMillis();
    return new Answer(OK, refreshToken, UUID.randomUUID().toString(), now, now + tokenLifetimeMillis);
  }
}
