/*
 * Template manager dialog built on AbstractUIManager, with subclasses supplying how templates are
 * loaded, selected, previewed and generated. The Project2 constructor has LoadList fill
 * mTemplates, copies those into the combo, attaches a renderer that shows names and descriptions,
 * and then wires combo changes to ListSelection. GetButtonsPanel adds Preview and Generate below
 * the parent's buttons, and ShowDialog opens the dialog only when the project is not empty and at
 * least one template exists.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.recipient.RecipientSource;
import com.evdevel.project.Project2;
import com.evdevel.util.Messages;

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

public abstract class AbstractReportTemplateUIManager extends AbstractUIManager {
    protected Vector mTemplates;
    protected Project2 mProject;

    /*
    * Right panel
    */
    protected JButton mGenerateButton;
    protected JButton mPreviewButton;


    public AbstractReportTemplateUIManager(Frame mainFrame, String title, boolean modal,
                                           String listString) {
        super(mainFrame, title, modal, listString);
    }

    /**
     * The superclass constructor has already built the layout, including the Generate and Preview
     * buttons, before this body runs.
     */
    public AbstractReportTemplateUIManager(Project2 pData) {
        super(AbstractUserInterface.getMainFrame(),
                Messages.get(AbstractApplication.GetResourceBundle(), "template.manager"), true,
                Messages.get(AbstractApplication.GetResourceBundle(), "rep.template") + ":");

        mProject = pData;
        // LoadList must run before FillList, which copies mTemplates into the combo.
        LoadList();

        mList.setRenderer(new ReportTemplateListRenderer());
        FillList();

        // Attached after FillList so that filling the combo, which selects its first item, does
        // not call ListSelection during construction.
        mList.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                ListSelection();
            }
        });
        SelectInList();
        EnableButtons();
    }

    protected abstract void ListSelection();


    protected abstract void SelectInList();

    /**
     * Extends the parent's rule to the Generate button: it is usable only while the combo has a
     * selected template.
     */
    protected void EnableButtons() {
        super.EnableButtons();
        boolean enab = (mList.getSelectedItem() != null);
        mGenerateButton.setEnabled(enab);
    }


    /**
     * Returns without showing anything for an empty project, and shows a warning instead of the
     * dialog when no templates were loaded.
     */
    public void ShowDialog() {

        if (mProject.isEmpty()) {
            return;
        }

        if (mTemplates.size() == 0) {
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                    Messages.get(AbstractApplication.GetResourceBundle(), "no.report.templates"),
                    Messages.get(AbstractApplication.GetResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        super.ShowDialog();
    }


    private void FillList() {
        mList.removeAllItems();
        for (int i = 0; i < mTemplates.size(); i++) {
            Object val = mTemplates.get(i);
            mList.addItem(val);
        }

        mList.repaint();
    }

    protected abstract void LoadList();


    /**
     * Called from the superclass constructor, so mProject and mTemplates are not yet set here. The
     * new buttons go into the inner grid mButtonsPanel at rows 8 and 9, below the parent's rows 0
     * to 6, while the container returned by the parent is what gets placed in the layout.
     */
    public JPanel GetButtonsPanel() {

        JPanel buttPanel = super.GetButtonsPanel();

        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        mGenerateButton = new JButton(Messages.get(AbstractApplication.GetResourceBundle(), "button.generate"));
        mGenerateButton.addActionListener(new GenerateAction());
        mPreviewButton = new JButton(Messages.get(AbstractApplication.GetResourceBundle(), "button.preview"));
        mPreviewButton.addActionListener(new PreviewAction());

        c.gridx = 0;
        c.gridy = 8;
        c.insets = new Insets(0, 5, 3, 5);
        mButtonsPanel.add(mPreviewButton, c);
        c.gridy++;
        mButtonsPanel.add(mGenerateButton, c);

        return buttPanel;
    }

    /**
     * Text the renderer shows for a template; subclasses can override it to change the label.
     */
    protected String GetDisplayName(ReportUITemplate templ) {
        return templ.GetName();
    }

    protected abstract void GenerateAction();

    protected abstract void PreviewAction();

    /**
     * Button listener that forwards the click to the abstract method of the same name.
     */
    class GenerateAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            GenerateAction();
        }
    }

    class PreviewAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            PreviewAction();
        }
    }

    /**
     * Orders recipient sources by display name and templates by name, ignoring case, so "alpha"
     * comes before "Beta"; a mixed pair or any other type compares as equal.
     */
    public static class TemplateNameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            if ((o1 instanceof RecipientSource) && (o2 instanceof RecipientSource)) {
                RecipientSource re1 = (RecipientSource) o1;
                RecipientSource re2 = (RecipientSource) o2;

                return re1.getDisplayName().compareToIgnoreCase(re2.getDisplayName());

            } else if ((o1 instanceof ReportUITemplate) && (o2 instanceof ReportUITemplate)) {
                ReportUITemplate re1 = (ReportUITemplate) o1;
                ReportUITemplate re2 = (ReportUITemplate) o2;

                return re1.GetName().compareToIgnoreCase(re2.GetName());
            }

            return 0;
        }
    }


    public class ReportTemplateListRenderer extends DefaultListCellRenderer {
        protected void SetText(RecipientSource r) {
            if (r == null) {
                return;
            }
            setText(r.getDisplayName());
        }

        protected void SetText(ReportUITemplate rt) {
            if (rt == null) {
                return;
            }
            setText(GetDisplayName(rt));
        }

        public Component getListCellRendererComponent(
                JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {

            // The default renderer sets colours and toString text first; the text is then replaced
            // by the display name.
            Component c = super.getListCellRendererComponent(
                    list, value, index,
                    isSelected, cellHasFocus);

            if (value instanceof RecipientSource) {
                RecipientSource r = (RecipientSource) value;
                SetText(r);
                if ((r.getDescription() != null) && (r.getDescription().length() > 0)) {
                    setToolTipText(r.getDescription());
                }
            } else {

                // Any value that is not a RecipientSource is treated as a template; for null the
                // default text stays and no tooltip is set.
                ReportUITemplate rt = (ReportUITemplate) value;
                SetText(rt);
                if ((rt != null) && (rt.GetDescription() != null) && (rt.GetDescription().length() > 0)) {
                    setToolTipText(rt.GetDescription());
                }
            }
            return c;
        }

    }
}
