/*
 * Shows a modal dialog that edits the settings of one search engine: its active or inactive
 * status, an importance score, an optional results-per-page choice, and delay and sleep settings
 * that override the global ones. The caller builds it from an SEProperties, then calls showDialog,
 * which builds the panels, fills them through loadValues and blocks until OK or Cancel hides the
 * dialog. Afterwards buildProperties returns a new SEProperties built from the controls if OK was
 * accepted, or null otherwise. The status field is shared between the radio-button listener,
 * getStatus and the constructor, and confirmed is set only by the OK handler.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineInfo;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

public class SEPropertiesDialog {

    /**
     * Set only by the OK handler after validation passes; buildProperties returns null while it is
     * false.
     */
    private boolean confirmed = false;

    private final ResourceBundle resourceBundle;
    private final String engineName;
    /**
     * Source values shown in the dialog; buildProperties also copies its display name, country,
     * language and category into the result unchanged.
     */
    private SelectSearchEngines.SEProperties properties;

    private JRadioButton activeButton;
    private JRadioButton inactiveButton;

    private JPanel statusPanel;

    private JComboBox resultsPerPageBox;
    /**
     * Null means the engine offers no page-size choice, so no results panel or combo box is
     * created.
     */
    private int[] resultsPerPageOptions;
    private int resultsPerPage;

    /**
     * 1 means active and 2 means inactive, matching the radio buttons in loadValues and
     * RadioStateListener.
     */
    private int status;

    private JSpinner importanceSpinner;
    private JComboBox importanceBox;

    //--- performance properties
    private JCheckBox overrideGlobalSleepBox;
    private JCheckBox sleepOnSearchBox;
    private JTextField randomDelayStartField;
    private JTextField randomDelayEndField;
    private JTextField sleepMinutesField;
    private JTextField sleepLimitField;

    private JLabel sleepLabel;
    private JLabel keywordsLabel;
    private JLabel minEveryLabel;

    private JLabel pauseLabel;
    private JLabel toLabel;

    private JPanel performancePanel;

    /**
     * Holds the last value returned by buildProperties, which is null when the dialog was
     * cancelled.
     */
    private SelectSearchEngines.SEProperties resultProperties;

    /**
     * Preset importance levels in falling order; importanceColor uses them as lower thresholds,
     * and any other value counts as custom in the combo box.
     */
    public static final int IMPORTANCE_VERY_HIGH = 1000;
    public static final int IMPORTANCE_HIGH = 700;
    public static final int IMPORTANCE_LESS = 500;
    public static final int IMPORTANCE_NORMAL = 300;
    public static final int IMPORTANCE_ORDINARY = 0;

    public SEPropertiesDialog(SelectSearchEngines.SEProperties props, int[] resultsPerPageOptions) {
        engineName = props.GetName();
        this.properties = props;
        this.resultsPerPageOptions = resultsPerPageOptions;
        this.resultsPerPage = props.GetResultsPerPage();
        resourceBundle = Application.GetResourceBundle();
        // Copied once here, so later radio clicks change this field and not the passed props.
        status = props.getSelected();
    }

    public int getResultsPerPage() {
        return this.resultsPerPage;
    }

    /**
     * Because the dialog is modal, setVisible(true) at the end blocks until OK or Cancel hides it,
     * so callers can read buildProperties right after this returns; defaultImportance is not read
     * here.
     */
    public void showDialog(String title, Integer defaultImportance) {
        final JDialog dialog = new JDialog(UserInterface.getMainFrame());
        dialog.setTitle(title);
        dialog.setModal(true);
        JPanel panel = new JPanel(new GridBagLayout());
        Insets margin = UserInterface.getMarginInsets();
        panel.setBorder(BorderFactory.createEmptyBorder(
                margin.top, margin.left, margin.bottom, margin.right));
        dialog.setContentPane(panel);
        GridBagConstraints constraints = new GridBagConstraints();

        // Row 0 spans both columns with weight 1 so the importance and status area takes the extra
        // space when the dialog is resized.
        JPanel importancePanel = createImportancePanel();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(importancePanel, constraints);

        JButton helpButton = new JButton(UserInterface.helpButtonText);
        // A help setup failure is only logged at INFO, so the dialog still opens with a help
        // button that may do nothing.
        try {
            UserInterface.getHelpDialog().enableHelpOnButton("se", helpButton);
        } catch (Exception ex) {
            AbstractApplication.log(Level.INFO, "Help problem " + ex.getMessage());
        }

        constraints.gridy++;
        constraints.gridx = 0;
        constraints.gridwidth = 2;
        JPanel performanceCriteria = createPerformancePanel();
        panel.add(performanceCriteria, constraints);


        // Row 2 holds the help button on the left in column 0 and, further down, the OK/Cancel
        // pair in column 1 of the same row.
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 1;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(helpButton, constraints);


        JPanel okCancelPanel = new JPanel(new GridLayout(1, 2, 8, 8));
        JButton okButton = new JButton(UserInterface.okButtonText);
        okButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        // Checks the delay range only when this engine overrides the global sleep;
                        // otherwise the fields are disabled and are not checked here.
                        if (overrideGlobalSleepBox.isSelected()) {
                            String maxDelay = randomDelayEndField.getText();
                            String minDelay = randomDelayStartField.getText();
                            // Either delay field being empty shows a warning and returns early,
                            // leaving the dialog open and confirmed false.
                            if (minDelay.length() == 0 || maxDelay.length() == 0) {
                                String missingVals = Messages.getString(resourceBundle, "pref.tab.pausewarningtext1");
                                String warnTitle = Messages.getString(resourceBundle, "warning");
                                JOptionPane.showMessageDialog(dialog, missingVals, warnTitle, JOptionPane.DEFAULT_OPTION);
                                return;
                            }
                            int maximum = Integer.parseInt(maxDelay);
                            int minimum = Integer.parseInt(minDelay);
                            // The start must be strictly below the end: 3 to 10 passes, while 5 to
                            // 5 or 8 to 3 shows a warning and keeps the dialog open.
                            if (minimum >= maximum) {
                                String msg = Messages.getString(resourceBundle, "pref.tab.pausewarningtext");
                                String warnTitle = Messages.getString(resourceBundle, "warning");
                                JOptionPane.showMessageDialog(dialog, msg, warnTitle, JOptionPane.DEFAULT_OPTION);
                                return;
                            }
                        }
                        confirmed = true;
                        dialog.setVisible(false);
                    }
                }
        );
        okCancelPanel.add(okButton);
        // Cancel only hides the dialog, so confirmed stays false and buildProperties will return
        // null.
        JButton cancelButton = new JButton(UserInterface.cancelButtonText);
        cancelButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        dialog.setVisible(false) ;
                    }
                }
        );
        okCancelPanel.add(cancelButton);

        constraints.gridx = 1;
        // Row 2 is set explicitly and matches the row the help button was placed in.
        constraints.gridy = 2;
        constraints.weightx = 0;
        panel.add(okCancelPanel, constraints);

        // Must run after all panels exist, because it writes into the controls they create.
        loadValues();
        dialog.pack();
        dialog.setLocationRelativeTo(UserInterface.getMainFrame());
        dialog.setVisible(true);
    }

    public int getStatus() {
        return status;
    }

    /**
     * Builds a nested grid: the status radio buttons in row 0, the importance controls in row 1
     * and, if options were given, the results-per-page panel in row 2.
     */
    private JPanel createImportancePanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        JPanel paramsPanel = new JPanel(new GridBagLayout());
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.gridheight = 1;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(0, 0, 0, 0);
        panel.add(paramsPanel, constraints);

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.gridheight = 1;
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.fill = GridBagConstraints.BOTH;
        statusPanel = createStatusPanel();
        paramsPanel.add(statusPanel, constraints);


        constraints.gridy++;
        // Custom importance is limited to whole numbers from 0 to 1000, starting at 0 until
        // loadValues sets the stored value.
        importanceSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 1000, 1));
        importanceBox = new JComboBox();
        // The order of these items sets the indices that selectImportance and onImportanceChanged
        // rely on, with 0 for very high through 4 for ordinary and 5 for custom.
        importanceBox.addItem(IntegerUtils.valueOf(IMPORTANCE_VERY_HIGH));
        importanceBox.addItem(IntegerUtils.valueOf(IMPORTANCE_HIGH));
        importanceBox.addItem(IntegerUtils.valueOf(IMPORTANCE_LESS));
        importanceBox.addItem(IntegerUtils.valueOf(IMPORTANCE_NORMAL));
        importanceBox.addItem(IntegerUtils.valueOf(IMPORTANCE_ORDINARY));
        // -1 stands for a custom importance entered in the spinner
        importanceBox.addItem(IntegerUtils.valueOf(-1));
        importanceBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                // Each selection change fires a DESELECTED event for the old item and a SELECTED
                // event for the new one, so only the second is handled.
                if (evt.getStateChange() == ItemEvent.DESELECTED) {
                    return;
                }
                onImportanceChanged(((Integer) importanceBox.getSelectedItem()).intValue());
            }
        });
        // Shows each preset by its localized name and -1 as the custom label, since
        // describeImportance is called with raw set to true. Entries that are not selected are
        // coloured by importanceColor, so -1 appears black.
        importanceBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int i, boolean selected, boolean hasFocus) {
                Component comp = super.getListCellRendererComponent(list, value, i, selected, hasFocus);
                setText(describeImportance(((Integer) value).intValue(), true));
                if (!selected) {
                    setForeground(importanceColor((Integer) value));
                }
                return comp;
            }
        });

        JPanel impPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        impPanel.add(new JLabel(Messages.getString(resourceBundle, "search.importance")));
        impPanel.add(Box.createHorizontalStrut(3));
        impPanel.add(importanceSpinner);
        impPanel.add(Box.createHorizontalStrut(3));
        impPanel.add(importanceBox);
        impPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString(resourceBundle, "search.importance")));

        paramsPanel.add(impPanel, constraints);

        // The results panel is added only when options were passed; otherwise resultsPerPageBox
        // stays null, and populateResultsPerPage and buildProperties skip it.
        if (resultsPerPageOptions != null) {
            constraints.gridx = 0;
            constraints.gridy++;
            JPanel resultsPanel = createResultsPanel();
            paramsPanel.add(resultsPanel, constraints);
        }


        return panel;
    }

    /**
     * Fills the box with the options as strings and selects the current value. If that value is
     * not among the options, the box keeps its first item selected.
     */
    private void populateResultsPerPage() {
        if (resultsPerPageBox == null) {
            return;
        }
        for (int i=0; i < resultsPerPageOptions.length; i++) {
            resultsPerPageBox.addItem(Integer.toString(resultsPerPageOptions[i]));
        }
        resultsPerPageBox.setSelectedItem(Integer.toString(resultsPerPage));
    }

    private JPanel createResultsPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.setBorder(BorderFactory.createTitledBorder(
                Messages.getString(resourceBundle, "options.menu")));
        panel.add( new JLabel(Messages.getString(resourceBundle, "page.option")));
        panel.add(Box.createHorizontalStrut(3));
        resultsPerPageBox = new JComboBox();
        panel.add(resultsPerPageBox);
        // Filled before the listener below is attached, so the initial selection does not bring up
        // the API warning.
        populateResultsPerPage();

        // Only warns and never changes the choice: for Google or Yahoo with the matching stored
        // API flag set, any page size other than "10" shows a warning, and the user may still keep
        // it.
        resultsPerPageBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String val = (String)resultsPerPageBox.getSelectedItem();

                ApplicationStorage storage = Application.GetApplicationStorage();
                boolean isUseGoogleApi= storage.getBoolean("UseGoogleApi", false);
                if(engineName.equals("Google") && isUseGoogleApi && (!val.equals("10"))){
                   JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
                            Messages.format(resourceBundle, "google.api.warning", "Google"),
                            Messages.getString(resourceBundle, "warning"),
                            JOptionPane.WARNING_MESSAGE);
                }

                boolean isUseYahooApi= storage.getBoolean("UseYahooApi", false);
                if(engineName.equals("Yahoo") && isUseYahooApi && !val.equals("10")){
                   JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
                            Messages.format(resourceBundle, "google.api.warning", "Yahoo"),
                            Messages.getString(resourceBundle, "warning"),
                            JOptionPane.WARNING_MESSAGE);
                }


            }
        });
        return panel;
    }

    /**
     * Copies the stored settings into the controls. The order matters because several setters fire
     * listeners that change which controls are enabled.
     */
    private void loadValues() {
        TitledBorder statusBorder = new TitledBorder(Messages.getString(resourceBundle,"status"));
        statusPanel.setBorder(statusBorder);
        // A stored status other than 1 or 2 leaves both buttons unselected, and buildProperties
        // then reports 0.
        activeButton.setSelected(status == 1);
        inactiveButton.setSelected(status == 2);


        this.sleepOnSearchBox.setSelected(this.properties.GetSleepOnSearch());
        this.randomDelayStartField.setText(Integer.toString(this.properties.GetRandomDelayStart()));
        this.randomDelayEndField.setText(Integer.toString(this.properties.GetRandomDelayEnd()));
        this.sleepMinutesField.setText(Integer.toString(this.properties.GetSleepOnSearchMinutes()));
        this.sleepLimitField.setText(Integer.toString(this.properties.GetSleepOnSearchLimit()));
        // The spinner is set before the combo box, so a custom value stays in the spinner.
        // Choosing a preset index makes onImportanceChanged overwrite the spinner with that
        // preset.
        this.importanceSpinner.setValue(IntegerUtils.valueOf(properties.GetImportance()));
        selectImportance(properties.GetImportance());
        this.overrideGlobalSleepBox.setSelected(this.properties.GetOverrideGlobalSleep());
        setSleepControlsEnabled(this.overrideGlobalSleepBox.isSelected());
    }

    /**
     * Maps a stored importance to a combo index. For example, 700 gives index 1 with the spinner
     * disabled, and 450 matches no case, gives index 5 (custom) and enables the spinner.
     */
    private void selectImportance(int imp) {
        int selectIndex = 0;
        switch (imp) {
            case IMPORTANCE_VERY_HIGH:
                selectIndex = 0;
                break;
            case IMPORTANCE_HIGH:
                selectIndex = 1;
                break;
            case IMPORTANCE_LESS:
                selectIndex = 2;
                break;
            case IMPORTANCE_NORMAL:
                selectIndex = 3;
                break;
            case IMPORTANCE_ORDINARY:
                selectIndex = 4;
                break;
            default:
                selectIndex = 5;
                break;
        }
        importanceBox.setSelectedIndex(selectIndex);
        if (selectIndex == 5) {
            importanceSpinner.setEnabled(true);
        } else {
            importanceSpinner.setEnabled(false);
        }

    }

    /**
     * A preset choice copies its value into the spinner. Custom (-1) keeps the spinner's value and
     * unlocks it for editing, so buildProperties always reads the importance from the spinner.
     */
    private void onImportanceChanged(int imp) {
        if (imp != -1) {
            importanceSpinner.setValue(IntegerUtils.valueOf(imp));
        }
        if (importanceBox.getSelectedIndex() == 5) {
            importanceSpinner.setEnabled(true);
        } else {
            importanceSpinner.setEnabled(false);
        }
    }

    private JPanel createStatusPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new TitledBorder(""));
        GridBagConstraints constraints = new GridBagConstraints();

        // One listener serves both buttons and updates status as soon as either is clicked, before
        // OK or Cancel.
        RadioStateListener actListener = new RadioStateListener();
        activeButton = new JRadioButton(Messages.getString(resourceBundle, "option.active"));
        activeButton.addActionListener(actListener);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.weighty = 0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(activeButton, constraints);

        inactiveButton = new JRadioButton(Messages.getString(resourceBundle, "option.inactive"));
        inactiveButton.addActionListener(actListener);
        constraints.gridx = 0;
        constraints.gridy = 1;
        panel.add(inactiveButton, constraints);

        // The group lets only one of the two buttons be selected at a time.
        ButtonGroup statusGroup = new ButtonGroup();
        statusGroup.add(activeButton);
        statusGroup.add(inactiveButton);

        return panel;
    }

    /**
     * Returns null unless OK was accepted. Otherwise it builds a fresh SearchEngineInfo named
     * after the original engine from the current control values, and does not change properties.
     */
    public SelectSearchEngines.SEProperties buildProperties() {
        if (confirmed) {
            SearchEngineInfo si = new SearchEngineInfo(properties.GetName());
            si.SetOverrideGlobalSleep(overrideGlobalSleepBox.isSelected());
            si.SetRandomDelayStart(Integer.parseInt(randomDelayStartField.getText()));
            si.SetRandomDelayEnd(Integer.parseInt(randomDelayEndField.getText()));
            si.SetSleepOnSearch(sleepOnSearchBox.isSelected());
            si.SetSleepOnSearchMinutes(Integer.parseInt(sleepMinutesField.getText()));
            si.SetSleepOnSearchLimit(Integer.parseInt(sleepLimitField.getText()));
            si.SetImportance(Integer.parseInt(importanceSpinner.getValue().toString()));

            // The page size is applied only when the box exists and its value parses. A failed
            // parse is ignored, leaving resultsPerPage and the result's page size unset by this
            // dialog.
            if (resultsPerPageBox != null) {
                String val = (String) resultsPerPageBox.getSelectedItem();
                try {
                    resultsPerPage = Integer.parseInt(val);
                    si.SetResultsPerPage(resultsPerPage);
                } catch (NumberFormatException nfe) {

                }

            }


            // 0 means neither radio button is selected, which can happen when the stored status
            // was neither 1 nor 2 and the user never clicked one.
            int statusValue = 0;
            if (activeButton.isSelected()) {
                statusValue = 1;
            }
            if (inactiveButton.isSelected()) {
                statusValue = 2;
            }
            resultProperties = new SelectSearchEngines.SEProperties(si, properties.GetDisplayName(),
                    properties.getCountry(), properties.getLanguage(), properties.getCategory(), statusValue);

        } else {
            resultProperties = null;
        }
        return resultProperties;
    }

    /**
     * Keeps status in step with the clicked button, with 1 for active and 2 for inactive.
     * getStatus therefore shows the last click even if the dialog was cancelled.
     */
    private class RadioStateListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (e.getSource().equals(inactiveButton)) {
                status = inactiveButton.isSelected() ? 2 : 1;
            } else if (e.getSource().equals(activeButton)) {
                status = activeButton.isSelected() ? 1 : 2;
            }
        }
    }


    private void setSleepFieldsEnabled(boolean arg) {
        sleepLimitField.setEnabled(arg);
        sleepMinutesField.setEnabled(arg);
    }

    /**
     * The minutes and limit fields are enabled only when both override and sleep-on-search are
     * checked. The random delay fields follow the override checkbox alone.
     */
    private void setSleepControlsEnabled(boolean arg) {
        sleepOnSearchBox.setEnabled(arg);
        if (arg) {
            setSleepFieldsEnabled(sleepOnSearchBox.isSelected());
        } else {
            setSleepFieldsEnabled(false);
        }

        randomDelayStartField.setEnabled(arg);
        randomDelayEndField.setEnabled(arg);
    }

    /**
     * Builds the panel only once and hands back the cached one on later calls, so the sleep fields
     * keep their first instances.
     */
    private JPanel createPerformancePanel() {

        if (performancePanel != null) {
            return performancePanel;
        }

        GridBagConstraints gc = new GridBagConstraints();

        //--------------------------------------------------------
        // Sleep options
        JPanel randomDeleyPanel = new JPanel(new GridBagLayout());

        pauseLabel = new JLabel(resourceBundle.getString("pref.tab.pause"));
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 1;
        gc.insets = new Insets(4, 4, 0, 4);
        randomDeleyPanel.add(pauseLabel, gc);

        // NumberTextField is built here with 3 and 100 for the delay range, and with 3 and 1000
        // for the sleep fields below.
        randomDelayStartField = new NumberTextField(3, 100, true);
        gc.gridx = 1;
        gc.gridy = 0;
        randomDeleyPanel.add(randomDelayStartField, gc);

        toLabel = new JLabel(resourceBundle.getString("project.warning.to"));
        gc.gridx = 2;
        gc.gridy = 0;
        gc.gridwidth = 1;
        randomDeleyPanel.add(toLabel, gc);

        randomDelayEndField = new NumberTextField(3, 100, true);
        gc.gridx = 3;
        gc.gridy = 0;
        randomDeleyPanel.add(randomDelayEndField, gc);

        JPanel sleepPanel = new JPanel(new GridBagLayout());
        sleepPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        GridBagConstraints sgc = new GridBagConstraints();
        sgc.insets = new Insets(0, 0, 0, 2);
        sgc.anchor = GridBagConstraints.WEST;
        sgc.fill = GridBagConstraints.NONE;
        sgc.weightx = 0;
        sleepOnSearchBox = new JCheckBox();
        sgc.gridx = 0;
        sgc.gridy = 0;
        sleepPanel.add(sleepOnSearchBox, sgc);
        // Turns the minutes and limit fields on or off directly. The override checkbox controls
        // whether this checkbox itself can be clicked.
        sleepOnSearchBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                boolean state = evt.getStateChange() == ItemEvent.SELECTED;
                sleepLimitField.setEnabled(state);
                sleepMinutesField.setEnabled(state);
            }
        });

        sleepLabel = new JLabel(resourceBundle.getString("pref.tab.sleeplbl"));
        sgc.insets = new Insets(0, 0, 0, 4);
        sgc.gridx = 1;
        sgc.gridy = 0;
        sleepPanel.add(sleepLabel, sgc);

        sleepMinutesField = new NumberTextField(3, 1000, true);
        sgc.gridx = 2;
        sgc.gridy = 0;
        sleepPanel.add(sleepMinutesField, sgc);

        minEveryLabel = new JLabel(resourceBundle.getString("pref.tab.keyminevery"));
        sgc.gridx = 3;
        sgc.gridy = 0;
        sleepPanel.add(minEveryLabel, sgc);

        sleepLimitField = new NumberTextField(3, 1000, true);
        sgc.gridx = 4;
        sgc.gridy = 0;
        sleepPanel.add(sleepLimitField, sgc);

        keywordsLabel = new JLabel(resourceBundle.getString("pref.tab.keywordslbl"));
        sgc.gridx = 5;
        sgc.gridy = 0;
        sleepPanel.add(keywordsLabel, sgc);


        gc.gridx = 0;
        gc.gridy = 1;
        gc.insets = new Insets(4, 0, 4, 0);
        randomDeleyPanel.add(sleepPanel, gc);


        performancePanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        overrideGlobalSleepBox = new JCheckBox(Messages.getString(Application.GetResourceBundle(), "override.global.sleep"));
        // Each change of the override checkbox enables or disables all the sleep and delay
        // controls together through setSleepControlsEnabled.
        overrideGlobalSleepBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                setSleepControlsEnabled((overrideGlobalSleepBox.isSelected()));
            }
        });
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        performancePanel.add(overrideGlobalSleepBox, c);

        c.gridy++;
        performancePanel.add(randomDeleyPanel, c);

        performancePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
                BorderFactory.createTitledBorder(Messages.getString(resourceBundle, "pref.tab.performance")))
        );

        return performancePanel;
    }

    /**
     * Maps the five presets to localized names. Any other value gives the localized custom label
     * when raw is true, or the plain number otherwise, so 450 becomes "450".
     */
    public static String describeImportance(int imp, boolean raw) {
        switch (imp) {
            case IMPORTANCE_VERY_HIGH:
                return Messages.getString(AbstractApplication.GetResourceBundle(), "imp.veryimp");
            case IMPORTANCE_HIGH:
                return Messages.getString(AbstractApplication.GetResourceBundle(), "important.note");
            case IMPORTANCE_LESS:
                return Messages.getString(AbstractApplication.GetResourceBundle(), "imp.lessimp");
            case IMPORTANCE_NORMAL:
                return Messages.getString(AbstractApplication.GetResourceBundle(), "normal.note");
            case IMPORTANCE_ORDINARY:
                return Messages.getString(AbstractApplication.GetResourceBundle(), "imp.ordinary");
        }
        if (raw) {
            return Messages.getString(AbstractApplication.GetResourceBundle(), "pref.pagesetup.custom");
        }
        return Integer.toString(imp);
    }

    /**
     * Uses falling thresholds. For example, 1000 is red, 800 is dark red, 600 is orange, 300 is
     * dark green, and 299 or -1 is black.
     */
    public static Color importanceColor(int imp) {
        if (imp == IMPORTANCE_VERY_HIGH) {
            return Color.red;
        }
        if (imp >= IMPORTANCE_HIGH) {
            return Color.red.darker();
        }
        if (imp >= IMPORTANCE_LESS) {
            return Color.orange;
        }
        if (imp >= IMPORTANCE_NORMAL) {
            return Color.green.darker();
        }
        return Color.black;
    }

}
