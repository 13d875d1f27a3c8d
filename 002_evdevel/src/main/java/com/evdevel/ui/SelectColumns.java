/*
 * Shows a modal dialog for choosing which columns to show and in what order. The constructor
 * copies the given column items into a vector sorted by current index. The list, the move buttons
 * and the select buttons all edit that one vector and its items in place. Show blocks until the
 * dialog closes. On OK it numbers the checked items 0, 1, 2 in list order, gives unchecked ones -1
 * and returns the vector as an array; any other close returns null.
 */
package com.evdevel.ui;

import com.evdevel.util.DisplayUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.Vector;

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

public class SelectColumns extends EscapeDialog
{

  private JList mList;

  private ResourceBundle mStrBundle;

  private JButton mMoveUp;
  private JButton mMoveDown;
  private JButton mMoveTop;
  private JButton mMoveBottom;

  /**
   * Starts as kCancel, so any close that does not go through the OK button makes Show return null.
   */
  private int mAction = 1;
  public static final int kOK = 0;
  public static final int kCancel = 1;


  /**
   * Holds working copies of the caller's items in display order; the JList shows this same vector,
   * so each change to it is followed by setListData or repaint.
   */
  private Vector mColumns; // of ColumnItem


  public SelectColumns(JFrame parent, ResourceBundle selColumnsRB, String title, final ColumnItem[] columns)
  {
    // creates a modal dialog
    super(parent, title, true);
    // The copies must exist before Build runs, because FillList hands this vector to the list.
    mColumns = GetVectorFromArray( columns );
    Build(parent, selColumnsRB);
  }

  
  public SelectColumns(JDialog parent, ResourceBundle selColumnsRB, String title, final ColumnItem[] columns)
  {
    // creates a modal dialog
    super(parent, title, true);
    mColumns = GetVectorFromArray( columns );
    Build(parent, selColumnsRB);
  }


  private void Build(Window parent, ResourceBundle selColumnsRB)
  {
    mStrBundle = selColumnsRB;
    // creates an empty dialog
    BuildDialog();
    FillList();

    // the order is important
    pack();
    // pack runs first so the dialog already has its final size when it is centred on the parent.
    setLocationRelativeTo(parent);
  }


  public ColumnItem[] Show()
  {
    // Blocks here because the dialog is modal, until OK or Cancel hides it.
    setVisible(true);

    if (mAction != kOK)
      return null;

    // OK chosen
    ComputeIndices();
    // The array holds the dialog's own copies, so the caller's original items keep their old
    // indices.
    return GetArrayFromVector( mColumns );
  }


  private void BuildDialog()
  {
    JPanel panel = new JPanel();
    getContentPane().add(panel);
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    panel.setLayout(new GridBagLayout());

    // One constraints object is reused for every cell, so each field set here carries over to
    // later adds until it is overwritten; for example weightx 1 stays in force for the row of
    // buttons.
    GridBagConstraints gc = new GridBagConstraints();

    mList = new JList();
    mList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    JScrollPane scroll = new JScrollPane(mList);
    gc.gridx = 0;
    gc.gridy = 0;
    gc.weightx = 1;
    gc.gridwidth = 4;
    gc.weighty = 1;
    gc.fill = GridBagConstraints.BOTH;
    // The list spans all four columns of row 0 and takes the extra space in both directions.
    panel.add(scroll, gc);

    mList.addMouseListener(new ListMouseListener());

    URL url;
    ImageIcon icon;

    // Icons are loaded from the classpath through the system class loader.
    url = ClassLoader.getSystemResource("com/evdevel/ui/downarrow.png");
    ImageIcon downIcon = new ImageIcon(url);

    url = ClassLoader.getSystemResource("com/evdevel/ui/uparrow.png");
    icon = new ImageIcon(url);
    mMoveUp = new JButton(icon);

    url = ClassLoader.getSystemResource("com/evdevel/ui/movetoparrow.png");
    icon = new ImageIcon(url);
    mMoveTop = new JButton(icon);

    url = ClassLoader.getSystemResource("com/evdevel/ui/movebottomarrow.png");
    icon = new ImageIcon(url);
    mMoveBottom = new JButton(icon);
    mMoveUp.setIconTextGap(0);
    mMoveTop.addActionListener(new MoveTopListener());
    mMoveBottom.addActionListener(new MoveBottomListener());

    // Holds the up/down block and the top/bottom block side by side.
    JPanel movePanel = new JPanel(new GridLayout(1, 3, 8, 0));

    mMoveDown = new JButton(downIcon);
    mMoveDown.setIconTextGap(0);


    JPanel block = new JPanel(new GridLayout(1, 2, 2, 0));
    JPanel block2 = new JPanel(new GridLayout(1, 2, 2, 0));
    block.add(mMoveUp);
    block.add(mMoveDown);
    block2.add(mMoveTop);
    block2.add(mMoveBottom);
    movePanel.add(block);
    movePanel.add(block2);

    mMoveUp.addActionListener(new MoveUpListener());
    mMoveDown.addActionListener(new MoveDownListener());

    movePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

    // default order, select all, deselect all

    JButton defaultOrderButton = new JButton(Messages.getString(mStrBundle,
      "default.order"));
    defaultOrderButton.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        // must restore original state
        for( int i = 0; i < mColumns.size(); i++ )
        {
          ColumnItem item = (ColumnItem) mColumns.get(i);

          // sets default indices
          item.setIndex( item.getOriginalIndex() );
        }
        // this will be ordered by indices
        Collections.sort( mColumns, new ColumnComparator( true ) );
        // Giving each item its original index and sorting by original index restores both list
        // order and indices, e.g. originals 0,1,2 reordered to 2,0,1 come back as 0,1,2; checked
        // states are left as they are.
        mList.setListData(mColumns);
        mList.repaint();
      }
    });

    gc.gridx = 0;
    gc.gridy = 1;
    gc.gridwidth = 1;
    gc.gridheight = 1;
    gc.weighty = 0;
    gc.fill = GridBagConstraints.NONE;
    panel.add(defaultOrderButton, gc);

    JButton selectAllButton = new JButton(Messages.getString(mStrBundle,
      "sel.all"));
    selectAllButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        for (int i = 0; i < mColumns.size(); i++)
        {
          ColumnItem item = (ColumnItem) mColumns.get(i);
          // Checks every item, including the ones that are not selectable.
          item.setSelected(true);
        }
        mList.repaint();
      }
    });
    gc.gridx = 1;
    panel.add(selectAllButton, gc);

    JButton clearAllButton = new JButton(Messages.getString(mStrBundle,
      "reports.custom.deselect"));
    clearAllButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        for (int i = 0; i < mColumns.size(); i++)
        {
          ColumnItem item = (ColumnItem) mColumns.get(i);
          // Items that are not selectable keep their checked state, so fixed columns cannot be
          // cleared.
          if (item.isSelectable())
            item.setSelected(false);
        }
        mList.repaint();
      }
    });
    gc.gridx = 2;
    panel.add(clearAllButton, gc);

    gc.gridx = 3;
    gc.gridy = 1;
    panel.add(movePanel, gc);

    // now we must resize buttons on approp. monitors
    ResizeButtons();


    JPanel btnPanel = new JPanel(new GridLayout(1, 2, 8, 8));
    gc.gridx = 0;
    gc.gridy = 2;
    gc.weightx = 0;
    gc.gridwidth = 4;
    // Row 2 spans all four columns; fill is still NONE from the row above, so the OK/Cancel panel
    // keeps its preferred size and sits centred.
    panel.add(btnPanel, gc);


    JButton btn = new JButton(Messages.getString(mStrBundle, "button.ok"));
    btn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // mAction must be set before the dialog is hidden, since Show reads it once setVisible
        // returns.
        mAction = kOK;
        setVisible(false);
        ComputeIndices();
      }
    });
    btnPanel.add(btn);


    btn = new JButton(AbstractUserInterface.cancelButtonText);
    btn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The edits stay in the working copies, which Show drops by returning null.
        mAction = kCancel;
        setVisible(false);
      }
    });
    btnPanel.add(btn);
  }


  /**
   * Numbers the items in current list order: checked items get consecutive display indices and
   * unchecked ones get -1, so A checked, B unchecked, C checked becomes A=0, B=-1, C=1. Show and
   * the top/bottom moves rely on this after the vector is reordered.
   */
  public void ComputeIndices()
  {
    // set indices
    int displayIndex = 0;
    for( int i = 0; i < mColumns.size(); i++ )
    {
      ColumnItem item = (ColumnItem) mColumns.get(i);
      if (item.isSelected())
        item.setIndex( displayIndex++ );
      else
        // unused index
        item.setIndex(-1);
    }
  }


  /**
   * On large displays fixes the four arrow buttons at 24 by 22 pixels; it runs inside BuildDialog,
   * before pack, so the layout uses these sizes.
   */
  private void ResizeButtons()
  {
    if( DisplayUtil.isLargeDisplay() )
    {
      mMoveUp.setMinimumSize( new Dimension( 24, 22 ) );
      mMoveUp.setMaximumSize( new Dimension( 24, 22 ) );
      mMoveUp.setPreferredSize( new Dimension( 24, 22 ) );
      mMoveUp.setSize( new Dimension( 24, 22 ) );

      mMoveDown.setMinimumSize( new Dimension( 24, 22 ) );
      mMoveDown.setMaximumSize( new Dimension( 24, 22 ) );
      mMoveDown.setPreferredSize( new Dimension( 24, 22 ) );
      mMoveDown.setSize( new Dimension( 24, 22 ) );

      mMoveTop.setMinimumSize( new Dimension( 24, 22 ) );
      mMoveTop.setMaximumSize( new Dimension( 24, 22 ) );
      mMoveTop.setPreferredSize( new Dimension( 24, 22 ) );
      mMoveTop.setSize( new Dimension( 24, 22 ) );

      mMoveBottom.setMinimumSize( new Dimension( 24, 22 ) );
      mMoveBottom.setMaximumSize( new Dimension( 24, 22 ) );
      mMoveBottom.setPreferredSize( new Dimension( 24, 22 ) );
      mMoveBottom.setSize( new Dimension( 24, 22 ) );
    }
  }


  /**
   * Uses the working vector itself as list data; the renderer draws each item as a checkbox.
   */
  private void FillList()
  {
    mList.setListData(mColumns);
    mList.setCellRenderer(new CellRenderer());
  }


  /**
   * Builds new ColumnItem objects field by field so dialog edits never touch the caller's items,
   * then orders them by current index with -1 entries last.
   */
  private Vector GetVectorFromArray(ColumnItem[] array)
  {
    Vector result = new Vector();
    for( int i = 0; i < array.length; i++ )
    {
      ColumnItem item = array[i];
      result.add(new ColumnItem(item.getName(), item.getDescription(),
        item.getOriginalIndex(), item.getIndex(), item.isSelected(),item.isSelectable()));
    }

    // is ordered by indices by default
    Collections.sort( result, new ColumnComparator( false ) );
    return result;
  }


  private ColumnItem[] GetArrayFromVector(Vector v)
  {
    ColumnItem[] result = new ColumnItem[ v.size() ];
    for( int i = 0; i < result.length; i++ )
      result[i] = (ColumnItem) v.get(i);
    return result;
  }

  // inner class
  static class ColumnComparator implements Comparator
  {
    /**
     * True orders by original index; false orders by current index and puts -1 entries at the end.
     */
    private boolean ascending;


    public ColumnComparator( boolean isAscending )
    {
      ascending = isAscending;
    }


    public int compare(Object o1, Object o2)
    {
      ColumnItem column1 = (ColumnItem) o1;
      ColumnItem column2 = (ColumnItem) o2;

      if (ascending)
        return column1.getOriginalIndex() - column2.getOriginalIndex();

      // else order by indices
      int index1 = column1.getIndex();
      int index2 = column2.getIndex();

      // unused indices, ordered apart
      if (index1 == -1)
        index1 = 100;
      if (index2 == -1)
        index2 = 100;

      // Treating -1 as 100 sorts unused columns after used ones: indices 2 and -1 compare as 2 -
      // 100 = -98, so the index-2 column comes first.
      return index1 - index2;
    }
    
  } // class ColumnComparator


  class MoveDownListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      // No selection gives -1, and the last row has nothing below it; both cases leave the list
      // unchanged.
      int position = mList.getSelectedIndex();
      if (position < 0 || position == mColumns.size() - 1)
        return;

      // sets the new indices
      ColumnItem item1 = (ColumnItem) mColumns.get(position);
      ColumnItem item2 = (ColumnItem) mColumns.get(position + 1);
      int tmpIndex = item1.getIndex();
      item1.setIndex(item2.getIndex());
      item2.setIndex(tmpIndex);

      // Index values are swapped along with positions, so each slot keeps its index: rows holding
      // indices 0 and 1 still read 0 then 1 after the swap.
      Collections.swap( mColumns, position, position + 1 );
      // update list
      mList.setListData(mColumns);
      // The selection follows the moved item so repeated clicks keep moving it.
      mList.setSelectedIndex(position + 1);
      mList.ensureIndexIsVisible(position + 1);
      mList.repaint();
    }
     
  }


  class MoveUpListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      int position = mList.getSelectedIndex();
      // -1 means nothing is selected, and row 0 cannot move up.
      if (position < 0 || position == 0)
        return;
      
      // sets the new indices
      ColumnItem item1 = (ColumnItem) mColumns.get(position);
      ColumnItem item2 = (ColumnItem) mColumns.get(position - 1);
      int tmpIndex = item1.getIndex();
      item1.setIndex(item2.getIndex());
      item2.setIndex(tmpIndex);

      Collections.swap( mColumns, position, position - 1 );
      // update list
      mList.setListData(mColumns);
      mList.setSelectedIndex(position - 1);
      mList.ensureIndexIsVisible(position - 1);
      mList.repaint();
    }
  }


  class MoveBottomListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      int position = mList.getSelectedIndex();
      if (position < 0 || position == mColumns.size() - 1)
        return;

      // moves the item to the end
      ColumnItem item = (ColumnItem) mColumns.remove(position);
      // The item goes to the end, and ComputeIndices then numbers every item again from the new
      // order instead of swapping two values.
      mColumns.add(item);

      // set new indices and update list
      ComputeIndices();
      mList.setListData( mColumns );
      mList.setSelectedIndex( mColumns.size() - 1 );
      mList.ensureIndexIsVisible( mColumns.size() - 1 );
      mList.repaint();
    }
    
  }


  class MoveTopListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      int position = mList.getSelectedIndex();
      if (position < 0 || position == 0)
        return;

      // must recompute indices
      ColumnItem item = (ColumnItem) mColumns.remove(position);
      // Inserting at 0 puts the item first and shifts the rest down by one.
      mColumns.insertElementAt(item, 0);

      // set new indices and update list
      ComputeIndices();
      mList.setListData( mColumns );
      mList.setSelectedIndex(0);
      mList.ensureIndexIsVisible(0);
      mList.repaint();
    }

  }


  /**
   * Wraps one checkbox that fills the panel; the setters pass text, check state, colours and the
   * enabled flag on to that checkbox.
   */
  public static class ListItemPanel extends JPanel
  {
    private final JCheckBox mCheckBox;


    public ListItemPanel()
    {
      setLayout(new BorderLayout());

      mCheckBox = new JCheckBox();

      add("Center", mCheckBox);

      // white by default
      mCheckBox.setBackground(Color.WHITE);
    }


    public void setText(String text)
    {
      mCheckBox.setText(text);
    }


    public JCheckBox getCheckBox()
    {
      return mCheckBox;
    }


    public void setSelected(boolean param)
    {
      mCheckBox.setSelected(param);
    }


    /**
     * Changes only the checkbox, so the checkbox shows as disabled while the panel itself is not
     * touched.
     */
    public void setEnabled(boolean enable)
    {
      mCheckBox.setEnabled(enable);
    }


    public void SetForeground(Color color)
    {
      mCheckBox.setForeground(color);
    }


    public void SetBackground( Color color )
    {
      mCheckBox.setBackground( color );
    }

  }


  private class ListMouseListener extends MouseAdapter
  {

    /**
     * Finds the row from the list's selected value, not from the click point. The check state
     * toggles only for clicks within 20 pixels of the left edge, so clicks further right just
     * select the row.
     */
    public void mouseClicked(MouseEvent e)
    {
      if (!mList.isEnabled())
      {
        return;
      }

      if (e.getSource() == mList)
      {
        final Object clicked = mList.getSelectedValue();
        if (clicked == null)
        {
          return;
        }
        final ColumnItem ci = (ColumnItem) clicked;
        // 20 px from left margin
        if (e.getX() <= 20)
        {
          if (ci.isSelectable())
            ci.setSelected(!ci.isSelected());
        }
        mList.repaint();
      }
    }
  }


  class CellRenderer extends ListItemPanel implements ListCellRenderer
  {

    /**
     * One renderer instance serves every row, so each call sets text, colours, check state and
     * enabled flag again from the item, and nothing carries over from the row drawn before.
     */
    public Component getListCellRendererComponent(JList list, Object value,
      int index, boolean isSelected, boolean cellHasFocus)
    {
      ColumnItem ci = (ColumnItem) value;
      setText( ci.getName() );

      if (isSelected)
      {
        SetBackground(list.getSelectionBackground());
        SetForeground(list.getSelectionForeground());
      } else
      {
        SetBackground( list.getBackground() );
        SetForeground( list.getForeground() );
      }
      setSelected( ci.isSelected() );
      setEnabled( ci.isSelectable() );


      setOpaque(true);
      return this;
    }

  }


}
