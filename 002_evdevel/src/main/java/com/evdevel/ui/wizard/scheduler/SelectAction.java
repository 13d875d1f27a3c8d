/*
 * Scheduler wizard page that lets the user pick one report type from a radio group and records
 * each choice in the shared WizardContext. createContent builds one button per entry of
 * ReportTypes.AVAILABLE_TYPES, preselects one according to the scheduler type, then lays the
 * buttons out with their descriptions. The page is available for scheduler type 0 without a
 * license and otherwise only under a professional license. When it is not available, its message
 * is the license's feature-not-available text, typed as an error. Context help is built on first
 * request and reused.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.reporting.ReportTypes;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelp2;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/** The wizard page to select Backup, Repository Update, or Report Generation */
public class SelectAction extends SchedulerWizardPage
{
    private ButtonGroup buttonGroup = new ButtonGroup();
    private SelectRadioButton radioButtons[];
    private ContextHelp2 contextHelp;


    public SelectAction(WizardContext context)
    {
        super(context);
    }

    public boolean isAvailable()
    {
        // Scheduler type 0 needs no license; every other type depends on the current application
        // instance holding a professional license.
        switch (context.getSchedulerType())
        {
            case 0:
                return true;
            default:
                return AbstractApplication.GetCurrentInstance().HasProfessionalLicense();
        }
    }

    public Icon getIcon()
    {
        return null;
    }

    public Object getMessage()
    {
        return context.getLicense().GetFeatureNotAvailableMessage();
    }

    public int getMessageType()
    {
        return JOptionPane.ERROR_MESSAGE;
    }

    public String getTitle()
    {
        return Messages.getString( AbstractApplication.GetResourceBundle(), "warning" );
    }

    public boolean isSkippable()
    {
        return true;
    }

    public void onStepEntered()
    {
    }

    public JPanel createContent()
    {
        int[] availableTypes = ReportTypes.AVAILABLE_TYPES;
        radioButtons = new SelectRadioButton[availableTypes.length];
        for (int i = 0; i < availableTypes.length; i++)
        {
            radioButtons[i] = new SelectRadioButton(availableTypes[i], ReportTypes.getName(availableTypes[i]),
                    getDescription(availableTypes[i]),buttonGroup);
            // The listener reads the report type from the clicked button itself, so the context
            // always holds the type of the last button clicked.
            radioButtons[i].addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    SelectRadioButton b = (SelectRadioButton)e.getSource();
                    context.selectReportType(b.GetReportType());
                }
            });
        }

        // Preselection also writes the type into the context, so it holds a value before any
        // click. Type 0 selects the first button, 3 the second and 1 the third. Types 3 and 1 need
        // at least two and three available report types respectively. Any other scheduler type
        // leaves nothing selected and the context untouched.
        switch (context.getSchedulerType())
        {
            case 0:
                radioButtons[0].setSelected(true);
                context.selectReportType(radioButtons[0].GetReportType());
                break;
            case 3:
                radioButtons[1].setSelected(true);
                context.selectReportType(radioButtons[1].GetReportType());
                break;
            case 1:
                radioButtons[2].setSelected(true);
                context.selectReportType(radioButtons[2].GetReportType());
                break;
        }

        return buildLayout();
    }

    /** Returns a string description for the supplied report type. */
    private String getDescription(int typeid)
    {
        // Only report type ids 1, 0 and 3 have a description. Any other id gets an empty string,
        // which still produces a label row in buildLayout.
        switch (typeid)
        {
            case 1:
                return Messages.getString( AbstractApplication.GetResourceBundle(), "sch.backup.des" );
            case 0:
                return Messages.getString( AbstractApplication.GetResourceBundle(), "sch.update.des" );
            case 3:
                return Messages.getString( AbstractApplication.GetResourceBundle(), "sch.repgen.des" );
        }
        return "";
    }

    private static class SelectRadioButton extends JRadioButton
    {
        private int mReportType;
        private String mDescription;

        public SelectRadioButton(int reportType, String title, String description,ButtonGroup group)
        {
            // The title is wrapped in HTML so Swing renders it in bold. The button joins the
            // shared group here, which makes the choices mutually exclusive.
            super("<html><b>" +title+"</b></html>");
            mReportType = reportType;
            setFocusable(false);
            group.add(this);
            mDescription = description;
        }

        public int GetReportType()
        {
            return mReportType;
        }

    }

    public String getSubtitle()
    {
        return "";
    }

    public String getTypeDescription()
    {
        return Messages.getString( AbstractApplication.GetResourceBundle(), "sch.type.desc" );
    }

    public String getContextName()
    {
        return "schedulerwizard";
    }

    public boolean isContextHelpEnabled()
    {
        return true;
    }

    public void onVisibilityChanged(boolean visible)
    {
    }

    private JPanel buildLayout()
    {
        JPanel panel = new JPanel(new BorderLayout());

        JPanel middle_panel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc_middle = new GridBagConstraints();
        gbc_middle.anchor = GridBagConstraints.WEST;
        gbc_middle.gridx = 0;
        gbc_middle.gridy = 0;
        gbc_middle.fill = GridBagConstraints.HORIZONTAL;

        // Each type uses three grid rows: the button, its description indented 20 pixels, and a
        // 10-pixel spacer. With three types the rows run 0 to 8 and gridy ends at 9.
        for (int i = 0; i < radioButtons.length; i++)
        {
            middle_panel.add(radioButtons[i], gbc_middle);
            gbc_middle.gridy++;
            JLabel label = new JLabel(AbstractUserInterface.wrapInHtml(
                    radioButtons[i].mDescription));
            label.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
            middle_panel.add(label, gbc_middle);
            gbc_middle.gridy++;
            middle_panel.add(Box.createVerticalStrut(10), gbc_middle);
            gbc_middle.gridy++;
        }

        gbc_middle.weightx=1;
        gbc_middle.gridx=0;
        // The extra increment puts the glue at row 10 for three types, leaving row 9 empty.
        // Weightx 1 lets the glue absorb the spare horizontal width.
        gbc_middle.gridy++;
        middle_panel.add(Box.createGlue(), gbc_middle);
        panel.add(middle_panel, BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 50, 0, 50));

        return panel;
    }

    public ContextHelp2 getContextHelp()
    {
        // The four help entries are created on the first call only; later calls return the same
        // object.
        if( contextHelp != null )
            return contextHelp;
        contextHelp = new ContextHelp2();
        contextHelp.add( ContextHelp.create( "scheduler-type", null ) );
        contextHelp.add( ContextHelp.create( "scheduler-update", null ) );
        contextHelp.add( ContextHelp.create( "scheduler-report", null ) );
        contextHelp.add( ContextHelp.create( "scheduler-backup", null ) );
        return contextHelp;
    }

}
