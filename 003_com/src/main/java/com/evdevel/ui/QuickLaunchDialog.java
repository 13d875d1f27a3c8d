package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The layout of a typical QuickLaunch dialog.
 * It uses <code>EscapeDialog</code> and provides a X clickable button to
 * close this dialog.
 */

public class QuickLaunchDialog extends EscapeDialog
{
	     /** The label under the XML linked button items which shows the description text*/
    private JLabel mShowDescriptionLabel;
		/** Default description displayed for this dialog*/
	private String mDefaultDescription = "<html>"+XmlEncode(
	        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"default.description"))+"</html>";		
		/**Categories of buttons (link XMLS actions) stored in the dialog*/
		private Vector mCategories;
		/** Buttons (link XMLs) which will be displayed on the last row of dialog*/	
		private Vector mBottomActions;
		/** The main panel of the dialog*/		
		private JPanel mPanel;
		/** The frame which is the parent of this dialog*/
		private JFrame mParent;
		/** the big icon displayed in the upper part of  the dialog*/
		private Icon mIcon;
		/** the small (help) icon diaplayed along with the default help description **/
		private Icon mHelpIcon;
 		/** Icon displayed on the X (close) button*/
	private ImageIcon mCloseIcon = 
	    new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/cancel.png"));

		private static final String kXmlAnd = "&amp;";
		private static final String kXmlApos = "&apos;";
		private static final String kXmlBig = "&gt;";
		private static final String kXmlSmall = "&lt;";
		private static final String kXmlQuot = "&quot;";				
	
	/**
	 * Creates a <code>QueickLaunch</code> dialog
	 * @param parent the main frame of the application
	 * @param icon the left icon to be displayed in the upper part of the dialog
	 * @param helpIcon the help icon to be displayed along with the default description
	 */
	public QuickLaunchDialog(JFrame parent, Icon icon, Icon helpIcon)
	{
		// The null title is never visible, because the dialog is set undecorated below.
		super(parent, null, true);
		mParent = parent;
		mCategories = new Vector();
		mBottomActions = new Vector();
		mIcon = icon;
		mHelpIcon = helpIcon;
		// An undecorated dialog has no title bar, so the X button in GetClosePanel and Escape
		// (from EscapeDialog) are the ways to close it.
		setUndecorated(true);
		// The content pane is used directly as the main panel. The black line border stands in for
		// the missing window frame.
		mPanel = (JPanel)getContentPane();	
		mPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
	}

	/**
	 *  Builds the panel, positions it relative to the parent and displays the
	 *  dialog unless another (non QuickLaunch) owned window is visible
	 */
	public void ShowDialog()
	{
		// The panel is rebuilt on each show, so categories and actions added since the last show
		// appear. Each call clears the content pane before adding the new components.
		BuildPanel();
		// The size is only known after BuildPanel packs the dialog, so centring on the parent has
		// to come after it.
		setLocationRelativeTo(mParent);
    // This must run after BuildPanel, because BuildPanel creates a new description label on every
    // call. It resets the text to the default description, which is the text also restored on
    // mouse exit.
    mShowDescriptionLabel.setText(mDefaultDescription);
		boolean displayDialog = true;
		// Only windows owned by the parent frame are checked. A visible QuickLaunchDialog does not
		// block another one, but any other visible owned window (for example a modal dialog)
		// suppresses showing this one.
		Window w[] = mParent.getOwnedWindows();
		if (w != null)
			for (int i = 0; i < w.length; i++) {
				if (!(w[i] instanceof QuickLaunchDialog) && w[i].isVisible()){
					displayDialog = false;
					break;
				}
			}
		if (displayDialog)
		    setVisible(true);
	}

	/**
	 * Adds a <code>StyleGroup</code> (category processing link xmls)
	 * to be used in the dialog
	 * @param category stylegroup to be used in the dialog
	 */	
	public void AddCategory(StyleGroup category)
	{
		// Null entries are accepted here and skipped when the panel is built.
		mCategories.add(category);
	}

	/**
	 * Adds a <code>AbstractListItem</code> to process at the end of 
	 * the XMl processing link buttons panel
	 * @param action event
	 */	
	public void AddTopAction(AbstractListItem action)
	{
		// Despite the method name, these items are laid out in the bottom row of the dialog.
		mBottomActions.add(action);
	}

	/**
	 * Builds up the panel on the basis of the defined categories and top
	 * actions
	 */		
	private void BuildPanel()
	{
        mPanel.removeAll();
        mPanel.setLayout(new BorderLayout());
        
        //upper stripe, close button
        JPanel upPanel = new JPanel(new BorderLayout());
        upPanel.setOpaque(true);
        upPanel.setBackground(Color.white);
        upPanel.add(new WhiteBackgroundLabel(mIcon), BorderLayout.WEST);
        upPanel.add(new WhiteBackgroundLabel(null), BorderLayout.CENTER);
        upPanel.add(GetClosePanel(), BorderLayout.EAST);             
        upPanel.add(new SunkenSeparator(SwingConstants.HORIZONTAL), BorderLayout.SOUTH);
        mPanel.add(upPanel, BorderLayout.NORTH);
        
        //bottom stripe, description
        mShowDescriptionLabel = new WhiteBackgroundLabel(mHelpIcon);
        // This widens the gap between the help icon and the description text by 5 pixels over the
        // look-and-feel default.
        mShowDescriptionLabel.setIconTextGap(mShowDescriptionLabel.getIconTextGap() + 5);
    		mShowDescriptionLabel.setHorizontalAlignment(JLabel.LEFT);    
    		JPanel tmpDownPanel = new JPanel(new BorderLayout(3, 0));
    		tmpDownPanel.setBackground(Color.WHITE);
    		tmpDownPanel.setOpaque(true);
    		    		                	
    		JPanel downPanel = new JPanel(new BorderLayout());
    		downPanel.setBackground(Color.WHITE);
    		downPanel.setOpaque(true);
    		
    		// A 48 px vertical strut fixes a minimum height for the description area. Long
    		// descriptions then do not change the dialog height as the mouse moves between links.
    		downPanel.add(Box.createVerticalStrut(48), BorderLayout.EAST);
    		downPanel.add(mShowDescriptionLabel, BorderLayout.CENTER);
    		downPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 5, 15));
    		
    		tmpDownPanel.add(downPanel, BorderLayout.CENTER);
    		tmpDownPanel.add(new SunkenSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);        
    		mPanel.add(tmpDownPanel, BorderLayout.SOUTH);
                
        JPanel bottomActionsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        bottomActionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        
        // One column is reserved per category, including null entries. A null category leaves its
        // column empty.
        JPanel gridCat = new JPanel(new GridLayout(1, mCategories.size(), 0, 0));        
        
        //group and style categories
        for (int i = 0; i < mCategories.size(); i++) {
            StyleGroup category = (StyleGroup)mCategories.get(i);
            if (category == null)
                continue;
                
            //title
            JLabel text = new JLabel(category.getName());
            text.setBorder(BorderFactory.createEmptyBorder(10, 5, 0, 5));
            Font titleFont = text.getFont();
            text.setFont(new Font(titleFont.getName(), Font.BOLD, titleFont.getSize() + 2));
            
            JPanel gridPanel = new JPanel(new GridBagLayout());
            gridPanel.setBorder(BorderFactory.createEmptyBorder());
            GridBagConstraints gbc = new GridBagConstraints();
                            
            gbc.weightx = 1.0D;
            gbc.insets = new Insets(3,0,3,0);
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            
            gridPanel.add(text,gbc);

            // The separator spans two columns so it also covers the column of the vertical
            // separator in row 2.
            gbc.gridy++;
            gbc.gridwidth = 2;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gridPanel.add(new SunkenSeparator(), gbc);
            gbc.gridwidth = 1;
                                
            gbc.gridy++;        
            // The vertical separator sits in column 1 and spans all style rows plus the glue row.
            // For a category with 3 styles, gridheight is 4, starting at gridy 2.
            if (i != mCategories.size() - 1) {
				//draw a vertical separator, don't show it for the last category
                gbc.gridx = 1;
                gbc.gridwidth = 1;
                gbc.gridheight = category.getStyles().size() + 1;
                gbc.fill = GridBagConstraints.VERTICAL;
                gbc.anchor = GridBagConstraints.NORTH;
                gbc.weighty = 1.0D;
                gbc.weightx = 0.0D;
                gridPanel.add(new SunkenSeparator(SwingConstants.HORIZONTAL, false), gbc);
                                                       
                // These restore the constraints used for the link rows. Otherwise the links would
                // inherit column 1 and vertical fill.
                gbc.gridheight = 1;
                gbc.gridx = 0;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.anchor = GridBagConstraints.NORTHWEST;
                gbc.weighty = 0D;
                gbc.weightx = 1.0D;                        
            }
            
            //display actions
            gbc.insets = new Insets(0,0,0,0);
            for (int j = 0; j < category.getStyles().size(); j++) {
                AbstractListItem item = (AbstractListItem)category.getStyles().get(j);
                if (item == null)
                    continue;
                UnderLineLabel styleLabel = new UnderLineLabel(item.getTitle());

                styleLabel.setIcon(item.getIcon());
					      // Both the label and its wrapping panel get a listener, so hover and
					      // release work on the panel's padding as well.
					      JPanel underlinePanel = GetUnderlinePanel(styleLabel);
                styleLabel.addMouseListener(new LinkMouseListener(styleLabel, item, underlinePanel));
					      underlinePanel.addMouseListener(new LinkMouseListener(styleLabel, item, underlinePanel));
                   
                gridPanel.add(underlinePanel, gbc);                
                gbc.gridy++;                
            }
                
            // The trailing glue absorbs the extra vertical space, keeping the links packed at the
            // top of each column when categories have different numbers of styles.
            gbc.weighty = 1.0D;
            gbc.weightx = 1.0D;
            gbc.fill = GridBagConstraints.BOTH;
            gridPanel.add(Box.createGlue(), gbc);                                            
            gridCat.add(gridPanel);                
        }
            
        //top actions
        for (int i = 0; i < mBottomActions.size(); i++) {
            AbstractListItem item = (AbstractListItem)mBottomActions.get(i);
            if (item == null)
                continue;
            UnderLineLabel urlLabel = new UnderLineLabel(item.getTitle());
            urlLabel.setIcon(item.getIcon());
            // A null panel means no border effect on hover for the bottom-row links.
            urlLabel.addMouseListener(new LinkMouseListener(urlLabel, item, null));
            bottomActionsPanel.add(urlLabel); 
            // A 15 px gap goes only between items, not after the last one. A null item that comes
            // last still leaves a trailing gap.
            if (i != mBottomActions.size() - 1)
                bottomActionsPanel.add(Box.createHorizontalStrut(15));     
        }      
               
        JPanel tmpBottomActionsPanel = new JPanel(new BorderLayout(0, 5));
        tmpBottomActionsPanel.add(bottomActionsPanel, BorderLayout.CENTER);                
        tmpBottomActionsPanel.add(new SunkenSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);  
        
        JPanel tmpPanel = new JPanel(new BorderLayout(3,3));        
        tmpPanel.add(tmpBottomActionsPanel, BorderLayout.SOUTH);
        tmpPanel.add(gridCat, BorderLayout.CENTER);        
        tmpPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 5, 15));
        mPanel.add(tmpPanel, BorderLayout.CENTER);            
                        
        SetSize();
	}
	
	/**
	 * Computes the size for this dialog
	 */	
	private void SetSize()
	{
		// pack sizes the dialog to the preferred size of the rebuilt content. There is no fixed
		// size.
		pack();
				
	}
	
    /**
	 * Encodes a String for use in an xml markup, such that any occurrence
	 * of the substring &lt; is replaced into &amp;lt;, etc...
	 * 
	 * @param xmlString Input String.
	 * @return the encoded String
	 */	
	private static String XmlEncode(String xmlString)
	{
		// Null is returned unchanged, and the result is then concatenated as "null" inside the
		// html tags.
		if(xmlString == null)
			return xmlString;
			
		// Leading and trailing whitespace is always removed, even when nothing needs escaping.
		xmlString = xmlString.trim();
		
		if(xmlString.length() == 0)
			return xmlString;
			
		// j marks the start of the pending unescaped run and i is the scan position. Each special
		// character flushes the run [j, i) and then its entity. For example, "a<b" becomes
		// "a&lt;b".
		StringBuffer localBuffer = new StringBuffer();
		int i = 0;
		int j = 0;
		int strLen = xmlString.length();
		
		while (i < strLen)
		{
			switch ( xmlString.charAt(i) )
			{
				case '<':
					localBuffer.append( xmlString.substring( j, i ) );
					j = ++i;
					localBuffer.append( kXmlSmall );
					break;
				case '>':
					localBuffer.append( xmlString.substring( j, i ) );
					j = ++i;
					localBuffer.append( kXmlBig );
					break;
				case '&':
					localBuffer.append( xmlString.substring( j, i ) );
					j = ++i;
					localBuffer.append( kXmlAnd );
					break;
				case '"':
					localBuffer.append( xmlString.substring( j, i ) );
					j = ++i;
					localBuffer.append( kXmlQuot );
					break;
				case '\'':
					localBuffer.append( xmlString.substring( j, i ) );
					j = ++i;
					localBuffer.append( kXmlApos );
					break;
				default:
					i++;
			}	
		}
		
		// j stays 0 only when no special character was found, so the trimmed input is returned
		// without copying.
		if( j == 0 ) 
			return xmlString;
			
		// This appends the tail after the last special character, if there is one.
		if( j != i )
			localBuffer.append( xmlString.substring( j, i ));
		
		return localBuffer.toString();
	}	
	
	/**
	 * Gets a panel with a close button.
	 * @return the panel containing the close button
	 */	
	private JPanel GetClosePanel()
	{								              
		JButton closeButton = new JButton( mCloseIcon );
		closeButton.setContentAreaFilled(false);
		closeButton.setMargin( new Insets(0, 0, 0, 0) );		
		closeButton.setBorder(BorderFactory.createEmptyBorder());		
		closeButton.setBackground(Color.white);
		// The button is not focusable, so the close button never takes keyboard focus from the
		// dialog.
		closeButton.setFocusable(false);
		closeButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				setVisible( false );
			}
		} );		
		JPanel closePanel = new JPanel( new GridBagLayout() );
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.anchor = GridBagConstraints.CENTER;
		closePanel.setBackground(Color.white);
		closePanel.setOpaque(true);
		closePanel.add( closeButton, gc );								
		closePanel.setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 5 ) );		
		return closePanel;
	}
		/**
	 * Gets a panel used in link buttons to produce a border effect
	 */		
	private JPanel GetUnderlinePanel(UnderLineLabel urlLabel)
	{
		JPanel festPanel = new JPanel( new BorderLayout() );
		festPanel.add( urlLabel, BorderLayout.CENTER );
		// These are the same 5,1,5,1 insets that mouseExited restores. The hover border in
		// mouseEntered keeps the same total size (1+4, 1+0) so the layout does not shift.
		festPanel.setBorder( BorderFactory.createEmptyBorder( 5, 1, 5, 1 ) );
		return festPanel;
	}

	/**
	 * The icon is optional. A label with a null icon is used as a white filler.
	 */
	static class WhiteBackgroundLabel extends JLabel
	{
		public WhiteBackgroundLabel(Icon icon)
		{
			super();
			setOpaque(true);
			setBackground(Color.white);
			if (icon != null)
				setIcon(icon);
		}
	}
	
	/**
	 * Associated with LinkMouseListener, information about a simple link 
	 * (link item to display on dialog)
	 *
	 */	
	static class UnderLineLabel extends JLabel
	{
		public UnderLineLabel(String name)
		{
			super( name );
			Font f = getFont();
			// Link text is drawn plain and 2 points larger than the default font. Category titles
			// are bold at the same size.
			setFont( new Font( f.getName(), Font.PLAIN, f.getSize() + 2 ) );
			setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 5 ) );
		}
	}	
	
	/**
	 * Mouse listener for items from the dialog
	 */
	public class LinkMouseListener extends MouseAdapter
	{
		/**
		 * This holds the cursor found on entry so mouseExited can put it back. It falls back to
		 * the default cursor if no cursor was saved.
		 */
		private Cursor savedCursor;
		/** The label displayed in the dialog*/
		private UnderLineLabel label;
		/** The backend action to call when the related button is pressed*/
		private AbstractListItem action;
		/** The panel containing the label*/
		private JPanel panel;
		/** Text color*/
		private Color normalColor = Color.blue.darker();
	
		/**
		 * Sets the normal color for text
		 * @param normalColor normal color
		 */	
		public void setNormalColor(Color normalColor)
		{
		    this.normalColor = normalColor;
		}		

		/**
		 * Creates a LinkMouseListerner
		 * @param label the label component
		 * @param action the action to call when pressed
		 * @param panel the panel which should be updated (for underline effect)
		 * on mouse entering
		 */
		public LinkMouseListener(UnderLineLabel label, AbstractListItem action, JPanel panel)
		{
			this.label = label;
			this.panel = panel;
			this.action = action;
			// The initial colour is set here directly, not from normalColor. setNormalColor only
			// takes effect on the next mouse exit.
			label.setForeground(Color.blue.darker());
		}

		/**
		 * Event fired when the button is released
		 */		
		public void mouseReleased(MouseEvent mevt)
		{
			// The dialog hides only when the item reports itself available. Otherwise a click
			// leaves it open.
			if (action.isAvailable())
				setVisible(false);
		}

		/**
		 * Event fired when the mouse enters the button area
		 */		
    	public void mouseEntered(MouseEvent mevt)
    	{
        	label.setForeground(Color.red.darker());
        	JComponent source = (JComponent)mevt.getSource();
        	savedCursor = source.getCursor();
        	source.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        	// The description is escaped before being wrapped in html so that markup characters in
        	// it show literally.
        	mShowDescriptionLabel.setText("<html>"+XmlEncode(action.getDescription())+"</html>"); 
        
        	if (panel != null)
        		panel.setBorder(BorderFactory.createCompoundBorder( 
        		    BorderFactory.createEmptyBorder( 1, 1, 1, 1 ), BorderFactory.createEmptyBorder( 4, 0, 4, 0 )));                		        	
		}    

		/** 
		 * Event fired when the mouse exits the button area
		 */	 
		public void mouseExited(MouseEvent mevt)
		{
	    	JComponent source = (JComponent)mevt.getSource();
	    	label.setForeground(normalColor);
    		if (savedCursor != null)
    		    source.setCursor(savedCursor);
	    	else
        		source.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        	if (panel != null)
        		panel.setBorder(BorderFactory.createEmptyBorder( 5, 1, 5, 1 ));            		        	
        	
        	mShowDescriptionLabel.setText(mDefaultDescription);
		}
	}			
}
