/*
 * Stand-in for the Performance Server, which is not part of this project and cannot be had here.
 * It registers itself in FastCache as PerformanceManager expects (tables 16, 4 and 10), takes
 * ReportPdus over UDP and answers EnquiryReqs with each service's rate over its last completed
 * statistic interval. Arguments: [host [port]], else the system properties performance.host and
 * performance.port, else localhost and 17231. On exit it removes its table 10 entry.
 */
package standin;

import static cn.com.norverio.performance.config.Constants.INSTANCE_NAME;
import static cn.com.norverio.performance.config.Constants.KEY_PORT;
import static cn.com.norverio.performance.config.Constants.MODULE_NAME;

import cn.com.norverio.performance.config.ServiceConfig;
import cn.com.norverio.performance.config.ServiceConfigClient;
import cn.com.norverio.performance.pdu.EnquiryReq;
import cn.com.norverio.performance.pdu.EnquiryResp;
import cn.com.norverio.performance.pdu.Pdu;
import cn.com.norverio.performance.pdu.ReportPdu;

import com.nextenso.dbase.api.FastCache;
import com.nextenso.dbase.api.FastCacheException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class PerformanceServer implements Runnable {
    public static final int DEFAULT_PORT = 17231;

    /**
     * A service's count in its current statistic interval, and its rate over the last completed
     * one with that interval's end.
     */
    private static class Counter {
        long start;

        long count;

        float performance = Float.NaN;

        long end;
    }

    private final FastCache dbase = new FastCache ();

    private final DatagramSocket socket;

    private final byte[] stateKey;

    private final Map<Integer, Counter> counters = new HashMap<> ();

    public PerformanceServer (String host, int port) throws Exception {
        socket = new DatagramSocket (new InetSocketAddress (host, port));
        ServiceConfigClient.instance ().init ();
        ByteArrayOutputStream property = new ByteArrayOutputStream ();
        DataOutputStream out = new DataOutputStream (property);
        out.writeUTF (String.valueOf (socket.getLocalPort ()));
        out.writeUTF (String.valueOf (DEFAULT_PORT));
        stateKey = ("/" + host + "/" + INSTANCE_NAME).getBytes ();
        dbase.update (16, (host + "/" + MODULE_NAME).getBytes (), new byte[0], null, true);
        dbase.update (4, (MODULE_NAME + "/" + INSTANCE_NAME + "/" + KEY_PORT).getBytes (), property.toByteArray (), null, true);
        dbase.update (10, stateKey, new byte[0], null, true);
        new Thread (this, "performance server").start ();
    }

    public static void main (String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : System.getProperty ("performance.host", "localhost");
        int port = args.length > 1 ? Integer.parseInt (args[1]) : Integer.getInteger ("performance.port", DEFAULT_PORT);
        final PerformanceServer server = new PerformanceServer (host, port);
        Runtime.getRuntime ().addShutdownHook (new Thread () {
            public void run () {
                server.stop ();
            }
        });
        System.out.println ("Performance Server stand-in at " + host + ":" + server.socket.getLocalPort ());
    }

    /**
     * Withdraws the server from FastCache and closes its socket.
     */
    public void stop () {
        try {
            dbase.remove (10, stateKey);
        }
        catch (FastCacheException e) {
            e.printStackTrace ();
        }
        socket.close ();
    }

    public void run () {
        byte[] buffer = new byte[Pdu.MAX_PDU_SIZE];
        while (!socket.isClosed ()) {
            try {
                DatagramPacket packet = new DatagramPacket (buffer, buffer.length);
                socket.receive (packet);
                ByteBuffer in = ByteBuffer.wrap (buffer, 0, packet.getLength ());
                int command = in.getInt ();
                if (Pdu.REPORT_PDU == command) {
                    ReportPdu report = new ReportPdu ();
                    report.decode (in);
                    for (Enumeration e = report.getEntries (); e.hasMoreElements ();) {
                        ReportPdu.Entry entry = (ReportPdu.Entry) e.nextElement ();
                        int id = entry.getServiceId ();
                        counter (id, ServiceConfigClient.instance ().get (id)).count += entry.getIncrement ();
                    }
                }
                else if (Pdu.ENQUIRE_REQ == command) {
                    EnquiryReq req = new EnquiryReq ();
                    req.decode (in);
                    EnquiryResp resp = new EnquiryResp ();
                    for (int i = 0; i < req.size (); i++) {
                        Counter rate = rate (req.getEntry (i));
                        resp.add (req.getEntry (i), rate.end, rate.performance);
                    }
                    ByteBuffer out = ByteBuffer.allocate (Pdu.MAX_PDU_SIZE);
                    resp.encode (out);
                    socket.send (new DatagramPacket (out.array (), out.position (), packet.getSocketAddress ()));
                }
            }
            catch (Exception e) {
                if (!socket.isClosed ())
                    e.printStackTrace ();
            }
        }
    }

    /**
     * The service's counter, moved on to the statistic interval the clock is in; intervals are
     * aligned to multiples of their length. A service without configuration gets a counter that
     * is not kept.
     */
    private Counter counter (int id, ServiceConfig config) {
        if (null == config || config.getStatisticIntervalInMs () <= 0)
            return new Counter ();
        long length = config.getStatisticIntervalInMs ();
        long start = System.currentTimeMillis () / length * length;
        Counter counter = counters.computeIfAbsent (id, k -> new Counter ());
        if (counter.start != start) {
            if (0 != counter.start) {
                counter.performance = counter.start + length == start ? counter.count * 1000f / length : 0;
                counter.end = start;
            }
            counter.start = start;
            counter.count = 0;
        }
        return counter;
    }

    /**
     * A virtual service's rate is the sum of those it refers to, with the latest end.
     */
    private Counter rate (int id) throws FastCacheException {
        ServiceConfig config = ServiceConfigClient.instance ().get (id);
        if (null == config || !config.isVirtual ())
            return counter (id, config);
        Counter sum = new Counter ();
        sum.performance = 0;
        for (Enumeration e = config.getReferServiceIds (); e.hasMoreElements ();) {
            Counter refer = rate (((Integer) e.nextElement ()).intValue ());
            sum.performance += refer.performance;
            sum.end = Math.max (sum.end, refer.end);
        }
        return sum;
    }
}
