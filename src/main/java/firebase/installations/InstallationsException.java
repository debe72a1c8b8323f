/*
 * Checked failure of registration or refresh; the no-argument form uses a stock message.
 */
package firebase.installations;

public final class InstallationsException extends Exception {
  public InstallationsException() {
    super("Firebase Installations could not register this installation");
  }

  public InstallationsException(String message) {
    super(message);
  }
}
