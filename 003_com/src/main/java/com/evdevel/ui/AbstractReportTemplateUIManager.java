package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Dialog for choosing a report template to generate or preview.
 * 
 */
public abstract class AbstractReportTemplateUIManager extends AbstractUIManager {

    // the collection of templates that we can choose from
    protected Vector mTemplates;

    // the project this dialog works on
    protected AbstractProject mProject;

    // the generate button.
    protected JButton mGenerateButton;

    // the preview button
    protected JButton mPreviewButton;

    /**
     * @param inFrame
     * @param inTitle
     * @param isModal
     * @param inLabelStr
     */
    public AbstractReportTemplateUIManager(Frame inFrame, String inTitle, boolean isModal, String inLabelStr) {
        super(inFrame, inTitle, isModal, inLabelStr);
    }

    /**
     * @param inProject
     */
    public AbstractReportTemplateUIManager(AbstractProject inProject) {
        super(AbstractUserInterface.GetMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "template.manager"), true, LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "rep.template")
                + ":");

        // mProject has to be set before LoadList, which subclasses may use to find templates.
        mProject = inProject;
        // load the templates list
        LoadList();

        // create the renderer and "put" it into the combobox
        mList.setRenderer(new ReportTemplateListRenderer());

        // fill the list
        FillList();

        // setup the listener for the list
        mList.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent arg0) {
                // Fires for both DESELECTED and SELECTED, so this runs twice on each combo change.
                ListSelection();
            }
        });

        // select something in the list
        SelectInList();

        // mGenerateButton must exist by now; it is created in GetButtonsPanel, which the
        // superclass constructor is expected to call.
        EnableButtons();
    }

    /**
     * decide what to do when something (anything, really) is activated as an effect of list selection changed
     */
    protected abstract void ListSelection();

    /**
     * choose in list what to show
     */
    protected abstract void SelectInList();

    /**
     * enables/disables appropriate buttons
     */
    protected void EnableButtons() {
        super.EnableButtons();
        boolean cond = (mList.getSelectedItem()) != null;
        mGenerateButton.setEnabled(cond);
    }

    /**
     * show this dialogue
     */
    public void ShowDialog() {
        // the project must not be in a processing state (for example an update)
        if (mProject.checkUpdateRunning()) {
            // Returns without a message while an update runs; checkUpdateRunning is trusted to
            // notify the user.
            return;
        }
        // if there aren't any templates to work with, warn the user
        if (mTemplates.size() == 0) {
            JOptionPane.showMessageDialog(AbstractUserInterface.GetMainFrame(), LocalizedStrings.getString(AbstractApplication
                    .getResourceBundle(), "no.report.templates"), LocalizedStrings.getString(AbstractApplication
                    .getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
            // With no templates the dialogue is never shown, so the empty case needs no handling
            // inside it.
            return;
        }

        // apply the inherited method
        super.ShowDialog();
    }

    /**
     * fill the list with the contents of mTemplates vector
     */
    private void FillList() {
        // Removing items may fire item events, so ListSelection can run while the list is filled.
        mList.removeAllItems();

        for (int i = 0; i < mTemplates.size(); ++i) {
            mList.addItem(mTemplates.get(i));
        }

        mList.repaint();
    }

    /**
     * here is where you set up your templates. the mTemplates vector will need to be filled inside this method.
     */
    protected abstract void LoadList();

    /*
     * (non-Javadoc)
     * 
     * @see com.evdevel.ui.AbstractUIManager#GetButtonsPanel()
     */
    public JPanel GetButtonsPanel() {
        JPanel ret = super.GetButtonsPanel();

        // add the gridbagconstraints
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // the generate button
        mGenerateButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.generate"));
        mGenerateButton.addActionListener(new GenerateAction());

        // the preview button
        mPreviewButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.preview"));
        mPreviewButton.addActionListener(new PreviewAction());

        // add the buttons to the buttons' panel
        gbc.gridx = 0;
        // Rows from 8 on are kept for Preview and Generate, under rows the superclass fills.
        gbc.gridy = 8;
        gbc.insets = new Insets(0, 5, 3, 5);
        // Buttons go into mButtonsPanel while ret is returned, so both are expected to be the same
        // panel.
        mButtonsPanel.add(mPreviewButton, gbc);
        gbc.gridy++;
        mButtonsPanel.add(mGenerateButton, gbc);

        return ret;
    }

    /**
     * get the display name of a template
     * 
     * @param inObj
     *            the object in question
     * @return the string to display
     */
    protected String GetDisplayName(ReportUITemplate inObj) {
        return inObj.GetName();
    }

    /**
     * this method is called when the user presses the 'Generate' button it should do all there is to do in this case.
     */
    protected abstract void GenerateAction();

    /**
     * this method is called when the user presses the 'Preview' button it should do all there is to do in this case.
     */
    protected abstract void PreviewAction();

    /**
     * a renderer for the template list
     * 
     */
    public class ReportTemplateListRenderer extends DefaultListCellRenderer {
        /**
         * set the text for this component based on the given object
         * 
         * @param inObj
         *            the object to base the text on
         */
        protected void SetText(AbstractReportTemplate inObj) {
            if (inObj == null) {
                return;
            }

            setText(inObj.getTemplateName());
        }

        /**
         * set the text for this component based on the given object
         * 
         * @param inObj
         *            the object to base the text on
         */
        protected void SetText(ReportUITemplate inObj) {
            if (inObj == null) {
                return;
            }

            setText(GetDisplayName(inObj));
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            // let the super take care of it
            Component ret = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value instanceof AbstractReportTemplate) {
                AbstractReportTemplate template = (AbstractReportTemplate) value;
                SetText(template);
                // The tool tip is set only when there is text; a renderer reused for another cell
                // can keep an older tip.
                if (template.getBasePath() != null && template.getBasePath().length() > 0) {
                    // display the base path as a tool tip
                    setToolTipText(template.getBasePath());
                }
            } else {
                // Any value that is not an AbstractReportTemplate must be a ReportUITemplate or
                // null; null is skipped by SetText but then fails on GetDescription.
                ReportUITemplate template = (ReportUITemplate) value;
                SetText(template);
                if (template.GetDescription() != null && template.GetDescription().length() > 0) {
                    // display the template's description
                    setToolTipText(template.GetDescription());
                }
            }

            return ret;
        }
    }

    /**
     * compares templates by their names, ignoring case
     * 
     */
    public static class NameComparator implements Comparator {
        public int compare(Object objOne, Object objTwo) {
            if (objOne instanceof AbstractReportTemplate && objTwo instanceof AbstractReportTemplate) {
                AbstractReportTemplate templOne = (AbstractReportTemplate) objOne;
                AbstractReportTemplate templTwo = (AbstractReportTemplate) objTwo;

                return templOne.getTemplateName().compareToIgnoreCase(templTwo.getTemplateName());

            } else if (objOne instanceof ReportUITemplate && objTwo instanceof ReportUITemplate) {
                ReportUITemplate templOne = (ReportUITemplate) objOne;
                ReportUITemplate templTwo = (ReportUITemplate) objTwo;

                return templOne.GetName().compareToIgnoreCase(templTwo.GetName());
            }

            // Mixed or unknown types compare equal, so their order after sorting is left as found.
            return 0;
        }
    }

    /**
     * action class for the preview button
     */
    class PreviewAction extends AbstractAction {
        /**
         * send the request to the inherited class
         */
        public void actionPerformed(ActionEvent evt) {
            // Calls the outer abstract method of the same name, not this class.
            PreviewAction();
        }
    }

    /**
     * action class for the generate button
     */
    class GenerateAction extends AbstractAction {
        /**
         * send the request to the inherited class
         */
        public void actionPerformed(ActionEvent evt) {
            GenerateAction();
        }
    }
}
