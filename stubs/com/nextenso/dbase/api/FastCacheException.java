/*
 * Stand-in for the FastCache API's exception, which cannot be had here.
 */
package com.nextenso.dbase.api;

public class FastCacheException extends Exception {
    public FastCacheException (String message, Throwable cause) {
        super (message, cause);
    }
}
