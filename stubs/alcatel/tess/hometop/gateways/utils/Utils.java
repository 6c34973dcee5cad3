/*
 * Stand-in for the gateway utilities' Utils, which cannot be had here: ints as 4 bytes,
 * big-endian.
 */
package alcatel.tess.hometop.gateways.utils;

import java.nio.ByteBuffer;

public class Utils {
    public static void putValue (int value, byte[] buf, int offset) {
        ByteBuffer.wrap (buf, offset, 4).putInt (value);
    }

    public static int getValue (byte[] buf, int offset) {
        return ByteBuffer.wrap (buf, offset, 4).getInt ();
    }
}
