/*
 * Shows a modal dialog where the user picks, adds, edits, renames and removes date templates used
 * to select several dates at once, and it remembers the chosen template per project. The code
 * handles two kinds of template: PredefinedDateTemplate holds an explicit list of dates and is
 * saved in the project's storage, while RelativeDateTemplate holds numeric codes for criterium,
 * count, type and operation and is saved in the application's global storage. The outer dialog
 * keeps a sorted copy of the templates in a combo box and shows an HTML description of the
 * selected one. Each button handler acts on the combo's selection, writes to the matching storage,
 * updates the local list and refills the combo. A nested modal EditTemplateDialog builds or
 * changes one template, and because both dialogs are modal, callers read their results right after
 * Show returns.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.templates.DateTemplate;
import com.evdevel.awebrank.templates.PredefinedDateTemplate;
import com.evdevel.awebrank.templates.RelativeDateTemplate;
import com.evdevel.awebrank.project.Project;
import com.evdevel.data.DateEntry;
import com.evdevel.util.EngineSortOrder;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;

/**
 * Modal dialog over the main frame. Callers construct it and call Show, which blocks until the
 * dialog is hidden; they may then ask GetTemplatesChanged whether any template was created,
 * edited, renamed or removed.
 */
public class MultipleSelectDateManager extends EscapeDialog {
    /**
     * Project storage keys written by CloseDialog and read by FillCombo(true). One records whether
     * the last selection was a predefined (project) template, and the other records its id.
     */
    private static final String kProjectMultipleTemplate = "MultipleSelectManager.ProjectMultipleTemplate";
    private static final String kTemplateID              = "MultipleSelectManager.TemplateID";
    private JComboBox mTemplateCombo;
    private JButton   mAddButton, mRemoveButton, mRenameButton, mEditButton;
    private JEditorPane mDescriptionPane;
    private ItemListener mDescriptionListener;
    /**
     * Private copy of the caller's template vector, so add and remove here don't touch the
     * caller's vector; the template objects themselves are shared and edited in place.
     */
    private Vector mTemplates;
    /**
     * Dates offered in the custom date list: first a DateEntry built from -1, then the caller's
     * dates in reverse natural order.
     */
    private Vector mAllDays;
    private Project mProject;
    private JButton mClose;
    /**
     * Set by every successful create, edit, rename or delete and never reset, so it reports
     * whether anything changed during the dialog's lifetime.
     */
    private boolean mTemplatesChanged = false;

    public MultipleSelectDateManager(Vector dates, Vector templates, Project proj) {
        super(UserInterface.getMainFrame(),
              Messages.getMessage("multi.sel.dates.man.title"), true);
        mAllDays = new Vector();
        // Sorts the caller's own vector in place, reversing DateEntry's natural order, before the
        // dates are copied.
        Collections.sort(dates, new DescendingDateComparator());
        mAllDays.add(new DateEntry(-1, true));
        mAllDays.addAll(dates);
        mTemplates = new Vector(templates);
        mProject = proj;
        // Closing the window from its title bar goes through the same CloseDialog as the Close
        // button, so the selection is saved either way.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                CloseDialog();
            }
        });
        // BuildManager must run after mProject and mTemplates are set, because it fills the combo
        // and looks up the saved selection in project storage.
        BuildManager();
    }

    /**
     * Creates the controls and wires each button to its handler. It lays out the combo on top, the
     * description pane in the center, the action buttons on the right and Close at the bottom,
     * then fills the combo while restoring the project's saved selection.
     */
    private void BuildManager() {
        mTemplateCombo = new JComboBox();
        mAddButton = new JButton(Messages.getMessage("button.add") + "...");
        mRemoveButton = new JButton(Messages.getMessage("button.remove") + "...");
        mEditButton = new JButton(Messages.getMessage("button.modify") + "...");
        mRenameButton = new JButton(Messages.getMessage("button.rename"));
        mClose = new JButton(Messages.getMessage("button.close"));
        mDescriptionPane = new JEditorPane("text/html", "");
        mDescriptionPane.setEditable(false);

        mClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                CloseDialog();
            }
        });

        mAddButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                DoNewTemplate();
            }
        });

        mRemoveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                DoDeleteTemplate();
            }
        });

        mEditButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                DoEditTemplate();
            }
        });

        mRenameButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                DoRenameTemplate();
            }
        });

        JPanel mainPanel = (JPanel)getContentPane();
        mainPanel.setLayout(new BorderLayout(3, 3));

        JPanel buttonsPanel = new JPanel(new FlowLayout());
        buttonsPanel.add(mClose);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // A single column of four equal rows keeps the action buttons the same size. Placing the
        // column at NORTH of a BorderLayout panel stops it from stretching to the dialog's height.
        JPanel rightAlignPanel = new JPanel(new GridLayout(4, 1, 0, 5));
        rightAlignPanel.add(mAddButton);
        rightAlignPanel.add(mEditButton);
        rightAlignPanel.add(mRenameButton);
        rightAlignPanel.add(mRemoveButton);
        JPanel panel =  new JPanel(new BorderLayout());
        panel.add(rightAlignPanel, BorderLayout.NORTH);
        mainPanel.add(panel, BorderLayout.EAST);

        panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.add(new JLabel(Messages.getMessage("multi.sel.dates.man.combo")));
        panel.add(Box.createHorizontalStrut(3));
        panel.add(mTemplateCombo);
        mainPanel.add(panel, BorderLayout.NORTH);

        mainPanel.add(new JScrollPane(mDescriptionPane), BorderLayout.CENTER);

        FillCombo(true);
    }

    /**
     * Asks for a name with an input dialog prefilled with name and returns it trimmed, or null if
     * the user cancels. An empty result warns and asks again with the original prefill. A name
     * exactly equal, case-sensitive, to any template in mTemplates (hidden ones included) warns
     * and asks again, prefilled with the typed text. Each retry is a recursive call, so this
     * repeats until the user enters a unique non-empty name or cancels.
     */
    private String GetValidTemplateName(Component parent, String name) {
        String str = JOptionPane.showInputDialog(parent, Messages.getMessage("new.template.name"), name);
        if (str == null)
            return null;
        str = str.trim();
        if (str.length() == 0) {
            JOptionPane.showMessageDialog(parent, Messages.getMessage("manager.emptyrename"),
                    Messages.getMessage("warning"), JOptionPane.WARNING_MESSAGE);
            return GetValidTemplateName(parent, name);
        }

        for (Iterator i = mTemplates.iterator(); i.hasNext(); ) {
            DateTemplate t = (DateTemplate)i.next();
            if (t.getName().equals(str)) {
                JOptionPane.showMessageDialog(parent, Messages.getMessage("duplicate.name"),
                        Messages.getMessage("warning"), JOptionPane.WARNING_MESSAGE);
                return GetValidTemplateName(parent, str);
            }
        }
        return str;
    }

    /**
     * Saves the selected template's kind and id to project storage so FillCombo(true) can reselect
     * it the next time the dialog opens. It then hides the dialog, which releases the modal Show
     * call.
     */
    private void CloseDialog() {
        DateTemplate t = (DateTemplate)mTemplateCombo.getSelectedItem();
        boolean isProjectTemplate = t instanceof PredefinedDateTemplate;
        mProject.GetStorage().putBoolean(kProjectMultipleTemplate, isProjectTemplate);
        mProject.GetStorage().putInt(kTemplateID, t.getId());
        setVisible(false);
    }

    /**
     * When select is true, the saved kind and id from project storage pick the template to
     * preselect. Otherwise nothing is preselected and FillCombo(DateTemplate) receives null.
     */
    private void FillCombo(boolean select) {
        DateTemplate t = null;
        if (select) {
            //comboul va fi completat pentru prima data - vrem sa selectam un item printre cele care
            //au fost deja salvate ale proiectului curent.
            boolean isProjectTemplate = mProject.GetStorage().getBoolean(kProjectMultipleTemplate, false);
            // -100 is the default returned when no id was ever saved, and it skips the search. Ids
            // are compared only against templates of the kind the saved flag names, so a project
            // template and a global template with the same id are told apart. Hidden templates are
            // skipped because they never appear in the combo. For example, flag true with id 5
            // matches only a visible PredefinedDateTemplate whose id is 5.
            int templateID = mProject.GetStorage().getInt(kTemplateID, -100);
            if (templateID != -100) {
                for (Iterator i = mTemplates.iterator(); i.hasNext(); ) {
                    DateTemplate temp = (DateTemplate)i.next();
                    if (temp.isHidden())
                        continue;
                    if (isProjectTemplate && temp instanceof PredefinedDateTemplate) {
                        if (templateID == temp.getId()) {
                            t = temp;
                            break;
                        }
                    }
                    else if (!isProjectTemplate && temp instanceof RelativeDateTemplate) {
                        if (templateID == temp.getId()) {
                            t = temp;
                            break;
                        }
                    }
                }
            }
        }
        FillCombo(t);
    }
    /**
     * Sorts mTemplates with EngineSortOrder, rebuilds the combo from its visible templates,
     * selects tobeselected when one is given and refreshes the description. With null, the combo
     * keeps whatever its model selects on its own; a default model selects the first item added.
     */
    private void FillCombo(DateTemplate tobeselected) {
        Collections.sort(mTemplates, new EngineSortOrder());
        // Removing and adding items fires item events, so once the description listener is
        // registered the description is also refreshed during the rebuild. The explicit
        // RefreshDescription call covers the first fill, before that listener exists.
        mTemplateCombo.removeAllItems();
        for (Iterator i = mTemplates.iterator(); i.hasNext(); ) {
            DateTemplate t = (DateTemplate)i.next();
            if (!t.isHidden())
                mTemplateCombo.addItem(t);
        }

        if (tobeselected != null)
            mTemplateCombo.setSelectedItem(tobeselected);
        RefreshDescription();
    }

    /**
     * Asks for confirmation with a message chosen by kind. It then deletes the template from
     * global storage if relative or from project storage if predefined, drops it from the local
     * list and refills the combo without a preselection.
     */
    private void DoDeleteTemplate() {
        DateTemplate dt = (DateTemplate)mTemplateCombo.getSelectedItem();
        if (dt == null)
            return;
        // Templates with id -2 are refused here with a warning, and rename and edit refuse them
        // the same way.
        if (dt.getId() == -2) {
            JOptionPane.showMessageDialog(MultipleSelectDateManager.this,
                                          Messages.getMessage("multi.sel.dates.man.del.def"),
                                          Messages.getMessage("warning"),
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (JOptionPane.showConfirmDialog(this, dt instanceof RelativeDateTemplate?
                    Messages.getMessage(AbstractApplication.GetResourceBundle(), "del.global.multidate", dt.getName())
                    : Messages.getMessage(AbstractApplication.GetResourceBundle(), "manager.delete", dt.getName()),
                Messages.getMessage("warning"),JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        if (dt instanceof RelativeDateTemplate)
            Application.GetStorage().deleteGlobalTemplate((RelativeDateTemplate)dt);
        else
            mProject.GetStorage().deleteProjectTemplate((PredefinedDateTemplate)dt);
        mTemplates.remove(dt);
        mTemplatesChanged = true;
        FillCombo(false);
    }

    /**
     * Asks for a new unique name, not prefilled, and sets it on the template object in place. It
     * saves the template back to the storage of its kind and refills the combo with it still
     * selected, so the combo shows its new sort position.
     */
    private void DoRenameTemplate() {
        DateTemplate dt = (DateTemplate)mTemplateCombo.getSelectedItem();
        if (dt == null)
            return;

        if (dt.getId() == -2) {
            JOptionPane.showMessageDialog(MultipleSelectDateManager.this,
                                          Messages.getMessage("multi.sel.dates.man.del.def"),
                                          Messages.getMessage("warning"),
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }

        String templatename = GetValidTemplateName(MultipleSelectDateManager.this, null);
        if (templatename == null)
            return;
        dt.setName(templatename);
        if (dt instanceof RelativeDateTemplate)
            Application.GetStorage().saveGlobalTemplate((RelativeDateTemplate)dt);
        else
            mProject.GetStorage().saveProjectTemplate((PredefinedDateTemplate)dt);
        mTemplatesChanged = true;
        FillCombo(dt);
    }

    /**
     * Runs the edit dialog on the selected template. The dialog changes and saves that same
     * object, so only the description needs refreshing; mTemplatesChanged is set inside the
     * dialog's DoOk when the user confirms.
     */
    private void DoEditTemplate() {
        DateTemplate dt = (DateTemplate)mTemplateCombo.getSelectedItem();
        if (dt == null)
            return;

        if (dt.getId() == -2) {
            JOptionPane.showMessageDialog(MultipleSelectDateManager.this,
                                          Messages.getMessage("multi.sel.dates.man.del.def"),
                                          Messages.getMessage("warning"),
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }
        EditTemplateDialog dialog = new EditTemplateDialog(dt);
        dialog.Show();
        RefreshDescription();
    }

    /**
     * Show blocks because the edit dialog is modal. Afterwards GetTemplate returns either the
     * template DoOk created and already added to mTemplates, or null if the user cancelled. The
     * combo is refilled either way and selects the new template when there is one.
     */
    private void DoNewTemplate() {
        EditTemplateDialog dialog = new EditTemplateDialog(null);
        dialog.Show();
        FillCombo(dialog.GetTemplate());
    }

    /**
     * Renders the selected template as HTML into the read-only pane. Predefined templates show
     * their availability and one bullet per stored date. Relative ones show their availability and
     * one sentence built from message keys: for example, operation 1, criterium 0, value 4 and
     * type 1 give the texts for average.for, last, 4 and weeks. With type 0 the operation is left
     * out, giving for example last 7 updates.
     */
    private void RefreshDescription() {
        DateTemplate temp = (DateTemplate)mTemplateCombo.getSelectedItem();
        StringBuffer text = new StringBuffer("<html><body>");
        if (temp == null)
            return;
        if (temp instanceof PredefinedDateTemplate) {
            PredefinedDateTemplate pdt = (PredefinedDateTemplate)temp;
            text.append("<span ");
            text.append("style=\"color: " + "#254EA0\"");
            text.append(">");
            text.append(Messages.getMessage("availability") + ":&nbsp;");
            text.append(Messages.getMessage("man.project.template"));
            text.append("</span><br>");
            text.append("<span ");
            text.append("style=\"color: " + "#254EA0\"");
            text.append(">");
            text.append(Messages.getMessage("chart.date"));
            text.append("</span><br>");
            text.append("<ul>");
            for (Iterator i = pdt.getDates().iterator(); i.hasNext(); ) {
                DateEntry de = (DateEntry)i.next();
                text.append("<li>");
                // Entries whose info.mDay is -1 are shown with the lastupdate message instead of a
                // date, the same rule the edit dialog's list renderer uses.
                if (de.info.mDay != -1)
                    text.append(de.info.toString());
                else
                    text.append(Messages.getMessage("lastupdate"));
                text.append("</li>");
            }
            text.append("</ul>");
            pdt.getDates();
        }
        else {
            RelativeDateTemplate rdt = (RelativeDateTemplate)temp;
            text.append("<span ");
            text.append("style=\"color: " + "#254EA0\"");
            text.append(">");
            text.append(Messages.getMessage("availability") + ":&nbsp;");
            text.append(Messages.getMessage("man.global.template"));
            text.append("</span><br>");
            // the operation is shown only for week and month based templates
            if (rdt.getType() != 0) {
                switch (rdt.getOperation()) {
                    case 0:
                        text.append(Messages.getMessage("best.for"));
                        break;
                    case 1:
                        text.append(Messages.getMessage("average.for"));
                        break;
                    case 2:
                        text.append(Messages.getMessage("lowest.for"));
                        break;
                    case 3:
                        text.append(Messages.getMessage("all.days.from"));
                        break;
                }
                text.append(" ");
            }
            switch (rdt.getCriterium()) {
                case 0:
                    text.append(Messages.getMessage("last"));
                    break;
                case 1:
                    text.append(Messages.getMessage("first"));
                    break;
            }
            text.append(" ");
            text.append(rdt.getValue());
            text.append(" ");
            switch (rdt.getType()) {
                case 0:
                    text.append(Messages.getMessage("updates"));
                    break;
                case 1:
                    text.append(Messages.getMessage("weeks"));
                    break;
                case 2:
                    text.append(Messages.getMessage("mdt.months"));
                    break;
            }
        }
        text.append("</body></html>");
        mDescriptionPane.setText(text.toString());
        mDescriptionPane.setCaretPosition(0);
        // Registered only once, so each combo change triggers a single refresh. The early return
        // on an empty combo also skips registration, so registration happens on the first call
        // that finds a selected item.
        if (mDescriptionListener == null) {
            mDescriptionListener = new ItemListener() {
                public void itemStateChanged(ItemEvent ie) {
                    RefreshDescription();
                }
            };
            mTemplateCombo.addItemListener(mDescriptionListener);
        }
    }

    /**
     * Blocks until CloseDialog hides the dialog, because the dialog was created modal.
     */
    public void Show() {
        setSize(500, 400);
        setLocationRelativeTo(UserInterface.getMainFrame());
        setVisible(true);
    }

    public boolean GetTemplatesChanged() {
        return mTemplatesChanged;
    }

    /**
     * Modal dialog that creates a template when given null, or edits the given one in place.
     * Choosing Last or First shows the count spinner, the type buttons and the operation buttons;
     * choosing Custom swaps them for a checkbox list of mAllDays. OK calls DoOk, which validates,
     * saves and hides the dialog. Cancel just hides it, leaving GetTemplate null for a new
     * template.
     */
    private class EditTemplateDialog extends JDialog {
        /**
         * Holds one DateSelection per entry in mAllDays, in the same order. It is filled by
         * SelectCustomDates and also serves as the list's data.
         */
        private Vector mListDataList;
        private DateTemplate  mTemplate;
        private JPanel        mMainPanel;
        private JPanel        mCriteriumPanel, mTypePanel, mOpsPanel, mCustomPanel;
        private ButtonGroup   mCriteriumGroup;
        private JRadioButton  mLastCriterium, mFirstCriterium, mCustomCriterium;
        private ButtonGroup   mTypeGroup;
        private JRadioButton  mUpdatesType, mWeeksType, mMonthsType;
        private ButtonGroup   mOperationGroup;
        private JRadioButton  mBestOperation, mAverageOperation, mLowestOperation, mAllDaysOperation;
        private JSpinner      mValue;
        private JList         mDatesList;
        private JButton       mOk, mCancel;

        /**
         * BuildDialog registers the radio listeners before SetDefaults selects buttons. Those
         * selections therefore already swap in the right center panel and show or hide the
         * operation panel; with the order reversed, the center would stay empty.
         */
        public EditTemplateDialog(DateTemplate tobeedited) {
            super(MultipleSelectDateManager.this, Messages.getMessage("multi.sel.dates.man.edit.title"), true);
            BuildDialog();
            mTemplate = tobeedited;
            SetDefaults();
        }

        private void BuildDialog() {
            mCriteriumGroup = new ButtonGroup();
            mLastCriterium = new JRadioButton(Messages.getMessage("last"));
            mFirstCriterium = new JRadioButton(Messages.getMessage("first"));
            mCustomCriterium = new JRadioButton(Messages.getMessage("pref.pagesetup.custom"));
            mCriteriumGroup.add(mLastCriterium);
            mCriteriumGroup.add(mFirstCriterium);
            mCriteriumGroup.add(mCustomCriterium);

            mTypeGroup = new ButtonGroup();
            mUpdatesType = new JRadioButton(Messages.getMessage("updates"));
            mWeeksType = new JRadioButton(Messages.getMessage("weeks"));
            mMonthsType = new JRadioButton(Messages.getMessage("mdt.months"));
            mTypeGroup.add(mUpdatesType);
            mTypeGroup.add(mWeeksType);
            mTypeGroup.add(mMonthsType);

            mOperationGroup = new ButtonGroup();
            mBestOperation = new JRadioButton(Messages.getMessage("cr.best"));
            mAverageOperation = new JRadioButton(Messages.getMessage("multi.sel.dates.avg"));
            mLowestOperation = new JRadioButton(Messages.getMessage("multi.sel.dates.lowest"));
            mAllDaysOperation = new JRadioButton(Messages.getMessage("multi.sel.dates.alldays"));
            mOperationGroup.add(mBestOperation);
            mOperationGroup.add(mAverageOperation);
            mOperationGroup.add(mLowestOperation);
            mOperationGroup.add(mAllDaysOperation);

            // The count starts at 1 and ranges from 1 to 1000 in steps of 1; SetDefaults then sets
            // new templates to 7.
            SpinnerNumberModel value = new SpinnerNumberModel(1, 1, 1000, 1);
            mValue = new JSpinner(value);

            mDatesList = new JList();
            mDatesList.addMouseListener(new DateClickListener());
            mDatesList.setCellRenderer(new ListRenderer());

            mOk = new JButton(UserInterface.okButtonText);
            mCancel = new JButton(UserInterface.cancelButtonText);
            mCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    setVisible(false);
                }
            });
            mOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    DoOk();
                }
            });

            JPanel mainPanel = (JPanel)getContentPane();
            mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            mainPanel.setLayout(new BorderLayout(3, 3));

            InitPanels();
            mainPanel.add(mMainPanel, BorderLayout.CENTER);
            JPanel panel = new JPanel(new FlowLayout());
            panel.add(mOk);
            panel.add(mCancel);
            mainPanel.add(panel, BorderLayout.SOUTH);
        }

        public DateTemplate GetTemplate() {
            return mTemplate;
        }

        /**
         * For a new template the name is asked first, and cancelling that prompt returns with the
         * dialog still open. Custom builds a PredefinedDateTemplate from the checked dates and
         * saves it to project storage; otherwise a RelativeDateTemplate is built from the radio
         * buttons and spinner and saved globally. Either way the result is added to the outer
         * list. Editing never asks for a name: relative templates get all four values rewritten,
         * and predefined ones get only their dates. An empty date list warns and keeps the dialog
         * open.
         */
        public void DoOk() {
            if (mTemplate == null) {
                String templatename = GetValidTemplateName(this, null);
                if (templatename == null)
                    return;
                if (mCustomCriterium.isSelected()) {
                    Vector v = GetSelectedUpdateDates();
                    if (v.size() == 0) {
                        JOptionPane.showMessageDialog(this,
                                                      Messages.getMessage("dates.list.empty"),
                                                      Messages.getMessage("warning"),
                                                      JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    // The new template is created with id -1 before it is saved.
                    PredefinedDateTemplate pdt = new PredefinedDateTemplate(templatename, v, -1);
                    mProject.GetStorage().saveProjectTemplate(pdt);
                    mTemplate = pdt;
                }
                else {
                    // Only Last maps to 0; anything else becomes 1, and type falls back to 2 the
                    // same way. The operation starts at 3 and is replaced by 0, 2 or 1 only when
                    // the matching button is selected; for example, Average selected gives op 1.
                    int criterium = this.mLastCriterium.isSelected()? 0 : 1;
                    int type = this.mUpdatesType.isSelected()?
                                                0 : this.mWeeksType.isSelected()? 1 : 2;
                    int op   = 3;
                    if (this.mBestOperation.isSelected())
                        op = 0;
                    else if (this.mLowestOperation.isSelected())
                        op = 2;
                    else if (this.mAverageOperation.isSelected())
                        op = 1;
                    int value = ((Number)this.mValue.getValue()).intValue();
                    RelativeDateTemplate rdt = new RelativeDateTemplate(criterium, value, type, op,
                                                                        templatename, -1);
                    Application.GetStorage().saveGlobalTemplate(rdt);
                    mTemplate = rdt;
                }
                // mTemplate is set before this add, so the outer DoNewTemplate can select it after
                // Show returns.
                mTemplates.add(mTemplate);
                mTemplatesChanged = true;
            }
            else {
                //various edit
                if (mTemplate instanceof RelativeDateTemplate) {
                    RelativeDateTemplate rdt = (RelativeDateTemplate)mTemplate;
                    // Custom is disabled for relative templates in SetDefaults, so only Last or
                    // First can be selected here.
                    rdt.setCriterium(this.mLastCriterium.isSelected()? 0 : 1);
                    rdt.setType(this.mUpdatesType.isSelected()?
                            0 : this.mWeeksType.isSelected()? 1 : 2);
                    int op = 3;
                    if (this.mBestOperation.isSelected())
                        op = 0;
                    else if (this.mLowestOperation.isSelected())
                        op = 2;
                    else if (this.mAverageOperation.isSelected())
                        op = 1;
                    rdt.setOperation(op);
                    rdt.setValue(((Number)this.mValue.getValue()).intValue());
                    Application.GetStorage().saveGlobalTemplate(rdt);
                }
                else {
                    PredefinedDateTemplate pdt = (PredefinedDateTemplate)mTemplate;
                    Vector v = GetSelectedUpdateDates();
                    if (v.size() == 0) {
                        JOptionPane.showMessageDialog(this, Messages.getMessage("dates.list.empty"),
                                                      Messages.getMessage("warning"), JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    pdt.setDates(v);
                    mProject.GetStorage().saveProjectTemplate(pdt);
                }
                mTemplatesChanged = true;
            }
            setVisible(false);
        }

        /**
         * Returns the DateEntry of each checked row, in the order of mAllDays. mListDataList is
         * filled by SelectCustomDates, which SetDefaults runs for new and predefined templates,
         * and those are the only cases that reach this method.
         */
        private Vector GetSelectedUpdateDates() {
            Vector v = new Vector();
            for (Iterator i = mListDataList.iterator(); i.hasNext(); ) {
                DateSelection ul = (DateSelection)i.next();
                if (ul.selected)
                    v.add(ul.date);
            }
            return v;
        }

        /**
         * Blocks until DoOk or Cancel hides the dialog, since the dialog is modal.
         */
        public void Show() {
            setSize(300, 200);
            setLocationRelativeTo(MultipleSelectDateManager.this);
            setVisible(true);
        }

        /**
         * Builds the four sub panels. Only the criterium column is added to mMainPanel here;
         * SelectCriterium supplies the center later, when a criterium button becomes selected.
         */
        private void InitPanels() {
            mMainPanel = new JPanel(new BorderLayout());
            mCriteriumPanel = new JPanel(new GridBagLayout());
            mOpsPanel = new JPanel(new GridBagLayout());
            mCustomPanel = new JPanel(new BorderLayout());
            mTypePanel = new JPanel(new BorderLayout());

            mMainPanel.add(mCriteriumPanel, BorderLayout.WEST);

            ItemListener l = new ItemListener() {
                public void itemStateChanged(ItemEvent ie) {
                    SelectCriterium((JRadioButton)ie.getSource());
                }
            };
            mLastCriterium.addItemListener(l);
            mFirstCriterium.addItemListener(l);
            mCustomCriterium.addItemListener(l);

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            mCriteriumPanel.add(mLastCriterium, gbc);
            gbc.gridy++;
            mCriteriumPanel.add(mFirstCriterium, gbc);
            gbc.gridy++;
            mCriteriumPanel.add(mCustomCriterium, gbc);
            gbc.gridy++;
            // The glue takes all extra height, keeping the radio buttons packed at the top.
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.VERTICAL;
            mCriteriumPanel.add(Box.createVerticalGlue(), gbc);

            JPanel typePanel = new JPanel(new GridBagLayout());
            gbc.weighty = 0.0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridx = 0;
            gbc.gridy = 0;
            l = new ItemListener() {
                public void itemStateChanged(ItemEvent ie) {
                    SelectType((JRadioButton)ie.getSource());
                }
            };
            mUpdatesType.addItemListener(l);
            mWeeksType.addItemListener(l);
            mMonthsType.addItemListener(l);
            typePanel.add(mUpdatesType, gbc);
            gbc.gridy++;
            typePanel.add(mWeeksType, gbc);
            gbc.gridy++;
            typePanel.add(mMonthsType, gbc);

            gbc.gridy++;
            gbc.weighty = 1.0;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.BOTH;
            typePanel.add(Box.createVerticalGlue(), gbc);

            JPanel temp = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            temp.add(mValue);
            mTypePanel.add(temp, BorderLayout.WEST);
            mTypePanel.add(typePanel, BorderLayout.CENTER);
            mTypePanel.add(mOpsPanel, BorderLayout.EAST);

            mCustomPanel.add(new JScrollPane(mDatesList), BorderLayout.CENTER);
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weighty = 0.0;
            gbc.fill = gbc.NONE;
            mOpsPanel.add(mBestOperation, gbc);
            gbc.gridy++;
            mOpsPanel.add(mAverageOperation, gbc);
            gbc.gridy++;
            mOpsPanel.add(mLowestOperation, gbc);
            gbc.gridy++;
            mOpsPanel.add(mAllDaysOperation, gbc);
            gbc.gridy++;
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.VERTICAL;
            mOpsPanel.add(Box.createVerticalGlue(), gbc);
        }

        /**
         * Swaps the center of mMainPanel between the custom date list and the panel holding the
         * spinner, type and operation buttons, then lays the panel out again so the change shows.
         */
        private void SelectCriterium(JRadioButton which) {
            if (which == mCustomCriterium) {
                mMainPanel.remove(mTypePanel);
                mMainPanel.add(mCustomPanel, BorderLayout.CENTER);
            }
            else {
                mMainPanel.remove(mCustomPanel);
                mMainPanel.add(mTypePanel, BorderLayout.CENTER);
            }
            mMainPanel.revalidate();
            mMainPanel.repaint();
            mMainPanel.updateUI();
        }

        /**
         * Operations apply only to week and month counts. This matches RefreshDescription, which
         * leaves the operation out for type 0 updates.
         */
        private void SelectType(JRadioButton which) {
            mOpsPanel.setVisible(which != mUpdatesType);
        }

        /**
         * New templates start as Last 7 updates with Best selected and the date list prepared with
         * nothing checked. Predefined templates lock the criterium on Custom and check their
         * stored dates. Relative templates disable Custom and copy each stored code onto its
         * button; a code outside the listed cases leaves that group unselected.
         */
        private void SetDefaults() {
            if (mTemplate == null) {
                mLastCriterium.setSelected(true);
                mUpdatesType.setSelected(true);
                mBestOperation.setSelected(true);
                mValue.setValue(7);
                SelectCustomDates();
            }
            else if (mTemplate instanceof PredefinedDateTemplate) {
                mCustomCriterium.setSelected(true);
                mFirstCriterium.setEnabled(false);
                mLastCriterium.setEnabled(false);
                SelectCustomDates();
            }
            else {
                //global
                mCustomCriterium.setEnabled(false);
                RelativeDateTemplate rdt = (RelativeDateTemplate)mTemplate;
                switch (rdt.getCriterium()) {
                    case 0:
                        mLastCriterium.setSelected(true);
                        break;
                    case 1:
                        mFirstCriterium.setSelected(true);
                        break;
                }
                switch (rdt.getType()) {
                    case 0:
                        mUpdatesType.setSelected(true);
                        break;
                    case 1:
                        mWeeksType.setSelected(true);
                        break;
                    case 2:
                        mMonthsType.setSelected(true);
                        break;
                }
                switch (rdt.getOperation()) {
                    case 0:
                        mBestOperation.setSelected(true);
                        break;
                    case 1:
                        mAverageOperation.setSelected(true);
                        break;
                    case 2:
                        mLowestOperation.setSelected(true);
                        break;
                    case 3:
                        mAllDaysOperation.setSelected(true);
                        break;
                }
                mValue.setValue(rdt.getValue());
            }
        }

        /**
         * Rebuilds the list data from mAllDays, marking a row checked when the template being
         * edited already holds that date. Membership is decided by the HashSet, and so by
         * DateEntry's equals and hashCode. With no template, nothing is checked.
         */
        private void SelectCustomDates() {
            PredefinedDateTemplate pdt = (PredefinedDateTemplate)mTemplate;
            mListDataList = new Vector();
            HashSet set = pdt!= null? new HashSet(pdt.getDates()) : new HashSet();
            for (Iterator i = mAllDays.iterator(); i.hasNext(); ) {
                DateEntry de = (DateEntry)i.next();
                mListDataList.add(new DateSelection(de, set.contains(de)));
            }
            mDatesList.setListData(mListDataList);
        }

        /**
         * Clicking a row flips its DateSelection flag rather than the list's own selection, which
         * the renderer ignores. The repaint redraws the checkbox state.
         */
        class DateClickListener extends MouseAdapter {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = mDatesList.locationToIndex(e.getPoint());
                // locationToIndex returns -1 for an empty list, while a click below the last row
                // still maps to the nearest row.
                if (index < 0)
                    return;
                DateSelection ul = (DateSelection)mDatesList.getModel().getElementAt(index);
                if (ul == null)
                    return;
                ul.selected = !ul.selected;
                mDatesList.repaint();
            }
        }

        class ItemPanel extends JPanel {
            private final JCheckBox mCheckBox;

            ItemPanel() {
                mCheckBox = new JCheckBox();
                setLayout(new BorderLayout());
                add("Center", mCheckBox);
                mCheckBox.setBackground(Color.WHITE);
            }

            public void setText(String text) {
                mCheckBox.setText(text);
            }

            public JCheckBox getCheckBox() {
                return mCheckBox;
            }

            public void setSelected(boolean selected) {
                mCheckBox.setSelected(selected);
            }

            public void setSelectionColor(Color c) {
                mCheckBox.setBackground(c);
            }

            public void setTextColor(Color c) {
                mCheckBox.setForeground(c);
            }
        }

        /**
         * One shared component is reconfigured for every row, as Swing renderers expect. The
         * background stays white and the text black whether or not the list marks the row
         * selected, so only the checkbox shows the state.
         */
        class ListRenderer extends ItemPanel implements ListCellRenderer {

            ListRenderer() {
            }

            public Component getListCellRendererComponent(JList list,
                                                          Object value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus) {
                if (value == null)
                    return null;
                DateSelection item = (DateSelection)value;
                if (item.date.info.mDay == -1)
                    setText(Messages.getMessage("lastupdate"));
                else
                    setText(item.date.info.toString());
                setSelected(item.selected);
                setTextColor(Color.BLACK);
                setSelectionColor(Color.WHITE);
                return this;
            }
        }
    }

    /**
     * Pairs a date with whether it is checked in the custom list. DateClickListener changes the
     * flag and GetSelectedUpdateDates reads it.
     */
    private static class DateSelection {
        private DateEntry date;
        private boolean selected;

        public DateSelection(DateEntry date, boolean selected) {
            this.date = date;
            this.selected = selected;
        }

        @Override
        public String toString() {
            return date.info.toString();
        }
    }

    /**
     * Reverses DateEntry's natural ordering by negating compareTo, so sorting with it puts the
     * greatest entries first.
     */
    private static class DescendingDateComparator implements Comparator {
        public int compareDescending(DateEntry obj1, DateEntry obj2) {
            return -obj1.compareTo(obj2);
        }

        public int compare(Object obj, Object obj1) {
            return compareDescending((DateEntry)obj, (DateEntry)obj1);
        }
    }
}
