/*
 * Collects the prospect search settings: keywords typed one per line, a check box for each search
 * engine the project knows and a spinner for the results per engine. The constructor fills the
 * controls from application storage; isCompleted validates them and, only when valid, copies them
 * to the shared ProspectsWizardStep and writes them back to storage, so the next wizard opens with
 * the same choices. getPanel builds the layout once and reuses it.
 */
package com.evdevel.linkmanager.ui.wizard.prospects;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

/**
 * First card of the gather-prospects wizard: the keywords to search (one a line), the search
 * engines to ask and how many results to read from each. The choices are kept in the application
 * storage for the next run.
 */
public class ProspectsSettingsCard implements WizardStep
{
    /** The keywords of the last search, one a line. */
    public static final String KEYWORDS_KEY = "Prospects.Keywords";

    private static final String ENGINES_KEY = "Prospects.Engines";

    private static final String MAX_RESULTS_KEY = "Prospects.MaxResults";

    private final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

    private final ProspectsWizardStep model;

    private JPanel panel;

    private final JTextArea keywordsArea = new JTextArea(6, 30);

    private final ArrayList engineBoxes = new ArrayList();

    private final JSpinner maxResultsSpinner;

    /** The message shown while the card is not completed. */
    private String missing = "";

    public ProspectsSettingsCard(ProspectsWizardStep model)
    {
        this.model = model;
        ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
        keywordsArea.setText(storage.getString(KEYWORDS_KEY, ""));
        // Starts at the stored value, or 20 if none; the spinner moves from 10 to 200 in steps of
        // 10.
        maxResultsSpinner = new JSpinner(new SpinnerNumberModel(storage.getInt(MAX_RESULTS_KEY, 20), 10, 200, 10));
        // Stored engine names are newline-joined; a box is ticked only on an exact, case-sensitive
        // name match, and stored names the project no longer has are ignored.
        List chosen = Arrays.asList(storage.getString(ENGINES_KEY, "").split("\n"));
        Hashtable engines = model.getProject().getSearchEngines();
        ArrayList names = new ArrayList();
        if (engines != null)
            names.addAll(engines.keySet());
        // Boxes appear in case-insensitive name order; with no engine table there are no boxes,
        // and the card can then never complete.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < names.size(); i++)
        {
            String name = (String) names.get(i);
            engineBoxes.add(new JCheckBox(name, chosen.contains(name)));
        }
    }

    /**
     * Completed with at least one keyword and one search engine; the choices then go to the
     * wizard's model and to the storage.
     */
    public boolean isCompleted()
    {
        // Keywords keep their typed order with blank lines dropped and exact repeats removed:
        // "seo\n seo \n\nSEO" gives [seo, SEO].
        ArrayList keywords = new ArrayList();
        String[] lines = keywordsArea.getText().split("\n");
        for (int i = 0; i < lines.length; i++)
        {
            String keyword = lines[i].trim();
            if (keyword.length() > 0 && !keywords.contains(keyword))
                keywords.add(keyword);
        }
        ArrayList engines = new ArrayList();
        for (int i = 0; i < engineBoxes.size(); i++)
        {
            JCheckBox box = (JCheckBox) engineBoxes.get(i);
            if (box.isSelected())
                engines.add(box.getText());
        }
        // Keywords are checked before engines, so with both missing the message names the
        // keywords.
        if (keywords.isEmpty())
        {
            missing = LocalizedStrings.getString(bundle, "prospects.no.keywords");
            return false;
        }
        if (engines.isEmpty())
        {
            missing = LocalizedStrings.getString(bundle, "prospects.no.engines");
            return false;
        }
        int maxResults = ((Number) maxResultsSpinner.getValue()).intValue();
        // Model and storage are written only after both checks pass, so a failed check changes
        // neither.
        model.setKeywords((String[]) keywords.toArray(new String[keywords.size()]));
        model.setSearchEngines((String[]) engines.toArray(new String[engines.size()]));
        model.setMaxResults(maxResults);

        ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
        storage.setString(KEYWORDS_KEY, join(keywords));
        storage.setString(ENGINES_KEY, join(engines));
        storage.setInt(MAX_RESULTS_KEY, maxResults);
        return true;
    }

    /**
     * Joins with '\n' and no trailing newline: [seo, SEO] gives "seo\nSEO", and an empty list
     * gives "", the form the constructor and ImportKeywordsFromFile split again.
     */
    private static String join(ArrayList lines)
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++)
        {
            if (i > 0)
                text.append('\n');
            text.append(lines.get(i));
        }
        return text.toString();
    }

    public Object getMessage()
    {
        return missing;
    }

    public int getMessageType()
    {
        return JOptionPane.WARNING_MESSAGE;
    }

    public String getMessageTitle()
    {
        return LocalizedStrings.getString(bundle, "warning");
    }

    public boolean isVisible()
    {
        return true;
    }

    public void onActivate()
    {
    }

    public JPanel getPanel()
    {
        if (panel != null)
            return panel;
        JPanel keywordsPanel = new JPanel(new BorderLayout(0, 4));
        keywordsPanel.add(new JLabel(LocalizedStrings.getString(bundle, "prospects.keywords")), BorderLayout.NORTH);
        keywordsPanel.add(new JScrollPane(keywordsArea), BorderLayout.CENTER);

        // Zero rows with two columns lets the grid grow to any number of engines, two per row.
        JPanel boxes = new JPanel(new GridLayout(0, 2));
        for (int i = 0; i < engineBoxes.size(); i++)
            boxes.add((JCheckBox) engineBoxes.get(i));
        JPanel enginesPanel = new JPanel(new BorderLayout(0, 4));
        enginesPanel.add(new JLabel(LocalizedStrings.getString(bundle, "prospects.engines")), BorderLayout.NORTH);
        enginesPanel.add(new JScrollPane(boxes), BorderLayout.CENTER);

        JPanel maxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        maxPanel.add(new JLabel(LocalizedStrings.getString(bundle, "prospects.max.results") + " "));
        maxPanel.add(maxResultsSpinner);

        // The keyword area and the engine list split the height equally.
        JPanel center = new JPanel(new GridLayout(2, 1, 0, 8));
        center.add(keywordsPanel);
        center.add(enginesPanel);
        panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.add(center, BorderLayout.CENTER);
        panel.add(maxPanel, BorderLayout.SOUTH);
        return panel;
    }

    public String getTitle()
    {
        return LocalizedStrings.getString(bundle, "update.key.se.title");
    }

    public String getDescription()
    {
        return LocalizedStrings.getString(bundle, "prospects.settings.desc");
    }

    public String getHelpText()
    {
        return "prospects";
    }

    /** Always shown. */
    public boolean isLastPage()
    {
        return true;
    }

    public void setActive(boolean active)
    {
    }

    public LinkList getHelpContext()
    {
        return null;
    }

    public Icon getIcon()
    {
        return null;
    }
}
