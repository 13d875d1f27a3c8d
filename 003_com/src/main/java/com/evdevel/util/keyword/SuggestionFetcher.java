/*
 * Asks the AdWords API for keywords related to a seed keyword and returns them as SuggestionData,
 * then adds an average CPC to each from traffic estimates. A call first reuses or rebuilds the
 * user and the two service stubs held in static fields. It then sends one targeting-idea request
 * and puts each returned idea into the result Vector and into a map keyed by keyword text. Finally
 * it sends one traffic-estimate request for the map's keys and writes each estimate back into the
 * mapped SuggestionData objects, which are the same objects held in the Vector.
 */
package com.evdevel.util.keyword;

import com.google.api.adwords.lib.AdWordsService;
import com.google.api.adwords.lib.AdWordsServiceLogger;
import com.google.api.adwords.lib.AdWordsUser;
import com.google.api.adwords.v13.AccountInterface;
import com.google.api.adwords.v201008.cm.ApiException;
import com.google.api.adwords.v201008.cm.Keyword;
import com.google.api.adwords.v201008.cm.KeywordMatchType;
import com.google.api.adwords.v201008.cm.Money;
import com.google.api.adwords.v201008.cm.Paging;
import com.google.api.adwords.v201008.o.AdGroupEstimateRequest;
import com.google.api.adwords.v201008.o.AttributeType;
import com.google.api.adwords.v201008.o.CampaignEstimateRequest;
import com.google.api.adwords.v201008.o.DoubleAttribute;
import com.google.api.adwords.v201008.o.IdeaType;
import com.google.api.adwords.v201008.o.KeywordAttribute;
import com.google.api.adwords.v201008.o.KeywordEstimate;
import com.google.api.adwords.v201008.o.KeywordEstimateRequest;
import com.google.api.adwords.v201008.o.KeywordMatchTypeSearchParameter;
import com.google.api.adwords.v201008.o.LongAttribute;
import com.google.api.adwords.v201008.o.RelatedToKeywordSearchParameter;
import com.google.api.adwords.v201008.o.RequestType;
import com.google.api.adwords.v201008.o.SearchParameter;
import com.google.api.adwords.v201008.o.TargetingIdea;
import com.google.api.adwords.v201008.o.TargetingIdeaPage;
import com.google.api.adwords.v201008.o.TargetingIdeaSelector;
import com.google.api.adwords.v201008.o.TargetingIdeaServiceInterface;
import com.google.api.adwords.v201008.o.TrafficEstimatorSelector;
import com.google.api.adwords.v201008.o.TrafficEstimatorServiceInterface;
import com.google.api.adwords.v201008.o.Type_AttributeMapEntry;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.rpc.ServiceException;

public class SuggestionFetcher {

    /**
     * Shared by all callers across calls. Replaced only when email, password or token differs from
     * the previous call.
     */
    public static AdWordsUser adWordsUser = null;
    public static TargetingIdeaServiceInterface ideaService = null;
    public static TrafficEstimatorServiceInterface trafficService = null;

    public static Vector fetchKeywordIdeas( String kw, String email, String passwd, String token, 
                        int results, int offset, boolean isIdeas) throws ApiException, RemoteException, ServiceException {
       // Delegates with isSandbox false.
       return fetchKeywordIdeas(kw, email, passwd, token, results, offset, isIdeas, false);
    }
    
    /**
     * Call the API.
     *
     * @throws ApiException if the API request failed with one or more service
     *     errors.
     * @throws RemoteException if the API request failed due to other errors.
     */
    public static Vector fetchKeywordIdeas( String kw, String email, String passwd, String token, 
            int results, int offset, boolean isIdeas, boolean isSandbox)
            throws ServiceException, ApiException, RemoteException {

        // Log SOAP XML request and response.
        AdWordsServiceLogger.log();

        // The sandbox flag is not part of this comparison. A call that changes only isSandbox
        // reuses the user built with the earlier flag.
        if (adWordsUser == null 
                || !adWordsUser.getEmail().equals( email)  
                || !adWordsUser.getPassword().equals( passwd) 
                || !adWordsUser.getDeveloperToken().equals( token)) {
            adWordsUser = new AdWordsUser(email, passwd, null, null, token, isSandbox);
            // Clearing both stubs forces them to be fetched again from the new user in the two
            // checks below.
            ideaService = null;
            trafficService = null;
        }
        if (ideaService == null) {
            ideaService = (TargetingIdeaServiceInterface) adWordsUser.getService(AdWordsService.V201008.TARGETING_IDEA_SERVICE);
        }
        
        if (trafficService == null) {
            trafficService = (TrafficEstimatorServiceInterface) adWordsUser.getService(AdWordsService.V201008.TRAFFIC_ESTIMATOR_SERVICE);
        }

        // The account-service call is made only for its side effect; its result is discarded. Any
        // exception is swallowed, so a failure here never stops the keyword fetch.
        if (isSandbox) {
            try {
                // Init sandboxed AdWords service.
                AccountInterface accountService = (AccountInterface) adWordsUser
                        .getService(AdWordsService.V13.ACCOUNT_SERVICE);
                // This only works in test account.
                accountService.getClientAccounts();
            } catch (Exception e) {
                // failures are ignored
            }
        }
        Vector vResults = new Vector();
            
        // Construct keyword ('TIDEA' prefix = targeting idea service).
        Keyword tideaKeyword = new Keyword();
        tideaKeyword.setText( kw);
        tideaKeyword.setMatchType(KeywordMatchType.BROAD);

        // Instantiate selector with keyword.
        TargetingIdeaSelector selector = new TargetingIdeaSelector();
        // isIdeas chooses IDEAS or STATS. The three requested attributes are exactly the keys the
        // parsing loop below looks for.
        selector.setRequestType(isIdeas ? RequestType.IDEAS : RequestType.STATS);
        selector.setIdeaType(IdeaType.KEYWORD);
        selector.setRequestedAttributeTypes(new AttributeType[] { AttributeType.KEYWORD,
                AttributeType.COMPETITION, AttributeType.GLOBAL_MONTHLY_SEARCHES });

        // Set paging information.
        Paging paging = new Paging();
        // offset is the start index and results the page size. For example, offset 10 with results
        // 10 asks for ideas 10 to 19.
        paging.setStartIndex(offset);
        paging.setNumberResults(results);
        selector.setPaging(paging);
        
        // Create related to keyword search parameter.
        RelatedToKeywordSearchParameter relatedToKeywordSearchParameter =
                new RelatedToKeywordSearchParameter();
        relatedToKeywordSearchParameter.setKeywords(new Keyword[] {tideaKeyword });

        // Create keyword match type search parameter.
        KeywordMatchTypeSearchParameter keywordMatchTypeParameter =
                new KeywordMatchTypeSearchParameter(null,
                        new KeywordMatchType[] {tideaKeyword.getMatchType() });

        selector.setSearchParameters(
                new SearchParameter[] {relatedToKeywordSearchParameter, keywordMatchTypeParameter });

        TargetingIdeaPage targetingIdeaPage = null;
        // Get resulting IDEAS.
        targetingIdeaPage = ideaService.get(selector);

        // unique keywords mapped to their suggestion data
        HashMap ht = new HashMap();
        // Null or empty entries skip both the parsing and the CPC request, and an empty Vector is
        // returned.
        if (targetingIdeaPage.getEntries() != null && targetingIdeaPage.getEntries().length > 0) {
            for (TargetingIdea targetingIdea : targetingIdeaPage.getEntries()) {
                KeywordAttribute keywordAttribute = null;
                LongAttribute longAttribute = null;
                DoubleAttribute doubleAttribute = null;
                
                //get map from return TargetingIdeaPage
                Type_AttributeMapEntry[] mapData = targetingIdea.getData();
                
                // These defaults stay if an attribute is absent or its value is null. kwText stays
                // null when no KEYWORD entry arrives.
                long monthlySearches=-1;
                int competition=-1;
                String kwText = null;
                
                for (int j = 0; j < mapData.length; ++j) {
                    Type_AttributeMapEntry mapEntry = mapData[j];
                    AttributeType at = mapEntry.getKey();
                    String keyString=at.getValue();
                    
                    // Attribute types are matched by their string value.
                    if( keyString.equals("KEYWORD")) {
                        keywordAttribute = (KeywordAttribute)mapEntry.getValue();             
                        kwText = keywordAttribute.getValue().getText();
                    }

                    else if( keyString.equals("GLOBAL_MONTHLY_SEARCHES") ) {
                        longAttribute = (LongAttribute)mapEntry.getValue();
                        // Both the attribute and its value are null-checked here, whereas
                        // COMPETITION checks only the value.
                        if ( longAttribute != null){
                            Long value = longAttribute.getValue();
                            if ( value != null) {
                                monthlySearches = longAttribute.getValue().longValue();
                            }
                        }
                    }   
                    else if(  keyString.equals("COMPETITION")) {
                        doubleAttribute = (DoubleAttribute)mapEntry.getValue();
                        Double dou = doubleAttribute.getValue();
                        if ( dou != null) {
                            // A competition of 0.5 becomes (int)(0.5*50) = 25, matching the line
                            // parser in SuggestionData.
                            competition = (int)(dou*50);
                        }
                    }
                }
                SuggestionData suggestion = new SuggestionData(kwText, competition, monthlySearches);
                vResults.add( suggestion);
                // Every idea goes into the Vector, but only the first one per keyword text goes
                // into the map. A repeated keyword's later copy therefore keeps the CPC of 0.
                if ( !ht.containsKey(kwText)) ht.put(kwText, suggestion);
            }
        }
        //fetch cpc value for each kw in vResults.

        if ( ht.size() > 0 ) {
            // req is filled in the map's iteration order, with count giving each entry its slot.
            // The loop at the end relies on this when it maps req[i] back to a SuggestionData.
            KeywordEstimateRequest[] req = new KeywordEstimateRequest[ht.size()];
            final Iterator it = ht.entrySet().iterator();
            int count = 0;
            while( it.hasNext()){
                Map.Entry e= (Map.Entry)it.next();                
                Keyword keyword = new Keyword(null, null, (String)e.getKey(), KeywordMatchType.BROAD);
                req[count] = new KeywordEstimateRequest();   
                req[count].setKeyword(keyword);   
                count++;
            }

            // Create ad group estimate request.
            AdGroupEstimateRequest adGroupEstimateRequest = new AdGroupEstimateRequest();
            adGroupEstimateRequest.setKeywordEstimateRequests(req);
            // 2,000,000 micro units, which is 2 currency units of maximum CPC.
            adGroupEstimateRequest.setMaxCpc(new Money(null, 2000000L));

            AdGroupEstimateRequest[] adGroupEstimateRequestArr = new AdGroupEstimateRequest[] { adGroupEstimateRequest };
            // Create campaign estimate request.
            CampaignEstimateRequest campaignEstimateRequest = new CampaignEstimateRequest();
            campaignEstimateRequest.setAdGroupEstimateRequests(adGroupEstimateRequestArr);
            CampaignEstimateRequest[] campaignEstimateRequestsArr = new CampaignEstimateRequest[] { campaignEstimateRequest };

            // Create selector.
            TrafficEstimatorSelector aSelector = new TrafficEstimatorSelector();
            aSelector.setCampaignEstimateRequests(campaignEstimateRequestsArr);

            // Get traffic estimates.
            KeywordEstimate[] mKeywordEstimateArr = trafficService.get(aSelector).getCampaignEstimates()[0]
                    .getAdGroupEstimates()[0].getKeywordEstimates();

            for (int i = 0; i < mKeywordEstimateArr.length; i++) {
                // Takes the midpoint of the min and max micro amounts in long arithmetic, then
                // converts to units. For example, min 500000 and max 1500000 give 2000000 / 2 =
                // 1000000, and 1000000 / 1000000.0f = 1.0. The integer halving drops an odd micro.
                float averageCpc = ((mKeywordEstimateArr[i].getMin().getAverageCpc().getMicroAmount()
                        + mKeywordEstimateArr[i].getMax().getAverageCpc().getMicroAmount()) / 2 /1000000.0f);
                // Looks up by req[i]'s text, which assumes the estimates come back in the same
                // order and count as req.
                SuggestionData sd = (SuggestionData)ht.get( req[i].getKeyword().getText());
                sd.setAverageCpc( averageCpc);
            }
        }
        return vResults;
    }
        
    /**
     * Runs a sandbox request for ten ideas from index 0 with fixed credentials. The fourth
     * argument, clientId, is passed in the developer token position.
     */
    public static void runSample( String[] args) {
        String emailAddress = "test.user@mail.example";
        String password = "PASSWORD";
        String clientId = "test.user@mail.example++EUR";

        int results = 10;
        int pageIndex = 0;
        boolean isIdeas = true;
        boolean isSandBox = true;
        Vector results1=null;
        try {
            results1 = fetchKeywordIdeas( "iphone games", emailAddress, password, clientId, results, pageIndex, isIdeas, isSandBox);
            System.out.println("results: " + results1);
        } catch (ApiException e) {
            // ApiException is the base class for most AdWords API
            // errors.
            e.printStackTrace();
        } catch (RemoteException e) {
            // Only the three checked exceptions are caught and printed; runtime exceptions
            // propagate to the caller.
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }
}
