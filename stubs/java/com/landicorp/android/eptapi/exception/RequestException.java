package com.landicorp.android.eptapi.exception;

/**
 * Stand-in for the Landi EPT SDK's RequestException (a device SDK that no registry serves): the checked
 * exception that a device request throws when the device refuses it.
 */
public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }
}
