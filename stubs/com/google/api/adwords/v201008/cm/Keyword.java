/*
 * Stand-in for part of an ad service client library (com.google.api.adwords: the AdWords API
 * client and its v201008/v13 SOAP types), which no package registry serves. The ad service is not
 * rebuilt: these are plain data types, and every service call that AdWordsUser.getService() hands
 * out fails with an ApiException, which the callers report to the user.
 */
package com.google.api.adwords.v201008.cm;

/** A keyword criterion. */
public class Keyword {

    private Long id;

    private String criterionType;

    private String text;

    private KeywordMatchType matchType;

    public Keyword() {
    }

    public Keyword(Long id, String criterionType, String text, KeywordMatchType matchType) {
        this.id = id;
        this.criterionType = criterionType;
        this.text = text;
        this.matchType = matchType;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCriterionType(String criterionType) {
        this.criterionType = criterionType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public KeywordMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(KeywordMatchType matchType) {
        this.matchType = matchType;
    }

}
