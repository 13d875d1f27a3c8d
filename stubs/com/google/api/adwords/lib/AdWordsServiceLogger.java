/*
 * Stand-in for part of an ad service client library (com.google.api.adwords: the AdWords API
 * client and its v201008/v13 SOAP types), which no package registry serves. The ad service is not
 * rebuilt: these are plain data types, and every service call that AdWordsUser.getService() hands
 * out fails with an ApiException, which the callers report to the user.
 */
package com.google.api.adwords.lib;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs the calls to the ad services once log() has turned it on. */
public class AdWordsServiceLogger {

    private static final Logger logger = Logger.getLogger("com.google.api.adwords");

    private static boolean enabled;

    public static synchronized void log() {
        enabled = true;
    }

    static synchronized void logRequest(AdWordsService service, String email) {
        if (enabled) {
            logger.log(Level.INFO, "Service " + service + " requested for " + email);
        }
    }

    static synchronized void logFault(AdWordsService service, String fault) {
        if (enabled) {
            logger.log(Level.INFO, "Service " + service + " fault: " + fault);
        }
    }
}
