/*
 * Provides a trigger wizard step that asks whether the trigger targets the current project or
 * multiple projects, offered as two radio buttons in one group. getPanel sets the initial choice
 * from the template's templetized flag, and isCompleted writes the choice back: current project
 * sets the flag to false, multiple projects sets it to true. getPanel must run before isCompleted,
 * which reads the buttons it creates. isVisible returns false for this step.
 */
package com.evdevel.awebrank.ui.triggermanager;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class SelectTarget implements WizardStep {

  private ReportWizardBase wizard;
  /**
   * Both buttons are created by getPanel and are null before it runs.
   */
  private SelectRadioButton currentProjectButton;
  private SelectRadioButton multiProjectButton;
  private static final ResourceBundle resourceBundle = Application.getResourceBundle();
  private LinkList contextHelp;


  /**
   * Creates instance of this class.
   *
   * @param wizard reference to the wizard that use this step.
   */
  public SelectTarget( ReportWizardBase wizard ) {
    this.wizard = wizard;
  }

  public Icon getIcon() {
    return null;
  }

  /**
   * Always succeeds and moves the wizard to page 0. For example, with multiple projects chosen,
   * isSelected is false and the templetized flag becomes true.
   */
  public boolean isCompleted() {
    boolean isSelected = currentProjectButton.isSelected();
    wizard.setPage( 0 );
    wizard.getPreferences().setTempletizedFlag( !isSelected );
    return true;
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

  public boolean isVisible() {
    return false;
  }

  public void onActivate() {

  }

  /**
   * Builds a new panel on every call and replaces both button fields. Everything sits in column 0:
   * the intro text, then each radio button with its indented description and 10-pixel struts, then
   * a final glue that takes all spare space.
   */
  public JPanel getPanel() {

    String magicPhrase = LocalizedStrings.getString( resourceBundle, "create.trigger.for" );

    JPanel panel = new JPanel( new GridBagLayout() );

    ButtonGroup bg = new ButtonGroup();

    currentProjectButton = new SelectRadioButton( LocalizedStrings.format( AbstractApplication.getResourceBundle(),
                                                                           "sch.target.currprj",
                                                                           magicPhrase ), bg );
    // Defaults to the current project when the wizard has no preferences; otherwise the current
    // project is selected exactly when the template is not templetized.
    boolean isSelected = true;
    if ( wizard.getPreferences() != null ) {
      isSelected = !wizard.getPreferences().isTempletizedFlag();
    }
    currentProjectButton.setSelected( isSelected );
    multiProjectButton = new SelectRadioButton( LocalizedStrings.format( AbstractApplication.getResourceBundle(),
                                                                         "sch.target.multiprj",
                                                                         magicPhrase ), bg );
    multiProjectButton.setSelected( !isSelected );

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;

    JLabel text = new JLabel( AbstractUserInterface.wrapHtmlParagraph( LocalizedStrings.getString( resourceBundle,
                                                                                                   "trigger.text" ),
                                                                       false ) );

    constraints.gridx = 0;
    constraints.gridy = 0;
    text.setBorder( BorderFactory.createEmptyBorder( 20, 0, 30, 0 ) );
    panel.add( text, constraints );

    constraints.gridx = 0;
    constraints.gridy = 1;

    panel.add( currentProjectButton, constraints );
    constraints.gridy += 1;
    JLabel desc1 = new JLabel( AbstractUserInterface.wrapHtml( LocalizedStrings.
                                                                   getString( AbstractApplication.
                                                                                  getResourceBundle(),
                                                                              "desc.simple" ) ) );
    desc1.setBorder( BorderFactory.createEmptyBorder( 2, 20, 2, 2 ) );
    panel.add( desc1, constraints );

    constraints.gridy += 1;
    panel.add( Box.createVerticalStrut( 10 ), constraints );

    // gridy advances here without a component being added, so that index stays empty.
    constraints.gridy += 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;

    constraints.gridy += 1;
    panel.add( Box.createVerticalStrut( 10 ), constraints );

    constraints.gridy += 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    panel.add( multiProjectButton, constraints );

    constraints.gridy += 1;
    JLabel desc2 = new JLabel( AbstractUserInterface.wrapHtml( LocalizedStrings.
                                                                   getString( AbstractApplication.
                                                                                  getResourceBundle(),
                                                                              "desc.multiple" ) ) );
    desc2.setBorder( BorderFactory.createEmptyBorder( 2, 20, 2, 2 ) );
    panel.add( desc2, constraints );

    constraints.gridy += 1;
    panel.add( Box.createVerticalStrut( 10 ), constraints );

    // gridy is advanced twice before the glue is added, with weights of 1.0 so the glue absorbs
    // the extra height.
    constraints.gridy += 1;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.gridx = 0;
    constraints.gridy += 1;
    constraints.fill = GridBagConstraints.VERTICAL;
    panel.add( Box.createVerticalGlue(), constraints );

    panel.setBorder( BorderFactory.createEmptyBorder( 0, 50, 0, 50 ) );
    return panel;

  }

  public String getTitle() {
    return "";
  }

  public String getDescription() {
    return LocalizedStrings.getString( AbstractApplication.getResourceBundle(), "trigger.multi.title" );
  }

  public String getHelpText() {
    return "triggers";
  }

  public boolean isLastPage() {
    return true;
  }

  public void setActive( boolean b ) {

  }

  /**
   * Built on the first call and cached for later calls.
   */
  public LinkList getHelpContext() {
    if ( contextHelp != null ) {
      return contextHelp;
    }
    contextHelp = new LinkList();

    contextHelp.addLink( ContextHelpCatalog.getContextHelp( "trigger-type", null ) );
    contextHelp.addLink( ContextHelpCatalog.getContextHelp( "trigger-type1", null ) );
    contextHelp.addLink( ContextHelpCatalog.getContextHelp( "trigger-type2", null ) );
    return contextHelp;
  }


  /**
   * Wraps the label in bold HTML, turns off focus and joins the given group, so the two buttons in
   * the group exclude each other.
   */
  private static class SelectRadioButton extends JRadioButton {

    public SelectRadioButton( String label, ButtonGroup buttonGroup ) {
      super( "<html><b>" + label + "</b></html>" );
      setFocusable( false );
      buttonGroup.add( this );
    }
  }
}
