/*
 * Holds one project's search settings: three flags that choose whether the engine, query and URL
 * lists come from the Project, thread, timeout and retry counts, four more flags, a report name,
 * an application folder, and four String lists. saveTemplate writes them as named templates under
 * the project folder's templates directory, and loadTemplate reads them back. loadTemplate reads
 * otherinfo.dat first, because the flags it sets decide whether each list is taken from the
 * Project or read from its own .dat file. loadEmails separately appends addresses from an
 * emails.dat at the project root. File errors are logged through the given Logger with localized
 * messages, not thrown to callers.
 */
package com.evdevel.awebrank.project;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.report.Reporter;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains the search settings for a single project.
 */
public class ProjectSettings {
	//Global settings
	private boolean useProjectEngines;
	/**
	 * When true, loadTemplate takes the queries from the Project and saveTemplate writes no
	 * queries.dat; the engine and URL flags before and after this one work the same way for their
	 * lists.
	 */
	private boolean useProjectQueries;
	private boolean useProjectUrls;
	private int threads;
	private int timeout;
	private int retries;
	private boolean followLinks;
	private boolean saveCookies;
	private boolean stripParams;
	private boolean useProxy;
	
	//Output settings
	private String reportName;
	private String applicationFolder;
	
	//Local settings
	private ArrayList emails;
	/**
	 * Raw lists of String lines; writeLines casts each element to String when saving.
	 */
	private ArrayList searchEngines;
	private ArrayList queries;
	private ArrayList urls;
	
	private Project project;
	private Logger logger;
	private ResourceBundle messages;

	/**
	 * Leaves the flags false, the counts 0 and the strings and lists null until setters or
	 * loadTemplate fill them.
	 */
	public ProjectSettings(Project project, Logger log, ResourceBundle messages){
		this.project = project;
		this.logger = log;
		this.messages = messages;
	}
	
	public ProjectSettings(Project project, Logger log, ResourceBundle messages,
							boolean useProjectEngines, boolean useProjectQueries, boolean useProjectUrls, 
							int threads, int timeout, int retries, boolean followLinks, 
							boolean saveCookies, boolean stripParams, boolean useProxy, String reportName, 
							String applicationFolder){
		this.project = project;
		this.logger = log;
		this.messages = messages;

		this.useProjectEngines = useProjectEngines;
		this.useProjectUrls = useProjectUrls;
		this.useProjectQueries = useProjectQueries;
		this.threads = threads;
		this.timeout = timeout;
		this.retries = retries;
		this.followLinks = followLinks;
		this.saveCookies = saveCookies;
		this.stripParams = stripParams;
		this.useProxy = useProxy;
		// A null report name or folder falls back to Reporter.reportTitle or
		// Application.GetApplicationFolder(), the same rule applySettings uses.
		if (reportName != null)
			this.reportName = reportName;
		else
			this.reportName = Reporter.reportTitle;
		if (applicationFolder != null)
			this.applicationFolder = applicationFolder;
		else
			this.applicationFolder = Application.GetApplicationFolder();
	}
	
	public int getThreads(){
		return this.threads;
	}
	
	public void setThreads(int value){
		this.threads = value;
	}
	
	public int getTimeout(){
		return this.timeout;
	}
	
	public boolean getStripParams(){
		return this.stripParams;
	}
	
	public boolean getUseProxy(){
		return this.useProxy;
	}
	
	public boolean getSaveCookies(){
		return this.saveCookies;
	}
	
	public boolean getFollowLinks(){
		return this.followLinks;
	}
	
	public int getRetries(){
		return this.retries;
	}
	
	public boolean getUseProjectEngines(){
		return this.useProjectEngines;
	}
	
	public boolean getUseProjectQueries(){
		return this.useProjectQueries;
	}
	
	public boolean getUseProjectUrls(){
		return this.useProjectUrls;
	}
	
	public String getReportName(){
		return this.reportName;
	}
	
	public String getApplicationFolder(){
		return this.applicationFolder;
	}
	
	/**
	 * These getters return the list object held here, so a caller's changes to it show in later
	 * saves.
	 */
	public ArrayList getSearchEngines(){
		return this.searchEngines;
	}

	public ArrayList getQueries(){
		return this.queries;
	}

	public ArrayList getUrls(){
		return this.urls;
	}

	public ArrayList getEmails(){
		return this.emails;
	}
	
	public void setSearchEngines(ArrayList s){
		this.searchEngines = s;
	}

	public void setQueries(ArrayList q){
		this.queries = q;
	}

	public void setUrls(ArrayList u){
		this.urls = u;
	}

	public void setEmails(ArrayList e){
		this.emails = e;
	}
	
	/**
	 * Reads from projectPath/templates/name/, e.g. "/p" and "t" give "/p/templates/t/". If
	 * otherinfo.dat or a needed engines, queries or urls file is missing, the exception ends the
	 * load at that step, so the fields already read keep their new values and the rest keep their
	 * old ones.
	 */
	public void loadTemplate(String name){
		String projectPath = this.project.GetProjectPath();
		String fileName = null;
		String templatePath = new StringBuffer().
									append(projectPath).
									append(File.separator).
									append("templates").
									append(File.separator).
									append(name).
									append(File.separator).
									toString();
		try{
			fileName = new StringBuffer().append(templatePath).append("otherinfo.dat").toString();
			loadOtherInfo(fileName);
			
			// Flags were just set by loadOtherInfo, so this choice reflects the template, not
			// earlier state.
			if (this.useProjectEngines)
				this.searchEngines = this.project.GetSearchEngineNames();
			else{
				this.searchEngines = new ArrayList();
				fileName = new StringBuffer().append(templatePath).append("engines.dat").toString();
				readLines(this.searchEngines, fileName);
			}
			
			if (this.useProjectQueries)
				this.queries = this.project.GetQueries();
			else{
				this.queries = new ArrayList();
				fileName = new StringBuffer().append(templatePath).append("queries.dat").toString();
				readLines(this.queries, fileName);
			}
			
			if (this.useProjectUrls)
				this.urls = this.project.GetClientURLs();
			else{
				this.urls = new ArrayList();
				fileName = new StringBuffer().append(templatePath).append("urls.dat").toString();
				readLines(this.urls, fileName);
			}
		
			// Emails are reset on every load; a missing emails.dat leaves this list empty instead
			// of failing.
			this.emails = new ArrayList();
			fileName = new StringBuffer().append(templatePath).append("emails.dat").toString();
			readLines(this.emails, new StringBuffer().append(templatePath).append("emails.dat").toString());
		}
		catch(FileNotFoundException e){
			// fileName holds the path of the step that was running, so the log names the missing
			// file.
			logger.log(Level.SEVERE, new StringBuffer().append(LocalizedStrings.format(messages,"file.read.error")).append(fileName).toString(), e);
		}
		
	}
	
	/**
	 * Deleting the old directory first means no file from an earlier save survives; for example,
	 * with null emails no emails.dat is written, and a later load yields an empty email list.
	 */
	public void saveTemplate(String name){
		String projectPath = this.project.GetProjectPath();
		File templateDir = new File(new StringBuffer().append(projectPath).append("/templates/").append(name).toString());
		if (templateDir.exists() && templateDir.isDirectory())
			FileUtils.deleteRecursively(templateDir);
		templateDir.mkdirs();
		
		// Lists that come from the Project are not stored, since loadTemplate fetches them from
		// the Project again.
		if (!this.useProjectEngines)
			writeLines(this.searchEngines, new StringBuffer().append(templateDir.getPath()).append(File.separator).append("engines.dat").toString());
		if (!this.useProjectQueries)
			writeLines(this.queries, new StringBuffer().append(templateDir.getPath()).append(File.separator).append("queries.dat").toString());
		if (!this.useProjectUrls)
			writeLines(this.urls, new StringBuffer().append(templateDir.getPath()).append(File.separator).append("urls.dat").toString());		
		if (this.emails != null)
			writeLines(this.emails, new StringBuffer().append(templateDir.getPath()).append(File.separator).append("emails.dat").toString());
		
		writeOtherInfo(new StringBuffer().append(templateDir.getPath()).append(File.separator).append("otherinfo.dat").toString());
	}
	
	private void loadOtherInfo(String fileName) throws FileNotFoundException{
		File file = new File(fileName);
		if (!file.exists()){
			throw new FileNotFoundException();
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			int useProjectEngines = 0, useProjectQueries = 0, useProjectUrls = 0;
			int threads = 0, timeout = 0, retries = 0;
			int followLinks = 0, saveCookies = 0, stripParams = 0, useProxy = 0;
			if ((line = br.readLine())!= null){
				StringTokenizer tokenizer = new StringTokenizer(line, " ");
		
				useProjectEngines = Integer.valueOf(tokenizer.nextToken());
				useProjectQueries = Integer.valueOf(tokenizer.nextToken());
				useProjectUrls = Integer.valueOf(tokenizer.nextToken());
		
				threads = Integer.valueOf(tokenizer.nextToken());
				timeout = Integer.valueOf(tokenizer.nextToken());
				retries = Integer.valueOf(tokenizer.nextToken());
		
				followLinks = Integer.valueOf(tokenizer.nextToken());
				saveCookies = Integer.valueOf(tokenizer.nextToken());
				stripParams = Integer.valueOf(tokenizer.nextToken());
				useProxy = Integer.valueOf(tokenizer.nextToken());
			}
			
			// Java evaluates arguments left to right, so the first readLine is the report name and
			// the second the folder; a missing line gives null, which applySettings replaces with
			// the default.
			applySettings(useProjectEngines, useProjectQueries, useProjectUrls,
						  threads, timeout, retries,
						  followLinks, saveCookies, stripParams, useProxy,
						  br.readLine(), br.readLine());
				
		} catch (IOException e) {
			logger.log(Level.SEVERE, new StringBuffer().append(LocalizedStrings.format(messages,"file.read.error")).append(file.getPath()).toString(), e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) { /* ignore */
				}
			}
		}
		
	}
	
	/**
	 * Only the value 1 turns a flag on; 0, 2 or -1 all give false. Counts are stored unchecked.
	 */
	private void applySettings(int useProjectEngines, int useProjectQueries, int useProjectUrls,
								int threads, int timeout, int retries,
								int followLinks, int saveCookies, int stripParams, int useProxy,
								String reportName, String applicationFolder){
		if (useProjectEngines == 1)
			this.useProjectEngines = true;
		else
			this.useProjectEngines = false;
		if (useProjectQueries == 1)
			this.useProjectQueries = true;
		else
			this.useProjectQueries = false;
		if (useProjectUrls == 1)
			this.useProjectUrls = true;
		else
			this.useProjectUrls = false;
		this.threads = threads;
		this.timeout = timeout;
		this.retries = retries;
		if (followLinks == 1)
			this.followLinks = true;
		else
			this.followLinks = false;
		if (saveCookies == 1)
			this.saveCookies = true;
		else
			this.saveCookies = false;
		if (stripParams == 1)
			this.stripParams = true;
		else
			this.stripParams = false;
		if (useProxy == 1)
			this.useProxy = true;
		else
			this.useProxy = false;
		if (reportName != null)
			this.reportName = reportName;
		else
			this.reportName = Reporter.reportTitle;
		if (applicationFolder != null)
			this.applicationFolder = applicationFolder;
		else
			this.applicationFolder = Application.GetApplicationFolder();
	}
	
	/**
	 * Appends every line, empty ones included, to destList without clearing it. A missing file
	 * whose name ends in "emails.dat" (in any case) is skipped without error; any other missing
	 * file throws FileNotFoundException.
	 */
	private void readLines(ArrayList destList, String fileName) throws FileNotFoundException{
		File file = new File(fileName);
		if (!file.exists() && fileName.toLowerCase().endsWith("emails.dat"))
			//a missing emails file is not an error
			return;
		if (!file.exists() && !fileName.toLowerCase().endsWith("emails.dat"))
			throw new FileNotFoundException();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine())!= null){
				destList.add(line);
			}
				
		} catch (IOException e) {
			logger.log(Level.SEVERE, new StringBuffer().append(LocalizedStrings.format(messages,"file.read.error")).append(file.getPath()).toString(), e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) { /* ignore */
				}
			}
		}
	}
	
	/**
	 * Writes each element followed by "\n"; a null element is written as the text "null", and a
	 * non-String element raises ClassCastException.
	 */
	private void writeLines(ArrayList srcList, String fileName){
		File file = new File(fileName);
		FileWriter fileWriter = null;
		StringBuffer lineBuffer = new StringBuffer();
		try {
			if(file.exists()){
				file.delete(); 
				file.createNewFile(); 
			}
			fileWriter = new FileWriter(file);
			String item = null;
			for (int i=0; i<srcList.size(); i++){
				item = (String)srcList.get(i);
				lineBuffer.setLength(0);
				lineBuffer.append(item);
				lineBuffer.append("\n");
				fileWriter.write(lineBuffer.toString());
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, new StringBuffer().append(LocalizedStrings.format(messages,"file.write.error")).append(file.getPath()).toString(), e);
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) { /* ignore */
				}
			}
		}
	}
	
	private void writeOtherInfo(String fileName){
		File file = new File(fileName);
		FileWriter fileWriter = null;
		StringBuffer lineBuffer = new StringBuffer();
		try {
			if(file.exists()){
				file.delete(); 
				file.createNewFile(); 
			}
			fileWriter = new FileWriter(file);
		
			//write the flags
			lineBuffer.setLength(0);
			if (this.useProjectEngines)
				lineBuffer.append("1");
			else
				lineBuffer.append("0");
			lineBuffer.append(" ");
			if (this.useProjectQueries)
				lineBuffer.append("1");
			else
				lineBuffer.append("0");
			lineBuffer.append(" ");
			if (this.useProjectUrls)
				lineBuffer.append("1");
			else
				lineBuffer.append("0");

			lineBuffer.append(" ");
			lineBuffer.append(this.threads);
			
			lineBuffer.append(" ");
			lineBuffer.append(this.timeout);
			
			lineBuffer.append(" ");
			lineBuffer.append(this.retries);
		
			lineBuffer.append(" ");
			if (this.followLinks)
				lineBuffer.append("1");
			else
				lineBuffer.append("0");
			
			lineBuffer.append(" ");
			if (this.saveCookies)
				lineBuffer.append("1");
			else
				lineBuffer.append("0");
			
			lineBuffer.append(" ");
			if (this.stripParams)
				lineBuffer.append("1");
			else
				lineBuffer.append("0");
		
			lineBuffer.append(" ");
			if (this.useProxy)
				lineBuffer.append("1");
			else
				lineBuffer.append("0");
			
			// A null report name or folder is written as the text "null" and is read back as that
			// string, not as the default.
			lineBuffer.append("\n");
			lineBuffer.append(this.reportName);
			lineBuffer.append("\n");
			lineBuffer.append(this.applicationFolder);
			lineBuffer.append("\n");
			fileWriter.write(lineBuffer.toString());
		} catch (IOException e) {
			logger.log(Level.SEVERE, new StringBuffer().append(LocalizedStrings.format(messages,"file.write.error")).append(file.getPath()).toString(), e);
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) { /* ignore */
				}
			}
		}
	}
	
	/**
	 * Each line of the project-root emails.dat drops its first token and joins the rest with
	 * single spaces, e.g. "3 Jane   Doe" gives "Jane Doe". A blank or one-token line makes
	 * nextToken throw NoSuchElementException. Entries are appended to any existing list, so
	 * calling this twice adds each address again.
	 */
	public void loadEmails(){
		File file = new File(new StringBuffer().append(project.GetProjectPath()).append("/emails.dat").toString());
		if (!file.exists())
			return;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine())!= null){
				StringTokenizer tokenizer = new StringTokenizer(line, " ");
				String email = tokenizer.nextToken();//skip the first token
				email = tokenizer.nextToken();
				while (tokenizer.hasMoreTokens()){
					email = new StringBuffer().append(email).append(" ").append(tokenizer.nextToken()).toString();
				}
				String temp = new String(email);
				if (this.emails ==null)
					this.emails = new ArrayList();
				this.emails.add(temp); 
			}
				
		} catch (IOException e) {
			logger.log(Level.SEVERE, new StringBuffer().append(LocalizedStrings.format(messages,"file.read.error")).append(file.getPath()).toString(), e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) { /* ignore */
				}
			}
		}
	}
}
