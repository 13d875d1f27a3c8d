/*
 * Collects the settings for a multiple-project update in a modal dialog: a project-selection
 * panel, a time-gap checkbox with a 0–60 minute spinner, a help button, and OK and Cancel.
 * DisplayDialog loads the stored time-gap settings and the last used list name from application
 * storage, clears the previous result and shows the dialog. OK builds a new ProjectList with the
 * chosen list's name, only the selected projects and the time gap, and writes the list name,
 * checkbox state and minutes back to storage. Cancel sets the result to null. Callers read
 * GetMultipleProjectsTemplate once the dialog is hidden; it is null unless OK was pressed since
 * the last DisplayDialog.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.data.ProjectList;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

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

/**
 *  Un JDialog care colecteaza datele necesare pentru a realiza update multiplu 
 */
public class MultipleProjectUpdateDialog
    extends EscapeDialog {
  /**
   * One bundle is shared by every instance and is used for the title, labels and button texts.
   */
  private static final ResourceBundle mStrBundle
      = AbstractApplication.GetResourceBundle();


  /**
   * Panelul cu proiectele pentru update-ul multiplu
   */
  private MultipleProjectPanel mProjectsPanel; 
  
  /** 
   * structura cu setarile pentru update-ul multiplu rezultate din interactiunea 
   * userului cu aceasta fereastra 
   */
  private ProjectList mMultipleProjectsTemplate; 
  

  /** 
   * cheia sub care se salveaza in storage numele listei folosite pentru
   * template-ul de update multiplu
   */
  private static final String kTemplate = "multipleupdatetemplate";

  /** 
   * checkboxul pentru timegap
   */
  private JCheckBox mTimeGapCheck;

  /** 
   * spinnerul pentru timegap
   */
  private JSpinner mTimeSpinner;

  /** 
   * buton extra, pus pe panelul de timegap daca contructorul il primeste
   */
  private JButton mExtraButton; 

  /**
   * cheia din storage pentru starea checkboxului de timegap
   */
  public static final String kUseTimeGapCheck = "use.time.gap.check";

  /**
   * cheia din storage pentru valoarea timegap-ului in minute
   */
  public static final String kTimeGapMinuteValue = "time.gap.minute.value";
  
 
  /**
   * Same as the three-argument constructor with no extra button on the time-gap row.
   */
  public MultipleProjectUpdateDialog(JFrame parent,
                                     HelpDialog help) {
    this(parent, help, null); 
  }
  /**
   * @param parent 
   * @param help 
   * @param extrabutton buton pus pe panelul de timegap, daca nu e null
   */
  public MultipleProjectUpdateDialog(JFrame parent,
                                     HelpDialog help,
                                     JButton extrabutton) {
    // The third argument passes true, the modal flag.
    super(parent, Messages.getMessage(mStrBundle, "update.multiple.projects"), true);
    this.mExtraButton = extrabutton; 
    final JPanel mainPanel = new JPanel(new GridBagLayout()); 
    final Insets in = AbstractUserInterface.getMarginInsets(); 
    mainPanel.setBorder(BorderFactory.createEmptyBorder(in.top, 
        in.left, in.bottom, in.right));
    
    setContentPane(mainPanel); 

    // One constraints object is reused for every row, so each block only overwrites what it
    // changes. Values such as anchor WEST carry over into later rows.
    final GridBagConstraints gc = new GridBagConstraints(); 
    { // select projects panel 
      gc.gridx = 0; 
      gc.gridy = 0; 
      gc.anchor = GridBagConstraints.WEST;
      gc.insets = new Insets(4, 4, 4, 4); 
      gc.fill = GridBagConstraints.HORIZONTAL; 
      gc.weightx = 1.0; 
      gc.gridwidth = 2; 

      gc.gridx = 0; 
      gc.gridy = 1; 
      gc.gridwidth = 2; 
      gc.weightx = 1.0; 
      gc.weighty = 1.0; 
      gc.fill = GridBagConstraints.BOTH; 
      // Row 1 spans both columns with weighty 1.0 and fill BOTH, so the project panel takes all
      // extra height when the dialog is resized.
      mProjectsPanel = new MultipleProjectPanel();
      mainPanel.add(mProjectsPanel, gc);  
    }
    
    { // gap panel 
      // Creates mTimeGapCheck and mTimeSpinner, so it must run before any LoadUI call. The row
      // keeps gridx 0 and gridwidth 2 from the block above, and fill NONE holds it at preferred
      // width.
      final JPanel p = GetGapPanel(); 
      gc.gridy = 2; 
      gc.weighty = 0; 
      gc.fill = GridBagConstraints.NONE; 
      gc.insets = new Insets(4, 8, 4, 4); 

      mainPanel.add(p, gc);      
    }
    final JButton helpButton = new JButton(AbstractUserInterface.helpButtonText);
    // If the help setup fails, the failure is only logged at INFO and the help button is still
    // placed in the layout.
    try {      
      help.enableButtonHelp("multipleprojects", helpButton);
    } 
    catch (Exception e) {
      AbstractApplication.log(Level.INFO, "Help problem "+e.getMessage()); 
    }
    
    { // ok-cancel-help panel 
      // Row 3 splits into two cells: the help button at column 0 with weightx 1.0 takes the spare
      // width, and the button pair at column 1 with weightx 0 stays at its own size.
      gc.gridx = 0; 
      gc.gridy = 3; 
      gc.gridwidth = 1; 
      gc.weightx = 1.0; 
      gc.weighty = 0; 
      gc.fill = GridBagConstraints.NONE; 
      gc.anchor = GridBagConstraints.WEST; 
      gc.insets = new Insets(4, 4, 4, 4); 

      mainPanel.add(helpButton, gc); 

      final JPanel buttons = new JPanel(new GridLayout(1, 2, 8, 8)); 

      CreateButtonsPanel(buttons); 

      gc.gridx = 1; 

      gc.gridy = 3; 

      gc.weightx = 0; 

      mainPanel.add(buttons, gc);        
    }
    pack();
    
    int dialogWidth = 500;
    final int dialogHeight = 400; 
    if(DisplayUtil.isLargeScreen()){
      dialogWidth = 530; 
    }
    // The fixed size overrides the size from pack(): 500x400, or 530x400 when DisplayUtil reports
    // a large screen.
    setSize(dialogWidth, dialogHeight);
    setLocationRelativeTo(parent); 

   
    
  }
  

  
  /**
   * Passing null makes LoadUI use the list name saved in storage. The result is cleared before
   * showing, so an earlier OK does not leak into this run.
   */
  public void DisplayDialog() {

    LoadUI(null);
    mMultipleProjectsTemplate = null;
    setVisible(true);
  }

  public ProjectList GetMultipleProjectsTemplate() {
    return mMultipleProjectsTemplate;
  }

  private JPanel GetGapPanel() {
    

    mTimeGapCheck = new JCheckBox(Messages.getMessage(mStrBundle, "multi.timegap"));
    mTimeSpinner = new JSpinner();
    // Clamps typed or stepped values to 0–60. For example, 75 becomes 60; that setValue fires the
    // listener again, and 60 then passes both checks.
    mTimeSpinner.addChangeListener(new ChangeListener(){
      public void stateChanged(ChangeEvent event){
        Integer v=(Integer)(mTimeSpinner.getValue());
        if(v.intValue() > 60){
          mTimeSpinner.setValue(IntegerUtils.of(60));
        }
        if(v.intValue() < 0){
          mTimeSpinner.setValue(IntegerUtils.of(0));
        }
      }
    });
    final Dimension pd = mTimeSpinner.getPreferredSize(); 
    // Keeps the spinner 40 px wide with its natural height.
    mTimeSpinner.setPreferredSize(new Dimension(40, pd.height)); 

    // Only clicks reach this listener. setSelected does not fire it, so LoadUI syncs the spinner's
    // enabled state itself.
    mTimeGapCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        mTimeSpinner.setEnabled(mTimeGapCheck.isSelected()); 
      }
    }); 

    final JPanel p = new JPanel(new GridBagLayout()); 
    p.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 4));
    final GridBagConstraints gc = new GridBagConstraints(); 
    gc.gridx = 0; 
    gc.gridy = 0; 

    p.add(mTimeGapCheck, gc); 
    gc.gridx = 1; 

    p.add(mTimeSpinner, gc);   
    // Column 2 is filled only when the constructor was given a button.
    if(mExtraButton != null){
      gc.gridx = 2; 
      gc.insets = new Insets(2,5,2,5); 
      p.add(mExtraButton, gc); 

    }

    return p; 
  }

  private void DoOk() {
    // A fresh list is built on every OK, so a template handed out earlier is never changed
    // afterwards.
    mMultipleProjectsTemplate = ProjectList.CreateEmptyProjectList(); 
    
    ProjectList collection = mProjectsPanel.GetSelectedProjectList(); 
    mMultipleProjectsTemplate.SetName(collection.GetName());
    
    // copiez din lista principala doar proiectele selectate
    for(final ProjectListElement ple: (Collection<ProjectListElement>) mProjectsPanel.GetSelectedProjects()){
      mMultipleProjectsTemplate.AddProject(ple);
    }

    // timegap 
    final int minutes = ((Integer)mTimeSpinner.getValue()).intValue(); 

    // The gap is 0 when the box is unchecked. The spinner's minutes are still saved below, so the
    // value comes back next time.
    mMultipleProjectsTemplate.SetTimeGap(mTimeGapCheck.isSelected() ? minutes : 0); 

    final ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
    // This saved name is what LoadUI(null) reads to preselect the list next time.
    storage.setString(kTemplate, collection.GetName()); 
    storage.setBoolean(kUseTimeGapCheck, mTimeGapCheck.isSelected());
    storage.setInt(kTimeGapMinuteValue, minutes); 

    setVisible(false);
  }

  /**
   * Reads the live controls, not the template, using the same rule as DoOk: 0 unless checked.
   */
  public int GetTimeGap() {
    if (!mTimeGapCheck.isSelected()) {
      return 0;
    }
    else {
      final int minutes = ((Integer)mTimeSpinner.getValue()).intValue();
      return minutes;
    }
  }
  
  /**
   * With a non-null projectName, that name is used instead of the stored one.
   */
  private void LoadUI(final String projectName) {
    // setarile de timegap din storage
    final ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
    mTimeGapCheck.setSelected(storage.getBoolean(kUseTimeGapCheck, false));
    mTimeSpinner.setEnabled(mTimeGapCheck.isSelected());
    // With no stored values, the checkbox is unchecked and the gap is 5 minutes. An out-of-range
    // stored value is clamped by the spinner's change listener when it is set.
    final int timeGap = storage.getInt(kTimeGapMinuteValue, 5); 
    mTimeSpinner.setValue(IntegerUtils.of(timeGap));
    //load intermediar
    String lastUsedList=null;
    if(projectName == null){
      // load automat
      lastUsedList = storage.getString(kTemplate, "");
    }
    else{
      lastUsedList = projectName;
    }
      
    mProjectsPanel.LoadUI(lastUsedList);        

  }
  
  private void CreateButtonsPanel(final JPanel panel) {
    final JButton ok = new JButton(Messages.getMessage(mStrBundle, "button.ok"));
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent ev) {
        DoOk(); 
      }
    }); 
    panel.add(ok); 

    final JButton cancel = new JButton(Messages.getMessage(mStrBundle, "button.cancel"));
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent ev) {
        // A null result tells the caller the dialog was cancelled.
        mMultipleProjectsTemplate = null; 
        setVisible(false);
      }
    }); 
    panel.add(cancel);
  }
}
