/*
 * Builds a website-analysis dialog whose keyword overview gets top result URLs from a Google
 * sub-engine the user picks. The constructor passes the URLs, keywords, project, start value,
 * compare flag and the application's MozRank credentials to the parent dialog. createOverview
 * returns an anonymous overview whose selection panel lazily creates the engine list, a read-only
 * engine field and the choose and open-in-browser buttons. GetTopURLs and OpenInBrowser both read
 * that field, map its display text back to an engine sub-name and ask SearchEngineRegistry for the
 * engine. SavePrefs stores the field's text under a fixed key, and the next panel build reads it
 * back.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.ISearchEngineParser;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.keywordanalyzer.ChooseString;
import com.evdevel.keywordanalyzer.WebsiteAnalysisDialog;
import com.evdevel.keywordanalyzer.overview.AbstractKeywordOptimizationOverview;
import com.evdevel.keywordanalyzer.overview.OverviewSEResultList;
import com.evdevel.keywordanalyzer.overview.SearchEngine;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.HttpUtil;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AWRKeywordOptimisationUI extends WebsiteAnalysisDialog {
	
	public AWRKeywordOptimisationUI (ArrayList urls, ArrayList keywords, AbstractProject project, String start, boolean optimiseCompare) {
		super (urls, keywords, project, start, optimiseCompare, AbstractApplication.GetMozRankAccessID(), AbstractApplication.GetMozRankSecretKey());
	}

	@Override
	protected AbstractKeywordOptimizationOverview createOverview (Window parent) {
		return new AbstractKeywordOptimizationOverview (urls, keywords, parent, this ) {
			
			private JPanel  mPanel = null;
			private String  mSelectedSE;
			private JButton mOverviewSESelectButton;
			private JButton mOverviewOpenInBrowserButton;
			// Storage key for the last chosen engine text; when nothing is stored, LoadLocalPrefs
			// falls back to "Google".
			private static final String kLastSE = "WebsiteAnalysis.Overview.LastSE.AWR";
			private JTextField mOverviewSE;
			private OverviewSEResultList mProjectSEs;
			
			@Override
			public void SavePrefs () {
				super.SavePrefs ();
				// Reads mOverviewSE, which is created only in GetSESelectionPanel, so the panel
				// must have been built before prefs are saved.
				AbstractApplication.GetApplicationStorage ().setString (kLastSE, mOverviewSE.getText ().trim ());			
			}			

			private void LoadLocalPrefs () {
		        mSelectedSE = AbstractApplication.GetApplicationStorage ().getString(kLastSE,"Google");
			}
			
			@Override
			public JPanel GetSESelectionPanel() {
				// The panel is built on the first call only; later calls return the same panel and
				// keep the same field and engine list.
				if (mPanel == null) {
					// Must run before the text field is created, because the field's initial text
					// is the loaded mSelectedSE.
					LoadLocalPrefs ();
					mPanel = new JPanel (new GridBagLayout());

					mProjectSEs = GetAllSEs ();
					mOverviewSE = new JTextField (mSelectedSE);
					// The user cannot type here; the field's text is changed through the chooser
					// opened by the select button.
					mOverviewSE.setEditable(false);
					
					mOverviewSESelectButton = new JButton (GetChooseString ());
					mOverviewSESelectButton.setFocusable(false);
					mOverviewSESelectButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Opens a chooser over the filtered engine list, bound to the engine
							// field.
							new ChooseString(mProjectSEs, mOverviewSE, null, true);
						}
					});
					
					mOverviewOpenInBrowserButton = new JButton(LocalizedStrings.getString(
							AbstractApplication.getResourceBundle(), "open.in.browser"));
					mOverviewOpenInBrowserButton.setFocusable(false);
					mOverviewOpenInBrowserButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							OpenInBrowser ();
						}
					});
					
					// One row, left to right: label, engine field, open-in-browser button, choose
					// button. Only the field has weightx 1, so it takes all the extra width.
					GridBagConstraints gbc = new GridBagConstraints();
					gbc.gridx = 0;gbc.gridy = 0;
					gbc.anchor = GridBagConstraints.WEST;
					gbc.fill = GridBagConstraints.HORIZONTAL;
					gbc.insets = new Insets (0,2,0,2);
					gbc.weightx = 0;
					mPanel.add (new JLabel (LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "wa.se")),gbc);gbc.gridx++;gbc.weightx = 1;
					mPanel.add (mOverviewSE,gbc);	gbc.weightx = 0;gbc.gridx++;
					mPanel.add (mOverviewOpenInBrowserButton,gbc);	gbc.gridx++;
					mPanel.add (mOverviewSESelectButton,gbc);	
				}
				return (mPanel);
			}
			
			@Override
			public ArrayList GetTopURLs (String keyword) {
		        ArrayList searchEnginesResultsURLs = new ArrayList ();
		        // Reads the field again on each call, so a choice made since the last call is used
		        // and also kept in mSelectedSE.
		        mSelectedSE = mOverviewSE.getText ().trim ();
		        String seName = mProjectSEs.GetSENameForSEDisplay (mSelectedSE);
		        ISearchEngine se = SearchEngineRegistry.getInstance().getEngineBySubName(seName);

		        InputStream is = null;
		        try {					
		        	is = HttpUtil.openStream (
		        			((ISearchEngine4)se).GetQueryURLForPageN1((new Query(keyword)), 0, seName),
		        			30000, Application.GetDefaultProxySettings()
					);
					
					BufferedReader dis = new BufferedReader (new InputStreamReader(is));
					String page = null;String line = null;
					StringBuffer sb = new StringBuffer ();
					// Lines are joined with no separator, so the parser gets the page with its
					// line breaks removed.
					while ((line = dis.readLine ()) != null)
						sb.append(line);
					((ISearchEngineParser) se).GetURLsFromPage(sb.toString(), searchEnginesResultsURLs, seName);
					
		        }
		        catch (Exception e) {
		        	// Any failure, including a failed cast of the engine, is shown to the user,
		        	// and null is returned instead of a partial list so the caller can tell a
		        	// failure from an empty result.
		        	ShowURLsError (e);
		        	searchEnginesResultsURLs = null;
		        }
		        finally {
		            // The stream is closed on both paths, and errors from close are ignored.
		            if (null != is) {
		                try {
		                    is.close();
		                } catch (IOException e) {}
		            }
		        }
				return (searchEnginesResultsURLs);
			}
			
			private OverviewSEResultList GetAllSEs () {
				OverviewSEResultList result = new OverviewSEResultList ();
		        ISearchEngine googleSE = SearchEngineRegistry.getInstance().getEngineBySubName("Google");
		        ArrayList googleSubSe = googleSE.GetSubSearchEngineList();
		        if (googleSubSe != null && googleSubSe.size() > 0) {
		            Iterator itS = googleSubSe.iterator();
		            while (itS.hasNext()) {
		                String sename = (String)itS.next();
		                // Keeps sub-engines whose names begin with 'G' or 'g' but not with
		                // "Google.AdWords"; for example "Google.AdWords.X" is dropped. Each kept
		                // entry pairs the sub-name with its display name.
		                if (sename.charAt(0) == 'G' || sename.charAt(0) == 'g') {
		                	if (! sename.startsWith("Google.AdWords"))
		                		result.add(new SearchEngine(sename, googleSE.GetDisplayName(sename)));
		                }
		            }
		        }	
		        // Sorted by display name, the order the chooser shows them in.
		        result.SortByDisplayNames ();
				return result;
			}
			
			private void OpenInBrowser () {
				String keyword = GetCurrentKeyword ();
		        mSelectedSE = mOverviewSE.getText ().trim ();
		        String seName = mProjectSEs.GetSENameForSEDisplay(mSelectedSE);
		        ISearchEngine se = SearchEngineRegistry.getInstance().getEngineBySubName(seName);
		        URL url = null;
		        
				try {
					// Any failure while building the query URL is swallowed and leaves url null,
					// so nothing is opened.
					url = ((ISearchEngine4)se).GetQueryURL1(new Query(keyword), 0, seName);
				}
				catch (Exception ex) {			
				}
				// The URL's external form is encoded as UTF-8 with TextEscaper before it goes to
				// the browser opener.
				if (url != null)
					AbstractApplication.GetBrowserOpener().open(TextEscaper.encodeUrl(url.toExternalForm(), "UTF-8"));
			}
		};
	}
	@Override
	protected void copyImage (String tempFolder, String imageName) {
		// Image extraction for the report is delegated to ReportUtils.
		ReportUtils.extractFile(tempFolder, imageName, false);
	}
}
