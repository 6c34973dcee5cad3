/*
 * Checks client-side rules that need little or no live traffic: how a ServiceStub times its
 * reports and enquiries, which changes a PerformanceServerMonitor announces, how
 * PerformanceManager fails or succeeds on property lookups, and how it reads a host out of a dbase
 * key. The last two tests call StandIns.start, which runs a dbase and a Performance Server once
 * per test run. They write entries into tables 4 and 16 through FastCache before the manager reads
 * them.
 */
package cn.com.norverio.performance.client;

import static cn.com.norverio.performance.config.Constants.INSTANCE_NAME;
import static cn.com.norverio.performance.config.Constants.KEY_PORT;
import static cn.com.norverio.performance.config.Constants.MODULE_NAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.StandIns.waitUntil;

import com.nextenso.dbase.api.FastCache;
import com.nextenso.mgmt.manager.ManagerException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandIns;

class ClientRulesTest {
    @Test
    void serviceStubReportAndEnquiryTiming () {
        // Report interval 60 s and enquiry interval 10 s. The asserts show that the next time is
        // the next multiple of the interval after the send time, not the send time plus the
        // interval.
        ServiceStub stub = new ServiceStub (1, 60, 10);
        // A fresh stub is ready to report at time 5, before any report has been sent.
        assertTrue (stub.isReportReady (5, false));
        stub.requestArrived ();
        // Sending a report clears the counted increment. 125000 is rounded up to the next multiple
        // of 60000, which is 180000 rather than 185000.
        stub.handleSentReport (125000);
        assertEquals (0, stub.getIncrement ());
        assertEquals (180000, stub.getNextReportTime ());
        assertFalse (stub.isReportReady (179999, false));
        // With the second argument true, the report counts as ready before its time: 179999 passes
        // with true and fails with false.
        assertTrue (stub.isReportReady (179999, true));
        assertTrue (stub.isReportReady (180000, false));

        assertTrue (stub.isEnquiryReady (0));
        // Same rounding for enquiries: the next multiple of 10000 after 125000 is 130000.
        stub.handleSentEnquire (125000);
        assertEquals (130000, stub.getNextEnquiryTime ());
        assertFalse (stub.isEnquiryReady (129999));
    }

    @Test
    void monitorAnnouncesOnlyChangesOfAddress () {
        List<String> events = new ArrayList<> ();
        // init and fini do nothing here, so the test drives setActiveServer by hand with no
        // network.
        PerformanceServerMonitor monitor = new PerformanceServerMonitor () {
            public void init () {
            }

            public void fini () {
            }
        };
        // Each event is an Object[] of address and name, recorded as text for the final
        // comparison.
        monitor.addObserver ((o, change) -> events.add (Arrays.toString ((Object[]) change)));
        // Setting null while no server is known raises no event.
        monitor.setActiveServer (null, "none");
        monitor.setActiveServer (new InetSocketAddress ("localhost", 1), "one");
        // Same address under another name raises no event and keeps the name "one".
        monitor.setActiveServer (new InetSocketAddress ("localhost", 1), "two");
        assertEquals ("one", monitor.getServerName ());
        monitor.setActiveServer (null, null);
        assertFalse (monitor.hasActiveServer ());
        // Only two events reach the list: the one address change and the drop back to null.
        assertEquals (List.of ("[localhost/127.0.0.1:1, one]", "[null, null]"), events);
    }

    @Test
    void propertyLookupErrorsAndDefault () throws Exception {
        StandIns.start ();
        PerformanceManager manager = new PerformanceManager ();
        // Before init, a port lookup fails. A blank instance name and a null module each fail with
        // code 0.
        assertEquals ("Manager error 34", assertThrows (ManagerException.class, () -> manager.getPort (INSTANCE_NAME)).getMessage ());
        assertEquals ("Manager error 0", assertThrows (ManagerException.class,
            () -> manager.getPrivatePropertyValue (MODULE_NAME, " ", KEY_PORT)).getMessage ());
        assertEquals ("Manager error 0", assertThrows (ManagerException.class,
            () -> manager.getPrivatePropertyValue (null, INSTANCE_NAME, KEY_PORT)).getMessage ());

        // The value holds two UTF strings one after the other, and the port comes from the second.
        ByteArrayOutputStream unset = new ByteArrayOutputStream ();
        new DataOutputStream (unset).writeUTF ("");
        new DataOutputStream (unset).writeUTF ("4321");
        new FastCache ().update (4, (MODULE_NAME + "/Unset/" + KEY_PORT).getBytes (), unset.toByteArray (), null, true);
        manager.init ();
        // The entry may not be loaded when init returns, so the lookup is retried and a
        // ManagerException counts as not yet. The instance name is given with spaces around it and
        // still matches.
        waitUntil (() -> {
            try {
                return 4321 == manager.getPort (" Unset ");
            }
            catch (ManagerException e) {
                return false;
            }
        });
        // An instance with no stored entry fails with code 1.
        assertEquals ("Manager error 1", assertThrows (ManagerException.class,
            () -> manager.getPrivatePropertyValue (MODULE_NAME, "Nobody", KEY_PORT)).getMessage ());
    }

    @Test
    void hostIsTheTextBeforeTheModuleName () throws Exception {
        StandIns.start ();
        FastCache dbase = new FastCache ();
        // One key starts with the module name and one ends with it. getHost returns the text
        // before "/" + module name, so only the second key yields a host.
        byte[] first = (MODULE_NAME + "/first").getBytes ();
        byte[] hostA = ("hostA/" + MODULE_NAME).getBytes ();
        dbase.update (16, first, new byte[0], null, true);
        dbase.update (16, hostA, new byte[0], null, true);
        try {
            assertEquals ("hostA", new PerformanceManager ().getHost (dbase));
        }
        finally {
            dbase.remove (16, first);
            dbase.remove (16, hostA);
        }
    }
}
