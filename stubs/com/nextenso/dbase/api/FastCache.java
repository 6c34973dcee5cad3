/*
 * Stand-in for the FastCache client of the shared dbase store, which cannot be had here. It talks
 * to the dbase stand-in (standin.DbaseServer) over loopback sockets: one connection for calls and,
 * once a listener is activated, one for its events. Host and port come from the system properties
 * dbase.host and dbase.port (default localhost:17230).
 */
package com.nextenso.dbase.api;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FastCache {
    public static final int DEFAULT_PORT = 17230;

    /**
     * An entry of a table, or an event about one: 1 created, 2 updated, 4 removed (with the removed
     * value), 32 present when the listener started, 64 end of that initial load.
     */
    public static class Entry implements Serializable {
        private final int tableId;

        private final int event;

        private final byte[] key;

        private final byte[] value;

        public Entry (int tableId, int event, byte[] key, byte[] value) {
            this.tableId = tableId;
            this.event = event;
            this.key = key;
            this.value = value;
        }

        public int getTableId () {
            return tableId;
        }

        public int getEvent () {
            return event;
        }

        public byte[] getKey () {
            return key;
        }

        public byte[] getValue () {
            return value;
        }
    }

    private Link calls;

    private volatile Link events;

    /**
     * Table id to { table, event mask, key prefix }, in the order first set.
     */
    private final Map<Integer, Object[]> criteria = new LinkedHashMap<> ();

    private List<Entry> listed = new ArrayList<> ();

    public FastCache () throws FastCacheException {
        calls = new Link ();
    }

    public void putFcSerializable (int table, byte[] key, FastCacheSerializable value, String ttl)
        throws FastCacheException, IOException {
        call ("put", table, key, value.toBytes (), ttl);
    }

    /**
     * Fills value from the stored bytes; false when the key is absent.
     */
    public boolean getFcSerializable (int table, byte[] key, FastCacheSerializable value) throws FastCacheException {
        byte[] bytes = (byte[]) call ("get", table, key);
        if (null == bytes)
            return false;
        try {
            value.fromBytes (bytes);
        }
        catch (IOException e) {
            throw new FastCacheException ("Unreadable value in table " + table, e);
        }
        return true;
    }

    /**
     * Stores value under a key of keyLength bytes that the table does not use yet, and returns it.
     * The last argument is not used by this stand-in.
     */
    public byte[] getKey (int table, String ttl, int keyLength, byte[] value, Object unused) throws FastCacheException {
        return (byte[]) call ("getKey", table, ttl, keyLength, value);
    }

    /**
     * Stores value under key, replacing any earlier one. The last argument is not used by this
     * stand-in.
     */
    public void update (int table, byte[] key, byte[] value, String ttl, boolean unused) throws FastCacheException {
        call ("put", table, key, value, ttl);
    }

    public void remove (int table, byte[] key) throws FastCacheException {
        call ("remove", table, key);
    }

    public void flush (int table) throws FastCacheException {
        call ("flush", table);
    }

    public boolean check (int table, byte[] key) throws FastCacheException {
        return null != call ("get", table, key);
    }

    /**
     * Takes the entries whose key starts with keyPrefix (null: all) for listEntries, and returns
     * how many they are. The last argument is not used by this stand-in.
     */
    @SuppressWarnings ("unchecked")
    public synchronized int listSetup (int table, byte[] keyPrefix, boolean unused) throws FastCacheException {
        listed = (List<Entry>) call ("list", table, keyPrefix);
        return listed.size ();
    }

    /**
     * Hands out the next count entries taken by listSetup (0: all that are left).
     */
    public synchronized Vector listEntries (int count) {
        int n = 0 == count ? listed.size () : Math.min (count, listed.size ());
        Vector entries = new Vector (listed.subList (0, n));
        listed = new ArrayList<> (listed.subList (n, listed.size ()));
        return entries;
    }

    /**
     * Replaces any earlier criterion for the same table; a null prefix matches every key.
     */
    public synchronized void setListenCriteria (int table, int eventMask, byte[] keyPrefix) {
        criteria.put (table, new Object[] { table, eventMask, keyPrefix });
    }

    public synchronized void activateListener () throws FastCacheException {
        if (null != events)
            events.close ();
        events = new Link ();
        events.send (new Object[] { "listen", new ArrayList<> (criteria.values ()) });
    }

    /**
     * Blocks for the next event; other threads may go on calling meanwhile.
     */
    public Entry getEvent () throws FastCacheException {
        Link link = events;
        if (null == link)
            throw new FastCacheException ("No listener is active", null);
        return (Entry) link.receive ();
    }

    /**
     * Drops the connections and the criteria; the next call connects again.
     */
    public synchronized void disconnect () {
        if (null != calls)
            calls.close ();
        if (null != events)
            events.close ();
        calls = null;
        events = null;
        criteria.clear ();
    }

    private synchronized Object call (Object... request) throws FastCacheException {
        if (null == calls)
            calls = new Link ();
        calls.send (request);
        return calls.receive ();
    }

    private static class Link {
        private final Socket socket;

        private final ObjectOutputStream out;

        private final ObjectInputStream in;

        Link () throws FastCacheException {
            String host = System.getProperty ("dbase.host", "localhost");
            int port = Integer.getInteger ("dbase.port", DEFAULT_PORT);
            try {
                socket = new Socket (host, port);
                socket.setTcpNoDelay (true);
                out = new ObjectOutputStream (new BufferedOutputStream (socket.getOutputStream ()));
                out.flush ();
                in = new ObjectInputStream (socket.getInputStream ());
            }
            catch (IOException e) {
                throw new FastCacheException ("No dbase answers at " + host + ":" + port, e);
            }
        }

        void send (Object[] request) throws FastCacheException {
            try {
                out.writeObject (request);
                out.reset ();
                out.flush ();
            }
            catch (IOException e) {
                throw new FastCacheException ("Lost the dbase", e);
            }
        }

        Object receive () throws FastCacheException {
            Object answer;
            try {
                answer = in.readObject ();
            }
            catch (IOException | ClassNotFoundException e) {
                throw new FastCacheException ("Lost the dbase", e);
            }
            if (answer instanceof FastCacheException)
                throw (FastCacheException) answer;
            return answer;
        }

        void close () {
            try {
                socket.close ();
            }
            catch (IOException ignore) {
            }
        }
    }
}
