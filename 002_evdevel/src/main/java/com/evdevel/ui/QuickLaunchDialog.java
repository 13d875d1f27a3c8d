/*
 * Shows a borderless modal launcher dialog. It has a header with an icon and a close button, a
 * grid of categories whose actions appear as clickable links, a row of further links below the
 * grid, and a description area at the bottom. Callers register categories and actions with
 * AddCategory and AddTopAction, then call ShowDialog, which builds the whole component tree from
 * those lists. While the pointer is over a link, LinkMouseHandler puts that action's description,
 * escaped by XmlEncode and wrapped in HTML, into the shared description label, and restores the
 * default text when the pointer leaves. Releasing the mouse on a link runs the action, and the
 * dialog is hidden when the action reports true.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;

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

public class QuickLaunchDialog extends EscapeDialog
{
	/**
	 * Replaced on every BuildPanel. The mouse handlers read this field at event time, so they
	 * write to the label currently on screen.
	 */
	private JLabel mShowDescriptionLabel;
	/**
	 * Categories in insertion order; null entries are kept but skipped while building.
	 */
	private Vector mCategories;	
	/**
	 * Actions shown as a centred row of links under the category grid; filled by AddTopAction.
	 */
	private Vector mBottomActions;
	private JPanel mPanel;
	private JFrame mParent;
	private Icon mIcon, mHelpIcon;
	/**
	 * Escaped, HTML-wrapped text shown whenever no link is hovered.
	 */
	private String mDefaultDescription;	
	private ImageIcon mCloseIcon;
	
	/**
	 * Entity replacements used by XmlEncode for the five characters it escapes.
	 */
	private static final String kXmlAnd   = "&amp;";
	private static final String kXmlApos  = "&apos;";
	private static final String kXmlBig   = "&gt;";
	private static final String kXmlSmall = "&lt;";
	private static final String kXmlQuot  = "&quot;";

	public QuickLaunchDialog(JFrame paParent, Icon paIcon, Icon paHelpIcon)
	{
		// Modal with no title; the window is made undecorated below, so the header panel and its
		// close button take the place of a title bar.
		super(paParent, null, true);
		// Escaping before wrapping in html lets the JLabel render HTML and wrap long text, while
		// markup characters in the resource string still show literally.
		mDefaultDescription = "<html>" + XmlEncode(Messages.GetString(AbstractApplication.GetResourceBundle(), "default.description")) + "</html>";
		// Loaded through the system class loader, so the image must be on the application class
		// path.
		mCloseIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/util/cancel.png"));

		mParent = paParent;
		mCategories = new Vector();
		mBottomActions = new Vector();
		mIcon = paIcon;
		mHelpIcon = paHelpIcon;
		
		setUndecorated(true);
		// The content pane is cast to JPanel so a border can be set on it; the black line border
		// outlines the undecorated window.
		mPanel = (JPanel)getContentPane();		
		mPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
	}
	/**
	 * This method will center the dialog relative to parent frame and then show it.
	 * First checks for other opened dialogs from application and allows showing this
	 * dialog only if no other is opened.
	 */
	public void ShowDialog()
	{
		// Each call to BuildPanel clears mPanel and adds a full new set of panels to it. Calling
		// ShowDialog twice on the same instance therefore rebuilds the contents.
		BuildPanel();
		// Positioning comes after BuildPanel, whose pack gives the size used for centring.
		setLocationRelativeTo(mParent);
		// Clears any description left over from a hover during an earlier showing.
		mShowDescriptionLabel.setText(mDefaultDescription);

		// The parent must be non-null here. Any visible window owned by the parent that is not a
		// QuickLaunchDialog cancels the showing, even though the panel has already been rebuilt.
		Window[] oWindows = mParent.getOwnedWindows();
		if(oWindows != null)
		for(int i=0; i < oWindows.length; ++i)
			if(!(oWindows[i] instanceof com.evdevel.ui.QuickLaunchDialog) && oWindows[i].isVisible())			
				return;
		
		// Because the dialog is modal, this call blocks until the dialog is hidden by the close
		// button or by a link whose action returns true.
		setVisible(true);
	}
	
	/**
	 * Only stored; the category appears at the next ShowDialog.
	 */
	public void AddCategory(Category paCategory)
	{
		mCategories.add(paCategory);		
	}
	
	/**
	 * The action joins the row of links placed under the category grid, and appears at the next
	 * ShowDialog.
	 */
	public void AddTopAction(HelpPanel paAction)
	{
		mBottomActions.add(paAction);
	}
	
	private void BuildPanel() 
	{				
		// Clearing first makes repeated builds replace the previous contents rather than stack on
		// them.
		mPanel.removeAll();
		mPanel.setLayout(new BorderLayout());
		
		JPanel oTopPanel = new JPanel(new BorderLayout());
		oTopPanel.setOpaque(true);
		oTopPanel.setBackground(Color.white);
		// Header layout: icon on the left, an empty white label filling the middle, the close
		// button on the right and a separator underneath.
		oTopPanel.add(new WhiteBackgroundLabel(mIcon), BorderLayout.WEST);
		oTopPanel.add(new WhiteBackgroundLabel(null), BorderLayout.CENTER);
		oTopPanel.add(GetClosePanel(), BorderLayout.EAST);
		oTopPanel.add(new SunkenSeparator(SwingConstants.HORIZONTAL), BorderLayout.SOUTH);		
		mPanel.add(oTopPanel, BorderLayout.NORTH);		

		mShowDescriptionLabel = new WhiteBackgroundLabel(mHelpIcon);		
		// Adds 5 pixels between the help icon and the description text.
		mShowDescriptionLabel.setIconTextGap(mShowDescriptionLabel.getIconTextGap() + 5);
		mShowDescriptionLabel.setHorizontalAlignment(SwingConstants.LEFT);
		JPanel oLowerPanel = new JPanel(new BorderLayout(3, 0));

		oLowerPanel.setBackground(Color.WHITE);
		oLowerPanel.setOpaque(true);
		JPanel oShowDescriptionPanel = new JPanel(new BorderLayout());			
		oShowDescriptionPanel.setBackground(Color.WHITE);
		oShowDescriptionPanel.setOpaque(true);
		// keeps the description area at least 48 pixels high
		oShowDescriptionPanel.add(Box.createVerticalStrut(48), BorderLayout.EAST);
		oShowDescriptionPanel.add(mShowDescriptionLabel, BorderLayout.CENTER);
		oShowDescriptionPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 5, 15));
		
		oLowerPanel.add(oShowDescriptionPanel, BorderLayout.CENTER);
		oLowerPanel.add(new SunkenSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);
		
		mPanel.add(oLowerPanel, BorderLayout.SOUTH);		
		
		// Bottom
		JPanel oBottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		oBottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		
		// A non-zero row count makes GridLayout ignore the column argument, so the panels added
		// below form one row with one column each.
		JPanel oCategoriesPanel = new JPanel(new GridLayout(1, mCategories.size(), 0, 0));

		//Central Panel with categories
		for(int i=0; i < mCategories.size(); i++) 
		{
			Category oCategory = (Category)mCategories.get(i);
			
			if(oCategory == null)
				continue;

			// Category title, bold and 2 points larger than the default label font.
			JLabel oTitleLabel = new JLabel(oCategory.GetTitle());			
			oTitleLabel. setBorder(BorderFactory.createEmptyBorder(10, 5, 0, 5));
	
			Font oFont = oTitleLabel.getFont();
			oTitleLabel.setFont(new Font(oFont.getName(), Font.BOLD, oFont.getSize() + 2));

			JPanel oNewPanel = new JPanel(new GridBagLayout());			
			oNewPanel.setBorder(BorderFactory.createEmptyBorder());

			GridBagConstraints oConstraints = new GridBagConstraints();
			oConstraints.weightx = 1;			
			oConstraints.insets = new Insets(3, 0, 3, 0);
			
			// Grid for each category: row 0 holds the title, row 1 holds a horizontal separator
			// spanning columns 0 and 1, and each action then takes its own row in column 0.
			oConstraints.gridx = 0;
			oConstraints.gridy = 0;
			oConstraints.anchor = GridBagConstraints.NORTHWEST;
			oNewPanel.add(oTitleLabel, oConstraints);
			oConstraints.gridy++;
        	oConstraints.gridwidth = 2;
        	oConstraints.fill = GridBagConstraints.HORIZONTAL;
			oNewPanel.add(new SunkenSeparator(), oConstraints);
			oConstraints.gridwidth = 1;
			oConstraints.gridy++;

			// Every category except the last by index gets a vertical separator in column 1,
			// running from row 2 down over all action rows plus the glue row; hence gridheight is
			// actions + 1, so 3 actions span rows 2 to 5.
			if(i != mCategories.size() - 1)
			{
				oConstraints.gridx = 1;				
				oConstraints.gridwidth = 1;
				oConstraints.gridheight = oCategory.GetActions().size() + 1;
				oConstraints.fill = GridBagConstraints.VERTICAL;	
				oConstraints.anchor = GridBagConstraints.NORTH;
				oConstraints.weighty = 1;
				oConstraints.weightx = 0;
				oNewPanel.add(new SunkenSeparator(0, false), oConstraints);
				// Restores the constraints used for the action rows in column 0.
				oConstraints.gridheight = 1;
				oConstraints.gridx = 0;
				oConstraints.fill = GridBagConstraints.HORIZONTAL;		
				oConstraints.anchor = GridBagConstraints.NORTHWEST;
				oConstraints.weighty = 0;
				oConstraints.weightx = 1;
			}

			// Link rows get no insets; their spacing comes from the 5-pixel borders added by
			// GetUnderlinePanel.
			oConstraints.insets = new Insets(0, 0, 0, 0);
			for(int j = 0; j < oCategory.GetActions().size(); ++j)
			{
				HelpPanel oPanel = (HelpPanel)oCategory.GetActions().get(j);
				
				if(oPanel == null)
					continue;
			
				// The label and its wrapping panel each get their own handler, so the link reacts
				// anywhere inside the padded row, not only over the text.
				UnderLineLabel oNewLabel = new UnderLineLabel(oPanel.GetText());
				oNewLabel.setIcon(oPanel.GetIcon());
				JPanel oUnderlinePanel = GetUnderlinePanel(oNewLabel);
				oNewLabel.addMouseListener(new LinkMouseHandler(oNewLabel, oPanel, oUnderlinePanel));
				oUnderlinePanel.addMouseListener(new LinkMouseHandler(oNewLabel, oPanel, oUnderlinePanel));
				oNewPanel.add(oUnderlinePanel, oConstraints);
				oConstraints.gridy++;
			}

			// Glue carrying all the vertical weight in the last row pushes the title and links to
			// the top of the column.
			oConstraints.weighty = 1;
			oConstraints.weightx = 1;
			oConstraints.fill = GridBagConstraints.BOTH;						
			oNewPanel.add(Box.createGlue(), oConstraints);
			oCategoriesPanel.add(oNewPanel);
		}
		//Buttons
		for(int i=0; i < mBottomActions.size(); i++)
		{
			HelpPanel oAction = (HelpPanel)mBottomActions.get(i);

			if(oAction == null)
				continue;
			
			// Bottom links have no wrapper panel, so their handler gets null and skips the border
			// changes.
			UnderLineLabel oLabel = new UnderLineLabel(oAction.GetText());
			oLabel.setIcon(oAction.GetIcon());
			oLabel.addMouseListener(new LinkMouseHandler(oLabel, oAction, null));
			oBottomPanel.add(oLabel);			
			
			// A 15-pixel strut separates neighbouring links; the test is on the index, so no strut
			// follows the last entry.
			if(i != mBottomActions.size() - 1)
				oBottomPanel.add(Box.createHorizontalStrut(15));
		}
		// Places the bottom link row under a separator with a 5-pixel gap, then puts that below
		// the category grid in a new panel that reuses the variable.
		JPanel oTmpPanel = new JPanel(new BorderLayout(0, 5));		
		oTmpPanel.add(oBottomPanel, BorderLayout.CENTER);
		oTmpPanel.add(new SunkenSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);
		oBottomPanel = new JPanel(new BorderLayout(3, 3));
		oBottomPanel.add(oTmpPanel, BorderLayout.SOUTH);
		oBottomPanel.add(oCategoriesPanel, BorderLayout.CENTER);
		oBottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 5, 15));
		mPanel.add(oBottomPanel, BorderLayout.CENTER);
		
		SetSize();
	}
	private void SetSize()
	{	
		pack();			
	}
	
	/**
	 * Trims the input and escapes the five XML special characters; null input comes back as null
	 * and blank input as the empty string. Runs of plain text between iBegin and iEnd are copied
	 * in one piece, and an entity is appended for each special character. For example, "a<b"
	 * copies "a", appends &lt;, moves both indices to 2, and copies the tail "b" at the end,
	 * giving "a&lt;b".
	 */
	private static String 
	XmlEncode(String paData)
	{
		if(paData == null) return paData;
		paData = paData.trim();
		if(paData.length() == 0) return paData;
		
		StringBuffer oXmlBuffer = new StringBuffer();
		int iBegin = 0;
        int iEnd = 0;
		// iEnd advances once per input character, either in default or through the ++ in each
		// case, so iBegin..iEnd always marks the pending run of plain text.
		for(int i = 0; i < paData.length(); ++i)
		{
        	char chCurrent = paData.charAt(i);
            switch (chCurrent)
            {
                case '"':                    
                    oXmlBuffer.append(paData.substring(iBegin, iEnd));
                    iBegin = ++iEnd;
                    oXmlBuffer.append(QuickLaunchDialog.kXmlQuot);
                    break;

                case '&':                    
                    oXmlBuffer.append(paData.substring(iBegin, iEnd));
                    iBegin = ++iEnd;
                    oXmlBuffer.append(QuickLaunchDialog.kXmlAnd);
                    break;

                case '\'':
                    oXmlBuffer.append(paData.substring(iBegin, iEnd));
                    iBegin = ++iEnd;
                    oXmlBuffer.append(QuickLaunchDialog.kXmlApos);
                    break;

                case '<':
                    oXmlBuffer.append(paData.substring(iBegin, iEnd));
                    iBegin = ++iEnd;
                    oXmlBuffer.append(QuickLaunchDialog.kXmlSmall);
                    break;

                case '>':                    
                    oXmlBuffer.append(paData.substring(iBegin, iEnd));
                    iBegin = ++iEnd;
                    oXmlBuffer.append(QuickLaunchDialog.kXmlBig);
                    break;

                default:                    
                    iEnd++;
                    break;
            }
        }
		// No special character moved iBegin, so the trimmed input is returned as it is.
		if(iBegin == 0) return paData;		
        // Copies the final run of plain text; the run is empty when the input ends with a special
        // character.
        if(iBegin != iEnd)        
            oXmlBuffer.append(paData.substring(iBegin, iEnd));        
        return oXmlBuffer.toString();
	}
	/**
	 * Get the panel that contains the close action.
	 */
	private JPanel GetClosePanel()
	{
		// A flat, icon-only button that is not focusable, so it never takes keyboard focus inside
		// the dialog.
		JButton oClose = new JButton(mCloseIcon);
		oClose.setContentAreaFilled(false);
		oClose.setMargin(new Insets(0, 0, 0, 0));
		oClose.setBorder(BorderFactory.createEmptyBorder());
		oClose.setBackground(Color.white);
		oClose.setFocusable(false);
		
		oClose.addActionListener(new ActionListener()
		{
			// Only hides the dialog; its contents remain until the next BuildPanel.
			public void actionPerformed(ActionEvent paEvent)
			{ setVisible(false); }
		});
		
		// GridBagLayout with a single centred cell keeps the button vertically centred in the
		// header.
		JPanel oRet = new JPanel(new GridBagLayout());
		GridBagConstraints oConstraints = new GridBagConstraints();
		oConstraints.gridx = 0;
		oConstraints.gridy = 0;
		oConstraints.anchor = GridBagConstraints.CENTER;
		oRet.setBackground(Color.white);
		oRet.setOpaque(true);
		oRet.add(oClose, oConstraints);		
		oRet.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		return oRet;
	}		
	
	private JPanel GetUnderlinePanel(UnderLineLabel paLabel)
	{		
		// The 5,1,5,1 padding equals the hover border (outer 1 on every side plus inner 4 at top
		// and bottom), so hovering does not change the row's size.
		JPanel oRet = new JPanel(new BorderLayout());
		oRet.add(paLabel, BorderLayout.CENTER);
		oRet.setBorder(BorderFactory.createEmptyBorder(5, 1, 5, 1));		
		return oRet;
	}	
	//used to create a white background label	
	static class WhiteBackgroundLabel extends JLabel
	{
		/**
		 * Opaque white so the label paints over the default panel background; a null icon leaves
		 * the label text-only.
		 */
		public WhiteBackgroundLabel(Icon paIcon)
		{
			setOpaque(true);
			setBackground(Color.white);
			if(paIcon != null) setIcon(paIcon);						
		}
	}	
	/**
	 * Non-static so it can reach the dialog's description label and hide the dialog; each attached
	 * instance keeps its own saved cursor.
	 */
	public class LinkMouseHandler extends MouseAdapter 
	{
		private Cursor savedCursor;
		private UnderLineLabel label;
		private HelpPanel action;
		private JPanel panel;
		/**
		 * Colour restored on exit; setNormalColor changes only this value, not the colour set in
		 * the constructor.
		 */
		private Color normalColor = Color.blue.darker();
		
		public void setNormalColor(Color paColor){ normalColor = paColor; }
		public LinkMouseHandler(UnderLineLabel label, HelpPanel action, JPanel paPanel) 
		{
			this.label = label;
			panel = paPanel;
			this.action = action;
			this.label.setForeground(Color.blue.darker());
		}
		/**
		 * Acts on release; the dialog is hidden only when Execute returns true and otherwise stays
		 * open.
		 */
		public void mouseReleased(MouseEvent e) 
		{ if(action.Execute()) setVisible(false); }
		
		public void mouseEntered(MouseEvent e) 	
		{
			label.setForeground(Color.red.darker());
			JComponent comp = (JComponent)e.getSource();
			// The cursor is saved from the component that fired the event, so mouseExited can
			// restore it.
			savedCursor = comp.getCursor();
			comp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));							
			// Show description
			mShowDescriptionLabel.setText("<html>" + XmlEncode(action.GetDescription()) + "</html>");
			// Outer 1 plus inner 4 keeps the same 5,1,5,1 total as the normal border.
			if(panel != null)
				panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1), BorderFactory.createEmptyBorder(4, 0, 4, 0)));								
		}
		public void mouseExited(MouseEvent e) 
		{
			JComponent comp = (JComponent)e.getSource();			
			label.setForeground(normalColor);
			// Falls back to the default cursor when none was saved.
			if (savedCursor != null)
				comp.setCursor(savedCursor);
			else
				comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			if(panel != null)
				panel.setBorder(BorderFactory.createEmptyBorder(5, 1, 5, 1));
			// Restores the default text even when the pointer moves straight onto another link;
			// that link's mouseEntered then replaces it.
			mShowDescriptionLabel.setText(mDefaultDescription);
		}	
	};	
	static class UnderLineLabel extends JLabel 
	{
		public UnderLineLabel(String text) 
		{
			super(text);
			Font oFont = getFont();
			// Plain font 2 points larger than the default, with 5 pixels of padding on the left
			// and right.
			setFont(new Font(oFont.getName(), Font.PLAIN, oFont.getSize() + 2));
			setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		}
	}
}
