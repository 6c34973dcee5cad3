/*
 * Stand-in for the management API's ManagerException, which cannot be had here: an error with a
 * code.
 */
package com.nextenso.mgmt.manager;

public class ManagerException extends Exception {
    public ManagerException (int code) {
        super ("Manager error " + code);
    }
}
