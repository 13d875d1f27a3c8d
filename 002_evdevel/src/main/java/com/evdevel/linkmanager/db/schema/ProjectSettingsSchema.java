/*
 * Holds the CREATE statements of a project database as three hashtables keyed by name: tables,
 * triggers and indexes, each filled by its own init method of AbstractSchemaSource. A table that
 * stands in for a foreign key names, in its TableSpec, the delete trigger that initTriggers stores
 * under the same key. Those triggers remove dependent rows before a parent row goes, so deleting a
 * target domain also deletes its target URLs and gathered referrers. Only create builds instances.
 */
package com.evdevel.linkmanager.db.schema;

import com.evdevel.db.schema.AbstractSchemaSource;
import com.evdevel.db.schema.TableSpec;

import java.util.Hashtable;

/**
 * The tables of one link manager project database (project.db in the project folder): the
 * project's preferences, its target domains and the target URLs under them (the domain's root
 * has the empty path), the search engines it asks, the link counts each engine gave for each
 * target URL on each update day, the linking pages (referrers) the engines listed, the links
 * read on those pages, the pages to check for links (prospects), the trigger templates (alerts)
 * and the link categories.
 */
public class ProjectSettingsSchema extends AbstractSchemaSource {

	private ProjectSettingsSchema(int version) {
		super(version);
	}

	/**
	 * The version is passed on to AbstractSchemaSource unchanged; none of the init methods here
	 * reads it, so every version gets the same statements.
	 */
	public static ProjectSettingsSchema create(int version) {
		return new ProjectSettingsSchema(version);
	}

	@Override
	protected void initTables() {
		tables = new Hashtable();

		tables.put("ProjectPreferences", new TableSpec(
				"CREATE TABLE ProjectPreferences ( \n" +
				"   Key TEXT PRIMARY KEY NOT NULL, \n" +
				"   Value TEXT \n" +
				"); \n",
				null, null));

		// Domain is UNIQUE, so adding a name already present fails; TargetDomainList reads Enabled
		// 0 as a switched-off domain and hands Color to java.awt.Color as an integer.
		tables.put("TargetDomain", new TableSpec(
				"CREATE TABLE TargetDomain ( \n" +
				"   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				"   Domain TEXT UNIQUE NOT NULL, \n" +
				"   Color INTEGER NOT NULL DEFAULT 0, \n" +
				"   Enabled INTEGER NOT NULL DEFAULT 1 \n" +
				"); \n",
				null, new String[] {"fkdelete_TargetDomain_id"}));

		// Path defaults to the empty string for the domain's root, as TargetUrl turns a null path
		// into the empty string; DomainID refers to TargetDomain.ID only through the delete
		// trigger, not a declared key.
		tables.put("TargetURL", new TableSpec(
				"CREATE TABLE TargetURL ( \n" +
				"   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				"   DomainID INTEGER NOT NULL, \n" +
				"   Path TEXT NOT NULL DEFAULT '', \n" +
				"   Enabled INTEGER NOT NULL DEFAULT 1 \n" +
				"); \n",
				null, new String[] {"fkdelete_TargetURL_id"}));

		tables.put("SearchEngine", new TableSpec(
				"CREATE TABLE SearchEngine ( \n" +
				"   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				"   Name TEXT UNIQUE NOT NULL \n" +
				"); \n",
				null, new String[] {"fkdelete_SearchEngine_id"}));

		// The composite key allows one count per engine, target URL and Date, so a second insert
		// for the same three values fails unless the statement replaces.
		tables.put("SearchEngineLinksInTime", new TableSpec(
				"CREATE TABLE SearchEngineLinksInTime ( \n" +
				"   SearchEngineID INTEGER NOT NULL, \n" +
				"   TargetID INTEGER NOT NULL, \n" +
				"   Date INTEGER NOT NULL, \n" +
				"   LinksCount INTEGER NOT NULL, \n" +
				"   PRIMARY KEY (SearchEngineID, TargetID, Date) \n" +
				"); \n",
				null, null));

		tables.put("GatheredReferrerURL", new TableSpec(
				"CREATE TABLE GatheredReferrerURL ( \n" +
				"   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				"   TargetDomainID INTEGER NOT NULL, \n" +
				"   Url TEXT NOT NULL, \n" +
				"   SearchEngineID INTEGER NOT NULL, \n" +
				"   Date INTEGER NOT NULL, \n" +
				"   Verified INTEGER NOT NULL DEFAULT 0, \n" +
				"   Title TEXT NOT NULL DEFAULT '', \n" +
				"   Description TEXT NOT NULL DEFAULT '', \n" +
				"   CategoryID INTEGER NOT NULL DEFAULT -1 \n" +
				"); \n",
				null, new String[] {"fkdelete_GatheredReferrerURL_id"}));

		// There is no key: each row is one link read on a referrer page, identical rows may
		// repeat, and ReferrerID is a GatheredReferrerURL.ID.
		tables.put("ReferrerLink", new TableSpec(
				"CREATE TABLE ReferrerLink ( \n" +
				"   ReferrerID INTEGER NOT NULL, \n" +
				"   LinkText TEXT NOT NULL DEFAULT '', \n" +
				"   Image INTEGER NOT NULL DEFAULT 0, \n" +
				"   Nofollow INTEGER NOT NULL DEFAULT 0 \n" +
				"); \n",
				null, null));

		tables.put("Prospect", new TableSpec(
				"CREATE TABLE Prospect ( \n" +
				"   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				"   Url TEXT UNIQUE NOT NULL, \n" +
				"   Date INTEGER NOT NULL \n" +
				"); \n",
				null, null));

		tables.put("TriggerTemplate", new TableSpec(
				"CREATE TABLE TriggerTemplate ( \n" +
				"   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				"   Name TEXT NOT NULL, \n" +
				"   Description TEXT NOT NULL DEFAULT '', \n" +
				"   Enabled INTEGER NOT NULL DEFAULT 1 \n" +
				"); \n",
				null, null));

		// Name is UNIQUE so that the INSERT OR IGNORE in ProjectDefaultsSchema adds the default
		// category only once.
		tables.put("Category", new TableSpec(
				"CREATE TABLE Category ( \n" +
				"   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				"   Name TEXT UNIQUE NOT NULL \n" +
				"); \n",
				null, null));
	}

	@Override
	protected void initTriggers() {
		triggers = new Hashtable();

		// Runs before the domain row is deleted, removing its target URLs and gathered referrers;
		// those deletes are the ones the TargetURL and GatheredReferrerURL triggers below watch.
		triggers.put("fkdelete_TargetDomain_id",
				"CREATE TRIGGER fkdelete_TargetDomain_id \n" +
				"BEFORE DELETE ON TargetDomain \n" +
				"FOR EACH ROW BEGIN \n" +
				"   DELETE from TargetURL WHERE DomainID = OLD.ID; \n" +
				"   DELETE from GatheredReferrerURL WHERE TargetDomainID = OLD.ID; \n" +
				"END; \n");

		// Clears the link counts stored with this URL's id as TargetID.
		triggers.put("fkdelete_TargetURL_id",
				"CREATE TRIGGER fkdelete_TargetURL_id \n" +
				"BEFORE DELETE ON TargetURL \n" +
				"FOR EACH ROW BEGIN \n" +
				"   DELETE from SearchEngineLinksInTime WHERE TargetID = OLD.ID; \n" +
				"END; \n");

		triggers.put("fkdelete_SearchEngine_id",
				"CREATE TRIGGER fkdelete_SearchEngine_id \n" +
				"BEFORE DELETE ON SearchEngine \n" +
				"FOR EACH ROW BEGIN \n" +
				"   DELETE from SearchEngineLinksInTime WHERE SearchEngineID = OLD.ID; \n" +
				"END; \n");

		triggers.put("fkdelete_GatheredReferrerURL_id",
				"CREATE TRIGGER fkdelete_GatheredReferrerURL_id \n" +
				"BEFORE DELETE ON GatheredReferrerURL \n" +
				"FOR EACH ROW BEGIN \n" +
				"   DELETE from ReferrerLink WHERE ReferrerID = OLD.ID; \n" +
				"END; \n");
	}

	@Override
	protected void initIndexes() {
		indexes = new Hashtable();

		// Only the referrer Date column is indexed; no other table gets an index here.
		indexes.put("idx_referrer_date",
				"CREATE INDEX idx_referrer_date ON GatheredReferrerURL ( Date ); \n");
	}
}
