package com.evdevel.awebrank.imports.csv.wizardsteps;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.imports.csv.CsvImportWizardStep;
import com.evdevel.awebrank.imports.csv.ImportCsvTemplate;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.EditURLs;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * Lets the user choose the URLs to import from the CSV file 
 */
public class ChooseCsvUrlsStep implements WizardStep
{
    /** Wizard */
    private CsvImportWizardStep wizard;

    /** Stores template values */
    private ImportCsvTemplate settings;

    private static final ResourceBundle bundle = Application.getResourceBundle();
    private EditURLs urlEditor;
    private ArrayList urls;
   
    /**
     * Create a new <code>ChooseCsvUrlsStep</code>.
     */
    public ChooseCsvUrlsStep(CsvImportWizardStep wizard)
    {
        this.wizard = wizard;
        settings = this.wizard.getTemplate();
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#isVisible()
     */
    public boolean isVisible()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getHelpContext()
     */
    public LinkList getHelpContext()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getDescription()
     */
    public String getDescription()
    {
        return LocalizedStrings.getString(bundle, "choose.csv.urls.desc");
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getHelpText()
     */
    public String getHelpText()
    {
        return "importcsv";
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getIcon()
     */
    public Icon getIcon()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getMessageType()
     */
    public int getMessageType()
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getMessageTitle()
     */
    public String getMessageTitle()
    {
        return LocalizedStrings.getString(bundle, "error");
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getMessage()
     */
    public Object getMessage()
    {
        return LocalizedStrings.getString(bundle, "choose.url.error");
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getPanel()
     */
    public JPanel getPanel()
    {
        // Initialize the main panel
        JPanel panel = new JPanel(new BorderLayout());
        
        // add an editor
        createEditor();
        panel.add(urlEditor.createMainPanel(), BorderLayout.CENTER);
        
        // get the data
        loadUrls();
        return panel;
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getTitle()
     */
    public String getTitle()
    {
        return "";
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#onActivate()
     */
    public void onActivate()
    {
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#isLastPage()
     */
    public boolean isLastPage()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#isCompleted()
     */
    public boolean isCompleted()
    {
        // this saves current preferences to the storage
        urlEditor.savePreferences();
        // get domains
        AbstractList domains = urlEditor.getDomains();
        // An empty or null domain list blocks the step, and the fixed message from getMessage is
        // shown.
        if (domains == null || domains.size() == 0)
        {
            // there is no selection
            return false;
        }
        // save selections into settings
        settings.setDomainValues(domains);
        // get selected values
        settings.setSelectedValues(urlEditor.getIndexAliases());
        return true;
    }
    
    /**
     * Loads the collected URLs into the editor
     * 
     */
    private void loadUrls()
    {
        // get the collected items
        AbstractList items = settings.getFieldAliases();
        // With no collected aliases the editor stays empty, and isCompleted then fails.
        if (items == null)
        {
            return;
        }
        // import the items into the editor
        urlEditor.importUrlCollection(items);
        urlEditor.refreshTable();
    }

    /**
     * Creates URL editor 
     */
    private void createEditor()
    {
        // A new list on every getPanel call, so each panel starts with no URLs.
        urls = new ArrayList();
        
        // get the already used value maps
        HashMap valueMap = settings.getValueMap();
        // A missing map is created and stored in the template, so the editor and the settings
        // share the same map.
        if (valueMap == null)
        {
            valueMap = new HashMap();
            settings.setValueMap(valueMap);
        }
        // create the JTable editor
        boolean editable = true;
        Project project = null;
        
        // When import is disabled, the editor is read-only and bound to the wizard's current
        // project; otherwise no project is passed.
        if (!settings.isImportEnabled())
        {
            editable = false;
              // get the selected project
            project = wizard.getProject();
        }
        // create the editor
        urlEditor = new EditURLs(project, urls, valueMap, false, editable, wizard.getDialog());
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#setActive(boolean)
     */
    public void setActive(boolean active)
    {
    }
}
