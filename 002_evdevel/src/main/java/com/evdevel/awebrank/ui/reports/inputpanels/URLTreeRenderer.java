/*
 * Renders URL tree nodes into one shared panel, with a bold rank label on the left and the page
 * text on the right. A leaf that carries a DomainPage shows its path. A non-leaf that carries a
 * DomainValue shows that domain's rank. An empty path is shown as the all-pages caption and "/" as
 * the index-pages caption. Selection and normal colors are read once, from a JTextField and the
 * first tree rendered, and kept in static fields that every renderer instance shares.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.ui.UITreeNode;
import com.evdevel.ui.UrlTreeNode;
import com.evdevel.util.UrlUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class URLTreeRenderer extends DefaultTreeCellRenderer {

    /**
     * One panel is returned for every cell. Each call therefore overwrites its rank and colors
     * before it is painted.
     */
    private TreeSimpleRender mPanel = new TreeSimpleRender();

    /**
     * These captions are shown in place of an empty path and of the path "/".
     */
    private final static String kAllPages = " " + DomainPage.kAllPages;
    private final static String kIndexPages = " " + DomainPage.kIndexPages;

    /**
     * These are null until InitColors runs on the first render.
     */
    private static Color kSelectedForeGround;
    private static Color kSelectedBackGround;
    private static Color kNormalBackGround;
    private static Color kNormalForeGround;

    @Override
    public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row,
            final boolean hasFocus) {

        InitColors(tree);
        // to initialize the selected field
        selected = sel;

        String strValue;
        boolean setToolTip = false;

        // a URL tree node
        if (value instanceof UrlTreeNode) {
            UITreeNode node = (UITreeNode) value;
            Color nodeColor = kNormalForeGround;
            strValue = node.getLabel();

            if (leaf) {
                Object val = node.getUserObject();
                DomainPage page = null;
                if (val instanceof DomainPage) {
                    page = (DomainPage) val;
                }
                if (page != null) {
                    strValue = page.GetPage();

                    // The root path takes its rank from the owning domain. For example, a leaf
                    // whose page is "/" shows the domain's Google rank, while "/about" shows the
                    // page's own rank.
                    if (page.GetPage().equals("/")) {
                        DomainValue domain = page.GetDomain();
                        if (domain != null) {
                            mPanel.SetRank(domain.GetGoogleRank(), sel);
                        } else {
                            // A rank of -1 makes SetRank show empty text.
                            mPanel.SetRank(-1, sel);
                        }
                    } else {
                        mPanel.SetRank(page.GetGoogleRank(), sel);
                    }
                } else {
                    mPanel.SetRank(-1, sel);
                }
            } else {
                Object val = node.getUserObject();

                // Non-leaf nodes without a domain value show no rank.
                if (val instanceof DomainValue == false) {
                    mPanel.SetRank(-1, sel);
                } else {
                    DomainValue domain = (DomainValue) val;

                    mPanel.SetRank(domain.GetGoogleRank(), sel);
                }
            }

            // Maps the node text to a caption. An empty string becomes the all-pages caption, "/"
            // becomes the index-pages caption, and any other text is shown as it is.
            if (strValue == null) {
                strValue = "";
            } else if (strValue.length() == 0) {
                mPanel.SetText(kAllPages);
            } else if (strValue.equals("/")) {
                mPanel.SetText(kIndexPages);
            } else {
                mPanel.SetText(strValue);
            }

            if (node.getColor() != null) {
                nodeColor = node.getColor();
            }
            
            // SetColor runs after SetRank, so for an unselected node the rank text takes the node
            // color rather than the tree foreground.
            mPanel.SetColor(nodeColor, sel);

        } else {
            if (value != null) {
                // The text is trimmed, so a label made only of spaces also shows the all-pages
                // caption.
                strValue = value.toString().trim();

                if (strValue.length() == 0) {
                    mPanel.SetText(kAllPages);
                } else if (strValue.equals("/")) {
                    mPanel.SetText(kIndexPages);
                } else {
                    mPanel.SetText(strValue);
                }
            }

            mPanel.SetColor(Color.BLACK, sel);
        }

        if (leaf && tree.isEnabled()) {
            if (setToolTip) {
                mPanel.SetText(UrlUtils.formatUrl(getText()));
            }
        }

        return mPanel;
    }

    /**
     * This runs only once, guarded by the selected background being non-null. Later trees reuse
     * the colors captured from the first tree.
     */
    private static void InitColors(JTree tree) {
        if (kSelectedBackGround != null) {
            return;
        }
        // Fresh text fields supply the look and feel's selection colors.
        kSelectedForeGround = new JTextField().getSelectedTextColor();
        kSelectedBackGround = new JTextField().getSelectionColor();

        kNormalBackGround = tree.getBackground();
        kNormalForeGround = tree.getForeground();
    }

    static class TreeSimpleRender extends JPanel {

        private Font mNormalFont;
        private Font mBoldFont;
        private String mURL;
        private Color mURLColor;
        private JLabel mURLLabel;
        private JLabel mLabelRank;
        private String mRank;
        private Color mRankColor;

        public TreeSimpleRender() {
            super(new BorderLayout());

            setForeground(Color.white);
            setOpaque(true);
            mURLColor = new Color(0);
            mURLLabel = new JLabel();
            mNormalFont = mURLLabel.getFont();
            // The bold font copies the name and size of the default label font.
            mBoldFont = new Font(mNormalFont.getName(), Font.BOLD, mNormalFont.getSize());

            mURLLabel.setOpaque(true);

            mLabelRank = new JLabel();
            mLabelRank.setOpaque(true);
            mLabelRank.setFont(mBoldFont);
            // Leaves a 5-pixel gap to the right of the rank, before the URL text.
            mLabelRank.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));

            add(mURLLabel, BorderLayout.EAST);
            add(mLabelRank, BorderLayout.WEST);
        }

        public void SetText(String str) {
            mURL = str;
            mURLLabel.setText(mURL);
        }

        /**
         * A null color falls back to the tree foreground and switches the URL to bold. A selected
         * cell puts the selection colors on both labels.
         */
        public void SetColor(Color color, boolean selected) {
            mURLColor = color;

            if (mURLColor == null) {
                mURLColor = kNormalForeGround;
                mURLLabel.setFont(mBoldFont);
            } else {
                mURLLabel.setFont(mNormalFont);
            }

            if (!selected) {
                mURLLabel.setForeground(mURLColor);
                mLabelRank.setForeground(mURLColor);
                mURLLabel.setBackground(kNormalBackGround);
                mLabelRank.setBackground(kNormalBackGround);
            } else {
                mURLLabel.setForeground(kSelectedForeGround);
                mLabelRank.setForeground(kSelectedForeGround);
                mURLLabel.setBackground(kSelectedBackGround);
                mLabelRank.setBackground(kSelectedBackGround);
            }
        }

        /**
         * The rank is shown only in the pro edition and only when it is zero or more. For example,
         * a rank of 4 gives "4" and -1 gives an empty label. This also resets the rank label
         * colors, which a later SetColor call overrides.
         */
        public void SetRank(int rank, boolean selected) {
            if (FeatureFlags.isProEdition() && (rank >= 0)) {
                mRank = Integer.toString(rank);
            } else {
                mRank = "";
            }

            mLabelRank.setText(mRank);

            if (!selected) {
                mLabelRank.setForeground(kNormalForeGround);
                mLabelRank.setBackground(kNormalBackGround);
            } else {
                mLabelRank.setForeground(kSelectedForeGround);
                mLabelRank.setBackground(kSelectedBackGround);
            }
        }

        /**
         * Sets URL, rank and colors in a single call. A negative rank shows "-", and the rank is
         * shown only when showProPage is true.
         */
        public void Setup(String url, Color urlColor, int rank, Color rankColor, boolean selected, boolean showProPage) {
            mURL = url;
            mURLColor = urlColor;

            if (rank > -1) {
                mRank = Integer.toString(rank);
            } else {
                mRank = "-";
            }

            // The rank color is applied only when the cell is not selected.
            mRankColor = rankColor;

            mURLLabel.setText(mURL);

            if (mURLColor == null) {
                mURLColor = kNormalForeGround;
                mURLLabel.setFont(mBoldFont);
            } else {
                mURLLabel.setFont(mNormalFont);
            }

            mLabelRank.setText(showProPage ? mRank : "");

            if (!selected) {
                mURLLabel.setForeground(mURLColor);
                mLabelRank.setForeground(mRankColor);
                mLabelRank.setBackground(kNormalBackGround);
                mURLLabel.setBackground(kNormalBackGround);
            } else {
                mLabelRank.setForeground(kSelectedForeGround);
                mLabelRank.setBackground(kSelectedBackGround);
                mURLLabel.setForeground(kSelectedForeGround);
                mURLLabel.setBackground(kSelectedBackGround);
            }
        }
    }
}
