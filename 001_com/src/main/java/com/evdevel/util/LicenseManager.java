/*
 * Keeps the product's license state in static fields, which load() fills from a license file in
 * the application folder. load() reads seven lines, each a label followed by a value. It joins the
 * first six raw lines, with fixed strings after each of the first four, and compares the MD5 of
 * that text with a hex checksum on the seventh line. A mismatch or read failure leaves the program
 * unregistered, and load() then counts files under the data subfolders as the trial count.
 * register() fetches new license text from a web service and saves it, and reload() must follow
 * for the getters to reflect it.
 */
package com.evdevel.util;

import com.evdevel.awebrank.Application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Class that manages the licensing of the product
 *
 */
public class LicenseManager
{
    private static String licenseUser;
    private static String licenseCompany;
    private static String licenseKey;
    private static String licenseSerial;
    private static String edition;
    private static String licenseExtra;

    private static int trialCount;

    /**
     * Starts true in load() and is cleared by any failing step or a checksum mismatch.
     */
    private static boolean registered;

    /**
     * Makes load() read the file only once; reload() clears it to force another read.
     */
    private static boolean initialized = false;

    /**
     * Used as a set of file names where only the keys matter, so files sharing a name in different
     * folders count once.
     */
    private static HashMap installedFiles;

    private final static String VERSION = "2.5";

    // Logging
    private static Logger logger;

    public static void load()
    {
        if (initialized)
        {
            return;
        }

        logger = Logger.getLogger("com.evdevel.awebrank.Application",
                null);

        registered = true;

        // Read the license file
        BufferedReader bufferedReader = null;
        String line;
        StringBuffer buffer = new StringBuffer();

        try
        {
            bufferedReader = new BufferedReader(new FileReader(new File(getLicenseFilePath())));

            // Each raw line, label included, goes into the checksummed text, while
            // readLicenseValue keeps only the words after the label.
            line = bufferedReader.readLine();
            buffer.append(line);
            licenseUser = readLicenseValue(line);

            // These fixed strings sit between lines in the checksummed text, so changing any of
            // them makes every existing license file fail the check.
            buffer.append("SALT_PLACEHOLDER_1");
            line = bufferedReader.readLine();
            buffer.append(line);
            licenseCompany = readLicenseValue(line);

            buffer.append("SALT_PLACEHOLDER_2");
            line = bufferedReader.readLine();
            buffer.append(line);
            licenseKey = readLicenseValue(line);

            buffer.append("SALT_PLACEHOLDER_3");
            line = bufferedReader.readLine();
            buffer.append(line);
            edition = readLicenseValue(line);

            buffer.append("SALT_PLACEHOLDER_4");
            line = bufferedReader.readLine();
            buffer.append(line);
            licenseSerial = readLicenseValue(line);

            // The sixth line is appended straight after the fifth, with no fixed string between
            // them.
            line = bufferedReader.readLine();
            buffer.append(line);
            licenseExtra = readLicenseValue(line);

            line = bufferedReader.readLine();
            line = readLicenseValue(line);

            // Takes the 32 characters after the first three of the value, which is the length of a
            // hex MD5 digest.
            String md5CheckSum = line.substring(3, 35);

            // Md5Util.md5 returns lowercase hex and compareTo is case-sensitive, so a checksum
            // written in uppercase never matches.
            if (Md5Util.md5(buffer.toString()).compareTo(md5CheckSum) != 0)
            {
                registered = false;
            }
        }
        catch (IOException ex)
        {
            // Any read or parse failure only marks the program unregistered, and nothing is
            // logged.
            registered = false;
        }
        catch (NoSuchElementException ex)
        {
            registered = false;
        }
        catch (NoSuchAlgorithmException ex)
        {
            registered = false;
        }
        finally
        {
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
        }

        // Only an unregistered program counts trial files; a registered one leaves trialCount as
        // it was.
        if (!registered)
        {
            installedFiles = new HashMap();

            // check if it is the trial version
            File file = new File(Application.GetApplicationFolder() + "/data");
            // If the data folder doesn't exists it cannot be trial
            if (!file.exists())
            {
                trialCount = 0;
                // Returning here skips setting initialized, so the next load() reads the license
                // file again.
                return;
            }

            File[] fileArray = file.listFiles();

            // Only subfolders of the data folder are scanned, so plain files placed directly in it
            // are not counted.
            for (int i = 0; i < fileArray.length; i++)
            {
                if (fileArray[i].isDirectory())
                {
                    countInstalledFiles(fileArray[i].getPath());
                }
            }
        }
        initialized = true;
    }

    public static void reload()
    {
        initialized = false;
        load();
    }

    /**
     * Returns 0 after saving the license text and -2 when the server's first line does not start
     * with OK. Any exception gives -3, including a network failure or an empty response.
     */
    public static int register(String id)
    {
        String sServer = "http://www.vendor-site.example/register/confirm.php";
        StringBuffer reqParam = new StringBuffer();
        reqParam.append(sServer);
        reqParam.append(
            "?id=" + id);
        reqParam.append(
            "&ver=" + VERSION);

        // The OS name, version and architecture and the Java version are joined with spaces and
        // sent, URL-encoded as UTF-8, in the platform parameter.
        StringBuffer platform = new StringBuffer();
        platform.append(OsDetector.getOsName());
        platform.append(" ");
        platform.append(OsDetector.getOsVersion());
        platform.append(" ");
        platform.append(OsDetector.getOsArch());
        platform.append(" ");
        platform.append(OsDetector.getJavaVersion());

        BufferedReader in = null;
        try
        {
            if (platform.length() != 0)
            {
                reqParam.append("&platform=");
                reqParam.append(
                    URLEncoder.encode(platform.toString(), "UTF-8"));
            }
            URL url = new URL(reqParam.toString());

            InputStream inputStream = url.openStream();
            in = new BufferedReader(new InputStreamReader(inputStream));

            StringBuffer licenseContent = new StringBuffer();

            String inputLine = in.readLine();

            if (!inputLine.startsWith("OK"))
            {
                return -2;
            }

            // Every line after the OK status line is license text, and each is rejoined with a
            // newline.
            while ((inputLine = in.readLine()) != null)
            {
                licenseContent.append(inputLine + "\n");
            }

            // The new license is only written to disk; callers must call reload() before
            // registered and the other fields change.
            writeLicenseFile(licenseContent.toString());
            return 0;
        }
        catch (Exception e)
        {
            return -3;
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
                // ignore
            }
        }
    }

    public static void writeLicenseFile(String licenseContent) throws FileNotFoundException
    {
        FileWriter fileWriter = null;

        // Empty content leaves any existing license file as it is.
        if (licenseContent.length() == 0)
        {
            return;
        }

        try
        {
            File f = new File(getLicenseFilePath());
            // An existing file is deleted and recreated, and FileWriter then writes the content
            // from the start.
            if (f.exists())
            {
                f.delete();
                f.createNewFile();
            }

            fileWriter = new FileWriter(f);
            fileWriter.write(licenseContent);

        }
        catch (IOException e)
        {
            // ignore
        }
        finally
        {
            if (fileWriter != null)
            {
                try
                {
                    fileWriter.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
        }
    }

    public static boolean isRegistered()
    {
        return registered;
    }

    /**
     * Check if the program should exit due to too many installed
     * modules in trial version
     *
     */
    public static void checkTrialExpired()
    {
        // More than 15 counted files ends the process with status 0 after printing a notice.
        if (trialCount > 15)
        {
            System.out.println("\nTrial version expired, please register.\nhttp://www.vendor-site.example");
            System.exit(0);
        }
    }

    public static int getTrialCount()
    {
        return trialCount;
    }

    public static String getLicenseUser()
    {
        return licenseUser;
    }

    public static String getLicenseExtra()
    {
        return licenseExtra;
    }

    public static String getEdition()
    {
        return edition;
    }

    /**
     * Check if the registered edition is Professional
     *
     */
    public static boolean isProfessional()
    {
        // An unregistered trial counts as Professional. A registered program needs the edition
        // value to equal "professional", ignoring case.
        if (LicenseManager.isRegistered())
        {
            return LicenseManager.edition.compareToIgnoreCase("professional") == 0;
        }
        else // Trial edition is Professional
        {
            return true;
        }
    }

    /**
     * Extract the value from a line, skipping its first token
     * @param line Line to read from
     * @return License value
     * @throws NoSuchElementException If no value is present
     */
    private static String readLicenseValue(String line) throws NoSuchElementException
    {
        // Splits on spaces, drops the first token (the label) and rejoins the rest with single
        // spaces. For example, "Edition Pro  Plus" gives "Pro Plus".
        String value = new String();

        StringTokenizer st = new StringTokenizer(line, " ");
        // A line with fewer than two tokens throws NoSuchElementException, which load() treats as
        // unregistered.
        st.nextToken();
        value = st.nextToken();

        while (st.hasMoreTokens())
        {
            value = value + " " + st.nextToken();
        }

        return value;
    }

    private static void countInstalledFiles(String folderName)
    {
        // Stops recursing once the count passes 15, since that already exceeds the trial limit.
        if (trialCount > 15) // no need to continue if bigger then 15
        {
            return;
        }

        File file = new File(folderName);
        if (!file.exists())
        {
            trialCount = 0;
            return;
        }

        File[] fileArray = file.listFiles();

        for (int i = 0; i < fileArray.length; i++)
        {
            if (fileArray[i].isDirectory())
            {
                // Folders whose path ends in "templates", in any case, are skipped along with
                // everything inside them.
                if (!fileArray[i].getPath().toLowerCase().endsWith("templates"))
                {
                    countInstalledFiles(fileArray[i].getAbsolutePath());
                }
            }
            else
            {
                if (fileArray[i].getPath().toLowerCase().endsWith(".dat"))
                {
                    continue; // .dat files are not counted
                }

                // Files are keyed by name only, so the same name in several folders is counted
                // once.
                installedFiles.put(fileArray[i].getName(), null);
            }
        }

        // The count is recomputed after each folder, reduced by one and floored at zero. For
        // example, 17 distinct names give 16, which passes the limit of 15, while a single name
        // gives 0.
        trialCount = installedFiles.size();

        trialCount--;

        if (trialCount < 0)
        {
            trialCount = 0;
        }

        return;
    }

    private static String getLicenseFilePath()
    {
        // Builds the application folder path followed by "/.license".
        StringBuffer licencePath = new StringBuffer();
        licencePath.append(Application.GetApplicationFolder());
        licencePath.append("/.li");
        licencePath.append("cen");
        licencePath.append("se");

        return licencePath.toString();
    }

    /**
     * The constructor is private because the class is used only through its static members.
     */
    private LicenseManager()
    {
    }
}
