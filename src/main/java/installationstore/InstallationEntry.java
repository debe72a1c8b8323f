/*
 * Immutable snapshot of one installation's id, status, tokens and token times, as stored and as
 * exchanged with the server.
 */
package installationstore;

import firebase.installations.InstallationToken;

/** A stored installation. Status 1 or 2: no id yet; 3: unregistered; 4: registered; 5: registration error. */
public final class InstallationEntry {
  public final String id;
  public final int status;
  public final String refreshToken;
  public final String authToken;
  public final long tokenExpiration;
  public final long tokenCreation;

  public InstallationEntry(String id, int status, String refreshToken, String authToken,
      long tokenExpiration, long tokenCreation) {
    this.id = id;
    this.status = status;
    this.refreshToken = refreshToken;
    this.authToken = authToken;
    this.tokenExpiration = tokenExpiration;
    this.tokenCreation = tokenCreation;
  }

  /**
   * The token carries only the auth token and its two times; the id and the refresh token stay in
   * the entry.
   */
  public InstallationToken token() {
    return new InstallationToken(authToken, tokenExpiration, tokenCreation);
  }
}
