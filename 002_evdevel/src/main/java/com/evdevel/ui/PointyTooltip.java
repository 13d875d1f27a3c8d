package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.util.DisplayUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Baloon-like message window pointing to a component,
 * drawn over a screenshot of the screen background
 */
public class PointyTooltip extends JDialog
{
	private String mTooltip;
	
	/** Size and Location of the window */
	private int mLocX, mLocY;
	
	private int mWidth, mHeight;
	
	private JComponent mComponent;
	
	private ComponentListener mListener;
	
	/**
	 * Screenshot of the screen, use to display the background of the baloon
	 */
	private BufferedImage mBackground;

	/* 
	 * If the application is running in compact or reduced mode, the tooltip has no arrow
	 */
	private final static int kArrowLength =  (DisplayUtil.isCompact() || DisplayUtil.isReduced())? 0 : 20;
	
	private final static int kArrowBaseSize = (DisplayUtil.isCompact() || DisplayUtil.isReduced())? 0 : 10;
	
	private final static int kArrowPadding = (DisplayUtil.isCompact() || DisplayUtil.isReduced()) ? 0 : 10;
	
	private final static int kLineSpacing = 0;
	
	/** The padding in the baloon */
	private final static int kBaloonPadding = 3;
	private final static int kBaloonPaddingLeft = 5;
	private final static int kBaloonPaddingRight = 3;
	
	/** Padding between image and border*/
	private final static int kImagePadding = 5;
	
	/** Display time in miliseconds */
	private final static long kDisplayTimeInMilis = 5000;
	
	private static final Image kInfoImage = Toolkit.getDefaultToolkit().createImage (ClassLoader.getSystemResource("com/evdevel/ui/information_big.png"));
	
	/**
	 * Tooltip Constructor 
	 * @param iMessage the message displayed in the tooltip
	 * @param iWidth the width of the tooltip
	 * @param iHeight the height of the tooltip
	 * @param iComponent the component the tooltip points to
	 */
	public PointyTooltip(String iMessage, int iWidth, int iHeight, JComponent iComponent) {
		super(AbstractUserInterface.getMainFrame());
		this.setUndecorated(true);
		this.setFocusable(false);
		
		mTooltip = iMessage;
		mComponent = iComponent;
		
		//create thumbnail
		try
		{
			// The screen is captured before the dialog is shown so the capture does not contain
			// the tooltip itself; a failure leaves mBackground null.
			Robot robot = new Robot();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			mBackground = robot.createScreenCapture(new Rectangle(0,0, (int)screenSize.getWidth(), (int)screenSize.getHeight()));
		}
		catch (Exception ex)
		{
			//do nothing
		}
		
		mListener = new ComponentListener()
		{			
			public void componentHidden(ComponentEvent e)
			{	
			}
			public void componentMoved(ComponentEvent e)
			{
				Relocate();
			}
			public void componentResized(ComponentEvent e)
			{
				Relocate();
			}
			public void componentShown(ComponentEvent e)
			{
				Relocate();
			}
		};
		
		// Both the main frame and the component are watched because moving either one changes
		// where the component is on screen.
		AbstractUserInterface.getMainFrame().addComponentListener(mListener);
		mComponent.addComponentListener(mListener);
		
		this.ComputeLocationAndDim(iComponent.getLocationOnScreen().x, iComponent.getLocationOnScreen().y, iWidth, iHeight);
		this.BuildTooltip();
		this.ShowTooltip();
	}
	
	/**
	 * Relocate the tooltip to follow the location of the target component
	 */
	private void Relocate()
	{
		// Listeners stay registered until the close task removes them; events that arrive while
		// the tooltip is hidden must not move it.
		if (!this.isVisible())
		{
			return;
		}
		
		this.ComputeLocation(mComponent.getLocationOnScreen().x, mComponent.getLocationOnScreen().y);
		this.setLocation(mLocX, mLocY);
		this.setSize(mWidth + 4, mHeight + 4);	// plus arrow size
		this.setLocation(mLocX, mLocY);
		this.repaint();
	}
	
	
	/**
	 * Computes the location and dimension of the component; the size of the baloon is fixed using the provided dimension
	 */
	private void ComputeLocationAndDim(int iX, int iY, int iWidth, int iHeight)
	{
		// The balloon is drawn 4 pixels smaller than the window; for example 200x100 gives a
		// 196x96 balloon in a 200x100 dialog.
		mWidth = iWidth - 4;
		mHeight = iHeight - 4;
		// The window is placed so its bottom-right corner, where the arrow tip is drawn, lands on
		// the component's top-left corner on screen.
		mLocX = iX - iWidth;
		mLocY = iY - iHeight;
	}
	
	/**
	 * Computes the location of the baloon so that it ends at the given point
	 */
	private void ComputeLocation(int iX, int iY)
	{
		// Uses the stored balloon size plus the same 4 pixels, so the window's bottom-right corner
		// stays on the component's top-left corner after it moves.
		mLocX = iX - (mWidth + 4);
		mLocY = iY - (mHeight + 4);

	}
	
	/**
	 * Build the content pane of the tooltip. It consists of a label placed into the content pane.
	 * The label fills the area of the content pane using BorderLayout.CENTER layout hint; its icon paints
	 * the baloon, the Information image and the text of the tooltip.
	 */
	private void BuildTooltip()
	{		
		JPanel contentPane = (JPanel) this.getContentPane();
		contentPane.setOpaque(false);
		
		JLabel messageLabel = new JLabel();
		messageLabel.setIcon(new BalloonIcon());				
		messageLabel.setOpaque(true);

		contentPane.setLayout(new BorderLayout());
		contentPane.add(messageLabel, BorderLayout.CENTER);
		
	}
	
	/**
	 * Makes the tooltip visible and starts up the thread for close timer.
	 */
	public void ShowTooltip()
	{    
		this.setLocation(mLocX, mLocY);
	    this.setSize(mWidth + 4, mHeight + 4);	// plus arrow size
	    this.setVisible(true);
        this.StartCloseThread();
	}
	
	/**
	 * Starts up the thread used to close the tooltip.
	 * 	run() method of the thread pauses for specified time before closing the tooltip.
	 */
	private void StartCloseThread()
	{
		new BackgroundTask()
		{
			@Override
			public void run() 
			{
				//refresh
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run() 
					{
						Relocate();
					}
				});
				
				try {
					Thread.sleep(kDisplayTimeInMilis);
				}
                catch (InterruptedException localInterruptedException)
                {
                }
        		
                // Called from the background task after the delay; the listeners are removed
                // afterwards so later moves no longer reach this dialog.
                setVisible(false);
                
                //cleanup
                AbstractUserInterface.getMainFrame().removeComponentListener(mListener);
        		mComponent.removeComponentListener(mListener);
			}
		}.start();
	}
	
	/**
	 * Break a single string into an array of strings using a font and a line maximum width.
	 * Used to form lines fit in the tooltip width.
	 * @param iLine string to be broken into multiple lines
	 * @param iMaxtWidth the maximum allowed with for the new lines
	 * @param iFM font metrics used to compute the sizes.
	 * @return Strings array with each string a substring of iLine and breaked using the iMaxWidth parameter
	 */
	private static String[] BreakString(String iLine, int iMaxtWidth, FontMetrics iFM)
	{
	    int width = iFM.stringWidth(iLine);
	    // A string that fits is returned whole, without splitting on whitespace.
	    if(width <= iMaxtWidth)
	    {
	      return new String[]{iLine};
	    }
	    ArrayList<String> lines = new ArrayList<String>();

	    String[] tokens = iLine.split("\\s");

	    StringBuffer sb	= new StringBuffer();

	    boolean lineStarted = true;
	    for(int i = 0; i < tokens.length; i++)
	    {
	    	// Wraps when adding a space and the token would exceed the width. A single token wider
	    	// than the limit still gets its own line, and overflows.
	    	if (iFM.stringWidth(sb.toString()) + iFM.charWidth(' ') + iFM.stringWidth(tokens[i]) > iMaxtWidth)
	    	{
	    		// If the first token is already too wide, an empty line is added here, because sb
	    		// is still empty.
	    		lines.add(sb.toString());
	    		sb = new StringBuffer();

	    		sb.append(tokens[i]);
	    	}
	    	else
	    	{
	    		// Only the first token that fits avoids a leading space; after a wrap, new lines
	    		// start with the token appended directly, so later tokens get a leading space.
	    		if(lineStarted)
	    		{
	    			sb.append(tokens[i]);
	    			lineStarted = false;
	    		}
	    		else
	    		{
	    			sb.append((" " + tokens[i]));
	    		}
	    	}
	    }

	    //add last built line
	    if(sb.toString().length() > 0)
	    {
	    	lines.add(sb.toString());
	    }
	    
	    String[] res = new String[lines.size()];

	    for(int i = 0; i < lines.size(); i++)
	    {
	      res[i] = (String)lines.get(i);
	    }

	    return res;
	}
	
	
	class BalloonIcon implements Icon 
	{
		public int getIconHeight() 
		{
			return mHeight;
		}

		public int getIconWidth() {
			return mWidth;
		}

		public void paintIcon(Component component, Graphics graphics, int x, int y)
		{
			Graphics2D g = (Graphics2D) graphics;
		
			//set as bold font
			g.setFont(g.getFont().deriveFont(Font.BOLD));
			
			try 
			{
				Robot rb = new Robot();
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				// Recapturing on every paint picks up changes behind the tooltip; when no capture
				// is taken, the one from the constructor is reused, and if both failed nothing is
				// drawn behind the balloon.
				if (!DisplayUtil.isReduced() && !DisplayUtil.isReduced())
				{
					mBackground = rb.createScreenCapture(new Rectangle(0,0, (int)screenSize.getWidth(), (int)screenSize.getHeight()));	
				}
				// The dialog sits at (mLocX, mLocY) on screen, so drawing the full-screen capture
				// at the negated location lines up the pixels behind the dialog with its own
				// origin, making the balloon look transparent around the arrow.
				Point p = new Point(-mLocX, -mLocY);
				g.drawImage(mBackground, p.x, p.y, null);
			} 
			catch (Exception ex) 
			{
				AbstractApplication.log(Level.INFO, "Exception occured on UI:", ex);
			}
			
			Polygon pol = new Polygon();
			
			// Outline goes clockwise from the top-left corner; the notch on the bottom edge ends
			// at the bottom-right corner, the arrow tip. With arrow constants of 0 it reduces to a
			// plain rectangle.
			pol.addPoint(x, y);
			pol.addPoint(x, y + mHeight - kArrowLength);
			pol.addPoint(x + mWidth - kArrowBaseSize - kArrowPadding, y + mHeight - kArrowLength);
			pol.addPoint(x + mWidth, y + mHeight);
			pol.addPoint(x + mWidth - kArrowPadding, y + mHeight - kArrowLength);
			pol.addPoint(x + mWidth, y + mHeight - kArrowLength);
			pol.addPoint(x + mWidth, y);
			pol.addPoint(x, y);

			g.setColor(Color.white);
			g.fillPolygon(pol);
			
			g.setColor(Color.black);
			g.drawPolyline(pol.xpoints, pol.ypoints, pol.npoints);
			
			ImageIcon imgIcon = new ImageIcon(kInfoImage);
			int imageWidth = imgIcon.getIconWidth();
			int imageHeight = imgIcon.getIconHeight();
			// Centers the icon vertically in the body of the balloon, excluding the arrow height.
			int imagePositionHeight = (mHeight - (kArrowLength) - imageHeight) / 2;
			//draw information image - left, centered on Y axis
			g.drawImage(kInfoImage, x + kBaloonPaddingLeft, y + imagePositionHeight, null);
		
			//break text		
			int lineWidth = mWidth - kBaloonPaddingLeft - kBaloonPaddingRight - kImagePadding - imageWidth;
			
			FontMetrics fm =  g.getFontMetrics();
			String[] lines = BreakString(mTooltip, lineWidth, fm);
			
			int lineHeight = fm.getHeight();

			//circa
			int textBoxHeight = lines.length * (lineHeight + kLineSpacing);
			//centered on Y axis
			int currentHeight = (mHeight - kBaloonPadding * 2 - kArrowLength - textBoxHeight)/2;	

			//first line offset on X axis
			int offsetX = kBaloonPaddingLeft + imageWidth + kBaloonPaddingRight;
			int offsetY = currentHeight + kBaloonPadding + lineHeight ;
			//write each break line centered on X axis
			for (int i = 0; i < lines.length; i ++)
			{
				//circa
				int stringWidth = fm.stringWidth(lines[i]);
				//to be centered on X axis
				int centerOffset = (lineWidth - stringWidth)/2;         
                
				g.drawString(lines[i], offsetX + centerOffset, offsetY);
				offsetY += lineHeight + kLineSpacing;
			}
		
		}
		
	}
	
}
