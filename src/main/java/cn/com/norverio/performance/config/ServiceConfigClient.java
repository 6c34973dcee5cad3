package cn.com.norverio.performance.config;

import alcatel.tess.hometop.gateways.utils.IntHashtable;

import com.nextenso.dbase.api.FastCache;
import com.nextenso.dbase.api.FastCacheException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Observable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The instance of this class store the service configuration in FastCache.
 */
public class ServiceConfigClient extends Observable {
    private static ServiceConfigClient INSTANCE = new ServiceConfigClient ();

    public static ServiceConfigClient instance () { return INSTANCE; }

    private Log log = LogFactory
                    .getLog (ServiceConfigClient.class);

    private boolean isInitialized = false;

    private FastCache dbase;

    private Thread listenThread;

    private IntHashtable serviceCache = new IntHashtable ();

    public synchronized boolean isInitialized () {
        return isInitialized;
    }

    /**
     * Start the service configuration listening thread, which keeps the
     * local cache in sync with FastCache.
     */
    public void init () throws FastCacheException, IOException {
        // Effective only once; later calls return at once because dbase is already set.
        if (null == dbase) {
            dbase = new FastCache ();
            listenThread = new Thread (new Runnable () {
                public void run () {
                    if (log.isInfoEnabled ())
                        log.info ("ServiceConfigClient.listenThread is running.");

                    while (true) {
                        try {
                            // Subscribes again on every pass of the outer loop. There is no pause
                            // after a listen failure.
                            dbase.setListenCriteria (Constants.TABLE_ID, 103, null);
                            dbase.activateListener ();

                            while (true) {
                                FastCache.Entry event = dbase.getEvent ();

                                try {
                                    // event 64 marks the end of the initial load
                                    if (64 == event.getEvent ()) {
                                        synchronized (ServiceConfigClient.this) {
                                            ServiceConfigClient.this.isInitialized = true;
                                        }

                                        if (log.isInfoEnabled ())
                                            log.info ("ServiceConfigClient is initialized.");
                                    }
                                    else {
                                        // The key is the 4-byte form written by Util.int2Bytes.
                                        int id = Util.bytes2Int (event.getKey ());

                                        ServiceConfig config = new ServiceConfig ();
                                        config.fromBytes (event.getValue ());
                                        // The id comes from the key, because the serialized value
                                        // carries none.
                                        config.setId (id);

                                        synchronized (serviceCache) {
                                            // Events 1, 2 and 32 store the config and 4 removes
                                            // it. Any other code leaves the cache as it is, yet
                                            // observers are still notified.
                                            switch (event.getEvent ()) {
                                            case 1:
                                            case 2:
                                            case 32:
                                                serviceCache.put (id, config);
                                                break;

                                            case 4:
                                                serviceCache.remove (id);
                                                break;
                                            }
                                        }

                                        // Observers run on the listener thread and receive {
                                        // event, config }.
                                        setChanged ();
                                        notifyObservers (new Object[] { event, config });
                                    }
                                }
                                catch (Exception ignore) {
                                    // A failed event is logged and skipped; the loop keeps
                                    // reading.
                                    log.warn ("Failed to handle events from FastCache :", ignore);
                                }
                            }
                        }
                        catch (Exception ignore) {
                            log.warn ("Failed to listen events from FastCache : ", ignore);
                        }
                    } 
                }
            });

            // Daemon, so the listener does not keep the JVM alive.
            listenThread.setDaemon (true);
            listenThread.start ();
        }
    }

    /**
     * Stores the configuration in FastCache and Dbase. A new id is allocated
     * if the configuration has none assigned.
     */
    public void add (ServiceConfig config) throws FastCacheException, IOException {
        // init must run first; dbase is null until then. The local cache is updated here at once,
        // before the change event arrives, under the lock that the listener thread takes.
        if (config.isIdAssigned ()) {
            dbase.putFcSerializable (Constants.TABLE_ID, Util.int2Bytes (config.getId ()), config, null);
            synchronized (serviceCache) {
                serviceCache.put (config.getId (), config);
            }
        }
        else {
            add (config, null);
        }
    }

    /**
     * Add a new configuration and store it in FastCache and Dbase, letting
     * FastCache allocate its key. The id of
     * <code>ServiceConfig</code> will be set after this method is returned.
     */
    public void add (ServiceConfig config, String ttl) throws FastCacheException, IOException {
        if (config.isIdAssigned ())
            throw new IllegalStateException ("The id is assigned.");

        // The id is taken from the key FastCache returns for the stored bytes.
        byte[] key = dbase.getKey (Constants.TABLE_ID, ttl, 4, config
                        .toBytes (), null);
        config.setId (Util.bytes2Int (key));

        synchronized (serviceCache) {
            serviceCache.put (config.getId (), config);
        }
    }

    public void addAll (Collection configList) throws FastCacheException, IOException {
        for (Iterator iter = configList.iterator (); iter.hasNext ();) {
            ServiceConfig config = (ServiceConfig)iter.next ();
            add (config);
        }
    }

    /**
     * Updates the data in RAM and Dbase.
     * 
     * @throws FastCacheException
     */
    public void update (ServiceConfig config) throws FastCacheException, IOException {
        if (config.isIdAssigned ()) {
            // The local cache is not touched here; it changes when the update event arrives.
            dbase.update (Constants.TABLE_ID, Util.int2Bytes (config.getId ()), config.toBytes (), null, true);
            return;
        }

        throw new IllegalArgumentException ("The service's id has not been assigned");
    }

    /**
     * Remove configuration with the given id from FastCache.
     * 
     * @param id
     *            that will be removed.
     * @throws FastCacheException
     */
    public void remove (int id) throws FastCacheException {
        // The local cache drops the entry only when the removal event arrives.
        dbase.remove (Constants.TABLE_ID, Util.int2Bytes (id));
    }

    /**
     * Remove all configuration from FastCache.
     * 
     * @throws FastCacheException
     */
    public void removeAll () throws FastCacheException {
        dbase.flush (Constants.TABLE_ID);
    }

    /**
     * Whether the configuration with id is in FastCache.
     * 
     * @param id
     *            that be checked.
     * @return true if the configuration with the given id is in FastCache.
     * @throws FastCacheException
     */
    public boolean check (int id) throws FastCacheException {
        return dbase.check (Constants.TABLE_ID, Util.int2Bytes (id));
    }

    public ServiceConfig get (int id) throws FastCacheException {
        ServiceConfig config = new ServiceConfig ();

        // Reads FastCache directly rather than the local cache; returns null when the id is
        // absent.
        if (!dbase.getFcSerializable (Constants.TABLE_ID, Util.int2Bytes (id), config))
            return null;

        config.setId (id);
        return config;
    }

    /**
     * get all configuration from FastCache.
     */
    public ArrayList getAll () throws FastCacheException, IOException {
        // Returns a copy, so later cache changes do not affect the list.
        ArrayList configs = new ArrayList ();

        synchronized (serviceCache) {
            for (Enumeration e = serviceCache.elements (); e.hasMoreElements ();)
                configs.add (e.nextElement ());
        }

        return configs;
    }

    /**
     * Finds a new performance id.
     * 
     * @return new id else -1.
     */
    public int findNewPerformanceId (int startID, int idRange) {
        int perfId = -1;

        synchronized (serviceCache) {
            // Tries startID+1 up to startID+idRange-1; startID itself is never returned. With
            // startID 60000 and idRange 3, it tries 60001 and 60002, and returns -1 if both are
            // taken.
            for (int iCount = 1; iCount < idRange && perfId < 0; iCount++) {
                perfId = startID + iCount;

                if (null != serviceCache.get (perfId)) {
                    perfId = -1;
                }
            }
        }

        return perfId;
    }
}
