/*
 * Checks CommandLine's printing of services with their performance, both as an 80-column table and
 * as comma-separated raw lines. capture swaps System.out for an in-memory stream around one
 * action, so the output can be compared as a string. Two tests count requests on the process-wide
 * PerformanceClient and ServiceConfigClient singletons against the server that StandIns starts.
 * They wait until the server reports the expected performance before printing.
 */
package cn.com.norverio.performance.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.StandIns.waitUntil;

import cn.com.norverio.performance.config.ServiceConfig;
import cn.com.norverio.performance.config.ServiceConfigClient;
import cn.com.norverio.performance.pdu.EnquiryResp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import standin.StandIns;

class CommandLineTest {
    /**
     * Border printed above and below the header and after the last row.
     */
    private static final String LINE =
        "|==============================================================================|";

    private static String capture (Executable action) throws Throwable {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        // Autoflush makes each println reach the buffer. The finally block puts the real stream
        // back even when the action throws, so later output is not lost.
        System.setOut (new PrintStream (out, true));
        try {
            action.execute ();
        }
        finally {
            System.setOut (original);
        }
        return out.toString ();
    }

    @Test
    void listsTheServicesWithTheirPerformance () throws Throwable {
        StandIns.start ();
        CommandLine command = new CommandLine ();
        PerformanceClient client = PerformanceClient.instance ();
        // Checked right after CommandLine is built, with no wait.
        assertTrue (client.hasActiveServer () && ServiceConfigClient.instance ().isInitialized ());
        ServiceConfigClient.instance ().add (new ServiceConfig (66001, "listed", 2));
        // 66002 is virtual, referring to 66001.
        ServiceConfigClient.instance ().add (new ServiceConfig (66002, "virtual", 2, "66001"));
        // Reports every second, but the periodic enquiry waits 3600 s. The values shown therefore
        // come from blocking enquiries.
        client.registerService (66001, 1, 3600);
        for (int i = 0; i < 10; i++)
            client.requestArrived (66001);
        // 10 requests over the 2 s statistic interval give 5 per second. The virtual service sums
        // what it refers to, so it also shows 5 once the interval has ended.
        waitUntil (() -> 5.0f == client.enquire (66002));

        // LastUpdate is expected as hh:mm:ss with milliseconds always .000.
        String time = "\\d\\d:\\d\\d:\\d\\d\\.000";
        // true selects the table. \Q and \E quote the literal parts so the pipes are not read as
        // regex alternation.
        String table = capture (() -> command.enquire (new String[] { "66001", "66002" }, true));
        assertTrue (table.matches ("The Performance Server Performance Server at localhost/127.0.0.1:" + StandIns.serverPort + " :\n"
            + "\\Q" + LINE + "\n| IDS | Performance | LastUpdate |        Name        | Interval |   Refers    |\n" + LINE + "\n"
            + "|66001|      5      |\\E" + time + "\\Q|       listed       |    2     |             |\n"
            + "|66002|      5      |\\E" + time + "\\Q|      virtual       |    2     |    66001    |\n" + LINE + "\n\\E"), table);
        // With an empty id list, 66002 still appears, although it was not asked for.
        String raw = capture (() -> command.enquire (new String[0], false));
        assertTrue (raw.matches ("(?s).*\n66002, 5, \\d\\d:\\d\\d:\\d\\d\\.000, virtual, 2, 66001\n.*"), raw);
    }

    @Test
    void tableAndRawLineLayout () {
        // The first flag marks a header and the second selects the table form. The id is
        // right-aligned in 5 columns and the other cells are centred. The whole row is 80
        // characters.
        String row = CommandLine.line (false, true, "7", "12.5", "", "n", "60", "1, 2");
        assertEquals ("|    7|    12.5     |            |         n          |    60    |    1, 2     |", row);
        assertEquals (80, row.length ());
        // In a header the id cell is centred too.
        assertEquals ("| IDS |", CommandLine.line (true, true, "IDS", "", "", "", "", "").substring (0, 7));
        // A value wider than its cell is not cut, so the row grows.
        assertTrue (CommandLine.line (false, true, "123456", "", "", "", "", "").startsWith ("|123456|"));
        // The raw form joins the cells with ", " and keeps empty ones.
        assertEquals ("7, 12.5, , n, 60, 1, 2", CommandLine.line (false, false, "7", "12.5", "", "n", "60", "1, 2"));
    }

    @Test
    void missingPerformanceShowsNaNAndZeroTimeAnEmptyCell () throws Throwable {
        // Entries are matched to services by position. An entry with NaN, a null entry, and a null
        // array all print NaN. A last-update time of 0 prints an empty cell.
        ArrayList services = new ArrayList (List.of (new ServiceConfig (1, "a", 1), new ServiceConfig (2, "b", 1),
            new ServiceConfig (3, "c", 1)));
        EnquiryResp resp = new EnquiryResp ();
        resp.add (1, 0, Float.NaN);
        resp.add (2, 0, 1.5f);
        EnquiryResp.Entry[] entries = { resp.getEntry (0), resp.getEntry (1), null };
        assertEquals ("1, NaN, , a, 1, \n2, 1.5, , b, 1, \n3, NaN, , c, 1, \n",
            capture (() -> CommandLine.printServices (services, entries, false)));
        assertEquals ("1, NaN, , a, 1, \n2, NaN, , b, 1, \n3, NaN, , c, 1, \n",
            capture (() -> CommandLine.printServices (services, null, false)));
    }

    @Test
    void enquiriesGoInBatchesOfAThousand () throws Throwable {
        StandIns.start ();
        CommandLine command = new CommandLine ();
        PerformanceClient client = PerformanceClient.instance ();
        ArrayList services = new ArrayList ();
        // Only indexes 0, 999, 1000 and 2499 are stored and counted, so each batch edge has a
        // known value. The k-th gets 2(k+1) requests over 2 s, a performance of k+1.
        for (int i = 0; i < 2500; i++)
            services.add (new ServiceConfig (67000 + i, "s" + i, 2));
        List<Integer> counted = List.of (0, 999, 1000, 2499);
        for (int k = 0; k < counted.size (); k++) {
            ServiceConfig service = (ServiceConfig) services.get (counted.get (k));
            ServiceConfigClient.instance ().add (service);
            client.registerService (service.getId (), 1, 3600);
            for (int n = 0; n < 2 * (k + 1); n++)
                client.requestArrived (service.getId ());
        }
        // The last counted service gets 8 requests, so 4.0 means every count has reached the
        // server.
        waitUntil (() -> 4.0f == client.enquire (67000 + 2499));

        String[] rows = capture (() -> command.enquire (services, false)).split ("\n");
        // One leading line plus one line per service, so rows[i + 1] is service i.
        assertEquals (2501, rows.length);
        for (int i = 0; i < 2500; i++) {
            // Services never stored print NaN. Counted ones print their position in counted plus
            // one.
            String performance = counted.contains (i) ? String.valueOf (counted.indexOf (i) + 1) : "NaN";
            assertTrue (rows[i + 1].startsWith ((67000 + i) + ", " + performance + ", "), rows[i + 1]);
        }
    }
}
