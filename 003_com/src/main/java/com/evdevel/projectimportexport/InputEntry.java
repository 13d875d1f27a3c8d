package com.evdevel.projectimportexport;

import java.awt.Color;

/**
 * Intrare in XML.
 */
public class InputEntry {
    /**
     * Tine tipul intrarii.
     */
    private int type;

    /**
     * Tine culoarea.
     */
    private Color color;

    /**
     * text
     */
    private String text;

    /**
     * These codes are written as the type attribute on export and switched on during import, so
     * changing them breaks files already exported.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_DOMAIN = 1;
    public static final int TYPE_LIST = 2;

    /**
     * Element and attribute names shared by the exporter and the importer; both sides must agree.
     */
    public static final String TAG_PROJECT = "project";
    public static final String TAG_NAME = "name";
    public static final String TAG_INPUTS = "inputs";
    public static final String TAG_INPUT = "input";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_COLOR_RED = "color_red";
    public static final String ATTR_COLOR_GREEN = "color_green";
    public static final String ATTR_COLOR_BLUE = "color_blue";
    public static final String TAG_PAGE = "page";
    public static final String TAG_ALIAS = "alias";
    public static final String TAG_DOMAIN = "domain";

    /**
     * Creator
     *
     * @param type tipul
     * @param text textul
     * @param col  culoarea
     */
    public InputEntry(int type, String text, Color col) {
        this.type = type;
        this.text = text;
        this.color = col;
    }

    /**
     * Redda tipul
     *
     * @return tipul
     */
    public int getType() {
        return type;
    }

    /**
     * Redda textul
     *
     * @return textul
     */
    public String getText() {
        return text;
    }

    /**
     * Redda culoarea
     *
     * @return redda culoarea
     */
    public Color getColor() {
        return color;
    }

    /**
     * @inheritDoc
     */
    public String toString() {
        return text;
    }
}
