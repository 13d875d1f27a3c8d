/*
 * Holds a named map location as five strings: latitude, longitude and their spans. The objects
 * serve as value keys: equality compares all five strings, and the hash is computed once and
 * cached. That caching holds because no setters exist and the fields never change after
 * construction.
 */
package com.evdevel.awebrank.searchengine;

public class LocalObject {

    private String name;
	private String latitude;
	private String longitude;
	private String latitudeSpan;
	private String longitudeSpan;
	
	/** This value may be lazily computed, but only need to be computed once */
    private int    hashCache = -1;
    /** the cache is computed ? */
    private boolean hashCached = false; 

	/**
	 * Nothing is validated here, so every argument must be non-null, or hashCode and equals will
	 * later throw NullPointerException.
	 */
	public LocalObject(String name, String latitude, String longitude,
			String latitudeSpan, String longitudeSpan) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.latitudeSpan = latitudeSpan;
		this.longitudeSpan = longitudeSpan;
	}
	
	/*-------------------------------------------------[ Name ]---------------------------------------------------*/
	
	public String GetName() {
		return name;
	}
	
	/*-------------------------------------------------[ Latitude ]---------------------------------------------------*/
	
	public String GetLatitude() {
		return latitude;
	}
	
	/*-------------------------------------------------[ Longitude ]---------------------------------------------------*/
	
	public String GetLongitude() {
		return longitude;
	}
	
	/*-------------------------------------------------[ LatitudeSpan ]---------------------------------------------------*/
	
	public String GetLatitudeSpan() {
		return latitudeSpan;
	}
	
	/*-------------------------------------------------[ LongitudeSpan ]---------------------------------------------------*/
	
	public String GetLongitudeSpan() {
		return longitudeSpan;
	}
	
	public String toString() {
		return name;
	}
	
	public int compareTo(Object o) {
		return 0;//empty method
	}

	public int hashCode() 
	{
		int result;
	    
	    // The cached value stays correct because the fields never change after construction.
	    if (hashCached)
	      result = hashCache;
	    else {
	      // Weights the name by 1, the longitude by 31 and the latitude by 961, then adds 29791
	      // and 923521 as constants alongside the two span hashes. With all five hashes equal to
	      // 1, the result is 1 + 31 + 961 + 29791 + 1 + 923521 + 1 = 954307.
	      result = name.hashCode() +
	      	31 * longitude.hashCode() +
	      	961 * latitude.hashCode() +
	      	29791 + latitudeSpan.hashCode() +
	      	923521 + longitudeSpan.hashCode();
	      	
	      hashCache = result;
	      hashCached = true;
	    }
	    return result;  
	}
	
	/**
	 * Two LocalObjects compare equal when all five fields match.
	 */
	public boolean equals(Object obj) 
	{
		// A null argument fails this instanceof test, so it yields false rather than an exception.
		if(!(obj instanceof LocalObject))
			return false;
		else {
			LocalObject other = (LocalObject) obj;
			return name.equals(other.name) && latitude.equals(other.latitude) && longitude.equals(other.longitude)
				&& latitudeSpan.equals(other.latitudeSpan) && longitudeSpan.equals(other.longitudeSpan);
		}
	}
}
