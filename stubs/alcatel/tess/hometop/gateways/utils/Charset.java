/*
 * Stand-in for the gateway utilities' Charset, which cannot be had here: bytes to text.
 */
package alcatel.tess.hometop.gateways.utils;

import java.nio.charset.StandardCharsets;

public class Charset {
    public static String makeString (byte[] bytes, int offset, int length) {
        return new String (bytes, offset, length, StandardCharsets.UTF_8);
    }
}
