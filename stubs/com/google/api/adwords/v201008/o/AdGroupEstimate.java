/*
 * Stand-in for part of an ad service client library (com.google.api.adwords: the AdWords API
 * client and its v201008/v13 SOAP types), which no package registry serves. The ad service is not
 * rebuilt: these are plain data types, and every service call that AdWordsUser.getService() hands
 * out fails with an ApiException, which the callers report to the user.
 */
package com.google.api.adwords.v201008.o;

/** The estimates of the keywords of an ad group. */
public class AdGroupEstimate {

    private KeywordEstimate[] keywordEstimates;

    public AdGroupEstimate(KeywordEstimate[] keywordEstimates) {
        this.keywordEstimates = keywordEstimates;
    }

    public KeywordEstimate[] getKeywordEstimates() {
        return keywordEstimates;
    }

}
