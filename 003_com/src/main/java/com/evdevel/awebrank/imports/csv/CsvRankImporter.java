package com.evdevel.awebrank.imports.csv;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.crawl.AbstractRankTask;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.ReversedSEKeywordURLResultSet;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.project.MonthStorage;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectComponent;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.ImportThread;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.data.DateEntry;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

/**
 * This class handle the rank data importing from the CSV files. It handles the
 * project creation and later adding rank data for specified keywords and search engines.
 * The source represents the wizard step that initialize this class and the files and 
 * various data retrieved from that wizard
 */
public class CsvRankImporter extends Thread {

	private final static ResourceBundle bundle = Application.getResourceBundle();
	private  CsvImportWizardStep source;
	private  Project project;
	private ImportCsvTemplate template;
	private CsvLineSplitter lineParser;
	private SimpleDateFormat dateFormat;
	private ImportProgressView progressListener;
	private String lastDateText;
	private String lastMonthText;
	private int julianDay = -1;
	private HashSet skippedUrls;
	private MonthStorage monthDatabase;
	private Vector days;
	private ImportRankDataAdapter rankDataAdapter;
	private DayKey currentKey;
	private HashSet importedDomainIds;
	private Calendar calendar;
	
	/**
	 * Creates a new CSV Import object diven a wizard step !
	 */
	public CsvRankImporter(CsvImportWizardStep source) {
		this.source = source;
		this.template = this.source.getTemplate();
		this.project  = this.source.getProject();
		
		if (this.template == null)
			throw new IllegalArgumentException("Importing template cannot be null!");
		
		this.lineParser = new CsvLineSplitter(this.template.getTextDelimiter(), this.template.getCsvSeparator());
	}
	
	/**
	 * This function will initiate all the necessary data, get the project fields, query, search engines ..
	 * and .. create or update the project.
	 * The hole import progress is taking place here, from project creation(which might take a lot of time) to fill rank data 
	 */
	@Override
	public void run() {

		// reset the progress bar
		this.setProgressBarVisible(false);
		this.setCurrentStep(0);
		
		// The template's start row serves as the progress maximum, and each data row advances the
		// step by one.
		int rows = this.template.getStartRow();
		boolean create = this.template.isImportEnabled();
		
		this.setMaxSteps(rows);
		
		if(create) 
			this.setMessage(LocalizedStrings.format(bundle, "creating.project.database",this.template.getTimeZone()));
		else
			this.setMessage(LocalizedStrings.format(bundle, "updating.project.database",this.template.getTimeZone()));
		
		// variable used for loading up the domains, queries, ranks and stuff
		AbstractList columnIds, domains, queries, pages, keywords;

		// get the values from the template 
		columnIds = this.template.getValidColumnIds();
		queries = this.template.getQueries();
		pages = this.template.getDomainPages();
		domains = this.template.getDomainValues();
		keywords = this.template.getSelectedValues();
		
		String timeZone = this.template.getTimeZone();
		String timeFormat = this.template.getTimeFormat();
		
	    // depending on the case create or update the project
		if(create) 
			this.createProject(columnIds, queries, pages, domains, keywords, timeZone, timeFormat);
		else
			this.updateProject(domains);
		
		// just create it so we know in the end what we imported
		this.importedDomainIds = new HashSet();
		
		// show the progress bar while the rank data is imported
		this.setMessage(LocalizedStrings.getString(bundle, "importing.project.rankdata"));
		this.setProgressBarVisible(true);
		
		// insert rank data into database
		this.importRankData();
		
		if(create) {
			this.setMessage(LocalizedStrings.getString(bundle, "project.succesfully.imported"));
		} else {
			this.setMessage(LocalizedStrings.format(bundle, "event.update.project.stop", this.template.getTimeZone()));
		}

		// done with adding rank data, do the compute visibility for all imported stuff if that is the case
		if(this.template.isComputeVisibility()) {
			// Visibility is computed only over the days this import touched.
			new ImportThread(this.project, this.importedDomainIds, 2);
		}
		
		// invoke the finished importing method
		this.finishImporting();
		
	}

	/**
	 * Sets the progress view listener that will get various messages regarding the import process
	 * @param progressListener
	 */
	public void setProgressListener(ImportProgressView progressListener) {
		this.progressListener = progressListener;
	}
	
	/**
	 * Calls the application create project and .. creates the project
	 * @param columnIds
	 * @param queries
	 * @param pages
	 * @param domains
	 * @param keywords
	 * @param timeZone
	 * @param timeFormat
	 */
	private void createProject(AbstractList columnIds, AbstractList queries, AbstractList pages,
							   AbstractList domains, AbstractList keywords, String timeZone,
							   String timeFormat) {
		Application.CreateCSVProject(
				columnIds, null, 
				queries, 
				pages, 
				domains, 
				keywords, 
				timeZone, this.template.getValueMap());
		// final tweakings to the project information object, we need to set some proper
		// description for the project
		// get the project storage 
		ProjectResultSet pr = Application.GetStorage().getProjects((DatabaseAccess) null);
		// get the project id
		int projectId = pr.GetIdForProjectName(timeZone);
		// get the project information
		ProjectInformation pi = pr.GetProjectInfo(projectId);
		// set a very nice description
		pi.SetProjectDescription(timeFormat);
		// update the application storage
		Application.GetStorage().updateProject(pi);
	}
	
	/**
	 * Updates the existing project with the imported search engines, queries, domains and keywords
	 * @param domains
	 */
	private void updateProject(AbstractList domains) {

		// flag that indicate if we need to update the project
		boolean updateKeywords = false;
		
		// first check if we need to add keywords to project database 
		updateKeywords = this.addNewKeywords();
		
		// Search engines, queries and domains that are missing from the project are collected and
		// applied in one update call. The flag tells that call whether the keyword list changed.
		Application.UpdateProject(this.buildIdChanges(),
								  this.buildQueryChanges(),
								  this.buildDomainChanges(),
								  updateKeywords, false);
		
		// flush the source to make sure all the data are loaded
		this.flushSource();
		
		// The day list is loaded after the update and the cache flush, so it reflects what is
		// stored now.
		this.days = this.getAllDays(null);
		
		// make sure we have proper for pages and domains, we need to do this in order to be sure that 
		// everything is ok and no database exceptions will be thrown
		for(Iterator d = domains.iterator(); d.hasNext();) {
			// copy the database id to the imported domain
			DomainValue domain = (DomainValue)d.next();
			DomainValue other = null;
			// the stored site, found without the scheme as buildDomainChanges matched it
			for(Iterator s = this.project.GetStorage().getDomains(null).GetValues().iterator(); s.hasNext() && other == null;) {
				DomainValue site = (DomainValue)s.next();
				if(TextEscaper.stripProtocol(site.GetDomain()).equals(TextEscaper.stripProtocol(domain.GetDomain())))
					other = site;
			}
			
			if(other != null) {
				domain.SetId(other.GetId());
			}
			// set the page ids from database (the same story as before )
			for(Iterator p = domain.GetPages().iterator(); p.hasNext();) {
				DomainPage page = (DomainPage)p.next();
				// Each page also takes its stored id, for the same reason.
				page.SetId(this.project.GetDomainPage(other != null ? other.GetDomain() : domain.GetDomain(), page.GetPage(), null));
			}
		}
	}
	
	/**
	 * This method will update the project by adding new keywords
	 */
	private boolean addNewKeywords() {
		
		boolean needUpdate = false;
		
		AbstractList selectedKeywords = this.template.getSelectedValues();
		
		if(selectedKeywords == null || selectedKeywords.size() == 0) 
			return needUpdate;
		
		HashSet existingKeywords = this.project.GetStorage().getIndexAliases();
		// If the project has no keywords yet, the selected ones become the whole list.
		if(existingKeywords == null || existingKeywords.size() == 0) {
			this.project.GetStorage().setIndexAliases(new Vector(selectedKeywords));
			needUpdate = true;
			return needUpdate;
		}
				
		for(Iterator it = selectedKeywords.iterator(); it.hasNext(); ) {
			String keyword = (String)it.next();
			if(existingKeywords.contains(keyword)) {
				continue;
			}
			else {
				// Only keywords not yet present are added. The list is stored again only when at
				// least one was added.
				existingKeywords.add(keyword);
				needUpdate = true;
			}
		}
		
		// need to update project
		if(needUpdate) 
			this.project.GetStorage().setIndexAliases(new Vector(existingKeywords));
		
		// return the need for update
		return needUpdate;
	}
	
	/**
	 * Flushes the source, we need this to load the data
	 */
	private void flushSource() {
		this.source.clearCache();
	}
	
	/**
	 * Returns the changes in aliases for a specific domain
	 * @param original 
	 * @param cached
	 * @return
	 */
	private ProjectComponent buildAliasChanges(DomainValue original, DomainValue cached) {
		
		ArrayList newAlias = null;
		// get the aliases arrays
		AbstractList alias1 = original.GetAliases();
		AbstractList alias2 = cached.GetAliases();
		
		// Aliases are compared by exact string. Only those missing from the stored domain go into
		// a component for the stored domain's id.
		for(int i = 0; i<alias1.size(); i++) {
			String elementName = (String)alias1.get(i);
			boolean found = false;
			for(int j = 0; j<alias2.size(); j++) {
				String name = (String)alias2.get(j);
				if(elementName.equals(name)) 
					found = true;
			}
			if(!found) {
				if(newAlias == null) {
					newAlias = new ArrayList();
				}
				newAlias.add(elementName);
			}
		}
		
		if(newAlias == null) 
			return null;
		
		ProjectComponent component = new ProjectComponent();
		component.status = 9;
		component.value = newAlias;
		component.kind  = cached.GetId();
		component.label = cached.GetDomain();
		
		return component;
	}
	
	/**
	 * Compare the 2 domains and check their pages, see if the pages changed or not 
	 * @param original
	 * @param cached
	 * @return
	 */
	private ProjectComponent buildPageChanges(DomainValue original, DomainValue cached) {
		
		ArrayList newPages = null;
		
		ArrayList pages1 = original.GetPages();
		ArrayList pages2 = cached.GetPages();
		
		for(int i = 0; i < pages1.size(); i++) {
			
			DomainPage page1 = (DomainPage)pages1.get(i);
			
			boolean found = false;
			for(int j = 0; j < pages2.size(); j++) {
				DomainPage page2 = (DomainPage)pages2.get(j);
				if(page2.GetPage().equals(page1.GetPage()))
					found = true;
			}
			// A page missing from the stored domain is re-parented to it, so the new page carries
			// the stored domain's id.
			if(!found) {
				// so, we need to add this page to the cached domain but with associated key
				page1.SetDomain(cached);
				if(newPages == null) newPages = new ArrayList();
				newPages.add(page1);
				
			}
		}
	
		if(newPages == null) 
			return null;
		
		// else .. exit with proper value
		ProjectComponent pc = new ProjectComponent();
		pc.kind=cached.GetId();
		pc.status = 6;
		pc.value = newPages;
		return pc;
}
	
	/**
	 * Return the list of domain changes
	 * @return
	 */
	private ArrayList buildDomainChanges() {
		
		ArrayList component = null;
		component = new ArrayList();
		
		Collection domains = this.template.getDomainValues();
		Collection cached  = this.source.getDomains();
		
		ProjectComponent pc = null;
		
		// loop through all the domains, compare all the names
		for(Iterator d = domains.iterator(); d.hasNext(); ) {
			
			DomainValue domain  = (DomainValue)d.next();
			boolean found = false;
			
			// iterate through all values and .. compare 
			for(Iterator it = cached.iterator(); it.hasNext(); ) {
				DomainValue other = (DomainValue)it.next(); 
				
				// without the scheme: the URL step names a site by its host, the project as typed
				if(!TextEscaper.stripProtocol(other.GetDomain()).equals(TextEscaper.stripProtocol(domain.GetDomain()))) {
					continue;
				}
			
				found = true;
				
				// found this -> check for the same alias
				pc = buildPageChanges(domain, other);
				if(pc != null)
					component.add(pc);
				
				pc = buildAliasChanges(domain, other);
				if(pc != null)
					component.add(pc);
				
				// break the loop
				break;
			}
			
			// A domain with no stored counterpart is added as a whole, including its pages and
			// aliases.
			if(!found) {
				// we don;t have this domain .. create a new project component for this missing
				// domain
				pc = new ProjectComponent();
				pc.label = domain.GetDomain();
				pc.value = domain;
				pc.status = 5;
				component.add(pc);
			}		
		}
		
		return component;
	}

	/**
	 * Builds the changes for the queries normal queries or queries from the page as keywords
	 * @return
	 */
	private ArrayList buildQueryChanges() {
		
		ArrayList changes = null;
		changes = new ArrayList();
		
		Collection importedQueries = this.template.getQueries();
		AbstractList pageQueries = this.template.getDomainPages();
		
		// add the pages query to the import 
		// the final objects to be checked against the already imported objects
		Collection nqueries = importedQueries;
		if(pageQueries != null) {
			nqueries.addAll(pageQueries);
		}
		
		// get the cached queries
		ArrayList cachedQueries = new ArrayList();
		// for active ones 
		Vector aQueries = this.source.getQueries().GetValues(1);
		// if null ...
		if(aQueries != null) {
			cachedQueries.addAll(aQueries);
		}
		
		// get the non active ones
		aQueries = this.source.getQueries().GetValues(0);
		// and .. if not null_... 
		if(aQueries != null) {
			cachedQueries.addAll(aQueries);
		}
		
		// and .. check them, form nqueries ...
		for(Iterator it = nqueries.iterator(); it.hasNext(); ) {
			Query q = (Query)it.next();
			boolean found = false;
			
			for(int j = 0; j<cachedQueries.size(); j++) {
				Query qcached = (Query)cachedQueries.get(j);
				if(q.GetName().equals(qcached.GetName())) {
					// we have the query ..
					found = true;
				}
			}
			
			// if not found ... add
			if(!found) {
				ProjectComponent component = new ProjectComponent(q.GetName(), q);
				component.status = 5;
				component.builder = new ProjectComponent.ProjectComponentBuilder();
				// The nested component status records whether the new query starts as active or
				// inactive.
				if( q.GetActive()) {
					component.builder.build().status = 3;
				} else { 
					component.builder.build().status = 4;
				}
				changes.add(component);
			}
		}
		
		return changes;
	}
	
	/**
	 * Find the SE's that are not added to the list and retain the components in order to be added to the 
	 * imported project
	 * @return
	 */
	private ArrayList buildIdChanges() {

		ArrayList components = null;
		components = new ArrayList();
		
		Collection domains = this.template.getValidColumnIds();
		// Search engine ids are compared as strings against both the active and the inactive ids.
		// An engine is added only when it appears in neither set.
		Collection subEngines = this.source.getSearchEngines().GetValues("1");
		Collection subEnginesInactive = this.source.getSearchEngines().GetValues("0");
		
		Collection subEnginesFinal = new ArrayList();
		if(subEngines != null) subEnginesFinal.addAll(subEngines);
		if(subEnginesInactive != null) subEnginesFinal.addAll(subEnginesInactive);
		
		// iterate through all values and .. compare 
		for(Iterator it = domains.iterator(); it.hasNext(); ) {
			Integer i = (Integer)it.next();
			
			boolean found = false;
			
			String value = i.toString();
			
			// compare the values one by one
			Iterator it2 = subEnginesFinal.iterator();
			
			while(it2.hasNext() && !found) {
				String subEngineId = (String)it2.next();
				if(value.equals(subEngineId)) {
					found = true;
				}  
			}
			
			if(!found) {
				ProjectComponent component = new ProjectComponent(Integer.parseInt(value), 3);
				components.add(component);
			}
		}
			
		return components;
	}
	
	/**
	 * This is a very important method, this will actually fill the database with rank data imported 
	 * from that file
	 */
	private void importRankData() {
			
        BufferedReader reader = null;

        try {
            project.SetInstanceIsRunning(true);
             // The update lock and the running flag are set before any reading. The finally block
             // clears both even when reading fails or the import is cancelled.
             AbstractApplication.GetApplicationStorage().lockUpdateFile(this.project.getProjectName());

            // create the file input stream
            FileInputStream fis = new FileInputStream(this.template.getInputFilePath());
            // get the input stream reader
            InputStreamReader isr = new InputStreamReader(fis, this.template.getFileEncoding());
            // get the buffered reader for an easily parsing
            reader = new BufferedReader(isr);

            // the import adapter,
            this.rankDataAdapter = new ImportRankDataAdapter();

            // get the header line so we can skip it in case it is the case
            boolean header = this.template.isHeaderOnFirstRow();

            String value = null;
            // the current rows
            int startRowCounter = 0;

            // open the reader
            if (header) {
                // The header row is read and thrown away, but it still counts toward the progress
                // step.
                value = reader.readLine();
                // update the start row counter
                startRowCounter++;
            }

            while ((value = reader.readLine()) != null) {

                // check if we need to cancel the importing process - we need to check
                // the loading progress listener in order to see if we need to stop here
                if (this.isCanceled()) {
                    break;
                }

                // update the progress
                this.setCurrentStep(startRowCounter++);

                // parse the line and split it into more values
                String[] values = lineParser.splitLine(value);

                // Blank or unsplittable lines are skipped without stopping the import.
                if (values == null || values.length == 0) {
                    continue;
                }

                // else .. parse the line
                RankData data = this.parseRankLine(values);

                if (data == null) {
                    continue;
                }

                // without a valid day the import stops here
                if (this.julianDay == -1) {
                    break;
                }

                // key used to store the values and merge the data.
                // i need to create this one as the change of one of the items inside this structure
                // will provoke some data loss
                if (this.currentKey == null) {
                    try {
                        switchMonthDatabase();
                    } catch (Exception e) {
                        AbstractApplication.log(Level.INFO, "Could not change the month database in project " + Application.GetProject().getProjectName(), e);
                    }
                    this.currentKey = newSeKey(this.julianDay, data.GetSEId(), data.GetKeyId());
                    this.rankDataAdapter.addRankData(this.currentKey, data);
                    continue;
                } else if (this.currentKey.day == this.julianDay &&
                        this.currentKey.seId == data.GetSEId() &&
                        this.currentKey.keyId == data.GetKeyId()) {
                    this.rankDataAdapter.addRankData(this.currentKey, data);
                    continue;
                } else {
                    // we may switch the database ... only if needed !
                    if (this.currentKey.day != this.julianDay) {
                        try {
                            switchMonthDatabase();
                        } catch (Exception e) {
                            AbstractApplication.log(Level.INFO, "Could not change the month database in project " + Application.GetProject().getProjectName(), e);
                        }
                    }
                    this.currentKey = newSeKey(this.julianDay, data.GetSEId(), data.GetKeyId());
                    this.rankDataAdapter.addRankData(this.currentKey, data);
                }
            }
            //  append the last items ...
            this.rankDataAdapter.flushPending();
        } catch (FileNotFoundException fne) {
            AbstractApplication.log(Level.INFO, "Error creating stream: " + fne.getMessage(), fne);
        } catch (IOException e1) {
            AbstractApplication.log(Level.INFO, "Failed to read the line: " + e1.getMessage(), e1);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            // The month database stays null when no row produced a day, so closing is guarded.
            if (this.monthDatabase != null) {
                this.monthDatabase.closeMonth();
            }
            project.SetInstanceIsRunning(false);
            try {
                AbstractApplication.GetApplicationStorage().unlockUpdateFile(this.project.getProjectName());
            } catch (IOException e) {
                AbstractApplication.log(Level.INFO, "cannot release update lock when importing from CSV", e);
            }
        }
    }

	/**
	 * This method will switch to another month database in case that is the case to add the rank data 
	 * @throws Exception
	 */
	private void switchMonthDatabase() throws Exception {
	    
		boolean openvconnectionNeeded = false;
			    
	    Date day = (new JulianDay(this.julianDay)).GetGregorianDate();
	    
	    String key = this.formatMonthKey(day);
	    
	    // On the first call there is no month to compare against. The database for this day's
	    // month is opened without flushing, since nothing has been queued yet.
	    if( this.lastMonthText == null) {
	    	openvconnectionNeeded = false;
	    	this.lastMonthText = key;
	    	try {
				monthDatabase = (MonthStorage)this.project.GetMonthStorage();
				monthDatabase.openForDate(this.project.getProjectName(), day); 
			} catch (ConfigurationException e) {
				AbstractApplication.log(Level.INFO, "Cannot change database for day " + day, e);
			}	
    		return;
	    }
	    
	    // get the database key
	    if(this.lastMonthText.equals(key)) {
	    	openvconnectionNeeded = false;
	    } else {
	    	openvconnectionNeeded = true;
	    	this.lastMonthText = key;
	    }
	    
	    // change the database ? if needed
	    if(openvconnectionNeeded) {
	    	
	    	// Pending rows belong to the month that is still open, so they are written out before
	    	// the connection moves to the new month. Otherwise they would land in the wrong month
	    	// database.
	    	if(this.currentKey != null) 
	    		this.rankDataAdapter.flushPending();
	    	
			// change the month database
		    try {
				monthDatabase = (MonthStorage)this.project.GetMonthStorage();
				monthDatabase.openForDate(this.project.getProjectName(), day); 
			} catch (ConfigurationException e) {
				AbstractApplication.log(Level.INFO, "Cannot change database for day " + day, e);
			}
	    }
	}

	/** 
	 * This function will return the current date format
	 * @return
	 */
	private SimpleDateFormat getDateFormat() {
		
		// check the date format
		if(this.dateFormat == null) {
			// get the date format
			String format = this.template.getDateFormat();
			// get the simple date format
			this.dateFormat = new SimpleDateFormat(format);
		}
			
		return this.dateFormat;
	}

	/**
	 * Tells us if a certain gregorian day is imported or not, based on the julian day
	 * @param julianDay
	 * @return
	 */
	private boolean isDayImported(JulianDay julianDay) {
		
		if(julianDay == null) 
			return false;
		
		// check this ...
		if(this.template.isImportEnabled()) {
			return false;
		}
		
		if(!this.template.isValidationEnabled()){
			return false;
		}
		
		return this.containsDay(new DateEntry(julianDay.GetJulianDay(), true), null);
	}
	
	/**
	 * Parse the current line and try to see if we have all 4 stretagic values
	 * @param tokens
	 * @return
	 */
	private RankData parseRankLine(String[] tokens) {

		RankData rankData = null;

		// get the columns map
		final ColumnMapping columns = this.template.getLayout();
		// get the date format
		final SimpleDateFormat format = this.getDateFormat() ;

		final StringBuffer se = new StringBuffer();
		String query = null;
		String url = null;
		int page = -1;
		int position = -1;
		// get the rank high position
		int rankPos = this.template.getRankHighPosition();
		// get the text delimeter
		String textDelimeter = this.template.getTextDelimiter();

		// Checks against the template's queries and engine ids apply only when updating an
		// existing project. A freshly created project was built from exactly those values.
		boolean performChecks = (this.template.isImportEnabled()) ? false : true;
		
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i].trim();
			if (columns.isDateColumn(i)) {

				// try to parse the string date
				String textDate = TextUtils.stripAffix(token, textDelimeter);
				try {
					// check and avoid two concurrent dates
					if (textDate.equals(this.lastDateText)) {
						continue;
					}
					// get the date
					Date refDat = format.parse(textDate);
					// create it into gregorian date
					JulianDay refDay = new JulianDay(refDat);

					// In update mode with validation enabled, a line whose day the project already
					// holds is dropped as a whole.
					if(this.isDayImported(refDay)) {
						return null;
					}
					
					// julian day from date
					this.julianDay = refDay.GetJulianDay();
					this.lastDateText = textDate;

				} catch (ParseException p) {
					// On an unparsable date julianDay keeps its previous value, so the row is
					// filed under the last good day.
					AbstractApplication.log(Level.INFO, "Invalid date format : " + textDate + " " + p.getMessage(), p);
				}
			} else if (columns.isMultiColumn(i)) {
				// Several columns can make up the search engine name, joined with single spaces.
				// The joined text is then mapped to a search engine id through the template.
				if (se.length() > 0) {
					se.append(" ");
				}
				se.append(TextUtils.stripAffix(token, textDelimeter));
			} else if (columns.isKeywordColumn(i)) {
				query = TextUtils.stripAffix(token, textDelimeter);
			} else if (columns.isEngineColumn(i)) {
				url = TextUtils.stripAffix(token, textDelimeter);
			} else if (columns.isPageColumn(i)) {
				try {
					// The file's rank base is subtracted so stored values start at zero. For
					// example, with a high position of 1 a cell holding 3 becomes 2. A cell that
					// does not parse leaves -1.
					page = Integer.parseInt(TextUtils.stripAffix(token,textDelimeter)) - rankPos;
				} catch (Exception e) {
				}
			} else if (columns.isUrlColumn(i)) {
				try {
					position = Integer.parseInt(TextUtils.stripAffix(token, textDelimeter)) - rankPos;
				} catch (Exception p) {
				}
			}
		}
		
		Query kw = null;
		// try to get the real quick from the imported queries set
		kw = this.source.getQueries().GetQuery(query);

		// check
		if (kw == null) {
			return null;
		}

		// check if we need to perform the checks, for the validaiton of rank data
		if (performChecks && !this.template.containsQueryName(kw.GetName())) {
			return null;
		}

		// get the real id's of the query and the search engine, use this anywhere just to avoid
		// ids databse error .. 
		int seId = this.template.getColumnId(se.toString());

		if (!SearchEngineRegistry.getInstance().hasSubEngineId(seId)) {
			return null;
		}

		// check the columnd id
		if (performChecks && !this.template.containsColumnId(seId)) {
			return null;
		}

		// escape the text 
		url = TextEscaper.escape(url);
		
		// URLs that matched nothing before are remembered, so repeated rows with the same URL skip
		// the matching step.
		if (this.skippedUrls != null && this.skippedUrls.contains(url)) {
			return null;
		}
		
		int id = -1;
		ArrayList matched = null;
		
		// get the url id .. might be -1
		id = this.project.GetURLID(url);
		
		// if id < 0 ... we have to check if there is anything valid that matches that url
		if( id < 0) {
			// match the url against the domains (from the import source when checking),
			// the domain aliases and the project keywords
			matched = AbstractRankTask.findMatchingPages(url,
					performChecks ? this.template.getDomainValues() : this.project.GetStorage().getDomains(null).GetValues(),
					this.project.GetStorage().getDomainAliases(null),
					this.project.GetStorage().getIndexAliases());
			
			// An unknown URL that matches no domain, alias or keyword is skipped. Rows are stored
			// only for URLs tied to the project.
			if(matched == null || matched.size() == 0) {
				if(this.skippedUrls == null) {
					this.skippedUrls = new HashSet();
				}
				this.skippedUrls.add(url);
				return null;
			}
		}

		rankData = new RankData(url, position, page, id);
		rankData.SetMatchingURLs(matched);
		rankData.AttachQuery(kw);
		rankData.SetSEId(seId);
		
		return rankData;
	}
	
	/**
	 * Returns all the days from the database and save the value in the 
	 * cache, that is, store the value into this class in order to avoid 
	 * the repetitive calls to database
	 * @param access
	 * @return
	 */
	private Vector getAllDays(DatabaseAccess access) {
		
		// first check this
		if(!this.template.isValidationEnabled()) {
			// Without validation there is no day list, so containsDay treats every day as new.
			return null;
		}
		
		// if null
		if(this.days == null) { 
			// get all the days
			this.days = this.project.GetAllDays(access);
			// sort them
			Collections.sort(this.days);
		}
		return this.days;
	}
	
	/**
	 * Checks if the user cancelled the import operation from 
	 * one point or another, thus this needs to be checked 
	 * @return
	 */
	private boolean isCanceled() {
		
		if(this.progressListener != null) {
			return this.progressListener.IsCanceled();
		}
		
		return false;
	}

	/**
	 * Informs the ImportProgressListeneer to show or hide the proress bar depending if we need to do that
	 * @param value
	 */
	private void setProgressBarVisible(boolean value) {
		if(this.progressListener != null) {
			this.progressListener.SetProgressBarVisible(value);
		}
	}
	
	/**
	 * Checks if this project contains a specific date entry or not 
	 * @param dat
	 * @return
	 */
	private boolean containsDay(DateEntry dat, DatabaseAccess access) {

		if (dat == null) {
			return false;
		}
		
		// get the dates
		Vector dates = this.getAllDays(access);
		
		if(dates == null)
			return false;
		
		// use binary search
		return java.util.Collections.binarySearch(dates, dat) >= 0;
	}
	
	/**
	 * Informs the ProgressListener to build a new progress bar determined by the needs
	 * @param max
	 */
	private void setMaxSteps(int max) {
		if(this.progressListener != null) {
			this.progressListener.SetMaximSteps(max);
		}
	}
	
	/**
	 * Informs the listener about the current progress step
	 * @param current
	 */
	private void setCurrentStep(int current) {
		if(this.progressListener != null) {
			this.progressListener.SetCurrentStep(current);
		}
	}

	/**
	 * This message tells the listener to change the custom displayed message
	 * @param message
	 */
	private void setMessage(String message) {
		if(this.progressListener != null) {
			this.progressListener.SetMessage(message);
		}
	}
	
	/**
	 * call this method to announce the end of action for the import method
	 */
	private void finishImporting() {
		if(this.progressListener != null) {
			this.progressListener.FinishImporting();
		}		
	}

	private String formatMonthKey(Date dat) {
		if(this.calendar == null) {
			this.calendar = new GregorianCalendar();
		}
		this.calendar.setTime(dat);
		int month = this.calendar.get(Calendar.MONTH);
		int year  = this.calendar.get(Calendar.YEAR);
		
		// Calendar.MONTH is zero based, hence the +1. Every date in a month maps to the Julian day
		// of that month's first day, so for example any date from 1 to 31 March yields the same
		// key as 1 March.
		return String.valueOf(new JulianDay(year, month + 1, 1).GetJulianDay());
	}
	
	
	public static class DayKey {
		public int seId, keyId, urlId, day;
		public DayKey(int day, int inSeId, int inKeyId, int inUrlId) {
			this.seId = inSeId;
			this.keyId = inKeyId;
			this.urlId = inUrlId;
			this.day = day;
		}
		@Override
		public String toString() {
			return "day : " + this.day + " : se " + seId + " : key " + keyId + " : urlid " + urlId; 
		}
		@Override
		public boolean equals(Object obj) {
			if(this == obj) 
				return true;
			if(!(obj instanceof DayKey)) 
				return false;
			DayKey other = (DayKey)obj;
			return seId == other.seId && keyId == other.keyId && day == other.day && urlId == other.urlId; 
		}
		@Override
		public int hashCode() {
	         int result = 7;
	         // Each field is folded in order, so keys that differ only in which field holds a
	         // value still hash differently. Equal keys always hash the same, because equals
	         // compares the same four fields.
	         result += 31 * result + this.day;
	         result += 31 * result + this.seId;
	         result += 31 * result + this.keyId;
	         result += 31 * result + this.urlId;
	         return result;
		}
	}

	public static DayKey newFullKey(int day, int inSeId, int inKeyId, int inUrlId) {
		return new DayKey(day, inSeId, inKeyId, inUrlId);
	}
	
	public static DayKey newSeUrlKey(int day, int inSeId, int inUrlId) {
		// An unused part of a key is -1, so keys made by different factory methods never collide
		// with each other.
		return new DayKey(day, inSeId, -1, inUrlId); 
	}
	
	public static DayKey newSeKey(int day, int inSeId, int inKeyId) {
		return new DayKey(day, inSeId, inKeyId, -1);
	}
	
	public static DayKey newKeyUrlKey(int day, int inKeyId, int inUrlId) {
		return new DayKey(day, -1, inKeyId, inUrlId);
	}
	
	
	class ImportRankDataAdapter extends ProjectUpdater {
		private HashMap /*<seKeywordUrl, days>*/ urlSets = new HashMap();
		private static final int MAX_PENDING = 1000;
		private HashMap pending = new HashMap();
		private int pendingCount;
		@Override
		public String getUpdaterName() {
			return "ImportCSVRankDataAdapter";
		}
		/**
		 * Nothing is written and no transaction is opened when no rows are queued.
		 */
		public void flushPending() {
			if(pending.size() == 0)
				return;
			//flushing
			Project.updateDatabase(project.GetMonthStorage().getActiveDatabase(), project.GetProjectStorage().getDatabase(), this);
		}
		public void addRankData(DayKey k, RankData rd) {
			ArrayList inPending = (ArrayList) pending.get(k);
			if(inPending == null) {
				inPending = new ArrayList();
				pending.put(k, inPending);
			}
			inPending.add(rd);
			pendingCount++;
			// Once more than MAX_PENDING rows are queued, they are written in one batch so memory
			// stays bounded on large files. performUpdate resets the counter and clears the map
			// afterwards.
			if(pendingCount > MAX_PENDING) {
				Project.updateDatabase(project.GetMonthStorage().getActiveDatabase(), project.GetProjectStorage().getDatabase(), this);
			}
		}
		
		@Override
		public void performUpdate() throws SQLite.Exception {
			Integer day = null;
			HashSet domains;
			for(Iterator iter = pending.keySet().iterator(); iter.hasNext();) {
				DayKey key = (DayKey) iter.next();
				day = Integer.valueOf(key.day);
				// importedDomainIds collects the Julian days touched by this import, despite its
				// name. run hands it to ImportThread, and this check also registers each day in
				// the project's day list only once.
				if(!importedDomainIds.contains(day)) {
					importedDomainIds.add(day);
					// containsDay answers false when validation is disabled, so in that case every
					// newly seen day is passed to addDayToAllDays.
					if(!containsDay(new DateEntry(key.day, true), this)) {
						project.GetStorage().addDayToAllDays(day, this);
					}
				}
			}
			// The project and month statements each run in their own transaction and are committed
			// together at the end. A batch is therefore written as a whole, instead of one row at
			// a time.
			prepare("begin; ");
			execute("begin; ");
			Map.Entry entry;
			ArrayList rankList;
			ReversedSEKeywordURLResultSet reversedSEKeywordURLResultSet = null;
			ProjectStorage.SEKeywordURL tmpKey;
			int rankDataUrlId, seKeywordUrlId;
			for(Iterator iter = pending.entrySet().iterator(); iter.hasNext();) {
				entry      = (Map.Entry) iter.next();
				DayKey key = (DayKey) entry.getKey();
				rankList   = (ArrayList) entry.getValue();
				day        = Integer.valueOf(key.day);
				boolean datesExists = false;
				
				// The URL part is fixed at -1, so urlSets caches, per search engine and keyword
				// pair, the days for which dates were already added during this import.
				tmpKey = new ProjectStorage.SEKeywordURL(key.seId, key.keyId, -1);
				domains = (HashSet) urlSets.get(tmpKey);
				if(domains == null) {
					domains = new HashSet();
					urlSets.put(tmpKey, domains);
				}
				
				datesExists = domains.contains(day);
				
				// When a project is being created there is nothing stored yet to compare against.
				// Only in update mode are the stored top sites dates checked for this day.
				if(          (!datesExists) && 
							 (!template.isImportEnabled()) ) 
				{
					Iterator datesIter = project.GetStorage().getTopSitesDatesList(key.seId, key.keyId, this).iterator();
					DateEntry dateEntry;
					while(datesIter.hasNext()) {
						dateEntry = (DateEntry) datesIter.next();
						if(dateEntry.getJulianDay().GetJulianDay() == day.intValue()) {
							datesExists = true;
						}
					}
				}
				
				// For a new day the date is recorded for the pair. For a day that already exists,
				// update mode instead drops rows that duplicate stored ones.
				if(!datesExists) {
					domains.add(day);
					project.GetStorage().addDates(key.seId, key.keyId, key.day, false, this);
				} else {
					if(!template.isImportEnabled()) 
						mergeExistingRankData(rankList, key);
				}
					
				
				if(rankList.size() > 0) {
					reversedSEKeywordURLResultSet = project.GetStorage().getReversedSEKeywordURLs(key.seId, key.keyId, (DatabaseAccess) this);
					
					for(Iterator rankIter = rankList.iterator(); rankIter.hasNext(); ) {
						RankData rankData = (RankData)rankIter.next();
						rankDataUrlId = rankData.GetURLID();
						// A URL unknown when the line was parsed may have been added by an earlier
						// row in this batch. The lookup is repeated before the URL is added
						// together with its matched pages.
						if(rankDataUrlId < 0) {
							rankDataUrlId = project.GetURLID(rankData.GetURL(), this);
							if(rankDataUrlId < 0) {
								rankDataUrlId = project.AddURLMatched(	rankData.GetURL(), 
																		rankData.GetMatchingURLs(),
																		this);
							}
						}
						// Only rows with a non-negative position get rank rows. Rows whose
						// position column was missing or unparsable keep -1 and are skipped here.
						if(rankData.GetPosition() >= 0) {
							seKeywordUrlId = project.GetStorage().addSEKeywordURL(rankData.GetSEId(), rankData.GetKeyId(), rankDataUrlId, this, reversedSEKeywordURLResultSet);
							try {
								execute(SqlStatements.insertRankData(seKeywordUrlId, day, rankData.GetPosition(), rankData.GetPage()));
							} catch (SQLite.Exception se) {
								AbstractApplication.log(Level.INFO, "Failed to add rank data ", se);
							}
						}
					}
				}
			}
			prepare("commit; ");
			execute("commit; ");
			pending.clear();
			pendingCount = 0;
		}
		private void mergeExistingRankData(ArrayList rankList, DayKey key) throws SQLite.Exception {
			// Merging happens only when validation is off. With validation on, isDayImported
			// already rejects lines for days the project holds.
			if(template.isValidationEnabled()) {
				return;
			}
			ArrayList existingRanks = project.GetRankData(this, key.seId, key.keyId, null, key.day, -1, false, true, true);
			if(existingRanks == null) 
				return;
			HashSet pages = new HashSet();
			HashSet entries = new HashSet();
			RankData existingRankData;
			// Stored ranks with a position are keyed by position, and the others by URL id. An
			// incoming row is kept only when its own key is not among them, so existing positions
			// are never written twice.
			for(Iterator iter = existingRanks.iterator(); iter.hasNext();) {
				existingRankData = (RankData) iter.next();
				if(existingRankData.GetPosition() >= 0) {
					pages.add(existingRankData.GetPosition());
				} else {
					entries.add(existingRankData.GetURLID());
				}
			}
			ArrayList filtered = new ArrayList();
			RankData rankData;
			for(Iterator rankIter = rankList.iterator(); rankIter.hasNext();) {
				rankData = (RankData)rankIter.next();
				if(rankData.GetPosition() >= 0) {
					if(!pages.contains(rankData.GetPosition())) {
						filtered.add(rankData);
					}
				} else {
					if(!entries.contains(rankData.GetURLID())) {
						filtered.add(rankData);
					}
				}
			}
			// When every row is a duplicate the list ends up empty, and the caller then skips the
			// insert loop for this key.
			if(filtered.size() > 0) {
				rankList.clear();
				rankList.addAll(filtered);
			} else {
				rankList.clear();
			}
		}
	}
}
