/*
 * Builds and runs a dialog for managing UITemplate objects. The top row holds a template combo or
 * a name field, the centre holds tabs, the right side holds New/Delete/Rename/Copy buttons and an
 * optional extra panel, and the bottom holds OK/Cancel with optional Back/Next and Help. The
 * constructor only creates the dialog. buildDialog then calls the abstract hooks in a fixed order
 * to fill it: components, actions, tabs, extra panel, Back/Next, toolbar. It must run before
 * showDialog or showAtTab, because they read the tabs it creates. A tab change listener keeps
 * Back/Next enabled in step with the selected tab.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class implements a manager dialog for UITemplate objects.
 */
public abstract class AbstractUITemplateManager extends TemplateManagerBase
{
    /**
     * Used only by showHelp to bind a help id to helpButton.
     */
    private HelpDialog helpDialog;
    private JFrame ownerFrame;
    private EscapeDialog dialog;
    private JPanel contentPanel;
    private JPanel buttonPanel;
    private JButton okButton;
    private JButton cancelButton;
    private JButton newButton;
    private JButton deleteButton;
    private JButton renameButton;
    private JButton copyButton;
    /**
     * Created during field initialization, before the constructor body, so showHelp can bind help
     * to it before buildDialog runs; it is placed in the dialog only when createBackNextPanel
     * returns a panel.
     */
    private JButton helpButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.help"));
    /**
     * Occupies the same grid cell as templateCombo in the top row; setComboVisible decides which
     * of the two is shown.
     */
    protected JTextField nameField;
    private Action okAction;
    private Action cancelAction;
    private ConditionalAction comboAction;
    protected JComboBox templateCombo;
    /**
     * Read by hasTemplate with each element treated as a UITemplate; null or empty means no name
     * is taken.
     */
    protected ArrayList templates;
    protected JTabbedPane tabs;
    /**
     * Assigned by createBackNextPanel and switched on and off by the tab change listener in
     * createTabPanel.
     */
    protected JButton backButton;
    protected JButton nextButton;

    /**
    * Creates a new <code>AbstractUITemplateManager</code> instance.
    *
    * @param ownerFrame a <code>JFrame</code> value representing the parent of the
    * manager dialog
    * @param margins an <code>Insets</code> value indicating the margins to
    * use for the dialog
    */
    public AbstractUITemplateManager(JFrame ownerFrame, Insets margins, HelpDialog helpDialog)
    {
        this.helpDialog = helpDialog;
        this.ownerFrame = ownerFrame;
        // getTitle is called while this superclass constructor runs, before any subclass
        // constructor body, so an override cannot rely on fields the subclass sets there.
        dialog = new EscapeDialog(this.ownerFrame, getTitle(), true);
    }

    public void showHelp(String id) {
        try {
            // Any exception from binding is logged at INFO and swallowed, so a bad id leaves the
            // button without help instead of failing the caller.
            helpDialog.enableButtonHelp(id, helpButton);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Could not set help id = " + id, e);
        }
    }
    
    /**
     * Builds the dialog.
     */
    public void buildDialog()
    {
        //create components for the combo and the text field
        templateCombo = new JCombo();
        // Runs after templateCombo exists, so the subclass can fill or configure the combo before
        // the renderer and listener are attached.
        createComponents();
        templateCombo.setRenderer(new ComboRenderer());
        templateCombo.setEditable(false);
        templateCombo.setToolTipText(
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manager.selecttip"));

        nameField = new JTextField(10);

        //create actions
        okAction = createOkAction();
        // The OK and Cancel actions must exist before createActionPanel runs below, because it
        // attaches them to the buttons; created later, the buttons would get no action.
        cancelAction = createCancelAction();
        comboAction = createComboAction(templateCombo);
        nameField.setToolTipText(
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manager.newtip"));

        // Closing the window is routed through cancelAction instead of plain hiding, so cancel
        // logic runs either way; the action gets a null event and must not read it.
        dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    cancelAction.actionPerformed(null);
                }
            });

        templateCombo.addActionListener(comboAction);

        contentPanel = (JPanel) dialog.getContentPane();

        contentPanel.setLayout(new BorderLayout());
        //buttons for dialog
        this.newButton = new JButton(
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manager.button.new"));
        this.copyButton = new JButton(
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.copy"));
        this.renameButton = new JButton(
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.rename"));
        this.deleteButton = new JButton(
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manager.button.delete"));

        // The tab listener added here touches backButton and nextButton only when a tab change
        // fires, so it relies on createActionPanel having assigned them through
        // createBackNextPanel by then.
        contentPanel.add(createTabPanel(), BorderLayout.CENTER);

        JPanel extraPanel = createExtraPanel();
        if (extraPanel != null)
        {
            // The empty border adds a 4-pixel gap on the right side of the extra panel.
            extraPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,4));
        }
        
        JPanel actionPanel = createActionPanel();
        // Must come after the four buttons above are created, since the column adds those
        // instances.
        createButtonColumn();
        newButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    createTemplate();
                }
            });
        copyButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    duplicateTemplate();
                }
            });
        renameButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    renameTemplate();
                }
            });
        deleteButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    deleteTemplate();
                }
            });
          
        // The button column sits at the top of the east side. The extra panel, if any, goes below
        // it, wrapped at NORTH of its own panel so it keeps its preferred height.
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttonPanel, BorderLayout.NORTH);
        if (extraPanel != null)
        {
            JPanel extra = new JPanel(new BorderLayout());
            extra.add(extraPanel, BorderLayout.NORTH);
            east.add(extra, BorderLayout.CENTER);
        }
        
        contentPanel.add(east, BorderLayout.EAST);
        contentPanel.add(actionPanel, BorderLayout.SOUTH);

        //combo top panel
        JPanel top = new JPanel(new GridBagLayout());
        GridBagConstraints topCons = new GridBagConstraints();
        // Row 0 places the label in column 0, then the combo and the name field in column 1 with a
        // 6-pixel left inset; the toolbar, if any, goes in column 2.
        topCons.gridx = 0;
        topCons.gridy = 0;
        top.add(new JLabel(
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manager.templates") + ":"), topCons);
        topCons.gridx = 1;
        topCons.insets = new Insets(0, 6, 0, 0);
        top.add(templateCombo, topCons);

        // Reuses the combo's constraints, so both share one cell and only the visible one shows.
        top.add(nameField, topCons);
        JPanel toolbar = createToolbar();

        if (toolbar != null)
        {
            topCons.gridx = 2;
            topCons.gridy = 0;
            top.add(toolbar, topCons);
        }

        // The left inset is 8 pixels on Windows and 30 on other systems.
        if(OsDetector.isWindows())
            top.setBorder(BorderFactory.createEmptyBorder(8,8,0,4));
        else
            top.setBorder(BorderFactory.createEmptyBorder(8,30,0,4));
        
       
        
        JPanel topWrapper = new JPanel(new BorderLayout());
        // Placing the row at WEST keeps it at its preferred width on the left instead of
        // stretching across the dialog.
        topWrapper.add(top, BorderLayout.WEST);

        contentPanel.add(topWrapper, BorderLayout.NORTH);

        // pack fixes the preferred width and height.
        dialog.pack();
    }

    /**
     * When createBackNextPanel returns null, only the OK/Cancel pair is returned and helpButton is
     * left out. Otherwise Back/Next and OK/Cancel sit together on the right and helpButton on the
     * left. On Mac the border has no top padding in both cases.
     */
    private JPanel createActionPanel()
    {
        JPanel buttons = new JPanel(new GridLayout(1, 2, 4, 4));
        cancelButton = new JButton(
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.cancel"));
        // Relies on buildDialog having set cancelAction and okAction before calling this.
        cancelButton.addActionListener(cancelAction);

        okButton = new JButton(
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.ok"));
        okButton.addActionListener(okAction);

        buttons.add(okButton);
        buttons.add(cancelButton);
        JPanel backNext = createBackNextPanel();
        if (backNext == null)
        {
            if (!OsDetector.isMac())
            {
                buttons.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            } else
            {
                buttons.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
            }
            return buttons;
        }
        // Two equal cells: the Back/Next pair first, then the OK/Cancel pair.
        JPanel backNextOkCancel = new JPanel(new GridLayout(1, 2, 4, 4));
        backNextOkCancel.add(backNext);
        backNextOkCancel.add(buttons);
        JPanel actionPanel = new JPanel(new BorderLayout());
        actionPanel.add(backNextOkCancel, BorderLayout.EAST);
        actionPanel.add(helpButton, BorderLayout.WEST);
        if (!OsDetector.isMac())
        {
            actionPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        } else
        {
            actionPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
        }

        return actionPanel;
    }

    /**
     * Six equal-height rows: an empty label, New, Delete, Rename, Copy, and another empty label.
     */
    private void createButtonColumn()
    {
        buttonPanel = new JPanel(new GridLayout(6, 1, 4, 4));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        buttonPanel.add(new JLabel());
       
        buttonPanel.add(newButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(renameButton);
        buttonPanel.add(copyButton);
        buttonPanel.add(new JLabel());

    }

    /**
     * Affects only the four template buttons; OK, Cancel, Back and Next keep their state.
     */
    protected void setButtonsEnabled(boolean enabled)
    {
        newButton.setEnabled(enabled);
        copyButton.setEnabled(enabled);
        renameButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
    }

    protected void hideDialog()
    {
        dialog.setVisible(false);
    }

    /**
     * Shows the dialog with the first tab selected.
     */
    public void showDialog()
    {
        // Requires buildDialog first, since showAtTab reads tabs.
        showAtTab(0);
    }

    /**
     * Shows the dialog with the tab given by the index selected. If the tab index
     * is higher than the number of tabs the first tab is selected.
     *
     * @param tabIndex an <code>int</code> value representing the index of the tab to select
     */
    public void showAtTab(int tabIndex)
    {

        //try to open the tab
        if (tabIndex<tabs.getTabCount())
        {
            // An index below the tab count is used as given; with 3 tabs, 2 selects the last tab
            // and 5 falls back to tab 0.
            tabs.setSelectedIndex(tabIndex);
        }
        else
        {
            tabs.setSelectedIndex(0);
        }

        // Repositioned against the owner frame each time before it is shown.
        dialog.setLocationRelativeTo(ownerFrame);
        dialog.setVisible(true);
    }

    /**
     * Returns the nested EscapeDialog object.
     *
     * @return an EscapeDialog value
     */
    public EscapeDialog getDialog()
    {
        return dialog;
    }

    /**
     * true shows the combo for choosing an existing template; false shows the name field in the
     * same cell instead.
     */
    protected void setComboVisible(boolean flag)
    {
        templateCombo.setVisible(flag);
        nameField.setVisible(!flag);
    }

    protected boolean hasTemplate(String templateName)
    {
        if ((templates == null) || (templates.size()==0))
        {
            return false;
        }

        for (UITemplate template : (ArrayList<UITemplate>) templates)
        {
            // The comparison ignores case, so "Report" matches a stored "REPORT"; the first match
            // returns true.
            if (templateName.compareToIgnoreCase(template.GetName())==0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the extra panel to be included in the dialog.
     *
     * @return an panel the extra panel for the dialog
     */
    protected abstract JPanel createExtraPanel();

    protected abstract void loadTemplates();

    protected abstract Action createOkAction();

    protected abstract Action createCancelAction();

    protected abstract ConditionalAction createComboAction(JComboBox combo);

    public abstract JPanel createToolbar();

    /**
     * The default creates Back and Next buttons that move the selection by one tab; Back starts
     * disabled to match tab 0. Returning null drops both buttons and the help button from the
     * action panel.
     */
    protected JPanel createBackNextPanel()
    {
        backButton = new JButton(
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.back"));
        backButton.setEnabled(false);
        backButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent evt)
                    {
                        // The change listener disables Back on tab 0, so this step cannot go below
                        // zero through the button.
                        tabs.setSelectedIndex(tabs.getSelectedIndex() - 1);
                    }
                }
                );
        nextButton = new JButton(
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.next"));
        nextButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    tabs.setSelectedIndex(tabs.getSelectedIndex() + 1);
                }
            });
        JPanel backNext = new JPanel(new GridLayout(1, 2, 4, 4));
        backNext.add(backButton);
        backNext.add(nextButton);
        return backNext;
    }

    protected abstract void createComponents();

    protected abstract String getTitle();

    protected abstract JTabbedPane createTabs();

    /**
     * Creates the panel for the tabbed pane.
     *
     * @return a panel for the tabbed pane
     */
    protected JPanel createTabPanel()
    {
        // Installs the tabs from createTabs plus a listener that enables Back/Next by position:
        // tab 0 turns Back off and Next on, the last tab does the reverse, and any middle tab
        // turns both on.
        JPanel tabPanel = new JPanel(new BorderLayout());
        tabs = createTabs();
        tabs.addChangeListener(new ChangeListener(){
           public void stateChanged(ChangeEvent e) {
                // With 4 tabs lastIndex is 3: index 0 gives Back off and Next on, 3 gives Back on
                // and Next off, and 1 or 2 give both on.
                int currentIndex = tabs.getSelectedIndex();
                int lastIndex = tabs.getTabCount()-1;
                if(currentIndex == 0) {
                    backButton.setEnabled(false);
                    nextButton.setEnabled(true);
                } else if(currentIndex == lastIndex){
                    backButton.setEnabled(true);
                    nextButton.setEnabled(false);
                } else {
                    backButton.setEnabled(true);
                    nextButton.setEnabled(true);
                }
           }
        });
        tabs.setBorder(BorderFactory.createEmptyBorder(4,4, 0,0));
        tabPanel.add(tabs, BorderLayout.CENTER);
        return tabPanel;
    }

    /**
     * Shows each UITemplate entry by its name and always puts the full name in the tooltip.
     */
    static class ComboRenderer extends DefaultListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {

            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            UITemplate template = (UITemplate) value;

            if (template!=null)
            {

                String templateName = template.GetName();
                label.setToolTipText(templateName);

                // Long names are cut to 37 characters plus "...", 40 in all; a 55-character name
                // shows its first 37 characters followed by the dots.
                if (templateName.length()>40)
                {
                    templateName = templateName.substring(0, 37);
                    templateName = templateName + "...";
                }

                label.setText(templateName);

            }
            else
            {
                // The renderer label is reused for every row, so a null value clears both text and
                // tooltip to avoid showing a previous entry.
                label.setText(null);
                label.setToolTipText(null);
            }
            return label;
        }
    }
}
