package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.LicenseManager;
import com.evdevel.discovery.RunningInstanceDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Utility class used to perform updates of the application.
 * Used on all platforms (windows/mac/unix)
 */
public class PatchUpdater {

    /**
     * Only acts as an on/off switch: messages go through AbstractApplication.log, and nothing is
     * logged until setLogger receives a non-null value.
     */
    private static Logger logger = null;

    public static void setLogger(Logger l){
        logger = l;
    }

    private static void logWithException(Level level, String message, Throwable t){
        if(logger == null){
            return;
        }
        AbstractApplication.log(level, message, t);
    }

    private static void log(Level level, String message){
        if(logger == null){
            return;
        }
        AbstractApplication.log(level, message);
    }

    /**
     * Used to identify the current jar file inside classpath
     */
    private static String jarResourceName;

    public static void setJarResourceName(String jarResourceName) {
        PatchUpdater.jarResourceName = jarResourceName;
    }

    /**
     * Determines the directory of the jar that contains the configured resource.
     * @param loader Class loader used to locate the resource
     * @return jar directory path, or null if it could not be determined
     */
    public static String getJarDirectory(ClassLoader loader) {
        URL jarURL = null;
        String jarFilePath = null;
        String resourceName = jarResourceName;

        try {
            // If the resource name is unset or not found there is no URL, so the exception path
            // returns null.
            jarURL = loader.getResource(resourceName);
            jarFilePath = jarURL.getPath();
            // Turns escapes such as %20 back into characters, so File can locate a directory whose
            // name contains spaces.
            jarFilePath = URLDecoder.decode(jarFilePath, "UTF-8");
            // A resource inside a jar has a path like file:/dir/app.jar!/res, and the part before
            // '!' is the jar. A resource outside any jar has no '!' and gives null.
            int resPos = jarFilePath.indexOf("!");
            if (resPos == -1) {
                return null;
            }
            jarFilePath = jarFilePath.substring(0, resPos);
            // Strips the scheme so that /dir/app.jar remains; the parent directory of that file is
            // what gets returned.
            if (jarFilePath.startsWith("file:")) {
                jarFilePath = jarFilePath.substring(5);
            }
            File jarFile = new File(jarFilePath);
            File jarDir = jarFile.getParentFile();
            return jarDir.toString();
        } catch (Exception e) {
            logWithException(Level.INFO, "Error retrieving path to jar file. URL: " + jarURL + " Path: " + jarFilePath, e);
            return null;
        }
    }

    /**
     * Downloads a jar into the jar directory
     * @param jarName Name of the jar in the local file system
     * @param jarURL URL from where jar can be downloaded, including protocol, host, jar path
     * @param loader Current classloader
     * @param proxy Proxy to be used when downloading (can be null)
     * @param connectionTimeout Socket timeout
     * @param readTimeout Connection manager timeout
     * @return true if downloaded correctly, false otherwise
     */
    public static boolean downloadJar(String jarName, String jarURL,
            ClassLoader loader, ProxySettings proxy, int connectionTimeout, int readTimeout) {
        InputStream in = null;
        FileOutputStream fout = null;
        int bytesRead = 0;
        int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        URL url = null;
        // The target directory comes from AbstractApplication, not from the loader argument.
        String jarPath = AbstractApplication.getJarDirectory();

        if (jarPath == null) {
            return false;
        }
        try {
            File jarFile = new File(jarPath, jarName);
            in = openConnection(jarURL, proxy, connectionTimeout, readTimeout);
            if (in == null) {
                log(Level.INFO, "Error downloading: " + jarURL);
                return false;
            }

            // Opened without append, so any existing file with this name is truncated before the
            // new bytes are written.
            fout = new FileOutputStream(jarFile, false);
            while ((bytesRead = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                fout.write(buffer, 0, bytesRead);
            }

        } catch (java.net.MalformedURLException e) {
            logWithException(Level.INFO, "Invalid jar URL: " + jarURL, e);
            return false;
        } catch (java.net.SocketTimeoutException e) {
            logWithException(Level.INFO, "Timeout while downloading: " + jarURL, e);
            return false;
        } catch (java.io.IOException e) {
            logWithException(Level.INFO, "Error downloading: " + jarURL, e);
            return false;
        } catch (Exception e) {
            logWithException(Level.INFO, "Error downloading: " + jarURL, e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ie) {
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException ie) {
                }
            }

        }
        return true;
    }

    /**
     * Before jar is replaced, rename it
     * @param loader Current classloader
     * @param oldJarName old jar name
     * @param newJarName new jar name
     * @param parentFrame Parent frame for potential dialog, can be null
     * @param windowsLocaleString Name of resource in {@link LocalizedStrings} for the warning message
     */
    public static void renameJar(ClassLoader loader, String oldJarName,
            String newJarName, javax.swing.JDialog parentFrame, String windowsLocaleString) {
        String jarPath = AbstractApplication.getJarDirectory();

        if (jarPath == null) {
            return;
        }
        try {
            // A missing old jar is not an error: nothing is renamed and no warning is shown.
            File jarFile = new File(jarPath, oldJarName);
            if (jarFile.exists()) {
                File backupFile = new File(jarPath, newJarName);
                // Any file already using the target name is deleted first, because File.renameTo
                // does not replace an existing file on every platform.
                if (backupFile.exists()) {
                    backupFile.delete();
                }
                // A failed rename is not retried; the user is warned with both absolute paths.
                if (!jarFile.renameTo(backupFile)) {
                    log(Level.INFO, "Could not rename " + jarFile.toString() + " to " + backupFile.toString());
                    showWarning(parentFrame, windowsLocaleString, jarFile.getAbsolutePath(), backupFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            logWithException(Level.INFO, "Error while trying to rename jar.", e);
            showWarning(parentFrame, windowsLocaleString, jarPath + File.separator + oldJarName, jarPath + File.separator + newJarName);
        }
    }

    /**
     * Always logs the formatted message. The dialog appears only when a parent is given, so
     * passing null just logs. windowsLocaleString is a resource key formatted with the two paths.
     */
    public static void showWarning(javax.swing.JDialog parentFrame, String windowsLocaleString, String oldJarName, String newJarName) {
        ResourceBundle messages = AbstractApplication.getResourceBundle();
        String messageText = LocalizedStrings.format(messages, windowsLocaleString,
                oldJarName, newJarName);
        log(Level.WARNING, messageText);

        if (parentFrame != null) {
            JOptionPane.showMessageDialog(parentFrame, messageText, LocalizedStrings.format(messages, "warning"), javax.swing.JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Retrieves the version information page from online server.
     * @param proxy Proxy to be used when downloading (can be null)
     * @param connectionTimeout Socket timeout
     * @param readTimeout Connection manager timeout
     * @param onlineURL Path to url for retrieving version, including protocol and host
     * @return all lines retrieved from page, or null if version could not be retrieved
     */
    public static String fetchVersion(ProxySettings proxy, int connectionTimeout, int readTimeout, String onlineURL) {
        BufferedReader br = null;
        String version = null; 
        // An unknown host returns null without logging; any other failure is logged before
        // returning null.
        try {
            InputStream in = openConnection(onlineURL, proxy, connectionTimeout, readTimeout);
            if (in == null) {
                log(Level.INFO, "Error extracting version information!");
                return version;
            }

            br = new BufferedReader(new InputStreamReader(in));
            // Set to empty only once a stream is open. So null means no response, and an empty
            // string means an empty page.
            version = "";
            String input = null;
            while ((input = br.readLine()) != null) {
                // Each line keeps its newline, so a one-line page "42" comes back as "42\n".
                version += input + '\n';
            }
            return version;

        } catch (java.net.UnknownHostException e) {
            //internet connection problems
            return null;
        } catch (Exception e) {
            logWithException(Level.INFO, "Error extracting version information!", e);
            return null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (java.io.IOException ex) {
                //ignore
            }
        }

    }

    /**
     * Retrieves information regarding a patch -- check and project limit
     * @param proxy Proxy to be used when downloading (can be null)
     * @param connectionTimeout Socket timeout
     * @param readTimeout Connection manager timeout
     * @param onlineURL Path to url for retrieving version, including protocol and host
     * @param showUI showUI parameter
     * @return array containing latest version (if patch available), latest version info, project limit and additional message
     */
    public static String[] fetchPatchInfo(String awrId, String version, ProxySettings proxy,
                                            int connectionTimeout, int readTimeout,
                                            String onlineURL, boolean showUI)
    {
        BufferedReader br = null;
        String[] temp = new String[4];

        try {            
            StringBuffer url = new StringBuffer(onlineURL);
            String suffix = awrId;          
            // Builds onlineURL?ver=<version>&id=<encoded id>. The version is appended as given,
            // and the id part is left out when awrId is null.
            url.append("?ver=" + version);
            if(suffix != null) {
                try { suffix = URLEncoder.encode(suffix.trim(),"UTF-8"); } catch(Exception ex) { /* do nothing */ }
                url.append("&id="+suffix);
            }            
            InputStream in = openConnection(url.toString(), proxy, connectionTimeout, readTimeout);
            if (in == null) {
                log(Level.INFO, "Error extracting version information!");
                return null;
            }

            br = new BufferedReader(new InputStreamReader(in));
            StringBuffer tempStringBuff = new StringBuffer();
            String input = null;
            while ((input = br.readLine()) != null) {
                tempStringBuff.append(input + '\n');
            }

            String response = tempStringBuff.toString().trim();
            // A change in length after normalize is the only thing that marks the page as
            // redirected. It is logged, and parsing continues on the normalized text.
            String newResp = UrlNormalizer.normalize(response);
            boolean redirectFound = !(response.length() == newResp.length());      
            
            if(redirectFound) log(Level.INFO, "Found proxy. Page content =["+response+"]");

            // A response with fewer than two lines, including an empty one, makes lines[1] throw.
            // The outer catch turns that into a logged null return.
            String[] lines = newResp.trim().split("\n");
            // First is version
            temp[0] = lines[0];
            // Second is version-info
            temp[1] = lines[1];
            if(lines.length > 3) temp[2] = lines[3];
            
            String currentProjectLimitString = null; 
            if(lines.length > 2) currentProjectLimitString = lines[2];
            if(lines.length > 4) temp[3] = lines[4];

            try {
                if(currentProjectLimitString != null)
                {
                    // The project limit is applied only when showUI is false. A non-numeric limit
                    // is ignored and does not affect the returned array.
                    if(!showUI)
                    {
                        int projectLimit = Integer.parseInt(currentProjectLimitString);
                        LicenseManager.setProjectLimit(projectLimit);
                        RunningInstanceDetector.startBroadcastCheck(awrId, projectLimit);
                    }
                }
            } catch(Exception ex) { /*nevermind*/ }            
            
        } catch (java.net.UnknownHostException e) {
            //internet connection problems
            return null;
        } catch (Exception e) {
            logWithException(Level.INFO, "Error extracting version information!", e);
            return null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (java.io.IOException ex) {
                //ignore
            }
        }
        return temp;
    }

    /**
     * Returns only the first line, without its newline. It returns null for a non-200 status, an
     * empty body, an unknown host or a read error.
     */
    public static String fetchLatestVersion(ProxySettings proxy, int connectionTimeout, int readTimeout, String onlineURL) {
        BufferedReader br = null;
        String version = null;
        try {
            InputStream in = openConnection(onlineURL, proxy, connectionTimeout, readTimeout);
            if (in != null) {
                br = new BufferedReader(new InputStreamReader(in));
                version = br.readLine();
            }
        } catch (java.net.UnknownHostException e) {
            //internet connection problems
            return null;
        } catch (Exception e) {
            log(Level.INFO, "Error checking for latest version!");
            return null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (java.io.IOException ex) {
                //ignore
            }
        }
        return version;
    }

    /**
     * Compares server version with local version, to check if update is needed.
     * @param loader Current classloader
     * @param serverVersion Current jar version from server
     * @param currentJarMd5  Current jar MD5 from server
     * @param jarName Jar name in the local file system
     * @param temporaryJarName Temporary jar name in the local file system
     * @return true if update needed, false otherwise
     */
    public static boolean isUpdateNeeded(ClassLoader loader, String serverVersion, String currentJarMd5, String jarName, String temporaryJarName) {
        Integer serverVer = null;
        Integer localVer = null;
        String localVersionString = null;
        String localMD5SumString = null;

        // Both values come from jarName, with the temporary jar as fallback. The MD5 can be null
        // even when a version was found.
        localVersionString = readJarVersion(loader, jarName, temporaryJarName);
        localMD5SumString = readManifestVersion(jarName, temporaryJarName);
        if (localVersionString == null) {// update needed if version can't be obtained
            return true;
        }

        try {
            serverVer = Integer.valueOf(serverVersion);
            localVer = Integer.valueOf(localVersionString);
        } catch (NumberFormatException e) {
            logWithException(Level.INFO, "Error converting the version string! " +
                    "Server: '" + serverVersion + "' Client: '" + localVersionString + "'", e);
            // Unparsable version strings mean no update, the opposite of a missing local version
            // above.
            return false;
        }

        // For -1 this only schedules a log message on the event thread and then falls through to
        // the normal comparison. An update then follows only when the local version is below -1 or
        // the MD5 check below fails.
        if (serverVer.intValue() == -1) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    PatchUpdater.log(Level.SEVERE, "Invalid license detected! You may be using an illegal copy of Advanced Web Ranking.\nSome of the application features may be disabled. Contact support@updates.example for more information.");
                    return;
                }
            });
        } else if (serverVer.intValue() == 0) {
            // 0 from the server means no update, whatever the MD5.
            return false;
        }

        // A newer server version always needs an update. An equal or older one needs it only when
        // the server sends an MD5 that differs from the local one; for example, server 12 and
        // local 12 with different MD5s gives true.
        if (serverVer.compareTo(localVer) <= 0) {
            if (currentJarMd5 == null || currentJarMd5.equals(localMD5SumString))
                return false;
        }

        return true;

    }

    /**
     * Retrieves the version written in <code>jarName</code> manifest. If jarName does not contain the
     * version, the version from <code>temporaryJarName</code> will be returned. 
     * @param loader Current classloader
     * @param jarName jar name in the local file system.
     * @param temporaryJarName temporary jar name in the local file system
     * @return Version from jar/temporary jar or null if version could not be obtained
     */
    public static String readJarVersion(ClassLoader loader, String jarName, String temporaryJarName) {
        String jarPath = AbstractApplication.getJarDirectory();
        if (jarPath == null) {
            return null;
        }
        File file = new File(jarPath, jarName);
        JarFile jar = null;
        String value = null;
        try {
            // Prefers jarName, and reads the temporary jar if jarName is missing or opening it
            // throws. A jar that opens but lacks the attribute returns null without trying the
            // temporary jar.
            if (file.exists()) {
                jar = new JarFile(file);
            } else {
                jar = new JarFile(new File(jarPath, temporaryJarName));
            }
            value = jar.getManifest().getMainAttributes().getValue(IMPLEMENTATION_VERSION_KEY);
        } catch (Exception e) {
            try {
                jar = new JarFile(new File(jarPath, temporaryJarName));
                value = jar.getManifest().getMainAttributes().getValue(IMPLEMENTATION_VERSION_KEY);
            } catch (Exception ex) {
                logWithException(Level.INFO, "Error opening jar file: " + jarPath + File.separator + temporaryJarName, ex);
                return null;
            }
        } finally {
            if (jar != null) {
                try {
                    jar.close();

                } catch (IOException ie) {
                }
            }

        }
        return value;
    }

    /**
     * Retrieves the MD5SUM of the jar <code>jarName</code>. If jarName does not contain the
     * MD5SUM, the MD5SUM of <code>temporaryJarName</code> will be returned.
     * @param jarName jar name in the local file system.
     * @param temporaryJarName temporary jar name in the local file system
     * @return MD5SUM of jar or temporary jar or null if MD5SUM could not be obtained
     */
    public static String readManifestVersion(String jarName, String temporaryJarName) {
        // Hashes the whole jar file, for comparison with the server MD5 in isUpdateNeeded. It uses
        // the same jarName-then-temporary fallback as readJarVersion.
        String jarPath = AbstractApplication.getJarDirectory();
        if (jarPath == null) {
            return null;
        }
        File file = new File(jarPath, jarName);
        try {
            if (file.exists()) {
                return FileUtils.computeMd5(file);                
            } else {
                return FileUtils.computeMd5(new File(jarPath, temporaryJarName));                
            }            
        } catch (Exception e) {
            try {
                
                return FileUtils.computeMd5(new File(jarPath, temporaryJarName));                

            } catch (Exception ex) {
                logWithException(Level.INFO, "Error opening jar file: " + jarPath + File.separator + temporaryJarName, ex);
                return null;
            }
        } 
    }    


    private static InputStream openConnection(String urlString, ProxySettings proxy,
            int connectionTimeout, int readTimeout) throws java.io.IOException {
        HttpClient httpClient;
        httpClient = new HttpClient();
        // connectionTimeout sets the socket read timeout and readTimeout the wait for a connection
        // from the connection manager, both in milliseconds.
        httpClient.getParams().setSoTimeout(connectionTimeout);
        httpClient.getParams().setConnectionManagerTimeout(readTimeout);

        HttpMethod m = new GetMethod(urlString);

        // Retries a failed request up to 3 times; false means a request that was already fully
        // sent is not retried.
        m.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(3, false));
        if(proxy != null)
            proxy.authenticate(httpClient, m);
        int res = -1;
        // Any status other than 200 releases the connection and yields null, which callers treat
        // as a failed fetch.
        if ((res = httpClient.executeMethod(m)) != HttpStatus.SC_OK) {
            m.releaseConnection();
            return null;
        }

        // The connection is not released on success, so callers must close the returned stream.
        return m.getResponseBodyAsStream();

    }
    /**
     * Manifest attribute holding the jar version
     */
    public static final String IMPLEMENTATION_VERSION_KEY = "Implementation-Version";
    public static final long MAGIC_ID = 1111111;
    /**
     * These result codes are also the option values passed to MessageDialog, so a dialog answer
     * compares directly with them.
     */
    public static final int RESULT_RESTART = 0;
    public static final int RESULT_LATER = 1;
    public static final int RESULT_DO_NOT_SHOW = 2;
    public static final int RESULT_CLOSE = 3;
     /**
     * Do not show again key
     */
    public static final String DO_NOT_SHOW_KEY = "DoNotShowUpdateAgain" + AbstractApplication.GetApplicationType();
    /**
     * Set by downloadPatch to the trimmed server version text, and passed on by checkAndOfferPatch
     * after a download.
     */
    private static String pendingVersion = null;

    private static int promptRestart(boolean fromOptions) {
        // Opening from options bypasses a stored do-not-show choice, so the user can still be
        // asked.
        if(!fromOptions){
            Boolean donotshow = AbstractApplication.getPreferences().getBoolean(PatchUpdater.DO_NOT_SHOW_KEY, false);
            if (donotshow) {
                return PatchUpdater.RESULT_DO_NOT_SHOW;
            }
        }
        
        Vector updatingProjects = null;
        // Which list of updating projects is consulted depends on the connection. A non-empty list
        // replaces the restart choice with Close.
        if (AbstractApplication.ConnectedToLocalServer()) {
            updatingProjects = AbstractApplication.GetUpdatingProjects();
        } else {
            updatingProjects = AbstractApplication.GetProjectUpdatingFromLocal();
        }

        if (updatingProjects == null || updatingProjects.size() == 0) {
            int res = MessageDialog.ShowConfirmationMessage(
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(), OsDetector.isWindows() ? "patch.restart" : "patch.restart.macunix"),
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(), "warning"),
                    new String[]{LocalizedStrings.format(AbstractApplication.getResourceBundle(), "button.restart"),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "button.later"),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "button.donotshowagain")},
                    new int[]{PatchUpdater.RESULT_RESTART, PatchUpdater.RESULT_LATER, PatchUpdater.RESULT_DO_NOT_SHOW},
                    0, 2);

            // Any answer other than do-not-show clears the stored flag, so choosing Restart or
            // Later re-enables future prompts.
            if (res == PatchUpdater.RESULT_DO_NOT_SHOW) {
                AbstractApplication.getPreferences().putBoolean(PatchUpdater.DO_NOT_SHOW_KEY, true);
            } else {
                AbstractApplication.getPreferences().putBoolean(PatchUpdater.DO_NOT_SHOW_KEY, false);
            }

            return res;
        } else {

            // show the projects that are being updated
            StringBuffer bMsg = new StringBuffer();
            // Each project becomes an HTML paragraph, for example <p>- Name</p>, inserted into the
            // patch.restart1 message.
            for (Object project : updatingProjects) {
                bMsg.append("<p>");
                bMsg.append("- ");
                bMsg.append(project);
                bMsg.append("</p>");
            }

            // There is no Restart option here: while projects are updating, the user can only
            // close the dialog or suppress it.
            int res = MessageDialog.ShowConfirmationMessage
                    (LocalizedStrings.format(AbstractApplication.getResourceBundle(), "patch.restart1", bMsg),
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(), "warning"),
                    new String[]{
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "button.close"),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "button.donotshowagain")},
                    new int[]{PatchUpdater.RESULT_CLOSE, 
                        PatchUpdater.RESULT_DO_NOT_SHOW},
                        0, 2);

            if (res == PatchUpdater.RESULT_DO_NOT_SHOW) {
                AbstractApplication.getPreferences().putBoolean(PatchUpdater.DO_NOT_SHOW_KEY, true);
            } else {
                AbstractApplication.getPreferences().putBoolean(PatchUpdater.DO_NOT_SHOW_KEY, false);
            }

            return res;
        }
    }

    public final static String PATCH_SUFFIX = "-patch";

    public static void checkAndOfferPatch(String appliationId, String serverVersion) {
        //query network if there's a patch
        //only if not in debug/ide mode
        if (!(AbstractApplication.ShowUI())) {
            return;
        }
        if(AbstractApplication.IsInIDEMode()){
            return;
        }
        String pathExe = null;
        String zipUnix = null;

        if (OsDetector.isWindows()) {
            // The file name depends on whether the application type is 0. Windows downloads an
            // executable, and other systems download a zip.
            pathExe = PatchUpdater.downloadPatch(appliationId, serverVersion, AbstractApplication.GetApplicationType() == 0 ? "awrpatch.exe" : "almpatch.exe");
            if (pathExe == null || pathExe.length() <= 0) {
                return;
            }
            if (pathExe != null && pathExe.length() > 0) {
                AbstractApplication.SetUpdateAvailable(pathExe, serverVersion, pendingVersion, true);
            }
        }
        else{
            //mac and unix uses zip
            String suffix = OsDetector.isMac() ? "mac" : "unix";
            zipUnix = PatchUpdater.downloadPatch(appliationId, serverVersion, AbstractApplication.GetApplicationType() == 0 ? "awrpatch" + suffix + ".zip" : "almpatch" + suffix + ".zip");
            boolean patchValidUnix = true;

            //Exception raised here when no patch exists.
            try {
                // Opening the file as a JarFile serves as the zip validity test. A null path,
                // meaning nothing was downloaded, also throws here and marks the patch invalid.
                JarFile testFile = new JarFile(zipUnix);
            } catch (Throwable t) {
                patchValidUnix = false;
            }

            if ((patchValidUnix) 
                    && zipUnix != null && zipUnix.length() > 0) {
                // pendingVersion here is the value set by the downloadPatch call above.
                AbstractApplication.SetUpdateAvailable(zipUnix, serverVersion, pendingVersion, true);
            }
        }
    }

    /**
     * Applies a patch by quitting the application.
     */
    public static final void applyPatch(String path, String serverVersion, String pendingVersion, boolean fromOptions) {
        // The pendingVersion parameter shadows the static field of the same name.
        int res = promptRestart(fromOptions);
        if (res == PatchUpdater.RESULT_RESTART) {
            //restart accepted
            AbstractApplication.SetInstallPatch(path);
            // The patch path is recorded before the application quits and exits with code -15.
            AbstractApplication.QuitWithSave();
            AbstractApplication.Exit(-15);
        }
        // Later keeps the update flagged with true, while do-not-show stores it with false.
        // RESULT_CLOSE records nothing.
        if (res == PatchUpdater.RESULT_DO_NOT_SHOW || res == PatchUpdater.RESULT_LATER) {
            AbstractApplication.SetUpdateAvailable(path, serverVersion, pendingVersion, res == PatchUpdater.RESULT_LATER);
        }
    }

    /**
     * Downloads a patch from a service
     * @param applicationId The id of the application as saved on the server (which patches to query)
     * @return path of the downloaded patch, or null if no newer patch could be downloaded
     */
    public static String downloadPatch(String applicationId, String serverVersion, String fileName) {
        // applicationId forms a subdirectory under the type-specific base URL, which holds
        // version.txt and the patch files.
        String sUrl = AbstractApplication.GetApplicationType() == 0 ? "http://updates.example/awrpatch/" : "http://updates.example/almpatch/";
        sUrl += applicationId + "/";
        String sUrlVersion = sUrl + "version.txt";

        URL urlV;
        String version = null;
        BufferedReader br = null;

        try {
            //get latest version online
            urlV = new URL(sUrlVersion);
            br = HttpUtil.fetchReaderWithAgent(urlV, 30 * 1000, 1, "UTF-8", AbstractApplication.GetDefaultProxySettings(), "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
            version = br.readLine();
            // Both start at -1. If the server text fails to parse, latest stays -1 and the check
            // below returns null. If only serverVersion is empty or unparsable, any latest of 0 or
            // more counts as newer; for example, 13 against 12 continues, but 12 against 12
            // returns null.
            int versionLatest = -1;
            int versionCurrent = -1;
            try {
                versionLatest = Integer.parseInt(version.trim());
                if (serverVersion.length() > 0) {
                    versionCurrent = Integer.parseInt(serverVersion);
                }
            } catch (Exception ex) {
                logWithException(Level.INFO, "Could not parse patch version", ex);
            }

            if (versionLatest <= versionCurrent) {
                return null;
            }
            // A blank line, or one starting with '<', means no patch.
            if (version.trim().length() == 0 || version.trim().charAt(0) == '<') {
                return null;
            }

            // Assigned before NeedToCheckPatch, so the field is set even when the patch is then
            // declined.
            pendingVersion = version.trim();
            if (!AbstractApplication.NeedToCheckPatch(serverVersion, pendingVersion)) {
                return null;
            }


            //actually download the latest patch
            String sUrlDownload = sUrl + fileName;
            URL urlD;
            File f = null;

            // Windows gets a new temporary .exe. Other systems write, for example,
            // awrpatchmac.zip-patch in the working directory, overwriting any earlier download.
            if (OsDetector.isWindows()) {//executable patch
                //compute file name
                f = File.createTempFile("patch", ".exe");
            }else{
                //zip
                f = new File(AbstractApplication.getWorkingDirectory(), fileName + PATCH_SUFFIX);

            }

            urlD = new URL(sUrlDownload);
            int result = downloadFile(urlD, f);
            // Only -1 counts as failure here.
            if (result == -1) {
                return null;
            }
            return f.getAbsolutePath();

        } catch (Exception ex) {
            AbstractApplication.log(Level.INFO, "Could not retrieve patch version", ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 on success and -1 on any failure. In IDE mode it returns 0 without opening the
     * URL.
     */
    private static int downloadFile(URL url, File file) {
        if(AbstractApplication.IsInIDEMode()){
            return 0;
        }
        InputStream in = null;
        FileOutputStream fout = null;
        int bytesRead = 0;
        int BUFFER_SIZE = 4 * 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        int timeOut = 30 * 1000; // 30 s
        try {
            in = HttpUtil.openStream(url, timeOut, AbstractApplication.GetDefaultProxySettings());
            if (in == null) {
                AbstractApplication.log(Level.INFO, "Error downloading: " + url);
                return -1;
            }

            // Truncates any existing file. Closing again in finally is harmless for a
            // FileOutputStream.
            fout = new FileOutputStream(file, false);
            while ((bytesRead = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                fout.write(buffer, 0, bytesRead);
            }
            fout.close();

        } catch (java.net.MalformedURLException e) {
            AbstractApplication.log(Level.INFO, "Invalid URL: " + url, e);
            return -1;
        } catch (java.net.SocketTimeoutException e) {
            AbstractApplication.log(Level.INFO, "Timeout while downloading: " + url, e);
            return -1;
        } catch (java.io.IOException e) {
            AbstractApplication.log(Level.INFO, "Error downloading: " + url, e);
            return -1;
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Error downloading: " + url, e);
            return -1;
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ie) {

            }
        }
        return 0;
    }

}
