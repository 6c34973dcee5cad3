/*
 * Tests ServiceConfigClient, which stores service configurations in the dbase and tells observers
 * of each change. All tests use the singleton, which start initialises once and waits on, because
 * loading finishes after init returns. The store is shared across the run, so each test uses its
 * own id range: 61xxx, 62xxx, 63xxx.
 */
package cn.com.norverio.performance.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.StandIns.waitUntil;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandIns;

class ServiceConfigClientTest {
    private static ServiceConfigClient client;

    @BeforeAll
    static void start () throws Exception {
        StandIns.start ();
        client = ServiceConfigClient.instance ();
        client.init ();
        waitUntil (client::isInitialized);
    }

    @Test
    void aClientStartedLaterLoadsWhatIsStored () throws Exception {
        // Arguments are id, name, statistic interval in seconds, and referred ids.
        client.add (new ServiceConfig (61001, "stored", 60, "61002"));
        // A separate client built after the store was filled must load the entry during its own
        // init.
        ServiceConfigClient later = new ServiceConfigClient ();
        later.init ();
        waitUntil (later::isInitialized);
        assertTrue (later.getAll ().toString ().contains (
            "ServiceConfig{id = 61001, name = stored, statisticInterval = 60, referServiceIds = 61002}"));
    }

    @Test
    void addAllocatesIdsAndTtlExpires () throws Exception {
        // Neither config has an id, so add allocates distinct ones.
        ServiceConfig kept = new ServiceConfig ("kept", 5);
        ServiceConfig brief = new ServiceConfig ("brief", 5);
        client.add (kept);
        // The second argument sets a TTL. The entry is readable at first and then disappears
        // within the 10 s that waitUntil allows, while the one added without a TTL remains.
        client.add (brief, "1");
        assertNotEquals (kept.getId (), brief.getId ());
        assertEquals ("brief", client.get (brief.getId ()).getName ());
        waitUntil (() -> null == client.get (brief.getId ()));
        assertNotNull (client.get (kept.getId ()));

        client.addAll (List.of (new ServiceConfig (61011, "x", 1), new ServiceConfig (61012, "y", 1)));
        assertTrue (client.check (61011) && client.check (61012));
    }

    @Test
    void getUpdateAndRemove () throws Exception {
        assertNull (client.get (61020));
        client.add (new ServiceConfig (61020, "before", 10));
        // update replaces name, interval and refers under the same id.
        client.update (new ServiceConfig (61020, "after", 20, "61021"));
        assertEquals ("ServiceConfig{id = 61020, name = after, statisticInterval = 20, referServiceIds = 61021}",
            client.get (61020).toString ());
        // A config without an id cannot be updated.
        assertThrows (IllegalArgumentException.class, () -> client.update (new ServiceConfig ("no id", 1)));

        client.remove (61020);
        assertFalse (client.check (61020));
        client.add (new ServiceConfig (61022, "z", 1));
        // check is false right after removeAll, while getAll is polled until it is empty.
        client.removeAll ();
        assertFalse (client.check (61022));
        waitUntil (() -> client.getAll ().isEmpty ());
    }

    @Test
    void findNewPerformanceIdSkipsTakenIds () throws Exception {
        client.add (new ServiceConfig (62001, "a", 1));
        client.add (new ServiceConfig (62002, "b", 1));
        // With 62001 and 62002 taken, the search from 62000 over 10 ids gives 62003. Over 3 ids it
        // finds none and returns -1.
        assertEquals (62003, client.findNewPerformanceId (62000, 10));
        assertEquals (-1, client.findNewPerformanceId (62000, 3));
    }

    @Test
    void listenerHearsEachChange () throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<> ();
        ServiceConfigListener listener = new ServiceConfigListener () {
            protected void onCreated (ServiceConfig config) {
                heard.add ("created " + config);
            }

            protected void onUpdated (ServiceConfig config) {
                heard.add ("updated " + config);
            }

            protected void onRemoved (ServiceConfig config) {
                heard.add ("removed " + config);
            }
        };
        client.addObserver (listener);
        try {
            client.add (new ServiceConfig (63001, "one", 5));
            client.update (new ServiceConfig (63001, "two", 5));
            client.remove (63001);
            // A non-virtual config prints empty refers.
            String config = "ServiceConfig{id = 63001, name = %s, statisticInterval = 5, referServiceIds = }";
            assertEquals ("created " + config.formatted ("one"), heard.poll (5, TimeUnit.SECONDS));
            assertEquals ("updated " + config.formatted ("two"), heard.poll (5, TimeUnit.SECONDS));
            // The removal event carries the last stored value, "two".
            assertEquals ("removed " + config.formatted ("two"), heard.poll (5, TimeUnit.SECONDS));
        }
        finally {
            // Removed in finally so the listener does not hear later tests.
            client.deleteObserver (listener);
        }
    }
}
