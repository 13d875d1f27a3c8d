/*
 * Static Swing helpers. One exports a JTable to a quoted, separator-delimited file, and a
 * right-click menu picks a file and calls that export. Others show a modal colour picker whose
 * swatch tab keeps recent colours, fake a popup-trigger mouse press so one component can open
 * another's menu, and find the enclosing Frame or Dialog. A resize listener doubles a FlowLayout
 * panel's minimum height once its children no longer fit on one row. The table popup uses
 * exportTableToCsv, and forwardClickTo uses simulateMousePress.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.ExpandingBitSet;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.util.TextEscaper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileWriter;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class UiUtils {
    
	/**
	 * A one-pixel light grey line along the bottom edge only.
	 */
	public static final Border BOTTOM_LINE_BORDER = BorderFactory.createMatteBorder(0,0,1,0, Color.LIGHT_GRAY);
	
	/**
	 * Exports every column.
	 */
	public static void exportTableToCsv( JTable table, File file, String separatorChar) {
		exportTableToCsv(table, file, separatorChar, null);
	}
	
    /**
     * Writes one line per model row, and every field, the last one included, is followed by
     * separatorChar. Skipped columns are left out of both the header and the rows. An empty model
     * returns before the file is opened, so no file is created. Errors are logged at INFO, and the
     * writer is closed on every path.
     */
    public static void exportTableToCsv(JTable table, File file, String separatorChar, int[] skipColumns ) {

    	// Get model
    	TableModel model = table.getModel();
    	
    	// Nothing in table
    	if( model.getRowCount() <= 0 )
    		return;

        // Column indices to leave out; a null skipColumns leaves none out.
        ExpandingBitSet skippedColumns = new ExpandingBitSet(10);
        if( skipColumns != null ) {
            for( int i : skipColumns)
                skippedColumns.add(i);
        }
        
        // Write column names
        FileWriter out =null;
        try {
        	out = new FileWriter(file);
            
        	// The name line is written only when the table has a header component.
        	if( table.getTableHeader() != null ) {
            	for(int i=0;i<model.getColumnCount();i++) {

                    if( !skippedColumns.contains(i) ) {
                        out.write('\"');
                        out.write(model.getColumnName(i));
                        out.write('\"');
                        out.write(separatorChar);
                    }
            		
            	}
                
            	out.write(ReportHtmlHelper.LINE_SEPARATOR);
        	}
            
            for(int j=0;j<model.getRowCount();j++) {
            	for(int i=0;i<model.getColumnCount();i++) {

                    if( skippedColumns.contains(i) )
                        continue;
                    
					Object value = model.getValueAt(j,i);
           			TableCellRenderer renderer = table.getCellRenderer(j, i);
					// Check if renderer implements Labeled
           			if( renderer instanceof Labeled ) {
           				Labeled lr = (Labeled) renderer.getTableCellRendererComponent(table, value, false, false, j, i);
           				out.write('\"');
           				out.write(TextEscaper.escape(lr.getLabel()));
           				out.write('\"');
           			} else if( renderer instanceof DefaultTableCellRenderer ) {
           				DefaultTableCellRenderer r = (DefaultTableCellRenderer) renderer.getTableCellRendererComponent(table, value, false, false, j, i);
           				out.write('\"');
           				out.write(TextEscaper.escape(r.getText()));
           				out.write('\"');
           			} else {
		                // Without one of those renderers, strings are quoted as they are and other
		                // values are written unquoted through toString. A null value leaves the
		                // field empty.
		                if( value instanceof String ) {
		                	out.write('\"');
		                	out.write(value.toString());
		                	out.write('\"');
		                } else if( value != null ) {
		                	out.write(value.toString());
		                }
           			}
	                out.write(separatorChar);
            	}
	            out.write(ReportHtmlHelper.LINE_SEPARATOR);
            }

        } catch (Exception e) {
        	AbstractApplication.log(Level.INFO, "Could not export table content", e);
		} finally {
        	if( out != null )
				try {
					out.close();
				} catch (Throwable e) {
				}
        }
    }

	/**
	 * Attaches a popup to t that offers CSV export.
	 */
	public static void addTablePopupMenu(JTable t) {
		t.addMouseListener(new TablePopupListener(t));
	}
	
	
    // Used as result for swing color choser dialog
    private static class ColorChooserResult {
        /**
         * Set true only by the OK button. The modal dialog has closed by the time chooseColor
         * reads this flag.
         */
        private boolean confirmed=false;
        public boolean isConfirmed() {
            return confirmed;
        }
    }

    /**
     * Returns the chosen colour, or null when the dialog closes without OK. owner must be a
     * JDialog or a JFrame, since any other Window fails the JFrame cast when the dialog is built.
     */
    public static Color chooseColor(String title, Window owner, Color color, String applicationRecentPrefixKey ) {

        // create JColorChooser
        JColorChooser colorChooser = new JColorChooser( color );
        
        AbstractColorChooserPanel ccp[] = colorChooser.getChooserPanels();
        final JTabbedPane tabbedPane = new JTabbedPane();

        // Install a most recent color swatch...
        SwatchChooserPanel recentTab = new SwatchChooserPanel(applicationRecentPrefixKey);
        recentTab.installChooserPanel(colorChooser);

        for (int i = 0; i < ccp.length; i++) {
            // The standard panels move into a custom tabbed pane. The one whose class name
            // contains Swatch is replaced by the recent-colours panel built from
            // applicationRecentPrefixKey.
            if (ccp[i].getClass().toString().indexOf("Swatch") != -1) {
                // Replace swatch panel by swatch with 'recent colors'
                tabbedPane.addTab(recentTab.getDisplayName(), recentTab);
            } else {
                tabbedPane.addTab(ccp[i].getDisplayName(), ccp[i]);
            }
        }

        JPanel colorPanel = new JPanel(new BorderLayout());
        colorPanel.add(tabbedPane, BorderLayout.CENTER);        
 
        // prepare preview panel
        JPanel previewPanel = new JPanel( new FlowLayout() );
        previewPanel.add(colorChooser.getPreviewPanel());    
        previewPanel.setBorder(BorderFactory.createTitledBorder(""));
        // add preview panel on the south side
        colorPanel.add(previewPanel, BorderLayout.SOUTH);

        final ColorChooserResult result = new ColorChooserResult();
        // create dialog
        final EscapeDialog dialog;
        if (owner instanceof JDialog)
            dialog= new EscapeDialog((JDialog)owner,title,true);
        else
            dialog= new EscapeDialog((JFrame)owner,title,true);

        JPanel cPane= (JPanel) dialog.getContentPane();
        cPane.setLayout(new BorderLayout(5,5));
        cPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        cPane.add(colorPanel, BorderLayout.CENTER);
        
        // add ok and cancel buttons
        JButton okButton = new JButton(AbstractUserInterface.okLabel);
        JButton cancelButton = new JButton(AbstractUserInterface.cancelLabel);
            
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // accept the changes
                result.confirmed=true; 
                dialog.setVisible(false);
            }
        });
        
        cancelButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {   
                // reject the changes
                dialog.setVisible(false);
            }
        });      
        
        JPanel buttons = new JPanel( new FlowLayout() );
        buttons.add(okButton);
        buttons.add(cancelButton);
        cPane.add(buttons, BorderLayout.SOUTH);

        // show the dialog
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        // The dialog is modal, so this blocks until OK or Cancel hides it.
        dialog.setVisible(true);
        
        // Recent colours are saved only on OK.
        if(result.isConfirmed()) {
            recentTab.SaveRecentColors();
            return colorChooser.getColor();
        } else
            return null;
    }
    
    /**
     * The popup trigger is checked on click, press and release, because platforms differ in which
     * of these mouse events reports it.
     */
    private static class TablePopupListener extends MouseAdapter {

		private JTable table;

		public TablePopupListener(JTable t) {
			this.table= t;
		}
		
		@Override
		public void mouseClicked(final MouseEvent e) {
			showPopupMenu(e);
		}

		@Override
		public void mousePressed(MouseEvent e) {
			showPopupMenu(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			showPopupMenu(e);
		}

		public void showPopupMenu(final MouseEvent e) {			
			if ( !e.isPopupTrigger() )
				return;

			JPopupMenu popupMenu = new JPopupMenu();
			
			JMenuItem menuItem = new JMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"kw.export"));
			menuItem.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
			        // The chooser opens in the folder of the last export, or in the user's home
			        // directory the first time.
			        String lastPath = AbstractApplication.GetApplicationStorage().getString(LAST_CSV_PATH_KEY, System.getProperty("user.home"));
			        JFileChooser fc = new JFileChooser(lastPath);

		            if( fc.showSaveDialog(TablePopupListener.this.table) != JFileChooser.APPROVE_OPTION )
		                return;

		            File f = fc.getSelectedFile();      // Opens dialog to choose a file

		            if( f == null ) 
		                return;

		            if( f.isDirectory() ) 
		                return;

		            // if no extension add csv extension
		            String sfilename = f.getName();
		            // Any dot in the name counts as an extension. For example, report becomes
		            // report.csv, but q1.data is kept as it is.
		            int pos = sfilename.indexOf('.');
		            if( pos == -1 )
		            	f = new File( f.getAbsolutePath() + ".csv" );

		            // if file exists ask to override
		            if( f.exists() ) {
	                    // Any answer but Yes, including closing the confirmation, cancels the
	                    // export.
	                    if (JOptionPane.showConfirmDialog(
	                            TablePopupListener.this.table,
	                            LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "file.overwrite"),
	                            LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"),
	                            JOptionPane.YES_NO_OPTION,
	                            JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
	                        
	                        return;
	                    }		            	
		            }
		            
		            // The folder is saved before the export runs, so it is kept even if writing
		            // then fails.
		            String parent = f.getParentFile().getAbsolutePath();
		            AbstractApplication.GetApplicationStorage().setString(LAST_CSV_PATH_KEY, parent);

		            // Uses the application's CSV separator and exports all columns.
		            UiUtils.exportTableToCsv(TablePopupListener.this.table, f, AbstractApplication.GetInstanceCSVSeparator());
				}
			});
			
			popupMenu.add( menuItem );
			
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	};
	private static final String LAST_CSV_PATH_KEY = "UIUtils.Last.CSV.Path";
    
    /**
     * Simulate a user clicking the mouse on a component 
     * @param jComp the component to be clicked
     */
    public static void simulateMousePress(final JComponent jComp) {
        // Calls mousePressed on each registered listener directly, so it runs at once on the
        // caller's thread. The event is marked as a button 3 popup trigger at the visible area's
        // top-left corner, so a listener such as TablePopupListener opens its menu there.
        MouseListener mouseListener[] = jComp.getMouseListeners();
        
        // Create fake event
        MouseEvent virtualPress = new MouseEvent(jComp, -1,
                System.currentTimeMillis(), InputEvent.BUTTON3_MASK, jComp.getVisibleRect().x, jComp.getVisibleRect().y,
                1,      // one mouse click
                true, // is it a popoup event?
                3       // button 3
                );
        for (MouseListener m : mouseListener) {
            m.mousePressed(virtualPress);
        }
    }
    

    /**
     * Walks up the parent chain to the first Frame or Dialog. If the chain ends without one, the
     * null parent makes it return the main frame.
     */
    public static Window findWindow(Component comp) {

        // Use main Frame if no component given
        if( comp == null )
            return AbstractUserInterface.getMainFrame();

        // Return it comp is an dialog or frame
        if( (comp instanceof Frame) || (comp instanceof Dialog) )
            return (Window) comp;

        // try on parent
        return findWindow(comp.getParent());
    }
    
    /**
     * Forward all clicks on "source" to "target"
     * @param jComp The source component 
     * @param jTarget The target component
     */
    public static void forwardClickTo(final JComponent jComp, final JComponent jTarget) {
 
        // Buttons forward on every action event, keyboard use included. Other components forward
        // only a single left click, and labels get a hand cursor.
        if (jComp instanceof AbstractButton) {
            ((AbstractButton) jComp).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    simulateMousePress(jTarget);
                }
            });
        } else {
        	if( jComp instanceof JLabel )
        		jComp.setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );
            jComp.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent me) {
                    if (me.getButton() == MouseEvent.BUTTON1 && me.getClickCount() == 1) {
                        simulateMousePress(jTarget);
                    }
                }
            });
        }
    }
    
    
	/**
	 * @param panel
	 *            must have FlowLayout
	 */
	public static void adjustMinimumSizeOnResize(JPanel panel) {

		// Only FlowLayout is accepted, because the resize logic reads its horizontal gap.
		if (panel.getLayout() == null
				|| panel.getLayout() instanceof FlowLayout == false)
			throw new IllegalArgumentException("Cannot wrap panel without FlowLayout");
		
		panel.addComponentListener(new ComponentListener() {

			@Override
			public void componentShown(ComponentEvent e) {
			}

			/*
			 * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
			 */
			@Override
			public void componentResized(ComponentEvent e) {

				// get panel
				JPanel panel = (javax.swing.JPanel) e.getSource();

				// get all components
				Component components[] = panel.getComponents();

                // iterate through components
				int panelMinimumWidth = 0;
				int panelMinimumHeight = 0;
				
				int hgap = ((FlowLayout) panel.getLayout()).getHgap();
				
                // Adds each child's current width plus one hgap and keeps the height of the
                // tallest child. For example, children 80 and 60 wide with hgap 5 and insets 2 and
                // 2 give 80+5+60+5+4 = 154. In a panel 120 wide that exceeds the width, so the
                // minimum height becomes twice the tallest child, room for one wrapped row.
                for (int i = 0; i < components.length; i++) {
                	panelMinimumWidth += components[i].getWidth() +hgap;
					if (components[i].getHeight() > panelMinimumHeight)
						panelMinimumHeight = components[i].getHeight();
                }
                
                // also consider insets

				if( panel.getInsets() != null ) {
					panelMinimumWidth += panel.getInsets().left + panel.getInsets().right;
				}
				
				// The minimum width is always 1, so only the height limits the layout.
				if (panelMinimumWidth > panel.getWidth())
					panel.setMinimumSize( new Dimension( 1, 2 * panelMinimumHeight) );
				else
					panel.setMinimumSize( new Dimension( 1, panelMinimumHeight) );
			}

			/*
			 * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
			 */
			@Override
			public void componentMoved(ComponentEvent e) {
			}

			/*
			 * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
			 */
			@Override
			public void componentHidden(ComponentEvent e) {
			}

		});
	}
	
}
