/*
 * Runs PerformanceClient and PerformanceManager against the server and dbase that StandIns starts,
 * defining services through the ServiceConfigClient singleton before counting requests. connected
 * builds a new client on its own manager and waits until it has found the server, so tests do not
 * share counts or stubs. Stopping and restarting the server checks that managers and clients lose
 * it and find it again. A last test checks that fini sends pending counts and ends the manager
 * threads.
 */
package cn.com.norverio.performance.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.StandIns.waitUntil;

import cn.com.norverio.performance.config.ServiceConfig;
import cn.com.norverio.performance.config.ServiceConfigClient;
import cn.com.norverio.performance.pdu.EnquiryResp;

import com.nextenso.dbase.api.FastCache;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandIns;

class PerformanceClientTest {
    /**
     * One shared config client for every test, initialised once in start.
     */
    private static ServiceConfigClient configs = ServiceConfigClient.instance ();

    @BeforeAll
    static void start () throws Exception {
        StandIns.start ();
        configs.init ();
    }

    private static PerformanceClient connected () throws Exception {
        // A new manager per client instead of the singleton, so stopping one client leaves the
        // others alone.
        PerformanceClient client = new PerformanceClient (new PerformanceManager ());
        client.init ();
        waitUntil (client::hasActiveServer);
        return client;
    }

    @Test
    void managerFollowsTheServerThroughARestart () throws Exception {
        BlockingQueue<String> seen = new LinkedBlockingQueue<> ();
        PerformanceManager manager = new PerformanceManager ();
        // The first element of each change is the address. String.valueOf turns a lost server into
        // "null".
        manager.addObserver ((o, change) -> seen.add (String.valueOf (((Object[]) change)[0])));
        manager.init ();
        String address = "localhost/127.0.0.1:" + StandIns.serverPort;
        // Each poll waits at most 5 s. The expected order is address, then null after the stop,
        // then the address again after the restart.
        assertEquals (address, seen.poll (5, TimeUnit.SECONDS));
        StandIns.stopServer ();
        try {
            assertEquals ("null", seen.poll (5, TimeUnit.SECONDS));
        }
        finally {
            // Restarted in finally so that later tests still have a server when an assert fails.
            StandIns.startServer ();
        }
        assertEquals (address, seen.poll (5, TimeUnit.SECONDS));
    }

    @Test
    void managerStartedBeforeAnyServerFindsTheFirstOne () throws Exception {
        StandIns.stopServer ();
        BlockingQueue<Object> seen = new LinkedBlockingQueue<> ();
        try {
            // The server is stopped and its key in table 16 removed, so the manager starts knowing
            // no server.
            new FastCache ().remove (16, "localhost/Performance Server".getBytes ());
            PerformanceManager manager = new PerformanceManager ();
            manager.addObserver ((o, change) -> seen.add (((Object[]) change)[0]));
            manager.init ();
            Thread.sleep (1000);
        }
        finally {
            StandIns.startServer ();
        }
        // No null event comes first, since no server was known. The first change is the server's
        // address.
        assertEquals (new InetSocketAddress ("localhost", StandIns.serverPort), seen.poll (5, TimeUnit.SECONDS));
    }

    @Test
    void clientConnectsAndDisconnects () throws Exception {
        PerformanceClient client = connected ();
        assertEquals (new InetSocketAddress ("localhost", StandIns.serverPort), client.getCurrentServerAddress ());
        assertEquals ("Performance Server", client.getCurrentServerName ());
        StandIns.stopServer ();
        try {
            waitUntil (() -> !client.hasActiveServer ());
        }
        finally {
            StandIns.startServer ();
        }
        waitUntil (client::hasActiveServer);
    }

    @Test
    void countsReachTheServerAndThePeriodicEnquiryReadsThem () throws Exception {
        configs.add (new ServiceConfig (65001, "counted", 2));
        PerformanceClient client = connected ();
        // Reports and enquires every second. 10 requests over the 2 s interval give 5.0, read from
        // what the periodic enquiry stored.
        client.registerService (65001, 1, 1);
        for (int i = 0; i < 10; i++)
            client.requestArrived (65001);
        waitUntil (() -> 5.0f == client.getLastPerformance (65001));
    }

    @Test
    void blockingEnquiriesAnswerInRequestOrder () throws Exception {
        configs.add (new ServiceConfig (65011, "a", 2));
        configs.add (new ServiceConfig (65012, "b", 2));
        configs.add (new ServiceConfig (65013, "virtual", 2, "65011, 65012"));
        PerformanceClient client = connected ();
        client.registerService (65011, 1, 1);
        client.registerService (65012, 1, 1);
        for (int i = 0; i < 10; i++)
            client.requestArrived (65011);
        for (int i = 0; i < 4; i++)
            client.requestArrived (65012);
        // Virtual 65013 sums its refers: 10 / 2 + 4 / 2 = 7.
        waitUntil (() -> 7.0f == client.enquire (65013));

        // Answers come in request order. The unknown 65099 gives NaN.
        EnquiryResp.Entry[] entries = client.enquire (new int[] { 65012, 65099, 65011 });
        assertEquals ("65012 2.0, 65099 NaN, 65011 5.0", entries[0].getServiceId () + " " + entries[0].getPerformance ()
            + ", " + entries[1].getServiceId () + " " + entries[1].getPerformance ()
            + ", " + entries[2].getServiceId () + " " + entries[2].getPerformance ());
        EnquiryResp.Entry detail = client.enquireDetail (65011);
        // The last update time is positive and a multiple of 2000 ms, the statistic interval. An
        // unknown service has time 0.
        assertTrue (detail.getLastUpdatedTime () > 0 && 0 == detail.getLastUpdatedTime () % 2000);
        assertEquals (0, client.enquireDetail (65099).getLastUpdatedTime ());
    }

    @Test
    void finiSendsTheLastReportsAndDisconnects () throws Exception {
        configs.add (new ServiceConfig (65021, "last", 2));
        // Threads alive before this client are excluded, so only its own manager threads are
        // checked.
        Set<Thread> before = managerThreads ();
        PerformanceClient client = connected ();
        // With 60 s intervals no report goes out during the test, so the 6 requests reach the
        // server only through fini. The reader later sees 6 / 2 = 3.0.
        client.registerService (65021, 60, 60);
        for (int i = 0; i < 6; i++)
            client.requestArrived (65021);
        client.fini ();
        assertFalse (client.hasActiveServer ());
        for (Thread thread : managerThreads ()) {
            if (!before.contains (thread)) {
                // Every manager thread started for this client must end within 5 s of fini.
                thread.join (5000);
                assertFalse (thread.isAlive ());
            }
        }
        PerformanceClient reader = connected ();
        waitUntil (() -> 3.0f == reader.enquire (65021));
    }

    private static Set<Thread> managerThreads () {
        return Thread.getAllStackTraces ().keySet ().stream ()
            .filter (thread -> thread instanceof PerformanceManager.ManagerThread).collect (Collectors.toSet ());
    }

    @Test
    void serviceRules () {
        // This client is never initialised, so these rules are checked with no network.
        PerformanceClient client = new PerformanceClient (new PerformanceManager ());
        // An unknown id is registered on first use with a 6000 ms report interval and a 60000 ms
        // enquiry interval, and its increment starts at 1.
        client.requestArrived (1);
        assertEquals (6000, client.getService (1).getReportInterval ());
        assertEquals (60000, client.getService (1).getEnquiryInterval ());
        assertEquals (1, client.getService (1).getIncrement ());
        // Defaults are set in seconds and stored in ms. They apply only to later registrations, so
        // service 1 keeps 6000.
        client.setDefaultReportInterval (2);
        client.setDefaultEnquiryInterval (3);
        client.registerService (2);
        assertEquals (2000, client.getService (2).getReportInterval ());
        assertEquals (6000, client.getService (1).getReportInterval ());
        // Report 4 s and enquiry 5 s, so the enquiry interval becomes 5000 ms.
        client.setServiceConfig (1, 4, 5);
        assertEquals (5000, client.getService (1).getEnquiryInterval ());

        // removeService returns the removed stub, and an unregistered id reads NaN.
        assertEquals (1, client.removeService (1).getServiceId ());
        assertFalse (client.isServiceRegistered (1));
        assertTrue (Float.isNaN (client.getLastPerformance (1)));
        client.removeAll ();
        assertFalse (client.isServiceRegistered (2));

        // With auto-registration off, both calls reject an unknown id and leave it unregistered.
        client.setAutoRegister (false);
        assertThrows (IllegalArgumentException.class, () -> client.requestArrived (3));
        assertThrows (IllegalArgumentException.class, () -> client.setServiceConfig (3, 1, 1));
        assertFalse (client.isServiceRegistered (3));
    }
}
