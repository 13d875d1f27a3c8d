/*
 * Shows a modal dialog where the user picks the search engines, the keywords or keyword
 * categories, or the URLs that a report uses, depending on the type code passed to the
 * constructor. The constructor builds the input panel for that type. It loads the panel from the
 * wizard's ReportTemplate, or, when a trigger condition is given, from that condition, with the
 * template's current selection as the list of choices. OK copies the panel's select-all flag and
 * item list back to the same target, the template or the condition, and then hides the dialog;
 * Cancel only hides it. For URLs, the choice list comes from project storage: domains are sorted
 * by the project's URL preferences, and pages are sorted within each domain.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.TriggerConditionsResultSet;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.ui.DomainPageComparator;
import com.evdevel.awebrank.ui.DomainValueComparator;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.project.ProjectBase;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class ReportInputSelector extends EscapeDialog
{
    /**
     * Holds one of the four k*Type codes below. The constructor and the OK handler both switch on
     * it, so only the panel fields for this type get created.
     */
    private int mType;
    private ReportWizardBase mStartWizard;

    public static final int kSEType = 0;
    public static final int kQueryType = 1;
    public static final int kURLType = 2;
    public static final int kQueryCategoryType = 3;

    /**
     * When non-null, the dialog edits this trigger condition instead of the template, and the
     * items offered are the template's currently selected ones.
     */
    public TriggerConditionsResultSet.Condition mCondition;

    private SearchEnginesPanel mSEPanel;
    private KeywordsPanel mQueryPanel;
    private KeywordCategoryPanel mQueryCategoryPanel;
    private URLsPanel mURLsPanel;

    public ReportInputSelector(int type, ReportWizardBase startWizard)
    {
        this(type, startWizard, null);
    }

    /**
     * Opens as a modal dialog over the main frame. The wizard must already hold a Project and, as
     * its preferences, a ReportTemplate, since both are cast without a check. A type code outside
     * the four constants adds no input panel, only the button row.
     */
    public ReportInputSelector(int type, ReportWizardBase startWizard, TriggerConditionsResultSet.Condition condition)
    {
        super(UserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), 
                "select.items"), true);

        mCondition = condition;
        mStartWizard = startWizard;
        mType = type;

        Project project = (Project)mStartWizard.getProject();

        JPanel panel = (JPanel)getContentPane();
        panel.setLayout(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        ReportTemplate templ = (ReportTemplate)mStartWizard.getPreferences();

        switch(mType)
        {
        case kSEType:
            mSEPanel = new SearchEnginesPanel();
            panel.add(mSEPanel, BorderLayout.CENTER);
            try
            {
            	if(mCondition == null)
	                {
	            	Collection ses = null;
	                
	                // A non-global template offers the project's own engines; a global one offers
	                // every sub-engine id the registry knows.
	                if(!templ.isGlobal()){
                        ses = ((Project)mStartWizard.getProject()).GetSearchEngines(null).GetValues("1");
                    }
                    else {
                        ses = SearchEngineRegistry.getInstance().getSubEngineIds();
                    }
	                
	                mSEPanel.Load(templ.isAllSes(), templ.getSelectedSes(), 
	                        ses, templ);
	                }
            	else{
            		// In condition mode the selectable engines are the template's selected ones,
            		// so a condition chooses from within the template's choice.
            		mSEPanel.Load(mCondition.GetAllSes(), mCondition.GetSes(), 
                             templ.getSelectedSes(), templ);
            		}
            }
            catch(Exception ex)
            {
                // log exception
                AbstractApplication.log(Level.INFO, "Error loading search engine information for" +
                        " the report template " + mStartWizard.getPreferences().getTemplateName(), ex);
            }
            break;

        // Both keyword types share this branch; the type code only decides which tab starts
        // selected.
        case kQueryCategoryType:
        case kQueryType:
            mQueryPanel = new KeywordsPanel(project.GetQueryComparator());
            try
            {
                if(mCondition == null)
                {
                   mQueryCategoryPanel = new KeywordCategoryPanel();
                   // A global template shows the category panel alone; a project template shows
                   // tabs.
                   if (templ.isGlobal())
                   {
                       panel.add(mQueryCategoryPanel, BorderLayout.CENTER);
                   }
                   else
                   {
                        JTabbedPane tabbedPane = new JTabbedPane();
                        panel.add(tabbedPane, BorderLayout.CENTER);

                        // When the template already uses all queries, the keyword tab is left out,
                        // so the categories tab becomes index 0.
                        if (!templ.isAllQueries())
                        {
                            String title = LocalizedStrings.getString(Application.getResourceBundle(), 
                                                                "query.title");
                            tabbedPane.add(title, mQueryPanel);
                        }

                        String sTitle = LocalizedStrings.getString(Application.getResourceBundle(), 
                                                                "keyword.categories");
                        tabbedPane.add(sTitle, mQueryCategoryPanel);
                        // Example: kQueryType picks index 0. kQueryCategoryType picks index 0 when
                        // categories is the only tab, and index 1 when the keyword tab comes
                        // before it.
                        if (mType == ReportInputSelector.kQueryType)
                        {
                            tabbedPane.setSelectedIndex(0);
                        }
                        else if ((mType == ReportInputSelector.kQueryCategoryType)
                                    && (templ.isAllQueries()))
                             {
                                // the categories tab is the only one
                                tabbedPane.setSelectedIndex(0);
                             }
                             else
                             {
                                 tabbedPane.setSelectedIndex(1);
                             }
                   }

                   // The keyword panel is loaded even when its tab is hidden, because the OK
                   // handler reads its state in this mode.
                   Vector queries = ((Project)mStartWizard.getProject()).GetQueries(null).GetValues(1);
                   mQueryPanel.Load(templ.isAllQueries(), 
                            templ.getSelectedQueries(), 
                            queries, 
                            templ);

                   HashSet categories = templ.getCategoryIds();
                   ArrayList catss = templ.getAllCategories();
                   mQueryCategoryPanel.Load(templ.isAllQueryCategories(), categories, catss, templ);
                }
                else
                {
                    // A condition edits keywords only, choosing from the template's selected
                    // queries. No category panel is created here, and the OK handler reads none in
                    // this mode.
                    panel.add(mQueryPanel, BorderLayout.CENTER);
                    mQueryPanel.Load(mCondition.GetAllKeys(), 
                            mCondition.GetKeys(), 
                            templ.getSelectedQueries(),
                            templ);
                }
            }
            catch(Exception ex)
            {
                // log exception
                AbstractApplication.log(Level.INFO, "Error loading keywords information for" +
                        " the report template " + mStartWizard.getPreferences().getTemplateName(), ex);
            }
            break;

        case kURLType:
            mURLsPanel = new URLsPanel();
            panel.add(mURLsPanel, BorderLayout.CENTER);
            try
            {
                // Template mode offers every page of the project; condition mode offers only the
                // template's selected pages.
                if(mCondition == null)
                {
                    mURLsPanel.Load(templ.isAllUrls(), 
                            templ.getSelectedPages(), 
                            GetProjectURLs(), 
                            templ);
                }
                else
                {
                    mURLsPanel.Load(mCondition.GetAllURLs(), 
                           mCondition.GetURLs(), 
                           templ.getSelectedPages(),
                           templ);
                }  
            }
            catch(Exception ex)
            {
                // error logging
                AbstractApplication.log(Level.INFO, "Error loading URL information for" +
                        " the report template " + mStartWizard.getPreferences().getTemplateName(), ex);
            }
            break;
        }

        // The OK/Cancel row goes south for every type, below whichever panel was added.
        panel.add(GetButtonsPanel(), BorderLayout.SOUTH);

        setSize(500, 300);
        setLocationRelativeTo(UserInterface.getMainFrame());
    }

    /**
     * Builds the OK/Cancel row. OK writes back to the condition if one was given, otherwise to the
     * template. A panel whose select-all box is checked may hand back a null item list
     * (SearchEnginesPanel does), and that null is stored as is.
     */
    private JPanel GetButtonsPanel()
    {
        JPanel panel = new JPanel(new FlowLayout());

        JButton btnOK = new JButton(AbstractUserInterface.OK_LABEL);
       	btnOK.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ReportTemplate templ = (ReportTemplate)mStartWizard.getPreferences();
                switch(mType)
                {
                case kSEType:
                    if(mCondition == null)
                    {
                        templ.setAllSes(mSEPanel.GetSelectAll());
                        templ.setSelectedSes((AbstractList)mSEPanel.GetItemsList());
                    }
                    else
                    {
                        mCondition.SetAllSes(mSEPanel.GetSelectAll());
                        mCondition.SetSes((AbstractList)mSEPanel.GetItemsList());
                    }
                    break;

                case kQueryType:
                case kQueryCategoryType:
                    if(mCondition == null)
                    {
                        // Template mode stores both the keyword and the category selections, since
                        // both panels were created in that branch of the constructor.
                        templ.setAllQueries(mQueryPanel.GetSelectAll());
                        templ.setSelectedQueries((AbstractList)mQueryPanel.GetItemsList());

                        templ.setAllQueryCategories(mQueryCategoryPanel.GetSelectAll());
                        templ.setSelectedCategories((AbstractList) mQueryCategoryPanel.GetItemsList());
                    }
                    else
                    {
                        mCondition.SetAllKeys(mQueryPanel.GetSelectAll());
                        mCondition.SetKeys((AbstractList)mQueryPanel.GetItemsList());
                    }
                    
                    break;

                case kURLType:
                    if(mCondition == null)
                    {
                        templ.setAllUrls(mURLsPanel.GetSelectAll());
                        templ.setSelectedPages((AbstractList)mURLsPanel.GetItemsList());
                    }
                    else
                    {
                        mCondition.SetAllURLs(mURLsPanel.GetSelectAll());
                        mCondition.SetURLs((AbstractList)mURLsPanel.GetItemsList());
                    }

                    break;
                }
                // Hiding the modal dialog returns control to the code that showed it, which can
                // then read the updated template or condition.
                setVisible(false);
            }
        });

        JButton btnCancel = new JButton(AbstractUserInterface.CANCEL_LABEL);
        btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        });

        panel.add(btnOK);
        panel.add(btnCancel);

        return panel;
    }

    /**
     * Flattens all project domains into one page list. Domains are ordered by SortDomains, then
     * each domain's pages are sorted with DomainPageComparator and appended in turn. Example: if
     * the comparators put domain A before B and page a1 before a2, domains B(b1) and A(a2, a1)
     * yield a1, a2, b1.
     */
    private Collection GetProjectURLs()
    {
        ProjectStorage storage = ((Project)mStartWizard.getProject()).GetStorage();

        Collection domainPages = new ArrayList();
        ArrayList domValList = new ArrayList();
        //get all domain values
        DomainsResultSet domainValues = storage.getDomains(null);
        // Values are collected key by key; the key order does not matter because the list is
        // sorted next.
        Iterator keyIterator = domainValues.GetKeys().iterator();
        while(keyIterator.hasNext())
        {
            String domKey = (String)keyIterator.next();
            DomainValue value = (DomainValue)domainValues.GetValue(domKey);
            domValList.add(value);
        }

        //sort domain values
        SortDomains(domValList);

        DomainPageComparator pageComparator = new DomainPageComparator();
        Iterator domValsIt = domValList.iterator();
        while(domValsIt.hasNext())
        {
            DomainValue dVal = (DomainValue)domValsIt.next();
            // The page list returned for each domain is sorted in place before its pages are
            // appended.
            ArrayList pages = dVal.GetPages();
            // sort pages for each domain value
            Collections.sort(pages, pageComparator);

            Iterator pagesIterator = pages.iterator();
            while(pagesIterator.hasNext())
            {
                DomainPage page = (DomainPage)pagesIterator.next();
                //add page
                domainPages.add(page);
            }
        }

        return domainPages;
    }

    /**
     * Sorts the list in place. The sort key comes from the project preference "urls.crit" (default
     * 0), and the order from "urls.order", which is ascending unless set to false.
     */
    private void SortDomains(ArrayList domValList)
    {
        Project project = (Project)mStartWizard.getProject();
        ProjectBase properties = project.GetProjectStorage();
        int crit = properties.getIntPreference("urls.crit", 0);
        boolean ascending = properties.getBooleanPreference("urls.order", true);

        DomainValueComparator comparator = new DomainValueComparator();
        comparator.setSortKey(crit);
        comparator.setAscending(ascending);

        Collections.sort(domValList, comparator);
    }
}
