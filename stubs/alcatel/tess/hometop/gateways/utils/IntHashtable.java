/*
 * Stand-in for the gateway utilities' IntHashtable, which cannot be had here: int keys to objects.
 * Thread-safe, and its elements() enumeration may be walked while others change it.
 */
package alcatel.tess.hometop.gateways.utils;

import java.util.concurrent.ConcurrentHashMap;

public class IntHashtable extends ConcurrentHashMap<Integer, Object> {
}
