package com.evdevel.project;

import com.evdevel.marker.Tagged;

/**
 * Takes the arguments and performs an update.
 *
 */
public abstract class ArgumentProjectUpdater extends ProjectUpdater {
    /**
     * Applies the given arguments. 
     * 
     * @param tagged The arguments.
     */
    public abstract void apply(Tagged tagged);
    
} //~ End ArgumentProjectUpdater.java.
