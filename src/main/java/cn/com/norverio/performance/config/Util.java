/*
 * Converts between an int and the 4-byte array used as a FastCache key, reading and writing at
 * offset 0.
 */
package cn.com.norverio.performance.config;

import alcatel.tess.hometop.gateways.utils.Utils;

/**
 * Convertion of data type as appropriate.
 */
public class Util {
    public static byte[] int2Bytes (int i) {
        byte[] buf = new byte[4];
        Utils.putValue (i, buf, 0);
        return buf;
    }

    public static int bytes2Int (byte[] buf) {
        return Utils.getValue (buf, 0);
    }
}
