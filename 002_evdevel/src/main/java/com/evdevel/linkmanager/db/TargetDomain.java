/*
 * Serializable value for a target domain with a display color and an Integer id. Equality and hash
 * code depend only on the domain string, so objects with different colors or ids still compare
 * equal.
 */
package com.evdevel.linkmanager.db;

import java.awt.Color;
import java.io.Serializable;

public class TargetDomain implements Serializable
{
    public static final long VERSION_ID = 1111111L;
    
    private String domain;
    private Color color;
    private Integer id;

    public TargetDomain(final TargetDomain domain) {
        // Passes the source's domain, color and id to the main constructor; a null source throws
        // on the first getter call.
        this(domain.GetDomain(), domain.GetColor(), domain.GetID());
    }

    public TargetDomain(String domain, Color c, Integer tdid)
    {
        this.domain = domain;
        this.color = c;
        id = tdid;
    }

    public TargetDomain(String domain, int rgba, Integer tdid)
    {
        this.domain = domain;
        // hasalpha is false, so the top byte of rgba is ignored and alpha is 255; 0x00FF0000 gives
        // opaque red.
        this.color = new Color(rgba, false);
        id = tdid;        
    }
    
    public Color GetColor()
    {
        return this.color;
    }
    
    public void SetColor(Color c)
    {
        // A null color is ignored and the previous one is kept.
        if (c != null)
            this.color = c;
    }

    public String GetDomain()
    {
        return domain;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if ((obj == null) || (obj.getClass() != this.getClass()))
            return false;
        // object must be TargetDomain at this point
        TargetDomain other = (TargetDomain) obj;
        // Handles null: two null domains are equal, and a null domain never equals a non-null one.
        return (domain == other.domain || (domain != null && domain.equals(other.domain)));
    }

    public int hashCode()
    {
        // A constant 217 (7*31) plus the domain's hash, or 0 for null, so the result matches
        // equals.
        return 7 * 31 + (null == domain ? 0 : domain.hashCode());
    }

    public String toString()
    {
        return domain;
    }

    public Integer GetID()
    {
        return id;
    }
    
    public void SetID(Integer id)
    {
        this.id = id;
    }
    
    public void SetDomain(String domain)
    {
        this.domain = domain;
    }
}
