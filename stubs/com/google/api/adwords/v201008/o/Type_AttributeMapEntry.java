/*
 * Stand-in for part of an ad service client library (com.google.api.adwords: the AdWords API
 * client and its v201008/v13 SOAP types), which no package registry serves. The ad service is not
 * rebuilt: these are plain data types, and every service call that AdWordsUser.getService() hands
 * out fails with an ApiException, which the callers report to the user.
 */
package com.google.api.adwords.v201008.o;

/** One attribute of a targeting idea. */
public class Type_AttributeMapEntry {

    private AttributeType key;

    private Attribute value;

    public Type_AttributeMapEntry(AttributeType key, Attribute value) {
        this.key = key;
        this.value = value;
    }

    public AttributeType getKey() {
        return key;
    }

    public Attribute getValue() {
        return value;
    }

}
