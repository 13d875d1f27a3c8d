/*
 * Holds one keyword suggestion: the keyword text, a competition score, a monthly search count and
 * an average cost per click. It is built either from explicit values or by parsing one
 * comma-separated line. Competition is stored as an int scaled by 50, and -1 in competition or
 * monthlySearches marks a value that was never supplied.
 */
package com.evdevel.util.keyword;

import com.evdevel.util.TextUtils;

import java.util.StringTokenizer;

public class SuggestionData {
    
    protected long monthlySearches = -1;
    protected int competition = -1;
    protected String keyword;
    protected double averageCpc; //average CPC for this term
    
    public SuggestionData( String keyword, int competition, long monthlySearches) {
        // Delegates with a CPC of 0, which setAverageCpc can overwrite later.
        this(keyword, competition, monthlySearches, 0);
    }
    
    public SuggestionData( String keyword, int competition, long monthlySearches, double cpc) {
        this.keyword = keyword;
        this.competition = competition;
        this.monthlySearches = monthlySearches;
        this.averageCpc = cpc;
    }
    
    /**
     * Tokens are read in order and each goes through TextUtils.stripAffix with the double quote as
     * affix. Missing trailing tokens leave the defaults: a null keyword, -1, -1 and 0.0.
     * StringTokenizer skips empty fields, so an empty middle column shifts the later values left.
     */
    public SuggestionData( String line) {
        //Keyword,Competition,Global Monthly Searches[,Average CPC]
        //tomline,0.50,11000
        StringTokenizer st = new StringTokenizer(line, ",");
        String affixes = "\"";
        if (st.hasMoreTokens()){
            String keywordText = st.nextToken();
            this.keyword = TextUtils.stripAffix(keywordText, affixes); 
        }
        if (st.hasMoreTokens()){
            String competitionText = st.nextToken();
            competitionText = TextUtils.stripAffix(competitionText, affixes); 
            this.competition = (int)(Double.parseDouble(competitionText)*50); 
        }    
        if (st.hasMoreTokens()){
            String searchesText = st.nextToken();
            // Parsed with Integer.parseInt, so counts above the int range throw even though the
            // field is a long.
            this.monthlySearches = Integer.parseInt(TextUtils.stripAffix(searchesText, affixes)); 
        }
        
        if (st.hasMoreTokens()){
            String cpcText = st.nextToken();
            this.averageCpc = Float.parseFloat(TextUtils.stripAffix(cpcText, affixes)); 
        }
    }
    
    public void setAverageCpc( double cpc) {
        this.averageCpc = cpc;
    }
    
     
    public double getAverageCpc() {
        return averageCpc;
    }

  
    public String getKeyword() {
        return keyword;
    }

    
    public long getMonthlySearches(){
        return this.monthlySearches;
    }

    
    public int getCompetition(){
        return this.competition;
    }

    @Override
    public String toString() {
        return keyword + " | " + competition + " | " + monthlySearches + " | " + averageCpc;
    }
}
