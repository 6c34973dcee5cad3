package cn.com.norverio.performance.client;

import static cn.com.norverio.performance.config.Constants.INSTANCE_NAME;
import static cn.com.norverio.performance.config.Constants.KEY_PORT;
import static cn.com.norverio.performance.config.Constants.MODULE_NAME;

import alcatel.tess.hometop.gateways.utils.Charset;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.nextenso.dbase.api.FastCache;
import com.nextenso.mgmt.bos.AppState;
import com.nextenso.mgmt.bos.PropValue;
import com.nextenso.mgmt.manager.ManagerException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The instance of this class monitor the address of active performance server.
 */
class PerformanceManager extends PerformanceServerMonitor {
    /**
     * The thread listening for server availability change.
     */
    private volatile ManagerThread manager = new ManagerThread();

    /**
     * The active performance server if it can be found.
     */
    private AppState serverInfo ;
    
    /**
     * read the properties of performance server
     */
    private Map propertyValues = new TreeMap();    
    
    /**
     * Set to true only by the listener thread at the start of each listen pass, and cleared on
     * failure or by fini. While it is false, every property lookup throws.
     */
    private boolean isActive = false;

    /**
     * Start the manager thread.
     */
    public void init() throws ManagerException, IOException {
       // Only starts the thread, so isActive is still false when init returns. A getPort call made
       // before the thread runs fails with ManagerException. Daemon, so the monitor does not keep
       // the JVM alive.
       manager.setDaemon(true);
       manager.start();
    }

    /**
     * Release the monitor state and drop all observers.
     */
    public void fini () {
        // Does nothing unless a listen pass is active. The listener thread ends once manager no
        // longer names it, and closing its handle ends a waiting getEvent. Observers are removed
        // so that no further change events reach them.
        if (isActive) {
            manager.dbase.disconnect();
            manager = null;
            isActive = false;
            serverInfo = null;
            super.deleteObservers();
            super.clearChanged();
        }
    }  

    /**
     * Retrieve the listening port of performance server.
     */
    int getPort (String instanceName) throws ManagerException {
        PropValue propValue = getPrivatePropertyValue (MODULE_NAME, instanceName, KEY_PORT);
        String portString = (String)propValue.getValue();

        // Falls back to the descriptor's default when no value is set. A non-numeric string makes
        // parseInt throw NumberFormatException.
        if (null == portString) {
            portString = (String)propValue.getPropDesc().getDefaultValue();
        }

        return Integer.parseInt(portString);
    }

    /**
     * retrieve the host name of performance server.
     */
    String getHost(FastCache dbase) throws Exception {
        String       key = null;
        FastCache.Entry  ref = null;
        Vector       tmpVect;

        // A zero result from listSetup ends the lookup with a null host.
        if (dbase.listSetup (16, null, true) == 0) 
            return null;

        tmpVect = dbase.listEntries(0);
        for (int i = 0; i < tmpVect.size(); i++) {
            ref = (FastCache.Entry) tmpVect.elementAt(i);
            key = Charset.makeString(ref.getKey(), 0, ref.getKey().length);

            // The test is index > 0, not >= 0, so a key that begins with MODULE_NAME is skipped.
            // The host is the text before the separator ahead of the module name:
            // "hostA/Performance Server" gives index 6 and substring(0, 5) = "hostA".
            int index = key.indexOf (MODULE_NAME);
            if (index > 0) {
                return key.substring (0, index-1);
            }
        }

        return null;
    }

    public static void main (String[] args) {
        try {
            PerformanceManager mgr = new PerformanceManager ();
            mgr.addObserver (new Observer() {
                    public void update (Observable o, Object arg) {
                        // observers receive { address, name }
                        Object[] change = (Object[])arg;
                        SocketAddress server = (SocketAddress)change[0];
                        System.out.println (server);
                    }
                });

            mgr.init();
            mgr.manager.join();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parameters are trimmed and must be non-blank. Only the cached map is read here; FastCache is
     * not queried.
     */
    public synchronized PropValue getPrivatePropertyValue (String moduleName, String instanceName, String propertyName) throws ManagerException {
        moduleName   = checkParameter (moduleName);
        instanceName = checkParameter (instanceName);	
        propertyName = checkParameter (propertyName);
        return getPropertyValue (moduleName, instanceName, propertyName);
    }    
    
    /**
     * A null or blank parameter throws ManagerException; otherwise the trimmed text is returned.
     */
    private String checkParameter(String param) throws ManagerException {
        if( param == null ) 
            throw new ManagerException(0);
		String newParam = param.trim ();
        if( newParam.equals("") ) 
            throw new ManagerException (0);
        return newParam;
    }
    
    private PropValue getPropertyValue ( String moduleName, String instanceName, String propertyName) throws ManagerException {        
        if (isActive) {
            StringBuffer str = new StringBuffer();
            // Never null here, because checkParameter rejects null first. The key is
            // "module/instance/property", for example "Performance Server/Performance
            // Server/performance.serverListeningPort".
            if (instanceName == null) {
                str.append('/');
                str.append(moduleName);
            }
            else {
                str.append(moduleName);
                str.append('/');
                str.append(instanceName);
            }
            str.append('/');
            str.append(propertyName);
            PropValue value = (PropValue) propertyValues.get(str.toString());            
            if (value != null) {
                return value;
            } else  {
                // A missing key and an inactive listener are reported with different
                // ManagerException codes.
                throw new ManagerException (1);
            }
        } else {
            throw new ManagerException (34);
        } 
    }

    /**
     * The thread listen the change of availability of performance server.
     */
    class ManagerThread extends Thread {
        private FastCache dbase = null;

        /**
         * Monitor the change of availability of performance server.
         */
        public void run () {
            try {
                // Without a database handle the whole process exits.
                dbase = new FastCache();
            } catch (Exception e) {
            	Traces.def.logDebug("Fatal: unable to get database handle");
                System.exit(1);
            }

            while (manager == this) {
                try {
                    // The cache is cleared before subscribing again, so after a reconnect it holds
                    // only what the new pass delivers.
                    isActive = true;
                    synchronized (PerformanceManager.this) {
                        propertyValues.clear();
                    }
                    // Table 4 events feed propertyValues and table 10 events feed serverInfo.
                    dbase.setListenCriteria(4, 103, (INSTANCE_NAME + "/").getBytes());
                    // getHost reads through the same handle before the listener is activated. Until
                    // a server has registered its host, it is read again every 2000 ms.
                    String host;
                    while (null == (host = getHost(dbase)) && manager == this)
                        sleep (2000);
                    dbase.setListenCriteria(10, 103, ("/"+host+"/"+INSTANCE_NAME).getBytes());
                    dbase.activateListener();

                    while (manager == this) {
                        FastCache.Entry rec = dbase.getEvent();
                        // Callers read propertyValues under the same lock.
                        synchronized (PerformanceManager.this) {
                            switch (rec.getTableId ()) {
                                case 4:
                                    String propId = new String(rec.getKey());
                                    // This marker key is neither stored nor removed.
                                    if (propId.equals("//DONE")) {
                                        // end of the initial property dump
                                    } else {
                                        // Event 4 deletes the property; any other event stores or
                                        // replaces it.
                                        if (rec.getEvent () == 4) {
                                            propertyValues.remove(propId);                                                
                                        } else {
                                            PropValue propValue = new PropValue(rec.getKey(), rec.getValue());
                                            propertyValues.put(propId, propValue);
                                        }
                                    }
                                    break;
                                case 10 :
                                    AppState appState = new AppState(rec.getKey(), rec.getValue() );                                        
                                    // setActiveServer(null) notifies observers only if a server
                                    // was set before.
                                    if (rec.getEvent () == 4) {
                                        serverInfo = null;
                                        setActiveServer (null, null);
                                    }
                                    else {
                                        serverInfo = appState;
                                        // getPort needs the port property to have arrived on table
                                        // 4 already. Otherwise it throws, and the outer catch
                                        // disconnects and restarts the pass.
                                        Traces.def.logDebug("ManagerThread ---serverInfo.getHost()="+serverInfo.getHost()+"-serverInfo.getPort()="+getPort(serverInfo.getInstance())+"-serverInfo.getInstance()="+serverInfo.getInstance());
                                        setActiveServer(new InetSocketAddress(serverInfo.getHost(), getPort(serverInfo.getInstance())), serverInfo.getInstance());
                                    }
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                	// Any failure, including one from getEvent or getPort, ends the pass. The
                	// active server address is left unchanged.
                    if (manager != this)
                        break;
                	e.printStackTrace();

                    dbase.disconnect();
                    
                    if (isActive)
                        isActive = false;
                    
                    try {
                        // Waits 2000 ms before the loop subscribes again.
                        sleep (2000);
                    }
                    catch (Exception ex) { ; }
                }
            }
            dbase.disconnect();
        }
    }    
}
