/*
 * Renders URL tree rows through one reused TreeSimpleRender panel, with the rank on the left and
 * the URL on the right. getTreeCellRendererComponent first picks the text and rank. Leaf
 * DomainPage nodes use their page path; other nodes use their display string or toString. Empty
 * text maps to kAllPages, "/" maps to kIndexPages, and anything else goes through
 * IdnUtil.toUnicodeUrl. Ranks come from the DomainPage or DomainValue content. Colors are applied
 * last. Because the panel is shared, each row's values overwrite the previous row's.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.ui.IRenderTreeNode;
import com.evdevel.ui.InputTreeNode;
import com.evdevel.ui.ThemeColors;
import com.evdevel.ui.util.IdnUtil;
import com.evdevel.util.TextEscaper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * URLTreeRenderer - specialized tree cell renderer used for diplaying URL information.
 */
public class URLTreeRenderer extends DefaultTreeCellRenderer
{
	/**
	 * Panel with two opaque labels; a selected row paints both labels with the theme selection
	 * colors, and an unselected row uses the theme tree background.
	 */
	static class TreeSimpleRender extends JPanel
	{

		private String mURL;
    	private String mRank;
    	private Color mURLColor;
    	private Color mRankColor;
    	private JLabel mURLLabel;

    	private Font mBoldFont;
    	private Font mNormalFont;
    	
    	private JLabel mLabelRank;
    	
		public TreeSimpleRender()
		{
	        super(new BorderLayout());

	        this.setForeground(Color.white);
	        this.setOpaque(true);
	        mURLColor = new Color(0x000000);
	        mURLLabel = new JLabel();

	        mNormalFont = mURLLabel.getFont();
	        mBoldFont = new Font(mNormalFont.getName(), Font.BOLD, mNormalFont.getSize());


			mURLLabel.setOpaque(true);
			
			mLabelRank = new JLabel();
			mLabelRank.setOpaque(true);
			mLabelRank.setFont(mBoldFont);
 
	        mLabelRank.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
	        
			// With BorderLayout, the URL label sits east and the rank label sits west.
			add(mURLLabel, BorderLayout.EAST);
			add(mLabelRank, BorderLayout.WEST);
			
		}
		
		public void SetText(String text)
		{
			mURL = text;
            mURLLabel.setText(mURL);
		}
		
		/**
		 * A null color means the theme foreground with a bold font, while an explicit color gets
		 * the normal font; the rank label takes the same foreground as the URL.
		 */
		public void SetColor(Color color, boolean selected )
		{
			mURLColor = color;
			if (mURLColor == null)
			{
				mURLColor = ThemeColors.getTreeTextForeground();
 				mURLLabel.setFont(mBoldFont);
			}
			else
			{
 				mURLLabel.setFont(mNormalFont);
			}
			if (!selected)
			{
				mURLLabel.setForeground(mURLColor);
				mLabelRank.setForeground(mURLColor);
	    		mURLLabel.setBackground(ThemeColors.getTreeTextBackground());
	    		mLabelRank.setBackground(ThemeColors.getTreeTextBackground());
			}
			else
			{
				mURLLabel.setForeground(ThemeColors.getTreeSelectionForeground());
				mLabelRank.setForeground(ThemeColors.getTreeSelectionForeground());
				mURLLabel.setBackground(ThemeColors.getTreeSelectionBackground());
				mLabelRank.setBackground(ThemeColors.getTreeSelectionBackground());
			}
		}

		/**
		 * Rank text appears only with an enterprise or server license and a rank of 0 or more; for
		 * example, 3 shows "3", and -1 or any other license shows nothing.
		 */
		public void SetRank(int rank, boolean selected)
		{
			if (LicenseManager.isEnterpriseOrServer() && rank >= 0)
			{
				mRank = Integer.toString(rank);
			}
			else
			{
				mRank = "";
			}
	        
			mLabelRank.setText(mRank);
			if (!selected)
			{
				mLabelRank.setForeground(ThemeColors.getTreeTextForeground());
	    		mLabelRank.setBackground(ThemeColors.getTreeTextBackground());
			}
			else
			{
				mLabelRank.setForeground(ThemeColors.getTreeSelectionForeground());
				mLabelRank.setBackground(ThemeColors.getTreeSelectionBackground());
			}
		}
		
		
		/**
		 * Follows different rules from SetRank: a rank below 0 shows "-", showRank alone decides
		 * whether it appears, and when unselected the rank label's foreground is the bgclr
		 * argument.
		 */
		public void Setup(String text, Color fgColor, int rank, Color bgclr, boolean selected, boolean showRank)
		{
            mURL = text;
            mURLColor = fgColor;
            if (rank > -1)
            	mRank = Integer.toString(rank);
            else
            	mRank = "-";
            
    		mRankColor = bgclr;
            mURLLabel.setText(mURL);
    		if (mURLColor == null)
    		{
    			mURLColor = ThemeColors.getTreeTextForeground();
     			mURLLabel.setFont(mBoldFont);
    		}
    		else
    		{
     			mURLLabel.setFont(mNormalFont);
    		}
    		
            mLabelRank.setText(showRank ? mRank : "");
            
			if (!selected)
			{
				mURLLabel.setForeground(mURLColor);
				mLabelRank.setForeground(mRankColor);
	    		mLabelRank.setBackground(ThemeColors.getTreeTextBackground());
	    		mURLLabel.setBackground(ThemeColors.getTreeTextBackground());
			}
			else
			{
				mLabelRank.setForeground(ThemeColors.getTreeSelectionForeground());
				mLabelRank.setBackground(ThemeColors.getTreeSelectionBackground());
				mURLLabel.setForeground(ThemeColors.getTreeSelectionForeground());
				mURLLabel.setBackground(ThemeColors.getTreeSelectionBackground());
			}
		}
	}
    
	/**
	 * One panel per renderer, returned for every row, so all visible rows share its state.
	 */
	private TreeSimpleRender mPanel = new TreeSimpleRender();
	/**
	 * The page labels used for empty and "/" paths are the DomainPage constants with a leading
	 * blank.
	 */
	private static final String kAllPages = " " + DomainPage.kAllPages;
	private static final String kIndexPages = " " + DomainPage.kIndexPages;
	
	
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		// Sets the inherited selected field, although the component actually returned is mPanel,
		// not this renderer.
		selected = sel;
		boolean changed = false;		
		if (value instanceof IRenderTreeNode)
		{
			// The check is for IRenderTreeNode but the cast is to InputTreeNode, so such nodes
			// must also be InputTreeNode.
			InputTreeNode inpNode = (InputTreeNode)value;
			Color color = ThemeColors.getTreeTextForeground();
			String s = inpNode.GetDisplayString();
			// Worked cases for a leaf page: "/" takes its domain's rank, "/about" takes the page's
			// own rank, and "" shows no rank.
			if (leaf)
			{
				Object obj = inpNode.GetContent();
				DomainPage page = null;
				if (obj instanceof DomainPage)
					page = (DomainPage) obj;
				if (page != null)
				{
					// The page path replaces the display string, so "/" later shows kIndexPages
					// and "" shows kAllPages.
					s = page.GetPage();
					if (page.GetPage().equals("/"))
					{
						DomainValue domain = page.GetDomain();
						if (domain != null)
						{
							mPanel.SetRank(domain.GetGoogleRank(), sel);						
						}
						else
							mPanel.SetRank(-1, sel);
					}
					else if (page.GetPage().length() > 0)
					{
    					mPanel.SetRank(page.GetGoogleRank(), sel);
					}
					else
					{
						mPanel.SetRank(-1, sel);
					}
						
				}
				else
					mPanel.SetRank(-1, sel);
				
			}
			else
			{
				// For a non-leaf node, the rank comes from the DomainValue it carries, if any.
				Object obj = inpNode.GetContent();
				// A node without a domain value shows no rank.
				if (obj instanceof DomainValue) 
				{
					DomainValue val = (DomainValue) obj;
					mPanel.SetRank(val.GetGoogleRank(), sel);
				}
				else
					mPanel.SetRank(-1, sel);
				
			}
			
			if (s == null) s = "";
			else if (s.length() == 0)
			{
				mPanel.SetText(kAllPages);
			}
			else if (s.equals("/"))
			{
				mPanel.SetText(kIndexPages);
			}	
			else
				mPanel.SetText(IdnUtil.toUnicodeUrl(s));
			
			// The node's own foreground color wins over the theme default.
			if (inpNode.GetForegroundColor() != null)
				color = inpNode.GetForegroundColor();

			// SetColor runs after SetRank, so the rank label ends up in the URL's color rather
			// than the colors SetRank chose.
			mPanel.SetColor(color, sel);
		}
		else
		{
			if (value != null)
			{
				// Trimming makes a string of only blanks count as empty, so it shows kAllPages.
				String s = value.toString().trim();
				if (s.length() == 0)
				{
					mPanel.SetText(kAllPages);
				}
				else if (s.equals("/"))
				{
					mPanel.SetText(kIndexPages);
				}		
				else
					mPanel.SetText(IdnUtil.toUnicodeUrl(s));
			}

			// Rows that are not IRenderTreeNode are drawn in black, or in selection colors when
			// selected.
			mPanel.SetColor(Color.BLACK, sel);
		}
		
		if (leaf && tree.isEnabled() && changed) {

			String txt = getText();
			mPanel.SetText(TextEscaper.escape(IdnUtil.toUnicodeUrl(txt)));
		}
		
		// Returns the shared panel rather than this renderer, so the label state that
		// DefaultTreeCellRenderer keeps is not what gets painted.
		return mPanel;
	  }
}
