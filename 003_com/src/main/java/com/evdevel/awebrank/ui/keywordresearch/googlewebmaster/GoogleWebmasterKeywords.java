/*
 * Runs a keyword research tab that lists the sites of a Google Webmaster Tools account, fetches
 * the keywords of the chosen site and lets the user pick some to add to the project as queries.
 * The constructor reads the stored credentials, and getPanel builds the Swing panel once and
 * starts a site list refresh when credentials exist. Network calls run on GroupThread workers
 * stored in suggestionThread and refreshThread; each worker checks that it is still the thread
 * held in its field before every step and posts UI updates through SwingUtilities.invokeLater.
 * Checked suggestions are copied into a collected list, and the Add button sends that list to the
 * project.
 */
package com.evdevel.awebrank.ui.keywordresearch.googlewebmaster;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectComponent;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.keywordresearch.KeywordAPIResearchTool;
import com.evdevel.awebrank.ui.keywordresearch.KeywordResearchProvider;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.ThemeColors;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.ToStringComparator;
import com.evdevel.util.UrlOpener;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.webmastertools.WebmasterToolsClient;
import com.google.gdata.client.webmastertools.WebmasterToolsService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class GoogleWebmasterKeywords implements KeywordResearchProvider {


	/**
	 * Worker threads currently allowed to publish results; a worker whose field has been replaced
	 * or set to null skips its remaining steps.
	 */
	private GroupThread suggestionThread = null;
	private GroupThread refreshThread = null;
	/**
	 * Set by fetchSuggestions and cleared by endLoading; hasUnsavedChanges reports it.
	 */
	private boolean loading = false;

	
	/**
	 * Storage keys under which showConfigDialog saves the credentials and the constructor reads
	 * them back.
	 */
	private static final String USER_STORAGE_KEY = "Google.Webmaster.API.User";
	private static final String PASS_STORAGE_KEY = "Google.Webmaster.API.Pass";
	private static final String WEBMASTER_TOOLS_URL = "www.google.com/webmasters/tools/";	
	
	private QueryResultSet queryResults;
	private Project project;
		
	private JButton addButton, closeButton, addToSelectedButton;
	private JButton suggestButton, configureButton;
	private JButton refreshButton;
	
	private JTable suggestionTable, selectedTable;

	private JLabel urlLabel;
	private JToolBar toolBar;
	private JCombo urlCombo;
	private JPanel mainPanel;
	
	private ProgressPanel progressPanel;
	private KeywordAPIResearchTool keywordTool;

	private WebmasterToolsService webmasterService;

	/**
	 * Empty strings mean no credentials; both are replaced only when the config dialog is
	 * confirmed.
	 */
	private String apiUser = null, apiPass = null;

	/**
	 * The blank first header sits over the checkbox column of the suggestion table; the second is
	 * reused as the only column of the collected table.
	 */
	private static final String[] columnNames = new String[] {
		" ", UserInterface.GetSimpleResource("query.title")
	};

	/**
	 * The suggestion model holds SuggestionRow objects, while the collected model holds plain
	 * keyword strings.
	 */
	private GoogleWebmasterTableModel suggestionModel;
	private SelectedKeywordsTableModel selectedModel;
	
	/**
	 * One comparator per table; its ascending flag is toggled by HeaderSortListener and read by
	 * HeaderRenderer to pick the header icon.
	 */
	private ToStringComparator suggestionSorter;
	private ToStringComparator selectedSorter;
	

	public GoogleWebmasterKeywords(Project inProject, KeywordAPIResearchTool keywordTool) {
		project = inProject;
		this.keywordTool = keywordTool;
		progressPanel = new ProgressPanel();
				
		// queryResults is only assigned here, so the group checks in addQueriesToProject test
		// against the queries loaded at construction.
		queryResults = project.GetQueries(null);		
		apiUser = Application.GetStorage().getString(USER_STORAGE_KEY, "");
		apiPass = Application.GetStorage().getString(PASS_STORAGE_KEY, "");


	}



	/**
	 * Builds the panel lazily on the first call and returns the same instance afterwards. Every
	 * call checks credentials again: with both fields empty the config dialog is queued, otherwise
	 * the site list is refreshed if the combo is still empty.
	 */
	public JPanel getPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel(new BorderLayout(3, 3));
			// Tables must exist before the panels are built, because buildTablesPanel wraps them
			// in scroll panes and endLoading resizes a column of suggestionTable.
			initTables();
			mainPanel.add(buildUrlPanel(), BorderLayout.NORTH);
			mainPanel.add(buildTablesPanel(), BorderLayout.CENTER);
			mainPanel.add(buildButtonPanel(), BorderLayout.SOUTH);
			
			// Clears the loading flag and runs SetData(null), which also applies the fixed width
			// of the checkbox column.
			endLoading();
		}
		
		if(!checkCredentialsMissing()) {
			autoRefreshUrls();
		}
		
		return mainPanel;
		
	}

	/**
	 * Creates both models and tables, attaches the popup, header sort and checkbox toggle
	 * listeners, and gives each header a renderer with a table id (1 for suggestions, 2 for
	 * collected) that selects which comparator it reads.
	 */
	private void initTables() {
		suggestionModel = new GoogleWebmasterTableModel();
		selectedModel = new SelectedKeywordsTableModel();
		
		suggestionSorter = new ToStringComparator();
		selectedSorter = new ToStringComparator();
		
		
		suggestionTable = new JTable(suggestionModel);
		selectedTable = new JTable(selectedModel);
		
		suggestionTable.addMouseListener(new SuggestionPopupListener());
		selectedTable.addMouseListener(new SelectedPopupListener());
		
		
		suggestionTable.setIntercellSpacing(new Dimension(0, 1));
		selectedTable.setIntercellSpacing(new Dimension(0, 1));

		suggestionTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(1));
		selectedTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(2));
		
		suggestionTable.getTableHeader().addMouseListener(new HeaderSortListener(1));
		selectedTable.getTableHeader().addMouseListener(new HeaderSortListener(2));
		
		UserInterface.setupTable(suggestionTable);
		UserInterface.setupTable(selectedTable);

		suggestionTable.setShowVerticalLines(false);
		selectedTable.setShowVerticalLines(false);
		
		// The model's cells are not editable, so a left click in column 0 flips the row's checked
		// flag directly. There is no row sorter, so the view row from rowAtPoint is also the index
		// into the model's list; -1 means the click landed below the last row.
		suggestionTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				
				if(e.getButton() != MouseEvent.BUTTON1) return;
				
				if(suggestionTable.columnAtPoint(e.getPoint()) != 0) return;
				
				int tableRow = suggestionTable.rowAtPoint(e.getPoint());
				if(tableRow == -1) return;
					
					SuggestionRow row = ((SuggestionRow) suggestionModel.GetData().get(tableRow));
					row.setChecked(new Boolean(!row.getChecked().booleanValue()));
					suggestionTable.repaint();
				
			}
		});
		
	}

	/**
	 * Top strip: refresh button and label on the left, the site combo in the middle and the fetch
	 * button on the right.
	 */
	private JPanel buildUrlPanel() {
		JPanel panel = new JPanel(new BorderLayout(3, 3));
		
		JPanel upperLeftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		refreshButton = new JButton(UserInterface.GetSimpleResource("refresh.urls"));
		upperLeftPanel.add(refreshButton);
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshUrls();
			}
		});
		
		urlLabel = new JLabel(UserInterface.GetSimpleResource("select.url"));
		upperLeftPanel.add(Box.createHorizontalStrut(3));
		upperLeftPanel.add(urlLabel);
		
		panel.add(upperLeftPanel, BorderLayout.WEST);
		
		urlCombo = new JCombo();
		panel.add(urlCombo, BorderLayout.CENTER);
		
		suggestButton = new JButton(UserInterface.GetSimpleResource("get.suggestions"));
		suggestButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				fetchSuggestions();
			}
		});
		
		panel.add(suggestButton, BorderLayout.EAST);
		
		return panel;
	}

	/**
	 * Two equal rows: the suggestion list with select-all tools and the progress panel on top, and
	 * the collected list with its add button below.
	 */
	private JPanel buildTablesPanel() {
		JPanel mainPanel = new JPanel(new GridLayout(2, 1, 5, 5));

		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.setBorder(BorderFactory.createTitledBorder(UserInterface.GetSimpleResource("suggested.keywords")));
		
		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		// The toolbar is freshly created, so removeAll clears nothing here before the two actions
		// are added.
		toolBar.removeAll();
		toolBar.add(new SelectAll());
		toolBar.add(new DeSelectAll());

		JPanel pan = new JPanel(new BorderLayout());
		pan.add(toolBar, BorderLayout.WEST);
		leftPanel.add(pan, BorderLayout.NORTH);		
		
		leftPanel.add(new CustomScrollPane(suggestionTable), BorderLayout.CENTER);
		
		leftPanel.add(progressPanel, BorderLayout.SOUTH);
				
		JPanel rightPanel = new JPanel(new BorderLayout());
		rightPanel.setBorder(BorderFactory.createTitledBorder(UserInterface.GetSimpleResource("collected.keywords")));
		
		rightPanel.add(new CustomScrollPane(selectedTable), BorderLayout.CENTER);

		
		JPanel buttonBar = new JPanel(new FlowLayout());
		addToSelectedButton = new JButton(new AddToSelected());
		buttonBar.add(addToSelectedButton);
		
		JPanel rightPanelPanel = new JPanel(new BorderLayout());
		
		rightPanelPanel.add(rightPanel, BorderLayout.CENTER);
		rightPanelPanel.add(buttonBar, BorderLayout.NORTH);
		
		mainPanel.add(leftPanel);
		mainPanel.add(rightPanelPanel);

		return mainPanel;
	}
	
	
	/**
	 * Bottom strip; the add handler closes the tool first and then pushes the collected keywords
	 * into the project.
	 */
	private JPanel buildButtonPanel() {
		JPanel panel = new JPanel(new FlowLayout());
		
		addButton = new JButton(UserInterface.GetSimpleResource("kw.suggest.add"));
		addButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				keywordTool.Close();
				addQueriesToProject();	
			}
		});
		
		closeButton = new JButton(UserInterface.cancelLabel);
		closeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				keywordTool.Close();	
			}
		});
		
		configureButton = new JButton(UserInterface.GetSimpleResource("configure"));
		configureButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				showConfigDialog();
			}
		});		
		
		panel.add(configureButton);
		panel.add(Box.createHorizontalStrut(20));
		panel.add(addButton);		
		panel.add(closeButton);
		
		return panel;
	}
	
	
	/**
	 * Returns true only when both user and password are empty, and then queues the config dialog
	 * so it opens after the current event finishes. If only one is empty this returns false,
	 * autoRefreshUrls runs, and refreshUrls reports the missing value through showConfigError.
	 */
	private boolean checkCredentialsMissing() {
		
		if(apiPass.equals("") && apiUser.equals("")) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showConfigDialog();
				}
			});			
			return true;
		}else {
			return false;
		}
	}	
	
	
	/**
	 * Builds the credentials dialog with user, password and confirm fields plus a clickable link
	 * to the Webmaster Tools site. On OK the values are checked, saved to application storage and
	 * copied into apiUser and apiPass, then the site list is refreshed.
	 */
	private void showConfigDialog() {
		final EscapeDialog dialog = new EscapeDialog(keywordTool, UserInterface.GetSimpleResource("googlewebmaster.api.config"), true);
		JPanel contentPane = (JPanel)dialog.getContentPane();
		contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(3, 3));
		
		JPanel pan = new JPanel(new BorderLayout(0, 0));
		
		// Each of the three rows puts a right-aligned label in column 0 with no stretch and a
		// field in column 1 that takes all extra width.
		JPanel credentialsPan = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 2);
		
		
		JLabel label = new JLabel(UserInterface.GetSimpleResource("googlewebmaster.user"));
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;			
		credentialsPan.add(label, gbc);		
		
		final JTextField userField = new JTextField();
		userField.setText(apiUser);		
		
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		credentialsPan.add(userField, gbc);		
		
		
		label = new JLabel(UserInterface.GetSimpleResource("googlewebmaster.pass"));
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;			
		credentialsPan.add(label, gbc);		
		
		final JPasswordField passField = new JPasswordField();
		passField.setText(apiPass);
	
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		credentialsPan.add(passField, gbc);		
		
		
		label = new JLabel(UserInterface.GetSimpleResource("googlewebmaster.pass.confirm"));
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;			
		credentialsPan.add(label, gbc);		
		
		final JPasswordField confirmPassField = new JPasswordField();
		// The confirm field starts with the stored password so that reopening the dialog and
		// pressing OK passes the match check unchanged.
		confirmPassField.setText(apiPass);
			
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		credentialsPan.add(confirmPassField, gbc);			
		
		pan.add(credentialsPan, BorderLayout.CENTER);
		
		label = new JLabel(UserInterface.GetSimpleResource("googlewebmaster.site"));
		label.setForeground(ThemeColors.darkBlue);
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Only a left click opens the Webmaster Tools address.
		label.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {

				if (e.getButton() == MouseEvent.BUTTON1)
					UrlOpener.openUrlWithOptions(WEBMASTER_TOOLS_URL, false, true);
			}
		});		
		
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		bottomPanel.add(label);
		
		pan.add(bottomPanel, BorderLayout.SOUTH);
		
		contentPane.add(pan, BorderLayout.CENTER);		

		final JButton okButton = new JButton(UserInterface.okLabel);
		final JButton cancelButton = new JButton(UserInterface.cancelLabel);
		
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
	
				// Checks run in order: non-empty user, non-empty password, then password equal to
				// its confirmation; the first failure shows a warning and leaves the dialog open.
				// Both user and passwords are trimmed before comparison and storage.
				String inputUser = userField.getText().trim();
				
				if(inputUser.length() == 0) {
					JOptionPane.showMessageDialog(keywordTool, 
					UserInterface.GetSimpleResource("googlewebmaster.empty.user"), 
					UserInterface.GetSimpleResource("warning"), 
					JOptionPane.WARNING_MESSAGE);
					
					return;
				}
				
				String inputPass = new String(passField.getPassword()).trim();

				if(inputPass.length() == 0) {
					JOptionPane.showMessageDialog(keywordTool, 
					UserInterface.GetSimpleResource("googlewebmaster.empty.pass"), 
					UserInterface.GetSimpleResource("warning"), 
					JOptionPane.WARNING_MESSAGE);
					
					return;
				}				

				if(inputPass.length() != 0) {
															
					String confirmPass = new String(confirmPassField.getPassword()).trim();
					
					if(!inputPass.equals(confirmPass)) {
						JOptionPane.showMessageDialog(keywordTool, 
						UserInterface.GetSimpleResource("googlewebmaster.pass.not.match"), 
						UserInterface.GetSimpleResource("warning"), 
						JOptionPane.WARNING_MESSAGE);
						
						return;
					}
				}
				
				// Values are saved before they are compared with apiUser and apiPass, and the
				// fields are updated only after that comparison.
				Application.GetStorage().setString(USER_STORAGE_KEY, inputUser);
				Application.GetStorage().setString(PASS_STORAGE_KEY, inputPass);				
				Application.GetStorage().save();

				// if credentials changed then remove site urls because they may differ for the new account
				if(!inputUser.equals(apiUser) || !inputPass.equals(apiPass)) {
					urlCombo.removeAllItems();
					// Dropping the service forces ensureService to log in again with the new
					// credentials on the next refresh.
					webmasterService = null;
				}
								
				apiUser = inputUser;
				apiPass = inputPass;
				
				dialog.setVisible(false);
				
				// refresh site url list
				autoRefreshUrls();
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});
		
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		dialog.pack();

		// Packs to the preferred size and then adds 150 pixels of width and 50 of height.
		dialog.setSize(new Dimension(dialog.getSize().width + 150, dialog.getSize().height + 50));
		dialog.setLocationRelativeTo(keywordTool);
		dialog.setVisible(true);
	}
	
	public String getTitle() {
		return UserInterface.GetSimpleResource("googlewebmaster.keys");
	}

	
	/**
	 * Reports whether a suggestion fetch has been started since endLoading last ran.
	 */
	public boolean hasUnsavedChanges() {
		return loading;
	}

	
	
	//
	// ACTIONS
	//

	
	
	private void fetchSuggestions() {
	
		// Fetches the keywords of the selected site on a new worker. The table is emptied at once
		// on the event thread; the worker fetches, then on the event thread sorts the rows with
		// the current direction of suggestionSorter, shows them and hides the progress panel. If
		// suggestionThread has been replaced meanwhile, this worker drops its result.
		if(!hasCredentials()) {
			showConfigError();
			return;
		}	
		
		loading = true;
	
		suggestionModel.SetData(null);
	
		progressPanel.Start();
		
		suggestionThread = new GroupThread() {
			public void run() {
				
				ArrayList suggestions = null;
				
				if (isActiveThread(Thread.currentThread(), suggestionThread))
					suggestions = fetchKeywords();			

				if (isActiveThread(Thread.currentThread(), suggestionThread)) {
					
					final ArrayList result = suggestions;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							Collections.sort(result, suggestionSorter);
							
							suggestionModel.SetData(result);		
							suggestionModel.fireTableDataChanged();
							suggestionTable.repaint();
							
							progressPanel.Stop();
						}
					});
					// Cleared after the UI update is posted, so a later check against
					// suggestionThread by this worker would fail.
					suggestionThread = null;
				}
			}
		};
		
		suggestionThread.start();
	}	
	
	
	/**
	 * Loads the account's site list on a new worker: it creates the service if needed, fills the
	 * combo, then selects the first entry and hides the progress panel. Both UI runnables are
	 * posted from the same worker, so the combo is filled before the selection step runs.
	 */
	private void refreshUrls() {
	
		if(!hasCredentials()) {
			showConfigError();
			return;
		}			
		
		progressPanel.Start();
		
		refreshThread = new GroupThread() {
			public void run() {

				if (isActiveThread(Thread.currentThread(), refreshThread))
					ensureService();
				
				if (isActiveThread(Thread.currentThread(), refreshThread))
					loadSiteUrls();

				if (isActiveThread(Thread.currentThread(), refreshThread)) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Selects index 0 only when more than one site was returned.
							if(urlCombo.getItemCount() > 1) {
								urlCombo.setSelectedIndex(0);
							}
							
							progressPanel.Stop();
						}
					});
					refreshThread = null;
				}

			}
		};
		
		refreshThread.start();		
		
	}

	
	
	/**
	 * Both values must be non-null and non-empty, unlike checkCredentialsMissing, which fires only
	 * when both are empty.
	 */
	private boolean hasCredentials() {
		if(apiUser == null || apiUser.equals("") || apiPass == null || apiPass.equals("")) {
			return false;
		}else {
			return true;
		}		
		
	}


	/**
	 * Reuses an existing service; showConfigDialog sets it to null when the credentials change.
	 */
	private void ensureService() {
		if(webmasterService == null) {
			createService();
		}
	}


	/**
	 * Runs on the refresh worker, so a null service is reported through invokeLater rather than
	 * directly.
	 */
	private void createService() {
		webmasterService = WebmasterToolsClient.createService(apiUser, apiPass);
		
		if(webmasterService == null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showConfigError();
				}
			});
		}
		
	}


	/**
	 * Fetches the sites on the calling worker and replaces the combo contents on the event thread;
	 * a null list leaves the combo empty.
	 */
	private void loadSiteUrls() {
		final ArrayList domains = WebmasterToolsClient.listSites(webmasterService);
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				urlCombo.removeAllItems();
				
				if(domains != null) {
					for(String domain : (ArrayList<String>)domains) {
						urlCombo.addItem(domain);
					}
				}
			}
		});
	}
	
	/**
	 * Logs at INFO level and shows a warning that the configuration is invalid.
	 */
	private void showConfigError() {
		Application.log(Level.INFO, "Error occured while accessing Google Webmaster API");
		
		JOptionPane.showMessageDialog(keywordTool, 
		UserInterface.GetSimpleResource("googlewebmaster.conf.invalid"), 
		UserInterface.GetSimpleResource("warning"), 
		JOptionPane.WARNING_MESSAGE);				
	}


	/**
	 * A worker is active only while its field still holds that same thread; a null field means the
	 * task finished or none is running.
	 */
	private boolean isActiveThread(Thread thread, Thread activeThread)
	{
		if (activeThread == null) return false;
		else return activeThread.equals(thread);
	}

	
	/**
	 * Refreshes only when the combo has no sites yet. Clicking the refresh button, after the
	 * current event, runs the same path as a user click.
	 */
	private void autoRefreshUrls() {
		if(urlCombo.getItemCount() == 0) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					refreshButton.doClick();
				}
			});			
		}
		
	}	


	/**
	 * Returns one unchecked SuggestionRow per keyword of the selected site. With no selected site,
	 * or a null or empty response, the result is an empty list.
	 */
	private ArrayList fetchKeywords() {
		
		ArrayList responseList = new ArrayList();
		
		String selectedSiteUrl = (String) urlCombo.getSelectedItem();
		
		if(selectedSiteUrl != null && !selectedSiteUrl.equals("")) {
			responseList = WebmasterToolsClient.listKeywords(webmasterService, selectedSiteUrl);	
		}
		
		ArrayList suggestionRows = new ArrayList();
		
		if(responseList != null && responseList.size() > 0) {
			for (int i=0; i<responseList.size(); i++) { 
				suggestionRows.add(new SuggestionRow((String)responseList.get(i)));
			}
		}
		return suggestionRows;
	}
	
	
	
	/**
	 * Copies each checked suggestion into the collected list unless an equal string is already
	 * there, and fires one change event only if something was added. Example: collected holds
	 * "shoes" and "shoes" and "boots" are checked, so only "boots" is appended and one event
	 * fires.
	 */
	private void addSelectedKeywords() {
		
		boolean changedSelection = false;
		
		for(int row=0; row<suggestionModel.getRowCount(); row++) {
			
			if(((SuggestionRow)suggestionModel.GetData().get(row)).getChecked()) {
				
				boolean duplicate = false;
				
				// Column 1 of the suggestion model is the keyword text.
				String selValue = suggestionModel.getValueAt(row, 1).toString();
				
				if(selectedModel.mData != null && selectedModel.mData.size() > 0) {
					
					for(int i=0; i< selectedModel.mData.size(); i++) {
						if(((String)selectedModel.mData.get(i)).equals(selValue)) {
							duplicate = true;
						}
					}
					
				}
				
				if(!duplicate) {
					selectedModel.mData.add(selValue);
					changedSelection = true;
				}
			}
		}
		
		if(changedSelection) {
			selectedModel.fireTableDataChanged();
		}
		
	}
	
	
	/**
	 * Looks up the query's ID and tests whether it is among the secondary keys of group 0; with no
	 * result set or no group the answer is false.
	 */
	private boolean isQueryInGroupZero(String query) {
		
		if(queryResults == null) return false;
		
		Collection groupZero = queryResults.GetSecondaryKeys(0);
		Integer queryID = queryResults.GetQueryID(query);
		
		if(groupZero == null) return false;
		
		return groupZero.contains(queryID);
	}	

	
	private boolean isQueryInGroupOne(String query) {
		
		if(queryResults == null) return false;
		
		Collection groupOne = queryResults.GetSecondaryKeys(1);
		Integer queryID = queryResults.GetQueryID(query);
		
		if(groupOne == null) return false;
		
		return groupOne.contains(queryID);
	}
	
	
	/**
	 * Builds a component for each collected keyword whose ID is in neither group 0 nor group 1.
	 * When at least one remains, the project's update-today status is reset, the queries are
	 * added, and gathering starts unless the "sekeyshowupdatedialog" storage flag is true.
	 */
	private void addQueriesToProject() {
		ArrayList componentList = new ArrayList();

		for(String query : (ArrayList<String>)selectedModel.mData) {
			if(!isQueryInGroupOne(query)) {
				if(!isQueryInGroupZero(query)) {
				
					Query querie = new Query(query);
					ProjectComponent comp = new ProjectComponent(query, 3);
					comp.value = querie;
					componentList.add(comp);
				}
			}
		}

		if(componentList.size() > 0) {
			project.ResetUpdateTodayStatus();

			project.UpdateQueries(componentList);
			if(!AbstractApplication.GetApplicationStorage().getBoolean("sekeyshowupdatedialog", false)){
				project.StartGatheringSEKeyChanged();
			}
		}
	}	
	
	
	/**
	 * Toggled by ProgressPanel Start and Stop; the configure and cancel buttons are not in this
	 * list and stay enabled during loading.
	 */
	private void setControlsEnabled(boolean enabled) {
		suggestButton.setEnabled(enabled);
		addButton.setEnabled(enabled);
		selectedTable.setEnabled(enabled);
		urlLabel.setEnabled(enabled);
		urlCombo.setEnabled(enabled);
		addToSelectedButton.setEnabled(enabled);
		refreshButton.setEnabled(enabled);
	}

	/**
	 * Sets every row's flag and repaints; this needs no model event because the row count does not
	 * change.
	 */
	private void setAllChecked(boolean checked)
	{
		ArrayList data = suggestionModel.GetData();
		for(SuggestionRow row :  (ArrayList<SuggestionRow>) data) {
			row.setChecked(checked);
		}		

		suggestionTable.repaint();
	}	
	
	
	private void endLoading() {
		loading = false;
		suggestionModel.RedrawTableStructure();
	}	

	
	/**
	 * fireTableDataChanged makes JTable clear its selection, so the selected rows are saved first
	 * and then selected again afterwards.
	 */
	private void setSelectedRowsChecked(boolean checked)
	{
		int [] rows = suggestionTable.getSelectedRows();
		if(rows == null) return;
		if(rows.length == 0) return;
		
		for(int i=0; i<rows.length; i++)
		{
			((SuggestionRow) suggestionModel.GetData().get(rows[i])).setChecked(checked);
		}
				
		suggestionModel.fireTableDataChanged();
		
		for(int i=0; i<rows.length; i++)
			suggestionTable.getSelectionModel().addSelectionInterval(rows[i], rows[i]);
	}		
	
	

	//
	// INNER CLASSES
	//

	
	private class AddToSelected extends AbstractAction {
		public AddToSelected() {
			putValue(AbstractAction.NAME, UserInterface.GetSimpleResource("kw.add.to.selected"));
			putValue(AbstractAction.SHORT_DESCRIPTION, UserInterface.GetSimpleResource("kw.add.to.selected"));
			putValue(AbstractAction.SMALL_ICON, UserInterface.getUiImageIcon("add-api"));
		}
		
		public void actionPerformed(ActionEvent e) {
			addSelectedKeywords();
		}
	}
	
	
	/**
	 * Hidden until Start; shows a message over an indeterminate bar with a cancel button.
	 */
	private class ProgressPanel extends JPanel
	{
		protected JProgressBar mProgressBar;

		private JLabel mInfo;
		private JButton mCancel;

		public ProgressPanel() {
			super(new BorderLayout());
			setVisible(false);
			BuildPanel();
		}

		/**
		 * Hides the panel and re-enables controls; it does not change suggestionThread or
		 * refreshThread.
		 */
		public void Stop() 
		{
			setVisible(false);
			setControlsEnabled(true);
		}

		protected void Start() 
		{
			SetMessage(LocalizedStrings.format(Application.getResourceBundle(), 
					"googlewebmaster.retrieving.info"));
			
			setControlsEnabled(false);
			setVisible(true);
		}

		private void BuildPanel() 
		{
			JPanel pan = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(3, 0, 3, 0);
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			mInfo = new JLabel();

			mProgressBar = new JProgressBar();
			mProgressBar.setIndeterminate(true);

			pan.add(mInfo, gbc);
			gbc.gridy ++;
			pan.add(mProgressBar, gbc);
			add(pan, BorderLayout.CENTER);

			mCancel = new JButton(UserInterface.GetSimpleResource("o.t"));
			JPanel btnPan = new JPanel(new FlowLayout());
			btnPan.add(mCancel);
			// The cancel button only calls Stop.
			mCancel.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					Stop();					
				}
			});

			add(btnPan, BorderLayout.SOUTH);
			
			setBorder(BorderFactory.createTitledBorder(UserInterface.GetSimpleResource("kw.analysis.pr")));	

			mProgressBar.setIndeterminate(true);
		}
		
		private void SetMessage(String msg) 
		{
			mInfo.setText(msg);
		}
	}	


	/**
	 * Model for the suggestion table: column 0 is the checked flag and column 1 the keyword of
	 * each SuggestionRow.
	 */
	private class GoogleWebmasterTableModel extends AbstractTableModel {
		
		private ArrayList mData = new ArrayList();

		/**
		 * Resets to an empty list and reapplies the checkbox column width through SetData.
		 */
		public void RedrawTableStructure() {
			GoogleWebmasterTableModel.this.SetData(null);

		}

		public int getColumnCount() {
			return columnNames.length;
		}

		/**
		 * Keeps a non-empty list by reference; null or empty input becomes a new empty list.
		 * fireTableStructureChanged rebuilds the table's columns, so the 20 pixel width of the
		 * checkbox column must be set again after each call.
		 */
		public synchronized void SetData(ArrayList data) {
			if (data != null && data.size() > 0) 
				mData = data;
			else 
				mData = new ArrayList();
			
			fireTableStructureChanged();

			suggestionTable.getTableHeader().getColumnModel().getColumn(0).setMaxWidth(20);
			suggestionTable.getTableHeader().getColumnModel().getColumn(0).setMinWidth(20);
		}

		public synchronized ArrayList GetData() {
			return mData;
		}

		public int getRowCount() {
			return GetData() == null ? 0 : GetData().size();
		}

		public Object getValueAt(int row, int col) {
			synchronized (this) {
				SuggestionRow rowDat = (SuggestionRow)GetData().get(row);
				if (col == 0) {
					return rowDat.getChecked();
				} 
				
				return rowDat.getKeyword();
			}
		}

		@Override
		public String getColumnName(int columnIndex) {
			return columnNames[columnIndex];
		}

		@Override
		public Class getColumnClass(int columnIndex) {
			// Boolean for column 0 makes JTable render the flag as a checkbox.
			if(columnIndex == 0) return Boolean.class;
			if(columnIndex == 1) return String.class;
			return Object.class;
		}

	}
	
	/**
	 * Model for the collected table, one string column. Its mData is read and changed directly by
	 * addSelectedKeywords, the remove popup, the header sort and addQueriesToProject.
	 */
	private class SelectedKeywordsTableModel extends AbstractTableModel {
		
		private ArrayList mData = new ArrayList();
		final String kKeyColName = columnNames[1];
		
		public int getColumnCount() {
			return 1;
		}

		public String getColumnName(int columnIndex) {
			return kKeyColName;
		}

		public Class getColumnClass(int columnIndex) {
			return columnIndex == 0 ? String.class : Object.class;
		}

		public int getRowCount() {
			return mData.size();
		}

		public Object getValueAt(int row, int col) {

			// This branch returns 0 only when the list is empty, a case where getRowCount already
			// reports no rows.
			if (mData == null || mData.size()==0 )  
				return Integer.valueOf(0);

			return ((String)mData.get(row)).toString();			
		}
		
	}
	
	
	
	
	
	/**
	 * Draws header cells in the header's own colours and marks the keyword column with a direction
	 * icon: the OK icon when the table's comparator is ascending, the goto icon otherwise.
	 */
	private class HeaderRenderer extends DefaultTableCellRenderer {
		private final Border kHeaderBorder = UIManager.getBorder("TableHeader.cellBorder");
		
		private int mTableNR;
		
		public HeaderRenderer(int table) {
			mTableNR = table;
			
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			
			// An id other than 1 or 2 falls back to the default renderer.
			if(mTableNR != 1 && mTableNR != 2) 
				return super.getTableCellRendererComponent(table, value, 
						isSelected, hasFocus, row, column);

			ToStringComparator sorter;
			
			if (mTableNR == 1 ) 
				sorter = suggestionSorter;
			else 
				sorter = selectedSorter;
			
			JTableHeader tableHeader = table.getTableHeader();
			if (tableHeader != null) {
				setForeground(tableHeader.getForeground());
				setBackground(tableHeader.getBackground());
				setFont(tableHeader.getFont());
			}
			
			// The keyword column is column 1 in the suggestion table and column 0 in the collected
			// table.
			if ((mTableNR == 1 && column == 1) || (mTableNR == 2 && column == 0)) 
				setIcon(sorter.isAscending() ? UserInterface.getOkIcon() : UserInterface.getGotoIcon());
			else
				setIcon(null);

			setText((value == null) ? " " : value.toString());
			setBorder(kHeaderBorder);
			return this;
		}
	}
	
	
	private class HeaderSortListener extends MouseAdapter
	{
		int tableId = -1;
		
		public HeaderSortListener(int inTable)
		{
			tableId = inTable;
		}
		
		/**
		 * A left click on the keyword column of the given table flips its comparator, sorts the
		 * model's list in place and refreshes the table; the header repaint updates the direction
		 * icon.
		 */
		public void mouseClicked(MouseEvent e) 
		{
			if(e.getButton() != MouseEvent.BUTTON1)
				return;	
			
			if(tableId != 1 && tableId != 2)
				return;

			JTableHeader header = (JTableHeader)e.getSource();
			int col = header.columnAtPoint(e.getPoint());

			if(tableId == 1)
			{
				// Clicks on the checkbox column do not sort.
				if (col != 1) return;

				suggestionSorter.setAscending(! suggestionSorter.isAscending());

				Collections.sort(suggestionModel.GetData(), suggestionSorter);
				suggestionModel.fireTableDataChanged();
				suggestionTable.repaint();
			}
			else if(tableId == 2)
			{
				if(col != 0) return;

				selectedSorter.setAscending(! selectedSorter.isAscending());

				Collections.sort(selectedModel.mData, selectedSorter);
				selectedModel.fireTableDataChanged();
				selectedTable.repaint();
			}

			header.repaint();					

		}
	}
		
	private class SelectAll extends AbstractAction {
		public SelectAll() {
			putValue(AbstractAction.NAME, UserInterface.GetSimpleResource("sel.all"));
			putValue(AbstractAction.SHORT_DESCRIPTION, UserInterface.GetSimpleResource("sel.all"));
			putValue(AbstractAction.SMALL_ICON, UserInterface.getUiImageIcon("selectall"));
		}
		
		public void actionPerformed(ActionEvent e) {
			setAllChecked(true);
		}
	}

	
	private class DeSelectAll extends AbstractAction {
		public DeSelectAll() {
			putValue(AbstractAction.NAME, UserInterface.GetSimpleResource("sel.none"));
			putValue(AbstractAction.SHORT_DESCRIPTION, UserInterface.GetSimpleResource("sel.none"));
			putValue(AbstractAction.SMALL_ICON, UserInterface.getUiImageIcon("deselectall"));
		}
		
		public void actionPerformed(ActionEvent e) {
			setAllChecked(false);	
		}
	}
	
	/**
	 * Right-click menu of the collected table with a single action that removes the selected rows.
	 */
	private class SelectedPopupListener extends MouseAdapter {

		public void mousePressed(MouseEvent e) 
		{
			// Both press and release are checked because the popup trigger comes on different
			// events on different platforms.
			if(e.isPopupTrigger())
				showPopup(e);
		}

		public void mouseReleased(MouseEvent e) 
		{
			if(e.isPopupTrigger())
				showPopup(e);
		}

		private void showPopup(MouseEvent e) 
		{
			JPopupMenu popup = new JPopupMenu();
			JMenuItem item;			

			item = new JMenuItem(UserInterface.GetSimpleResource("remquery.title"));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					int [] rows = selectedTable.getSelectedRows();
					
					if(rows == null) return;
					
					// Removes from the highest index down so earlier indices stay valid. With rows
					// 1 and 3 selected, 3 goes first; removing 1 first would shift the old row 3
					// to index 2.
					for(int i=rows.length-1; i>=0; i--)
					{
						selectedModel.mData.remove(rows[i]);
						selectedModel.fireTableDataChanged();
					}
				}					
			});

			popup.add(item);
			popup.show(e.getComponent(), e.getX(), e.getY());
		}		
	}	
	
	
	/**
	 * Right-click menu of the suggestion table: check or uncheck all rows, check or uncheck the
	 * highlighted rows, and copy checked rows to the collected list.
	 */
	private class SuggestionPopupListener extends MouseAdapter {

		public void mousePressed(MouseEvent e) 
		{
			if(e.isPopupTrigger())
				showPopup(e);
		}

		public void mouseReleased(MouseEvent e) 
		{
			if(e.isPopupTrigger())
				showPopup(e);
		}

		private void showPopup(MouseEvent e) 
		{
			JPopupMenu popup = new JPopupMenu();
			JMenuItem item;			

			item = new JMenuItem(UserInterface.GetSimpleResource("sel.all"));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					setAllChecked(true);
				}					
			});
			popup.add(item);
			

			item = new JMenuItem(UserInterface.GetSimpleResource("sel.none"));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					setAllChecked(false);
				}					
			});
			popup.add(item);
			
			popup.addSeparator();
			
			item = new JMenuItem(UserInterface.GetSimpleResource("check.selected"));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					setSelectedRowsChecked(true);
				}					
			});
			popup.add(item);			

			item = new JMenuItem(UserInterface.GetSimpleResource("uncheck.selected"));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					setSelectedRowsChecked(false);
				}					
			});
			popup.add(item);						

			
			popup.addSeparator();
			
			popup.add(new JMenuItem(new AddToSelected()));

			
			popup.show(e.getComponent(), e.getX(), e.getY());
		}		
	}	
	
	/**
	 * One suggestion row; checked starts as false and changes only through setChecked, so the
	 * Boolean never holds null.
	 */
	private class SuggestionRow {
		private Boolean checked = false;
		private String keyword = null;
		
		public SuggestionRow(String keyword) {
			this.keyword = keyword;
		}

		public String getKeyword() {
			return keyword;
		}

		public Boolean getChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}
		
		
	}

}
