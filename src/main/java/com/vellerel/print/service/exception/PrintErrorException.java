/*
 * Checked exception that carries a numeric print error code and its message. The one-argument
 * constructor looks the message up in ErrorMessages by code, while the two-argument constructor
 * uses the given text.
 */
package com.vellerel.print.service.exception;

import unnamed.ErrorMessages;

public class PrintErrorException extends Exception {
    public int     errorCode;
    public String  errorMessage;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public PrintErrorException(int errCode){
        super( ErrorMessages.getMessage(errCode));
        errorCode = errCode;
        errorMessage = ErrorMessages.getMessage(errCode);
    }
    public PrintErrorException(int errCode, String msg){
        super(msg);
        errorCode = errCode;
        errorMessage = msg;
    }

}
