/*
 * Menu action that adds a URL, supplied by a subclass through GetURLToInsert, to the project given
 * at construction. actionPerformed normalizes and cleans the URL, splits it into a lowercase host
 * and a path with query, and wraps them in a DomainValue holding one DomainPage. It then asks the
 * static AddDomainToProject for a ProjectComponent describing what is new. That component is
 * applied with UpdateDomain, and a TopSitesImportDialog is opened for the added pages.
 */
package com.evdevel.awebrank.ui.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectComponent;
import com.evdevel.awebrank.ui.EditURLs;
import com.evdevel.awebrank.ui.TopSitesImportDialog;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.UrlParser;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public abstract class AbstractAddURLToProject extends AbstractAction
{
    private ResourceBundle mStrBundle = Application.getResourceBundle();
    private Project         mProject = null;
    public AbstractAddURLToProject(Project pProject)
    {
        //this action will be added as a menu item, we'l need a name
        putValue(Action.NAME,LocalizedStrings.getString(mStrBundle, "addurl.menu"));
        mProject = pProject;
    }

    /**
     * Returns the URL to add; null cancels the action silently.
     */
    protected abstract String GetURLToInsert();
    public void actionPerformed(ActionEvent anActionEvent)
    {
        String sURLToInsert = GetURLToInsert();
        if (sURLToInsert == null)
        {
            return;
        }

        // A null or empty result from normalization also ends the action without a message.
        sURLToInsert = EditURLs.normalizeUrl(sURLToInsert);
        if ((sURLToInsert == null) || (sURLToInsert.length() == 0))
        {
            return;
        }

        //clean up the URL
        String sDomainPage = TextEscaper.cleanUrl(sURLToInsert);
        String sDomain = null;
        String sPage = null;
        String sAlias = null;
        try
        {
            // A MalformedURLException here is logged at INFO level and ends the action without
            // adding anything.
            UrlParser url = new UrlParser(sDomainPage);
            sDomain = url.getHost().toLowerCase();
            sPage = url.getPathWithQuery();
            sAlias = TextEscaper.getDomainAlias(sDomain);
        }
        catch (MalformedURLException mfe)
        {
            AbstractApplication.log(Level.INFO, mfe.getMessage(), mfe);
            return;        // illegal URL
        }

        DomainValue dvDomain = new DomainValue(sDomain);
        dvDomain.AddAlias(sAlias);

        //home page entry
        if (Project.IsIndexAlias(sPage))
        {
            sPage = "/";
        }

        DomainPage pPage = new DomainPage(sPage, dvDomain.GetStopIfFound(), dvDomain.GetId());
        pPage.SetDomain(dvDomain);
        dvDomain.AddPage(pPage);

        // A null result means nothing is added, e.g. the page already exists; the duplicate
        // message was already shown because true is passed.
        ProjectComponent pcNewComponent = AddDomainToProject(dvDomain, mProject, true);
        if (pcNewComponent == null)
        {
            return;
        }

        //if in free edition and we have too many websites then don't update the project
        //just display a message
        if ( LicenseManager.isFreeEdition() &&
             pcNewComponent.getStatus() == 5 &&
             mProject.GetDomains(null).GetDomainsCount() >= 3 )
        {
            UserInterface.DisplayMaximumWebsitesInFree(null);
            return;
        }

        mProject.UpdateDomain(pcNewComponent);

        // Gets the page list of the DomainValue built above, which holds the page just added.
        TopSitesImportDialog dlgImport = new TopSitesImportDialog(mProject, dvDomain.GetPages());
        dlgImport.show();
    }

    /**
     * Returns null for a null domain. If the project already has a domain with this name, the new
     * pages are compared with its pages by GetPage() text. The first duplicate ends the method,
     * optionally with a message, and returns the component built from earlier pages, or null if it
     * was the first. Example: existing "/" and "/a", new "/b" then "/a", gives a status-6
     * component holding only "/b". An unknown domain yields a status-5 component whose value is
     * the whole DomainValue. The caller applies the result, e.g. with UpdateDomain.
     */
    public static ProjectComponent AddDomainToProject(DomainValue pDomain, Project pProject, boolean paShowExistMsg)
    {
        if (pDomain == null)
        {
            return null;
        }

        ProjectComponent pcNewComponent = null;

        //if the domain already exist we'll have to add just the pages
        DomainValue dvExists = pProject.GetDomains(null).GetDomainForString(pDomain.GetDomain());
        if (dvExists != null)
        {
            boolean bPageExists = false;
            ArrayList aDomainPages = dvExists.GetPages();
            DomainPage pPage = null;
            DomainPage pTmpPage = null;

            //we'll have to go through the pages only once
            ArrayList aNewPages = pDomain.GetPages();
            Iterator itPages = aNewPages.iterator();


            while (itPages.hasNext())
            {
                pPage = (DomainPage)itPages.next();
                bPageExists = false;

                String sPage = pPage.GetPage();
                //check to see if it already exists
                Iterator itDomainPages = aDomainPages.iterator();
                while (itDomainPages.hasNext() && !bPageExists)
                {
                    pTmpPage = (DomainPage)itDomainPages.next();
                    if (sPage.equals(pTmpPage.GetPage()))
                    {
                        bPageExists = true;
                    }
                }

                if (bPageExists)
                {
                    if (paShowExistMsg)
                    {
                        String sDummy = LocalizedStrings.format(Application.getResourceBundle(), "page.already.exist",
                                                                 pTmpPage.toString());

                        JOptionPane.showMessageDialog(UserInterface.getParentFrame(), sDummy);
                    }

                    // Returns immediately, so pages after a duplicate are never examined.
                    return pcNewComponent;
                }
                else
                {
                    //set the proper domain for the current page
                    pPage.SetStopIfItFound(dvExists.GetStopIfFound());

                    pPage.SetDomain(dvExists);
                    dvExists.AddPage(pPage);
                    if (pcNewComponent == null)
                    {
                        //only the pages of an existing domain are inserted
                        pcNewComponent = new ProjectComponent(dvExists.GetDomain(), 6);
                    }
                    // The value of a status-6 component is an ArrayList of the new DomainPage
                    // objects, created when the first page is added.
                    if (pcNewComponent.value == null)
                    {
                        ArrayList aOnlyPages = new ArrayList();
                        aOnlyPages.add(pPage);
                        pcNewComponent.value = aOnlyPages;
                    }
                    else
                    {
                        ((ArrayList)pcNewComponent.value).add(pPage);
                    }
                }
            }
        }
        else //we'll have to insert the domain and its pages
        {
            pcNewComponent = new ProjectComponent(pDomain.GetDomain(), 5);
            pcNewComponent.value = pDomain;
        } //end if the domain already exists
        return pcNewComponent;
    }

}
