package com.evdevel.awebrank.imports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.project.OldProjectImporter;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.util.FileUtils;
import com.evdevel.util.FtpSettings;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.address.AddressBook;
import com.evdevel.util.address.MailAddress;
import com.evdevel.util.ftp.FtpBook;
import com.evdevel.util.mail.Recipient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.prefs.Preferences;

/**
 * This is the class responsible with import the report template settings from history.
 */
public class TemplateImporter {

    /**
     * This method parses the data from the template and loads it into a template object.
     * The list of data files is as follows :
     * <p>otherinfo.dat - information about the template (report settings).</p>
     * <p>queries.dat - the list of keywords included in the custom report template.</p>
     * <p>urls.dat - the list of URLs included in the custom report template.</p>
     * <p>engines.dat - the list of search engines included in the custom report template.</p>
     * <p>emails.dat - the list of email addresses </p>
     * <p>ftps.dat - the list of FTP addresses </p>
     *
     * @param template     The template object, where will be loaded the entire template.
     * @param templateName The name of the template that is imported.
     * @param dataPath     The path of the data files.
     * @param projectName  The name of the project the template belongs to.
     * @throws FileNotFoundException Thrown if the template folder was not found.
     */
    public static void importTemplate(ReportTemplate template, String templateName, String dataPath, String projectName) throws Exception {
        // A null template name leaves the template untouched and raises nothing.
        if (templateName == null) return;
        String path = null;
        template.setTemplateName(templateName);
        // The folder path ends with a separator, so each data file name is appended to it
        // directly.
        path = dataPath + File.separator + "templates" + File.separator + templateName + File.separator;
        File f = new File(path);
        // A missing template folder is the only failure reported to the caller; every later read
        // error is logged and swallowed below.
        if (!f.isDirectory() || !f.exists())
            throw new FileNotFoundException(path);
        try {
            //1. Import the information about the template.
            path += "otherinfo.dat";
            // Must run first, because the isAllSes, isAllQueries and isAllUrls flags tested next
            // are set from this file.
            importSettingsFile(template, path);
            //2. Import the search engines included in the template.
            if (!template.isAllSes()) {
                // engines.dat is read only when the template does not cover all engines; a missing
                // file raises FileNotFoundException and skips every later step.
                ArrayList engines = new ArrayList();
                path = dataPath + File.separator + "templates" + File.separator + templateName + File.separator + "engines.dat";
                readLines(engines, path);
                ArrayList arr = new ArrayList();
                for (Iterator it = engines.iterator(); it.hasNext(); ) {
                    String element = (String) it.next();
                    // Keys that cannot be resolved to a current engine key are dropped.
                    String newEngine = OldProjectImporter.resolveEngineKey(element);
                    if (newEngine == null) continue;
                    // The resolved key's hashCode is used as the engine id, so it must match the
                    // hashing used where engines are registered.
                    int val = ProjectStorage.getSearchEngineState(newEngine.hashCode(),
                            template.getSearchEngineResults());
                    boolean isSubEngine = SearchEngineRegistry.getInstance().hasSubEngineId(newEngine.hashCode());
                    // An engine is kept only when its project state is 1 and the registry knows it
                    // as a sub-engine.
                    if (val == 1 && isSubEngine)
                        arr.add(new Integer(newEngine.hashCode()));
                }
                template.setSelectedSes(arr);
            }
            //3. Imports the keywords, included in the template.
            if (!template.isAllQueries()) {
                ArrayList queries = new ArrayList();
                path = dataPath + File.separator + "templates" + File.separator + templateName + File.separator + "queries.dat";
                readLines(queries, path);
                ArrayList arr = new ArrayList();
                for (Iterator it = queries.iterator(); it.hasNext(); ) {
                    String element = (String) it.next();
                    // Keywords that are not in the template's project give a negative index and
                    // are skipped, so the selection may shrink silently.
                    int val = template.getQueryIdByName(element);
                    if (val < 0) continue;
                    arr.add(new Integer(val));
                }
                template.setSelectedQueries(arr);
            }
            //4. Imports the URLs included in the template.
            if (!template.isAllUrls()) {
                ArrayList domains = new ArrayList();
                path = dataPath + File.separator + "templates" + File.separator + templateName + File.separator + "urls.dat";
                readLines(domains, path);
                ArrayList pages = new ArrayList();
                for (Iterator it = domains.iterator(); it.hasNext(); ) {
                    String element = (String) it.next();
                    // Each line is split into a domain and a page path; lines that match no page
                    // of the template are dropped.
                    String dn = TextEscaper.getDomain(element);
                    String url = TextEscaper.getPagePath(element, dn);
                    DomainPage domainPage = template.findDomainPage(dn, url);
                    if (domainPage == null) continue;
                    pages.add(domainPage);
                }
                template.setSelectedPages(pages);
            }
            //5. Imports the email addresses.
            ArrayList mail = new ArrayList();
            // path is set here only so the FileNotFoundException log below names the file being
            // read.
            path = dataPath + File.separator + "templates" + File.separator + templateName + File.separator + "emails.dat";
            // A missing emails.dat is not an error, because readLines returns quietly for it.
            readLines(mail, dataPath + File.separator + "templates" + File.separator + templateName + File.separator + "emails.dat");
            importEmailRecipients(template, mail);

            //5.1 Import the email text
            importEmailText(template, templateName, dataPath);
            //6. Imports the FTP Accounts.
            ArrayList categories = new ArrayList();
            path = dataPath + File.separator + "templates" + File.separator + templateName + File.separator + "ftps.dat";
            // ftps.dat is created empty when absent, so readLines does not throw and abort the
            // remaining steps.
            createFileIfMissing(path);
            readLines(categories, path);
            importCategoryIds(template, categories);

            // Import template description
            String description = readTemplateTextTrimmed(dataPath, templateName, "description.dat");
            // The trimmed description text is stored as the base path.
            template.setBasePath(description);

            // Import the trimmed email text
            template.setEmailText(readTemplateTextTrimmed(dataPath, templateName, "emailtext.dat"));

            // Try to load g flag from preferences
            loadTemplatePreferences(template, projectName, templateName);
        } catch (FileNotFoundException fe) {
            // path holds the last file attempted, so the log names the file that was missing.
            AbstractApplication.log(Level.INFO,
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "file.read.error") + path, fe);
        } catch (Exception e) {
            // Any other failure is logged, and the template keeps whatever was loaded before the
            // failure.
            AbstractApplication.log(Level.INFO, "Error loading the template " + templateName + " from project " + projectName, e);
        }
    }

    /**
     * Reads a file entire into memory, for a particular template, whose name is given in the second parameter.
     *
     * @param dataPath The folder where the history data files are located.
     * @param tmp_name The name of the template for which the file is read in memory.
     * @param fname    The name of the text file.
     * @return The trimmed file content, or an empty string.
     */
    private static String readTemplateTextTrimmed(String dataPath, String tmp_name, String fname) {
        // Names rejected by FileUtils.isValidFileName give an empty string without touching the
        // disk.
        if (fname == null || !FileUtils.isValidFileName(fname))
            return "";
        String t = null;
        t = readTemplateText(dataPath, tmp_name, fname);
        if (t != null) {
            return t.trim();
        } else return "";
    }

    /**
     * Returns null when the file does not exist, and partial text when a read fails midway. Each
     * line ends with the application line separator, including the last one, which is why callers
     * trim.
     */
    private static String readTemplateText(String dataPath, String tmp_name, String fname) {
        StringBuffer text = new StringBuffer();
        File f = new File(dataPath + File.separator + "templates" + File.separator + tmp_name + File.separator + fname);
        if (!f.exists())
            return null;
        BufferedReader rd = null;

        try {
            // Template data files are read as UTF-8.
            rd = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line = null;
            while ((line = rd.readLine()) != null) {
                text.append(line);
                text.append(Application.LINE_SEPARATOR);
            }
        } catch (IOException e) {
            AbstractApplication.log(Level.INFO, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "file.read.error") + f.getPath(), e);
        } finally {
            if (rd != null)
                try {
                    rd.close();
                } catch (IOException e) {
                }
        }

        return text.toString();
    }

    /**
     * Imports the email text of a template, stored in a textual file named "emailtext.dat".
     *
     * @param template This parameter indicates the related template whose email text is loaded in memory.
     * @param history  Represents the name of the template.
     * @param dataPath Represents the folder where the history data files are located.
     */
    private static void importEmailText(ReportTemplate template, String history, String dataPath) {
        String s = readTemplateText(dataPath, history, "emailtext.dat");
        template.setEmailText(s == null ? "" : s);
    }

    /**
     * Transforms the information that holds the email addresses into a collection. The order of storage and collection is not important.
     *
     * @param template The template object.
     * @param emails   The lines read from emails.dat.
     */
    private static void importEmailRecipients(ReportTemplate template, ArrayList emails) {
        // No lines leave the template's previous recipients unchanged rather than clearing them.
        if (emails == null || emails.size() == 0) return;
        ArrayList arr = new ArrayList();
        AddressBook ab = AbstractApplication.GetApplicationStorage().getAddressBook();
        for (Iterator it = emails.iterator(); it.hasNext(); ) {
            String element = (String) it.next();
            try {
                // Expected line form is "description <address> rest". A line with no '<' or '>'
                // throws inside substring; it is printed and skipped.
                String desc = element.substring(0, element.indexOf("<")).trim();
                String mailTo = element.substring(element.indexOf("<") + 1, element.indexOf(">")).trim();
                String theRest = element.substring(element.indexOf(">") + 1, element.length()).trim();
                // Addresses not already present in the application address book are skipped.
                MailAddress ma = ab.findAddress(mailTo);
                if (ma == null) continue;
                // The text after '>' is passed to the Recipient together with the address.
                Recipient r = new Recipient(ma, theRest);
                arr.add(r);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The recipients are stored through setClientFiles.
        template.setClientFiles(arr);
    }

    /**
     * This method transforms the FTP account names into an array of FTP ids.
     *
     * @param template   The template object.
     * @param categories The collection. Each entry represents a line from the ftps.dat file. The collection is populated in function importTemplate.
     */
    private static void importCategoryIds(ReportTemplate template, ArrayList categories) {
        // An empty list leaves the previous ids in place instead of setting an empty array.
        if (categories == null || categories.size() == 0) return;
        ArrayList arr = new ArrayList();
        FtpBook fl = AbstractApplication.GetApplicationStorage().getFtpProfiles();
        for (Iterator it = categories.iterator(); it.hasNext(); ) {
            String element = (String) it.next();
            element = element.trim();
            if (element.length() == 0) continue;
            // Lines are matched by trimmed name; blank and unknown names are skipped.
            FtpSettings cat = fl.findByDescription(element);
            if (cat == null) continue;
            // The value stored as the id is the one returned by getId of the matched
            // entry.
            arr.add(new Integer(cat.getId()));
        }
        // The Integer list is copied into the primitive array that setFtpIds takes.
        int[] ids = new int[arr.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Integer) arr.get(i)).intValue();
        }
        template.setFtpIds(ids);
    }

    /**
     * This method parses the otherinfo.dat file, which holds information about the template.
     *
     * @param template The template object where is stored the information of this import.
     * @param path     The path of the otherinfo.dat file.
     * @throws FileNotFoundException Thrown when the otherinfo.dat file was not found.
     */
    private static void importSettingsFile(ReportTemplate template, String path) throws FileNotFoundException {
        File f = new File(path);
        // Thrown without a message; importTemplate logs the path it tried instead.
        if (!f.exists())
            throw new FileNotFoundException();
        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            // These values are the defaults for settings missing from older, shorter files.
            int repType = 0;
            int repConfig = 0;
            int htmlOutput = 0;
            int saveType = 0;
            int commKind = 0;
            int uniqueness = 0;
            int email = 0;
            int fitToWindow = 0;
            int displayComparisonCol = 0;
            int saveREP = 0;
            int openREP = 1;
            int charts = 0;
            int colors = 0;
            int legend = 1;
            int prevDay = -1;
            int showComparison = 1;
            int onlyMail = 0;
            // zipFile defaults to 8, not 0, when the first line is too short to hold it.
            int zipFile = 8;
            int zip = 0;
            int zipToEmail = 1;
            int singleFramePage = 0;
            int groupingType = 0;
            int outputFileType = 0;
            int zipCreation = 0;
            int noResults = 1;
            boolean[] columnFlags = new boolean[]{true, true, true, true, true, true};
            int showLegend = 0;
            int customSaveCheck = 0;
            int useFtpChk = 0;
            int uploadAsZip = 0;
            int chartMin = 0, chartMax = 0, chartStart = 0, chartStop = 0, chartTimeRange = 0, chartPosRange = 0;
            int engineLogos = 0;
            int insertPageBreak = 0;
            int useDefaultEmailSubject = 1;
            String emailSubjectText = "";
            boolean notifyEmail = false;


            // Line 1 has ten required space-separated integers; fewer throws
            // NoSuchElementException, which is not an IOException and so aborts the whole settings
            // import.
            String line = rd.readLine();   // Reading the first line.
            if (line != null) {
                StringTokenizer tokenizer = new StringTokenizer(line, " ");
                repType = Integer.parseInt(tokenizer.nextToken());
                repConfig = Integer.parseInt(tokenizer.nextToken());
                htmlOutput = Integer.parseInt(tokenizer.nextToken());
                saveType = Integer.parseInt(tokenizer.nextToken());
                commKind = Integer.parseInt(tokenizer.nextToken());
                uniqueness = Integer.parseInt(tokenizer.nextToken());
                email = Integer.parseInt(tokenizer.nextToken());
                saveREP = Integer.parseInt(tokenizer.nextToken());
                charts = Integer.parseInt(tokenizer.nextToken());
                colors = Integer.parseInt(tokenizer.nextToken());
                // The optional fields that follow are read in a fixed order, so new fields may
                // only be appended at the end.
                if (tokenizer.hasMoreTokens())
                    openREP = Integer.parseInt(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens())
                    legend = Integer.parseInt(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens())
                    showComparison = Integer.parseInt(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens())
                    prevDay = Integer.parseInt(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens())
                    onlyMail = Integer.parseInt(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens())
                    zipFile = Integer.parseInt(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens())
                    zip = Integer.parseInt(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens())
                    zipToEmail = Integer.parseInt(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens())
                    singleFramePage = Integer.parseInt(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens())
                    groupingType = Integer.parseInt(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens())
                    outputFileType = Integer.parseInt(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens())
                    zipCreation = Integer.parseInt(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens())
                    noResults = Integer.parseInt(tokenizer.nextToken());
                if(tokenizer.hasMoreTokens())
                    engineLogos = Integer.parseInt(tokenizer.nextToken());
                if(tokenizer.hasMoreTokens())
                    insertPageBreak = Integer.parseInt(tokenizer.nextToken());
                if(tokenizer.hasMoreTokens())
                    fitToWindow = Integer.parseInt(tokenizer.nextToken());
                if(tokenizer.hasMoreTokens())
                    displayComparisonCol = Integer.parseInt(tokenizer.nextToken());
            }

            // Line 2 is the title, line 3 is ignored, and line 4 is the label looked up in
            // applyStoredValue.
            String label = rd.readLine();
            rd.readLine();  // skipped line
            String callLabel = rd.readLine();
            if (callLabel == null)
                callLabel = "";
            // column flags
            line = rd.readLine();
            if (line != null) {
                StringTokenizer tokenizer = new StringTokenizer(line, " ");
                // Only 1 sets a flag; any other byte clears it, and flags past the end of the line
                // stay true. A non-numeric token throws out of the whole method.
                for (int i = 0; i < columnFlags.length; i++) {
                    if (tokenizer.hasMoreTokens()) {
                        Byte b = new Byte(tokenizer.nextToken());
                        if (b.byteValue() == 1)
                            columnFlags[i] = true;
                        else columnFlags[i] = false;
                    } else break;
                }
            }

            int customHasDefaultName = 1;
            int customHasDateInName = 1;
            String customFileName = "";
            line = rd.readLine();  // hasDefaultName and hasDateInName
            if (line != null) {
                try {
                    StringTokenizer tokenizer = new StringTokenizer(line, " ");
                    // If either token is bad, the default of 1 is kept only for the fields not yet
                    // parsed, and the file name line is not consumed, which shifts every later
                    // line.
                    customHasDefaultName = Integer.valueOf(tokenizer.nextToken()).intValue();
                    customHasDateInName = Integer.valueOf(tokenizer.nextToken()).intValue();
                    // The custom file name is on its own line and is read only when the line
                    // before it parsed.
                    line = rd.readLine(); //read custom file name
                    customFileName = line;
                } catch (Exception e) {
                }
            }

            line = rd.readLine(); //read show legend
            if (line != null) {
                try {
                    // Each single-value line below keeps its default when it is missing or not a
                    // number.
                    showLegend = Integer.parseInt(line);
                } catch (Exception e) {
                }
            }

            line = rd.readLine(); //read save templetized file
            if (line != null) {
                try {
                    customSaveCheck = Integer.parseInt(line);
                } catch (Exception e) {
                }
            }

            line = rd.readLine(); //read use FTP template
            if (line != null) {
                try {
                    useFtpChk = Integer.parseInt(line);
                } catch (Exception e) {
                }
            }

            line = rd.readLine(); //upload as zip
            if (line != null) {
                try {
                    uploadAsZip = Integer.parseInt(line);
                } catch (Exception e) {
                }
            }

            line = rd.readLine();//read chart options:min;max;start;stop;timerange;posrange
            if (line != null) {
                StringTokenizer tok = new StringTokenizer(line, " ");
                try {
                    // Six integers; a short line keeps the values parsed so far and leaves the
                    // rest at 0.
                    chartMin = Integer.parseInt(tok.nextToken());
                    chartMax = Integer.parseInt(tok.nextToken());
                    chartStart = Integer.parseInt(tok.nextToken());
                    chartStop = Integer.parseInt(tok.nextToken());
                    chartTimeRange = Integer.parseInt(tok.nextToken());
                    chartPosRange = Integer.parseInt(tok.nextToken());
                } catch (Exception e) {
                }
            }

            // read notifyEmail flag
            line = rd.readLine();
            if (line != null) {
                try {
                    Short iNofy = Short.valueOf(line);
                    // Only the value 1 turns notification on.
                    if (iNofy.shortValue() == 1)
                        notifyEmail = true;
                    else notifyEmail = false;
                } catch (Exception e) {
                }
            }

            //read CSS custom options line
            int useGlobalStyle = 1;
            int customizeXsl = 0;
            String xslFile = null;
            line = rd.readLine();
            // Up to three tokens: global style flag, XSL flag and XSL file name. An XSL file name
            // containing spaces is cut at the first space.
            if (line != null && line.length() != 0) {
                StringTokenizer tokenizer = new StringTokenizer(line, " ");
                try {
                    if (tokenizer.hasMoreTokens())
                        useGlobalStyle = Integer.parseInt(tokenizer.nextToken());
                    if (tokenizer.hasMoreTokens())
                        customizeXsl = Integer.parseInt(tokenizer.nextToken());
                    if (tokenizer.hasMoreTokens())
                        xslFile = tokenizer.nextToken();
                } catch (Exception ex) {
                }
            }

            // read subject option line
            line = rd.readLine();
            if (line != null && line.length() != 0) {
                line = line.trim();
                StringTokenizer tokenizer = new StringTokenizer(line, " ");
                try {
                    String strDefaultEmailSubjectOption = null;
                    if (tokenizer.hasMoreTokens()) {
                        strDefaultEmailSubjectOption = tokenizer.nextToken();
                        useDefaultEmailSubject = Integer.parseInt(strDefaultEmailSubjectOption);
                    }
                    if (strDefaultEmailSubjectOption != null) {
                        // The subject is everything after the leading option token, so it may
                        // contain spaces; for example "0 Weekly ranks" gives option 0 and subject
                        // "Weekly ranks".
                        emailSubjectText = line.substring(strDefaultEmailSubjectOption.length()).trim();
                    }
                } catch (Exception ex) {
                }
            }


            //------------------- end -----------------------//

            template.setNotifyEmail(notifyEmail);

            template.setChartMin(chartMin);
            template.setChartMax(chartMax);
            template.setChartStart(chartStart);
            template.setChartStop(chartStop);
            template.setChartTimeRange(chartTimeRange);
            template.setChartPosRange(chartPosRange);
            template.setShowLegend(showLegend == 1 ? true : false);
            template.setSaveTempletized(customSaveCheck == 1 ? true : false);
            template.setUseFtp(useFtpChk == 1 ? true : false);

            template.setUploadAsZip(uploadAsZip == 1 ? true : false);
            template.setCustomHasDefaultName(customHasDefaultName == 1 ? true : false);
            template.setCustomHasDateInName(customHasDateInName == 1 ? true : false);
            template.setCustomFileName(customFileName);
            template.setColumnFlags(columnFlags);

            // Several fields already set above are set again inside applySettings with the same
            // values.
            applySettings(template,
                    repType, repConfig, htmlOutput, saveType, commKind, uniqueness,
                    email, saveREP, openREP, charts, legend, colors, callLabel,
                    prevDay, showComparison, onlyMail, zipFile, zip, zipToEmail,
                    singleFramePage, groupingType, outputFileType, zipCreation, label,
                    noResults, customHasDefaultName, customHasDateInName, customFileName,
                    useGlobalStyle, customizeXsl, xslFile, engineLogos, useDefaultEmailSubject,
                    emailSubjectText, insertPageBreak, fitToWindow, displayComparisonCol);

        } catch (IOException e) {
            AbstractApplication.log(Level.INFO, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "file.read.error") + f.getPath(), e);
        } finally {
            if (rd != null)
                try {
                    rd.close();
                } catch (IOException e1) {
                }
        }
    }

    /**
     * Called only for initializing the template, this method loads settings imported
     * from the "otherinfo.dat" file.
     * <p/>
     * These options are used as the default starting values. The options of the old format that
     * this version's templates no longer have (report type and configuration, HTML output, fit to
     * window, mail only, zip file/e-mail/creation kinds, single frame page, output file type,
     * engine logos, call label) are not carried over.
     *
     * @param r Represents the template object.
     */
    private static void applySettings(ReportTemplate r,
                                      int repType, int repConfig, int htmlOutput, int saveType, int commKind, int uniqueness,
                                      int email, int saveREP, int openREP, int charts, int legend, int colors, String callLabel,
                                      int prevDay, int showComparison, int onlyMail, int zipFile, int zip, int zipToEmail,
                                      int singleFramePage, int groupingType, int outputFileType, int zipCreation, String label,
                                      int noResults, int customHasDefaultName, int customHasDateInName, String customFileName,
                                      int useGlobalStyle, int customizeXsl, String xslFile, int engineLogos,
                                      int useDefaultEmailSubject, String emailSubjectText, int insertPageBreak,
                                      int fitToWindow, int displayComparisonCol) {
        r.setType(saveType);
        r.setExtension(commKind);
        // For save type 1 the filter value is remapped: 1 to 6 become 8 to 13, and 7 becomes 17.
        // Other values pass through unchanged.
        if (saveType == 1) {
            if (uniqueness > 0 && uniqueness < 7)
                uniqueness += 7;
            else if (uniqueness == 7)
                uniqueness += 10;
        }
        r.setFilter(uniqueness);
        r.setEmail(email == 1 ? true : false);
        r.setSave(saveREP == 1 ? true : false);
        r.setOpen(openREP == 1 ? true : false);
        r.setCharts(charts == 1 ? true : false);
        r.setLegend(legend == 1 ? true : false);
        r.setColor(colors == 1 ? true : false);
        r.setShowComparison(showComparison == 1 ? true : false);
        r.setPrevDay(prevDay);
        r.setZip(zip == 1 ? true : false);
        r.setNoResults(noResults == 1 ? true : false);
        // An out-of-range grouping value falls back to 0.
        if (groupingType >= 0 && groupingType <= 1)
            r.setGrouping(groupingType);
        else r.setGrouping(0);

        r.setTitle(label == null ? "" : label);

        r.setUseGlobalStyle(useGlobalStyle == 1 ? true : false);
        r.setCustomizeXsl(customizeXsl == 1 ? true : false);
        r.setXslFile(xslFile == null ? "" : xslFile);
        r.setInsertPageBreak(insertPageBreak == 1 ? true : false);
        r.setUseDefaultEmailSubject(useDefaultEmailSubject == 1 ? true : false);
        r.setEmailSubjectText(emailSubjectText == null ? "" : emailSubjectText);
        r.setCustomFileName(customFileName == null ? "" : customFileName);
        r.setCustomHasDateInName(customHasDateInName == 1 ? true : false);
        r.setCustomHasDefaultName(customHasDefaultName == 1 ? true : false);
    }

    /**
     * Lines are appended to the given list without trimming. A missing file throws, except for
     * emails.dat; read errors are logged and leave the lines read so far.
     */
    private static void readLines(AbstractList list, String path) throws FileNotFoundException {
        File f = new File(path);
        if (!f.exists() && path.toLowerCase().endsWith("emails.dat"))
            return; // if emailList does not exist - this is not a failure
        if (!f.exists() && !path.toLowerCase().endsWith("emails.dat"))
            throw new FileNotFoundException();
        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line = null;
            while ((line = rd.readLine()) != null) {
                list.add(line);
            }
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "file.read.error") + f.getPath(), e);
        } finally {
            if (rd != null)
                try {
                    rd.close();
                    rd = null;
                } catch (IOException e) {
                }
        }
    }

    /**
     * Reads the corresponding template "g" option stored in the user preferences of the project.
     * If the value is not found, false is used.
     *
     * @param template The configured template.
     * @param proj     The project name.
     * @param temp     The template name.
     */
    private static void loadTemplatePreferences(ReportTemplate template, String proj, String temp) {
        try {
            // The flag is read from the user preference node of the project under "templates",
            // keyed by template name, and defaults to false.
            boolean val = Preferences.userNodeForPackage(Project.class).node(proj).node("templates").getBoolean(temp, false);
            template.setFlagG(val);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Error reading template preferences for project " + proj, e);
        }
    }

    private static void createFileIfMissing(String path) {
        File f = new File(path);
        if (!f.exists()) {
            try {
                // A failure to create the file is ignored, so the read that follows then throws
                // FileNotFoundException.
                f.createNewFile();
            } catch (IOException e) {
            }
        }
    }
}
