package cn.com.norverio.performance.client;

import java.net.SocketAddress;
import java.util.Observable;

/**
 * Monitors the address of the active performance server.
 * If there is no active performance server, the
 * <code>hasActiveServer()</code>will return false
 */
public abstract class PerformanceServerMonitor extends Observable {
    /**
     * The address is null if there is no active performance server.
     */
    private SocketAddress serverAddress ;

    /**
     * Replaced together with the address and may be null.
     */
    private String        serverName ;

    /**
     * Return <code>true</code> if an active server can be used.
     */
    public boolean hasActiveServer () {
        return null != this.serverAddress;
    }

    public SocketAddress getServerAddress () {
        return this.serverAddress;
    }

    public String        getServerName () {
        return this.serverName;
    }

    /**
     * Set the active server and notify observers of this change event.
     * If there is not change, no event will be issued.
     */
    protected void setActiveServer (SocketAddress serverAddress, String serverName) {
        // no change
        if (null == serverAddress) {
            // Observers hear only about changes. Equality is on the address alone, so a new name
            // with an equal address is neither stored nor announced.
            if (null == this.serverAddress) return;
        }
        else if (serverAddress.equals (this.serverAddress))
            return;

        this.serverAddress = serverAddress;
        this.serverName    = serverName;

        super.setChanged ();
        // The event argument is { address, name }; a null address means there is no active server.
        super.notifyObservers (new Object[] { serverAddress, serverName });
    }

    public abstract void init () throws Exception ;

    public abstract void fini ();
}
