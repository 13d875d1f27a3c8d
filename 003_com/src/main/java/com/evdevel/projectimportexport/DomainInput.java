package com.evdevel.projectimportexport;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Folosit in import-export XML pentru stocarea datelor
 */
public class DomainInput {
    /** tine numele domeniului */
    private String domain;

    /** tine culoarea */
    private Color color;

    /** tine pagini asociate */
    private ArrayList pages;

    /** tine si aliasuri */
    private ArrayList aliases;

    /**
     * Creator
     * @param domain   domeniul
     * @param color    culore
     */
    public DomainInput(String domain, Color color) {
        // Pages and aliases start empty and are filled by the importer.
        this.domain = domain;
        this.color = color;
        this.pages = new ArrayList();
        this.aliases = new ArrayList();
    }

    /**
     * Adauga pagina
     * @param page
     */
    public void addPage(String page) {
        pages.add(page);
    }

    /**
     * Redda paginile
     * @return
     */
    public ArrayList getPages() {
        // Returns the live list, so changes by callers alter this input.
        return pages;
    }

    /**
     * Adauga alias
     * @param alias
     */
    public void addAlias(String alias) {
        aliases.add(alias);
    }
  
    /**
     * Redda alias
     * @return
     */
    public ArrayList getAliases() {
        // Returns the live list as well.
        return aliases;
    }

    /**
     * Redda domeniul
     * @return
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Redda culoare
     * @return
     */
    public Color getColor() {
        return color;
    }

    /**
     * @see Object#toString
     */
    public String toString() {
        // Lists are printed in insertion order, e.g. "a.com Pages {[p1]}, Aliases {[]}".
        return domain + " Pages {" + pages + "}, Aliases {" + aliases + "}";
    }
}
