/*
 * Stand-in for the management API's AppState, which cannot be had here: the state of a running
 * application, whose FastCache key is "/<host>/<instance>".
 */
package com.nextenso.mgmt.bos;

import java.nio.charset.StandardCharsets;

public class AppState {
    private final String host;

    private final String instance;

    public AppState (byte[] key, byte[] value) {
        String path = new String (key, StandardCharsets.UTF_8);
        int slash = path.indexOf ('/', 1);
        host = path.substring (1, slash);
        instance = path.substring (slash + 1);
    }

    public String getHost () {
        return host;
    }

    public String getInstance () {
        return instance;
    }
}
