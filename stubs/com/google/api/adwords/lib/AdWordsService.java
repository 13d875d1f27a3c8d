/*
 * Stand-in for part of an ad service client library (com.google.api.adwords: the AdWords API
 * client and its v201008/v13 SOAP types), which no package registry serves. The ad service is not
 * rebuilt: these are plain data types, and every service call that AdWordsUser.getService() hands
 * out fails with an ApiException, which the callers report to the user.
 */
package com.google.api.adwords.lib;

import com.google.api.adwords.v13.AccountInterface;
import com.google.api.adwords.v201008.o.TargetingIdeaServiceInterface;
import com.google.api.adwords.v201008.o.TrafficEstimatorServiceInterface;

/** Names a service of the ad API: its version, its name and the interface it is called through. */
public class AdWordsService {

    private final String version;

    private final String name;

    private final Class serviceInterface;

    private AdWordsService(String version, String name, Class serviceInterface) {
        this.version = version;
        this.name = name;
        this.serviceInterface = serviceInterface;
    }

    Class getServiceInterface() {
        return serviceInterface;
    }

    public String toString() {
        return version + "/" + name;
    }

    public static class V201008 {

        public static final AdWordsService TARGETING_IDEA_SERVICE =
                new AdWordsService("v201008", "TargetingIdeaService", TargetingIdeaServiceInterface.class);

        public static final AdWordsService TRAFFIC_ESTIMATOR_SERVICE =
                new AdWordsService("v201008", "TrafficEstimatorService", TrafficEstimatorServiceInterface.class);
    }

    public static class V13 {

        public static final AdWordsService ACCOUNT_SERVICE =
                new AdWordsService("v13", "AccountService", AccountInterface.class);
    }
}
