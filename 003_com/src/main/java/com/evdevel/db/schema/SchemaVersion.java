package com.evdevel.db.schema;

/**
 * A simple class that models a schema version.
 */
public class SchemaVersion
{
    private String name;
    private int version;


    public SchemaVersion(String name, int version)
    {
        this.name = name;
        this.version = version;
    }

    public int getVersion()
    {
        return version;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return name + " " + version;
    }

    /**
     * Name being the key of a Schema Version, it stands to reason that equality is based on name only
     */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || o.getClass() != this.getClass()) return false;
        SchemaVersion osv = (SchemaVersion)o;
        // Handles a null name, but hashCode still throws for a null name.
        return name == osv.name || (name != null && name.equals(osv.name));
    }

    /**
     * Name being the key of a Schema Version, it stands to reason that equality is based on name only
     */
    public int hashCode()
    {
        // Consistent with equals because both rely on name only; version does not affect hashing.
        return name.hashCode();
    }
}
