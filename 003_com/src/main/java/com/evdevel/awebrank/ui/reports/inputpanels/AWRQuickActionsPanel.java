/*
 * Extends the shared quick-actions panel so that each category's open or closed state comes from
 * application storage. Titles are bold labels with a tooltip. An ExpandableCategory gets a
 * CategoryMouseListener that runs the inherited press handling and then flips the stored flag; any
 * other category gets the plain title listener. When a category is laid out, its items panel is
 * hidden if the stored flag says collapsed. Collapsing or expanding the whole panel also records
 * the panel's new state in the application.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.StyleGroup;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.util.LocalizedStrings;

import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Quick Action Panel in AWR
 * Overrides default quick action panel to keep the expanded state of
 * each category in the application storage
 */
@SuppressWarnings("serial")
public class AWRQuickActionsPanel extends QuickActionsPanel {

    @Override
    protected void DoExpandCollapseQuickActionPanel() {
        super.DoExpandCollapseQuickActionPanel();
        // Read after the superclass has toggled the panel, so the stored value reflects the new
        // state.
        AbstractApplication.SetQuickActionsMaximized(IsQuickActionsPanelEnable());
    }

    protected void SetCategoryExpandCollapseState(StyleGroup category, JPanel itemsPanel) {
        // Categories that are not ExpandableCategory have no stored flag, so their panels are left
        // untouched.
        if (!(category instanceof ExpandableCategory)) {
            //fall back to the default behavior
            return;
        }

        boolean categoryShown = ((ExpandableCategory) category).isExpanded();
        // This only hides the panel; an expanded category leaves visibility as it already is.
        if (!categoryShown) {
            itemsPanel.setVisible(false);
        }
    }

    @Override
    protected JLabel GetTitle(StyleGroup category, JPanel itemsPanel) {
        JLabel label = new JLabel(category.getName());
        Font font = label.getFont();
        label.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));

        if (category instanceof ExpandableCategory) {
            label.addMouseListener(new CategoryMouseListener((ExpandableCategory) category, label, itemsPanel));
        } else {
            // Non-expandable categories still react to clicks but store no state.
            label.addMouseListener(new CategoryTitleListener(label, itemsPanel));
        }
        label.setToolTipText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "expand.collapse.qc"));
        label.setOpaque(false);

        return label;
    }

    public class CategoryMouseListener extends CategoryTitleListener{

        private ExpandableCategory category;

        public CategoryMouseListener(ExpandableCategory category,
                JLabel titleLabel, JPanel itemsPanel) {
            super(titleLabel, itemsPanel);
            this.category = category;

        }

        @Override
        public void mousePressed(MouseEvent e) {
            super.mousePressed(e);
            // Flips the persisted flag after the inherited press handling, so the next layout of
            // this category starts in the new state.
            category.setExpanded(!category.isExpanded());
        }
    }


}
