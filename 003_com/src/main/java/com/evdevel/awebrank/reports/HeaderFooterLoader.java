/*
 * Reads a report's header and footer settings from small properties files in one settings
 * directory and pushes each value into the inherited CompanyInfo setters. loadHeaders is the entry
 * point: it records the settings path and then runs five loaders in a fixed sequence. Each loader
 * builds its file path from getSettingsDirectory, loads a java.util.Properties from it and calls
 * the matching setters. A failure in one loader is logged and closed off in its own finally block,
 * so the remaining loaders still run.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.settings2.CompanyInfo;
import com.evdevel.util.LocalizedStrings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The HeaderFooterLoader - only reads the header and footer settings from the HeaderFooter Settings Dir.
 */
public class HeaderFooterLoader extends CompanyInfo
{
    public HeaderFooterLoader()
    {
        super();
    }

    public void loadHeaders(String path)
    {
        // A null or empty path returns at once, so every setting keeps whatever value the object
        // already held.
        if (path == null)
            return;

        if (path.equals(""))
            return;

        // The settings path is recorded before any loader runs, so it is in place before the first
        // getSettingsDirectory call.
        setSettingsPath(path);
        loadCompanyHeader();
        loadClientHeader();
        loadFooter();
        loadHtmlHeaderSettings();
        loadHtmlTransforms();
        
    }
    
    private void loadHtmlHeaderSettings()
    {
        Properties properties = new Properties();
        String filePath = getSettingsDirectory() + File.separator + "htmlhf.dat";
        FileInputStream fis = null;

        // A missing htmlhf.dat is not treated as an error: the method returns and the HTML header
        // settings stay unchanged.
        if (!new File(filePath).exists())
            return;

        try
        {
            fis = new FileInputStream(filePath);
            properties.load(fis);

            // Boolean.valueOf yields true only for "true" in any letter case, so an absent key
            // (default "false") or any other text turns the HTML header off.
            Boolean useHTMLHeader = Boolean.valueOf(properties.getProperty("UseHTMLHeader", "false"));
            if (useHTMLHeader != null)
                setUseHTMLHeader(useHTMLHeader);

            // An absent HTMLHeader key sets the header to the empty string rather than leaving the
            // previous value.
            setHTMLHeader(properties.getProperty("HTMLHeader", ""));
        }
        catch (Exception e)
        {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(bundle, "file.read.error") + filePath, e);
        }
        finally
        {
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (IOException ignore)
            {
            }
        }
    }
    private void loadHtmlTransforms()
    {
        Properties properties = new Properties();
        String filePath = getSettingsDirectory() + File.separator + "hftransforms.dat";
        FileInputStream fis = null;

        // Unlike the other loaders there is no existence check, so a missing hftransforms.dat
        // raises FileNotFoundException, which is caught and logged only at FINE level.
        try
        {
            fis = new FileInputStream(filePath);
            properties.load(fis);
            
            // Properties.getProperty returns null for an absent key, so a file lacking either
            // entry sets that header or footer file to null.
            setHtmlHeaderFile(properties.getProperty("HtmlHeaderFile"));
            setHtmlFooterFile(properties.getProperty("HtmlFooterFile"));
        }
        catch (Exception e)
        {
            AbstractApplication.log(Level.FINE, LocalizedStrings.getString(bundle, "file.read.error") + filePath, e);
        }
        finally
        {
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (IOException ignore)
            {
            }
        }
    }    
    /**
     * Serves for reading all the arguments for company header.
     */
    private void loadCompanyHeader()
    {
        Properties properties = new Properties();
        String filePath = getSettingsDirectory() + File.separator + "companyheader.dat";
        FileInputStream fis = null;

        // A missing companyheader.dat leaves all company settings as they were.
        if (!new File(filePath).exists())
            return;

        try{
            fis = new FileInputStream(filePath);
            properties.load(fis);

            // Each absent key passes null to its setter.
            setCompanyLogo(properties.getProperty("CompanyLogo"));
            setCompanyWebLogo(properties.getProperty("CompanyWebLogo"));
            setCompanyName(properties.getProperty("CompanyName"));
            setCompanyAddress(properties.getProperty("CompanyAddress"));
            setCompanyWebAddress(properties.getProperty("CompanyWebAddress"));

            // Boolean.valueOf(null) returns false, so when SelectCompanyLogo is absent the company
            // logo is deselected.
            Boolean useCmpLogo = Boolean.valueOf(properties.getProperty("SelectCompanyLogo"));
            if (useCmpLogo == null)
                setSelectCompanyLogo(true);

            else
                setSelectCompanyLogo(useCmpLogo);

            Boolean useCmpWebLogo = Boolean.valueOf(properties.getProperty("SelectCompanyWebLogo"));
            if (useCmpWebLogo == null)
                setSelectCompanyWebLogo(false);

            else
                setSelectCompanyWebLogo(useCmpWebLogo);

        }catch(Exception e){
                // Read failures for the company header are logged at INFO, a lower level than the
                // SEVERE used for the client header.
                AbstractApplication.log(Level.INFO, LocalizedStrings.getString(bundle, "file.read.error") + filePath, e);
        }finally{
            try{
                if(fis != null)
                    fis.close();
            }catch (IOException ignore){}
        }
    }

    /**
     * Serves for reading all the arguments for client header.
     */
    private void loadClientHeader()
    {
        Properties properties = new Properties();
        String filePath = getSettingsDirectory() + File.separator + "clientheader.dat";
        FileInputStream fis = null;

        if (!new File(filePath).exists())
            return;

        try{
            fis = new FileInputStream(filePath);
            properties.load(fis);

            // Only the client name and web address are read; an absent key sets null.
            setClientName(properties.getProperty("ClientName"));
            setClientWebAddress(properties.getProperty("ClientWebAddress"));

        }catch(Exception e){
                AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(bundle, "file.read.error") + filePath, e);
        }finally{
            try{
                if(fis != null)
                    fis.close();
            }catch (IOException ignore){}
        }
    }

    /**
     * Serves for reading all the arguments for footer.
     */
    private void loadFooter()
    {
        Properties properties = new Properties();
        String filePath = getSettingsDirectory() + File.separator + "footer.dat";
        FileInputStream fis = null;

        // A missing footer.dat leaves the footer settings unchanged.
        if (!new File(filePath).exists())
            return;

        try
        {
            fis = new FileInputStream(filePath);
            properties.load(fis);
            setFooterText(properties.getProperty("FooterText"));

            // An absent AddCompanyWebAddress key yields false, so the web address is not added to
            // the footer.
            Boolean addWebAddress = Boolean.valueOf(properties.getProperty("AddCompanyWebAddress"));
            if (addWebAddress != null)
                setAddCompanyWebAddress(addWebAddress);

        }
        catch (Exception e)
        {
            AbstractApplication.log(Level.INFO, LocalizedStrings.getString(bundle, "file.read.error") + filePath, e);
        }
        finally
        {
            try
            {
                if (fis != null)
                    fis.close();
            }
            catch (IOException ignore){}
        }
    }

    /**
     * Get settings directory.
     *
     */
    protected String getSettingsDirectory()
    {
        // Builds <old application folder>/headersfooters/<settings name>; for a settings name
        // "Default" the company header is read from
        // <folder>/headersfooters/Default/companyheader.dat.
        return Application.GetOldApplicationFolder() + File.separator + "headersfooters" + File.separator + getSettingsName();
    }
}
