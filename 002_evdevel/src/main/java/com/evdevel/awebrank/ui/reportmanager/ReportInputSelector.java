/*
 * Shows a dialog that lets the user pick search engines, keywords or URLs for a report, choosing
 * one list panel by the type constant given to the constructor. The constructor fills that panel
 * in one of two ways: from the wizard's report settings together with the project's full item
 * list, or, when a trigger condition is given, from that condition with the report's own selection
 * as the candidate list. The OK button writes the panel's select-all flag and item list back to
 * the same target the panel was loaded from, then hides the dialog. Cancel hides it without
 * writing anything. URL candidates are the project's domain pages, ordered by domain and then by
 * page.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.TriggerConditionsResultSet;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportSettings;
import com.evdevel.awebrank.ui.DomainComparator;
import com.evdevel.awebrank.ui.PageComparator;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.wizard.WizardHost;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ReportInputSelector extends EscapeDialog
{
 	/**
 	 * One of kSEType, kQueryType or kURLType. Any other value leaves the dialog with only its
 	 * buttons, and OK then just hides it.
 	 */
 	private int mType;
	private WizardHost mStartWizard;

	public static final int kSEType = 0;
	public static final int kQueryType = 1;
	public static final int kURLType = 2;
	/**
	 * When non-null, loading and saving go through this condition instead of through the report
	 * settings.
	 */
	public TriggerConditionsResultSet.Condition mCondition;

	/**
	 * Only the panel matching mType is created and the other two stay null, which is why every use
	 * is guarded by the same switch on mType.
	 */
	private SearchEnginesPanel mSEPanel;
	private KeywordsPanel mQueryPanel;
	private URLsPanel mURLsPanel;
	
	public ReportInputSelector(int type, WizardHost startWizard)
	{
		this(type, startWizard, null);
	}
	
	public ReportInputSelector(int type, WizardHost startWizard, TriggerConditionsResultSet.Condition condition)
	{
		super(UserInterface.getMainFrame(), Messages.get(AbstractApplication.GetResourceBundle(), "select.items"), true);
		
		mCondition = condition;
		mStartWizard = startWizard;
		mType = type;
				
		JPanel contentPane = (JPanel)getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		
		// Both loading here and the OK handler work on the report settings object held by the
		// wizard host.
		ReportSettings settings = (ReportSettings)mStartWizard.getReportSettings();
		switch (mType)
		{
		case kSEType:
			mSEPanel = new SearchEnginesPanel();
			contentPane.add(mSEPanel, BorderLayout.CENTER);
			
			try
			{
				if (mCondition == null)
				{
					// The candidate list is the project's search engine values for the key passed
					// here, while the settings supply the select-all flag and the current
					// selection.
					mSEPanel.Load(
							settings.isAllSearchEngines(), 
							settings.getSelectedSEs(), 
							((Project)mStartWizard.getProject()).GetSearchEngines(null).GetValues("1"));
				}
				else
				{
					// When editing a condition, the condition supplies the select-all flag and the
					// selection, and the report's own selected engines become the candidates, so a
					// condition picks only from engines the report already selects.
					mSEPanel.Load(mCondition.GetAllSes(), mCondition.GetSes(), settings.getSelectedSEs());
				}
				
			}
			catch(Exception ex)
			{
				// A load failure is only logged. The panel stays in the dialog with whatever it
				// holds, and OK still saves its state.
				AbstractApplication.log(Level.INFO, "Error loading search engine information for the report template " + mStartWizard.getReportSettings().getTemplateName(), ex);
			}
			break;
		case kQueryType:
			Project project = (Project)mStartWizard.getProject();
			mQueryPanel = new KeywordsPanel(project.GetQueryComparator());
			contentPane.add(mQueryPanel, BorderLayout.CENTER);
			
			try
			{
				if (mCondition == null)
				{
					// The result is copied into a fresh list, so a null result becomes an empty
					// candidate list instead of reaching the panel.
					Collection query = ((Project)mStartWizard.getProject()).GetQueries(null).GetValues(IntegerUtils.toInteger(1));
					ArrayList queries = new ArrayList();
					if (query != null)
					{
						for (Object currentObject : query)
						{
							queries.add(currentObject);
						}
					}
					
					mQueryPanel.Load(settings.isAllKeywords(), settings.getSelectedKeywords(), queries);
				}
				else
				{
					mQueryPanel.Load(mCondition.GetAllKeys(), mCondition.GetKeys(), settings.getSelectedKeywords());
				}
			}
			catch(Exception ex)
			{
				AbstractApplication.log(Level.INFO, "Error loading keywords information for the report template " + mStartWizard.getReportSettings().getTemplateName(), ex);
			}
			break;
		case kURLType:
			mURLsPanel = new URLsPanel();
			contentPane.add(mURLsPanel, BorderLayout.CENTER);
			
			try
			{
				if (mCondition == null)
				{
					mURLsPanel.Load(settings.isAllUrls(), settings.getSelectedUrls(), GetProjectURLs());
				}
				else
				{
					mURLsPanel.Load(mCondition.GetAllURLs(), mCondition.GetURLs(), settings.getSelectedUrls());
				}
			}
			catch(Exception ex)
			{
				AbstractApplication.log(Level.INFO, "Error loading URL information for the report template " + mStartWizard.getReportSettings().getTemplateName(), ex);
			}
			break;
		}
		
		contentPane.add(GetButtonsPanel(), BorderLayout.SOUTH);
		
		setSize(500, 300);
		setLocationRelativeTo(UserInterface.getMainFrame());
	}
		
	private JPanel GetButtonsPanel()
	{
		JPanel result = new JPanel(new FlowLayout());
		
		JButton ok = new JButton(AbstractUserInterface.OK_TEXT);
		ok.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{						
						// Settings are fetched again when OK is clicked rather than captured
						// earlier, so values go to whatever settings object the wizard holds at
						// that moment.
						ReportSettings settings = (ReportSettings)mStartWizard.getReportSettings();
						switch (mType)
						{
						case kSEType:
							if (mCondition == null)
							{
								settings.setAllSearchEngines(mSEPanel.GetSelectAll());
								// GetItemsList returns null when select-all is checked, so the
								// stored selection is null in that case.
								settings.setSelectedSearchEngines((AbstractList)mSEPanel.GetItemsList());
							}
							else
							{
								mCondition.SetAllSes(mSEPanel.GetSelectAll());
								mCondition.SetSes((AbstractList)mSEPanel.GetItemsList());
							}
							
							break;
						case kQueryType:
							if (mCondition == null)
							{
								settings.setAllKeywords(mQueryPanel.GetSelectAll());
								settings.setSelectedKeywords((AbstractList)mQueryPanel.GetItemsList());
							}
							else
							{
								mCondition.SetAllKeys(mQueryPanel.GetSelectAll());
								mCondition.SetKeys((AbstractList)mQueryPanel.GetItemsList());
							}
							break;
						case kURLType:
							if (mCondition == null)
							{
								settings.setAllUrls(mURLsPanel.GetSelectAll());
								settings.setSelectedUrls((AbstractList)mURLsPanel.GetItemsList());
							}
							else
							{
								mCondition.SetAllURLs(mURLsPanel.GetSelectAll());
								mCondition.SetURLs((AbstractList)mURLsPanel.GetItemsList());
							}
							break;
						}						
						
						setVisible(false);
					}
				});
		
		JButton cancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
		cancel.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Nothing is written until OK is pressed, so Cancel leaves both the
						// settings and the condition untouched.
						setVisible(false);
					}
				});
		
		result.add(ok);
		result.add(cancel);
		
		return result;
	}
	
	/**
	 * Builds the URL candidates from every domain in project storage, sorted by SortDomains,
	 * appending each domain's pages after sorting them with PageComparator. For example, if
	 * sorting puts D1 before D2, the result holds D1's pages in page order, followed by D2's
	 * pages.
	 */
	private Collection GetProjectURLs()
	{
		ProjectStorage projectStorage = ((Project)mStartWizard.getProject()).GetStorage();
		
		Collection result = new ArrayList();
		ArrayList domains = new ArrayList();
		
		DomainsResultSet domainSet = projectStorage.getDomains(null);
		Set domainKeys = domainSet.GetKeys();
		for (Object oKey : domainKeys)
		{
			String key = (String)oKey;
			domains.add((DomainValue)domainSet.GetValue(key));
		}
		
		SortDomains(domains);
		
		PageComparator cPages = new PageComparator();
		for (Object object : domains)
		{
			DomainValue domain = (DomainValue)object;
			ArrayList  pages = domain.GetPages();
			// Sorts, in place, the list object that GetPages returned.
			Collections.sort(pages, cPages);
			
			for (Object oPage : pages)
			{
				DomainPage page = (DomainPage)oPage;
				result.add(page);
			}
		}
		
		return result;		
	}
	
	/**
	 * Orders domains by the criterion and direction stored in project settings under urls.crit
	 * (default 0) and urls.order (default true, ascending).
	 */
	private void SortDomains(ArrayList domains)
	{
		ProjectStorage2 ps = ((Project)mStartWizard.getProject()).GetProjectStorage();
		int crit = ps.getIntSetting("urls.crit",0);
		boolean order = ps.getBooleanSetting("urls.order",true);
		
		DomainComparator cDomains = new DomainComparator();
		cDomains.setSortCriteria(crit);
		cDomains.setAscending(order);
		
		Collections.sort(domains,cDomains);
	}

}
