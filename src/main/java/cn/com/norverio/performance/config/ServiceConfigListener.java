package cn.com.norverio.performance.config;

import com.nextenso.dbase.api.FastCache;

import java.util.Observable;
import java.util.Observer;

/**
 * Listens for service configuration change.
 */
public abstract class ServiceConfigListener implements Observer {
    /**
     * Dispatch the FastCache notification to individual callback methods.
     */
    public void update (Observable o, Object arg) {
        // arg must be { FastCache.Entry, ServiceConfig } as sent by ServiceConfigClient; any other
        // shape throws ClassCastException.
        Object[] pair = (Object[])arg;

        FastCache.Entry  event = (FastCache.Entry) pair[0];
        ServiceConfig  config = (ServiceConfig) pair[1];

        // Codes 1 and 32 both count as creation; codes other than 1, 2, 4 and 32 are ignored.
        switch (event.getEvent ()) {
        case 1:
        case 32:
            onCreated (config);
            break;

        case 2:
            onUpdated (config);
            break;

        case 4:
            // The config here is parsed from the event value.
            onRemoved (config);
            break;
        }
    }

    /**
     * Handle the notification of service configuration addition.
     */
    protected abstract void onCreated (ServiceConfig config) ;

    /**
     * Handle the notification of service configuration update.
     */
    protected abstract void onUpdated (ServiceConfig config) ;

    /**
     * Handle the notification of service configuration removal.
     */
    protected abstract void onRemoved (ServiceConfig config) ;
}
