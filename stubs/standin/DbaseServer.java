/*
 * Stand-in for the dbase server behind FastCache, which cannot be had here. It holds numbered
 * tables of key bytes to value bytes in this process's memory, removes entries whose ttl has
 * passed, and serves com.nextenso.dbase.api.FastCache over loopback, change events included.
 * Port: the first argument, else the system property dbase.port, else 17230.
 */
package standin;

import com.nextenso.dbase.api.FastCache;
import com.nextenso.dbase.api.FastCacheException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class DbaseServer implements Runnable {
    private static class Stored {
        final byte[] value;

        /**
         * When the entry expires, in ms; 0 for never.
         */
        final long expires;

        Stored (byte[] value, String ttl) {
            this.value = value;
            this.expires = null == ttl ? 0 : System.currentTimeMillis () + Long.parseLong (ttl.trim ()) * 1000;
        }
    }

    /**
     * An activated FastCache listener and its criteria, each { table, event mask, key prefix }.
     */
    private static class Listener {
        final ObjectOutputStream out;

        final List<Object[]> criteria;

        Listener (ObjectOutputStream out, List<Object[]> criteria) {
            this.out = out;
            this.criteria = criteria;
        }

        /**
         * Sends the event if a criterion takes it; false when the listener is gone.
         */
        boolean offer (int table, int event, byte[] key, byte[] value) {
            for (Object[] c : criteria) {
                byte[] prefix = (byte[]) c[2];
                if ((Integer) c[0] == table && 0 != ((Integer) c[1] & event)
                    && (null == prefix || text (key).startsWith (text (prefix))))
                    return send (new FastCache.Entry (table, event, key, value));
            }
            return true;
        }

        boolean send (FastCache.Entry entry) {
            try {
                out.writeObject (entry);
                out.reset ();
                out.flush ();
                return true;
            }
            catch (IOException e) {
                return false;
            }
        }
    }

    private final ServerSocket server;

    /**
     * Table id to its entries, keyed by the key bytes read as ISO-8859-1, which keeps them apart.
     */
    private final Map<Integer, TreeMap<String, Stored>> tables = new HashMap<> ();

    private final List<Listener> listeners = new ArrayList<> ();

    public DbaseServer (int port) throws IOException {
        server = new ServerSocket (port, 50, InetAddress.getLoopbackAddress ());
        new Timer ("dbase ttl", true).schedule (new TimerTask () {
            public void run () {
                expire ();
            }
        }, 100, 100);
    }

    public static void main (String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt (args[0]) : Integer.getInteger ("dbase.port", FastCache.DEFAULT_PORT);
        DbaseServer dbase = new DbaseServer (port);
        System.out.println ("dbase stand-in listening on " + dbase.server.getLocalSocketAddress ());
        dbase.run ();
    }

    /**
     * Accepts FastCache connections until the server socket is closed.
     */
    public void run () {
        while (true) {
            try {
                final Socket socket = server.accept ();
                Thread connection = new Thread (new Runnable () {
                    public void run () {
                        serve (socket);
                    }
                }, "dbase connection");
                connection.setDaemon (true);
                connection.start ();
            }
            catch (IOException e) {
                return;
            }
        }
    }

    private void serve (Socket socket) {
        Listener listener = null;
        try (Socket s = socket) {
            s.setTcpNoDelay (true);
            ObjectOutputStream out = new ObjectOutputStream (new BufferedOutputStream (s.getOutputStream ()));
            out.flush ();
            ObjectInputStream in = new ObjectInputStream (s.getInputStream ());
            while (true) {
                Object[] request = (Object[]) in.readObject ();
                if ("listen".equals (request[0])) {
                    listener = listen (out, (List<Object[]>) request[1]);
                    continue;
                }
                Object answer;
                try {
                    answer = handle (request);
                }
                catch (RuntimeException e) {
                    answer = new FastCacheException ("Failed " + request[0] + ": " + e, null);
                }
                out.writeObject (answer);
                out.reset ();
                out.flush ();
            }
        }
        catch (IOException | ClassNotFoundException e) {
            synchronized (this) {
                listeners.remove (listener);
            }
        }
    }

    /**
     * Sends every matching entry as event 32, table by table in the order of the criteria, then
     * one event 64, and from then on each change.
     */
    private synchronized Listener listen (ObjectOutputStream out, List<Object[]> criteria) {
        Listener listener = new Listener (out, criteria);
        for (Object[] c : criteria) {
            int table = (Integer) c[0];
            for (Map.Entry<String, Stored> e : table (table).entrySet ())
                listener.offer (table, 32, bytes (e.getKey ()), e.getValue ().value);
        }
        if (!criteria.isEmpty () && 0 != ((Integer) criteria.get (0)[1] & 64))
            listener.send (new FastCache.Entry ((Integer) criteria.get (0)[0], 64, bytes ("//DONE"), null));
        listeners.add (listener);
        return listener;
    }

    private synchronized Object handle (Object[] request) {
        String op = (String) request[0];
        int table = (Integer) request[1];
        TreeMap<String, Stored> entries = table (table);
        switch (op) {
        case "put":
            put (table, (byte[]) request[2], (byte[]) request[3], (String) request[4]);
            return null;

        case "getKey": {
            int length = (Integer) request[3];
            byte[] key = new byte[length];
            long n = 0;
            do {
                n++;
                for (int i = 0; i < length; i++)
                    key[length - 1 - i] = (byte) (i < 8 ? n >>> (8 * i) : 0);
            } while (entries.containsKey (text (key)));
            put (table, key, (byte[]) request[4], (String) request[2]);
            return key;
        }

        case "get": {
            Stored stored = entries.get (text ((byte[]) request[2]));
            return null == stored ? null : stored.value;
        }

        case "remove":
            remove (table, text ((byte[]) request[2]));
            return null;

        case "flush":
            for (String key : new ArrayList<> (entries.keySet ()))
                remove (table, key);
            return null;

        case "list": {
            String prefix = null == request[2] ? "" : text ((byte[]) request[2]);
            ArrayList<FastCache.Entry> list = new ArrayList<> ();
            for (Map.Entry<String, Stored> e : entries.entrySet ()) {
                if (e.getKey ().startsWith (prefix))
                    list.add (new FastCache.Entry (table, 0, bytes (e.getKey ()), e.getValue ().value));
            }
            return list;
        }

        default:
            throw new IllegalArgumentException ("unknown call");
        }
    }

    private void put (int table, byte[] key, byte[] value, String ttl) {
        Stored old = table (table).put (text (key), new Stored (value, ttl));
        changed (table, null == old ? 1 : 2, key, value);
    }

    private void remove (int table, String key) {
        Stored old = table (table).remove (key);
        if (null != old)
            changed (table, 4, bytes (key), old.value);
    }

    private synchronized void expire () {
        long now = System.currentTimeMillis ();
        for (Map.Entry<Integer, TreeMap<String, Stored>> t : tables.entrySet ()) {
            for (String key : new ArrayList<> (t.getValue ().keySet ())) {
                long expires = t.getValue ().get (key).expires;
                if (0 != expires && expires <= now)
                    remove (t.getKey (), key);
            }
        }
    }

    private void changed (int table, int event, byte[] key, byte[] value) {
        for (Iterator<Listener> i = listeners.iterator (); i.hasNext ();) {
            if (!i.next ().offer (table, event, key, value))
                i.remove ();
        }
    }

    private TreeMap<String, Stored> table (int table) {
        return tables.computeIfAbsent (table, t -> new TreeMap<> ());
    }

    private static String text (byte[] key) {
        return new String (key, StandardCharsets.ISO_8859_1);
    }

    private static byte[] bytes (String key) {
        return key.getBytes (StandardCharsets.ISO_8859_1);
    }
}
