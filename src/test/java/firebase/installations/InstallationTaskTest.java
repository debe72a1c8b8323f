/*
 * Runs one InstallationTask per case against an in-memory InstallationsServer and checks what the
 * task leaves behind: the stored entry, the cached id, the token and the failure. A token lifetime
 * of 0 makes every token expired as soon as it is issued, which drives a task of type 2 into
 * refreshing.
 */
package firebase.installations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import appcore.CoreApp;

import firebase.installations.server.InstallationsServer;

import installationstore.InstallationEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** Installation tasks against the installations server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstallationTaskTest {
    private static final long HOUR = 60 * 60 * 1000L;
    private final CoreApp app = new CoreApp(RuntimeEnvironment.getApplication(), "app-1");

    /**
     * Each call builds a new manager around the same app, so only what the store keeps carries
     * over from one call to the next.
     */
    private InstallationsManager run(InstallationsServer server, int taskType) {
        InstallationsManager manager = new InstallationsManager(app, server);
        new InstallationTask(manager, taskType).run();
        return manager;
    }

    @Test
    public void newInstallationIsRegistered() {
        InstallationsManager manager = run(new InstallationsServer(HOUR, "app-1"), 0);
        InstallationEntry stored = manager.store.read();
        assertEquals(4, stored.status);
        assertEquals(stored.id, manager.cachedId);
        assertEquals(stored.token(), manager.token);
        // HOUR is 3,600,000 ms, the lifetime that this server gives every token.
        assertTrue(stored.tokenExpiration - stored.tokenCreation == HOUR);
        assertNull(manager.failure);
    }

    @Test
    public void freshTokenIsLeftAlone() {
        InstallationsServer server = new InstallationsServer(HOUR, "app-1");
        InstallationEntry registered = run(server, 1).store.read();
        InstallationsManager fresh = run(server, 2);
        assertNull(fresh.token);
        assertEquals(registered.authToken, fresh.store.read().authToken);
    }

    @Test
    public void staleTokenIsRefreshed() {
        InstallationsServer shortLived = new InstallationsServer(0, "app-1");
        InstallationEntry stale = run(shortLived, 0).store.read();
        InstallationsManager refreshed = run(shortLived, 2);
        InstallationEntry stored = refreshed.store.read();
        assertEquals(stale.id, stored.id);
        assertNotEquals(stale.authToken, stored.authToken);
        assertEquals(stored.token(), refreshed.token);
    }

    @Test
    public void refreshFailures() {
        InstallationEntry stale = run(new InstallationsServer(0, "app-1"), 0).store.read();

        // A server that serves only other-app refuses app-1, so the failure is an
        // InstallationsException and the stored token stays as it was.
        InstallationsManager refused = run(new InstallationsServer(0, "other-app"), 2);
        assertTrue(refused.failure instanceof InstallationsException);
        assertEquals(stale.authToken, refused.store.read().authToken);

        // A new server instance has issued nothing, so it answers UNKNOWN_ID for the stored id.
        // The failure is then an IOException, and the entry comes back with no id.
        InstallationsManager forgotten = run(new InstallationsServer(0, "app-1"), 2);
        assertTrue(forgotten.failure instanceof IOException);
        assertEquals(2, forgotten.store.read().status);
        assertNull(forgotten.store.read().id);
    }

    @Test
    public void refusedRegistrationAndDeletedApp() {
        InstallationsManager refused = run(new InstallationsServer(HOUR, "other-app"), 0);
        assertEquals(5, refused.store.read().status);
        assertTrue(refused.failure instanceof InstallationsException);
        assertNull(refused.cachedId);

        app.delete();
        // The lambda builds the manager as well as running the task, so once the app is deleted
        // the exception may come from either step.
        assertThrows(IllegalStateException.class, () -> run(new InstallationsServer(HOUR, "app-1"), 2));
    }
}
