package com.landicorp.android.eptapi.exception;

/**
 * Stand-in for the Landi EPT SDK's RequestException (a device SDK that no registry serves): the
 * exception that a device request throws when the device refuses it. Unchecked, as the app needs it: it
 * catches it around Printer.getStatus (x) and also calls x where no checked exception may pass.
 */
public class RequestException extends RuntimeException {

    public RequestException(String message) {
        super(message);
    }
}
