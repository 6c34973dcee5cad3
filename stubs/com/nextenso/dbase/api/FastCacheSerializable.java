/*
 * Stand-in for the FastCache API's FastCacheSerializable, which cannot be had here: an object
 * stored as its bytes.
 */
package com.nextenso.dbase.api;

import java.io.IOException;

public interface FastCacheSerializable {
    byte[] toBytes () throws IOException;

    void fromBytes (byte[] bytes) throws IOException;
}
