/*
 * Wizard step where the user picks the update options of the wizard's schedule, in three numbered
 * groups of check boxes plus a broken-link check box. Components are made lazily: the first
 * getPanel call runs initComponents, which loads each box from the schedule, and then buildPanel
 * lays them out. isCompleted copies the box states back into the schedule, but only once the panel
 * has been built; before that the schedule keeps its values. Listeners keep the dependent boxes
 * consistent. firstUpdateBox is enabled only while updateFromSesBox is selected, and
 * indexedPagesBox only while updateFromSesBox is selected and firstUpdateBox is not. The wizard
 * sets the active flag, which is returned as isLastPage.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UpdateOptionsPage implements WizardStep {

    public String getHelpText() {
        return "prjupdate";
    }

    /** Enables the given button and check box only while the source item is selected. */
    private static class CheckEnabler implements ItemListener {
        private JButton button;
        private JCheckBox checkBox;

        CheckEnabler(final JButton button, final JCheckBox checkBox) {
            this.button = button;
            this.checkBox = checkBox;
        }

        /**
         * A null target is skipped. A SELECTED event enables each non-null target and a DESELECTED
         * event disables it.
         */
        public void itemStateChanged(final ItemEvent e) {
            if (button != null) {
                button.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
            }
            if (checkBox != null) {
                checkBox.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
            }
        }
    }

    /**
     * Set by initComponents. It makes getPanel reuse its panel and lets isCompleted write to the
     * schedule.
     */
    private boolean built = false;
    private boolean active = false;
    private JPanel mainPanel;
    private JCheckBox checkLinks;
    private JCheckBox updateFromSesBox;
    private JCheckBox indexedPagesBox;
    /**
     * The bundle is fetched once, when the page is constructed, and used for most labels.
     */
    private ResourceBundle bundle = AbstractApplication.getResourceBundle();
    private JLabel image1Label;
    private JLabel image2Label;

    private void initComponents() {
        image1Label = new JLabel(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/no1.png")));
        image2Label = new JLabel(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/no2.png")));
        image3Label = new JLabel(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/no3.png")));

        updateFromSesBox = new JCheckBox(LocalizedStrings.getString(bundle, "update.from.ses"));
        updateFromSesBox.setFocusable(false);
        firstUpdateBox = new JCheckBox(LocalizedStrings.getString(bundle, "first.update.secount"));
        firstUpdateBox.setFocusable(false);
        indexedPagesBox = new JCheckBox(LocalizedStrings.getString(bundle, "gather.indexed.pages"));
        indexedPagesBox.setFocusable(false);
        secondUpdateBox = new JCheckBox(LocalizedStrings.getString(bundle, "second.update.pr"));
        secondUpdateBox.setFocusable(false);
        // Only a check box is passed, so this enabler drives firstUpdateBox alone.
        updateFromSesBox.addItemListener(new CheckEnabler(null, firstUpdateBox));
        updateFromSesBox.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                indexedPagesBox.setEnabled(updateFromSesBox.isSelected() &&
                    !firstUpdateBox.isSelected());
            }
        });

        checkLinks = new JCheckBox(LocalizedStrings.getString(bundle, "update.check.links"));
        checkLinks.setFocusable(false);

        // This programmatic selection fires the listeners above only if it changes the state. An
        // unselected value fires nothing, so the next line sets firstUpdateBox's enabled state
        // directly.
        updateFromSesBox.setSelected(wizard.getSchedule().isUpdateStep1());
        firstUpdateBox.setEnabled(updateFromSesBox.isSelected());
        firstUpdateBox.setSelected(wizard.getSchedule().isOnlyLinksCount());
        // The firstUpdateBox listener is attached only after its initial setSelected, so the
        // enabled state of indexedPagesBox is computed here by hand. For example, step 1 on with
        // links-count on leaves indexedPagesBox disabled.
        indexedPagesBox.setEnabled(updateFromSesBox.isSelected() &&
            !firstUpdateBox.isSelected());
        firstUpdateBox.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                indexedPagesBox.setEnabled(updateFromSesBox.isSelected() &&
                    !firstUpdateBox.isSelected());
            }
        });
        checkLinks.setSelected(wizard.getSchedule().isUpdateStep2());
        secondUpdateBox.setSelected(wizard.getSchedule().isGetPR());
        // The selection is loaded even when the box is disabled, and isCompleted writes back
        // selections regardless of the enabled state.
        indexedPagesBox.setSelected(wizard.getSchedule().isIndexedPages());
        reciprocalBox = new JCheckBox(LocalizedStrings.getString(bundle, "update.reciprocal"));
        reciprocalBox.setFocusable(false);
        reciprocalBox.setSelected(wizard.getSchedule().isUpdateStep3());

        brokenBox = new JCheckBox(LocalizedStrings.getString(bundle, "check.broken"));
        brokenBox.setFocusable(false);
        brokenBox.setSelected(wizard.getSchedule().isBrokenLinks());

        // A placeholder panel. getPanel replaces it with the laid-out panel right after this
        // method returns.
        mainPanel = new JPanel(new BorderLayout());
        built = true;
    }

    public Icon getIcon() {
        return null;
    }

    public Object getMessage() {
        return null;
    }

    public int getMessageType() {
        return 0;
    }

    public String getMessageTitle() {
        return "";
    }

    /**
     * Always returns true, so this page never blocks navigation.
     */
    public boolean isCompleted() {
        if (!built)
            return true;
        // Store the chosen options into the wizard's schedule
        final ScheduleTemplate schedule = wizard.getSchedule();
        schedule.setUpdateStep1(updateFromSesBox.isSelected());
        schedule.setIndexedPages(indexedPagesBox.isSelected());
        schedule.setOnlyLinksCount(firstUpdateBox.isSelected());
        schedule.setUpdateStep2(checkLinks.isSelected());
        schedule.setGetPR(secondUpdateBox.isSelected());
        // The reciprocal box drives two schedule flags, step 3 and link parsing, which are always
        // saved with the same value.
        schedule.setUpdateStep3(reciprocalBox.isSelected());
        schedule.setParseLinks(reciprocalBox.isSelected());
        schedule.setBrokenLinks(brokenBox.isSelected());
        return true;
    }

    public void onActivate() {
    }

    public boolean isVisible() {
        return true;
    }

    public JPanel getPanel() {
        // Later calls return the panel built by the first call, so the boxes keep what the user
        // changed.
        if (built)
            return mainPanel;
        initComponents();
        final JLabel header = new JLabel();
        header.setHorizontalAlignment(JLabel.LEFT);
        header.setVerticalAlignment(JLabel.CENTER);
        header.setBackground(Color.WHITE);
        header.setOpaque(true);
        header.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 0));
        final JLabel image = new JLabel(new ImageIcon(ClassLoader.getSystemResource(
            "com/evdevel/ui/images/update.png")));
        image.setBackground(Color.WHITE);
        image.setOpaque(true);
        // Only the grid from buildPanel goes into mainPanel, at the top, so it keeps its preferred
        // height.
        final JPanel items = buildPanel();

        mainPanel = new JPanel(new BorderLayout());

        mainPanel.add(items, BorderLayout.NORTH);

        return mainPanel;
    }

    private JPanel buildPanel() {
        final JPanel mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // The default weight and insets are kept so they can be restored after each temporary
        // change; by GridBagConstraints defaults these are 0 and zero insets.
        final double labelWeightX = c.weightx;
        final Insets labelInsets = c.insets;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        // Each numbered image spans two rows in column 0, beside its main check box and the first
        // row of its description.
        c.gridheight = 2;
        mainPanel.add(image1Label, c);
        image1Label.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        c.gridheight = 1;
        c.gridx++;
        mainPanel.add(updateFromSesBox, c);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        c.gridy++;
        JLabel description = new JLabel(AbstractUserInterface.wrapHtmlParagraph(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "gather.from.ses"),
            false));
        // The description is indented 21 pixels and spans two rows with weightx 1, so column 1
        // takes the spare width.
        c.insets = new Insets(labelInsets.top, 21, labelInsets.bottom, labelInsets.right);
        c.weightx = 1;
        c.gridheight = 2;
        mainPanel.add(description, c);
        c.weightx = labelWeightX;
        c.gridheight = 1;
        // Two increments step past the two rows the description spans.
        c.gridy++;
        c.gridy++;
        // Sub-options use a 16-pixel indent, less than the description's 21, so they line up under
        // the parent box's text.
        c.insets = new Insets(labelInsets.top, 16, labelInsets.bottom, labelInsets.right);
        mainPanel.add(firstUpdateBox, c);
        c.gridy++;
        c.insets = new Insets(labelInsets.top, 16, labelInsets.bottom, labelInsets.right);
        mainPanel.add(indexedPagesBox, c);
        c.insets = labelInsets;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = labelWeightX;
        c.gridheight = 1;
        c.gridy++;
        c.insets = labelInsets;
        // The spacer spans three columns so the gap runs across the whole group.
        c.gridwidth = 3;
        c.gridx = 0;
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;

        c.insets = new Insets(10, 0, 6, 0);
        c.weightx = 1;
        mainPanel.add(Box.createVerticalStrut(5), c);

        c.insets = labelInsets;
        c.weightx = labelWeightX;
        c.gridwidth = 1;
        c.gridheight = 2;
        c.gridy++;
        image2Label.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        mainPanel.add(image2Label, c);
        c.gridheight = 1;
        c.gridx++;
        mainPanel.add(checkLinks, c);
        c.gridy++;
        c.insets = new Insets(labelInsets.top, 21, labelInsets.bottom, labelInsets.right);
        description = new JLabel(AbstractUserInterface.wrapHtmlParagraph(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "start.step2"),
            false));
        c.weightx = 1;
        c.gridheight = 2;
        mainPanel.add(description, c);
        c.weightx = labelWeightX;
        c.gridheight = 1;
        c.gridy++;
        c.gridy++;
        // secondUpdateBox keeps the default left inset; a new Insets object is made rather than
        // sharing labelInsets.
        c.insets = new Insets(labelInsets.top, labelInsets.left, labelInsets.bottom, labelInsets.right);
        mainPanel.add(secondUpdateBox, c);

        c.gridheight = 1;
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, 0, 6, 0);
        c.weightx = 1;
        mainPanel.add(Box.createVerticalStrut(5), c);
        // From here on, components anchor to the top-left, so the third image stays at the top of
        // its two rows.
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = labelInsets;
        c.weightx = labelWeightX;
        c.gridwidth = 1;
        c.gridheight = 2;
        c.gridy++;
        c.gridx = 0;
        image3Label.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        mainPanel.add(image3Label, c);
        c.gridheight = 1;
        c.gridx++;
        mainPanel.add(reciprocalBox, c);
        // The last description spans a single row, unlike the two earlier ones, so one increment
        // reaches the broken-link row.
        c.insets = new Insets(labelInsets.top, 21, labelInsets.bottom, labelInsets.right);
        c.gridy++;
        description = new JLabel(AbstractUserInterface.wrapHtmlParagraph(LocalizedStrings.getString(bundle, "start.step3"), false));
        c.weightx = 1;
        mainPanel.add(description, c);
        c.gridy++;

        // The broken-link box stays in column 1 with weightx 1, set off from the step 3 text by a
        // 10-pixel top inset.
        c.insets = new Insets(10, 0, 6, 0);
        mainPanel.add(brokenBox, c);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 50, 5, 50));
        return mainPanel;
    }

    /**
     * Only the wizard is stored here; no component exists until the first getPanel call.
     */
    public UpdateOptionsPage(SchedulerWizard wizard) {
        this.wizard = wizard;
    }

    public String getTitle() {
        return "";
    }

    public String getDescription() {
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "update.desc");
    }

    /**
     * Reports whatever the wizard last passed to setActive; it is false until then.
     */
    public boolean isLastPage() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    private LinkList contextHelp;
    private JCheckBox firstUpdateBox;
    private JCheckBox secondUpdateBox;
    private SchedulerWizard wizard;
    private JCheckBox reciprocalBox;
    private JLabel image3Label;
    private JCheckBox brokenBox;

    /**
     * Built on the first call and returned from the cache afterwards.
     */
    public LinkList getHelpContext() {
        if (contextHelp != null)
            return contextHelp;
        contextHelp = new LinkList();
        contextHelp.addLink(ContextHelpCatalog.getContextHelp(
            "scheduler-update-type", null));
        return contextHelp;
    }

}
