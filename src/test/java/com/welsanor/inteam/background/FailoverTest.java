package com.welsanor.inteam.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.inteam.stubs.server.BackendState;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.ProfileStore;
import unnamed.SocketConnectionMonitor;

/**
 * Fail-over to the backup host. With a backup host in the profile, the connection monitor
 * that the login starts finds the primary's command channel (port 12122) down and moves the
 * websocket to the backup host, which logs the user in; the monitor's choice follows whether the
 * port answers.
 */
@RunWith(RobolectricTestRunner.class)
public class FailoverTest {
    /** Another loopback address of this machine. */
    private static final String BACKUP = "127.0.0.2";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Backend> backends = new ArrayList<>();
    private Thread sharedDatabase;

    @After
    public void stopBackends() {
        if (sharedDatabase != null) {
            sharedDatabase.interrupt();
        }
        // Holds only backends whose start returned, so a start that failed is not stopped.
        backends.forEach(Backend::stop);
    }

    @Test
    public void commandChannelMovesToTheBackupHost() throws Exception {
        String keystore = loopbackKeystore();
        BackendConfig primaryConfig = BackendConfig.withDefaultSeed();
        primaryConfig.keystore = keystore;
        // Only the command port is moved. Per the test's check, the app's channel does not reach
        // the primary but does reach the backup.
        primaryConfig.commandPort = 12129; // the primary's command channel (12122) does not answer
        Backend primary = Backend.start(primaryConfig);
        backends.add(primary);
        BackendConfig backupConfig = BackendConfig.withDefaultSeed();
        backupConfig.keystore = keystore;
        // The backup keeps the default ports but listens on the second loopback address, which the
        // profile names as the backup host.
        backupConfig.bindAddress = BACKUP;
        Backend backup = Backend.start(backupConfig);
        backends.add(backup);
        // Without the copied tokens, the backup would not know the app token that the primary
        // issued during the login.
        shareTokens(primary.state(), backup.state());

        // Must be set before signIn, because the monitor that the login starts reads the profile.
        ProfileStore.setBackupHost(app, BACKUP);
        LoginFlow.signIn(app, "1001");

        Await.until("the command channel on the backup host", () -> backup.connectedUsers().contains("1001"));
        // The primary never saw 1001 connect, so the channel went straight to the backup.
        assertTrue(primary.connectedUsers().isEmpty());
    }

    @Test
    public void monitorReportsWhetherThePortAnswers() throws Exception {
        List<String> reports = new ArrayList<>();
        // Port 0 lets the system pick a free port. The second socket is bound and then closed, so
        // its port has nothing listening.
        try (ServerSocket live = new ServerSocket(0)) {
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            SocketConnectionMonitor up = new SocketConnectionMonitor(app, "127.0.0.1", live.getLocalPort(), listener("up", reports));
            SocketConnectionMonitor down = new SocketConnectionMonitor(app, "127.0.0.1", closed.getLocalPort(), listener("down", reports));
            up.start();
            down.start();
            Await.until("both first probes", () -> reports.size() == 2);
            up.stop();
            down.stop();
        }
        assertTrue(reports.toString(), reports.contains("up:connected"));
        assertTrue(reports.toString(), reports.contains("down:unavailable"));
        // Together with the two contains checks, a count of two shows that each monitor reported
        // exactly once before it was stopped.
        assertEquals(2, reports.size());
    }

    /**
     * Prefixes each callback with the monitor's name, for example "down:unavailable", so one list
     * can hold both monitors' reports.
     */
    private static SocketConnectionMonitor.ConnectionListener2 listener(String name, List<String> reports) {
        return new SocketConnectionMonitor.ConnectionListener2() {
            @Override
            public void onConnected() {
                reports.add(name + ":connected");
            }

            @Override
            public void onServiceUnavailable() {
                reports.add(name + ":unavailable");
            }
        };
    }

    /** The two hosts share one database: the app tokens the primary issues are known to the backup. */
    private void shareTokens(BackendState from, BackendState to) {
        // Every 20 ms the thread snapshots the primary's tokens under its lock and then writes
        // them under the backup's lock. It never holds both locks at once.
        sharedDatabase = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                List<BackendState.Token> tokens;
                synchronized (from) {
                    tokens = new ArrayList<>(from.tokens.values());
                }
                synchronized (to) {
                    // Keyed by token value, so copying the same token again just overwrites it.
                    tokens.forEach(t -> to.tokens.put(t.value, t));
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, the thread does not keep the JVM alive even if it is never interrupted.
        sharedDatabase.setDaemon(true);
        sharedDatabase.start();
    }

    /** A key store whose certificate names both loopback hosts (the websocket checks the host name). */
    private static String loopbackKeystore() throws Exception {
        // Generated once and then reused from the temp directory by later runs.
        File file = new File(System.getProperty("java.io.tmpdir"), "inteam-failover.p12");
        if (!file.exists()) {
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost, O=inTeam stand-in", "-ext", "SAN=dns:localhost,ip:127.0.0.1,ip:" + BACKUP,
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start();
            // Output is read to the end before waiting, so keytool cannot stall on a full pipe.
            p.getInputStream().readAllBytes();
            // Fails the test if keytool runs past 60 seconds or exits non-zero.
            assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
        }
        return file.getPath();
    }
}
