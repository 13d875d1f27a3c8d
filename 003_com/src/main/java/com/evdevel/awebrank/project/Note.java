/*
 * Holds one note tied to a day, a query, a search-engine ID and a domain, together with a message,
 * a type, a page number and a global flag. The constructor and setters replace a null query or
 * domain with the shared VOID_QUERY and VOID_DOMAIN instances, so getQuery and getDomain never
 * return null. The type chooses the display color. equals compares every field except pageNumber,
 * and copy builds a new Note from the same field values.
 */
package com.evdevel.awebrank.project;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.util.Date;

public class Note
{
    /**
     * ID given to VOID_QUERY and VOID_DOMAIN below.
     */
    public static final int NO_ID = -2;
    
    /**
     * Used in place of a null query, so every note without a query shares this one instance.
     */
    public static final Query VOID_QUERY =
        new Query(NO_ID, null, -1, -1, -1, false, -1, false, null);
    
    /**
     * Used in place of a null domain; every note without a domain shares this instance.
     */
    public static final DomainValue VOID_DOMAIN = new DomainValue(Note.NO_ID, null, Color.BLACK, -1, 1, 
            -1, -1.0F, -1, -1, -1, -1, -1.0F, -1,  false, false, false, false);
    
    /**
     * Read from the application resource bundle once, when the class is initialized.
     */
    public static final String DEFAULT_MESSAGE = LocalizedStrings.getString(Application.getResourceBundle(), "notes.default.message");
    
    /* Note types. getColor() shows NEGATIVE notes in red, POSITIVE notes in blue
     * and every other type in black.
     */
    public static final int TYPE_NEGATIVE = -1;
    public static final int TYPE_NEUTRAL  = 0;
    public static final int TYPE_POSITIVE = 1;    
    public static final int TYPE_OTHER    = 2;    
    public static final int DEFAULT_TYPE  = TYPE_NEUTRAL;    
    /**
     * MIN_TYPE and MAX_TYPE span -1 to 1, which leaves TYPE_OTHER (2) outside that span; setType
     * checks neither bound.
     */
    public static final int MIN_TYPE      = -1;
    public static final int MAX_TYPE      = 1;
    
    public static final Color BLACK_COLOR = Color.BLACK;
    public static final Color RED_COLOR = Color.RED;
    public static final Color BLUE_COLOR = Color.BLUE;    
    
    private boolean global = false;

    private int id; 
    /**
     * Day number in the form JulianDay accepts; getGregorianDate converts it.
     */
    private int date;
    private Query query;
    private int searchEngineId;
    private DomainValue domain;
    private String message;
    private int pageNumber;
    private int type;
    
    /**
     * Creates a note with id -1, DEFAULT_TYPE and page number -1.
     */
    public Note(int date, Query query, int searchEngineId, 
            DomainValue domain, String message,
            boolean global
            )
    {
        this (-1, date, query, searchEngineId, domain, message, Note.DEFAULT_TYPE, 
            -1, global);
    }

    public Note(int id, int date, Query query, int searchEngineId, DomainValue domain,
            String message, int type, int pageNumber, boolean global)
    {
        this.id = id;
        this.date = date;
        if (query != null)
        {
            this.query = query;
        }
        else
        {
            this.query = Note.VOID_QUERY;
        }
        this.searchEngineId = searchEngineId;
        if (domain != null)
        {
            this.domain = domain;
        }
        else
        {
            this.domain = Note.VOID_DOMAIN;
        }
        this.message = message;
        this.type = type;
        this.pageNumber = pageNumber;
        this.global = global;
    }
    
    public int getId()
    {
        return this.id;
    }
    
    public int getDate()
    {
        return this.date;
    }
    
    /**
     * Builds a new Date from the stored day number on every call.
     */
    public Date getGregorianDate()
    {
        return new JulianDay(this.date).GetGregorianDate();
    }

    public void setDate(int date)
    {
        this.date = date;
    }
    
    public Query getQuery()
    {
        return this.query;
    }
    
    public void setQuery(Query query)
    {
        if (query != null)
        {
            this.query = query;
        }
        else
        {
            this.query = Note.VOID_QUERY;
        }
    }
    
    public DomainValue getDomain()
    {
        return this.domain;
    }
    
    public void setDomain(DomainValue domain)
    {
        if (domain != null)
        {
            this.domain = domain;
        }
        else
        {
            this.domain = Note.VOID_DOMAIN;
        }
    }
    
    public int getSearchEngineId()
    {
        return this.searchEngineId;        
    }
    
    public void setSearchEngineId(int seid)
    {
        this.searchEngineId = seid;        
    }
    
    public void setType(int type)
    {
        this.type = type;
    }
    
    public int getType()
    {
        return this.type;
    }
    
    public Color getColor()
    {
        switch (this.type) 
        {
            case TYPE_NEGATIVE:
                return RED_COLOR;
            case TYPE_POSITIVE:
                return BLUE_COLOR;
            default:
                return BLACK_COLOR;
        }        
    }
    
    public String getMessage()
    {
        return this.message;
    }
    
    public void setMessage(String message)
    {
        this.message = message;
    }
    
    public int getPageNumber()
    {
        return this.pageNumber;
    }
    
    public void setPageNumber(int pageNumber)
    {
        this.pageNumber = pageNumber;
    }
    
    /**
     * A constant hash stays consistent with equals however the mutable fields change, at the cost
     * of every Note falling into the same hash bucket.
     */
    @Override
    public int hashCode()
    {
        return 0;
    }
    
    public boolean isGlobal() 
    {
        return global;
    }

    @Override
    public boolean equals(Object o)
    {
        // Also rejects null, because instanceof is false for null.
        if (!(o instanceof Note))
        {
            return false;
        }
        
        Note ot = (Note)o;
        // pageNumber is not compared, so two notes that differ only in page number are equal.
        return (ot.date == this.date) && (ot.query.equals(this.query)) &&
                (ot.message.equals(this.message)) && 
                (ot.domain.equals(this.domain)) && 
                (ot.searchEngineId == this.searchEngineId) && 
                (ot.type == this.type) &&
                (ot.id == this.id) && 
                (ot.global == this.global);
    }    
    
    @Override
    public String toString()
    {
        // Falls back to "All SEs" when searchEngineId is not a known sub-engine ID or the registry
        // returns no name for it.
        String engineName = "All SEs";
        SearchEngineRegistry globalConstants = SearchEngineRegistry.getInstance();
        if (globalConstants.hasSubEngineId(this.searchEngineId)) {
        	String name = globalConstants.getSubEngineName(this.searchEngineId);
            if (name != null) {
                engineName = name;
            }
        } 
        
        return "Date : " + this.getGregorianDate() +
                " KeyID : " + this.query + 
                " SEID : " + this.searchEngineId + 
                " [" + engineName + "]" + 
                " Domain : " + this.domain +
                " Message : [" + this.message +"]" +
                " Global : [" + this.global + "]";
    }
    
    /**
     * The copy shares this note's query and domain objects, because the constructor stores the
     * references it is given.
     */
    public Note copy()
    {
        // The copy's pageNumber is this.pageNumber.
        return new Note( this.id, this.date, this.query, this.searchEngineId, this.domain, 
                         this.message, this.type, this.pageNumber, this.global);
    }
    
    /**
     * Package-private, so only code in this package can change an ID after construction.
     */
    void setId(int id)
    {
    	this.id = id;
    }

    public void setGlobal(boolean global)
    {
        this.global = global;
    }

}
