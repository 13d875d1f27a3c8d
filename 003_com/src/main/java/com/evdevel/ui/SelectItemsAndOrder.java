/*
 * Builds a modal dialog that lets the user tick items in a list and rearrange their order, working
 * on private copies of the caller's order and selection arrays. mItemOrder holds item indexes in
 * display order, and the list model hands those indexes to the renderer. The renderer uses each
 * index to look up the label in mItems and the tick in mSelect. Mouse clicks, the four move
 * buttons and the default, select-all and reset buttons change only these two arrays and then
 * repaint. The caller constructs the dialog, optionally sets the cannot-select and cannot-deselect
 * lists, calls Show, and reads GetOrder and GetSelect after an OK result.
 */
package com.evdevel.ui;

import com.evdevel.registration.FeatureNotAvailable;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

public class SelectItemsAndOrder extends EscapeDialog
{
    private String[] mItems = null;														// the items to select and order
    /**
     * Each entry is an index into mItems, and the array position is the row where that item is
     * shown; the move listeners only permute these values.
     */
    private int[] mItemOrder = null;												// the order of the items
    private int[] mDefaultItemOrder = null;									// the default order of the items	
    /**
     * Indexed by item index, not by list row, so a tick follows its item when the item is moved.
     */
    private boolean[] mSelect = null;												// the selection of the items
    private int[] mCannotSelect = null;											// the items that cannot be selected
    private int[] mCannotDeselect = null;										// the items that cannot be deselected
    private JList mList = null;															// the list
    private ResourceBundle mStrBundle = null;								// the string bundle

    private JButton mMoveUp = null;													// the move up button
    private JButton mMoveDown = null;												// the move down button
    private JButton mMoveTop = null;												// the move top button
    private JButton mMoveBottom = null;											// the move bottom button
		
    private int mAction = 0;																		// the selected action
    public static final int kOK = 0;														// the OK action
    public static final int kCancel = 1;												// the CANCEL action
		
    /**
     * When true, GetSelect turns an all-unticked result into all-ticked.
     */
    private boolean mCannotDeselectAll = true;									// true if the user cannot deselect all
				
    public SelectItemsAndOrder(JFrame parent, ResourceBundle strBundle,
			       String[] items, int[] itemOrder, boolean[] select, String title, int[] defaultOrder)
    {
        super(parent, title, true);
			
        // Assigned before Build so the default-order button's listener has an array to copy; it is
        // read only when that button is clicked.
        mDefaultItemOrder = defaultOrder;	
			
        Build(parent, strBundle, items, itemOrder, select);
    }
		
    public SelectItemsAndOrder(JDialog parent, ResourceBundle strBundle,
			       String[] items, int[] itemOrder, boolean[] select, String title, int[] defaultOrder)
    {
        super(parent, title, true);
			
        mDefaultItemOrder = defaultOrder;
			
        Build(parent, strBundle, items, itemOrder, select);
    }
		
    public void SetCannotDeselectAll(boolean b)
    {
        mCannotDeselectAll = b;
    }
		
    public void SetCannotSelect(int[] cannotSelect)
    {
        mCannotSelect = cannotSelect;
    }
		
    public void SetCannotDeselect(int[] cannotDeselect)
    {
        mCannotDeselect = cannotDeselect;
    }
		
    /**
     * Reports whether index is in mCannotSelect and, on a match, shows the FeatureNotAvailable
     * dialog as a side effect. The mouse handler is the only caller, so the dialog appears once
     * per blocked click; a null list allows every item.
     */
    private boolean CannotSelect(int index)
    {
        if (mCannotSelect == null)
        {
            return false;
        }
			
        for ( int loop = 0; loop < mCannotSelect.length; loop++ )
        {
            if ( mCannotSelect[loop] == index )
            {
                new FeatureNotAvailable().ShowDialog();

                return true;
            }
        }
			
        return false;
    }
		
    /**
     * Linear search of mCannotDeselect with no side effects, so the renderer can call it on every
     * paint; a null list means nothing is locked.
     */
    private boolean CannotDeselect(int index)
    {
        if (mCannotDeselect == null)
        {
            return false;
        }
			
        for ( int loop = 0; loop < mCannotDeselect.length; loop++ )
        {
            if ( mCannotDeselect[loop] == index )
            {
                return true;
            }
        }
			
        return false;
    }
		
    public int[] GetOrder()
    {
        return mItemOrder;
    }
		
    /**
     * Returns the live mSelect array rather than a copy. When mCannotDeselectAll is set and no
     * entry is true, every entry is set to true before returning, including items in
     * mCannotSelect; for example, [false,false,false] becomes [true,true,true].
     */
    public boolean[] GetSelect()
    {
        if ( !mCannotDeselectAll )
        {
            return mSelect;
        }
			
        boolean somethingSelected = false;
        for ( int loop = 0; loop < mSelect.length; loop++ )
        {
            if (mSelect[loop])
            {
                somethingSelected = true;
                break;
            }
        }
			
        if (somethingSelected)
        {
            return mSelect;
        }
			
        for ( int loop = 0; loop < mSelect.length; loop++ )
        {
            mSelect[loop] = true;
        }
			
        return mSelect;
    }
		
    /**
     * Order matters: BuildArrays must run before FillList because the list model reads mItemOrder,
     * and mStrBundle must be set before BuildDialog because the button labels are looked up from
     * it. pack then sizes the dialog to the filled list before it is centred on parent.
     */
    private void Build(Window parent, ResourceBundle strBundle,
		       String[] items, int[] itemOrder, boolean[] select)
    {
        mItems = items;
			
        BuildArrays( itemOrder, select);
        mStrBundle = strBundle;
        BuildDialog();
        FillList();
				
        pack();
			
        setLocationRelativeTo( parent );
    }
		
    /**
     * Copies element by element, so moves and ticks in the dialog leave the caller's arrays
     * untouched until the caller reads them back. The copies take their lengths from the
     * arguments, so itemOrder and select are expected to match the length of items.
     */
    private void BuildArrays(int[] itemOrder, boolean[] select)
    {
        mItemOrder = new int[itemOrder.length];
        for ( int loop1 = 0; loop1 < mItemOrder.length; loop1++ )
        {
            mItemOrder[loop1] = itemOrder[loop1];
        }
			
        mSelect = new boolean[select.length];
        for ( int loop1 = 0; loop1 < mSelect.length; loop1++ )
        {
            mSelect[loop1] = select[loop1];
        }
    }
		
    /**
     * Blocks until OK or Cancel hides the modal dialog. If the dialog is closed any other way,
     * mAction stays kCancel.
     */
    public int Show()
    {
        // Reset on each call, because the dialog can be shown again and a kOK left over from an
        // earlier OK would otherwise be returned after a close.
        mAction = kCancel;
        setVisible(true);

        return mAction;
    }
		
    /**
     * Lays out a GridBagLayout panel with three rows: the scrolling list across four columns, then
     * the default, select-all and reset buttons plus the arrow button group, then OK and Cancel.
     */
    private void BuildDialog()
    {
        JPanel panel = new JPanel();
        getContentPane().add(panel);
			
        panel.setBorder( BorderFactory.createEmptyBorder(6, 6, 6, 6) );	
        panel.setLayout(new GridBagLayout());
        // One constraints object is reused for every add, so fields not reassigned carry over. For
        // example, weightx stays 1.0 for the second row until row 2 sets it to 0.
        GridBagConstraints gbc = new GridBagConstraints();
			
        mList = new JList();
        mList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        JScrollPane sp = new JScrollPane(mList);
			
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.gridwidth = 4;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        panel.add( sp, gbc );
			
        // Ticking is handled by this mouse listener rather than by the renderer's check box. The
        // renderer is only painted and never receives clicks.
        mList.addMouseListener( new ListMouseHandler() );
			
	// loads the arrow images and sets buttons
	URL theIcon = ClassLoader.getSystemResource("com/evdevel/ui/images/downarrow.png");
	ImageIcon downIcon= new ImageIcon(theIcon);

	theIcon = ClassLoader.getSystemResource("com/evdevel/ui/images/uparrow.png");
	ImageIcon upIcon = new ImageIcon(theIcon);

	mMoveUp = new JButton(upIcon);

	theIcon = ClassLoader.getSystemResource("com/evdevel/ui/images/movetoparrow.png");
	ImageIcon toparrowIcon = new ImageIcon(theIcon);

	mMoveTop = new JButton(toparrowIcon);

	theIcon = ClassLoader.getSystemResource("com/evdevel/ui/images/movebottomarrow.png");
	ImageIcon bottomarrowIcon = new ImageIcon(theIcon);

	mMoveBottom = new JButton(bottomarrowIcon);

	mMoveUp.setIconTextGap(0);
			
        mMoveTop.addActionListener(new MoveTopListener());
        mMoveBottom.addActionListener(new MoveBottomListener());
			
        // The arrow buttons are grouped as up/down and top/bottom pairs, with each pair in its own
        // two-cell grid.
        JPanel buttonPanel = new JPanel( new GridLayout( 1, 3, 8, 0 ));
			
        mMoveDown = new JButton(downIcon);
        mMoveDown.setIconTextGap( 0 );
			
        JPanel buttonPanel1 = new JPanel( new GridLayout(1, 2, 2, 0));
        JPanel buttonPanel2 = new JPanel( new GridLayout(1, 2, 2, 0));
			
        buttonPanel1.add(mMoveUp);
        buttonPanel1.add(mMoveDown);
			
        buttonPanel2.add(mMoveTop);
        buttonPanel2.add(mMoveBottom);
			
        buttonPanel.add(buttonPanel1);
        buttonPanel.add(buttonPanel2);
			
        mMoveUp.addActionListener( new MoveUpListener() );
        mMoveDown.addActionListener( new MoveDownListener() );
			
        buttonPanel.setBorder( BorderFactory.createEmptyBorder(4, 4, 4, 4) );	
			
        JButton defaultOrderButton = new JButton( LocalizedStrings.getString( mStrBundle, "default.order") );
        defaultOrderButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    // Copies the caller's default order over the current order in place, bounded
                    // by the default's length. It expects a non-null default order no longer than
                    // mItemOrder; ticks are kept because mSelect is indexed by item.
                    for ( int loop = 0; loop < mDefaultItemOrder.length; loop++ )
                    {
                        mItemOrder[loop] = mDefaultItemOrder[loop];
                    }
						
                    mList.repaint();
                }
            });
    	
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        panel.add( defaultOrderButton, gbc );
			
        JButton selectAllButton = new JButton( LocalizedStrings.getString( mStrBundle, "sel.all") );
        selectAllButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    // Despite the name, this flag limits the FeatureNotAvailable dialog to once
                    // per click, however many blocked items are found.
                    boolean showCannotDeselectMessage = true;
							
                    for ( int loop = 0; loop < mSelect.length; loop++ )
                    {
                        boolean disabled = false;
                        if ( mCannotSelect != null )
                        {
                            for ( int loop1 = 0; loop1 < mCannotSelect.length; loop1++ )
                            {
                                if ( loop == mCannotSelect[loop1] )
                                {
                                    disabled = true;
										
                                    if ( showCannotDeselectMessage )
                                    {
                                        showCannotDeselectMessage = false;
                                        new FeatureNotAvailable().ShowDialog();
                                    }
									
                                    break;
                                }
                            }
                        }
							
                        // Items in mCannotSelect keep their current tick rather than being forced
                        // off, so an already-ticked blocked item stays ticked.
                        if ( !disabled )
                        {
                            mSelect[loop] = true;
                        }
                    }
						
                    mList.repaint();
                }
            });
    	
        gbc.gridx = 1;
        panel.add( selectAllButton, gbc );
			
        JButton resetButton = new JButton( LocalizedStrings.getString( mStrBundle, "reports.custom.deselect") );
        resetButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    // Unticks every item except those in mCannotDeselect, which are forced to
                    // ticked even if they were unticked before.
                    for ( int loop = 0; loop < mSelect.length; loop++ )
                    {
                        boolean setSelected = false;
							
                        if ( mCannotDeselect != null )
                        {
                            for ( int loop1 = 0; loop1 < mCannotDeselect.length; loop1++ )
                            {
                                if ( loop == mCannotDeselect[loop1] )
                                {
                                    setSelected = true;
                                    break;
                                }
                            }
                        }
							
                        mSelect[loop] = setSelected;
                    }
						
                    mList.repaint();
                }
            });
    	
        gbc.gridx = 2;
        panel.add( resetButton, gbc );
			
        gbc.gridx = 3;
        gbc.gridy = 1;
				
        panel.add(buttonPanel, gbc);
			
        // Must come after all four arrow buttons exist, since it dereferences each of them.
        ResizeButtons();
			
        JPanel pan = new JPanel( new GridLayout(1, 2, 8, 8) );
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 0.0;
        gbc.gridwidth = 4;
			
        panel.add( pan, gbc );
			
        JButton okButton = new JButton( LocalizedStrings.getString( mStrBundle, "button.ok") );
        okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    mAction = kOK;
                    setVisible( false );
                }
            });
        pan.add(okButton);
    	
        // The Cancel label comes from AbstractUserInterface rather than from the bundle.
        JButton cancelButton = new JButton( AbstractUserInterface.cancelLabel );
        cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    mAction = kCancel;
                    setVisible( false );
                }
            });
        pan.add(cancelButton);
    }
		
    /**
     * Only on Windows are the arrow buttons pinned to 24x22. The preferred size is what the
     * surrounding GridLayout panels use to size their cells, and on other systems the
     * look-and-feel defaults stay.
     */
    private void ResizeButtons()
    {
        // changes the buttons sizes by making the buttons smaller
        if ( OsDetector.isWindows() )
        {
            mMoveUp.setMinimumSize( new Dimension(24, 22) );		
            mMoveUp.setMaximumSize( new Dimension(24, 22) );	
            mMoveUp.setPreferredSize( new Dimension(24, 22) );	
            mMoveUp.setSize( new Dimension(24, 22) );	
				
            mMoveDown.setMinimumSize( new Dimension(24, 22) );		
            mMoveDown.setMaximumSize( new Dimension(24, 22) );	
            mMoveDown.setPreferredSize( new Dimension(24, 22) );	
            mMoveDown.setSize( new Dimension(24, 22) );	
			
            mMoveTop.setMinimumSize( new Dimension(24, 22) );		
            mMoveTop.setMaximumSize( new Dimension(24, 22) );	
            mMoveTop.setPreferredSize( new Dimension(24, 22) );	
            mMoveTop.setSize( new Dimension(24, 22) );	
				
            mMoveBottom.setMinimumSize( new Dimension(24, 22) );		
            mMoveBottom.setMaximumSize( new Dimension(24, 22) );	
            mMoveBottom.setPreferredSize( new Dimension(24, 22) );	
            mMoveBottom.setSize( new Dimension(24, 22) );	
        }
    }

		
    private void FillList()
    {
        // The model exposes mItemOrder directly, so the move listeners only need to permute that
        // array and repaint, with no model events fired.
        AbstractListModel listModel = new AbstractListModel() 
                {
                    public int getSize() 
                    {
                        return mItemOrder.length;
                    }
					
                    public Object getElementAt(int index) 
                    { 	
                        // just needs to return the index
                        return mItemOrder[index];
                    }
                };
			
        mList.setModel(listModel);
        mList.setCellRenderer(new CellRenderer());
    }
		
    /**
     * Swaps the selected row with the one below and moves the selection along with it. For
     * example, the order [3,1,4,2] with row 1 selected becomes [3,4,1,2] with row 2 selected;
     * nothing happens with no selection or on the last row.
     */
    class MoveDownListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            int index = mList.getSelectedIndex();
				
            if ( index < 0 || index == mItemOrder.length -1 )
            {
                return;
            }
				
            int temp = mItemOrder[index];
            mItemOrder[index] = mItemOrder[index + 1];
            mItemOrder[index + 1] = temp;
				
            mList.setSelectedIndex(index + 1);
            mList.ensureIndexIsVisible(index + 1);
            mList.repaint();
        }
    }
		
    /**
     * Mirror of MoveDownListener: [3,1,4,2] with row 2 selected becomes [3,4,1,2] with row 1
     * selected; nothing happens with no selection or on the first row.
     */
    class MoveUpListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            int index = mList.getSelectedIndex();
				
            if ( index < 0 || index == 0 )
            {
                return;
            }
				
            int temp = mItemOrder[index];
            mItemOrder[index] = mItemOrder[index - 1];
            mItemOrder[index - 1] = temp;
				
            mList.setSelectedIndex(index - 1);
            mList.ensureIndexIsVisible(index - 1);
            mList.repaint();
        }
    }
		
    /**
     * Saves the selected entry, shifts every later entry up by one, and puts the saved entry last.
     * For example, [3,1,4,2] with row 1 selected becomes [3,4,2,1], and the selection goes to the
     * last row.
     */
    class MoveBottomListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            int index = mList.getSelectedIndex();	
				
            if ( index < 0 || index == mItemOrder.length -1 )
            {
                return;
            }
				
            int temp = mItemOrder[index];
				
            for ( int loop = index + 1; loop < mItemOrder.length; loop++ )
            {
                mItemOrder[loop - 1] = mItemOrder[loop];
            }
				
            mItemOrder[ mItemOrder.length -1 ] = temp;
				
            mList.setSelectedIndex(mItemOrder.length -1);
            mList.ensureIndexIsVisible(mItemOrder.length -1);
            mList.repaint();
        }
    }
		
    /**
     * Shifts the entries above the selection down by one, working backwards so none is overwritten
     * before it is copied, then puts the saved entry first. For example, [3,1,4,2] with row 2
     * selected becomes [4,3,1,2].
     */
    class MoveTopListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            int index = mList.getSelectedIndex();				
				
            if ( index < 0 || index == 0 )
            {
                return;
            }
				
            int temp = mItemOrder[index];
			
            for ( int loop = index-1; loop >=0; loop--)
            {
                mItemOrder[loop+1] = mItemOrder[loop];
            }
				
            mItemOrder[0] = temp;
				
            mList.setSelectedIndex(0);
            mList.ensureIndexIsVisible(0);
            mList.repaint();				
        }
    }
		
    /**
     * A check box filling the panel's centre, used as a list cell. The colour and enabled setters
     * forward to the check box because it is opaque and covers the panel.
     */
    static public class ListItemPanel extends JPanel
    {
        private final JCheckBox mCheckBox;
			
        public ListItemPanel()
        {
            mCheckBox = new JCheckBox();
				
            setLayout(new BorderLayout());
            add("Center", mCheckBox);
				
            mCheckBox.setBackground(Color.white);
            mCheckBox.setOpaque(true);
        }
			
        public void setText(String s)
        {
            mCheckBox.setText(s);
        }
			
        public JCheckBox getCheckBox()
        {
            return mCheckBox;
        }
			
        public void setSelected(boolean state)
        {
            mCheckBox.setSelected(state);
        }
			
        @Override
        public void setEnabled(boolean state)
        {
            // Only the check box is disabled, which greys the tick, while the panel itself keeps
            // its enabled state.
            mCheckBox.setEnabled(state);
        }
			
        public void SetForeground(Color fgColor)
        {
            mCheckBox.setForeground(fgColor);
        }
			
        public void SetBackground(Color bgColor)
        {
            mCheckBox.setBackground(bgColor);
        }
    }
    
    /**
     * Acts on the row JList has already selected for this click, so the selected value is the
     * clicked row's item index.
     */
    private class ListMouseHandler extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (!mList.isEnabled())
            {
                return;
            }	
				
            if ( e.getSource() == mList )
            {
                Object selObj = mList.getSelectedValue();					
                if (selObj == null)
                {
                    return;
                }
					
                // The model boxes each int from mItemOrder, so the value is always an Integer item
                // index.
                Integer index = (Integer)selObj;
					
                // clicks on the check box area toggle the selection
                if ( e.getX() <= 20 )
                {
                    // Items in mCannotDeselect cannot be toggled in either direction. Items in
                    // mCannotSelect are also never toggled here, even when ticked, and
                    // CannotSelect shows its dialog as it checks.
                    if ( CannotDeselect( index ) )
                    {
                        return;
                    }
							
                    if ( !CannotSelect( index ) )
                    {
                        mSelect[index.intValue()] =  !mSelect[index.intValue()];
                    }
                }
						
                // Repaints even for clicks outside the check box area, which only change the row
                // selection.
                mList.repaint();
            }
        }
    }
		
    /**
     * One renderer instance is stamped for every row, so the text, colours, tick and enabled state
     * are all set on each call, or values from the previous row would show through.
     */
    class CellRenderer extends ListItemPanel implements ListCellRenderer 
    {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
        {
            Integer indexInt = (Integer)value;
				
            this.setText( LocalizedStrings.getString( mStrBundle, mItems[indexInt.intValue()] ) );
				
            if ( isSelected )
            {	// these colors should be set, you can see them in debugger under the UIManager				
                SetBackground( list.getSelectionBackground() );
                SetForeground( list.getSelectionForeground() );
            }
            else
            {		
                SetBackground( list.getBackground() );
                SetForeground( list.getForeground() );
            }
				
            setSelected( mSelect[indexInt.intValue()] );
				
            setOpaque(true);
				
            // Items that cannot be deselected are drawn disabled to show they are locked. Items
            // that cannot be selected are not checked here, since CannotSelect would pop up a
            // dialog during painting.
            setEnabled( !CannotDeselect( indexInt ));
				
            return this;
        }
    }
}
