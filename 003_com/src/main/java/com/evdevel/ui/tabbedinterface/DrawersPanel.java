/*
 * Builds a vertical accordion of drawers, where each drawer has a clickable title bar made of
 * image slices and a content panel that shows only while that drawer is current. AddDrawer appends
 * a Drawer, using its position as the index, and rebuilds the whole grid through PaintDrawers.
 * PaintDrawers stacks the drawers one per row, adds the optional width strut and north glue, then
 * reapplies the selection. A click on a title calls the outer SelectDrawer, which stores
 * mCurrentDrawer and opens that drawer while closing all others. Each Drawer's mouse handler reads
 * mCurrentDrawer and ignores events on the open drawer.
 */
package com.evdevel.ui.tabbedinterface;

import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DrawersPanel extends WPanel {
   /**
    * Holds Drawer instances in the order they were added; each drawer's mIndex equals its position
    * here, which is what RefreshSelection compares against mCurrentDrawer.
    */
   private Vector        mDrawers                   = new Vector();
   /**
    * Minimum width in pixels, enforced by a horizontal strut; zero or a negative value adds no
    * strut.
    */
   private int           mWidth;
   /**
    * Index of the open drawer; it starts at 0, so the first drawer added opens at once, and a
    * value outside 0 to size-1 leaves every drawer closed.
    */
   private int           mCurrentDrawer;
   /**
    * Only kNorthAlignment changes the layout in PaintDrawers; other values add nothing after the
    * drawers.
    */
   private int           mAlignment;
   /**
    * Title bars use a left cap, a right cap and a stretched middle for each of the normal, hover
    * and selected states. The arrow icons follow those states, and the vertical and footer slices
    * frame the open content; all are loaded once for the class.
    */
   private static final ImageIcon kNormalLeft = AbstractUserInterface.getUiImageIcon("drawer-normal-left");
   private static final ImageIcon kNormalRight = AbstractUserInterface.getUiImageIcon("drawer-normal-right");
   private static final ImageIcon kNormalRepeat = AbstractUserInterface.getUiImageIcon("drawer-normal-repeat");
   private static final ImageIcon kHoverLeft = AbstractUserInterface.getUiImageIcon("drawer-hover-left");
   private static final ImageIcon kHoverRight = AbstractUserInterface.getUiImageIcon("drawer-hover-right");
   private static final ImageIcon kHoverRepeat = AbstractUserInterface.getUiImageIcon("drawer-hover-repeat");
   private static final ImageIcon kSelectedLeft = AbstractUserInterface.getUiImageIcon("drawer-selected-left");
   private static final ImageIcon kSelectedRight = AbstractUserInterface.getUiImageIcon("drawer-selected-right");
   private static final ImageIcon kSelectedRepeat = AbstractUserInterface.getUiImageIcon("drawer-selected-repeat");
   private static final ImageIcon kArrowNormal = AbstractUserInterface.getUiImageIcon("drawer-arrow-normal");
   private static final ImageIcon kArrowHover = AbstractUserInterface.getUiImageIcon("drawer-arrow-hover");
   private static final ImageIcon kArrowSelected = AbstractUserInterface.getUiImageIcon("drawer-arrow-selected");
   private static final ImageIcon kVerticalRepeat = AbstractUserInterface.getUiImageIcon("vertical-drawer-repeat");
   private static final ImageIcon kFooterRepeat = AbstractUserInterface.getUiImageIcon("drawer-footer-repeat");
   private static final ImageIcon kFooterLeft = AbstractUserInterface.getUiImageIcon("drawer-footer-left");
   private static final ImageIcon kFooterRight = AbstractUserInterface.getUiImageIcon("drawer-footer-right");
   public static final int        kNorthAlignment            = 0;
   public static final int        kSouthAlignment            = 1;
   public static final int        kCenterAlignment           = 2;

   /**
    * One accordion entry: a title bar in NORTH and a content container in CENTER that stays hidden
    * until Open is called.
    */
   class Drawer extends WPanel {
      private BackgroundLabel mTitleLeft;
      private BackgroundLabel mTitleRight;
      private BackgroundLabel mTitleCenter;
      private ShadowLabel     mTitleText;
      private ShadowLabel     mIcon;
      private ShadowLabel     mDescriptionText;
      private String          mTitle;
      private String          mDescription;
      private JPanel          mPanel;
      private WPanel          mContainer;
      private int             mIndex;

      public Drawer(String title, String description, JPanel panel, int index) {
         super(new BorderLayout());
         mTitle = title;
         mDescription = description;
         mPanel = panel;
         mIndex = index;
         BuildDrawer();
      }

      private void BuildDrawer() {
         mTitleLeft = new BackgroundLabel(kNormalLeft);
         mTitleRight = new BackgroundLabel(kNormalRight);
         mTitleCenter = new BackgroundLabel(kNormalRepeat, -1);
         mTitleText = new ShadowLabel(mTitle);
         mTitleText.setBorder(BorderFactory.createEmptyBorder(10, 5, 0, 5));
         mTitleText.setFont(mTitleText.getFont().deriveFont(16.0f));
         mIcon = new ShadowLabel("");
         mIcon.setIcon(kArrowNormal);
         mDescriptionText = new ShadowLabel(mDescription);
         mDescriptionText.setFont(mDescriptionText.getFont().deriveFont(Font.PLAIN).deriveFont(11.0f));
         mDescriptionText.setBorder(BorderFactory.createEmptyBorder(0, 5, 10, 5));
         WPanel titlePanel = new WPanel(new BorderLayout());
         titlePanel.add(mTitleLeft, BorderLayout.WEST);
         titlePanel.add(mTitleRight, BorderLayout.EAST);
         titlePanel.add(mTitleCenter, BorderLayout.CENTER);
         WPanel titleLabelsPanel = new WPanel(new GridLayout(2, 1));
         mTitleText.setHorizontalAlignment(SwingConstants.CENTER);
         mDescriptionText.setHorizontalAlignment(SwingConstants.CENTER);
         mTitleText.setVerticalAlignment(SwingConstants.CENTER);
         mDescriptionText.setVerticalAlignment(SwingConstants.CENTER);
         titleLabelsPanel.add(mTitleText);
         titleLabelsPanel.add(mDescriptionText);
         titleLabelsPanel.setOpaque(false);
         WPanel titleIconPanel = new WPanel(new BorderLayout());
         titleIconPanel.setOpaque(false);
         titleIconPanel.add(mIcon, BorderLayout.WEST);
         titleIconPanel.add(titleLabelsPanel, BorderLayout.CENTER);
         // The arrow and text sit inside the middle slice, so they draw over its background image.
         mTitleCenter.add(titleIconPanel, BorderLayout.CENTER);
         mContainer = new WPanel(new BorderLayout());
         // The caller's panel is framed on the left and right by vertical strips and underneath by
         // the footer, so hiding mContainer hides all of them together.
         mContainer.add(mPanel, BorderLayout.CENTER);
         VerticalBackgroundLabel verticalLeft = new VerticalBackgroundLabel(kVerticalRepeat,
                                                                            -1);
         VerticalBackgroundLabel verticalRight = new VerticalBackgroundLabel(kVerticalRepeat,
                                                                             -1);
         mContainer.add(verticalLeft, BorderLayout.WEST);
         mContainer.add(verticalRight, BorderLayout.EAST);
         WPanel bottomPanel = new WPanel(new BorderLayout());
         bottomPanel.add(new BackgroundLabel(kFooterLeft), BorderLayout.WEST);
         bottomPanel.add(new BackgroundLabel(kFooterRight), BorderLayout.EAST);
         bottomPanel.add(new BackgroundLabel(kFooterRepeat, -1), BorderLayout.CENTER);
         bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
         mContainer.add(bottomPanel, BorderLayout.SOUTH);
         add(titlePanel, BorderLayout.NORTH);
         add(mContainer, BorderLayout.CENTER);
         // Every drawer starts closed; RefreshSelection decides which one to open.
         mContainer.setVisible(false);
         // One listener is shared by every piece of the title bar, so a click or hover anywhere on
         // it behaves the same. Each handler returns early for the open drawer, so entering and
         // leaving cannot replace its selected images and clicking it again does nothing.
         MouseAdapter listener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
               if (mIndex == mCurrentDrawer)
                  return;
               SelectDrawer(mIndex);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
               if (mIndex == mCurrentDrawer)
                  return;
               SetHover(true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
               if (mIndex == mCurrentDrawer)
                  return;
               SetHover(false);
            }
         };
         mTitleCenter.addMouseListener(listener);
         mTitleRight.addMouseListener(listener);
         mTitleLeft.addMouseListener(listener);
         mTitleText.addMouseListener(listener);
         mDescriptionText.addMouseListener(listener);
         mIcon.addMouseListener(listener);
      }

      /**
       * true swaps in the hover slices and arrow, false restores the normal ones; Close also
       * passes false, which clears any leftover hover look.
       */
      private void SetHover(boolean not) {
         mTitleLeft.SetImage(not ? kHoverLeft : kNormalLeft);
         mTitleRight.SetImage(not ? kHoverRight : kNormalRight);
         mTitleCenter.SetImage(not ? kHoverRepeat : kNormalRepeat);
         mIcon.setIcon(not ? kArrowHover : kArrowNormal);
         mTitleLeft.repaint();
         mTitleRight.repaint();
         mTitleCenter.repaint();
         mTitleText.repaint();
         mIcon.repaint();
      }

      private void SetSelected() {
         mTitleLeft.SetImage(kSelectedLeft);
         mTitleRight.SetImage(kSelectedRight);
         mTitleCenter.SetImage(kSelectedRepeat);
         mIcon.setIcon(kArrowSelected);
         mTitleLeft.repaint();
         mTitleRight.repaint();
         mTitleCenter.repaint();
         mTitleText.repaint();
         mIcon.repaint();
      }

      /**
       * The content becomes visible and the title bar switches to the selected images.
       */
      public void Open() {
         mContainer.setVisible(true);
         SetSelected();
      }

      public void Close() {
         mContainer.setVisible(false);
         SetHover(false);
      }
   }

   public DrawersPanel(int width, int alignment) {
      super(new GridBagLayout());
      mWidth = width;
      mAlignment = alignment;
      PaintDrawers();
   }

   private void PaintDrawers() {
      // The grid is rebuilt from scratch on each call, so earlier components are removed first and
      // rows are numbered again from 0.
      removeAll();
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.insets = new Insets(0, 0, 0, 0);
      // weightx 1 with HORIZONTAL fill stretches every drawer to the full panel width.
      constraints.weightx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.gridx = 0;
      constraints.gridy = 0;
      for (int i = 0; i < mDrawers.size(); i++) {
         add((Component)mDrawers.get(i), constraints);
         constraints.gridy++;
      }
      // gridy has already moved past the last drawer, so with three drawers in rows 0 to 2 the
      // strut goes in row 3 and sets the column's minimum width.
      if (mWidth > 0)
         add(Box.createHorizontalStrut(mWidth), constraints);
      if (mAlignment == kNorthAlignment) {
         // trailing glue keeps the drawers at the top
         constraints.gridy++;
         // This glue takes the row after the strut, and weighty 1 gives it all extra vertical
         // space, so the rows above keep their preferred height; with every weighty at 0,
         // GridBagLayout would centre the block vertically instead.
         constraints.weighty = 1;
         constraints.fill = GridBagConstraints.VERTICAL;
         add(Box.createGlue(), constraints);
      }
      // New drawers are built closed, so the selection must be reapplied after every rebuild.
      RefreshSelection();
      // revalidate recomputes the rebuilt layout before repaint draws it.
      revalidate();
      repaint();
   }

   public void AddDrawer(String title, String description, JPanel panel) {
      // The current size becomes the new drawer's index, which matches the position it takes after
      // the add.
      Drawer d = new Drawer(title, description, panel, mDrawers.size());
      mDrawers.add(d);
      PaintDrawers();
   }

   /**
    * Every drawer is visited: the current one opens with visible content and selected images, and
    * each other one closes with hidden content and normal images.
    */
   private void RefreshSelection() {
      for (int i = 0; i < mDrawers.size(); i++)
         if (i == mCurrentDrawer)
            ((Drawer)mDrawers.get(i)).Open();
         else
            ((Drawer)mDrawers.get(i)).Close();
   }

   /**
    * The index is not range-checked; for example, SelectDrawer(5) with three drawers closes all
    * three.
    */
   public void SelectDrawer(int drawer) {
      mCurrentDrawer = drawer;
      RefreshSelection();
   }
}
