/*
 * Quick actions panel that keeps category expansion in step with the application. Toggling the
 * whole panel reports its new state to AbstractApplication. For QuickActionCategory categories,
 * the title's mouse listener also flips the category's stored expanded flag, which
 * SetCategoryExpandCollapseState uses to hide a collapsed category's panel. Other categories get
 * the base expand/collapse listener and keep no stored state.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.Category;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.util.Messages;

import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class AWRQuickActionsPanel extends QuickActionsPanel {

  @Override
  protected void DoExpandCollapseQuickActionPanel() {
    // The base toggle runs first, so the state reported below is the new one.
    super.DoExpandCollapseQuickActionPanel();

    // advise the Application that the quick action panel state changed
    AbstractApplication.SetQuickActionsMaximized(this.IsQuickActionsPanelEnable());
  }

  /**
   * Only hides the panels of collapsed QuickActionCategory items; it never makes a panel visible,
   * and other category types are left unchanged.
   */
  protected void SetCategoryExpandCollapseState(final Category category, final JPanel categoryPanel) {
    if (!(category instanceof QuickActionCategory))
      return;

    final QuickActionCategory quickActionCategory = (QuickActionCategory) category;

    if (!quickActionCategory.isExpanded())
      categoryPanel.setVisible(false);
  }

  @Override
  protected JLabel GetTitle(final Category category, final JPanel categoryPanel) {
    final JLabel title = new JLabel(category.getName());

    // Bold copy of the label's current font, with the same family and size.
    title.setFont(new Font(title.getFont().getName(), Font.BOLD, title.getFont().getSize()));

    if (category instanceof QuickActionCategory)
      title.addMouseListener(new CategoryToggleListener((QuickActionCategory) category, title, categoryPanel));
    else
      title.addMouseListener(new QuickActionsPanel.ExpandCollapseListener(title, categoryPanel));

    title.setToolTipText(Messages.getString(AbstractApplication.GetResourceBundle(), "expand.collapse.qc"));
    title.setOpaque(false);

    return title;
  }

  /** Class used to control the category expansion/collapse. */
  public class CategoryToggleListener extends QuickActionsPanel.ExpandCollapseListener {

    /** Local copy of the category. */
    private QuickActionCategory category;

    /** Creates a listener that also records the category's expansion state. */
    public CategoryToggleListener(final QuickActionCategory category, final JLabel titleLabel, final JPanel panelToToggle) {
      super(titleLabel, panelToToggle);
      this.category = category;
    }

    /** @param e mouse event */
    @Override
    public void mousePressed(final MouseEvent e) {
      // Each press flips the flag once, so two presses return it to its starting value.
      super.mousePressed(e);

      // toggle the stored expansion state of the category
      category.setExpanded(!category.isExpanded());
    }
  }
}
