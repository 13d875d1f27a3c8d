package com.evdevel.marker;

/**
 * Marker type; implementing it adds no behaviour.
 */
public interface Tagged
{
    // marker interface without members
}
