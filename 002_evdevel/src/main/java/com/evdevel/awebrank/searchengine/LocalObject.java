/*
 * Value object for a named place given by latitude, longitude and their spans, all kept as
 * strings. Equality and the hash code both use all five fields, so equal objects hash alike in
 * hash-based collections. toString returns only the name, for display.
 */
package com.evdevel.awebrank.searchengine;

public class LocalObject
{
   public LocalObject(String aName, String aLatitude, String aLongitude,
                      String aLatitudeSpan, String aLongitudeSpan)
   {
      mName = aName;
      mLatitude = aLatitude;
      mLongitude = aLongitude;
      mLatitudeSpan = aLatitudeSpan;
      mLongitudeSpan = aLongitudeSpan;
   }
   
   public String GetName()
   {
      return mName;
   }
   
   public String GetLatitude()
   {
      return mLatitude;
   }

   public String GetLongitude()
   {
      return mLongitude;
   }
   
   public String GetLatitudeSpan()
   {
      return mLatitudeSpan;
   }
   
   public String GetLongitudeSpan()
   {
      return mLongitudeSpan;
   }

   public String toString()
   {
      return mName;
   }
   
   public int hashCode()
   {
      if(mHashCodeInit)
         return mHashCode;
      // Each field is weighted by a rising power of 31 and the products are summed with int
      // overflow wrapping; the sum is computed again on each call.
      mHashCode = mName.hashCode() + 
                  31 * (mLongitude.hashCode()) + 
                  31 * 31 * (mLatitude.hashCode()) +
                  31 * 31 * 31 * (mLatitudeSpan.hashCode()) +
                  31 * 31 * 31 * 31 * (mLongitudeSpan.hashCode());
      return mHashCode;
   }
   
   /**
    * Two LocalObjects compare equal when all five fields match.
    */
   public boolean equals(Object aLocalObject)
   {
      if(!(aLocalObject instanceof LocalObject))
         return false;
      
      LocalObject other = (LocalObject) aLocalObject;
      // Comparison is exact string equality, so "45.0" and "45.00" count as different coordinates.
      return mName.equals(other.mName) &&
             mLatitude.equals(other.mLatitude) &&
             mLongitude.equals(other.mLongitude) &&
             mLatitudeSpan.equals(other.mLatitudeSpan) &&
             mLongitudeSpan.equals(other.mLongitudeSpan);
   }
   
   private int mHashCode = -1;
   private boolean mHashCodeInit = false;
   private String mName;
   private String mLatitude;
   private String mLongitude;
   private String mLatitudeSpan;
   private String mLongitudeSpan;
   
   public int compareTo(Object aObject)
   {
      return 0;
   }
     
}
