/*
 * Swing preferences page for keyword analysis settings: buildUI creates the controls once,
 * LoadSets fills them from application storage, Validate checks them and SaveSets writes them
 * back. The initialized flag ties these together, because SaveSets and Validate do nothing until
 * buildUI has run, and LoadSets calls buildUI first so the controls exist before being filled.
 * SaveSets also keeps the boolean results of the storage setters in fields that the get methods
 * expose afterwards. The data folder is chosen only through a directory chooser, and the chooser
 * is refused while an analysis is running.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.project.ProjectContext;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelpList;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.FileUtil;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;
import com.evdevel.util.prefs.OptionPage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class KeywordAnalysisOption extends OptionPage {
    private JTextField dataFolderField;
    private JCheckBox showSuggestionsBox;
    private JSpinner maxWordsSpinner;
    private DoubleSpinner minDensitySpinner;
    private DoubleSpinner maxDensitySpinner;
    private CustomSpinner minLettersSpinner;
    private JCheckBox densityCheckBox, occurrenceCheckBox, proeminenceCheckBox;

    private JComboBox sinceCombo;
    /**
     * These flags are filled only by SaveSets, each from the boolean returned by a storage or
     * application setter, and stay false until SaveSets has run with the UI built.
     */
    private boolean anyUseEnabled;
    private boolean minimumLetters;
    private boolean phrasesEnabled;
    private ContextHelpList contextHelp;
    private boolean dataFolderChanged;
    private boolean showSuggestions;

    public KeywordAnalysisOption(ProjectContext project) {
        super(project);
        // Four icons go to setIcons, and slots 0 and 1 share the same image.
        ImageIcon[] optionsIcons = new ImageIcon[4];
        optionsIcons[0] = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/key-analysis.png"));
        optionsIcons[1] = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/key-analysis.png"));
        optionsIcons[2] = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/key-a-mouse-over.png"));
        optionsIcons[3] = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/key-a-selected.png"));
        setIcons(optionsIcons);
        // Leaving initialized false makes the first buildUI call create the controls.
        initialized = false;
    }

    @Override
    protected void buildUI() throws Exception {
        // LoadSets calls buildUI on every load, so this guard keeps the controls from being
        // created twice and losing the references held in the fields.
        if (initialized) return;
        initialized = true;
        dataFolderField = new JTextField();
        // The field is read-only, so its text changes only through LoadSets or the change button's
        // chooser.
        dataFolderField.setEditable(false);

        densityCheckBox = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.density"));
        occurrenceCheckBox = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.occ"));
        proeminenceCheckBox = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.proeminence"));

        JButton changeButton = new JButton(resources.getString("pref.tab.changedir"));
        changeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A folder change is refused outright while KeywordAnalyzerReport reports a
                // running analysis, before any chooser is shown.
                if (KeywordAnalyzerReport.isAnalysisRunning()) {
                    JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                        Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.inprogress"),
                        Messages.get(AbstractApplication.GetResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // The chooser opens at the folder currently shown in the field.
                JFileChooser chooser = new JFileChooser(dataFolderField.getText());
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setFileHidingEnabled(true);
                int retValue = chooser.showOpenDialog(getOptionPanel());
                // Only CANCEL_OPTION returns here, and other results fall through to the null and
                // isDirectory check on the selected file.
                if (retValue == JFileChooser.CANCEL_OPTION) {
                    return;
                }

                File dir = chooser.getSelectedFile();
                if (null != dir && dir.isDirectory()) {
                    boolean valid = true;
                    // Check if it can be used
                    if (FileUtil.pathsConflict(dir.getPath(), dataFolderField.getText())) {
                        valid = false;
                    }

                    if (!valid) {
                        String msg = Messages.get(resources, "pref.tab.dir.path.invalid.text");
                        String title = Messages.get(resources, "warning");
                        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), msg, title, JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    // Only the text field changes here, and storage is updated when SaveSets calls
                    // SetKeywordAnalysisDataFolder.
                    dataFolderField.setText(dir.getPath());
                }
            }
        });

        showSuggestionsBox = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.showsuggestions"));

        // Spinner ranges: max words 1 to 10 (CustomSpinner's default), both densities 1.0 to
        // 100.0, and minimum letters 1 to 100.
        maxWordsSpinner = new CustomSpinner();
        minDensitySpinner = new DoubleSpinner(100);
        maxDensitySpinner = new DoubleSpinner(100);
        minLettersSpinner = new CustomSpinner(100);
        sinceCombo = new JComboBox();
        // Item values follow SinceRenderer's encoding: 0 means all, negatives are months (-3 shows
        // as 3) and positives are years.
        sinceCombo.addItem(IntegerUtils.valueOf(0));
        sinceCombo.addItem(IntegerUtils.valueOf(-3));
        sinceCombo.addItem(IntegerUtils.valueOf(-6));
        sinceCombo.addItem(IntegerUtils.valueOf(1));
        sinceCombo.addItem(IntegerUtils.valueOf(2));
        sinceCombo.addItem(IntegerUtils.valueOf(3));
        sinceCombo.setRenderer(new SinceRenderer());

        JPanel phraseOptionsPanel = new JPanel(new GridBagLayout());

        // Three rows of label and control: max words, minimum density, maximum density, with
        // labels right-aligned in column 0 and controls in column 1.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0, 0, 3, 3);
        c.anchor = GridBagConstraints.EAST;
        phraseOptionsPanel.add(new JLabel(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.maxwords")), c);
        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        phraseOptionsPanel.add(maxWordsSpinner, c);
        // Fill goes back to NONE so the density spinners keep their preferred width, while only
        // the max-words spinner stretches horizontally.
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.gridy++;
        c.anchor = GridBagConstraints.EAST;
        phraseOptionsPanel.add(new JLabel(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.minden") + ":"), c);
        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        phraseOptionsPanel.add(minDensitySpinner, c);
        c.gridx = 0;
        c.gridy++;
        c.anchor = GridBagConstraints.EAST;
        phraseOptionsPanel.add(new JLabel(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.maxden") + ":"), c);
        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        phraseOptionsPanel.add(maxDensitySpinner, c);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());

        phraseOptionsPanel.setBorder(BorderFactory.createTitledBorder(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.phrase")));
        mainPanel.add(phraseOptionsPanel, BorderLayout.CENTER);


        JPanel southPanel = new JPanel(new BorderLayout());

        // add the Words Options panel
        JPanel wordsOptionsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints wgbc = new GridBagConstraints();
        wgbc.anchor = GridBagConstraints.WEST;
        wgbc.fill = GridBagConstraints.HORIZONTAL;
        wgbc.insets = new Insets(0, 0, 3, 3);
        wgbc.gridx = 0;
        wgbc.gridy = 0;
        wgbc.weightx = 1;
        // A width of 3 spans the label, spinner and trailing label used in the minimum letters row
        // below.
        wgbc.gridwidth = 3;
        wordsOptionsPanel.add(showSuggestionsBox, wgbc);
        showSuggestionsBox.setBorder(BorderFactory.createEmptyBorder());
        wgbc.gridy++;
        // The row after the checkbox goes back to single cells with no stretch, so its three parts
        // sit side by side at their preferred sizes.
        wgbc.gridwidth = 1;
        wgbc.fill = GridBagConstraints.NONE;
        wgbc.weightx = 0;

        // add the min letters option
        wordsOptionsPanel.add(new JLabel(Messages.get(AbstractApplication.GetResourceBundle(), "kw.hide.letters") + ":"), wgbc);
        wgbc.gridx++;
        wordsOptionsPanel.add(minLettersSpinner, wgbc);
        wgbc.gridx++;
        wordsOptionsPanel.add(new JLabel(Messages.get(AbstractApplication.GetResourceBundle(), "kw.hide.letters1")), wgbc);

        // add the since combobox
        wgbc.gridy++;
        wgbc.gridx = 0;
        // The since row spans all three columns again, holding a left-aligned flow panel of label,
        // 3-pixel strut and combo.
        wgbc.gridwidth = 3;
        JPanel sinceCheckPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JLabel sinceLabel = new JLabel(Messages.get(AbstractApplication.GetResourceBundle(), "kw.wbtm.since"));
        sinceCheckPane.add(sinceLabel, wgbc);
        sinceCheckPane.add(Box.createHorizontalStrut(3));
        sinceCheckPane.add(sinceCombo);
        wordsOptionsPanel.add(sinceCheckPane, wgbc);

        wordsOptionsPanel.setBorder(BorderFactory.createTitledBorder(Messages.get(AbstractApplication.GetResourceBundle(), "options.menu")));

        southPanel.add(wordsOptionsPanel, BorderLayout.NORTH);

        // The three formula checkboxes are stacked under an explanatory label, and Validate
        // requires at least one of them.
        JPanel checkListPanel = new JPanel(new GridBagLayout());
        GridBagConstraints csgbc = new GridBagConstraints();
        csgbc.anchor = GridBagConstraints.WEST;
        csgbc.weightx = 1;
        csgbc.fill = GridBagConstraints.BOTH;
        csgbc.gridx = 0;
        csgbc.gridy = 0;

        checkListPanel.add(new JLabel(
                "<html>" + Messages.get(AbstractApplication.GetResourceBundle(), "kw.diff.change") + "</html>"), csgbc);
        csgbc.gridy++;
        checkListPanel.add(occurrenceCheckBox, csgbc);
        csgbc.gridy++;
        checkListPanel.add(densityCheckBox, csgbc);
        csgbc.gridy++;
        checkListPanel.add(proeminenceCheckBox, csgbc);

        checkListPanel.setBorder(BorderFactory.createTitledBorder(Messages.get(AbstractApplication.GetResourceBundle(), "kw.changes")));

        southPanel.add(checkListPanel, BorderLayout.SOUTH);


        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mainPanel.add(southPanel, BorderLayout.SOUTH);

        // The data folder row is placed at the top of the page, the phrase options in the center
        // and the other options at the bottom.
        JPanel directoryPanel = new JPanel(new BorderLayout(3, 3));
        directoryPanel.add(new JLabel(Messages.get(AbstractApplication.GetResourceBundle(), "pref.tab.datadir")), BorderLayout.WEST);
        directoryPanel.add(dataFolderField, BorderLayout.CENTER);
        directoryPanel.add(changeButton, BorderLayout.EAST);
        directoryPanel.setBorder(BorderFactory.createTitledBorder(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.datafolder")));
        mainPanel.add(directoryPanel, BorderLayout.NORTH);

        setContent(mainPanel);
    }

    /**
     * Any exception from buildUI is swallowed and loading continues with whatever controls exist.
     */
    public void LoadSets() {
        try {
            buildUI();
        } catch (Exception e) {
        }
        // Densities are stored as doubles but truncated to int for display, so a stored 7.8 shows
        // as 7. When a key is missing, the defaults are 5 and 10.
        minDensitySpinner.setValue(IntegerUtils.valueOf((int) AbstractApplication.GetApplicationStorage().getDouble("MinimumDensity", 5D)));
        maxDensitySpinner.setValue(IntegerUtils.valueOf((int) AbstractApplication.GetApplicationStorage().getDouble("MaximumDensity", 10D)));
        maxWordsSpinner.setValue(IntegerUtils.valueOf(AbstractApplication.GetApplicationStorage().getInt("KeywordAnalyzer.MaxWordsInPhrase", 3)));
        minLettersSpinner.setValue(IntegerUtils.valueOf(AbstractApplication.GetApplicationStorage().getInt("MinimumLetters", 1)));
        // The combo holds only the six listed values, so a stored value outside them leaves the
        // selection unchanged, because a non-editable JComboBox ignores items it does not contain.
        sinceCombo.setSelectedItem(IntegerUtils.valueOf(AbstractApplication.GetApplicationStorage().getInt("WayBackInTimeMachine.Since", 0)));
        showSuggestionsBox.setSelected(AbstractApplication.GetApplicationStorage().getBoolean("KeywordAnalyzer.ShowSuggestions", true));
        // The folder comes from AbstractApplication rather than from a storage key, and is written
        // back the same way in SaveSets.
        dataFolderField.setText(AbstractApplication.GetKeywordAnalysisDataFolder());

        densityCheckBox.setSelected(AbstractApplication.GetApplicationStorage().getBoolean("Use.Density", true));
        occurrenceCheckBox.setSelected(AbstractApplication.GetApplicationStorage().getBoolean("Use.Occurences", true));
        proeminenceCheckBox.setSelected(AbstractApplication.GetApplicationStorage().getBoolean("Use.Proeminence", true));

    }

    public boolean getShowSuggestions() {
        return showSuggestions;
    }

    public boolean getAnyUseEnabled() {
        return anyUseEnabled;
    }

    public boolean getMinimumLetters() {
        return minimumLetters;
    }

    public boolean getPhrasesEnabled() {
        return phrasesEnabled;
    }

    public boolean getDataFolderChanged() {
        return dataFolderChanged;
    }

    public void SaveSets() {
        // Before buildUI has run the controls are null, so nothing is saved and the result flags
        // keep their earlier values.
        if (!initialized) return;

        ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
        // Spinner values are read as Number because the models may hold Integer or Double, for
        // example after LoadSets set an Integer into a density spinner.
        storage.setDouble("MinimumDensity", ((Number) minDensitySpinner.getValue()).doubleValue());
        storage.setDouble("MaximumDensity", ((Number) maxDensitySpinner.getValue()).doubleValue());
        // phrasesEnabled holds the result of the max-words setter. anyUseEnabled starts false and is
        // ORed with each Use.* setter result. It ends up true if any of those three setters returned true.
        phrasesEnabled = storage.setInt("KeywordAnalyzer.MaxWordsInPhrase", ((Number) maxWordsSpinner.getValue()).intValue());
        anyUseEnabled = false;
        // minimumLetters holds the boolean that storage.setInt returned for MinimumLetters.
        minimumLetters =  storage.setInt("MinimumLetters", ((Number) minLettersSpinner.getValue()).intValue());

        boolean seState = storage.setBoolean("Use.Density", densityCheckBox.isSelected());
        anyUseEnabled = anyUseEnabled || seState;
        seState = storage.setBoolean("Use.Occurences", occurrenceCheckBox.isSelected());
        anyUseEnabled = anyUseEnabled || seState;
        seState = storage.setBoolean("Use.Proeminence", proeminenceCheckBox.isSelected());
        anyUseEnabled = anyUseEnabled || seState;

        // The combo contains only Integer items and selects its first item when filled, so the
        // cast and unboxing get one of the six values.
        storage.setInt("WayBackInTimeMachine.Since", (Integer) sinceCombo.getSelectedItem());
        showSuggestions = storage.setBoolean("KeywordAnalyzer.ShowSuggestions", showSuggestionsBox.isSelected());
        // dataFolderChanged holds whatever SetKeywordAnalysisDataFolder returns for the field's
        // text.
        dataFolderChanged = AbstractApplication.SetKeywordAnalysisDataFolder(dataFolderField.getText());
    }

    /**
     * This reports true without checks before the UI exists. Otherwise it shows a warning and
     * returns false when no formula checkbox is ticked, or when the folder differs from the
     * current one while the project is active.
     */
    public boolean Validate() {
        if (!initialized) return true;

        boolean formulaSettings = densityCheckBox.isSelected()
                || occurrenceCheckBox.isSelected()
                || proeminenceCheckBox.isSelected();

        //check if no algorithm for keyword analysis formula evaluation is
        //selected
        if (!formulaSettings) {
            String msg = Messages.get(AbstractApplication.GetResourceBundle(), "kw.changes.invalid");
            String title = Messages.get(AbstractApplication.GetResourceBundle(), "warning");
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), msg, title,
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }

        //the keyword analysis data folder cannot be changed while the project is active
        if (project.isActive()) {
            // The comparison is exact string equality between the stored folder and the field
            // text.
            if (!AbstractApplication.GetKeywordAnalysisDataFolder()
                    .equals(dataFolderField.getText())) {
                String msg = Messages.get(AbstractApplication.GetResourceBundle(), "cannot.change.kw.df");
                String title = Messages.get(AbstractApplication.GetResourceBundle(), "warning");
                JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), msg, title,
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }

        return true;
    }

    public String GetOptionName() {
        return Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis");
    }

    /**
     * The list is built on the first call and cached, so later calls return the same two entries.
     */
    public ContextHelpList GetContextHelp() {
        if (contextHelp != null) {
            return contextHelp;
        }
        contextHelp = new ContextHelpList();
        contextHelp.add(ContextHelp.create("kw-analysis-datafolder", null));
        contextHelp.add(ContextHelp.create("kw-analysis-words", null));
        return contextHelp;
    }

    public String GetHelpID() {
        return "prefkw";
    }

    /**
     * The model starts at 1.0 with a minimum of 1.0 and a step of 1.0, and compact displays get a
     * smaller preferred size.
     */
    static class DoubleSpinner extends JSpinner {
        public DoubleSpinner(double maxValue) {
            super(new SpinnerNumberModel(1.0, 1.0, maxValue, 1.0));
            if (DisplayUtil.isCompact()) {
                setPreferredSize((new Dimension(50, 20)));
            } else {
                setPreferredSize(new Dimension(60, 25));
            }
        }
    }

    /**
     * The no-argument form caps the value at 10, and the other form caps it at maxValue, always
     * with a minimum and start of 1.
     */
    static class CustomSpinner extends JSpinner {
        public CustomSpinner() {
            this(10);
        }

        public CustomSpinner(int maxValue) {
            super(new SpinnerNumberModel(1, 1, maxValue, 1));
            if (DisplayUtil.isCompact()) {
                setPreferredSize((new Dimension(40, 20)));
            } else {
                setPreferredSize(new Dimension(50, 25));
            }
        }
    }

    /**
     * Renders the since value as text: 0 uses the all label, 1 the singular year label, values
     * above 1 the years format, and negative values the month format with the sign removed, so -6
     * passes 6.
     */
    static class SinceRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(
                JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            Integer intValue = (Integer) value;
            if (intValue == 0) {
                setText(Messages.get(AbstractApplication.GetResourceBundle(), "kw.wbtm.since.all"));
            } else if (intValue > 0) {
                if (intValue == 1) {
                    setText(Messages.get(AbstractApplication.GetResourceBundle(), "kw.wbtm.since.year"));
                } else {
                    setText(Messages.format(AbstractApplication.GetResourceBundle(), "kw.wbtm.since.years", intValue));
                }
            } else {
                setText(Messages.format(AbstractApplication.GetResourceBundle(), "kw.wbtm.since.month", "" + (-intValue)));
            }
            // DefaultListCellRenderer returns itself, so the setText calls above change the
            // returned component.
            return comp;
        }
    }
}
