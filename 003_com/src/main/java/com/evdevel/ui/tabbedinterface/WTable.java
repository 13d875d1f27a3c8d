package com.evdevel.ui.tabbedinterface;

import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.IntHashTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/*
 * Provides a look alike existing jtable but uses background images; 
 * Displays in pages the content of the table
 */
public class WTable extends WPanel{

	/**
	 * Background for odd view rows in TableCellRendererWrapper.
	 */
	public static final Color kAlternateColor = new Color(237, 244, 255);

	// the model that contains the elements to be painted
	private WTableModel mModel;

	// the renderer that will paint the elements on the table
	private ElementRenderer mRenderer;
	
	// the color of the header
	private int mColor;

	// specifies the maximum number of lines that will be displayed on a page; -1 means all the table
	private int mRowsPerPage;

	// offset is the first element that will be displayed on the current page
	private int mOffset;

	// if this parameter is not -1, it will add a blank area under table;
	private int mFixedWidth;

	// next - previous - first - last buttons 
	private SmallButton mPrevious;
	private SmallButton mNext;
	private SmallButton mFirst;
	private SmallButton mLast;
	private SmallButton mPage;

	// the current page that is displayed
	private int mCurrentPage;

	// the color used for highlighting rows
	private static final Color kHighlightColor = new Color(255, 253, 243);

	// the header of the table
	private Vector mHeaderComponents;
	private Vector mHeaderLabels;
	
	// mapping between lines and components on those lines
	private IntHashTable mLineToComponent = new IntHashTable();

	private HeaderClickListener mHeaderClickListener;

	/**
	 * Uses green color for header
	 */
	public final static int kColorGreen = 0;
	
	/**
	 * Uses blue color for header
	 */
	public final static int kColorBlue = 1;
	
	/**
	 * Uses red color for header
	 */
	public final static int kColorRed = 2;
	
	/**
	 * Uses yellow color for header
	 */
	public final static int kColorYellow = 3;
	
	/**
	 * Uses orange color for header
	 */
	public final static int kColorOrange = 4;	
	
	/**
	 * Uses magenta color for header
	 */
	public final static int kColorMagenta = 5;	

	// this array represents the part of the footer placed on the left;
	public static final ImageIcon kFooterRight[] = 
	{
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-left"),
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-left"),
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-left"),
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-left"),
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-left"),
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-left")
	};

	// this array represents the part of the footer placed on the right;
	public static final ImageIcon kFooterLeft[] = 
	{
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-right"),
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-right"),
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-right"),
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-right"),
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-right"),
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-right")
	};

	// this array represents the repeat part of the footer of the table;
	public static final ImageIcon kFooterRepeat[] = 
	{
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-repeat"),
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-repeat"),
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-repeat"),
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-repeat"),
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-repeat"),
		AbstractUserInterface.getUiImageIcon("table-footer-yellow-repeat")
	};

	/**
	 * Creates a table that will display a specified number of row in form of pages. 
	 * @param	model				Contains the data that will be displayed
	 * @param	color				Specifies the color of the header of the table
	 * @param	rowsPerPage			Specifies how many rows to be displayed on one page
	 * @param	fixedWidth			Adds empty space with the specified width under the table
	 */
	public WTable(WTableModel model, int color, int rowsPerPage, int fixedWidth)
	{
		// color indexes the TitledPanel header arrays and the footer arrays, so it must be one of
		// the kColor constants 0..5.
		super(new BorderLayout());
		mModel = model;
		mColor = color;
		mRenderer = new DefaultElementRenderer();
		// Must be -1 (all rows, no footer) or positive, because the footer and Last divide by it.
		mRowsPerPage = rowsPerPage;
		mCurrentPage = 0;
		mOffset = 0;
		mFixedWidth = fixedWidth;
		// Buttons must exist before PaintTable, which adds them to the footer. With a null model
		// PaintTable only clears the panel.
		InitNavigation();
		PaintTable();
	}

	/**
	 * Creates a table and specify it's color;
	 * This parameter constructor creates a table with the model set to null;
	 * @param	color
	 */
	public WTable(int color, int rowsPerPage, int fixedWidth)
	{
		this(null, color, rowsPerPage, fixedWidth);
	}
	
	/**
	 * Adds the data to the table
	 * @param model
	 */
	public void SetTableModel(WTableModel model){
		mModel = model;
		// A new model always restarts on the first page, and this repaints the table.
		First();
	}
	
	/**
	 * @return		The model that stores the data from the table
	 */
	public WTableModel GetModel(){
		return mModel;
	}
	
	private void InitNavigation()
	{
		mPrevious = new SmallButton("<");
		mNext = new SmallButton(">");
		mFirst = new SmallButton("<<");
		mLast = new SmallButton(">>");
		// Only shows "n of m"; no action is attached to it.
		mPage = new SmallButton("1");

		mPrevious.SetActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {	
				Previous();
			}
		});

		mNext.SetActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				Next();
			}
		});

		mFirst.SetActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				First();
			}
		});

		mLast.SetActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				Last();
			}
		});
	}

	/**
	 * Go to the next page on the table
	 */
	public void Next()
	{
		// Example: 25 rows, 10 per page, offset 20; 20 + 10 >= 25, so there is no next page.
		if (mOffset + mRowsPerPage >= mModel.getRowCount()) return;

		mOffset += mRowsPerPage;
		mCurrentPage ++;
		PaintTable();
	}

	/**
	 * Go to the previous page on the table
	 */
	public void Previous()
	{
		// mOffset is always a multiple of mRowsPerPage, so stepping back never goes below zero.
		if (mOffset == 0) return;

		mOffset -= mRowsPerPage;
		mCurrentPage --;
		PaintTable();
	}

	/**
	 * Goes to the first page on the table
	 */
	public void First()
	{
		mOffset = 0;
		mCurrentPage = 0;
		PaintTable();
	}

	/**
	 * Goes to the last page on the table
	 */
	public void Last()
	{
		// Example: 25 rows, 10 per page gives offset 20, page index 2. With 30 rows the offset
		// would be 30 with nothing to show, so the branch below moves back to offset 20.
		mOffset = mModel.getRowCount() - mModel.getRowCount() % mRowsPerPage;

		// an empty table stays on the first page
		if (mOffset == mModel.getRowCount() && mOffset > 0)
		{
			mOffset = mModel.getRowCount() - mRowsPerPage;
			mCurrentPage = mModel.getRowCount() / mRowsPerPage - 1;
		}
		else
		{
			mCurrentPage = mModel.getRowCount() / mRowsPerPage;
		}
		PaintTable();
	}

	/**
	 * This method will highlight with yellow the content of the selected row on the table
	 * @param	pos			the position of the row
	 */
	public void HighlightRow(int pos) 
	{
		// pos is the absolute model row index, not the position on the page; only rows on the
		// current page are mapped.
		HashSet hash = (HashSet)mLineToComponent.get(pos);
		
		for (Iterator i = hash.iterator(); i.hasNext(); ){
			WPanel panel = (WPanel)i.next();
			panel.Highlight(kHighlightColor);
		}
	}

	/**
	 * This method will remove the highlight from the row
	 * @param	pos		position of the row
	 */
	public void DehighlightRow(int pos) 
	{
		HashSet hash = (HashSet)mLineToComponent.get(pos);
		for (Iterator i = hash.iterator(); i.hasNext(); ){
			WPanel panel = (WPanel)i.next();
			panel.RemoveHighlight();
		}		
	}
	
	/**
	 * This method gets called when an element on the table receives a click
	 * @param line		position of the line where the click happened
	 * @param col		position of the column on the line where the click happened
	 * @param e			the mouse event
	 */
	public void ElementClicked(int line, int col, MouseEvent e){
		// Public and overridable; the base version only logs to standard output.
		System.out.println("Element clicked " + line + " " + col);
	}

	/**
	 * This method gets called when a double click happened on the table
	 * @param line		position of the line where the click happened
	 * @param col		position of the column on the line where the click happened
	 * @param e			the mouse event
	 */
	public void ElementDoubleClicked(int line, int col, MouseEvent e){
		System.out.println("Element double clicked " + line + " " + col);
	}

	/**
	 * This method will be called when the element is right pressed
	 * @param line		position of the line where the click happened
	 * @param col		position of the column on the line where the click happened
	 * @param e			the mouse event
	 */
	public void ElementRightClicked(int line, int col, MouseEvent e){
		System.out.println("Element right clicked " + line + " " + col);
	}

	/**
	 * This method will be called when a double right click was detected on the table
	 * @param line		position of the line where the click happened
	 * @param col		position of the column on the line where the click happened
	 * @param e			the mouse event
	 */
	public void ElementDoubleRightClicked(int line, int col, MouseEvent e){
		System.out.println("Element double right clicked " + line + " " + col);
	}

	/**
	 * Updates header texts and icons in place without rebuilding. Assumes the column count is
	 * unchanged since the last PaintTable, and does nothing before the first paint with a model.
	 */
	public void RepaintHeader(){
		
		if (mHeaderComponents == null)
			return;
		
		for (int column = 0; column < mHeaderComponents.size(); column++){
			// mHeaderComponents holds the text labels and mHeaderLabels the icon labels, both
			// indexed by column.
			ShadowLabel label = (ShadowLabel)mHeaderComponents.get(column);			
			ShadowLabel icon = (ShadowLabel)mHeaderLabels.get(column);
			
			icon.setIcon(mModel.getHeaderIcon(column));
			label.setText(mModel.getHeaderText(column));
			
			label.repaint();
			icon.repaint();
		}
		
	}
	private void PaintTable()
	{
		// The whole grid is rebuilt on every page change; row 0 is the header and each data row
		// takes the next gridy.
		removeAll();
		setLayout(new GridBagLayout());

		// nothing to paint until a model is set
		if (mModel == null)
			return;
		
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1;
		gc.insets.left = 0;
		gc.insets.right = 0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		
		// draw header
		mHeaderComponents = new Vector();
		mHeaderLabels = new Vector();
		
		for (int i = 0; i < mModel.getColumnCount(); i++)
		{
			WPanel panel = new WPanel(new BorderLayout());
			boolean first = (i == 0);
			boolean last = (i == mModel.getColumnCount() - 1);
			
			final int column = i;

			// label that is painted on the left
			BackgroundLabel left = null;
			
			// Only the outer ends get cap images; inner edges use the repeat image, given the
			// cap's icon width.
			if (first)
				left = new BackgroundLabel(TitledPanel.kHeaderLeft[mColor]);
			else
				left = new BackgroundLabel(TitledPanel.kHeaderRepeat[mColor], TitledPanel.kHeaderLeft[mColor].getIconWidth());
			
			// right title
			BackgroundLabel right = null;
			
			if (last)
				right = new BackgroundLabel(TitledPanel.kHeaderRight[mColor]);
			else
				right = new BackgroundLabel(TitledPanel.kHeaderRepeat[mColor], TitledPanel.kHeaderRight[mColor].getIconWidth());
			
			// center of the background
			BackgroundLabel center = new BackgroundLabel(TitledPanel.kHeaderRepeat[mColor], -1);
			
			panel.add(right, BorderLayout.EAST);
			panel.add(center, BorderLayout.CENTER);
			panel.add(left, BorderLayout.WEST);
			
			// One adapter is shared by every part of the header cell, so a click anywhere in it
			// counts. Only the left button reacts, and only when a listener is set.
			MouseAdapter adapter = new MouseAdapter() {
				public void mouseClicked(MouseEvent ev) {
					if (ev.getButton() == MouseEvent.BUTTON1){
						if (mHeaderClickListener != null){
							mHeaderClickListener.headerClicked(column);
							// update header icons and texts
							RepaintHeader();
						}
						else
							return;
					}
				}
			};
			
			right.addMouseListener(adapter);
			left.addMouseListener(adapter);
			center.addMouseListener(adapter);
			
			ShadowLabel label = new ShadowLabel(mModel.getHeaderText(i));
			WPanel pp = new WPanel(new BorderLayout(3, 0));
			pp.setOpaque(false);
			// The side of the header text follows the cell alignment of row 0: LEFT places it
			// WEST, anything else EAST. The model must answer for row 0 even when it has no rows.
			pp.add(label, mModel.getCellAlignment(0, i) == Alignment.LEFT ? BorderLayout.WEST : BorderLayout.EAST);
			label.addMouseListener(adapter);
			mHeaderComponents.add(label);
			
			ShadowLabel icon = new ShadowLabel("");
			pp.add(icon, BorderLayout.CENTER);
			icon.setIcon(mModel.getHeaderIcon(i));
			mHeaderLabels.add(icon);
			icon.addMouseListener(adapter);
			
			WPanel alignmentPanel = new WPanel(new BorderLayout());
			alignmentPanel.setOpaque(false);
			
			int aligment = mModel.getColumnAlignment(i);
			if (aligment == Alignment.LEFT)
				alignmentPanel.add(pp, BorderLayout.WEST);
			else
				if (aligment == Alignment.CENTER)
					alignmentPanel.add(pp, BorderLayout.CENTER);
				else
					if (aligment == Alignment.RIGHT)
						alignmentPanel.add(pp, BorderLayout.EAST);
					else
						alignmentPanel.add(pp, BorderLayout.CENTER);
			
			center.add(alignmentPanel, BorderLayout.CENTER);

			// The shared constraints are zeroed only for this add and restored, so the next column
			// starts again at weight 1.
			if (!mModel.isColumnExpandable(i))
				gc.weightx = 0;
			
			add(panel, gc);
			
			if (!mModel.isColumnExpandable(i))
				gc.weightx = 1;

			gc.gridx ++;
		}

		// Cleared so rows from the previous page can no longer be highlighted.
		mLineToComponent.clear();
		
		// for every line on the current page
		for (int line = mOffset; line < mModel.getRowCount(); line++)
		{
			if (mRowsPerPage != -1)
				if (line >= mOffset + mRowsPerPage) break;
			
			gc.gridy ++;
			gc.gridx = 0;

			HashSet componentsOnLine = new HashSet(); 
			
			boolean last = false;
			
			// Marks the last row drawn: with offset 10 and 10 per page it is row 19, or the final
			// model row if that comes first.
			if (mRowsPerPage == -1)
				last = (line == mModel.getRowCount() - 1);
			else
				last = (line == mModel.getRowCount() - 1) || (line == mOffset + mRowsPerPage - 1);
			// draw the cells on the line
			for (int col = 0; col < mModel.getColumnCount(); col++)
			{
				// Cells are always rendered unselected here; selection is shown through
				// HighlightRow.
				WPanel panel = mRenderer.renderCell(line, col, false, mModel.getValue(line, col), this, last, mModel.getCellAlignment(line, col));
				
				// non expandable columns are neither stretched nor filled
				if (!mModel.isColumnExpandable(col))
				{
					gc.weightx = 0;
					gc.fill = GridBagConstraints.NONE;
				}
				
				add(panel, gc);

				if (!mModel.isColumnExpandable(col))
				{
					gc.weightx = 1;
					gc.fill = GridBagConstraints.HORIZONTAL;
				}
				
				gc.gridx ++;
				
				componentsOnLine.add(panel);
			}
			
			mLineToComponent.put(line, componentsOnLine);
		}

		gc.gridy ++;
		gc.gridx = 0;
		// The footer and the optional strut span all columns; gridwidth is not reset afterwards.
		gc.gridwidth = mModel.getColumnCount();

		// footer
		// if the number of rows per page is equal to -1 that means we do not need the footer
		if (mRowsPerPage != -1)
		{
			WPanel footer = new WPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
			
			// Footer images are indexed by the header color, so mColor must be 0..5.
			BackgroundLabel left = new BackgroundLabel(kFooterLeft[mColor]);
			BackgroundLabel right = new BackgroundLabel(kFooterRight[mColor]);
			BackgroundLabel center = new BackgroundLabel(kFooterRepeat[mColor], -1);
			footer.setOpaque(false);
			footer.add(mFirst);
			footer.add(mPrevious);
			// Page count rounds up: 20 rows at 10 per page give "1 of 2", and 25 rows give "1 of
			// 3".
			if (mModel.getRowCount()%mRowsPerPage == 0){
				mPage.SetText(mCurrentPage + 1 + " of " + mModel.getRowCount()/mRowsPerPage);
			}
			else
			{
				mPage.SetText(mCurrentPage + 1 + " of " + (mModel.getRowCount()/mRowsPerPage + 1));
			}
			footer.add(mPage);
			footer.add(mNext);
			footer.add(mLast);
			// The strut holds the footer row at least 30 pixels high.
			footer.add(Box.createVerticalStrut(30));

			WPanel footerHolder = new WPanel(new BorderLayout());
			footerHolder.setOpaque(false);
			footerHolder.add(Box.createVerticalStrut(5), BorderLayout.NORTH);
			footerHolder.add(footer, BorderLayout.CENTER);

			center.add(footerHolder, BorderLayout.CENTER);
			
			WPanel panel = new WPanel(new BorderLayout(0, 0));
			panel.add(left, BorderLayout.EAST);
			panel.add(right, BorderLayout.WEST);
			panel.add(center, BorderLayout.CENTER);

			add(panel, gc);
		}

		// A horizontal strut in its own row keeps the table at least mFixedWidth wide.
		if (mFixedWidth != -1)
		{
			// the unused space
			gc.gridy ++;
			add(Box.createHorizontalStrut(mFixedWidth), gc);
		}

		// Needed because children were removed and added on a container that may already be shown.
		revalidate();
		repaint();
	}	
	
	public void SetHeaderClickListener(HeaderClickListener listener){
		mHeaderClickListener = listener;
	}
	
	/**
	 * Wraps an existing cell renderer and adds alternating row backgrounds; selected rows keep the
	 * wrapped renderer's background.
	 */
	private static class TableCellRendererWrapper extends DefaultTableCellRenderer{
		private TableCellRenderer mRenderer;
		public TableCellRendererWrapper(TableCellRenderer renderer){
			mRenderer = renderer;
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
			Component component = null;
			
			if (mRenderer != null) {
				component = mRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			} else {
				component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
			
			// if component is null, there is nothing to display
			if (component != null && !isSelected) {
                // row is the view row index; rows 1, 3, 5 get kAlternateColor and the others the
                // table background.
                component.setBackground(row%2==1 ? kAlternateColor : table.getBackground());
			}
			
	        return component;
		}
	}
	
	/**
	 * Transforms a regular swing table in a wtable;
	 * That is hides the grid and adds alternate backgrounds for cells;
	 * @param	table		the regular table that has to be transformed
	 */
	public static void TransformTable(JTable table){
		TransformTable(table, true);
	}

	/**
	 * Transforms a regular swing table in a wtable;
	 * That is hides the grid and adds alternate backgrounds for cells;
	 * @param	table				the regular table that has to be transformed
	 * @param	attachRenderer		posibility for disabling renderer override 
	 */
	public static void TransformTable(JTable table, boolean attachRenderer)
	{
		// The client property marks a table already transformed, so a second call does not wrap
		// the renderers again or add another 10 to the row height.
		if(table.getClientProperty("WTable") != null){
			return;
		}
		table.putClientProperty("WTable", "1");

		AbstractUserInterface.setupTable(table);
		table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setRowHeight(table.getRowHeight() + 10);
    
        if (attachRenderer) {
        	// Only columns present now are wrapped; columns added later keep their own renderers.
        	for (int i = 0; i < table.getColumnCount(); i++){
        		TableColumn column = table.getColumnModel().getColumn(i);
        		
        		TableCellRenderer renderer = column.getCellRenderer();
        		
        		if (renderer == null){
        			// Columns without their own renderer use the default for their class, so the
        			// wrapper has something to delegate to. If that is null, it falls back to
        			// DefaultTableCellRenderer.
        			renderer = table.getDefaultRenderer(table.getModel().getColumnClass(i));
        		}
        		
        		column.setCellRenderer(new TableCellRendererWrapper(renderer));
        	}
        }
	}
}
