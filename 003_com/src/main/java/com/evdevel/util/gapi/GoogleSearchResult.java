package com.evdevel.util.gapi;

import java.io.StringWriter;

/**
 * Plain holder for one search response. The setters store arrays by reference, so later changes
 * the caller makes to an array show through here.
 */
public class GoogleSearchResult {
    /**
     * Size.
     */
    private int size;

    /**
     * Search Time.
     */
    private double searchTime;

    /**
     * Search query.
     */
    private String searchQuery;

    /**
     * Search comments.
     */
    private String searchComments;

    /**
     * Search tips.
     */
    private String searchTips;

    /**
     * Directory categories.
     */
    private GoogleSearchDirectoryCategory[] directoryCategories;

    /**
     * Start index.
     */
    private int startIndex;

    /**
     * End index.
     */
    private int endIndex;

    /**
     * Estimated total results count.
     */
    private int estimatedTotalResultsCount;

    /**
     * Document filtering.
     */
    private boolean documentFiltering;

    /**
     * Accuracy of the results.
     */
    private boolean estimateIsExact;

    /**
     * Result elements.
     */
    private GoogleSearchResultElement[] resultElements;

    /**
     * Set size.
     */
    public void setSize(int set){
        size = set;
    }

    /**
     * Get size.
     */
    public int getSize(){
        return size;
    }

    /**
     * Set search time.
     */
    public void setSearchTime(double set){
        searchTime = set;
    }

    /**
     * Get search time.
     */
    public double getSearchTime(){
        return searchTime;
    }

    /**
     * Set search query.
     */
    public void setSearchQuery(String set){
        searchQuery = set;
    }

    /**
     * Get search query.
     */
    public String getSearchQuery(){
        return searchQuery;
    }

    /**
     * Set search comments.
     */
    public void setSearchComments(String set){
        searchComments = set;
    }

    /**
     * Get search comments.
     */
    public String getSearchComments(){
        return searchComments;
    }

    /**
     * Set search tips.
     */
    public void setSearchTips(String set){
        searchTips = set;
    }

    /**
     * Get search tips.
     */
    public String getSearchTips(){
        return searchTips;
    }

    /**
     * Set directory categories.
     */
    public void setDirectoryCategories(GoogleSearchDirectoryCategory[] set){
        directoryCategories = set;
    }

    /**
     * Get directory categories.
     */
    public GoogleSearchDirectoryCategory[] getDirectoryCategories(){
        return directoryCategories;
    }

    /**
     * Set start index.
     */
    public void setStartIndex(int set){
        startIndex = set;
    }

    /**
     * Get start index.
     */
    public int getStartIndex(){
        return startIndex;
    }

    /**
     * Set end index.
     */
    public void setEndIndex(int set){
        endIndex = set;
    }

    /**
     * Get end index.
     */
    public int getEndIndex(){
        return endIndex;
    }

    /**
     * Set estimate total results count.
     */
    public void setEstimatedTotalResultsCount( int set ) {
        estimatedTotalResultsCount = set;
    }

    /**
     * Get estimate total results count.
     */
    public int getEstimatedTotalResultsCount() {
        return estimatedTotalResultsCount;
    }
    /**
     * Set document filtering.
     */
    public void setDocumentFiltering(boolean set){
        documentFiltering = set;
    }

    /**
     * Get document filtering.
     */
    public boolean getDocumentFiltering(){
        return documentFiltering;
    }

    /**
     * Set estimate is exact.
     */
    public void setEstimateIsExact(boolean set){
        estimateIsExact = set;
    }

    /**
     * Get estimate is exact.
     */
    public boolean getEstimateIsExact(){
        return estimateIsExact;
    }

    /**
     * Set result elements.
     */
    public void setResultElements(GoogleSearchResultElement[] set){
        resultElements = set;
    }

    /**
     * Get result elements.
     */
    public GoogleSearchResultElement[] getResultElements(){
        return resultElements;
    }

    /**
     * Create a search result.
     */
    public GoogleSearchResult(){
        // Start off with nothing.
        searchQuery = "";
        searchComments = "";
        searchTips = "";

        // Start off with nothing.
        directoryCategories = new GoogleSearchDirectoryCategory[0];

        // Start off with nothing.
        resultElements =  new GoogleSearchResultElement[0];
    }

    /**
     * Represent the object as a String.
     */
    @Override
    public String toString(){
        // Output layout is one "\nkey = value" line per field, with each array in braces.
        StringWriter writer = new StringWriter();
        writer.write("{");
        writer.write("\nTM = " + searchTime);
        writer.write("\nQ  = \"" + searchQuery + "\"");
        writer.write("\nCT = \"" + searchComments + "\"");
        writer.write("\nTT = \"" + searchTips + "\"");
        writer.write("\nCATs =");
        writer.write("\n  {");
        // "<EMPTY>" is written only for a zero-length array. A null array passed to the setter
        // makes this line throw, because length is read.
        if(directoryCategories.length == 0){
            writer.write("\n  <EMPTY>");
        }
        for(int i = 0; i < directoryCategories.length; i++){
            writer.write("\n  " + directoryCategories[i].toString());
            // The comma goes after every entry except the last.
            if(i < (directoryCategories.length - 1)){
                writer.write(",");
            }
        }
        writer.write("\n  }");
        writer.write("\nStart Index = " + startIndex);
        writer.write("\nEnd   Index = " + endIndex);
        writer.write("\nEstimated Total Results Number = " + estimatedTotalResultsCount);
        writer.write("\nDocument Filtering = " + documentFiltering);
        writer.write("\nEstimate Correct = " + estimateIsExact);
        writer.write("\nRs =");
        writer.write("\n  {");
        if(resultElements.length == 0){
            writer.write("\n  <EMPTY>");
        }
        for(int i = 0; i < resultElements.length; i++){
            // Each element's toString begins with its own newline, so the element's bracket starts
            // on the line after this indent.
            writer.write("\n  " + resultElements[i].toString());
            if(i < (resultElements.length - 1)){
                writer.write(",");
            }
        }
        writer.write("\n  }");
        writer.write("\n}");
        writer.flush();

        return writer.toString();
    }

}
