/*
 * Lets the user pick a trial type from a list of radio buttons and remembers the choice in user
 * Preferences for the application class's package. Construction does all the work: it sets the
 * icon, title and header image, then builds the content, preselecting getDefaultTypeIndex. It
 * labels the buttons for trial or non-trial mode and calls ShowDialog. On advance the selected
 * index is stored under TrialType, and loadTrialType reads it back, falling back to 0.
 */
package com.evdevel.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public abstract class TrialTypeDialog extends AbstractDialogBase {
  protected boolean trial;
  /**
   * One button per entry of trialTypes, in the same order, so a button's index equals the stored
   * type index.
   */
  protected JRadioButton[] radioButtons;
  protected String[] trialTypes;
  protected String helpUrl;
  
  public static final String TRIAL_TYPE_PREF_KEY = "TrialType";
  public static final int DEFAULT_TRIAL_TYPE = 0;
  public static final String[] TRIAL_TYPE_NAMES = {"enterprise", 
      "professional", "pref.pagesetup.standard"};
  
  public TrialTypeDialog(String[] trialTypes, String headerImage, String logoImage, boolean trial, String helpUrl) {
    this.trial = trial;
    this.trialTypes = trialTypes;
    this.helpUrl = helpUrl;
    URL imageUrl = ClassLoader.getSystemResource(logoImage);
    SetIconImage(new ImageIcon(imageUrl));
    SetGridAndTitle();
    SetImage(headerImage);
    SetMainPanel(createContentPanel());
    
    // Trial mode gets back and next labels; otherwise only the next button is relabelled, as OK.
    if (trial) {
      backText = "< " + bundle.getString("reg.back");
      nextText = bundle.getString("reg.next") + " >";
    } else {
      nextText = LocalizedStrings.getString(bundle, "button.ok");
    }
    
    initButtons();
    ShowDialog();
  }

  @Override
  protected JPanel createContentPanel() {

    JPanel panel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    panel.setLayout(gridbag);
    
    JLabel comment = new JLabel("<html>" + LocalizedStrings.getString(bundle, "select.trial.type") + "</html>");
    c.gridx = 0;
    // A RELATIVE gridy puts each added component in the next row of the single column.
    c.gridy = GridBagConstraints.RELATIVE;
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    panel.add(comment, c);

    JLabel link = new JLabel(helpUrl);
    link.setForeground(Color.blue.darker());
    link.addMouseListener(new HyperlinkMouseHandler(link, AbstractApplication.GetBrowserOpener(), helpUrl));
    // A 20-pixel gap separates the help link from the radio buttons, and the insets are reset so
    // later rows get none.
    c.insets = new Insets(0,0,20,0);
    panel.add(link, c);
    c.insets = new Insets(0,0,0,0);

    ButtonGroup gr = new ButtonGroup();
    radioButtons = new JRadioButton[trialTypes.length];
    for (int i=0; i<trialTypes.length; ++i) {
      radioButtons[i] = new JRadioButton(LocalizedStrings.getString(bundle, trialTypes[i]));
      gr.add(radioButtons[i]);
      panel.add(radioButtons[i], c);
    }
    
    JLabel note = new JLabel(LocalizedStrings.getString(bundle, "printable.note"));
    note.setBorder(comment.getBorder());
    panel.add(Box.createVerticalStrut(5), c);
    panel.add(note, c);
    
    // getDefaultTypeIndex must return a value in 0..trialTypes.length-1 or this line throws; it
    // runs inside this base constructor, before a subclass's own field initializers.
    radioButtons[getDefaultTypeIndex()].setSelected(true);
    
    return panel;
  }
  
  @Override
  protected boolean isPageValid() {
    return true;
  }

  private void initButtons() {
    // The back button is hidden in non-trial mode, where no back text was set.
    SetButtonPanel(3);
    
    if (!trial) {
      backButton.setVisible(false);
    }
  }

  @Override
  protected void onCancel() {
    // Trial mode uses the base cancel handling, and non-trial mode goes through closeIfFinished.
    if (trial) {
      super.onCancel();
    } else {
      closeIfFinished();
    }
  }

  @Override
  protected void advance(boolean wasFinished) {
    ChangeTrialType.SetShowOnload(false);
    
    // Takes the first selected button, or index 0 if none is selected; for example, with the third
    // button selected, 2 is stored.
    int i;
    for (i=0; i<trialTypes.length; ++i) {
      if (radioButtons[i].isSelected()) {
        break;
      }
    }
    if (i >= trialTypes.length) i = 0; // should not get here
    
    Preferences p = Preferences.userNodeForPackage(AbstractApplication.getAppClass());
    p.putInt(TRIAL_TYPE_PREF_KEY, i);
  }
  
  /**
   * Subclasses supply the index that is preselected when the content is built.
   */
  public abstract int getDefaultTypeIndex();
  
  public static int loadTrialType() {
    Preferences p = Preferences.userNodeForPackage(AbstractApplication.getAppClass());
    int i = p.getInt(TRIAL_TYPE_PREF_KEY, DEFAULT_TRIAL_TYPE);
    // Values outside 0..2, the index range of the three TRIAL_TYPE_NAMES, fall back to 0; for
    // example, a stored 5 or -1 both return 0.
    if (i < 0 || i >= TRIAL_TYPE_NAMES.length) i = DEFAULT_TRIAL_TYPE;
    return i;
  }
}
