package standin;

import static org.junit.jupiter.api.Assertions.fail;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/**
 * Starts the dbase and Performance Server stand-ins once for the whole test run, on free loopback
 * ports, before any client reads the port; the clients are process-wide singletons.
 */
public final class StandIns {
    private static boolean started;

    public static int serverPort;

    private static PerformanceServer server;

    public static synchronized void start () throws Exception {
        if (started)
            return;
        int port;
        try (ServerSocket free = new ServerSocket (0)) {
            port = free.getLocalPort ();
        }
        Thread dbase = new Thread (new DbaseServer (port));
        dbase.setDaemon (true);
        dbase.start ();
        System.setProperty ("dbase.port", String.valueOf (port));
        try (DatagramSocket free = new DatagramSocket (0)) {
            serverPort = free.getLocalPort ();
        }
        startServer ();
        started = true;
    }

    public static void startServer () throws Exception {
        server = new PerformanceServer ("localhost", serverPort);
    }

    public static void stopServer () {
        server.stop ();
    }

    /**
     * Waits up to 10 s for the condition.
     */
    public static void waitUntil (Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis () + 10000; !condition.call (); Thread.sleep (50)) {
            if (System.currentTimeMillis () > end)
                fail ("timed out");
        }
    }
}
