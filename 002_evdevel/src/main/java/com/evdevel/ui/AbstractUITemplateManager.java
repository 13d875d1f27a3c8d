/*
 * Builds a dialog for choosing and managing named templates: a selector row at the top, a tabbed
 * editing area in the centre, New/Delete/Rename/Copy buttons with an optional subclass panel on
 * the right, and OK/Cancel with optional Back/Next and help along the bottom. Subclasses supply
 * the title, tabs, side panel, template list and the OK, Cancel and selection actions through
 * abstract factory methods, which buildLayout calls in a fixed order. The dialog is created in the
 * constructor but stays empty until buildLayout runs, so buildLayout must come before show,
 * showTab and setTemplateButtonsEnabled. Button clicks are forwarded to createNewTemplate,
 * copyTemplate, renameTemplate and deleteTemplate, and closing the window is routed through the
 * cancel action.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Messages;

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
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public abstract class AbstractUITemplateManager extends BaseTemplateDialog {
    /**
     * Used only by showHelp, which attaches a help id to helpButton.
     */
    private HelpDialog helpDialog;
    private JFrame frame;
    /**
     * Created in the constructor with the owner frame and getTitle(); its content pane becomes
     * contentPanel in buildLayout.
     */
    private EscapeDialog dialog;
    private JPanel contentPanel;
    private JPanel sidePanel;
    private JButton okButton;
    private JButton cancelButton;

    private JButton newButton;
    private JButton deleteButton;
    private JButton renameButton;
    private JButton copyButton;
    /**
     * Created at construction, unlike the other buttons, so showHelp can target it before
     * buildLayout; it is only placed on screen when createNavigationPanel returns a panel.
     */
    private JButton helpButton = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "button.help"));

    /**
     * Shares the selector's grid cell, and setComboVisible shows exactly one of the two.
     */
    protected JTextField nameField;
    private Action okAction;
    private Action cancelAction;

    /**
     * Receives templateComboBox action events once buildLayout registers it.
     */
    private ConditionalAction comboAction;
    protected JComboBox templateComboBox;
    /**
     * Expected to hold UITemplate elements, since templateExists casts each entry.
     */
    protected ArrayList templates;
    protected JTabbedPane tabbedPane;
    protected JButton backButton;
    protected JButton nextButton;

    /**
     * getTitle() is called here, before any subclass constructor body runs, so a subclass's title
     * must not depend on state its own constructor sets.
     */
    public AbstractUITemplateManager(JFrame frame, Insets insets, HelpDialog helpDialog) {
        this.helpDialog = helpDialog;
        this.frame = frame;
        dialog = new EscapeDialog(this.frame, getTitle(), true);
    }

    public void showHelp(String helpId) {
        try {
            // Failures are logged at INFO and swallowed, so a bad help id leaves the button
            // without help instead of aborting.
            helpDialog.enableButtonHelp(helpId, helpButton);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Could not set help id = " + helpId, e);
        }
    }

    public void buildLayout() {

        templateComboBox = new JComboBox();
        // The combo is filled before comboAction is attached, so filling it here fires no
        // selection action.
        initTemplateCombo();
        templateComboBox.setRenderer(new ComboRenderer());
        templateComboBox.setEditable(false);
        templateComboBox.setToolTipText(Messages.getString(AbstractApplication.GetResourceBundle(), "manager.selecttip"));
        nameField = new JTextField(10);

        // Both actions must exist before createOkCancelPanel attaches them to the OK and Cancel
        // buttons and before the close listener can run.
        okAction = createOkAction();
        cancelAction = createCancelAction();
        comboAction = createComboAction(templateComboBox);

        nameField.setToolTipText(Messages.getString(AbstractApplication.GetResourceBundle(), "manager.newtip"));
        // With the default close disabled, the window listener below decides what closing does
        // instead of the dialog hiding itself.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing is treated as Cancel; the action receives a null event, so the action
                // from createCancelAction must not read it.
                cancelAction.actionPerformed(null);
            }
        });
        templateComboBox.addActionListener(comboAction);

        contentPanel = (JPanel) dialog.getContentPane();
        contentPanel.setLayout(new BorderLayout());

        // These four buttons must exist before createActionButtons puts them into sidePanel.
        newButton = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "manager.button.new"));
        copyButton = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "button.copy"));
        renameButton = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "button.rename"));
        deleteButton = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "manager.button.delete"));

        // createTabPanel also builds tabbedPane through createTabbedPane; its change listener uses
        // backButton and nextButton, which createOkCancelPanel creates further down.
        contentPanel.add(createTabPanel(), BorderLayout.CENTER);
        // A null result means nothing extra is placed under the action buttons.
        JPanel extraPanel = createSidePanel();
        if (extraPanel != null) {
            extraPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
        }
        JPanel okPanel = createOkCancelPanel();
        createActionButtons();

        newButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                createNewTemplate();
            }
        });
        copyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                copyTemplate();
            }
        });
        renameButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                renameTemplate();
            }
        });
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                deleteTemplate();
            }
        });

        // sidePanel sits at the top of the east column and the subclass panel, if any, directly
        // under it; the NORTH slots keep both at their preferred height.
        JPanel eastPanel = new JPanel(new BorderLayout());
        eastPanel.add(sidePanel, BorderLayout.NORTH);
        if (extraPanel != null) {
            JPanel extraPanelPanel = new JPanel(new BorderLayout());
            extraPanelPanel.add(extraPanel, BorderLayout.NORTH);
            eastPanel.add(extraPanelPanel, BorderLayout.CENTER);
        }
        contentPanel.add(eastPanel, BorderLayout.EAST);
        contentPanel.add(okPanel, BorderLayout.SOUTH);

        JPanel panelTemplates = new JPanel(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.gridy = 0;
        panelTemplates.add(new JLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "manager.templates") + ":"), g);

        // Column 1 holds both templateComboBox and nameField, which overlap; setComboVisible keeps
        // only one of them visible.
        g.gridx = 1;
        g.insets = new Insets(0, 6, 0, 0);
        panelTemplates.add(templateComboBox, g);

        panelTemplates.add(nameField, g);
        JPanel extraPanel2 = createTemplateExtraPanel();
    // The subclass panel goes to column 2 of the same row and keeps the 6-pixel left inset set
    // above.
    if (extraPanel2 != null)
    {
      g.gridx = 2;
      g.gridy = 0;
      panelTemplates.add(extraPanel2, g);
    }

        // Small screens get a 30-pixel left inset instead of 8.
        if (DisplayUtil.isLargeScreen()) {
            panelTemplates.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 4));
        } else {
            panelTemplates.setBorder(BorderFactory.createEmptyBorder(8, 30, 0, 4));
        }

        JPanel templateNorthPanel = new JPanel(new BorderLayout());
        templateNorthPanel.add(panelTemplates, BorderLayout.WEST);
        contentPanel.add(templateNorthPanel, BorderLayout.NORTH);

        // pack() computes the preferred size, which the dialog keeps.
        dialog.pack();

    }

    /**
     * OK and Cancel get equal widths in a one-row grid; when createNavigationPanel returns a
     * panel, Back/Next take the left half of a two-cell grid pinned east and helpButton is pinned
     * west. Compact mode drops the 4-pixel top padding. okAction and cancelAction must already be
     * set when this runs.
     */
    private JPanel createOkCancelPanel() {
        JPanel okPanel = new JPanel(new GridLayout(1, 2, 4, 4));

        cancelButton = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "button.cancel"));
        cancelButton.addActionListener(cancelAction);

        okButton = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "button.ok"));
        okButton.addActionListener(okAction);

        okPanel.add(okButton);
        okPanel.add(cancelButton);

        JPanel navigationPanel = createNavigationPanel();

        if (navigationPanel == null) {
            if (DisplayUtil.isCompactMode() == false) {
                okPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            } else {
                okPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
            }
            return okPanel;
        } else {
            JPanel root = new JPanel(new GridLayout(1, 2, 4, 4));
            root.add(navigationPanel);
            root.add(okPanel);
            JPanel absolutePanel = new JPanel(new BorderLayout());
            absolutePanel.add(root, BorderLayout.EAST);
            absolutePanel.add(helpButton, BorderLayout.WEST);
            if (DisplayUtil.isCompactMode() == false) {
                absolutePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            } else {
                absolutePanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
            }
            return absolutePanel;
        }
    }

    /**
     * Six equal rows: empty labels in the first and last rows pad the four buttons, and GridLayout
     * gives every button the same size.
     */
    private void createActionButtons() {
        sidePanel = new JPanel(new GridLayout(6, 1, 4, 4));
        sidePanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        sidePanel.add(new JLabel());
        sidePanel.add(newButton);
        sidePanel.add(deleteButton);
        sidePanel.add(renameButton);
        sidePanel.add(copyButton);
        sidePanel.add(new JLabel());
    }

    /**
     * Toggles the four management buttons together; they are null until buildLayout has run.
     */
    protected void setTemplateButtonsEnabled(boolean enabled) {
        newButton.setEnabled(enabled);
        copyButton.setEnabled(enabled);
        renameButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
    }

    protected void hideDialog() {
        dialog.setVisible(false);
    }

    public void show() {
        showTab(0);
    }

    /**
     * An index at or past the tab count falls back to the first tab, e.g. index 5 with 3 tabs
     * selects tab 0. The dialog is re-centred on the frame each time it is shown.
     */
    public void showTab(int index) {
        if (index < tabbedPane.getTabCount()) {
            tabbedPane.setSelectedIndex(index);
        } else {
            tabbedPane.setSelectedIndex(0);
        }
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    public EscapeDialog getDialog() {
        return dialog;
    }

    /**
     * Shows either the template selector or the name field for a new template.
     */
    protected void setComboVisible(boolean visible) {
        templateComboBox.setVisible(visible);
        nameField.setVisible(!visible);
    }

    /**
     * @return true if a template with the given name exists, ignoring case
     */
    protected boolean templateExists(String name) {
        // A null or empty list means no name matches. Names compare ignoring case, so "Report"
        // matches an existing "report"; name itself must not be null, because compareToIgnoreCase
        // is called on it.
        if (templates != null && templates.size() != 0) {
            for (int i = 0; i < templates.size(); i++) {
                UITemplate template = (UITemplate) templates.get(i);
                if (name.compareToIgnoreCase(template.GetName()) == 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    protected abstract JPanel createSidePanel();

    protected abstract void refreshTemplates();

    protected abstract Action createOkAction();

    protected abstract Action createCancelAction();

    protected abstract ConditionalAction createComboAction(JComboBox comboBox);

    /**
     * @return extra panel shown next to the template selector, or null
     */
    public abstract JPanel createTemplateExtraPanel();

    /**
     * Back starts disabled because the first tab is selected when the dialog opens; each button
     * moves one tab, and the change listener in createTabPanel disables Back on the first tab and
     * Next on the last. An override returning null removes the navigation row and the help button
     * from the bottom bar.
     */
    protected JPanel createNavigationPanel() {
        this.backButton = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "button.back"));
        this.backButton.setEnabled(false);
        this.backButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tabbedPane.setSelectedIndex(tabbedPane.getSelectedIndex() - 1);
            }
        });
        this.nextButton = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "button.next"));
        this.nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tabbedPane.setSelectedIndex(tabbedPane.getSelectedIndex() + 1);
            }
        });
        JPanel navigationPanel = new JPanel(new GridLayout(1, 2, 4, 4));
        navigationPanel.add(this.backButton);
        navigationPanel.add(this.nextButton);
        return navigationPanel;
    }

    protected abstract void initTemplateCombo();

    protected abstract String getTitle();

    protected abstract JTabbedPane createTabbedPane();

    protected JPanel createTabPanel() {
        JPanel panelTabMaster = new JPanel(new BorderLayout());
        tabbedPane = createTabbedPane();
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int selectedIndex = tabbedPane.getSelectedIndex();
                // Index of the last tab; e.g. with 4 tabs this is 3, so selecting tab 3 disables
                // Next.
                int tabs = tabbedPane.getTabCount() - 1;
                if (selectedIndex == 0) {
                    backButton.setEnabled(false);
                    nextButton.setEnabled(true);
                } else if (selectedIndex == tabs) {
                    backButton.setEnabled(true);
                    nextButton.setEnabled(false);
                } else {
                    backButton.setEnabled(true);
                    nextButton.setEnabled(true);
                }
            }
        });
        tabbedPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 0));
        panelTabMaster.add(tabbedPane, BorderLayout.CENTER);
        return panelTabMaster;
    }

    /**
     * Shows each UITemplate by name, with the full name as its tooltip.
     */
    static class ComboRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            UITemplate item = (UITemplate) value;
            if (item != null) {
                String text = item.GetName();
                component.setToolTipText(text);
                // Names longer than 40 characters are cut to 37 plus "...", giving exactly 40; a
                // 50-character name shows its first 37 characters followed by the dots.
                if (text.length() > 40) {
                    text = text.substring(0, 37);
                    text += "...";
                }
                component.setText(text);
            } else {
                // A null value, such as an empty selection, shows blank text and no tooltip.
                component.setText(null);
                component.setToolTipText(null);
            }
            return component;
        }
    }
}
