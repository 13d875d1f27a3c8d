/*
 * Scroll pane that can paint a background image pinned to the bottom-right corner of its viewport
 * and a centred message with an optional clickable play image. ExtendedJViewPort draws the corner
 * image after its children and repaints it when the scroll bars move or when the viewport or its
 * contents change. paint draws the message over everything and records where the play image landed
 * in mPlayImageRectangle. PlayImageMouseListener reads that rectangle to switch the cursor, show
 * the action title as a tooltip, and call activate on mUpdateAction when the image is pressed. The
 * rectangle is cleared whenever there is no message or no action, so clicks then do nothing.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.quickaction.QuickActionsPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class CustomScrollPane extends JScrollPane
{

    private ExtendedJViewPort viewPort;
    /**
     * Pixel gap between the corner image and the viewport's right and bottom edges, used both to
     * place the image and to size its repaint area.
     */
    private static int kDefaultBackgroundImageBorder = 5;
    private int mBackgroundImageBorder = kDefaultBackgroundImageBorder;

    private 
    
    Image mBackgroundImage;
    private String mBackgroundMessage;

    private final static String kAlmRes = "com/evdevel/ui/images/domains.png";
    private final static String kAwrRes = "com/evdevel/ui/images/alm.png";
    /**
     * Built once when the class loads; the resource picked depends on
     * AbstractApplication.GetApplicationType().
     */
    public final static Image kBackground = Toolkit.getDefaultToolkit().createImage( ClassLoader.getSystemResource((AbstractApplication.GetApplicationType() == 1 ?  kAlmRes  : kAwrRes )));

    private static Font mBigFont = new Font( "Arial", Font.PLAIN, 13 );
    private Image mPlayImage = Toolkit.getDefaultToolkit().getImage( ClassLoader.getSystemResource("com/evdevel/ui/images/Play.png") );
    private Rectangle mPlayImageRectangle = null;

    /**
     * Set through SetUpdateAction; while null no play image is drawn and mouse presses are
     * ignored.
     */
    private Displayable mUpdateAction = null;

    public CustomScrollPane()
	{
		super();
    }

	public CustomScrollPane( Component view, final Image backgroundImage )
	{
	    this( view, null, backgroundImage );
	}

	public CustomScrollPane( Component view )
	{
		this( view, (Image)null  );
	}

    public CustomScrollPane( Component view, final Color background )
    {
        this( view, background, null );
    }

    /**
     * The play-image listener is on the scroll pane itself, and both scroll bars repaint the
     * corner image on every move so it stays in the visible corner.
     */
    public CustomScrollPane( Component view, final Color background, Image backgroundImage )
 	{
        PlayImageMouseListener listener = new PlayImageMouseListener();
        this.addMouseListener( listener );
        this.addMouseMotionListener( listener );

        this.mBackgroundImage = backgroundImage;
        viewPort = new ExtendedJViewPort();
        viewPort.setOpaque( true );
        this.getVerticalScrollBar().addAdjustmentListener( new AdjustmentListener()
        {
            public void adjustmentValueChanged( AdjustmentEvent e )
            {
                viewPort.PaintIcon();
            }
        } );
        this.getHorizontalScrollBar().addAdjustmentListener( new AdjustmentListener()
        {
            public void adjustmentValueChanged( AdjustmentEvent e )
            {
                viewPort.PaintIcon();
           }
        } );
        // Without an explicit colour the viewport takes its colours from view, so view must be
        // non-null on that path.
        if( background != null )
        {
            viewPort.setForeground( background );
            viewPort.setBackground( background );
        }else
        {
            viewPort.setForeground( view.getForeground() );
            viewPort.setBackground( view.getBackground() );            
        }
        // Custom viewport is installed before the view so the view becomes its child and the
        // container listener sees it added.
        setViewport( viewPort );
        setViewportView( view );
		setOpaque( true );
		updateUI();
    }

    public void SetBackgroundImageBorder( int value )
    {
        mBackgroundImageBorder = value;
    }

    /**
     * Uses viewPort, which only the constructors taking a view create.
     */
    public void SetBackgroundImage( Image image )
    {
    	mBackgroundImage = image;
    	viewPort.repaint();
    	viewPort.revalidate();
    	this.setViewport( viewPort );
    }

    public void SetBackgroundMessage( String message )
    {
        this.mBackgroundMessage = message;
        viewPort.repaint();
	    this.repaint();
    }

    @Override
    public void paint(Graphics g)
    {
        super.paint(g);
        if( mBackgroundMessage != null )
        {
            // Layout centres text plus image as one block; with a 400 pixel wide area, 200 pixel
            // text and a 20 pixel image, x = (400 - 220) / 2 = 90 and the image starts at 90 + 200
            // + 5 = 295.
            Rectangle visibleRect = this.getVisibleRect();
            Font oldFont = g.getFont();
            g.setFont( mBigFont );
            int width = this.getFontMetrics( mBigFont ).stringWidth( mBackgroundMessage );
            int height = this.getFontMetrics( mBigFont ).getHeight();
            int iwidth = mPlayImage.getWidth( this );
            int x = (visibleRect.width - (width + iwidth)) / 2;
            int y = (visibleRect.height - height ) / 2;
            int iheight = mPlayImage.getHeight( this );
            // y is the text baseline, so shifting up by half the line height and half the image
            // height centres the image around the text line.
            int iy = y - height / 2 - iheight/2;
            int ix = x + width + 5;
            ////render text
            Graphics2D g2D = (Graphics2D)g;
            g2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2D.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            g.drawString( mBackgroundMessage, x, y );
            //render the image
            if( mUpdateAction != null )
            {
                // The gradient is only for the rounded backing; the previous paint is restored
                // before the image and outline are drawn.
                Paint paint = g2D.getPaint();
                g2D.setPaint( new GradientPaint( ix, iy, Color.GRAY, ix + iwidth, iy + iheight, Color.WHITE) );
                g.fillRoundRect( ix, iy, iwidth + 6 , iheight + 6, 6, 6  );
                g2D.setPaint( paint );
                g.drawImage( mPlayImage, ix + 3, iy + 3, this );
                g.drawRoundRect( ix, iy, iwidth + 6 , iheight + 6, 6, 6  );
                // Stored box is 6 pixels larger each way than the image (3 pixel margin), matching
                // the drawn rounded rectangle, so the whole button area responds to the mouse.
                mPlayImageRectangle = new Rectangle( ix, iy, iwidth + 6 , iheight + 6 );
            }
            else
                mPlayImageRectangle = null;

            // Font is restored because the same Graphics goes on to paint other parts.
            g.setFont( oldFont );
        }else
            mPlayImageRectangle = null;
    }

    public void SetPlayImage( String path )
    {
        mPlayImage = Toolkit.getDefaultToolkit().getImage( ClassLoader.getSystemResource( path ) );
    }

    public void SetUpdateAction( Displayable updateAction )
    {
        this.mUpdateAction = updateAction;
        // Clearing the action also clears the hit box at once, without waiting for the next paint.
        if( mUpdateAction == null )
            mPlayImageRectangle = null;
    }

    class PlayImageMouseListener implements MouseListener, MouseMotionListener
    {        
        public void mouseClicked( MouseEvent e )
        {

        }

        public void mouseEntered( MouseEvent e )
        {

        }

        public void mouseExited(MouseEvent e)
        {

        }

        /**
         * Press is handled only inside the box recorded by the last paint; the cursor and tooltip
         * are reset before activate runs.
         */
        public void mousePressed(MouseEvent e)
        {
            if( mPlayImageRectangle == null )
                return;
            if( mUpdateAction == null )
                return;
            if( mPlayImageRectangle.contains( e.getPoint() ) )
            {
                setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR) );
                setToolTipText( null );
                mUpdateAction.activate();
                return;
            }


        }

        public void mouseReleased(MouseEvent e)
        {

        }

        public void mouseDragged(MouseEvent e)
        {

        }

        public void mouseMoved(MouseEvent e)
        {
            if( mPlayImageRectangle != null && mUpdateAction != null)
            {
                if( mPlayImageRectangle.contains( e.getPoint() ) )
                {
                    setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR) );
                    // The title is passed with the closing html tag already appended to
                    // QuickActionsPanel.BreakString with a limit of 30.
                    setToolTipText( "<html>" +QuickActionsPanel.BreakString( mUpdateAction.getTitle() + "</html>", 30) );
                    return;
                }
            }
            // Any move outside the box, or with no box or action, resets the cursor and removes
            // the tooltip.
            setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR) );
            setToolTipText( null );
        }
    }
    class ExtendedJViewPort extends JViewport
    {
        public ExtendedJViewPort()
        {
            super();
            // Every move, resize, show or hide, and every child added or removed, triggers a full
            // repaint so the corner image is redrawn in the new visible corner.
            this.addComponentListener( new ComponentListener()
            {
                public void componentHidden( ComponentEvent e )
                {
                    repaint();
                }

                public void componentMoved( ComponentEvent e )
                {
                    repaint();
                }

                public void componentResized(ComponentEvent e)
                {
                    repaint();
                }

                public void componentShown(ComponentEvent e)
                {
                    repaint();
                }
            } );
            this.addContainerListener( new ContainerListener()
            {
                public void componentAdded( ContainerEvent e )
                {
                    repaint();
                }

                public void componentRemoved( ContainerEvent e )
                {
                    repaint();
                }
            } );
        }

        /**
         * Repaints only the corner area; with a 300 by 200 visible area, a 32 by 32 image and
         * border 5, the area starts at x = 300 - 32 - 5 = 263 and is 37 pixels wide, reaching the
         * right edge.
         */
        public void PaintIcon()
        {
            if( CustomScrollPane.this.mBackgroundImage == null )
                return;
            Rectangle visRect = getVisibleRect();
            if( visRect == null )
                return;
            int x = visRect.x + visRect.width - CustomScrollPane.this.mBackgroundImage.getWidth( this ) - mBackgroundImageBorder;
            int width = CustomScrollPane.this.mBackgroundImage.getWidth( this) + mBackgroundImageBorder;
            int y = visRect.y + visRect.height - CustomScrollPane.this.mBackgroundImage.getHeight( this ) - mBackgroundImageBorder;
            int height = CustomScrollPane.this.mBackgroundImage.getHeight( this) + mBackgroundImageBorder;
            repaint( new Rectangle( x, y, width, height ) );
        }

		@Override
		public void paint(Graphics g)
		{
			// The image is painted after the children, so it shows on top of the view's content.
			super.paint( g );
			if( CustomScrollPane.this.mBackgroundImage == null )
				return;
			Rectangle visRect = getVisibleRect();
            if( visRect == null )
            	return;
            int x = visRect.x + visRect.width - CustomScrollPane.this.mBackgroundImage.getWidth( this ) - mBackgroundImageBorder;
            int y = visRect.y + visRect.height - CustomScrollPane.this.mBackgroundImage.getHeight( this ) - mBackgroundImageBorder;
            // Skipped when the viewport is too small for the image to sit more than 5 pixels from
            // the left and top edges.
            if( x > 5 && y > 5 )
            	g.drawImage( CustomScrollPane.this.mBackgroundImage, x, y, this );
		}
    }

}
