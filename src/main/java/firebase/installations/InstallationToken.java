/*
 * Immutable value holding a token string with its expiration and creation timestamps. Equality and
 * hashing use all three fields. The token must be non-null, since equals, hashCode and toString
 * all dereference it.
 */
package firebase.installations;

public final class InstallationToken {
  public final String token;
  public final long expirationTimestamp;
  public final long creationTimestamp;

  public InstallationToken(String token, long expirationTimestamp, long creationTimestamp) {
    this.token = token;
    this.expirationTimestamp = expirationTimestamp;
    this.creationTimestamp = creationTimestamp;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (other instanceof InstallationToken) {
      InstallationToken that = (InstallationToken) other;
      return this.token.equals(that.token) && this.expirationTimestamp == that.expirationTimestamp && this.creationTimestamp == that.creationTimestamp;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplier 1000003 mixes the fields, and each long folds its high half into its low half.
    // For example, an expiration of 2^32 + 1 folds to 2^32, and the int cast gives 0.
    int i = this.token.hashCode() ^ 1000003;
    long j = this.expirationTimestamp;
    long expirationBits = j ^ (j >>> 32);
    long j2 = this.creationTimestamp;
    return ((i * 1000003) ^ ((int) expirationBits)) * 1000003 ^ ((int) (j2 ^ (j2 >>> 32)));
  }

  @Override
  public String toString() {
    // Adds 105 to the token length to cover the fixed text plus two long values, so the builder
    // rarely needs to grow.
    StringBuilder sb = new StringBuilder(this.token.length() + 105);
    sb.append("InstallationTokenResult{token=");
    sb.append(this.token);
    sb.append(", tokenExpirationTimestamp=");
    sb.append(this.expirationTimestamp);
    sb.append(", tokenCreationTimestamp=");
    sb.append(this.creationTimestamp);
    sb.append("}");
    return sb.toString();
  }
}
