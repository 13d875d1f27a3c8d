/*
 * Pairs an integer id with a display name and an optional Color, which stays null when the
 * two-argument constructor is used; toString returns the name, so lists and table cells show the
 * name.
 */
package com.evdevel.awebrank.reports.competition;

import java.awt.Color;

public class IdentifiedLabel {
    public IdentifiedLabel(Integer id, String name) {
        this.id = id.intValue();
        this.name = name;
    }
    
    public IdentifiedLabel(Integer id, String name, Color color) {
        this.id = id.intValue();
        this.name = name;
        this.color = color;
    }
    
    public Integer getId() {
        return id;
    }

    @Override
    public String toString() {
        return this.getName();
    }
    
    public String getName() {
        return name;
    }
    
    public Color getColor() {
        return color;
    }

    private Integer id;
    private String name;
    private Color color;
}
