/*
 * Stand-in for part of an ad service client library (com.google.api.adwords: the AdWords API
 * client and its v201008/v13 SOAP types), which no package registry serves. The ad service is not
 * rebuilt: these are plain data types, and every service call that AdWordsUser.getService() hands
 * out fails with an ApiException, which the callers report to the user.
 */
package com.google.api.adwords.v201008.o;

import com.google.api.adwords.v201008.cm.Paging;

/** A request for targeting ideas. */
public class TargetingIdeaSelector {

    private RequestType requestType;

    private IdeaType ideaType;

    private AttributeType[] requestedAttributeTypes;

    private Paging paging;

    private SearchParameter[] searchParameters;

    public TargetingIdeaSelector() {
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public void setIdeaType(IdeaType ideaType) {
        this.ideaType = ideaType;
    }

    public void setRequestedAttributeTypes(AttributeType[] requestedAttributeTypes) {
        this.requestedAttributeTypes = requestedAttributeTypes;
    }

    public void setPaging(Paging paging) {
        this.paging = paging;
    }

    public void setSearchParameters(SearchParameter[] searchParameters) {
        this.searchParameters = searchParameters;
    }

}
