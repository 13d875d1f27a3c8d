package com.evdevel.util.gapi;

/**
 * Stores a directory category description.
 */
public class GoogleSearchDirectoryCategory {
    /**
     * Special encoding.
     */
    private String specialEncoding;

    /**
     * Fully viewable name.
     */
    private String fullViewableName;

    /**
     * Sets special encoding.
     */
    public void setSpecialEncoding(String set){
        specialEncoding = set;
    }

    /**
     * Gets special encoding.
     */
    public String getSpecialEncoding(){
        return specialEncoding;
    }

    /**
     * Sets fully viewable name.
     */
    public void setFullViewableName(String set){
        fullViewableName = set;
    }

    /**
     * Gets fully viewable name.
     */
    public String getFullViewableName(){
        return fullViewableName;
    }

    /**
     * Creates an answer.
     */
    public GoogleSearchDirectoryCategory(){
        // Both fields start as empty strings rather than null, so toString prints "" until a
        // setter changes them.
        specialEncoding = "";
        fullViewableName = "";
    }

    /**
     * Generates a string representation.
     */
    @Override
    public String toString(){
        String ret = "{SpecialEncoding=\"" + specialEncoding + "\", "
        + "FullViewableName=\"" + fullViewableName + "\"}";

        return ret;
    }
}
