/*
 * Builds a collapsible side panel with a header row (a title and an arrow toggle) above a white
 * GridBag column. Callers add rows to the column one call at a time: clickable action links, gaps,
 * line separators, bold captions and foldable categories. Every add method uses the shared
 * constraints field as a row cursor and keeps an invisible glue component in the last row with
 * weighty 1, so the rows stay packed at the top. The toggle's item listener drives toggle(), which
 * removes or re-adds the whole column and tells an optional listener. Category headers fold their
 * own inner panels separately, and action links run their QuickAction on mouse press.
 */
package com.evdevel.ui.quickaction;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.BackgroundPanel;
import com.evdevel.ui.LineSeparator;
import com.evdevel.ui.QuickAction;
import com.evdevel.ui.QuickCategory;
import com.evdevel.util.BorderUtils;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Component for managing and displaying a list of Quick Actions / Quick
 * Category associated structures. 
 * 
 * @see QuickAction
 * @see QuickCategory
 * 
 */
public class QuickActionsPanel extends JPanel {

    /**
     * Holds the title label in its center and the toggle at its east edge; it stays in the NORTH
     * slot even when the panel is collapsed.
     */
    private JPanel headerPanel;

    /**
     * The column of added rows. collapse() takes it out of the CENTER slot and expand() puts it
     * back, so collapsing hides every row at once.
     */
    private JPanel actionsPanel;

    /**
     * Shared by all add methods: gridy is the next free row, and weighty is 0 for content rows and
     * 1 only for the glue row, so any extra height falls below the content.
     */
    private GridBagConstraints constraints;

    // used to push the actions to the top when are less than needed
    private JComponent glue = (JComponent) Box.createGlue();

    /**
     * Unselected means expanded: its plain icon is the down arrow, and toggle() collapses the
     * panel when the button is selected.
     */
    private JToggleButton expandToggle;

    /**
     * Shown for the selected toggle and for a category header whose actions are hidden; the
     * rollover variants below replace these two while the pointer is over the toggle or header.
     */
    public final static ImageIcon arrowUpIcon = new ImageIcon(ClassLoader
            .getSystemResource("com/evdevel/ui/quickaction/arrow-up.png"));

    public final static ImageIcon arrowDownIcon = new ImageIcon(ClassLoader
            .getSystemResource("com/evdevel/ui/quickaction/arrow-down.png"));

    public final static ImageIcon arrowUpRolloverIcon = new ImageIcon(
            ClassLoader
                    .getSystemResource("com/evdevel/ui/quickaction/arrow-up-ro.png"));

    public final static ImageIcon arrowDownRolloverIcon = new ImageIcon(
            ClassLoader
                    .getSystemResource("com/evdevel/ui/quickaction/arrow-down-ro.png"));

    /**
     * Does not track the panel's state; it only gates notification. collapse() and expand() call
     * the listener while it is true, and setExpanded clears it around its own change. The real
     * state is read from the toggle by isExpanded().
     */
    private boolean expanded = true;

    /**
     * Optional; notifyListener skips the call while it is null.
     */
    private QuickActionsPanelListener listener;

    /**
     * Inserted by BreakString before each chosen space; its length of 4 is also used to move the
     * next search past the inserted tag.
     */
    private final static String LINE_BREAK = "<br>";

    /**
     * The panel starts expanded, because the toggle begins unselected and buildUi adds the column.
     * Registration runs last, so the manager receives a fully built panel.
     */
    public QuickActionsPanel() {
        super(new BorderLayout());
        // Lets the filler row show whatever the actions panel paints behind it.
        glue.setOpaque(false);

        buildUi();
        
        QuickActionsPanelManager.register(this);
        
    }

    private void buildUi() {

        this.headerPanel = new JPanel(new BorderLayout(0, 0));
        this.actionsPanel = new BackgroundPanel(new GridBagLayout());
        actionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        actionsPanel.setBackground(Color.white);
        setBackground(Color.white);
        actionsPanel.setOpaque(false);

        // After this only the row changes. Column 0, horizontal fill and full horizontal weight
        // stretch every row to the panel width; the northwest anchor keeps narrower content at the
        // top left.
        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.insets = new Insets(2, 3, 2, 0);

        JLabel quickActionsLabel = new JLabel(Message.Arg(AbstractApplication.GetResourceBundle(),"quick.actions"));
        quickActionsLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        headerPanel.add(quickActionsLabel, BorderLayout.CENTER);

        expandToggle = new JToggleButton();
        expandToggle.setToolTipText(Message.Arg(AbstractApplication.GetResourceBundle(),"expand.collapse.qa"));
        expandToggle.setFocusable(false);
        expandToggle.setContentAreaFilled(false);
        expandToggle.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        expandToggle.setMargin(new Insets(2, 2, 2, 2));
        expandToggle.setIcon(arrowDownIcon);
        expandToggle.setSelectedIcon(arrowUpIcon);

        expandToggle.setRolloverEnabled(true);
        expandToggle.setRolloverIcon(arrowDownRolloverIcon);
        expandToggle.setRolloverSelectedIcon(arrowUpRolloverIcon);
        expandToggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Every selection change ends up in toggle(), whether it comes from a click or from
        // setSelected in setExpanded.
        expandToggle.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                toggle();
            }
        });
        // The button already starts unselected, so this fires no item event.
        expandToggle.setSelected(false);
        headerPanel.add(expandToggle, BorderLayout.EAST);
        headerPanel.setBorder(BorderUtils.createBorder());
        add(headerPanel, BorderLayout.NORTH);
        add(actionsPanel, BorderLayout.CENTER);

    }

    /**
     * Adds one link row. The glue is taken out, the label goes into the glue's former row, and the
     * glue moves to the next row. Example: with two rows already added, gridy is 2 and the glue is
     * in row 2; the link lands in row 2 and the glue in row 3.
     */
    public void AddQuickAction(QuickAction quickAction) {
               
        // Content rows get no vertical weight, so they keep their preferred height.
        constraints.weighty = 0.0;
        actionsPanel.remove(glue);

        QuickActionLabel l = new QuickActionLabel(quickAction.getText());
        l.setIcon(quickAction.getIcon());
        // The description is wrapped with BreakString at 30 characters inside an HTML tooltip. The
        // description must be non-null, because BreakString reads its length.
        l.setToolTipText("<html>" + BreakString(quickAction.getDescription(), 30)
                + "</html>");
        l.addMouseListener(new QuickActionMouseListener(l, quickAction));

        actionsPanel.add(l, constraints);
        constraints.gridy++;

        constraints.weighty = 1.0;
        actionsPanel.add(glue, constraints);
        actionsPanel.revalidate();

    }

    /**
     * Same row pattern as AddQuickAction, but the row is a fixed 5-pixel vertical gap.
     */
    public void AddSeparator() {

        constraints.weighty = 0.0;
        actionsPanel.remove(glue);

        actionsPanel.add(Box.createVerticalStrut(5), constraints);
        constraints.gridy++;

        constraints.weighty = 1.0;
        actionsPanel.add(glue, constraints);
        actionsPanel.revalidate();

    }

    public void AddLineSeparator() {
        constraints.weighty = 0.0;
        actionsPanel.remove(glue);

        actionsPanel.add(new LineSeparator(SwingConstants.HORIZONTAL), constraints);
        constraints.gridy++;

        constraints.weighty = 1.0;
        actionsPanel.add(glue, constraints);
        actionsPanel.revalidate();
    }

    /**
     * Same row pattern, with a caption in the label's default font family and size made bold.
     */
    public void AddStringDelimiter(String string) {
        constraints.weighty = 0.0;
        actionsPanel.remove(glue);

        JLabel delimiter = new JLabel(string);
        delimiter.setFont(new Font(delimiter.getFont().getName(), Font.BOLD,
                delimiter.getFont().getSize()));
        actionsPanel.add(delimiter, constraints);
        constraints.gridy++;

        constraints.weighty = 1.0;
        actionsPanel.add(glue, constraints);
        actionsPanel.revalidate();

    }

    /**
     * Unlike the public add methods, this leaves the glue and weighty alone, so the caller must
     * already have removed the glue.
     */
    private void addLabelRow(JLabel label) {
        actionsPanel.add(label, constraints);
        constraints.gridy++;
    }

    /**
     * Adds two outer rows: the bold header, then an inner panel holding a rule, one link per
     * non-null action and a 5-pixel gap. The header sits in the outer column, so when its listener
     * hides the inner panel the header stays visible and the rows below move up.
     */
    @SuppressWarnings("unchecked")
    public void AddCategory(QuickCategory category) {

        constraints.weighty = 0.0;
        actionsPanel.remove(glue);

        final JPanel innerPanel = new JPanel(new GridBagLayout());
        innerPanel.setBackground(Color.white);
        innerPanel.setOpaque(false);

        final JLabel header = createCategoryLabel(category, innerPanel);

        // The inner panel keeps its own row counter, separate from the outer constraints, and its
        // rows have no left inset.
        GridBagConstraints innerConstraints = new GridBagConstraints();
        innerConstraints.fill = GridBagConstraints.HORIZONTAL;
        innerConstraints.anchor = GridBagConstraints.NORTHWEST;

        innerConstraints.gridx = 0;
        innerConstraints.gridy = 0;
        innerConstraints.weightx = 1;
        innerConstraints.insets = new Insets(2, 0, 2, 0);

        // Runs while weighty is still 0 and the glue is out, so the header takes the next outer
        // row.
        addLabelRow(header);
        innerPanel.add(new LineSeparator(SwingConstants.HORIZONTAL),
                innerConstraints);
        innerConstraints.gridy++;

        // Actions are read by index and cast to QuickAction. A null entry leaves no empty row,
        // because the inner row counter only advances when a link is added.
        for (int i = 0; i < category.getActions().size(); i++) {
            QuickAction quickAction = (QuickAction) category
                    .getActions().get(i);
            if (quickAction == null) {
                // missing actions are skipped
                continue;
            }
            QuickActionLabel linkLabel = new QuickActionLabel(quickAction
                    .getText());
            linkLabel.setIcon(quickAction.getIcon());
            linkLabel.setToolTipText("<html>"
                    + BreakString(quickAction.getDescription(), 30)
                    + "</html>");
            linkLabel.addMouseListener(new QuickActionMouseListener(linkLabel,
                    quickAction));
            innerPanel.add(linkLabel, innerConstraints);
            innerConstraints.gridy++;
        }
        innerPanel.add(Box.createVerticalStrut(5), innerConstraints);
        actionsPanel.add(innerPanel, constraints);
        // The new inner panel is visible, so this picks the down arrow, the same icon
        // CategoryLabelListener shows for an open category.
        header.setIcon(innerPanel.isVisible() ? arrowDownIcon : arrowUpIcon);
        constraints.gridy++;

        constraints.weighty = 1.0;
        actionsPanel.add(glue, constraints);
        actionsPanel.revalidate();
        actionsPanel.repaint();

    }

    /**
     * Leaves only the header in place; removing a column that is already gone changes nothing.
     * Sends false to the listener unless setExpanded has suspended notification.
     */
    @SuppressWarnings("unchecked")
    void collapse() {

        remove(actionsPanel);
        revalidate();
        if (expanded) {
            notifyListener(false);
        }
    }

    /**
     * Adding the column while it is already present only re-adds it, because Swing detaches a
     * child before adding it again. Sends true to the listener unless notification is suspended.
     */
    @SuppressWarnings("unchecked")
    void expand() {

        add(actionsPanel, BorderLayout.CENTER);
        revalidate();
        if (expanded) {
            notifyListener(true);
        }
    }

    /**
     * Sets the state without notifying: the toggle is selected for collapsed and cleared for
     * expanded. toggle() is called directly so the layout matches even when the selection did not
     * change. When it did change, the item listener has already run toggle(), so the same state is
     * applied twice. The flag is always left true afterwards.
     */
    void setExpanded(boolean expanded) {
        this.expanded = false;
        this.expandToggle.setSelected(!expanded);
        toggle();
        this.expanded = true;
    }

    private void notifyListener(boolean expand) {
        if (this.listener != null) {
            this.listener.expansionChanged(this, expand);
        }
    }

    void setListener(QuickActionsPanelListener listener) {
        this.listener = listener;
    }

    /**
     * Inserts LINE_BREAK before spaces so HTML text wraps. Text of at most breakPoint characters
     * comes back unchanged; otherwise the first space at or after breakPoint gets a break. Example
     * with breakPoint 5: "one two three four" becomes "one two<br> three<br> four". breakPoint
     * must be positive, or the search would keep restarting on the same space.
     */
    public static String BreakString(String text, int breakPoint) {

        if (text.length() <= breakPoint) {
            return text;
        }
        StringBuffer buff = new StringBuffer(text);
        int idx = -1;
        for (int start = breakPoint; (idx = buff.toString().indexOf(" ",
                start)) != -1; start = breakPoint + idx + LINE_BREAK.length()) {
            // Replacing an empty range inserts the tag, so the space itself stays after the tag.
            buff.replace(idx, idx, LINE_BREAK);
        }

        return buff.toString();
    }
    
    protected void toggle() {
               
        if (expandToggle.isSelected()) {
            collapse();
        } else {
            expand();
        }
        expandToggle.revalidate();
    }

    /**
     * Reads the state from the button, not from the expanded field.
     */
    protected boolean isExpanded() {
        return !expandToggle.isSelected();
    }

    protected JLabel createCategoryLabel(QuickCategory category,
            final JPanel innerPanel) {
        final JLabel header = new JLabel(category.getName());
        header.setFont(new Font(header.getFont()
                .getName(), Font.BOLD, header.getFont().getSize()));
        header.addMouseListener(new CategoryLabelListener(header, innerPanel));        
        header.setToolTipText(Message.Arg(AbstractApplication.GetResourceBundle(),"expand.collapse.qc"));
        header.setOpaque(false);
        return header;
    }

    /**
     * Mouse listener used to display the pointer hand cursor and swapping
     * arrow icons when inside the category area.
     * 
     * 
     */
    public class CategoryLabelListener extends MouseAdapter {

        /**
         * Cursor saved on mouse entry and put back on exit. It is null before the first entry; in
         * that case exit sets the default cursor.
         */
        private Cursor savedCursor;

        private JLabel label;

        private JPanel panel;

        public CategoryLabelListener(final JLabel label, final JPanel panel) {
            this.label = label;
            this.panel = panel;
        }

        /**
         * Clearing the hover state first restores the cursor and the plain icon. Then the inner
         * panel's visibility flips and the icon follows it: down when shown, up when hidden.
         */
        @SuppressWarnings("unchecked")
        public void mousePressed(MouseEvent e) {
            mouseExited(e);
            panel.setVisible(!panel.isVisible());
            label.setIcon(panel.isVisible() ? arrowDownIcon
                    : arrowUpIcon);
        }

        public void mouseEntered(MouseEvent e) {
            savedCursor = label.getCursor();
            label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            label.setIcon(panel.isVisible() ? QuickActionsPanel.arrowDownRolloverIcon
                    : QuickActionsPanel.arrowUpRolloverIcon);
        }

        public void mouseExited(MouseEvent e) {
            if (savedCursor != null) {
                label.setCursor(savedCursor);
            } else {
                label.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
            label.setIcon(panel.isVisible() ? QuickActionsPanel.arrowDownIcon
                    : QuickActionsPanel.arrowUpIcon);
        }

    }

    /**
     * Link label that reports a fixed 10 by 16 size, so in the stretched GridBag rows its width
     * comes from the column, not from its text. It underlines its text while highlighted.
     */
    public static class QuickActionLabel extends JLabel {

        private boolean highlighted = false;

        public QuickActionLabel(String text) {
            super(text);
            this.setOpaque(false);
        }

        public Dimension getMinimumSize() {
            return new Dimension(10, 16);
        }

        public Dimension getPreferredSize() {
            return new Dimension(10, 16);
        }

        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
            this.repaint();
        }

        /**
         * Draws the underline after the normal paint. It starts just past the icon (icon width
         * plus the gap) and spans the measured text width, at a y equal to the font's line height.
         * Example: a 16-pixel icon with the default gap of 4 starts the line at x 20.
         */
        public void paint(Graphics g) {
            super.paint(g);
            if (highlighted) {
                Graphics2D g2d = (Graphics2D) g;
                int textWidth = getFontMetrics(getFont()).stringWidth(getText());
                int offset = 0;
                if (this.getIcon() != null) {
                    offset = this.getIcon().getIconWidth() + this.getIconTextGap();
                }
                int yCoord = getFontMetrics(getFont()).getHeight();
                g2d.setColor(this.getForeground());
                g2d.drawLine(offset, yCoord, offset + textWidth, yCoord);
            }
        }

    }

    public static class QuickActionMouseListener extends MouseAdapter {

        private Cursor savedCursor;

        private QuickActionLabel label;

        private QuickAction item;

        /**
         * This is the color restored when the pointer leaves or the label is pressed, not a hover
         * color. It starts equal to the resting blue set in the constructor, so setHoverColor
         * changes only the color shown after hover.
         */
        private Color hoverColor = Color.blue.darker();

        public void setHoverColor(Color hoverColor) {
            this.hoverColor = hoverColor;
        }

        public QuickActionMouseListener(QuickActionLabel label,
                QuickAction item) {

            this.label = label;
            this.item = item;
            this.label.setForeground(Color.blue.darker());

        }

        /**
         * Leaving the hover state first puts the label back to its resting look before the action
         * runs.
         */
        public void mousePressed(MouseEvent e) {
            mouseExited(e);
            item.execute();
        }

        public void mouseEntered(MouseEvent e) {
            label.setForeground(Color.red.darker());
            label.setHighlighted(true);
            // Saved on every entry; mouseExited restores it.
            savedCursor = label.getCursor();
            label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        public void mouseExited(MouseEvent e) {
            label.setForeground(hoverColor);
            label.setHighlighted(false);
            if (savedCursor != null) {
                label.setCursor(savedCursor);
            } else {
                label.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

}
