/*
 * Holds one project's data: an id, a category, a map of general fields under the string keys "0"
 * to "5", and optional lists and preferences, where a null list means that part is not loaded.
 * Every constructor ends in the eight-argument one, which builds the map and fills the name,
 * description, three JulianDay dates and a Long size. Reset clears the map, lists, preferences and
 * id, and the date, size and name accessors need the map non-null. The address book, FTP book,
 * report FTP set, HF set and report emails are static, so one value is shared by every instance,
 * while the reports HF set belongs to each instance.
 */
package com.evdevel.project;

import com.evdevel.data.ProjectCategory;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ReportFTPResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.JulianDayCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This Class is a (struct) that has the information of a project. It contains
 * the general information of the project, its id, and the lists of schedulers,
 * report templates, backups and logger events associated with it.
 *
 */
@SuppressWarnings("unchecked")
public class ProjectInformation implements Serializable
{
   /**
    * Fixed serialization identity; changing it makes instances serialized earlier unreadable.
    */
   public static final long serialVersionUID = 1111111L;

   /**
    * Filled lazily by GetClass and kept for every later call.
    */
   private static Class mInstanceClass = null;
   public final static int kNotFound = -2;
   /**
    * kNotAvailable (-1) marks an unknown id, date or size; HasAllInformation and IsReset test mId
    * against it.
    */
   public final static int kNotAvailable = -1;
   public final static String kDefaultDescription = "";
   /**
    * Keys into mGeneralInformation; GetInformation takes one of these strings as its columnName.
    */
   public final static String kCreationDate   = "0";
   public final static String kLastUpdatedDate = "1";
   public final static String kLastBackupDate = "2";
   public final static String kSize = "3";
   public final static String kDescription = "4";

   public final static String kName = "5";

   /**
    * Holds a String under kName and kDescription, a JulianDay under each date key and a Long under
    * kSize.
    */
   protected HashMap mGeneralInformation;
   protected HashtableResultSet mPreferences;
   /**
    * Each list stays null until set; the Is...Loaded methods test for that null.
    */
   protected ArrayList mSchedulers;
   protected ArrayList mReportTemplates;
   protected int mId;
   protected ProjectCategory mProjectCategory;
   protected ArrayList mBackups;
   protected ArrayList mLoggerEvents;
   private boolean mDataIsUpdated = false;
   private boolean mDBVersionChanged;
   /**
    * Static, so a Set call from any caller replaces the value seen by all instances.
    */
   private static com.evdevel.util.address.AddressBook mAddressBook;
   private static com.evdevel.util.ftp.FtpBook mFTPBook;
   private static ReportFTPResultSet mReportsFTPResultSet;
   private HashtableResultSet mReportsHFResultSet;
   private static DoubleHashtableResultSet mHFResultSet;
   private static HashtableResultSet mReportEmails;

   public ProjectInformation()
   {
      // Name, description and category are null, so hashCode gives 0 and equals needs a name set
      // first.
      this(kNotAvailable, null, null, kNotAvailable, kNotAvailable, kNotAvailable, kNotAvailable, null);
   }


   public ProjectInformation(String projectName)
   {
      this(kNotAvailable, projectName, kDefaultDescription, kNotAvailable,
              kNotAvailable, kNotAvailable, kNotAvailable, null);
   }

   public ProjectInformation(String projectName, int creationDate, long sizeInBytes)
   {
      this(kNotAvailable, projectName, kDefaultDescription, creationDate, kNotAvailable,
              kNotAvailable, sizeInBytes, null);
   }

   /**
    * Copies id, description, dates and size from info, but not the lists, preferences or category;
    * a non-null info must have its dates and size set, since they are dereferenced.
    */
   public ProjectInformation(String newName, ProjectInformation info)
   {
      this((info != null ? info.GetProjectId() : kNotAvailable),
            newName,
            (info != null ? info.GetProjectDescription() : kDefaultDescription),
            (info != null ? info.GetCreationDate().GetJulianDay() : kNotAvailable),
            (info != null ? info.GetLastBackupDate().GetJulianDay() : kNotAvailable),
            (info != null ? info.GetLastUpdateDate().GetJulianDay() : kNotAvailable),
            (info != null ? info.GetSize().intValue() : kNotAvailable),
            null);
   }

   public ProjectInformation(int projectId, String name, String description,
                             int creationDate,
                             int backupDate, int updateDate, long sizeInBytes)
   {
      this(projectId, name, description, creationDate, backupDate, updateDate, sizeInBytes, null);

   }

   public ProjectInformation(int projectId, String name, String description,
                             int creationDate, int backupDate, int updateDate,
                             long sizeInBytes, ProjectCategory category)
   {
      // The map must exist before SetProjectName, which writes into it.
      mId = projectId;
      mGeneralInformation = new HashMap();
      SetProjectName(name);
      mGeneralInformation.put(kDescription, description);
      mGeneralInformation.put(kCreationDate, new JulianDay(creationDate));
      mGeneralInformation.put(kLastBackupDate, new JulianDay(backupDate));
      mGeneralInformation.put(kLastUpdatedDate, new JulianDay(updateDate));
      // GetSize casts this entry back to Long.
      mGeneralInformation.put(kSize, JulianDayCache.cachedLong(sizeInBytes));
      mProjectCategory = category;
   }

   /**
    * True only when the id is known, the map exists and at least one of the five parts is loaded:
    * id 7 with only schedulers set gives true, and id -1 gives false whatever is loaded.
    */
   public boolean HasAllInformation()
   {
      if ((mId == kNotAvailable) || (mGeneralInformation == null))
      {
         return false;
      }
      return((mSchedulers != null) || (mReportTemplates != null) || (mPreferences != null)
              || (mBackups != null) || (mLoggerEvents != null));
   }

   /**
    * Returns false always; no field here records inputs.
    */
   public boolean IsInputLoaded()
   {
      return false;
   }

   public boolean IsSchedulerLoded()
   {
      return(mSchedulers != null);
   }

   public boolean IsReportLoaded()
   {
      return(mReportTemplates != null);
   }

   public boolean IsTriggerLoaded()
   {
      return false;
   }

   public boolean IsExportLoaded()
   {
      return false;
   }

   public boolean IsNotesLoaded()
   {
      return false;
   }

   public boolean IsLogLoaded()
   {
      return(mLoggerEvents != null);
   }

   /**
    * Stores the caller's list itself, so later changes to it show through GetBackups.
    */
   public void SetBacukps(ArrayList backups)
   {
      mBackups = backups;
   }

   public ArrayList GetBackups()
   {
      return mBackups;
   }

   public void SetProjectCategory(ProjectCategory projectCategory)
   {
      mProjectCategory = projectCategory;
   }

   public ProjectCategory GetProjectCategory()
   {
      return mProjectCategory;
   }

   public void SetProjectId(int projectId)
   {
      mId = projectId;
   }

   public int GetProjectId()
   {
      return mId;
   }

   /**
    * Throws NullPointerException after Reset, as the map is then null.
    */
   public void SetProjectName(String name)
   {
      mGeneralInformation.put(kName, name);
   }

   public String GetProjectName()
   {
      return(String) mGeneralInformation.get(kName);
   }

   public void SetProjectDescription(String description)
   {
      mGeneralInformation.put(kDescription, description);
   }

   public String GetProjectDescription()
   {
      return(String) mGeneralInformation.get(kDescription);
   }

   /**
    * This function returns a map holding the general information of 
    * the project ('name', 'creation date', 'last update date', 'backup date', 'size', 'description')
    * 
    * @return general information of the project
    */
   public HashMap GetGeneralInformation()
   {
      return mGeneralInformation;
   }

   public void SetGeneralInformation(HashMap info)
   {
      mGeneralInformation = info;
   }

   public ArrayList GetReportTemplates()
   {
      return mReportTemplates;
   }

   public void SetReportTemplates(ArrayList reportTemplates)
   {
      mReportTemplates = reportTemplates;
   }

   public ArrayList GetSchedulers()
   {
      return mSchedulers;
   }

   public void SetSchedulers(ArrayList schedulers)
   {
      mSchedulers = schedulers;
   }

   public void SetPreferences(HashtableResultSet preferences)
   {
      mPreferences = preferences;
   }

   public HashtableResultSet GetPreferences()
   {
      return mPreferences;
   }

   /**
    * Returns null once the map is cleared; for a date or size key the String cast fails, since
    * those entries are JulianDay or Long.
    */
   public String GetInformation(String columnName)
   {
      if (mGeneralInformation == null)
      {
         return null;
      }

      return(String) mGeneralInformation.get(columnName);
   }

   public void SetUpdated(boolean updated)
   {
      mDataIsUpdated = updated;
   }

   public boolean IsUpdated()
   {
      return mDataIsUpdated;
   }

   public void SetDBVersionChanged(boolean changed)
   {
      mDBVersionChanged = changed;
   }

   public boolean HasDBVersionChanged()
   {
      return mDBVersionChanged;
   }

   /**
    * Tests exactly what Reset clears; backups, logger events, category and the two flags are not
    * part of the check.
    */
   public boolean IsReset()
   {
      return(mGeneralInformation == null && mSchedulers == null && mReportTemplates == null
              && mPreferences == null && mId == kNotAvailable);
   }

   public void Reset()
   {
      mGeneralInformation = null;
      mSchedulers = null;
      mReportTemplates = null;
      mPreferences = null;
      mId = kNotAvailable;
   }

   /**
    * Two threads making the first call together may each build an instance, but both store the
    * same Class.
    */
   public static Class GetClass()
   {
      if (mInstanceClass == null)
      {
         mInstanceClass = (new ProjectInformation()).getClass();
      }

      return mInstanceClass;
   }

   /**
    * A null argument is ignored and the stored date kept; the same holds for the other date
    * setters and SetSize.
    */
   public void SetCreationDate(JulianDay creationDate)
   {
      if (creationDate != null)
      {
         GetGeneralInformation().put(kCreationDate, creationDate);
      }
   }

   public JulianDay GetCreationDate()
   {
      return(JulianDay) GetGeneralInformation().get(kCreationDate);
   }

   public void SetLastBackupDate(JulianDay lastBackupDate)
   {
      if (lastBackupDate != null)
      {
         GetGeneralInformation().put(kLastBackupDate, lastBackupDate);
      }
   }

   public JulianDay GetLastBackupDate()
   {
      return(JulianDay) GetGeneralInformation().get(kLastBackupDate);
   }

   public void SetLastUpdateDate(JulianDay lastUpdateDate)
   {
      if (lastUpdateDate != null)
      {
         GetGeneralInformation().put(kLastUpdatedDate, lastUpdateDate);
      }
   }

   public JulianDay GetLastUpdateDate()
   {
      return(JulianDay) GetGeneralInformation().get(kLastUpdatedDate);
   }

   public void SetSize(Long size)
   {
      if (size != null)
      {
         GetGeneralInformation().put(kSize, size);
      }
   }

   public Long GetSize()
   {
      return(Long) GetGeneralInformation().get(kSize);
   }

   public String toString()
   {
      return this.mId + " " + GetProjectName();
   }

   /**
    * Equal means same id and same name; this object's name must be non-null, as equals is called
    * on it.
    */
   public boolean equals(Object obj)
   {
      if (obj == null)
      {
         return false;
      }
      if (!(obj instanceof ProjectInformation))
      {
         return false;
      }
      ProjectInformation projectInfo = (ProjectInformation) obj;

      return(mId == projectInfo.GetProjectId() && GetProjectName().equals(
              projectInfo.GetProjectName()));
   }

   /**
    * Uses only the name, so objects that are equal by id and name always give the same hash.
    */
   public int hashCode()
   {
      String projectName = GetProjectName();

      if (projectName == null)
      {
         return 0;
      }

      return projectName.hashCode();
   }

   /**
    * This function returns an array list holding the logger events associated with the project
    *
    * @return logger events
    */
   public ArrayList GetLoggerEvents()
   {
      return mLoggerEvents;
   }

   public void SetLoggerEvents(ArrayList loggerEvents)
   {
      mLoggerEvents = loggerEvents;
   }

   /**
    * Get the shared address book, if any
    * @return com.evdevel.util.address.AddressBook
    */
   public static com.evdevel.util.address.AddressBook GetAddressBook()
   {
      return mAddressBook;
   }

   public static void SetAddressBook(com.evdevel.util.address.AddressBook addressBook)
   {
      mAddressBook = addressBook;
   }

   /**
    * Get the shared FTP book, if any
    * @return com.evdevel.util.ftp.FtpBook
    */
   public static com.evdevel.util.ftp.FtpBook GetFTPBook()
   {
      return mFTPBook;
   }

   public static void SetFTPBook(com.evdevel.util.ftp.FtpBook ftpBook)
   {
      mFTPBook = ftpBook;
   }

   public HashtableResultSet GetReportsHFResultSet()
   {
      return mReportsHFResultSet;
   }

   public void SetReportsHFResultSet(HashtableResultSet reportsHFResultSet)
   {
      mReportsHFResultSet = reportsHFResultSet;
   }

   public static DoubleHashtableResultSet GetHFResultSet()
   {
      return mHFResultSet;
   }

   public static void SetHFResultSet(DoubleHashtableResultSet HFResultSet)
   {
      mHFResultSet = HFResultSet;
   }

   public static HashtableResultSet GetReportEmails()
   {
      return mReportEmails;
   }

   public static void SetReportEmails(HashtableResultSet reportEmails)
   {
      mReportEmails = reportEmails;
   }

   /**
    * Get the report-FTP result set
    *
    * @return ReportFTPResultSet
    */
   public static ReportFTPResultSet GetReportsFTPResultSet()
   {
      return mReportsFTPResultSet;
   }

   public static void SetReportsFTPResultSet(ReportFTPResultSet reportsFTPResultSet)
   {
      mReportsFTPResultSet = reportsFTPResultSet;
   }

   /**
    * Codes 0 to 8 naming kinds of project information; no method in this class reads them.
    */
   public final static int kBasicInfo = 0;
   public final static int kInputsInfo = 1;
   public final static int kReportsInfo = 2;
   public final static int kTriggersInfo = 3;
   public final static int kExportsInfo = 4;
   public final static int kBackupsInfo = 5;
   public final static int kNotesInfo = 6;
   public final static int kLogEventsInfo = 7;
   public final static int kSchedulerInfo = 8;
}
