/*
 * Base for entities that carry an id and a version and offer typed key/value access that
 * subclasses implement. Both fields start at -1 unless an id is given, and ScheduleTemplate treats
 * id -1 as having no stored copy.
 */
package com.evdevel.settings2;

import java.util.Set;

public abstract class StoredEntity
{
    private int id;
    private int version;

    /* PUBLIC */
    public StoredEntity()
    {
        this(-1);
    }

    public StoredEntity(int id)
    {
        this.id = id;
        // Starts at -1 and changes only through setVersion.
        version = -1;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public int getVersion()
    {
        return version;
    }

    /* UNIMPLEMENTED */
    public abstract Set getKeys();

    public abstract void putBoolean(String key, boolean flag);

    public abstract void putInt(String key, int i);

    public abstract void putLong(String key, long l);

    public abstract void putString(String key, String value);

    public abstract boolean getBoolean(String key, boolean defaultFlag);

    public abstract int getInt(String key, int i);

    public abstract String getString(String key, String defaultValue);

    public abstract long getLong(String key, long l);

    public int getId()
    {
        return id;
    }

}
