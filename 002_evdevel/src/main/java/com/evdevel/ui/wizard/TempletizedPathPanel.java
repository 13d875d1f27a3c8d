/*
 * Lets the user switch on a templated output path for a RecipientSource and choose which path
 * items it uses and in what order. One instance works on either the local or the FTP path settings
 * of the template, chosen at construction. Local changes notify the destination panel, while FTP
 * changes refresh the tooltips with a sample path.
 */
package com.evdevel.ui.wizard;

import com.evdevel.AbstractApplication;
import com.evdevel.report.RecipientSource;
import com.evdevel.ui.AbstractDestinationPanel;
import com.evdevel.ui.SelectItemsAndOrder;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class TempletizedPathPanel extends JPanel {
  private JCheckBox mUseTempletizedCheck;
  private JButton mSetupTempletizedPathButton;
  /**
   * Fixed at construction; selects the FTP or local path settings of mTemplate in every handler.
   */
  private boolean mUseFTP;
  private RecipientSource mTemplate;
  private AbstractDestinationPanel mDestinationPanel;
  private WizardHost mParent;

  public TempletizedPathPanel(WizardHost parent, RecipientSource template, AbstractDestinationPanel dstPanel) {
    this(parent, template, dstPanel, false);
  }

  public TempletizedPathPanel(WizardHost parent, RecipientSource template, AbstractDestinationPanel dstPanel, boolean useFTP) {
    mTemplate = template;
    mDestinationPanel = dstPanel;
    mUseFTP = useFTP;
    mParent = parent;
    BuildPanel();
  }
  
  public void SetTemplate(RecipientSource template) { mTemplate = template; }

  public RecipientSource GetReportTemplate() { return mTemplate; }

  private void BuildPanel() {
    JPanel mainPanel = this;
    mainPanel.setLayout(new BorderLayout());
    JPanel outerPanel = new JPanel();
    outerPanel.setBorder(BorderFactory.createEmptyBorder());
    ResourceBundle res = AbstractApplication.GetResourceBundle();
    mUseTempletizedCheck = new JCheckBox(Messages.getString(res, "customreport.savetempletized"));
    outerPanel.add(mUseTempletizedCheck);
    mSetupTempletizedPathButton = new JButton(Messages.getString(res, "setup"));
    outerPanel.add(mSetupTempletizedPathButton);
    mUseTempletizedCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean useTmp = mUseTempletizedCheck.isSelected();
        // Local mode stores the flag and lets the destination panel react; FTP mode only stores
        // it. The setup button follows the check box either way.
        if (!mUseFTP) { if (mTemplate != null) mTemplate.setUseTempletizedPath(useTmp); if (mDestinationPanel != null) { mDestinationPanel.onPathChanged(); } }
        else if (mTemplate != null) mTemplate.setUseTempletizedFtpPath(useTmp);
        mSetupTempletizedPathButton.setEnabled(useTmp);
      }
    });
    mSetupTempletizedPathButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int[] order = null;
        boolean[] sel = null;
        if (!mUseFTP) {
          // Without a template the dialog opens on the default order and selection, but the check
          // below then discards its result.
          order = mTemplate != null ? mTemplate.getPathOrder() : RecipientSource.DEFAULT_PATH_ORDER;
          sel = mTemplate != null ? mTemplate.getPathSelection() : RecipientSource.DEFAULT_PATH_SELECTION;
        } else {
          order = mTemplate != null ? mTemplate.getFtpPathOrder() : RecipientSource.DEFAULT_PATH_ORDER;
          sel = mTemplate != null ? mTemplate.getFtpPathSelection() : RecipientSource.DEFAULT_PATH_SELECTION;
        }
        ResourceBundle res = AbstractApplication.GetResourceBundle();
        // The cast requires the hosting wizard window to be a JDialog.
        JDialog par = (JDialog) mParent.getWizard().getWindow();
        SelectItemsAndOrder order_dlg = new SelectItemsAndOrder(par, res, RecipientSource.PATH_ITEM_NAMES, order, sel, Messages.getString(res,
            "customize.path"), RecipientSource.DEFAULT_PATH_ORDER);
        // Only a return of 0 with a template present stores the new order and selection.
        if (order_dlg.Show() == 0 && mTemplate != null) {
          int[] newOrder = order_dlg.GetOrder();
          boolean[] newSel = order_dlg.GetSelect();
          if (!mUseFTP) {
            mTemplate.setPathOrder(newOrder); mTemplate.setPathSelection(newSel);
            if (mDestinationPanel != null) { mDestinationPanel.onPathChanged(); }
          } else { mTemplate.setFtpPathOrder(newOrder); mTemplate.setFtpPathSelection(newSel); UpdateFtpTooltip(); }
        }
      }
    });
    // FTP mode reads mTemplate here, so it must be non-null at construction.
    if (mUseFTP) UpdateFtpTooltip();
    mainPanel.add(outerPanel, BorderLayout.WEST);
    mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
  }

  /**
   * The setup button is enabled only when enabled is true and the check box is selected.
   */
  public void SetEnabled(boolean enabled) {
    mUseTempletizedCheck.setEnabled(enabled);
    mSetupTempletizedPathButton.setEnabled(enabled && mUseTempletizedCheck.isSelected());
  }

  /**
   * setSelected fires no action event, so this changes only the controls, not the template's flag.
   */
  public void SetUseTempletized(boolean useTempletized) {
    mUseTempletizedCheck.setSelected(useTempletized);
    mSetupTempletizedPathButton.setEnabled(mUseTempletizedCheck.isSelected());
  }

  public boolean GetUseTemplatized() { return mUseTempletizedCheck.isSelected(); }
  
  private void UpdateFtpTooltip() {
    // Builds a sample path from the FTP order and selection with "/" as separator and shows it on
    // both controls.
    String sample = RecipientSource.buildPath(mTemplate, mTemplate.getFtpPathOrder(), mTemplate.getFtpPathSelection(), "/");
    mSetupTempletizedPathButton.setToolTipText(sample); mUseTempletizedCheck.setToolTipText(sample);
  }
}
