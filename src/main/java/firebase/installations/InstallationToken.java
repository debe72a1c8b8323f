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

  /**
   * Equality covers all three fields, matching hashCode and toString.
   */
  @Override
  public boolean equals(Object customData) {
    Object customData2 = customData;
    if (customData2 == this) return true;
    if (customData2 instanceof InstallationToken) {
      InstallationToken mutablePreferences = (InstallationToken) customData2;
      return this.token.equals(mutablePreferences.token) && this.expirationTimestamp == mutablePreferences.expirationTimestamp && this.creationTimestamp == mutablePreferences.creationTimestamp;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each long is folded to an int by xoring its high and low halves. For example, 0x1_0000_0002
    // folds to 3.
    int i = this.token.hashCode() ^ 1000003;
    long j = this.expirationTimestamp;
    long customData = j ^ (j >>> 32);
    long j2 = this.creationTimestamp;
    return ((i * 1000003) ^ ((int) customData)) * 1000003 ^ ((int) (j2 ^ (j2 >>> 32)));
  }

  @Override
  public String toString() {
    String token2 = this.token;
    long j = this.expirationTimestamp;
    long j2 = this.creationTimestamp;
    StringBuilder sb = new StringBuilder(token2.length() + 105);
    sb.append("InstallationTokenResult{token=");
    sb.append(token2);
    sb.append(", tokenExpirationTimestamp=");
    sb.append(j);
    sb.append(", tokenCreationTimestamp=");
    sb.append(j2);
    sb.append("}");
    return sb.toString();
  }
}
