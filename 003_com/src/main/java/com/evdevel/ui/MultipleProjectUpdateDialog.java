/*
 * Shows a dialog where the user picks a saved project list, ticks projects in it and can set a
 * time gap of 0 to 60 minutes, then builds a new ProjectList from those choices. DisplayDialog
 * restores the last choices from application storage through LoadUI, clears the previous result
 * and makes the dialog visible. OK runs DoOk, which fills mMultipleProjectsTemplate and writes the
 * choices back to storage; Cancel leaves the result null. Callers read the outcome through
 * GetMultipleProjectsTemplate and GetTimeGap once the dialog is hidden.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.data.ProjectList;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MultipleProjectUpdateDialog extends EscapeDialog
{
    private static final ResourceBundle mStrBundle = AbstractApplication
            .getResourceBundle();
    /**
     * The project chooser: DoOk reads the selected list and its ticked projects from it, and
     * LoadUI tells it which template to preselect.
     */
    private MultipleProjectPanel mProjectsPanel;
    // Multiple projects template
    private ProjectList mMultipleProjectsTemplate;
    // Template name
    private static final String kTemplate = "multipleupdatetemplate";
    // Use time gap check
    private JCheckBox mTimeGapCheck;
    // Time spinner
    private JSpinner mTimeSpinner;
    // Extra button - can be null
    private JButton mExtraButton;
    
    /**
     * Storage keys shared by DoOk, which writes them, and LoadUI, which reads them back with the
     * defaults false and 5.
     */
    public static final String kUseTimeGapCheck   = "use.time.gap.check";
    public static final String kTimeGapMinuteValue  = "time.gap.minute.value";

    /**
     * Multiple project update dialog
     * @param parent the parent frame
     * @param help the help dialog
     */
    public MultipleProjectUpdateDialog(JFrame parent, HelpDialog help)
    {
        this(parent,help,null);
    }
    
    /**
     * Multiple project update dialog
     * @param parent the parent frame
     * @param help the help dialog
     * @param extraButton a button that will be added to the time gap panel 
     * (can be null)
     */
    public MultipleProjectUpdateDialog(JFrame parent, HelpDialog help, JButton extraButton)
    {
        super(parent, LocalizedStrings.getString(mStrBundle, "update.multiple.projects"),
                true);
        // Stored before GetGapPanel runs below, because that method adds the extra button only
        // when this field is non-null.
        mExtraButton=extraButton;
        JPanel pane = new JPanel(new GridBagLayout());
        Insets pad = AbstractUserInterface.getPaddingInsets();
        pane.setBorder(BorderFactory.createEmptyBorder(pad.top, pad.left, pad.bottom,
                pad.right));
        setContentPane(pane);

        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.gridx = 0;
        gbc2.gridy = 0;
        gbc2.anchor = GridBagConstraints.WEST;
        gbc2.insets = new Insets(4, 4, 4, 4);
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.weightx = 1.0;

        gbc2.gridwidth = 2;
        gbc2.gridx = 0;
        gbc2.gridy = 1;
        gbc2.gridwidth = 2;
        gbc2.weightx = 1;
        gbc2.weighty = 1;
        gbc2.fill = GridBagConstraints.BOTH;
        mProjectsPanel = new MultipleProjectPanel();
        // The projects panel spans both columns of row 1 with weighty 1, so it takes all extra
        // vertical space when the dialog grows.
        pane.add(mProjectsPanel, gbc2);

        // time gap
        JPanel timeGap = GetGapPanel();
        // The time gap row keeps its natural size (fill NONE, weighty 0) and is indented 8 pixels
        // on the left.
        gbc2.gridy = 2;
        gbc2.weighty = 0.0D;
        gbc2.fill = GridBagConstraints.NONE;
        gbc2.insets = new Insets(4, 8, 4, 4);
        pane.add(timeGap, gbc2);

        JButton h = new JButton(AbstractUserInterface.helpLabel);
        // A failure to hook up help is only logged; the button is still added, so the layout does
        // not change.
        try
        {
            help.enableButtonHelp("multipleprojects", h);
        }
        catch (Exception e)
        {
            AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
        }
        gbc2.gridx = 0;
        gbc2.gridy = 3;
        gbc2.gridwidth = 1;
        gbc2.weightx = 1;
        gbc2.weighty = 0;
        gbc2.fill = GridBagConstraints.NONE;
        gbc2.anchor = GridBagConstraints.WEST;
        gbc2.insets = new Insets(4, 4, 4, 4);
        pane.add(h, gbc2);

        // OK and Cancel sit in a one-row grid, which gives both buttons the same width, in column
        // 1 beside the help button.
        JPanel okCancel = new JPanel(new GridLayout(1, 2, 8, 8));
        CreateButtonsPanel(okCancel);
        gbc2.gridx = 1;
        gbc2.gridy = 3;
        gbc2.weightx = 0;
        pane.add(okCancel, gbc2);

        int width = 500;
        int height = 400;
        if (OsDetector.isMac())
            width = 530;
        // try to lay out components
        pack();
        // pack lays out the components first; setSize then replaces the packed size with a fixed
        // 500 by 400, or 530 wide on Mac.
        setSize(width, height);
        //center this dialog on the current window
        setLocationRelativeTo(parent);
    }

    /**
     * Display the dialog
     */
    public void DisplayDialog()
    {
        // Passing null makes LoadUI take the template name from storage rather than from the
        // caller.
        LoadUI(null);
        // Cleared before showing so a result from an earlier showing cannot leak; it becomes
        // non-null only if DoOk runs.
        mMultipleProjectsTemplate = null;
        setVisible(true);
    }

    /**
     * Get the multiple projects template
     * 
     * @return the template
     */
    public ProjectList GetMultipleProjectsTemplate()
    {
        // Null when the user cancelled; otherwise a fresh list holding only the projects ticked
        // when OK was pressed.
        return mMultipleProjectsTemplate;
    }

    /**
     * Get the time gap panel
     * 
     * @return the panel (one check box, one spinner and the optional extra button)
     */
    private JPanel GetGapPanel()
    {
        
        mTimeGapCheck = new JCheckBox(LocalizedStrings.getString(mStrBundle, "multi.timegap"));
        
        mTimeSpinner = new JSpinner();
        mTimeSpinner.addChangeListener(new ChangeListener()
        {

            @Override
            public void stateChanged(ChangeEvent e)
            {
                // getValue yields an Integer because a default JSpinner uses an integer number
                // model. Values outside 0..60 are pulled back to the nearest bound: typing 75 sets
                // 60, which fires this listener again with 60 and then stops because 60 is in
                // range.
                int i = (Integer)mTimeSpinner.getValue();
                if (i>60)
                    mTimeSpinner.setValue(60);
                if (i<0)
                    mTimeSpinner.setValue(0);
            }
        });
          
        Dimension pref = mTimeSpinner.getPreferredSize();
        // A fixed width of 40 pixels keeps the spinner narrow while keeping the look-and-feel
        // height.
        mTimeSpinner.setPreferredSize(new Dimension(40, pref.height));

        mTimeGapCheck.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                // The spinner can be edited only while the check box is ticked; LoadUI sets the
                // same state when restoring.
                mTimeSpinner.setEnabled(mTimeGapCheck.isSelected());
            }
        });

        JPanel result = new JPanel(new GridBagLayout());
        result.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 4));
        GridBagConstraints gbc=new GridBagConstraints();
        gbc.gridx=0;
        gbc.gridy=0;
        result.add(mTimeGapCheck, gbc);
        gbc.gridx=1;
        result.add(mTimeSpinner, gbc);
        // The extra button gets its own horizontal padding to keep it apart from the spinner.
        if (this.mExtraButton!=null)
        {
            gbc.gridx=2;
            gbc.insets=new Insets(2, 5, 2, 5);
            result.add(mExtraButton,gbc);
        }
        
        
        return result;
    }

    /**
     * User wants OK
     */
    private void DoOk()
    {
        // A new empty list is filled rather than reusing the selected one, so only the ticked
        // projects are copied and just the name is taken over.
        mMultipleProjectsTemplate = ProjectList.CreateEmptyProjectList();
        ProjectList list = mProjectsPanel.GetSelectedProjectList();
        mMultipleProjectsTemplate.SetName(list.GetName());
        Collection<ProjectListElement> sel = (Collection<ProjectListElement>) mProjectsPanel.GetSelectedProjects();
        for (ProjectListElement e : sel)
            mMultipleProjectsTemplate.AddProject(e);
        
        // The minutes count only when the box is ticked: with the box off and the spinner at 15
        // the gap is 0, yet 15 is still saved below, so the next DisplayDialog restores it.
        int iMinutes = (Integer) mTimeSpinner.getValue();
        mMultipleProjectsTemplate.SetTimeGap(mTimeGapCheck.isSelected() ? iMinutes : 0);
        
        ReportSettings settings=AbstractApplication.GetApplicationStorage();
        // Saving the list name lets LoadUI preselect the same template the next time.
        settings.setString(kTemplate, list.GetName());
        settings.setBoolean(kUseTimeGapCheck, mTimeGapCheck.isSelected());
        settings.setInt(kTimeGapMinuteValue, iMinutes);
        
        setVisible(false);
    }

    /**
     * Get the time gap set in the dialog
     * 
     * @return the time gap in minutes
     */
    public int GetTimeGap()
    {
        // Same rule as DoOk: an unticked box means a gap of 0 whatever the spinner shows.
        if(!mTimeGapCheck.isSelected())
            return 0;
        
        return (Integer) mTimeSpinner.getValue();
    }

    /**
     * Load the settings from storage
     * @param template Template name - will be used if not null
     */
    private void LoadUI(String template)
    {
        ReportSettings settings=AbstractApplication.GetApplicationStorage();
        // Defaults when nothing is stored: box unticked, spinner at 5 minutes, template name
        // empty.
        mTimeGapCheck.setSelected(settings.getBoolean(kUseTimeGapCheck, false));
        mTimeSpinner.setEnabled(mTimeGapCheck.isSelected());
        mTimeSpinner.setValue(settings.getInt(kTimeGapMinuteValue, 5));
        //templates
        String tmpl = null;
        if (template==null)
            tmpl = settings.getString(kTemplate, "");
        else
            tmpl=template;
        
        // The chosen name, stored or passed in, goes to the projects panel, which loads its list
        // and selection from it.
        mProjectsPanel.LoadUI(tmpl);
    }

    /**
     * Create the ok - cancel panel
     * 
     * @param buttonsPanel the panel the buttons are added to
     */
    private void CreateButtonsPanel(JPanel buttonsPanel)
    {

        JButton okButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.ok"));
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                DoOk();
            }
        });
        buttonsPanel.add(okButton);

        JButton cancelButton = new JButton(LocalizedStrings.getString(mStrBundle,
                "button.cancel"));
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                // Clearing the template makes GetMultipleProjectsTemplate return null so the
                // caller knows nothing was chosen; settings are not saved on cancel.
                mMultipleProjectsTemplate = null;
                setVisible(false);
            }
        });
        buttonsPanel.add(cancelButton);
    }
}
