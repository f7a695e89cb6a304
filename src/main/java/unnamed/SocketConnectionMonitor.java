package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Watches whether a TCP port of a host accepts connections, for the fail-over to the backup host.
 * After start() it tries a plain connect every PROBE_INTERVAL_SECONDS on a background thread and
 * tells the listener, on the main thread, each time the state changes: onConnected when the port
 * answers again, onServiceUnavailable when it stops answering. The first probe always reports.
 */
public class SocketConnectionMonitor {

    private static final String TAG = "ServiceMonitor";
    static final int PROBE_INTERVAL_SECONDS = 30;
    static final int CONNECT_TIMEOUT_MS = 10000;

    public interface ConnectionListener2 {
        void onConnected();

        void onServiceUnavailable();
    }

    private final Context context;
    private final String host;
    private final int port;
    private final ConnectionListener2 listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScheduledExecutorService executor;
    /** null until the first probe, then the last state reported. */
    private Boolean reachable;

    public SocketConnectionMonitor(Context context, String host, int port, ConnectionListener2 listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    /** Starts probing; a second call while running does nothing. */
    public synchronized void start() {
        if (executor != null) {
            return;
        }
        reachable = null;
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                probe();
            }
        }, 0, PROBE_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /** Stops probing. No callback arrives after this returns, except one already posted. */
    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public boolean isRunning() {
        return executor != null;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** True when the host accepted a TCP connection on the port within the timeout. */
    boolean canConnect() {
        if (host == null || host.isEmpty()) {
            return false;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Log.d(TAG, host + ":" + port + " not reachable: " + e.getMessage());
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void probe() {
        final boolean now = canConnect();
        synchronized (this) {
            if (executor == null || (reachable != null && reachable == now)) {
                return;
            }
            reachable = now;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isRunning() || listener == null) {
                    return;
                }
                if (now) {
                    listener.onConnected();
                } else {
                    listener.onServiceUnavailable();
                }
            }
        });
    }
}
