package com.evdevel.awebrank.ui.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.DomainChange;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.EditURLs;
import com.evdevel.awebrank.ui.PageImporter;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.util.Messages;
import com.evdevel.util.UrlParser;
import com.evdevel.util.UrlUtils;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Class whose subclasses must implement GetURLToInsert to add URLs to projects.
 * This is an abstract class that implements an action that can be attached
 * to a button or menu bar.
 *
 */
public abstract class AbstractAddURLToProject extends AbstractAction
{
  private ResourceBundle mStrBundle = Application.GetResourceBundle();
  private Project mProject;

  /**
   * Constructor
   */
  public AbstractAddURLToProject(Project pProj)
  {
    putValue(NAME, Messages.getString(mStrBundle, "addurl.menu"));
    mProject = pProj;
  }

  /**
   * Implemented by subclasses, this method should return the URL to add as
   * a string or null if no URL should be added.
   */
  abstract protected String GetURLToInsert();

  /**
   * Adds the URL to the current project
   */
  public void actionPerformed(ActionEvent evt)
  {
    String url = GetURLToInsert();
    if (url == null)
      return;

    // Normalizing may yield null or an empty string, which means nothing is added.
    url = EditURLs.normalizeUrl(url);
    if ((url == null) || (url.length() == 0))
      return;
    
    url = UrlUtils.toFullUrl(url);
    String domainName = null;
    String indexPath = null;
    String options = null;
    String aliasUrl = null;

    try {
        UrlParser parser = new UrlParser(url);
        // The host is lower-cased so the lookup of an existing domain does not depend on the case
        // the user typed.
        domainName = parser.getHost().toLowerCase();
        indexPath = parser.getPath();
        aliasUrl = UrlUtils.getDomainAlias(domainName);
    } catch (MalformedURLException e) {
        AbstractApplication.log(Level.INFO, e.getMessage(), e);
        return;
    }
    
    // Create a domain entry holding the page
    DomainValue domain;

    domain = new DomainValue(domainName);
    domain.AddAlias(aliasUrl);

    // An index-page path is stored as "/" so that duplicate checks treat the two forms as the same
    // page.
    if (Project.IsIndexAlias(indexPath))
      indexPath = "/";
    
    DomainPage page = new DomainPage(indexPath, domain.GetStopIfFound(), domain.GetId());
    page.SetDomain(domain);
    domain.AddPage(page);

    DomainChange change = AddDomainToProject( domain );
    
    // A null change means every page was a duplicate or nothing was added, so the project is not
    // updated and no import starts.
    if (change == null) return;
    mProject.UpdateDomain(change);
    
    //--- now that the URL has been entered, launch the importer to take care of it
    new PageImporter(mProject, domain.GetPages()).importPages();
  }
  
  /**
   * @return the change to apply to the project, or null
   */
  private DomainChange  AddDomainToProject(DomainValue newDomain)
  {
    if (newDomain == null) return null;

    DomainChange change = null;

    // Now see if the new domain is already in the project.
    // If the domain is already in the project, then we need to check
    // individual page urls that maybe associated with the domain.
    DomainValue oldDomain = mProject.GetDomains(null).GetDomainForString( newDomain.GetDomain() );
    // For a known domain only the new pages are merged in; a new domain is added whole (change
    // type 5).
    if (oldDomain != null)
    {
      // Here we're going to check each page contained in the new domain
      // to make sure we are not duplicating any pages.  If a page is the same
      // as one already in the domain, then we output a warning and
      // we don't add the page to the domain.
      ArrayList pages = oldDomain.GetPages();

      Iterator iter = newDomain.GetPages().iterator();
      while( iter.hasNext() )
      {
        DomainPage foundPage = null;
        DomainPage newPage = (DomainPage)iter.next();
        String newUrl = newPage.GetPage();

        boolean foundMatch = false;
        Iterator pageIter = pages.iterator();
        // Pages are compared by exact page string, which is only reliable because of the
        // normalization done earlier.
        while( pageIter.hasNext() && !foundMatch )
        {
          foundPage = (DomainPage)pageIter.next();
          if (newUrl.equals(foundPage.GetPage()))
          {
            foundMatch = true;
          }
        }
        if (foundMatch)
        {
          // If we found a match, then bail out.
          JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
                 Messages.getFormattedString(mStrBundle, "page.already.exist",
                 foundPage.toString()));
          // On the first duplicate the remaining pages are dropped; any pages already merged
          // before it are still returned in the change.
          return change;
        }
        // A merged page takes the stop-if-found setting and owner of the existing domain, not of
        // the temporary one.
        newPage.SetStopIfItFound(oldDomain.GetStopIfFound());
        newPage.SetDomain(oldDomain);
        oldDomain.AddPage(newPage);
        
        // All pages merged into one existing domain share a single change of type 6, whose data is
        // the list of those pages.
        if (change == null)
          change = new DomainChange(oldDomain.GetDomain(), 6);
        
        if (change.data == null)
        {
          ArrayList pageList = new ArrayList();
          pageList.add(newPage);
          change.data = pageList;
        }
        else
        {  
          ArrayList pageList = (ArrayList)change.data;
          pageList.add(newPage);
        }
      }

    }
    else
    {
      change = new DomainChange(newDomain.GetDomain(), 5);
      change.data = newDomain;
    }
    
    return change;
    
  }

}
