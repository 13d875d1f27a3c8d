/*
 * Builds a settings panel where a project picks one of three proxy modes: the global proxies, no
 * proxy, or a chosen subset of the application's stored proxies. Construction loads the stored
 * proxies in sorted order and wraps each one in an entry. An entry starts checked when its id, as
 * a decimal string, is in the project's saved id set. The table is enabled only in the subset
 * mode, where clicks on the first column toggle flags in the shared entry vector. save writes the
 * mode number and the checked ids back to the project, and the manage button reloads the stored
 * list while keeping the current checks.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.LocalizedStrings;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

//##############################################################
public class ProjectProxyPanel
	implements SettingsPanel, ContextHelpProvider
{
	//{{{ VARS
	
	private AbstractProject projectSettings;
	private Window owner;
	private JPanel panel;
	private String description;
	/**
	 * ProxyEntry objects, one per stored proxy in sorted order; a table row index is an index into
	 * this vector, and the manage button replaces the whole vector.
	 */
	private Vector proxyEntries;
	private JTable proxyTable;
	private JButton manageButton;
	private JRadioButton useGlobalButton;
	private JRadioButton noProxyButton;
	private JRadioButton selectedProxyButton;
	
	/**
	 * Header text for the six table columns; the order must match columnClasses and the column
	 * switch in ProxyModel.getValueAt.
	 */
	private static final String[] columnNames =
	{
		LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"use"),
		LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"server.login"),
		LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"ftpbook.port"),  
    LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"use.pr.auth"),  
		LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"ftpbook.user"),  
		LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"header.normal")
	};
 	/**
 	 * JTable's default renderers draw Boolean columns as check boxes and right-align the Integer
 	 * port column.
 	 */
 	private static final Class[] columnClasses =
	{
		Boolean.class,
		String.class,
		Integer.class,
		Boolean.class,
		String.class,
		Boolean.class,
	};
	//}}}
	
	//{{{ Constructors
	public ProjectProxyPanel( AbstractProject projectSettings )
	{
		// A null window makes the other constructor use the application's main frame as owner.
		this( projectSettings, null );
	}

	public ProjectProxyPanel( AbstractProject projectSettings, Window wnd )
	{
		this.projectSettings 	= projectSettings;
		this.owner 			= wnd;
		if (owner == null)
			owner = AbstractUserInterface.getMainFrame();
		// afterBuild runs only after every widget field has been set by buildPanel, so an override
		// can use them.
		buildPanel();
		afterBuild();
	}
	//}}}
	
	//{{{ SettingsPanel Interface
	
	//{{{ getPanel()
	public JPanel getPanel()
	{
		return panel;
	}
	//}}}
	
	//{{{ apply()
	public boolean apply()
	{
		// save returns true in every case, so apply never reports a failure.
		return save( true );
	}
	//}}}
	
	//{{{ getDescription()
	public String getDescription()
	{
		return description;
	}
	//}}}
	
	//{{{ save( boolean immediately )
	public boolean save(boolean immediately)
	{
		// If neither of the first two buttons is selected, the mode falls through to 2, the subset
		// mode.
		int proxyMode = 0;
		// 0 = use global proxies, 1 = no proxy, 2 = use selected proxies
		if ( useGlobalButton.isSelected() )
			proxyMode = 0;
		else if ( noProxyButton.isSelected() )
			proxyMode = 1;
		else
			proxyMode = 2;			
		// ***					
		projectSettings.setProxyMode( proxyMode );
		// ***
		projectSettings.setSelectedProxyIds( getSelectedIds() );
		return true;
	}

	//}}}
	
	//}}}
	
	//{{{ getSelectedIds()
	public HashSet getSelectedIds()
	{
		// Ids are stored as decimal strings, so id 12 becomes "12"; the set ignores entry order.
		HashSet selectedProxies = new HashSet();
		for (int i = 0; i < proxyEntries.size(); i++)
		{
			ProxyEntry entry = (ProxyEntry)proxyEntries.get(i);
			if ( entry.checked )
				selectedProxies.add( Integer.toString( entry.settings.getId() ) );	
		}
		return  selectedProxies;
	}
	//}}}
	
	//{{{ buildPanel()
	protected void buildPanel()
	{
		panel = new JPanel( new GridBagLayout() );
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridy 		= 0;
		c.gridx 		= 0;
		c.weightx 	= 1.0d;
		c.anchor 		= GridBagConstraints.WEST;
		c.insets 		= new Insets( 3, 4, 0, 4 );
		// ***
		useGlobalButton = new JRadioButton( 
				LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"proxy.use.global") );
		noProxyButton = new JRadioButton( 
				LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"proxy.not.use") );						
		selectedProxyButton = new JRadioButton( 
				LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"proxy.use.selected") );
		
		// A ChangeListener also fires on rollover and press, so only the change that leaves the
		// button selected updates the table's enabled state.
		useGlobalButton.addChangeListener( new ChangeListener() 
		{
			public void stateChanged( ChangeEvent e ) 
			{
				JRadioButton src = (JRadioButton)e.getSource();
				if ( src.isSelected() )
					setTableEnabled( 0 );
			} // End of stateChanged( ChangeEvent e )
		} );
		
		noProxyButton.addChangeListener( new ChangeListener() 
		{
			public void stateChanged( ChangeEvent e ) 
			{
				JRadioButton src = (JRadioButton)e.getSource();
				if ( src.isSelected() )
					setTableEnabled( 1 );
			} // End of stateChanged( ChangeEvent e )
		} );
		
		selectedProxyButton.addChangeListener( new ChangeListener() 
		{
			public void stateChanged( ChangeEvent e ) 
			{
				JRadioButton src = (JRadioButton)e.getSource();
				if ( src.isSelected() )
					setTableEnabled( 2 );
			} // End of stateChanged( ChangeEvent e )
		} );
		// ***
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add( useGlobalButton );
		buttonGroup.add( noProxyButton );
		buttonGroup.add( selectedProxyButton );
		// ***
		Vector ProxyList = AbstractApplication.GetApplicationStorage().getProxiesSorted();
		// Initial checks come from the ids the project saved earlier; ids with no matching stored
		// proxy are simply not shown.
		proxyEntries = wrapEntries( ProxyList, projectSettings.getSelectedProxyIds() );
		// ***	
		proxyTable = new FixedJTable( 
			new ProxyModel( proxyEntries ) );
		// ***
		proxyTable.getTableHeader().setDefaultRenderer( new HeaderRenderer() );
		// The model is not editable, so check toggling in column 0 is done by this listener
		// instead.
		proxyTable.addMouseListener( new ProxyClickListener() );
		proxyTable.setShowVerticalLines( false );
	
		// ***
		int proxyMode =  projectSettings.getProxyMode();
		// Selecting a button fires its ChangeListener, which calls setTableEnabled, so the table
		// must already exist here. A stored mode outside 0 to 2 selects no button and leaves the
		// table in its default enabled state.
		if ( proxyMode == 0 )
			useGlobalButton.setSelected( true );
		else if ( proxyMode == 1 )
			noProxyButton.setSelected( true );	
		else if ( proxyMode == 2 )
			selectedProxyButton.setSelected( true );				
		// ***
		manageButton = new JButton(
			LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"manage.proxies") + "...");

		
		manageButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				// Checks are read before the manage call because the entries are rebuilt from
				// storage; checked ids carry over, and proxies added in the manager come in
				// unchecked.
				HashSet selectedProxies = getSelectedIds();
				projectSettings.ShowManageProxies();
				// ***
				Vector ProxyList = AbstractApplication.GetApplicationStorage().getProxiesSorted();
				proxyEntries = wrapEntries( ProxyList, selectedProxies );			
				// ***	
				proxyTable.setModel( new ProxyModel( proxyEntries ) );
			}
		} ); // End of ActionListener()
		
		
		panel.add( useGlobalButton, c );
		c.insets 		= new Insets( 3, 4, 0, 4 );
		// Each gridy step puts the next component on its own row, stacking the radio buttons
		// vertically.
		c.gridy++;
		panel.add( noProxyButton, c );
		c.gridy++;
		panel.add( selectedProxyButton, c );		
		// ***

		c.gridx = 0;
		c.gridy++;
		// Only the table row takes extra height, and it fills in both directions.
		c.weighty 	= 1.0d;
		c.fill			= GridBagConstraints.BOTH;
		
		panel.add( new JScrollPane( proxyTable ), c );
		// ***
		c.fill			= GridBagConstraints.NONE; 
		// The manage button keeps its natural size at the west edge.
		c.weightx		= 0d;
		c.weighty 	= 0d;		
		c.gridy++;
		panel.add( manageButton, c );
	}
	//}}}

	//{{{ wrapEntries()
	public Vector wrapEntries( Vector ProxyList, HashSet selectedProxies )
	{
		// Keeps the input order; for example, a proxy with id 12 is checked when the set contains
		// "12".
		Vector v = new Vector();
		for(int i = 0; i < ProxyList.size(); i++)
		{
			ProxySettings settings = (ProxySettings) ProxyList.get( i );
		  boolean selected = selectedProxies.contains
		  	(Integer.toString(settings.getId())); 
		  ProxyEntry entry = new ProxyEntry( settings, selected );		  
		  v.add( entry );
		}
		return v;
	}
  //}}}
  
	//{{{ afterBuild()
	protected void afterBuild()
	{
	}
	//}}}
	
	//{{{ setTableEnabled()
	protected void setTableEnabled( int state )
	{
		// The table is usable only in mode 2, the subset mode; this also makes ProxyClickListener
		// ignore clicks in the other modes.
		proxyTable.setEnabled( state == 2 );		
	}
	//}}}
	
	//{{{ GetContextHelp()
	public LinkList GetContextHelp()
	{
		return null;
	}
	//}}}
  
  //{{{ class ProxyModel
	static class ProxyModel extends AbstractTableModel
	{
			//{{{ mProxyList
	    private Vector mProxyList;
			//}}}
		//{{{ ProxyModel()
		public ProxyModel(Vector aProxyList)
		{
				super();
				mProxyList = aProxyList;
		}
		//}}}

		//{{{ getColumnCount()
		public int getColumnCount()
		{
				// Both column arrays hold six elements, so names and classes line up by index.
				return columnClasses.length;
		}
		//}}}

		//{{{ getRowCount()
		public int getRowCount()
		{
				return mProxyList.size();
		}
		//}}}

		//{{{ getColumnClass()
		public Class getColumnClass(int aColumnIndex)
		{
			return columnClasses[ aColumnIndex ];			
		} 
		//}}}

		//{{{ getColumnName()
		public String getColumnName(int aColumnIndex)
		{
			return columnNames[ aColumnIndex ];
		}
		//}}}

		//{{{ getValueAt()
		public Object getValueAt(int aRowIndex, int aColumnIndex)
		{
			// Column 0 comes from the entry's check flag, and the other columns come from its
			// ProxySettings; a column index outside 0 to 5 yields null.
			ProxyEntry entry = (ProxyEntry)mProxyList.get( aRowIndex );
			ProxySettings settings = entry.settings;
			// ***
			switch ( aColumnIndex )
			{
				case 0:
					return new Boolean(entry.checked);
				case 1:
					return settings.getHost();
				case 2:
					return Integer.valueOf(settings.getPort());
				case 3:
					return new Boolean(settings.isUseAuthentication());
				case 4:
					return settings.getUser();
        case 5:
          return new Boolean(settings.isDefault());
			}
			// ***
			return null;
		}
		//}}}

	}
	//}}}
	
	//{{{ class ProxyClickListener
	class ProxyClickListener extends MouseAdapter
	{
	  
	 	//{{{ mouseClicked()
	  public void mouseClicked( MouseEvent e )
	  {
	  	// Clicks count only while the table is enabled, land in column 0, and fall on an actual
	  	// row; rowAtPoint gives -1 below the last row.
	  	if ( !proxyTable.isEnabled() )
	  		return;
	  	//
		  if ( proxyTable.columnAtPoint( e.getPoint() ) != 0 )
		  	return;
		  // *** 	
		  int row = proxyTable.rowAtPoint( e.getPoint() );
		  if ( row == -1 )
	  		return;
		  // There is no sorting, so the view row equals the index in proxyEntries.
		  ProxyEntry entry = (ProxyEntry)proxyEntries.get(row);
		  // The model fires no change event, so an explicit repaint is needed to show the new
		  // check state.
		  entry.checked = !entry.checked;
		  proxyTable.repaint();
	  }
	  //}}}
	  	
  }
  //}}}
  
  //{{{ static class ProxyEntry 
  static class ProxyEntry
  {
  	/**
  	 * Pairs a stored proxy with the check flag that this panel alone mutates.
  	 */
  	ProxySettings settings;
  	boolean checked;
  	//{{{ ProxyEntry constructor
  	public ProxyEntry( ProxySettings settings, boolean checked )
  	{
  		this.settings = settings;
  		this.checked = checked;
  	}
  	//}}}
  	
  }
  //}}}
  
	//{{{ class HeaderRenderer
	static class HeaderRenderer extends DefaultTableCellRenderer
	{
		//{{{ HeaderRenderer constructor
		public HeaderRenderer()
		{
			super();
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition( LEFT );
		}
		//}}}
		
		//{{{ getTableCellRendererComponent()
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // Copies the header's colors and font so the centered header text matches the look and
        // feel; a null value shows as empty text.
        if ( table != null ) {
            JTableHeader header = table.getTableHeader();
            if ( header != null ) {
                setForeground(header.getForeground());
                setBackground(header.getBackground());
                setFont(header.getFont());
            }
        }
        setText((value == null) ? "" : value.toString());
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        // ***
        return this;
    }
    //}}}
	}
	//}}}
	
	//{{{ class FixedJTable
	
	/**
	* Table whose cells are rendered disabled while the table is disabled. 
	*/
	public static class FixedJTable extends JTable
	{
		//{{{ tableCellRenderer
		
		private TableCellRenderer tableCellRenderer = new TableCellRenderer() 
		{
			// FixedJTable.super is used because this class overrides getCellRenderer to return
			// this very wrapper; calling it here would recurse. The superclass picks the renderer
			// by column class, and the wrapper then greys the cell out whenever the table is
			// disabled.
			public Component getTableCellRendererComponent(JTable table,
		  		Object value, boolean isSelected, boolean hasFocus,
		  		int row, int column) 
			{
				// Delegate to the table's default renderer for this cell.
		  	Component cell = FixedJTable.super.getCellRenderer(row, column).getTableCellRendererComponent(		  		
						table, value, isSelected, hasFocus, row, column);
		  	// ***
		  	cell.setEnabled(table != null && table.isEnabled());
			
			return cell;
			}
		};
		//}}}
		
		//{{{ FixedJTable constructor
		public FixedJTable(TableModel model)
		{
			super(model);
		}
		//}}}
		
		//{{{ getCellRenderer()
		public TableCellRenderer getCellRenderer(int row, int column) 
		{
			// Every cell goes through the wrapper, whatever its column class.
			return tableCellRenderer;
		}
		//}}}
		
	}
	//}}}
  
}
