/*
 * Describes the SQL schema of the rank store as an AbstractSchemaSource. Six CREATE TABLE
 * statements are kept by table name, each wrapped in a TableSpec together with the name of its
 * index. The trigger map is left empty, and the CREATE INDEX statements are kept by index name.
 * getInstance hands out one shared instance, and the three init methods fill the tables, triggers
 * and indexes maps inherited from the base class.
 */
package com.evdevel.awebrank.db.schema;

import com.evdevel.db.schema.AbstractSchemaSource;
import com.evdevel.db.schema.TableSpec;

import java.util.Hashtable;

 public class RankSchema extends AbstractSchemaSource
 {
   //----------------------------------------------------------------------
  private static RankSchema mThis=null;
	
	/**
	 * Returns the class instance, based on the version 
	 */
	public static RankSchema getInstance(int version)
	{
		// Only the version given on the first call is used; later calls return the existing
		// instance whatever version they pass.
		if (mThis==null)
			mThis = new RankSchema(version);

		return mThis;
	} 
 
 //----------------------------------------------------------------------	
 	
 	private RankSchema( int version )
   {
 		// The constructor is private, so instances come only from getInstance.
 		super(version);
   }

 //----------------------------------------------------------------------    

 	@Override
 	protected void initTables()
 	{
		// A fresh map is assigned on each call, so earlier table entries are replaced rather than
		// merged.
		tables = new Hashtable();
			
		// The name in each String array matches a key of the indexes map filled in initIndexes.
		tables.put( "RankData", new TableSpec("CREATE TABLE RankData ( \n" + 
		"     SEKeyURLID INTEGER NOT NULL, \n" + 
		"     Date INTEGER NOT NULL, \n" + 
		"     Position INTEGER NOT NULL, \n" + 
		"     Page INTEGER NOT NULL \n" + 
		");\n",
		new String[] {"idx_rankdata"}, null) );

		tables.put( "TopSitesInTime", new TableSpec("CREATE TABLE TopSitesInTime ( \n" + 
		"     ID INTEGER NOT NULL, \n" + 
		"     Date INTEGER NOT NULL, \n" + 
		"     Pos INTEGER NOT NULL \n" + 
		");\n",
		new String[] {"idx_topsitesintime"}, null) );

		// Columns from Top3 onward carry DEFAULT 0, so inserts that name only the earlier columns
		// still satisfy NOT NULL.
		tables.put( "VisibilityInTime", new TableSpec("CREATE TABLE VisibilityInTime ( \n" + 
		"     PageID INTEGER NOT NULL, \n" + 
		"     Date INTEGER NOT NULL, \n" + 
		"     FirstPlace INTEGER NOT NULL, \n" + 
		"     Top5 INTEGER NOT NULL, \n" + 
		"     Top10 INTEGER NOT NULL, \n" + 
		"     Top20 INTEGER NOT NULL, \n" + 
		"     Top30 INTEGER NOT NULL, \n" + 
		"     Ranked INTEGER NOT NULL, \n" + 
		"     NotRanked INTEGER NOT NULL, \n" + 
		"     Visibility INTEGER NOT NULL, \n" + 
		"     LandeTo INTEGER NOT NULL, \n" + 
		"     Updated INTEGER NOT NULL, \n" + 
		"     SEs INTEGER NOT NULL, \n" + 
		"     Keys INTEGER NOT NULL, \n" + 
		"     Top3 INTEGER NOT NULL DEFAULT 0,\n" + 
	    "     MovedUp INTEGER NOT NULL DEFAULT 0,\n" +
		"     NetMovedUp INTEGER NOT NULL DEFAULT 0,\n" +
		"     MovedDown INTEGER NOT NULL DEFAULT 0,\n" +
		"     NetMovedDown INTEGER NOT NULL DEFAULT 0, \n" +
	    "     NotChanged INTEGER NOT NULL DEFAULT 0, \n" +
		"     Added INTEGER NOT NULL DEFAULT 0, \n" +
		"     Dropped INTEGER NOT NULL DEFAULT 0 \n" +
		");\n",
		new String[] {"idx_visibilityintime"}, null) );

		// Holds the same counters as VisibilityInTime, but rows are split by an SEID column, which
		// takes the place of the SEs count column.
		tables.put( "VisibilityInTimeForSE", new TableSpec("CREATE TABLE VisibilityInTimeForSE ( \n" + 
			"     PageID INTEGER NOT NULL, \n" +
			"     SEID INTEGER NOT NULL, \n" +
			"     Date INTEGER NOT NULL, \n" +
			"     FirstPlace INTEGER NOT NULL, \n" +
			"     Top5 INTEGER NOT NULL, \n" +
			"     Top10 INTEGER NOT NULL, \n" +
			"     Top20 INTEGER NOT NULL, \n" +
			"     Top30 INTEGER NOT NULL, \n" +
			"     Ranked INTEGER NOT NULL, \n" +
			"     NotRanked INTEGER NOT NULL, \n" +
			"     Visibility INTEGER NOT NULL, \n" +
			"     LandeTo INTEGER NOT NULL, \n" +
			"     Updated INTEGER NOT NULL, \n" +
			"     Keys INTEGER NOT NULL, \n" +
			"     Top3 INTEGER NOT NULL DEFAULT 0, " +
			"    MovedUp INTEGER NOT NULL DEFAULT 0,\n" +
		    "     NetMovedUp INTEGER NOT NULL DEFAULT 0,\n" +
			"     MovedDown INTEGER NOT NULL DEFAULT 0,\n" +
			"     NetMovedDown INTEGER NOT NULL DEFAULT 0, \n" +
		    "     NotChanged INTEGER NOT NULL DEFAULT 0, \n" +
			"     Added INTEGER NOT NULL DEFAULT 0, \n" +
			"     Dropped INTEGER NOT NULL DEFAULT 0 \n" +
			");\n",
			new String[] {"idx_visibilityintimeforse"}, null) );

		// NumberOfResults is the only column here that may be NULL; when it is omitted from an
		// insert it falls back to 0.
		tables.put( "CompetitionInTime", new TableSpec("CREATE TABLE CompetitionInTime ( \n" + 
			"      SeID INTEGER NOT NULL, \n" +
			"      KeyID INTEGER NOT NULL, \n" +
			"      NumberOfResults INTEGER DEFAULT 0, \n" +
			"      Date INTEGER NOT NULL)" +
			";\n",
			new String[] {"idx_competitionsekeydate"}, null) );
		
		// PageRank, AlexaRank and DomainIp lack NOT NULL, so a row can be stored with only the URL
		// ID and Date known.
		tables.put( "AnalysisData", new TableSpec("CREATE TABLE AnalysisData ( \n" + 
			"   WebsiteURLId INTEGER NOT NULL, \n" +
			"   PageRank INTEGER, \n" +
			"   AlexaRank INTEGER, \n" +
			"   DomainIp TEXT, \n" +
			"   Date INTEGER NOT NULL \n" +
			");" +
			" \n",
			new String[] {"idx_analysisdata"}, null) );
 			}

 	  //----------------------------------------------------------------------	
 	  
   @Override
   protected void initTriggers()
 	{
 		// No triggers are defined; the map is still created so the field is not left null.
 		triggers = new Hashtable();
    }
     
	  //----------------------------------------------------------------------	
 	
   @Override
   protected void initIndexes()
 	{
 		indexes = new Hashtable();
        
 		// Map keys are the names listed in the TableSpec arrays above; VisibilityInTimeForSE gets
 		// a two-column index on PageID then SEID.
 		indexes.put("idx_rankdata", "CREATE INDEX idx_rankdata ON RankData ( SEKeyURLID ); \n");
        indexes.put("idx_topsitesintime", "CREATE INDEX idx_topsitesintime ON TopSitesInTime ( ID ); \n");
        indexes.put("idx_visibilityintime", "CREATE INDEX idx_visibilityintime ON VisibilityInTime ( PageID ); \n");
        indexes.put("idx_visibilityintimeforse", "CREATE INDEX idx_visibilityintimeforse ON VisibilityInTimeForSE ( PageID, SEID ); \n");
        indexes.put("idx_analysisdata", "CREATE INDEX idx_analysisdata ON AnalysisData ( WebsiteURLId ); \n");
        // The UNIQUE index allows at most one CompetitionInTime row for each combination of SeID,
        // KeyID and Date.
        indexes.put("idx_competitionsekeydate", "CREATE UNIQUE INDEX idx_competitionsekey ON CompetitionInTime ( SeID, KeyID, Date ); \n");
 	}

}
