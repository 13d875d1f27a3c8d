/*
 * Stand-in for part of an ad service client library (com.google.api.adwords: the AdWords API
 * client and its v201008/v13 SOAP types), which no package registry serves. The ad service is not
 * rebuilt: these are plain data types, and every service call that AdWordsUser.getService() hands
 * out fails with an ApiException, which the callers report to the user.
 */
package com.google.api.adwords.v201008.cm;

import java.rmi.RemoteException;

/** A fault the ad service answered with. */
public class ApiException extends RemoteException {

    private static final long serialVersionUID = 1L;

    private final String faultString;

    public ApiException(String faultString) {
        super(faultString);
        this.faultString = faultString;
    }

    public String getFaultString() {
        return faultString;
    }
}
