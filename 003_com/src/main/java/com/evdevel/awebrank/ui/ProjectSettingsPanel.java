/*
 * Builds the project settings tab of a project dialog: search-depth limits, page, Alexa and Moz
 * rank refresh options, the reports folder, and a button that opens per-project template
 * selection. The constructor only stores the dialog, project and resource bundle. buildMainPanel
 * creates every widget, lays them out, then calls loadSettings to fill them from project storage
 * and set which controls are enabled. saveSettings reads the widgets back, writing strings into
 * ProjectDialog's settings map when one exists and otherwise writing typed preferences to project
 * storage. Checkbox listeners keep dependent controls enabled or disabled while the user edits,
 * and the nested dialog marks templates as selected from project or global storage.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.db.TriggerTemplatesResultSet;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectBase;
import com.evdevel.ui.ContextHelpProvider;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.TemplateSelectionDialog;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.PageRankChecker;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * Callers construct it, call buildMainPanel once, and later call saveSettings; GetContextHelp
 * serves the ContextHelpProvider interface.
 */
public class ProjectSettingsPanel implements ContextHelpProvider {
  //-----------------Page rank---------------
  private JCheckBox pageRankCheckBox;
  private JSpinner pageRankMonthsSpinner;
  private JLabel pageRankLastUpdatedLabel;
  /**
   * Julian day number of the last page rank update as read by loadSettings, or -1 for never;
   * saveSettings writes it back unchanged, so this panel only displays it.
   */
  private int pageRankLastUpdated;
  private JCheckBox alexaRankCheckBox;
  private JSpinner alexaRankMonthsSpinner;
  private JLabel alexaRankLastUpdatedLabel;
  /**
   * Same meaning and lifecycle as pageRankLastUpdated, for Alexa rank.
   */
  private int alexaRankLastUpdated;
  private JCheckBox mozRankCheckBox;
  private JSpinner mozRankMonthsSpinner;
  private JLabel mozRankLastUpdatedLabel;
  /**
   * Same meaning and lifecycle as pageRankLastUpdated, for Moz rank; loaded and saved but not
   * shown by updateLastUpdatedLabels.
   */
  private int mozRankLastUpdated;
  private JButton setupSeoMozButton;
  /**
   * Parent passed to SetupSeoMoz and to PageRankChecker.validateMozRank.
   */
  private JDialog ownerDialog;

  private final Project project;
  private final ResourceBundle resourceBundle;
  private JCheckBox stopAllUrlsCheckBox;
  private JTextField numberOfResultsField;
  /**
   * Top-sites checkbox state right after loadSettings, which hasTopSitesInTimeChanged compares
   * against.
   */
  private boolean initialTopSitesInTimeEnable;

  private JCheckBox useSearchDepthCheckBox;
  private JLabel srcDepthLabel;
  
  private JButton chooseTemplatesButton;
  
  private JTextField reportsSaveFolderField;
  private JCheckBox  useGlobalReportsFolderCheckBox;
  private JButton    reportsFolderBrowseButton;
  private JTextField topSitesInTimeDepthField;
  private JLabel topSitesSmallerLabel;
  private JCheckBox topSitesInTimeEnableCheckBox;
  
  /**
   * Built on the first GetContextHelp call and reused afterwards.
   */
  private LinkList contextHelp;
  
  /**
   * Only stores references; no widget exists until buildMainPanel runs, so the other methods need
   * that call first.
   */
  public ProjectSettingsPanel(JDialog ownerDialog, final Project project) {
    this.ownerDialog = ownerDialog;
    this.project = project;
    resourceBundle = Application.getResourceBundle();
  }
  
  /**
   * Returns false before buildMainPanel has created the checkbox; afterwards it is true only when
   * the current choice differs from the loaded one, e.g. loaded true and now unchecked gives true.
   */
  public boolean hasTopSitesInTimeChanged() {
    boolean b = false;
    if (topSitesInTimeEnableCheckBox != null) {
      b = topSitesInTimeEnableCheckBox.isSelected() != initialTopSitesInTimeEnable;
    }
    return b;
  }

  /**
   * Creates the whole tab and ends with loadSettings, so the returned panel already shows stored
   * values. The sections stack in rows 2 to 5 using one shared constraints object; GridBagLayout
   * copies constraints when a component is added, so changing the object between adds does not
   * affect earlier components.
   */
  public JPanel buildMainPanel() {
    JPanel panel = new JPanel(new GridBagLayout());

    panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    
    // Created here rather than in buildSourceDepthPanel, which adds this existing field to its
    // grid; it must exist before that call or the field would still be null.
    useSearchDepthCheckBox = new JCheckBox(LocalizedStrings.getString(resourceBundle, "projectdialog.parameter.usesearchdepth"));
    useSearchDepthCheckBox.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        updateSearchDepthEnabled();
      }
    });

    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 0, 0, 0);
    panel.add(buildSourceDepthPanel(), gridBagConstraints);
    
    gridBagConstraints.gridy = 3;
    panel.add(buildPageRankPanel(), gridBagConstraints);
    
    gridBagConstraints.gridy = 4;
    JPanel locationPanel = new JPanel(new BorderLayout());
    locationPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(Application.getResourceBundle(),
        "report.location.pref")));
    locationPanel.add(buildLocationPanel(), BorderLayout.CENTER);
    panel.add(locationPanel, gridBagConstraints);
    
    // Update section: two lines of text spanning two columns, then the template button on its own
    // row.
    JPanel updatePanel = new JPanel(new GridBagLayout());
    updatePanel.setBorder(new TitledBorder(LocalizedStrings.getString(resourceBundle, "pref.tab.update")));

    JLabel afterUpdateLabel = new JLabel(LocalizedStrings.getString(resourceBundle, "afterupdate.text"));

    gridBagConstraints.insets = new Insets(4, 10, 0, 4);
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.fill = GridBagConstraints.NONE;
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 0;
    updatePanel.add(afterUpdateLabel, gridBagConstraints);

    JLabel afterUpdateLabel2 = new JLabel(LocalizedStrings.getString(resourceBundle, "afterupdate.text2"));
    gridBagConstraints.insets = new Insets(0, 10, 2, 4);
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    updatePanel.add(afterUpdateLabel2, gridBagConstraints);
    // Reset so the button that follows occupies a single column and takes no extra width.
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.weightx = 0;
    
    chooseTemplatesButton = new JButton(LocalizedStrings.getString(resourceBundle, "choosetemplates.title") + "...");
    chooseTemplatesButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Template choice is gated on the license tier; lower tiers see a message and no dialog
        // opens.
        if (!LicenseManager.isAtLeastProfessional()) {
          UserInterface.DisplayFeatureNotAvailableMessage();
          return;
        }
        
        new ProjectTemplateDialog(project.GetUIFrame(), project);
      }
    });
    gridBagConstraints.insets = new Insets(2, 10, 2, 4);
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    updatePanel.add(chooseTemplatesButton, gridBagConstraints);
    

    // The update section gets weighty 1 and BOTH fill, so it absorbs any extra height of the tab
    // while the sections above keep their preferred size.
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(0, 0, 0, 0);
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    panel.add(updatePanel, gridBagConstraints);
    
    gridBagConstraints.gridy = 6;
    
    
    // Must run after every widget above exists, since it sets values and enabled states on all of
    // them.
    loadSettings();
    return panel;
  }
  
  /**
   * Three rows, one per rank source: checkbox, month spinner, months label, last-updated label and
   * a horizontal box as filler. Components are added without constraints and then registered with
   * addLayoutComponent, which assigns their grid cells.
   */
  private JPanel buildPageRankPanel() {
    JPanel p = new JPanel();
    GridBagLayout bag = new GridBagLayout();
    p.setLayout(bag);
    p.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(resourceBundle, "page.rank")));

    pageRankCheckBox = new JCheckBox(LocalizedStrings.getString(resourceBundle, "get.page.rank"));
    // Each spinner allows 1 to 12 months in steps of 1; loadSettings replaces the initial 1 with
    // the stored value.
    SpinnerNumberModel sp = new SpinnerNumberModel(1, 1, 12, 1);
    pageRankMonthsSpinner = new JSpinner(sp);
    JLabel monthslabel = new JLabel(LocalizedStrings.getString(resourceBundle, "months"));
    pageRankLastUpdatedLabel = new JLabel();

    alexaRankCheckBox = new JCheckBox(LocalizedStrings.getString(resourceBundle, "get.page.rank2"));
    sp = new SpinnerNumberModel(1, 1, 12, 1);
    alexaRankMonthsSpinner = new JSpinner(sp);
    JLabel monthslabel1 = new JLabel(LocalizedStrings.getString(resourceBundle, "months"));
    alexaRankLastUpdatedLabel = new JLabel();

    mozRankCheckBox = new JCheckBox(LocalizedStrings.getString(resourceBundle, "get.page.moz.rank"));
    mozRankCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // When the box is ticked but Moz rank access fails validation, the setup dialog opens;
        // afterwards the box is set to the result of checkMozRankAccess, so it stays ticked only
        // if access works after setup. Unticking skips the check entirely.
        if (mozRankCheckBox.isSelected() && !PageRankChecker.validateMozRank(ownerDialog, false)) {
          SetupSeoMoz ssm = new SetupSeoMoz(ownerDialog);
          ssm.ShowDialog();
          mozRankCheckBox.setSelected(PageRankChecker.checkMozRankAccess());
        }
        // The setup button is usable only while Moz rank is on.
        setupSeoMozButton.setEnabled(mozRankCheckBox.isSelected());
      }
    });
    sp = new SpinnerNumberModel(1, 1, 12, 1);
    mozRankMonthsSpinner = new JSpinner(sp);
    JLabel monthslabel2 = new JLabel(LocalizedStrings.getString(resourceBundle, "months"));
    mozRankLastUpdatedLabel = new JLabel();
    setupSeoMozButton = new JButton(LocalizedStrings.getString(resourceBundle, "setup"));
    setupSeoMozButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SetupSeoMoz ssm = new SetupSeoMoz(ownerDialog);
        ssm.ShowDialog();
      }
    });

    p.add(pageRankCheckBox);
    p.add(pageRankMonthsSpinner);
    p.add(monthslabel);
    p.add(pageRankLastUpdatedLabel);
    Box b = Box.createHorizontalBox();
    p.add(b);

    p.add(alexaRankCheckBox);
    p.add(alexaRankMonthsSpinner);
    p.add(monthslabel1);
    p.add(alexaRankLastUpdatedLabel);
    Box b1 = Box.createHorizontalBox();
    p.add(b1);

    p.add(mozRankCheckBox);
    p.add(mozRankMonthsSpinner);
    p.add(monthslabel2);
    p.add(mozRankLastUpdatedLabel);
    p.add(setupSeoMozButton);
    Box b2 = Box.createHorizontalBox();
    p.add(b2);
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(0, 2, 0, 2);
    gbc.anchor = GridBagConstraints.WEST;
    bag.addLayoutComponent(pageRankCheckBox, gbc);
    gbc.gridx = 1;
    bag.addLayoutComponent(pageRankMonthsSpinner, gbc);
    gbc.gridx = 2;
    bag.addLayoutComponent(monthslabel, gbc);
    // The larger left inset separates the last-updated text from the months label.
    gbc.insets = new Insets(0, 20, 0, 2);
    gbc.gridx = 3;
    bag.addLayoutComponent(pageRankLastUpdatedLabel, gbc);
    gbc.insets = new Insets(0, 2, 0, 2);
    gbc.gridx = 4;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    // The filler takes all extra width (weightx 1), so the other columns stay packed to the left.
    bag.addLayoutComponent(b, gbc);

    // fill and weightx are reset because the previous filler left them at HORIZONTAL and 1.0.
    gbc.gridx = 0;  gbc.gridy = 1;
    gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0.0;
    gbc.insets = new Insets(0, 2, 0, 2);
    gbc.anchor = GridBagConstraints.WEST;
    bag.addLayoutComponent(alexaRankCheckBox, gbc);
    gbc.gridx = 1;
    bag.addLayoutComponent(alexaRankMonthsSpinner, gbc);
    gbc.gridx = 2;
    bag.addLayoutComponent(monthslabel1, gbc);
    gbc.insets = new Insets(0, 20, 0, 2);
    gbc.gridx = 3;
    bag.addLayoutComponent(alexaRankLastUpdatedLabel, gbc);
    gbc.insets = new Insets(0, 2, 0, 2);
    gbc.gridx = 4;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    bag.addLayoutComponent(b1, gbc);

    gbc.gridx = 0; gbc.gridy = 2;
    gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0.0;
    gbc.insets = new Insets(0, 2, 0, 2);
    gbc.anchor = GridBagConstraints.WEST;
    bag.addLayoutComponent(mozRankCheckBox, gbc);
    gbc.gridx = 1;
    bag.addLayoutComponent(mozRankMonthsSpinner, gbc);
    gbc.gridx = 2;
    bag.addLayoutComponent(monthslabel2, gbc);
    gbc.insets = new Insets(0, 20, 0, 2);
    gbc.gridx = 3;
    bag.addLayoutComponent(mozRankLastUpdatedLabel, gbc);
    gbc.insets = new Insets(0, 20, 0, 2);
    gbc.gridx = 4;
    gbc.fill = GridBagConstraints.NONE;
    // The Moz row has one more column for the setup button, which moves its filler to column 5.
    bag.addLayoutComponent(setupSeoMozButton, gbc);
    gbc.insets = new Insets(0, 2, 0, 2);
    gbc.gridx = 5;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    bag.addLayoutComponent(b2, gbc);
    
    return p;
  }

  /**
   * Grid: row 0 holds the search-depth checkbox; row 1 the depth label, result count field and
   * stop-all checkbox; row 2 the top-sites checkbox, its depth field and a trailing label. Placing
   * the grid at BorderLayout.WEST keeps it from stretching across the titled border.
   */
  private JPanel buildSourceDepthPanel() {
    JPanel sourcedepthPanel = new JPanel(new GridBagLayout());

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.weightx = 0.0;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.fill = GridBagConstraints.NONE;
    gridBagConstraints.insets = new Insets(1, 4, 1, 4);
    sourcedepthPanel.add(useSearchDepthCheckBox, gridBagConstraints);

    srcDepthLabel = new JLabel(LocalizedStrings.getString(resourceBundle, "pref.tab.srcdepth"));

    gridBagConstraints.insets = new Insets(1, 10, 1, 4);
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    sourcedepthPanel.add(srcDepthLabel, gridBagConstraints);
    
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.insets = new Insets(1, 4, 1, 4);
    topSitesInTimeEnableCheckBox = new JCheckBox(LocalizedStrings.getString(resourceBundle, "top.sites.time.depth"));
    sourcedepthPanel.add(topSitesInTimeEnableCheckBox, gridBagConstraints);
    // Toggles only the depth field and does not consult the search-depth checkbox.
    // topSitesInTimeDepthField is assigned further down, which works because the listener runs
    // only on later user clicks.
    topSitesInTimeEnableCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean checked = topSitesInTimeEnableCheckBox.isSelected();
        topSitesInTimeDepthField.setEnabled(checked);
      }
    });

    numberOfResultsField = new NumberTextField(3, 1000);
    gridBagConstraints.insets = new Insets(1, 4, 1, 4);
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.weightx = 0.0;
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.fill = GridBagConstraints.NONE;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    sourcedepthPanel.add(numberOfResultsField, gridBagConstraints);

    stopAllUrlsCheckBox = new JCheckBox(LocalizedStrings.getString(resourceBundle, "stop.all.urls.found"));
    gridBagConstraints.gridx = 2;
    sourcedepthPanel.add(stopAllUrlsCheckBox, gridBagConstraints);
    
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    topSitesInTimeDepthField = new NumberTextField(3, 1000);
    sourcedepthPanel.add(topSitesInTimeDepthField, gridBagConstraints);
    
    topSitesSmallerLabel = new JLabel(LocalizedStrings.getString(resourceBundle, "top.sites.smaller"));
    gridBagConstraints.insets = new Insets(2, 10, 2, 4);
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 2;
    sourcedepthPanel.add(topSitesSmallerLabel, gridBagConstraints);
    


    JPanel p = new JPanel(new BorderLayout());
    p.add(sourcedepthPanel, BorderLayout.WEST);

    p.setBorder(new TitledBorder(LocalizedStrings.getString(resourceBundle, "pref.tab.srcdepthtitle")));

    return p;
  }

  /**
   * Two destinations: when ProjectDialog holds a settings map, values go in as strings under the
   * same keys and the rank settings are not written; otherwise typed preferences go straight to
   * project storage, rank settings included.
   */
  public void saveSettings() {
    if (ProjectDialog.getSettingsMap() != null) {
      HashMap map = ProjectDialog.getSettingsMap();
      // Unparsable text falls back to 50: an empty field throws NumberFormatException, the catch
      // ignores it and 50 is stored, while "120" stores 120.
      int v = 50;
      try {
        v = Integer.parseInt(numberOfResultsField.getText());
      }catch (Exception e){}
      boolean bv = useSearchDepthCheckBox.isSelected();
      map.put("NumberOfResults", Integer.toString(v));
      map.put("UseSearchDepth", Boolean.toString(bv));
      
      // Same fallback for the top-sites depth, with 20 as the default.
      v = 20;
      try {
        v = Integer.parseInt(topSitesInTimeDepthField.getText());
      } catch (Exception e) {
      }
      map.put("TopSitesInTimeDepth", Integer.toString(v));
      map.put("TopSitesInTimeEnable", Boolean.toString(topSitesInTimeEnableCheckBox.isSelected()));
      
      
      bv = stopAllUrlsCheckBox.isSelected();
      map.put("StopAllURLsFound", Boolean.toString(bv));
      map.put("ReportsSaveFolder", reportsSaveFolderField.getText());
      // In the map branch the global-folder flag is set on the project directly rather than placed
      // in the map.
      project.setUseGlobalReportsSaveFolder(useGlobalReportsFolderCheckBox.isSelected());
    } else {
      ProjectBase storage = project.GetProjectStorage();
      int v = 50;
      try {
        v = Integer.parseInt(numberOfResultsField.getText());
      }catch (Exception e){}
      boolean bv = useSearchDepthCheckBox.isSelected();
      storage.setIntPreference("NumberOfResults", v);
      storage.setBooleanPreference("UseSearchDepth", bv);
      
      v = 20;
      try {
        v = Integer.parseInt(topSitesInTimeDepthField.getText());
      } catch (Exception e) {
      }
      storage.setIntPreference("TopSitesInTimeDepth", v);
      storage.setBooleanPreference("TopSitesInTimeEnable", topSitesInTimeEnableCheckBox.isSelected());
      
      
      bv = stopAllUrlsCheckBox.isSelected();
      storage.setBooleanPreference("StopAllURLsFound", bv);
      storage.savePreference("ReportsSaveFolder", reportsSaveFolderField.getText());
      // Here the flag is stored under its own key, while the map branch sets it through the
      // project.
      storage.setBooleanPreference("kUseGlobalReportsSaveFolder", useGlobalReportsFolderCheckBox.isSelected());
      
      //persist PR settings
      storage.setIntPreference("PageRankLastUpdated", pageRankLastUpdated);
      // The last-updated days pass through as loaded. Spinner values are Integer because the
      // models were built from int values, so the casts hold.
      storage.setIntPreference("GetPageRankMonths", (Integer) pageRankMonthsSpinner.getValue());
      storage.setBooleanPreference("GetPageRank", pageRankCheckBox.isSelected());
      
      storage.setIntPreference("AlexaRankLastUpdated", alexaRankLastUpdated);
      storage.setIntPreference("GetAlexaRankMonths", (Integer) alexaRankMonthsSpinner.getValue());
      storage.setBooleanPreference("GetAlexaRank", alexaRankCheckBox.isSelected());
      
      storage.setIntPreference("MozRankLastUpdated", mozRankLastUpdated);
      storage.setIntPreference("GetMozRankMonths", (Integer) mozRankMonthsSpinner.getValue());
      storage.setBooleanPreference("GetMozRank", mozRankCheckBox.isSelected());
    }
  }
  
  /**
   * Checkbox on row 0, folder row below it. buildReportsFolderPanel must run before
   * refreshReportsFolder, which uses the field and browse button it creates; the listener is
   * attached after the initial refresh, so it reacts only to user clicks.
   */
  private JPanel buildLocationPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();

    constraints.gridx = 0;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 2;
    useGlobalReportsFolderCheckBox = new JCheckBox(LocalizedStrings.getString(resourceBundle, "use.report.global.path"));
    useGlobalReportsFolderCheckBox.setSelected(project.getUseGlobalReportsSaveFolder());
    panel.add(useGlobalReportsFolderCheckBox, constraints);
    constraints.gridy = 1;
    panel.add(buildReportsFolderPanel(), constraints);
    refreshReportsFolder();

    useGlobalReportsFolderCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        refreshReportsFolder();
      }
    });

    return panel;
  }

  /**
   * Browse is enabled only while the project's own folder is in use. The field is reset to
   * project.GetReportsSaveFolder on every call, so toggling the checkbox replaces a path picked
   * with Browse that has not yet been saved.
   */
  private void refreshReportsFolder() {
    boolean useGlobal = useGlobalReportsFolderCheckBox.isSelected();
    reportsFolderBrowseButton.setEnabled(!useGlobal);
    String reportsFolder = project.GetReportsSaveFolder();

    reportsSaveFolderField.setText(reportsFolder);
  }
  
  /**
   * When the search-engine depth is used, every manual depth control is disabled. The depth field
   * also needs the top-sites box ticked, so the final assignment overrides the earlier one: with
   * search depth off and top-sites off, the field ends up disabled.
   */
  private void updateSearchDepthEnabled() {
    boolean useSearchClauseDepth = useSearchDepthCheckBox.isSelected();
    
    numberOfResultsField.setEnabled(!useSearchClauseDepth);
    srcDepthLabel.setEnabled(!useSearchClauseDepth);
    topSitesInTimeDepthField.setEnabled(!useSearchClauseDepth);
    topSitesInTimeEnableCheckBox.setEnabled(!useSearchClauseDepth);
    stopAllUrlsCheckBox.setEnabled(!useSearchClauseDepth);
    
    topSitesInTimeDepthField.setEnabled(topSitesInTimeEnableCheckBox.isSelected() && !useSearchClauseDepth);
    topSitesSmallerLabel.setEnabled(!useSearchClauseDepth);
  }

  /**
   * Row 1 holds the save-to label, a read-only path field that takes spare width and the browse
   * button; row 2 holds a description spanning all three columns. The field changes only through
   * the browse dialog or refreshReportsFolder.
   */
  private JPanel buildReportsFolderPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();

    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(1, 8, 1, 2);
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.fill = GridBagConstraints.NONE;

    reportsSaveFolderField = new JTextField(20);
    reportsFolderBrowseButton = new JButton(LocalizedStrings.getString(Application.getResourceBundle(), "pref.tab.reportdirbrowse"));
    reportsSaveFolderField.setEditable(false);
    reportsSaveFolderField.setText(project.GetReportsSaveFolder());
    reportsSaveFolderField.setToolTipText(project.GetReportsSaveFolder());

    panel.add(new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "pref.tab.saveto")), constraints);

    reportsFolderBrowseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!LicenseManager.isAtLeastProfessional()) {
          UserInterface.DisplayFeatureNotAvailableMessage();
          return;
        }
        // The chooser starts at the folder currently shown and accepts directories only; on cancel
        // the field keeps its text.
        JFileChooser fileChooser = new JFileChooser(new File(reportsSaveFolderField.getText()));
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int option = fileChooser.showOpenDialog(UserInterface.getMainFrame());
        if (option != JFileChooser.APPROVE_OPTION)
          return; // user cancelled
        // Text and tooltip both take the absolute path of the chosen folder.
        reportsSaveFolderField.setText(fileChooser.getSelectedFile().getAbsolutePath());
        reportsSaveFolderField.setToolTipText(fileChooser.getSelectedFile().getAbsolutePath());
      }
    });

    // gridx++ places the field in column 1 and then the button in column 2 of the same row.
    constraints.gridx++;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    panel.add(reportsSaveFolderField, constraints);
    constraints.weightx = 0;
    constraints.gridx++;
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.WEST;
    panel.add(reportsFolderBrowseButton, constraints);
    constraints.gridwidth = 3;
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.weightx = 0;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    panel.add(new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "rep.folder.desc")), constraints);

    return panel;
  }

  /**
   * Fills every widget from project storage, using defaults when a key is missing. setSelected
   * does not fire ActionListeners, so dependent enabled states are set here explicitly: the Moz
   * setup button directly and the depth controls through the closing updateSearchDepthEnabled
   * call.
   */
  private void loadSettings() {
    ProjectBase storage = project.GetProjectStorage();
    // The result count shown comes from the project's search depth rather than from the
    // NumberOfResults key that saveSettings writes.
    int searchDepth = project.GetProjectSearchDepth(false);
    boolean searchClauseDepth = storage.getBooleanPreference("UseSearchDepth", true);
    useSearchDepthCheckBox.setSelected(searchClauseDepth);
    numberOfResultsField.setText(Integer.toString(searchDepth));
    
    int tsTimeDepth = storage.getIntPreference("TopSitesInTimeDepth", 20);
    topSitesInTimeDepthField.setText(Integer.toString(tsTimeDepth));
    boolean tsTimeEnable = storage.getBooleanPreference("TopSitesInTimeEnable", true);
    topSitesInTimeEnableCheckBox.setSelected(tsTimeEnable);
    // Taken after setSelected, so hasTopSitesInTimeChanged compares against the stored value.
    initialTopSitesInTimeEnable = topSitesInTimeEnableCheckBox.isSelected();
    stopAllUrlsCheckBox.setSelected(storage.getBooleanPreference("StopAllURLsFound", true));
    
    boolean bv = storage.getBooleanPreference("GetPageRank", true);
    pageRankCheckBox.setSelected(bv);
    int iv = storage.getIntPreference("GetPageRankMonths", 3);
    // Stored month counts outside the spinner's 1 to 12 range fall back to 3: 0 or 13 become 3,
    // while 12 stays.
    if (iv <= 0 || iv > 12)
      iv = 3;
    pageRankMonthsSpinner.setValue(iv);
    // -1 when never stored, which updateLastUpdatedLabels shows as never.
    pageRankLastUpdated = storage.getIntPreference("PageRankLastUpdated", -1);
    
    bv = storage.getBooleanPreference("GetMozRank", false);
    mozRankCheckBox.setSelected(bv);
    setupSeoMozButton.setEnabled(bv);
    
    iv = storage.getIntPreference("GetMozRankMonths", 3);
    if (iv <= 0 || iv > 12)
      iv = 3;
    mozRankMonthsSpinner.setValue(iv);
    mozRankLastUpdated = storage.getIntPreference("MozRankLastUpdated", -1);
    
    bv = storage.getBooleanPreference("GetAlexaRank", false);
    alexaRankCheckBox.setSelected(bv);
    iv = storage.getIntPreference("GetAlexaRankMonths", 3);
    if (iv <= 0 || iv > 12)
      iv = 3;
    alexaRankMonthsSpinner.setValue(iv);
    alexaRankLastUpdated = storage.getIntPreference("AlexaRankLastUpdated", -1);
    updateLastUpdatedLabels();
    
    updateSearchDepthEnabled();
  }

  /**
   * Sets the page rank and Alexa labels: -1 gives the never text, and any other value is read as a
   * Julian day, converted to a Gregorian date and formatted with the application's date formatter.
   */
  private void updateLastUpdatedLabels() {
    if (pageRankLastUpdated == -1)
      pageRankLastUpdatedLabel.setText(LocalizedStrings.getString(resourceBundle, "last.upd") + ": " + LocalizedStrings.getString(resourceBundle, "never"));
    else {
      JulianDay jd = new JulianDay(pageRankLastUpdated);
      pageRankLastUpdatedLabel.setText(LocalizedStrings.getString(resourceBundle, "last.upd") + ": " +
                                       AbstractApplication.GetDateFormatter().format(jd.GetGregorianDate()));
    }
    
    if (alexaRankLastUpdated == -1)
      alexaRankLastUpdatedLabel.setText(LocalizedStrings.getString(resourceBundle, "last.upd") + ": " + LocalizedStrings.getString(resourceBundle, "never"));
    else {
      JulianDay jd = new JulianDay(alexaRankLastUpdated);
      alexaRankLastUpdatedLabel.setText(LocalizedStrings.getString(resourceBundle, "last.upd") + ": " +
                                       AbstractApplication.GetDateFormatter().format(jd.GetGregorianDate()));
    }
  }

  /**
   * Built once and cached; later calls return the same list, holding five catalog links in the
   * order of the tab's sections.
   */
  public LinkList GetContextHelp() {
    if (contextHelp != null)
      return contextHelp;
    contextHelp = new LinkList();
    contextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-params", null));
    contextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-params-sd", null));
    contextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-params-pr", null));
    contextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-params-location", null));
    contextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-params-upd", null));
    return contextHelp;
  }

  /**
   * Template chooser opened from the update section. It is static, so project inside it is the
   * field inherited from TemplateSelectionDialog, not the panel's project.
   */
  private static class ProjectTemplateDialog extends TemplateSelectionDialog {
    
    public ProjectTemplateDialog(JFrame owner, AbstractProject project) {
      super(owner, project);
    }

    @Override
    protected void loadTemplates() {
      ArrayList<TemplateItem> itemList = new ArrayList<TemplateItem>();
      TemplateNameComparator nameComparator = new TemplateNameComparator();
      AwebrankApplication app = (AwebrankApplication) AbstractApplication.GetApplicationStorage();
      ArrayList<ReportUITemplate> reportTemplates = (ArrayList<ReportUITemplate>) app.getReportTemplatesForProject(project.GetID(), null);
      ArrayList<ReportUITemplate> triggerCandidateTemplates = (ArrayList<ReportUITemplate>) app.getExportTemplatesForProject(project.GetID());
      ArrayList<ReportUITemplate> selectedTemplates = (ArrayList<ReportUITemplate>) app.getTriggerTemplatesForProject(project.GetID());
      
      Collections.sort(reportTemplates, nameComparator);
      Collections.sort(triggerCandidateTemplates, nameComparator);
      Collections.sort(selectedTemplates, nameComparator);
      
      for (int i = 0; i < reportTemplates.size(); i++) {
        ReportUITemplate t = reportTemplates.get(i);
        int tid = 0;
        boolean selected = false;
        boolean enabled = true;
        if (t.IsGlobal()) {
          boolean isGlobal = ProjectStorage.storageContains(-1, t.GetId());
          // Equivalent to isGlobal || project lookup: project storage is checked only when the
          // template is not in global storage.
          selected = isGlobal ? isGlobal : ProjectStorage.storageContains(project.GetID(), t.GetId());
          //is not editable
          enabled = !isGlobal;
        } else {
          selected = ProjectStorage.storageContains(project.GetID(), t.GetId());
        }
        TemplateItem ti = new TemplateItem(t, selected, enabled);
        itemList.add(ti);
      }
      for (int i = 0; i < triggerCandidateTemplates.size(); i++) {
        ReportUITemplate t = triggerCandidateTemplates.get(i);
        boolean selected = false;
        int tid = 0;
        boolean enabled = true;
        if (t.IsGlobal()) {
          boolean isGlobal = ProjectStorage.storageContains(-1, t.GetId());
          selected = isGlobal ? isGlobal : ProjectStorage.storageContains(project.GetID(), t.GetId());
          //is not editable
          enabled = !isGlobal;
        } else {
          selected = ProjectStorage.storageContains(project.GetID(), t.GetId());
        }
        TemplateItem ti = new TemplateItem(t, selected, enabled);
        itemList.add(ti);
      }
      for (int i = 0; i < selectedTemplates.size(); i++) {
        ReportUITemplate t = selectedTemplates.get(i);
        TemplateItem ti = new TemplateItem(t, ProjectStorage.storageContains(project.GetID(), t.GetId()), true);
        itemList.add(ti);
      }
      
      for (TemplateItem ti: itemList) {
        // Records the starting state so the dialog can tell which items the user changed.
        // The item starts from the stored state (its constructor's selected argument).
        listModel.addElement(ti);
      }
    }
    
    @Override
    protected void createOkButton() {
      super.createOkButton();
      okButton.setEnabled(!ProjectDialog.isReadOnly());
    }
    
    @Override
    protected String getItemText(TemplateItem item) {
      if (item == null)
        return "";
      return item.getTemplate().GetDisplayName();
    }
  }

}
