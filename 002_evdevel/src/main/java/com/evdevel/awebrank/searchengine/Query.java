package com.evdevel.awebrank.searchengine;

import com.evdevel.AbstractApplication;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Represents the query data class.
 * Serializable since it is used in project's entities.
 */
public class Query implements Serializable
{
   public static final long serialVersionUID = 1111111L;

   public static final int kCustomSource = 0;
   public static final int kOvertureSource = 1;
   public static final int kWordTrackerSource = 2;
   public static final int kGoogleSource = 3;

   private static Class mInstance = null;

   private String mName;
   private int mPriority = 0;
   private int mColor = 0;
   private java.awt.Color mQueryColor = java.awt.Color.BLACK;
   private int mPrioritySource;
   private int mID = -1;
   private boolean mActive = true;
   private int mIndex = -1;
   private boolean mIsDelimiter = false;

   /**
    * Constructor from a properties stream value string.
    * @param aProp a properties string stream.
    * @param aSessionMigration whether the user is trying to migrate a session.
    */
   public Query(String aProp, boolean aSessionMigration)
   {
      // An empty string leaves mName null and every other field at its default; GetInstancesClass
      // relies on this to build a throwaway instance.
      if (0 == aProp.length())
         return;

      try
      {
         // StringTokenizer treats "|||" as a set of delimiter characters, so any run of '|' splits
         // tokens; "name|||5|||255|||0|||0" yields name, 5, 255, 0, 0, and empty fields between
         // pipes are skipped rather than returned.
         StringTokenizer pTokenizer = new StringTokenizer(aProp, "|||");
         String str = aProp;
         int red = 0;
         int green = 0;
         int blue = 0;

         if (pTokenizer.countTokens() > 0)
         {
            str = pTokenizer.nextToken();

            if (pTokenizer.hasMoreTokens())
            {
               mPriority = Integer.parseInt(pTokenizer.nextToken());
            }

            if (pTokenizer.hasMoreTokens())
            {
               // Once a fourth token exists, green and blue are read unconditionally, so a string
               // with only one or two color tokens throws NoSuchElementException and lands in the
               // catch below.
               red = Integer.parseInt(pTokenizer.nextToken());
               green = Integer.parseInt(pTokenizer.nextToken());
               blue = Integer.parseInt(pTokenizer.nextToken());
            }

            // The source is forced to custom only when at least one token exists; on the no-token
            // path it keeps the int default, which equals kCustomSource anyway.
            mPrioritySource = kCustomSource;
         }

         // Everything up to and including the first space is dropped; with no space indexOf gives
         // -1 and the whole token is kept, so "3 foo bar" becomes "foo bar".
         mName = str.substring(str.indexOf(" ") + 1);

         SetColor(red, green, blue);
      }
      catch (Exception e)
      {//if format is not valid we'll just say that the query is without any priority or color
         // Fields set before the failing parse keep their values, so a bad color can still leave a
         // parsed priority in place, while mName stays null and the color stays black.
         AbstractApplication.log(Level.INFO, e.getMessage(), e);
      }
   }

   /**
    * Constructor from data.
    * @param aID an integer
    * @param aQueryName a string
    * @param aQueryColor an integer
    * @param aPriority an integer
    * @param aPrioritySource an integer
    * @param aActive a boolean
    * @param aIndex an integer
    * @param aIsDelimiter a boolean
    */
   public Query(int aID, String aQueryName, int aQueryColor,
         int aPriority, int aPrioritySource,
         boolean aActive, int aIndex, boolean aIsDelimiter)
   {
      mName = aQueryName;
      mPriority = aPriority;
      mPrioritySource = aPrioritySource;
      mID = aID;
      mColor = aQueryColor;
      // Color(int) uses only the low 24 bits, so mColor may hold bits that mQueryColor does not.
      mQueryColor = new java.awt.Color(mColor);
      mActive = aActive;
      mIndex = aIndex;
      mIsDelimiter = aIsDelimiter;
   }

   /**
    * Creates a basic query only knowing its name
    * @param aQueryName The name of the query
    */
   public Query(String aQueryName)
   {
      mName = aQueryName;
   }

   /**
    * Constructor from another query
    * @param aQuery a basic query
    */
   public Query(Query aQuery)
   {
      mID = aQuery.GetID();
      mName = aQuery.GetName();
      mColor = aQuery.GetQueryColor();
      // The Color reference is shared; java.awt.Color is immutable, so sharing is harmless.
      mQueryColor = aQuery.mQueryColor;
      mActive = aQuery.GetActive();
      mPriority = aQuery.GetPriority();
      mPrioritySource = aQuery.GetPrioritySource();
      mIndex = aQuery.GetIndex();
      mIsDelimiter = aQuery.IsDelimiter();
   }

   /**
    * Constructor
    * @param aQueryName a string
    * @param aPriority an integer
    */
   public Query(String aQueryName, int aPriority)
   {
      mName = aQueryName;
      mPriority = aPriority;
   }

   public String GetName()
   {
      return mName;
   }

   public void SetName(String aName)
   {
      mName = aName;
   }

   public void SetPriority(int aPriority)
   {
      mPriority = aPriority;
   }

   public void SetIndex(int aIndex)
   {
      mIndex = aIndex;
   }

   /**
    * Sets a new color from its RGB values
    * @param red the red component.
    * @param green the green component.
    * @param blue the blue component.
    */
   public void SetColor(int red, int green, int blue)
   {
      // Components are not clamped, so values above 255 spill into the neighbouring channel;
      // red=1, green=2, blue=3 gives 0x010203 = 66051.
      mColor = (red * 0x10000) + (green * 0x100) + blue;

      try
      {
         mQueryColor = new java.awt.Color(mColor);
      }
      catch (IllegalArgumentException e)
      {
         // Color(int) masks the value to 24 bits, so this fallback to black is only reached if
         // that constructor throws; mColor keeps the unmasked sum either way.
         mQueryColor = new java.awt.Color(0, 0, 0);
      }
   }

   public int GetPriority()
   {
      return mPriority;
   }

   public int GetIndex()
   {
      return mIndex;
   }

   public java.awt.Color GetColor()
   {
      return mQueryColor;
   }

   public int GetQueryColor()
   {
      return mColor;
   }

   public void SetQueryColor(int aColor)
   {
      mColor = aColor;
      mQueryColor = new java.awt.Color(mColor);
   }

   @Override
   public String toString()
   {
      return GetName();
   }

   /**
    * Set the priority source.
    * @param aSourceValue index = the priority source.
    */
   public void SetPrioritySource(int aSourceValue)
   {
      // Any value outside the three known sources, including negative ones, falls back to
      // kCustomSource.
      switch (aSourceValue)
      {
      case kOvertureSource:
      case kWordTrackerSource:
      case kGoogleSource:
         mPrioritySource = aSourceValue;
         break;
      default:
         mPrioritySource = kCustomSource;
         break;
      }
   }

   /**
    * Retrieves the priority source settings.
    * @return the priority source settings.
    */
   public int GetPrioritySource()
   {
      return mPrioritySource;
   }

   /**
    * Sets the database ID for this query.
    * @param aID A database ID.
    */
   public void SetID(int aID)
   {
      mID = aID;

   }

   /**
    * Gets the database ID for this query.
    * @return A database ID.
    */
   public int GetID()
   {
      return mID;
   }

   /**
    * Gets whether the query is active.
    * @return True if the keyword is active, false otherwise
    */
   public boolean GetActive()
   {
      return mActive;
   }

   /**
    * Sets the keyword as active or inactive in ranking
    * @param aActive A boolean
    */
   public void SetActive(boolean aActive)
   {
      mActive = aActive;
   }

   /**
    * Compares two queries, ignoring the IDs, to check if they are the same.
    * Useful for checking if a query was modified after comparing to the one
    * stored in the database
    * @param obj The object to compare to
    * @return True if they are matching, false otherwise
    */
   public boolean equalsIgnoreId(Object obj)
   {
      if (this == obj)
         return true;
      if ((obj == null) || (obj.getClass() != this.getClass()))
         return false;
      // object must be a Query at this point
      Query test = (Query)obj;
      String name = test.GetName();
      // Colors are compared through the Color objects, not mColor, so two queries whose raw ints
      // differ only above bit 23 still compare equal here.
      if (!mQueryColor.equals(test.GetColor()))
         return false;
      if (!((mName == null && name == null) ||
            (mName != null && name != null && mName.equals(name))))
         return false;
      if (!(mPriority == test.GetPriority()))
         return false;
      if (!(mPrioritySource == test.GetPrioritySource()))
         return false;
      if (!(mActive == test.GetActive()))
         return false;
      if (!(mIndex == test.GetIndex()))
         return false;
      if (!(mIsDelimiter == test.IsDelimiter()))
         return false;
      return true;
   }

   /**
    * Compares two queries to determine if they are closely the same,
    * by checking each property represented on an object level
    * @param obj The object to compare to
    * @return True if they are considered to be equal
    */
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if ((obj == null) || (obj.getClass() != this.getClass()))
         return false;
      // object must be a Query at this point
      Query test = (Query)obj;
      // equalsIgnoreId repeats the identity and class checks; equality requires the same ID plus
      // every field it compares.
      return mID == test.GetID()
            && this.equalsIgnoreId((Object)obj);
   }

   /**
    * Creates a hash code that will be computed so that it will definitely
    * return the same value when two queries are the same. Useful when
    * tracking objects in hash based lists.
    * @return A hash code generated for this object
    */
   @Override
   public int hashCode()
   {
      // Built only from fields that equals also compares, so equal queries give equal hashes;
      // mActive, mIndex and mIsDelimiter are left out, which only adds collisions. The "+=" form
      // differs from the usual 31*h+x but stays deterministic, and overflow simply wraps.
      int hash = 7;
      hash += 31 * hash + mID;
      hash += 31 * hash + mPriority;
      hash += 31 * hash + mPrioritySource;
      hash += 31 * hash + mQueryColor.hashCode();
      hash += 31 * hash + (null == mName ? 0 : mName.hashCode());
      return hash;
   }

   /**
    * Returns the specific class instances
    * @return the class of the specific instance
    */
   public static Class GetInstancesClass()
   {
      // Lazily created without synchronization; concurrent first calls may each build an instance,
      // but they all store the same Class object.
      if (mInstance == null)
         mInstance = new Query("").getClass();
      return mInstance;
   }

   /**
    * Sets this query as a delimiter for ranking data or not
    * @param aIsDelimiter a boolean
    */
   public void SetDelimiter(boolean aIsDelimiter)
   {
      mIsDelimiter = aIsDelimiter;
   }

   /**
    * Returns whether this item is just a delimiter
    * @return true if this query is a delimiter for ranking data
    */
   public boolean IsDelimiter()
   {
      return mIsDelimiter;
   }
}
