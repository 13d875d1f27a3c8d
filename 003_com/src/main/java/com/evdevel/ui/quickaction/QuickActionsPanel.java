/*
 * Builds a white panel with a header row, a title plus an arrow toggle button, above a GridBag
 * content area. The content area holds action links, spacers, separators, bold delimiters and
 * collapsible categories. A click on the toggle runs DoExpandCollapseQuickActionPanel, then Hide
 * or Show, then NotifyManager, which reaches the listener the manager installs. ShowPanel applies
 * a state from outside with notification switched off. Every Add method shares one mutable
 * constraint and keeps a stretching glue in the last grid row, so entries stay packed at the top.
 */
package com.evdevel.ui.quickaction;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractListItem;
import com.evdevel.ui.GradientPanel;
import com.evdevel.ui.StyleGroup;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.UiUtils;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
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

/*****
 * QuickActionsPanel class is responsible for rendering a list of quick actions/categories
 * in a collapsible panel.
 *****/
public class QuickActionsPanel extends JPanel
{
    private JPanel mNorth;
    private JPanel mCenter;
    private GridBagConstraints mConstraint;
    /**
     * Filler that always occupies the row after the last entry with weighty 1, absorbing spare
     * height. Each public Add method removes it and re-adds it one row lower.
     */
    private JComponent mGlue = (JComponent) Box.createGlue();
    private JToggleButton mExpandCollapse;
    /**
     * Icons are loaded from the classpath when the class initialises. Down means expanded or
     * visible, up means collapsed or hidden, and the -ro variants are the hover versions.
     */
    public static final ImageIcon kUpArrow = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/arrow-up.png" ) );
    public static final ImageIcon kDownArrow = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/arrow-down.png" ) );
    public static final ImageIcon kRolloverUpArrow = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/arrow-up-ro.png" ) );
    public static final ImageIcon kRolloverDownArrow = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/arrow-down-ro.png" ) );
    /**
     * False only while ShowPanel runs, so a state applied from outside does not report back to the
     * manager.
     */
    private boolean mNotify = true;
    private StatusListener mStatusListener;

    /**
     * Tag that BreakString inserts; its length is used to step past each inserted tag.
     */
    private final static String kBR = "<br>";

    public QuickActionsPanel()
    {
        super( new BorderLayout() );
        mGlue.setOpaque( false );
        BuildPanel();
        // Must come after BuildPanel, because register immediately calls ShowPanel, which uses
        // mExpandCollapse and mCenter.
        QuickActionsManager.register( this );
    }

    private void BuildPanel()
    {
        mNorth = new JPanel( new BorderLayout( 0, 0 ) );
        mCenter = new GradientPanel( new GridBagLayout() );
        mCenter.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        mCenter.setBackground( Color.white );
        setBackground( Color.white );
        mCenter.setOpaque( false );

        // Shared by every Add method: column 0, full width, top-left, with gridy advanced after
        // each entry. GridBagLayout copies constraints when a component is added, so later changes
        // do not move earlier entries.
        mConstraint = new GridBagConstraints();
        mConstraint.fill = GridBagConstraints.HORIZONTAL;
        mConstraint.anchor = GridBagConstraints.NORTHWEST;
        mConstraint.gridx = 0;
        mConstraint.gridy = 0;
        mConstraint.weightx = 1;
        mConstraint.insets = new Insets( 2, 3, 2, 0 );
        JLabel label = new JLabel( LocalizedStrings.getString( AbstractApplication.getResourceBundle(), "quick.actions" ) );
        label.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
        mNorth.add( label, BorderLayout.CENTER );
        mExpandCollapse = new JToggleButton();
        mExpandCollapse.setToolTipText( LocalizedStrings.getString( AbstractApplication.getResourceBundle(), "expand.collapse.qa" ) );
        mExpandCollapse.setFocusable( false );
        mExpandCollapse.setContentAreaFilled( false );
        mExpandCollapse.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
        Insets margin = new Insets( 2, 2, 2, 2 );
        mExpandCollapse.setMargin( margin );
        // Unselected means expanded and shows the down arrow; selected means collapsed and shows
        // the up arrow.
        mExpandCollapse.setIcon( kDownArrow );
        mExpandCollapse.setSelectedIcon( kUpArrow );
        mExpandCollapse.setRolloverEnabled( true );
        mExpandCollapse.setRolloverIcon( kRolloverDownArrow );
        mExpandCollapse.setRolloverSelectedIcon( kRolloverUpArrow );
        mExpandCollapse.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        // Every selection change, whether from a click or from ShowPanel, re-applies the collapsed
        // or expanded state.
        mExpandCollapse.addItemListener(
                new ItemListener()
                {
                    public void itemStateChanged(ItemEvent e)
                    {
                        DoExpandCollapseQuickActionPanel();
                    }
                } );
        mExpandCollapse.setSelected( false );
        mNorth.add( mExpandCollapse, BorderLayout.EAST );
        mNorth.setBorder( UiUtils.BOTTOM_LINE_BORDER );
        add( mNorth, BorderLayout.NORTH );
        add( mCenter, BorderLayout.CENTER );
    }

    /**
     * Adds a quick action link to the panel.
     *
     * @param inAction - action that will be added to the panel
     */
    public void AddQuickAction( AbstractListItem inAction )
    {
        // Every Add method follows the same pattern. The new entry gets weighty 0 at the row the
        // glue held, gridy advances, then the glue returns with weighty 1 at the new last row. For
        // example, with entries in rows 0 and 1 and the glue in row 2, a new link takes row 2 and
        // the glue moves to row 3.
        mConstraint.weighty = 0;

        mCenter.remove( mGlue );
        UnderLineLabel label = new UnderLineLabel( inAction.getTitle() );
        label.setIcon( inAction.getIcon() );
        // The description is wrapped to lines of about 30 characters for the HTML tooltip. It must
        // be non-null, since BreakString calls length on it.
        label.setToolTipText( "<html>" + BreakString( inAction.getDescription(), 30 ) + "</html>" );
        label.addMouseListener( new ActionLabelListener( label, inAction ) );
        mCenter.add( label, mConstraint );
        mConstraint.gridy++;

        mConstraint.weighty = 1;
        mCenter.add( mGlue, mConstraint );
        mCenter.revalidate();
    }

    public void AddSeparator()
    {
        mConstraint.weighty = 0;

        mCenter.remove( mGlue );
        // A blank 5-pixel gap that takes up one row.
        mCenter.add( Box.createVerticalStrut( 5 ), mConstraint );
        mConstraint.gridy++;

        mConstraint.weighty = 1;
        mCenter.add( mGlue, mConstraint );
        mCenter.revalidate();
    }

    /**
     * Adds a general delimiter bar (line).
     */
    public void AddLineSeparator()
    {
        mConstraint.weighty = 0;

        mCenter.remove( mGlue );
        mCenter.add( new SunkenSeparator( SwingConstants.HORIZONTAL ), mConstraint );
        mConstraint.gridy++;

        mConstraint.weighty = 1;
        mCenter.add( mGlue, mConstraint );
        mCenter.revalidate();
    }

    /**
     * Adds a bold string label as a delimiter.
     *
     * @param inString text of the label
     */
    public void AddStringDelimiter( String inString )
    {
        mConstraint.weighty = 0;

        mCenter.remove( mGlue );
        JLabel lLabel = new JLabel( inString );
        lLabel.setFont( new Font( lLabel.getFont().getName(), Font.BOLD,
                lLabel.getFont().getSize() ) );
        mCenter.add( lLabel, mConstraint );
        mConstraint.gridy++;

        mConstraint.weighty = 1;
        mCenter.add( mGlue, mConstraint );
        mCenter.revalidate();
    }

    /**
     * Places a label at the current row and advances gridy without touching the glue or weighty.
     * The caller must already have removed the glue.
     */
    private void Addlabel( JLabel inLabel )
    {
        mCenter.add( inLabel, mConstraint );
        mConstraint.gridy++;
    }//Addlabel

    /**
     * Adds a bold, clickable category title row, then a nested panel row with its own constraints.
     * The nested panel holds a separator, one link per non-null style and a 5-pixel bottom gap.
     * Clicking the title toggles only that nested panel.
     */
    public void AddCategory( StyleGroup inCategory )
    {
        mConstraint.weighty = 0;

        mCenter.remove( mGlue );
        JPanel area = new JPanel( new GridBagLayout() );
        area.setBackground( Color.white );
        area.setOpaque( false );
        JLabel lTitleLabel = GetTitle( inCategory, area );

        GridBagConstraints lAreaConstraint = new GridBagConstraints();
        lAreaConstraint.fill = GridBagConstraints.HORIZONTAL;
        lAreaConstraint.anchor = GridBagConstraints.NORTHWEST;
        lAreaConstraint.gridx = 0;
        lAreaConstraint.gridy = 0;
        lAreaConstraint.weightx = 1;
        lAreaConstraint.insets = new Insets( 2, 0, 2, 0 );
        // The title is added before the area, so the title takes the current row and the area
        // takes the next one.
        Addlabel( lTitleLabel );

        area.add( new SunkenSeparator( SwingConstants.HORIZONTAL ), lAreaConstraint );
        lAreaConstraint.gridy++;

        for( int i = 0; i < inCategory.getStyles().size(); i++ )
        {
            AbstractListItem lStyle = (AbstractListItem) inCategory.getStyles().get( i );

            //avoid possible null styles
            if( lStyle != null )
            {
                UnderLineLabel lLabel = new UnderLineLabel( lStyle.getTitle() );
                lLabel.setIcon( lStyle.getIcon() );
                lLabel.setToolTipText( "<html>" + BreakString( lStyle.getDescription(), 30 ) + "</html>" );
                lLabel.addMouseListener( new ActionLabelListener( lLabel, lStyle ) );
                area.add( lLabel, lAreaConstraint );
                lAreaConstraint.gridy++;
            }
        }

        area.add( Box.createVerticalStrut( 5 ), lAreaConstraint );
        mCenter.add( area, mConstraint );
        // A new panel is visible, so the title starts with the down, expanded arrow.
        lTitleLabel.setIcon( area.isVisible() ? kDownArrow : kUpArrow );
        mConstraint.gridy++;
        mConstraint.weighty = 1;
        mCenter.add( mGlue, mConstraint );
        mCenter.revalidate();
        mCenter.repaint();
    }//AddCategory

    void Hide()
    {
        // Collapsing removes the whole content area instead of hiding it, so the panel shrinks to
        // its header row; Show re-adds it in the centre.
        remove( mCenter );
        revalidate();
        if( mNotify )
            NotifyManager( false );
    }

    void Show()
    {
        add( mCenter, BorderLayout.CENTER );
        revalidate();
        if( mNotify )
            NotifyManager( true );
    }

    /**
     * A selected button means collapsed, so status true sets the selection to false. The explicit
     * call covers the case where the selection does not change and no item event fires; when it
     * does change, the item listener runs too. mNotify stays false for both runs.
     */
    void ShowPanel( boolean status )
    {
        mNotify = false;
        mExpandCollapse.setSelected( !status );
        DoExpandCollapseQuickActionPanel();
        mNotify = true;
    }

    /**
     * Reports the new state, where true means expanded, and only when a listener has been set.
     */
    private void NotifyManager( boolean status )
    {
        if( mStatusListener != null )
            mStatusListener.onStatusChanged( this, status );
    }

    void SetStatusListener( StatusListener inStatusListener )
    {
        mStatusListener = inStatusListener;
    }//SetStatusListener

    /**
     * Inserts kBR before the first space found at least inMaxWidth characters after the start or
     * after the previous break. For example, "aaaa bbbb cccc" with width 6 is longer than 6, so
     * the search begins at index 6. The space at index 9 is found, giving "aaaa bbbb<br> cccc".
     * The next search starts at 19, past the end, so the loop stops. A null message throws
     * NullPointerException.
     */
    public static String BreakString( String inMsg, int inMaxWidth )
    {
        if( inMsg.length() <= inMaxWidth )
            return inMsg;
        StringBuffer lBuffer = new StringBuffer( inMsg );
        int lStartPos = inMaxWidth;
        int lLastSpace = -1;
        while( (lLastSpace = lBuffer.toString().indexOf( " ", lStartPos )) != -1 )
        {
            lBuffer.replace( lLastSpace, lLastSpace, kBR );
            // Steps over the inserted tag, so the next width is measured from the space that
            // follows the break.
            lStartPos = lLastSpace + kBR.length() + inMaxWidth;
        }

        return lBuffer.toString();
    }//BreakString

    protected void DoExpandCollapseQuickActionPanel()
    {
        if( mExpandCollapse.isSelected() )
        {
            Hide();
        }
        else
        {
            Show();
        }
        mExpandCollapse.revalidate();
    }//DoExpandCollapseQuickActionPanel

    /**
     * True while the panel is expanded, that is, while the toggle button is unselected.
     */
    protected boolean IsQuickActionsPanelEnable()
    {
        return !mExpandCollapse.isSelected();
    }

    /**
     * Builds the bold category title. Its listener toggles inArea, so the area must exist before
     * this is called.
     */
    protected JLabel GetTitle( StyleGroup inCategory, JPanel inArea )
    {
        JLabel label = new JLabel( inCategory.getName() );
        label.setFont( new Font( label.getFont().getName(), Font.BOLD,
                label.getFont().getSize() ) );

        label.addMouseListener( new CategoryTitleListener( label, inArea ) );
        label.setToolTipText( LocalizedStrings.getString( AbstractApplication.getResourceBundle(),
                "expand.collapse.qc" ) );
        label.setOpaque( false );
        return label;
    }//GetTitle

    public static class UnderLineLabel extends JLabel
    {
        /**
         * Set on hover by ActionLabelListener; when true, paint draws a line under the text.
         */
        private boolean mUnderLine = false;

        @Override
        public Dimension getMinimumSize()
        {
            // Fixed at 10x16. The shared constraint's horizontal fill and weightx 1 stretch the
            // width, so in the grid only the 16-pixel height takes effect.
            return new Dimension( 10, 16 );
        }//getMinimumSize

        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension( 10, 16 );
        }

        public void SetUnderLine( boolean inUnderLine )
        {
            mUnderLine = inUnderLine;
            repaint();
        }//SetUnderLine

        public UnderLineLabel( String inLabel )
        {
            super( inLabel );
            setOpaque( false );
        }//UnderLineLabel

        @Override
        public void paint( Graphics inGraphics )
        {
            super.paint( inGraphics );
            if( mUnderLine )
            {
                //paint the line that fakes the hyperlink underline
                Graphics2D g = (Graphics2D) inGraphics;
                // The line starts after the icon and its gap, spans the text width and sits one
                // font height down. This matches an icon placed left of left-aligned text.
                FontMetrics metrics = getFontMetrics( getFont() );
                int length = metrics.stringWidth( getText() );
                int gap = 0;
                if( getIcon() != null )
                {
                    gap = (getIcon().getIconWidth() + getIconTextGap());
                }
                int position = metrics.getHeight();
                g.setColor( getForeground() );
                g.drawLine( gap, position, gap + length, position );
            }//if..
        }//paint
    }//UnderLineLabel

    public static class ActionLabelListener extends MouseAdapter
    {
        private UnderLineLabel label;
        private AbstractListItem action;
        private Cursor savedCursor;
        /**
         * The colour restored on mouse exit. The constructor sets the same dark blue directly, so
         * setNormalColor only shows after the first hover ends.
         */
        private Color normalColor = Color.blue.darker();

        public void setNormalColor( Color normalColor )
        {
            this.normalColor = normalColor;
        }

        public ActionLabelListener( UnderLineLabel label, AbstractListItem item )
        {
            this.label = label;
            this.action = item;
            this.label.setForeground( Color.blue.darker() );
        }

        @Override
        public void mousePressed( MouseEvent e )
        {
            // Clears the hover colour, underline and cursor before calling isAvailable on the
            // item.
            mouseExited( e );
            action.isAvailable();
        }//mousePressed

        @Override
        public void mouseEntered( MouseEvent e )
        {
            label.setForeground( Color.red.darker() );
            label.SetUnderLine( true );
            // Saved so mouseExited can restore it. If exit or press comes with no earlier entry,
            // mouseExited falls back to the default cursor.
            savedCursor = label.getCursor();
            label.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        }//mouseEntered

        @Override
        public void mouseExited( MouseEvent e )
        {
            label.setForeground( normalColor );
            label.SetUnderLine( false );
            if( savedCursor != null )
            {
                label.setCursor( savedCursor );
            }
            else
            {
                label.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
            }
        }//mouseExited
    }//ActionLabelListener

    /**
     * Listener on a category title. It toggles the category's nested panel and keeps the arrow
     * icon and cursor in step with that panel's visibility.
     */
    public class CategoryTitleListener extends MouseAdapter
    {
        private Cursor mSavedCursor;
        private JLabel mLabel;
        private JPanel mPanel;

        public CategoryTitleListener( JLabel inLabel, JPanel inPanel )
        {
            mLabel = inLabel;
            mPanel = inPanel;
        }

        @Override
        public void mousePressed( MouseEvent e )
        {
            mouseExited( e );
            // Flips the area's visibility and then sets the arrow for the new state: visible gets
            // down, hidden gets up.
            mPanel.setVisible( !mPanel.isVisible() );
            mLabel.setIcon( mPanel.isVisible() ? kDownArrow : kUpArrow );
        }//mousePressed

        @Override
        public void mouseEntered( MouseEvent e )
        {
            mSavedCursor = mLabel.getCursor();
            mLabel.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
            // Shows the hover arrow that matches the current visibility.
            mLabel.setIcon( mPanel.isVisible() ? kRolloverDownArrow : kRolloverUpArrow );
        }//mouseEntered

        @Override
        public void mouseExited( MouseEvent e )
        {
            if( mSavedCursor != null )
            {
                mLabel.setCursor( mSavedCursor );
            }
            else
            {
                mLabel.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
            }//else..
            mLabel.setIcon( mPanel.isVisible() ? kDownArrow : kUpArrow );
        }//mouseExited
    }//CategoryTitleListener
}//QuickActionsPanel
