/*
 * AnalysisSection builds a matched pair of top and bottom panels for one compared field, each
 * holding a title label and a value label inside its own value panel. The constructor chooses the
 * layout once: with inline titles a bold field name sits west of the value, otherwise the field
 * name goes into a titled border and the title label sits below the value until setFormattedTexts
 * fills it. setValues normalizes comma spacing, stores the shown texts for the getters and colours
 * the backgrounds according to the highlighted flag, so setHighlighted must come before setValues
 * to have any effect. A mouse press in either half scrolls the other half's container to its
 * counterpart panel, and ExtendedLabel gives every label the Dialog font one point larger.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Messages;
import com.evdevel.util.UrlUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Panel that shows comparation results.
 */
public class AnalysisPanel {

    /**
     * A pair of panels, top and bottom, each showing a titled value of the two
     * compared analyses.
     */
    public static class AnalysisSection {

        private JPanel topPanel;
        private JPanel bottomPanel;
        private ExtendedLabel topTitleLabel;
        private ExtendedLabel bottomTitleLabel;
        private JPanel topContainer;
        private JPanel bottomContainer;
        private ExtendedLabel topValueLabel;
        private ExtendedLabel bottomValueLabel;
        private JPanel topValuePanel;
        private JPanel bottomValuePanel;
        private String firstText;
        private String secondText;

        /**
         * Shows or hides the title labels; ignored when titles are inline
         */
        public void setLabelsVisible(boolean show) {
            // In inline mode the title label holds the field name beside the value, so it stays as
            // it is whatever show asks for.
            if (inlineTitles) {
                return;
            }
            if (topTitleLabel.isVisible() != show) {
                topTitleLabel.setVisible(show);
            }
            if (bottomTitleLabel.isVisible() != show) {
                bottomTitleLabel.setVisible(show);
            }
        }

        /**
         * Sets new formatted texts
         */
        public void setFormattedTexts(String[] firstLabel, Color firstColor,
            String[] secondLabel, Color secondColor) {
            // Each label array needs at least two entries: entry 0 is shown bold in the given
            // colour, turned into a hex string for the font tag, and entry 1 goes on a second
            // line. A null array blanks the label, and its colour is then never read.
            if (firstLabel != null) {
                topTitleLabel
                    .setText("<html><b><font color=#"
                        + UrlUtils.ToHexString(firstColor) + ">" + firstLabel[0]
                        + "</font></b><br>" + firstLabel[1] + "</html>");
            }
            else {
                topTitleLabel.setText("");
            }
            if (secondLabel != null) {
                bottomTitleLabel.setText("<html><b><font color=#"
                    + UrlUtils.ToHexString(secondColor) + ">" + secondLabel[0]
                    + "</font></b><br>" + secondLabel[1] + "</html>");
            }
            else {
                bottomTitleLabel.setText("");
            }
        }

        /**
         * Loads in 2 values
         */
        public void setValues(String firstValue, String secondValue) {
            // The flag is read at call time, so changing it only shows after the next setValues.
            // Both the value panel and the label get the same colour.
            if (highlighted) {
                Color[] colors = getHighlightColors(firstValue, secondValue);
                topValuePanel.setBackground(colors[0]);
                bottomValuePanel.setBackground(colors[1]);
                topValueLabel.setBackground(colors[0]);
                bottomValueLabel.setBackground(colors[1]);
            }
            else {
                topValuePanel.setBackground(Color.WHITE);
                bottomValuePanel.setBackground(Color.WHITE);
                topValueLabel.setBackground(Color.WHITE);
                bottomValueLabel.setBackground(Color.WHITE);
            }
            // The regex drops any whitespace around each comma and puts back exactly one space, so
            // "a ,b" becomes "a, b". Null or empty input shows the localized "empty" text instead.
            String firstValueFormatted =
                (firstValue == null || firstValue.length() == 0)
                    ? Messages.GetString(AbstractApplication.GetResourceBundle(),
                        "empty") : firstValue.replaceAll("\\s*,\\s*", ", ");
            // Only a space is added after each comma here and surrounding whitespace is kept, so
            // "a,b" becomes "a, b" but "a , b" becomes "a ,  b".
            String secondValueFormatted =
                (secondValue == null || secondValue.length() == 0)
                    ? Messages.GetString(AbstractApplication.GetResourceBundle(),
                        "empty") : secondValue.replaceAll(",", ", ");

            // The stored texts are the formatted forms, including the "empty" placeholder, not the
            // raw arguments; the getters return these.
            this.firstText = firstValueFormatted;
            this.secondText = secondValueFormatted;

            // The "<html>" prefix makes the JLabel render HTML, so the value is escaped first and
            // characters such as "<" or "&" show literally.
            this.topValueLabel
                .setText("<html>" + UrlUtils.EscapeHtml(firstValueFormatted) + "</html>");
            this.bottomValueLabel.setText("<html>"
                + UrlUtils.EscapeHtml(secondValueFormatted) + "</html>");
        }

        /**
         * @return the first value set on the panel
         */
        public String getFirstText() {
            return firstText;
        }

        /**
         * @return the second value set on the panel
         */
        public String getSecondText() {
            return secondText;
        }

        /**
         * @return the first or seconds value set on the panel
         */
        public String getValue(boolean firstValue) {
            // true returns the top text and false the bottom one; both are null until setValues
            // has run.
            return (firstValue) ? firstText : secondText;
        }

        /**
         * @return the background colors of the two values
         */
        private Color[] getHighlightColors(String firstValue,
            String secondValue) {
            // The test works on the raw arguments and is null-safe: two nulls count as equal and
            // stay white, while "x" against null is highlighted. Null and "" also count as
            // different here, although both display the same "empty" text.
            if (firstValue == null ? secondValue != null
                : !firstValue.equals(secondValue)) {
                return new Color[]{KeywordAnalyzerReport.kHighlightColor,
                    KeywordAnalyzerReport.kHighlightColor};
            }
            return new Color[]{Color.WHITE, Color.WHITE};
        }

        /** Indicates if this panel's values should be highlighted */
        private boolean highlighted = false;

        /** Indicates if this panel's inline titles shows */
        private boolean inlineTitles = false;

        /**
         * Constructor
         * @param title resource key of the title
         * @param inlineTitles if the titles are shown inline next to the values
         * @param topContainer container scrolled to show the top panel
         * @param bottomContainer container scrolled to show the bottom panel
         */
        public AnalysisSection(String title, boolean inlineTitles,
            JPanel topContainer, JPanel bottomContainer) {
            // The containers are kept only for the scroll listeners, which scroll them when the
            // opposite half is pressed.
            this.inlineTitles = inlineTitles;
            this.topContainer = topContainer;
            this.bottomContainer = bottomContainer;

            topTitleLabel = new ExtendedLabel();
            bottomTitleLabel = new ExtendedLabel();

            topValueLabel = new ExtendedLabel();
            bottomValueLabel = new ExtendedLabel();

            topPanel = new JPanel(new BorderLayout());
            topPanel.setBackground(Color.WHITE);

            bottomPanel = new JPanel(new BorderLayout());
            bottomPanel.setBackground(Color.WHITE);

            topValuePanel = new JPanel(new BorderLayout());
            bottomValuePanel = new JPanel(new BorderLayout());
            topValuePanel.setBackground(Color.WHITE);
            bottomValuePanel.setBackground(Color.WHITE);
            topValuePanel.add(topValueLabel, BorderLayout.CENTER);
            bottomValuePanel.add(bottomValueLabel, BorderLayout.CENTER);

            // Border mode: each panel gets its own TitledBorder built from the same resource key,
            // and the title label goes south of the value, empty until setFormattedTexts is
            // called.
            if (!inlineTitles) {
                setTitledBorder(
                    topPanel,
                    BorderFactory.createTitledBorder(Messages.GetString(
                        AbstractApplication.GetResourceBundle(), title)));
                setTitledBorder(
                    bottomPanel,
                    BorderFactory.createTitledBorder(Messages.GetString(
                        AbstractApplication.GetResourceBundle(), title)));

                topPanel.add(topTitleLabel, BorderLayout.SOUTH);
                topPanel.add(topValuePanel, BorderLayout.CENTER);

                bottomPanel.add(bottomTitleLabel, BorderLayout.SOUTH);
                bottomPanel.add(bottomValuePanel, BorderLayout.CENTER);

            }
            else {
                // Inline mode: the resolved title is escaped, made bold and followed by a colon
                // and a non-breaking space so it never wraps away from the value.
                topTitleLabel.setText("<html><b>"
                    + UrlUtils.EscapeHtml(Messages.GetString(
                        AbstractApplication.GetResourceBundle(), title))
                    + ":&nbsp;</b></html>");
                topPanel.add(topTitleLabel, BorderLayout.WEST);
                topPanel.add(topValuePanel, BorderLayout.CENTER);

                bottomTitleLabel.setText("<html><b>"
                    + UrlUtils.EscapeHtml(Messages.GetString(
                        AbstractApplication.GetResourceBundle(), title))
                    + ":&nbsp;</b></html>");
                bottomPanel.add(bottomTitleLabel, BorderLayout.WEST);
                bottomPanel.add(bottomValuePanel, BorderLayout.CENTER);
            }

            // This has to run after all labels and panels exist, because the listeners are
            // registered on them.
            addScrollListeners();
        }

        /**
         * Adds mouse listeners
         */
        private void addScrollListeners() {
            // A press anywhere in the top half brings the bottom counterpart into view; the other
            // events are ignored.
            MouseListener syncronousScroller = new MouseListener() {
                public void mouseClicked(MouseEvent e) {
                    // not interested
                }

                public void mousePressed(MouseEvent e) {
                    // getBounds is in the parent's coordinates, so this lands on bottomPanel when
                    // it sits directly inside bottomContainer.
                    bottomContainer.scrollRectToVisible(bottomPanel
                        .getBounds());
                }

                public void mouseReleased(MouseEvent e) {
                    // not interested
                }

                public void mouseEntered(MouseEvent e) {
                    // not interested
                }

                public void mouseExited(MouseEvent e) {
                    // not interested
                }
            };
            // Mirror of the listener above: a press in the bottom half scrolls the top container
            // to the top panel.
            MouseListener syncronousScroller2 = new MouseListener() {
                public void mouseClicked(MouseEvent e) {
                    // not interested
                }

                public void mousePressed(MouseEvent e) {
                    topContainer.scrollRectToVisible(topPanel.getBounds());
                }

                public void mouseReleased(MouseEvent e) {
                    // not interested
                }

                public void mouseEntered(MouseEvent e) {
                    // not interested
                }

                public void mouseExited(MouseEvent e) {
                    // not interested
                }
            };
            // Each component of a half gets the listener, so a press on a label, on the value
            // panel or on the panel edge all trigger the scroll.
            topPanel.addMouseListener(syncronousScroller);
            topValueLabel.addMouseListener(syncronousScroller);
            topValuePanel.addMouseListener(syncronousScroller);
            topTitleLabel.addMouseListener(syncronousScroller);
            bottomPanel.addMouseListener(syncronousScroller2);
            bottomValueLabel.addMouseListener(syncronousScroller2);
            bottomValuePanel.addMouseListener(syncronousScroller2);
            bottomTitleLabel.addMouseListener(syncronousScroller2);
        }

        /**
         * Sets up nice formatting for texts
         */
        public void setTitledBorder(JPanel panel, TitledBorder border) {
            // Keeps the border's font family, then makes it bold and one point larger, so a 12
            // point title becomes 13 point bold.
            Font font = border.getTitleFont();
            border.setTitleFont(new Font(font.getName(), Font.BOLD, font
                .getSize() + 1));
            panel.setBorder(border);
        }

        /**
         * @param shouldshow if differing values should be highlighted
         */
        public void setHighlighted(boolean shouldshow) {
            // Only stored here; the backgrounds change on the next setValues call.
            this.highlighted = shouldshow;
        }

        /**
         * @return the top panel
         */
        public JPanel getTopPanel() {
            return topPanel;
        }

        /**
         * @return the bottom panel
         */
        public JPanel getBottomPanel() {
            return bottomPanel;
        }

    }

    /**
     * A JLabel using the Dialog font one size bigger.
     */
    public static class ExtendedLabel extends JLabel {

        /**
         * Constructor
         */
        public ExtendedLabel() {
            super();
            setupFont();
        }

        /**
         * Uses the Dialog font, one size bigger than the current font.
         */
        private void setupFont() {
            // Starts from the label's current font, keeps its style, raises the size by one and
            // swaps the family for Dialog, so an 11 point plain font becomes 12 point plain
            // Dialog.
            Font f = getFont();
            Font controlFont =
                new Font("Dialog", f.getStyle(), f.getSize()
                    + 1);
            setFont(controlFont);
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.JLabel#JLabel(String)
         */
        public ExtendedLabel(String text) {
            // Same font setup as the no-argument constructor, after the text is set.
            super(text);
            setupFont();
        }
    }
}
