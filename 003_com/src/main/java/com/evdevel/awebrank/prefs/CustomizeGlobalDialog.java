/*
 * Lets the user enable or disable each report and pick the XSLT file that transforms it, through a
 * two-column table. The caller's list of TransformPrefs is not edited directly. Each DisplayDialog
 * call copies every entry into mCustomizeTableData, and the table's mouse listeners change only
 * those copies. The OK button writes the enabled flags and XSLT paths back by index and saves
 * changed column widths. Cancel just hides the dialog, and the next DisplayDialog rebuilds the
 * copies, dropping unsaved edits. The table model counts rows from the caller's list but reads
 * values from the copies, so SetControls must run before the table is painted.
 */
package com.evdevel.awebrank.prefs;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import org.jfree.ui.ExtensionFileFilter;

/**
 * Class CustomizeGlobalDialog
 * Dialog with a table of the reports, where each report can be enabled
 * and given the XSLT file used to transform it.
 */
public class CustomizeGlobalDialog extends EscapeDialog
{
  // Transform preferences edited by this dialog
  private ArrayList             mTemporaryTransformPrefs;

  // The help popup
  private HelpDialog            mHelpDialog;

  // Table to show the preferences
  private ArrayList             mCustomizeTableData;
  /**
   * Resource bundle used for every localized string in the dialog, its table headers and its
   * renderers.
   */
  private ResourceBundle        mStrBundle = Application.getResourceBundle();
  private JTable                mCustomizeTable;
  /**
   * Kept as a field so the click handlers can fire row updates after editing a copy.
   */
  private AbstractTableModel    mCustomizeTableModel;

  // Names of columns
  public static final String    kColumnName[] = {"rep.type","xsl.transformations"};

  // Classes of columns
  private static final Class    kColumnClass[] = { TransformPrefs.class, String.class };

  /**
   * Prefix of the storage keys for the column widths; the column index is appended, giving
   * "CustomizePrefsTable.ColumnWidth0" and "CustomizePrefsTable.ColumnWidth1".
   */
  public static final String    kColumnWidth = "CustomizePrefsTable.ColumnWidth";

  // Initial size of columns
  public static final int kDefaultColumnWidth[] = {130, 340};

  // Current size of columns
  private int mColumnWidth[] = new int[kColumnName.length];


  /**
   * Contructor
   */
  public CustomizeGlobalDialog( JDialog dialog, ArrayList temporaryTransformPrefs, HelpDialog helpDialog )
  {
    super(dialog, true);

    Init( dialog, temporaryTransformPrefs, helpDialog );
  }


  /**
   * Initializer
   */
  private void Init(Window frame, ArrayList temporaryTransformPrefs, HelpDialog helpDialog)
  {
    this.setTitle(LocalizedStrings.getString( mStrBundle, "customize.reports"));

    this.mTemporaryTransformPrefs = temporaryTransformPrefs;

    this.mHelpDialog = helpDialog;

    BuildDialog();
    this.pack();
    // The packed size is replaced by a fixed 500x270, and the dialog is centred afterwards so
    // centring uses the final size.
    this.setSize( 500, 270 );
    this.setLocationRelativeTo( frame );

  }


  /**
   * Display the dialog and sizes the columns if necessary
   */
  public void DisplayDialog()
  {
    // Refreshes the working copies and column widths on every call, so edits cancelled earlier do
    // not reappear.
    SetControls();
    setVisible( true );
  }


  /**
   * Return the width of the given column
   */
  private int GetColumnWidth( int colNum )
  {
     // Reads the live width from the header's column model, which reflects any drag-resize; OK
     // compares it with the width loaded from storage.
     return ( mCustomizeTable.getTableHeader().getColumnModel().getColumn(colNum).getWidth() );
  }

  /**
   * Build the GUI.
   */
  private void BuildDialog()
  {
   // Build a base panel
   JPanel mainPanel = new JPanel( new GridBagLayout() );

   // Create the table
   mCustomizeTableModel = new CustomizeTableModel();
   // The model reads mCustomizeTableData, which stays null until SetControls runs from
   // DisplayDialog.
   mCustomizeTable = new JTable( mCustomizeTableModel );

   // Set the renderer for the table's header
   mCustomizeTable.getTableHeader().setDefaultRenderer(new HeaderRenderer());

   // Set the renderer for moving over the table's column cells
   mCustomizeTable.setRowHeight( 22 );
   mCustomizeTable.setShowVerticalLines( false );
   mCustomizeTable.addMouseMotionListener(new MouseMotionListener()
   {
     public void mouseDragged(MouseEvent e){}

     public void mouseMoved(MouseEvent me)
     {
       // Get the colum
       java.awt.Point p = me.getPoint();
       if(p == null) return;
       int column = mCustomizeTable.columnAtPoint(p);
       // Converting to the model index keeps the test right if the user reorders columns; model
       // column 1 is the XSLT path, so column > 0 means that column.
       column = mCustomizeTable.convertColumnIndexToModel(column);

       int row = mCustomizeTable.rowAtPoint(p);
       if(row >= 0 && column > 0)
       {
         TransformPrefs tp = (TransformPrefs)mCustomizeTableData.get(row);
         mCustomizeTable.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
         // The tooltip shows the full path, while the cell itself shows only the file name.
         mCustomizeTable.setToolTipText(LocalizedStrings.getString( mStrBundle, "choose.xslt.file") + " (" + tp.xsltFile + ")");
       }
       else
       {
         // Outside any row or over the report column, the cursor and tooltip are reset.
         mCustomizeTable.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
         mCustomizeTable.setToolTipText(null);
       }
     }
   }
   );

    // Column 0 holds the whole TransformPrefs object and column 1 its path string, matching these
    // two renderers.
    mCustomizeTable.getColumnModel().getColumn( 1 ).setCellRenderer( new LabelRender() );
    mCustomizeTable.getColumnModel().getColumn( 0 ).setCellRenderer( new CheckBoxRenderer() );
    mCustomizeTable.addMouseListener(new MouseAdapter(){
    public void mouseClicked( MouseEvent event )
    {
      // Get the column
      if ( mCustomizeTable.getSelectedColumn() == mCustomizeTable.convertColumnIndexToView(0) )
      {
      // Get the row
      int row = mCustomizeTable.getSelectedRow();
      TransformPrefs tp = (TransformPrefs)mCustomizeTableData.get( row );
      if( tp == null ) return;

      // Select or deselect the row.
      tp.enabled = !tp.enabled;

      // Repaints the row so the check box shows the new state.
      mCustomizeTableModel.fireTableRowsUpdated(row, row);
      return;
      }
      else if ( mCustomizeTable.getSelectedColumn() == mCustomizeTable.convertColumnIndexToView(1) )
      {
        int row = mCustomizeTable.getSelectedRow();
        // Ignores a click when no row is selected.
        if ( row<0 ) return;

        TransformPrefs tp = (TransformPrefs)mCustomizeTableData.get( row );
        if( tp == null ) return;

        String currentPath = tp.xsltFile;
        // The chooser opens at the row's current path; a null path starts it in the default
        // directory.
        JFileChooser chooser = new JFileChooser( currentPath );
        chooser.addChoosableFileFilter( new ExtensionFileFilter( "XSL " + LocalizedStrings.getString( mStrBundle, "files"), ".xsl" ) );
        chooser.addChoosableFileFilter( new ExtensionFileFilter( "XSLT " + LocalizedStrings.getString( mStrBundle, "files"), ".xslt" ) );
        chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );

        // On macOS the dialog is hidden while the chooser is open and shown again once it returns.
        if ( OsDetector.isMac() )
          setVisible( false );
        // open the dialog...
        int result = chooser.showOpenDialog( CustomizeGlobalDialog.this );

        chooser.setFileHidingEnabled( true );

        if ( OsDetector.isMac() )
          setVisible( true );

        File selectedFile = chooser.getSelectedFile();
        // A cancelled chooser or a null selection leaves the row's path unchanged.
        if ( result == JFileChooser.APPROVE_OPTION && selectedFile != null )
        {
          String selectedPath = selectedFile.getPath();
          // Only the working copy changes; the caller's entry is updated when OK is pressed.
          tp.xsltFile = selectedPath;

          mCustomizeTableModel.fireTableRowsUpdated(row, row);
        }
        return;
      }
     }
    });

    // Create the layout for the panel
   GridBagConstraints gbc = new GridBagConstraints();
   JLabel captionLabel = new JLabel( LocalizedStrings.getString( mStrBundle, "global.settings.customize" ) );
   gbc.gridy = 0;
   gbc.gridx = 0;
   gbc.weightx = 1;
   gbc.anchor = GridBagConstraints.WEST;
   gbc.insets = new Insets( 8, 8, 0, 8 );
   // The caption sits in row 0, anchored west, with no vertical weight.
   mainPanel.add( captionLabel, gbc );

   // Create & add the scrollpane
   CustomScrollPane scrollpane = new CustomScrollPane( mCustomizeTable );
   gbc.gridx = 0;
   gbc.gridy = 1;
   gbc.insets = new Insets( 8, 8, 8, 8 );
   gbc.anchor = GridBagConstraints.CENTER;
   gbc.fill = GridBagConstraints.BOTH;
   // The scroll pane is the only component with vertical weight, so extra height goes to the
   // table.
   gbc.weighty = 1;
   mainPanel.add( scrollpane, gbc );


   // Get the content pane
   Container contentPane = getContentPane();
   contentPane.setLayout( new BorderLayout() );
   contentPane.add( mainPanel, BorderLayout.CENTER );
   // Buttons run along the bottom and the table panel fills the rest.
   contentPane.add( GetOKCancelButtons(), BorderLayout.SOUTH );
  }


  /**
   * Update the GUI using the persistence container values.
   */
  private void SetControls()
  {
    // The working list is created on first display and emptied on later ones, so the same list
    // object is reused.
    if ( mCustomizeTableData == null )
    {
    mCustomizeTableData = new ArrayList();
    }
    else
    {
    mCustomizeTableData.clear();
    }

    int row = 0;
    for ( Iterator i = mTemporaryTransformPrefs.iterator(); i.hasNext(); row++ )
    {
      TransformPrefs tp = ( TransformPrefs ) i.next();
        // The copy constructor duplicates all four fields, so toggling or browsing never touches
        // the caller's objects until OK.
        mCustomizeTableData.add( new TransformPrefs( tp ) );
     }

    // Get the columns sizes.
    AwebrankApplication storage = Application.GetStorage();
    // Widths default to 130 and 340 when none has been saved; they are kept in mColumnWidth so OK
    // can tell whether the user changed them.
    mColumnWidth[0] = storage.getInt(kColumnWidth + "0", kDefaultColumnWidth[0]);
    mColumnWidth[1] = storage.getInt(kColumnWidth + "1", kDefaultColumnWidth[1]);

    JTableHeader header = mCustomizeTable.getTableHeader();
    // Applied as preferred widths; the table's resize mode can still adjust the widths actually
    // shown.
    header.getColumnModel().getColumn( 0 ).setPreferredWidth( mColumnWidth[0] );
    header.getColumnModel().getColumn( 1 ).setPreferredWidth( mColumnWidth[1] );
  }


  /**
   * Generate the panel that contains the dialog action buttons (Help, OK and Cancel).
   */
  private JPanel GetOKCancelButtons()
  {
    // Add the action buttons to the bottom
    JPanel actionsPanel = new JPanel( new GridBagLayout() );
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets( 4, 7, 4, 0 );
    gbc.weightx = 2;

    JButton helpButton = new JButton( LocalizedStrings.getString( mStrBundle, "button.help" ) );
    try
    {
    // If help cannot be attached, the failure is logged at INFO and the button is still added.
    mHelpDialog.enableButtonHelp("custglobal", helpButton);

    }
    catch (Exception hu)
    {
      AbstractApplication.log(Level.INFO, "Help problem " + hu.getMessage());
    }

    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    actionsPanel.add( helpButton, gbc );

    JButton okayButton = new JButton( LocalizedStrings.getString( mStrBundle, "button.ok" ) );
    JButton cancelButton = new JButton( LocalizedStrings.getString( mStrBundle, "button.cancel" ) );

    JPanel okayCancelPanel = new JPanel( new GridBagLayout() );
    gbc.gridx = 1;
    gbc.insets = new Insets( 4, 0, 4, 7 );
    gbc.anchor = GridBagConstraints.EAST;
    actionsPanel.add( okayCancelPanel );

    GridBagConstraints gbc2 = new GridBagConstraints();
    gbc2.gridy = 0;
    gbc2.gridx = 0;
    gbc2.insets = new Insets( 4, 0, 4, 7 );
    okayCancelPanel.add( okayButton, gbc2 );
    gbc2.gridx = 1;
    okayCancelPanel.add( cancelButton, gbc2 );

    // Register Cancel/Escape button press
    cancelButton.addActionListener( new ActionListener()
    {
    public void actionPerformed( ActionEvent event )
    {
      // Turn off any modality from here
      CustomizeGlobalDialog.this.setVisible( false );
      // Focus returns to the parent, which is shown again; the working copies stay as they are
      // until the next SetControls discards them.
      CustomizeGlobalDialog.this.getParent().requestFocus();
      CustomizeGlobalDialog.this.getParent().setVisible( true );
    }
    } );


    okayButton.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent event )
      {
        AwebrankApplication storage = Application.GetStorage();
        // Checks both columns and writes a width only when it differs from the loaded one. For
        // example, dragging column 1 from 340 to 400 stores 400 under the key ending in "1".
        for(int i=0; i<2; i++)
        {
          int width = GetColumnWidth(i);
          if(mColumnWidth[i] != width)
            storage.setInt(kColumnWidth + i, width);
        }

        int size = mTemporaryTransformPrefs.size();
        // Copies back by index, relying on the copies matching the caller's list in order and
        // count; report and inTime are not written because the dialog cannot change them.
        for(int i=0; i<size; i++)
        {
          TransformPrefs tpprefs = (TransformPrefs)mTemporaryTransformPrefs.get(i);
          TransformPrefs tp = (TransformPrefs)mCustomizeTableData.get(i);
          tpprefs.enabled = tp.enabled;
          tpprefs.xsltFile = tp.xsltFile;
        }
        CustomizeGlobalDialog.this.setVisible( false );
            CustomizeGlobalDialog.this.getParent().requestFocus();
            CustomizeGlobalDialog.this.getParent().setVisible( true );
        }
    } );


  return ( actionsPanel );
  }


  /**
   * Transformation preferences of a report: report type, enabled flag,
   * XSLT file and whether it is an "in time" report
   */
   public static class TransformPrefs
   {

      /**
       * Report kind, turned into a title by CheckBoxRenderer for values 0 to 5.
       */
      public int report;
      public boolean enabled;
      public String xsltFile;
      /**
       * When true, the rendered title gets a localized "in time" suffix.
       */
      public boolean inTime;

      public TransformPrefs(TransformPrefs tp)
      {
        // Copies every field; SetControls uses it to make the working copies.
        this( tp.report, tp.enabled, tp.xsltFile, tp.inTime);
      }

      public TransformPrefs(int report, boolean enabled, String xsltFile, boolean inTime)
      {
        this.report = report;
        this.enabled = enabled;
        this.xsltFile = xsltFile;
        this.inTime = inTime;
      }

      public TransformPrefs(int report, boolean enabled, String xsltFile)
      {
        // Reports built through this constructor are not "in time".
        this(report, enabled, xsltFile, false);
      }
   }


   /**
    * Table model for the customization table
    */
   class CustomizeTableModel extends AbstractTableModel
   {
     /**
      * Return the number of columns
      */
     public int getColumnCount()
     {
       return( kColumnName.length );
     }

     /**
      * Return the number of rows
      */
     public int getRowCount()
     {
       // The row count follows the caller's list, while the values come from the working copies.
       if ( mTemporaryTransformPrefs == null ) return( 0 );
       return( mTemporaryTransformPrefs.size() );
    }

     public String getColumnName( int column)
     {
       return( LocalizedStrings.getString( mStrBundle, kColumnName[column] ) );
     }

     public Class getColumnClass( int column)
     {
       return( kColumnClass[column] );
     }

     public Object getValueAt( int row, int column )
     {
       if ( mTemporaryTransformPrefs == null ) return( null );

       TransformPrefs tp = (TransformPrefs)mCustomizeTableData.get( row );
       if ( tp == null ) return( null );

       switch ( column )
       {
         case 0:
          // Column 0 returns the whole object so the check box renderer can read its report type,
          // enabled flag and inTime flag.
          return( tp );
         case 1:
          return( tp.xsltFile );
       }
       return (null);
     }

   }


   /**
    * Panel with a label and a browse button, used to render the XSLT file column
    */
   protected class BrowsePanel extends JPanel
   {
     private JLabel mLabel;
     private JButton mButton;

     BrowsePanel()
     {
       setLayout(new GridBagLayout());
       mLabel = new JLabel();
       // The icon is loaded through the system class loader as a classpath resource.
       URL pickURL = ClassLoader.getSystemResource("com/evdevel/ui/images/pick.png");
       mButton = new JButton(new ImageIcon(pickURL));
       // Setting minimum, maximum and preferred size all to 20x20 fixes the button size in the
       // GridBag layout.
       mButton.setMinimumSize( new Dimension( 20, 20) );
       mButton.setMaximumSize( new Dimension( 20, 20) );
       mButton.setPreferredSize( new Dimension( 20, 20) );
       mButton.setSize( new Dimension( 20, 20) );
       GridBagConstraints c = new GridBagConstraints();
       c.gridx = 0;
       c.gridy = 0;
       // The label takes all spare width and the button none, keeping the button at the right edge
       // of the cell.
       c.weightx = 1.;
       c.anchor = GridBagConstraints.WEST;
       c.insets = new Insets(0,4,0,0);
       add(mLabel,c);
       c.gridx = 1;
       c.gridy = 0;
       c.weightx = 0;
       c.insets = new Insets(0,0,0,0);
       add(mButton, c);

       // Starts with a white background; the renderer recolours it for each cell.
       setSelectionColor(Color.WHITE);
       // The label must be opaque for its own background to cover the panel.
       mLabel.setOpaque(true);
       setOpaque(true);
     }

     public void setText(String txt)
     {
       mLabel.setText(txt);
     }

     public void setSelectionColor(Color color)
     {
       mLabel.setBackground(color);
       // Both the label and the panel are coloured so the whole cell shares one background.
       setBackground(color);
     }

     public void setTextColor(Color color)
     {
       mLabel.setForeground(color);
       setForeground(color);
     }
   }

   /**
    * A single instance renders every cell of the XSLT column, so each call sets the text and
    * colours again.
    */
   private class LabelRender extends BrowsePanel implements TableCellRenderer
   {
     private LabelRender()
     {
     }

     public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
     {
       // A null path gives an empty cell and returns before the colours are set.
       if(value == null)
       {
         setText("");
         return this;
       }

       try
       {
         // Only the last path element is shown; for example, "/data/xsl/report.xsl" appears as
         // "report.xsl".
         File f = new File((String)value);
         setText(f.getName());
       }
       catch(Exception e) {}

       if (isSelected)
       {
         setSelectionColor( table.getSelectionBackground());
         setTextColor( table.getSelectionForeground());
       }
       else
       {
         setSelectionColor( table.getBackground());
         // Unselected text is black rather than the table's foreground colour.
         setTextColor( Color.BLACK);
       }

       setEnabled(table.isEnabled());
       setFont(table.getFont());

       setOpaque(true);

       return this;
     }
   }


/**
 * Renders the report type column as a check box with the report title
 */
class CheckBoxRenderer implements TableCellRenderer
{
   public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
   {
     TransformPrefs tp = (TransformPrefs)value;
     if(tp == null)
       return null;

     // A new panel and check box are built for every cell painted.
     JPanel res = new JPanel(new GridBagLayout());

     GridBagConstraints gbc = new GridBagConstraints();

     JCheckBox chkBox = new JCheckBox();
     String txt = null;
     // Report values 0 to 5 each pick a title key; any other value leaves the text null.
     switch(tp.report)
     {
       case 0:
         txt =  LocalizedStrings.getString( mStrBundle, "report1.title" ) ;
         break;
       case 1:
         txt =  LocalizedStrings.getString( mStrBundle, "report2.title" ) ;
         break;
       case 2:
         txt =  LocalizedStrings.getString( mStrBundle, "report4.title" ) ;
         break;
       case 3:
         txt =  LocalizedStrings.getString( mStrBundle, "report.se.rank" ) ;
         break;
       case 4:
         txt =  LocalizedStrings.getString( mStrBundle, "report.query.rank" ) ;
         break;
       case 5:
         txt = LocalizedStrings.getString( mStrBundle, "report.visibility") ;
     }
     // The "in.time" string is appended after a space, for example giving the title followed by
     // the localized suffix.
     if(tp.inTime)
       txt += " " + LocalizedStrings.getString( mStrBundle, "in.time");
     chkBox.setText(txt);
     // Shows the copy's enabled flag; the table's click handler does the actual toggling.
     chkBox.setSelected(tp.enabled);
     if (isSelected)
     {
       res.setForeground(mCustomizeTable.getSelectionForeground());
       res.setBackground(mCustomizeTable.getSelectionBackground());
       chkBox.setForeground(mCustomizeTable.getSelectionForeground());
       chkBox.setBackground(mCustomizeTable.getSelectionBackground());
     }
     else
     {
       res.setForeground(mCustomizeTable.getForeground());
       res.setBackground(mCustomizeTable.getBackground());
       chkBox.setForeground(mCustomizeTable.getForeground());
       chkBox.setBackground(mCustomizeTable.getBackground());
     }

     // Borders are removed so the check box sits flush inside the 22-pixel rows.
     res.setBorder(null);
     chkBox.setBorder(null);
       chkBox.setBorderPainted(false);

     gbc.gridheight = 1;
     gbc.weighty = 1;
     gbc.weightx = 1;
     gbc.anchor = GridBagConstraints.WEST;
     gbc.fill = GridBagConstraints.HORIZONTAL;
     // A 2-pixel left inset, with horizontal fill and weight 1, keeps the check box left-aligned
     // across the cell.
     gbc.insets = new Insets(0,2,0,0);
     res.add(chkBox,gbc);

     return res;
   }
}

   /**
    * TableCellRenderer for the title column headers
    */
   private static class HeaderRenderer extends DefaultTableCellRenderer
   {
  /**
   * The platform's header border, read once when the renderer is created and reused for every
   * header cell.
   */
  private final Border kHeaderBorder = UIManager.getBorder( "TableHeader.cellBorder" );

  public HeaderRenderer()
  {
    // Set the text alignments
    setHorizontalAlignment( JLabel.CENTER );
    setHorizontalTextPosition( JLabel.LEFT );
  }


  /**
    * Get the cell renderer
    */
  public Component getTableCellRendererComponent( JTable table,
                          Object value,
                          boolean isSelected,
                          boolean hasFocus,
                          int row,
                          int column )
  {
    // Header colours and font are copied when the table has a header; otherwise the label keeps
    // its own.
    JTableHeader header = table.getTableHeader();
    if ( header != null )
    {
    setForeground(header.getForeground());
    setBackground(header.getBackground());
    setFont( header.getFont() );
    }

    // A null header value is shown as empty text.
    setText( (value == null) ? "" : value.toString() );
    setBorder( kHeaderBorder );

    return( this );
  }
   }

}
