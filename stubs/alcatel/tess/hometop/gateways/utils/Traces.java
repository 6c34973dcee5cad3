/*
 * Stand-in for the gateway utilities' trace facility, which cannot be had here: hands every
 * message on to commons-logging.
 */
package alcatel.tess.hometop.gateways.utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Traces {
    public static final Traces def = new Traces ();

    private final Log log = LogFactory.getLog (Traces.class);

    public void logDebug (String message) {
        log.debug (message);
    }

    public void logInfo (String message) {
        log.info (message);
    }

    public void logWarn (String message, Throwable error) {
        log.warn (message, error);
    }
}
