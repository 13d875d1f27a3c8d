/*
 * Swing panel that hosts a JFreeChart built on a ZoomableSpiderPlot and forwards data, limits and
 * refreshes to that plot. Before it forwards a value or a limit it adds 1, so that zero still
 * counts as a real value after the plot's inversion. SetHighestValue must be called before any
 * non-null value is added, since the plot computes positions from that limit. RefreshChart then
 * redraws using the limits. Saving goes through a replaced popup-menu action that renders a copy
 * of the chart with a legend added below it.
 */
package com.evdevel.charts.spider;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.LengthConstraintType;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.title.MyLegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.ui.ExtensionFileFilter;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.Size2D;

public class SpiderChart extends JPanel 
{
	// /////////////////////////////
	// Properties
	// /////////////////////////////
	private String[] mTooltipTexts;
	private String mChartTitle;
	private JFreeChart mChart;
	private ChartPanel mPanel; 		
	private ZoomableSpiderPlot mSpiderPlot;
	private Font mTitleFont = null;
	
	// /////////////////////////////
	// Public Interface
	// /////////////////////////////			
	public SpiderChart(String chartTitle, String avgToolTipText, 
			String minToolTipText, 	String maxToolTipText, String xLabel)
	{
		// Only these two texts reach the plot, which puts them in its tooltip pattern as "<first>
		// value <second> series".
		mTooltipTexts = new String[] { maxToolTipText, xLabel };		
		mChartTitle = chartTitle;				
	
		// No outline and no full scale, so the series outline paint is left at its default.
		mSpiderPlot = new ZoomableSpiderPlot(mTooltipTexts, false, false);
		mSpiderPlot.setNoDataMessage(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "report.quickreports.nodata"));
		
		//create the chart from the plot
		mChart = new JFreeChart(mChartTitle, TextTitle.DEFAULT_FONT, mSpiderPlot, false);
		mChart.setAntiAlias(true);				
		
		// A minimum width of 680 stops the GridBag wrapper from squeezing the chart narrower than
		// that; the height of 1 places no limit.
		mPanel = new ChartPanel(mChart)
		{
			@Override
			public Dimension getMinimumSize()
			{
				return new Dimension(680, 1);
			}					
		}; 
		
		// Zero delays make tooltips appear as soon as the pointer rests on a point.
		mPanel.setReshowDelay(0);
		mPanel.setInitialDelay(0);		
		
		mPanel.setMouseWheelEnabled(true);
		mPanel.setMouseZoomable(true);
		
		// use the standard chart theme
		ChartFactory.getChartTheme().apply(mChart);
		
		// Must run after the ChartPanel exists, because it rewires an item of that panel's popup
		// menu.
		RemakePopupMenu();
		
		// place the chart panel to a wrapping panel from the right *************
		setLayout(new BorderLayout());
		JPanel wrappingPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = java.awt.GridBagConstraints.CENTER;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0.0D;
		// The zero x weight and BOTH fill let the chart take the full height while its width comes
		// from its own preferred and minimum sizes.
		gbc.weighty = 1.0D;
		gbc.fill = java.awt.GridBagConstraints.BOTH;		
				
		wrappingPanel.add(mPanel, gbc);
		wrappingPanel.setBackground(Color.WHITE);
		setBackground(Color.WHITE);
		add(wrappingPanel, BorderLayout.CENTER);		
		
		// a vertical strut added to take the place of the legend
		add(Box.createVerticalStrut(430), BorderLayout.EAST);		
    }	
	
	@SuppressWarnings("deprecation")	
	public void SaveAs() throws Exception
	{
        JFileChooser fileChooser = new JFileChooser();
        
        fileChooser.setCurrentDirectory("savechart.dir" == null ? mPanel.getDefaultDirectoryForSaveAs() : new File("savechart.dir"));
        
		String jpgFilterText = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "jpgfilter");
		String pngFilterText = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "pngfilter");
        
		fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new ExtensionFileFilter(jpgFilterText, ".jpg"));                
        ExtensionFileFilter pngFilter = new ExtensionFileFilter(pngFilterText, ".png");
        fileChooser.addChoosableFileFilter(pngFilter);
        
        // BEGIN The Legend handling code
        //copy the old chart that it doesn't get deformed
        JFreeChart tempChart = (JFreeChart)mChart.clone();
        tempChart.setBackgroundPaint(Color.white);
        
        // now apply the My Legend Title
        MyLegendTitle legendTitle = new MyLegendTitle(tempChart.getPlot());
        legendTitle.setMargin(new RectangleInsets(1.0, 1.0, 1.0, 1.0));
        legendTitle.setFrame(new LineBorder());
        legendTitle.setPosition(RectangleEdge.BOTTOM);
        tempChart.addSubtitle(legendTitle);
        
        //get the size of the resulting png to add it at the end
        double visibleWidth = mPanel.getSize().width;
        double visibleHeight = mPanel.getSize().height;
        
        // Both dimensions may range from 0 up to the panel's current size, so the legend is
        // measured as if laid out inside the visible chart.
        RectangleConstraint constraintLegend = new RectangleConstraint(visibleWidth, new Range(0, visibleWidth), LengthConstraintType.RANGE, visibleHeight, new Range(0, visibleHeight), LengthConstraintType.RANGE);
        
        // A throwaway image supplies a Graphics2D only so the legend can measure its text; nothing
        // drawn on it is kept.
        Graphics2D g2 = new BufferedImage(( int ) visibleWidth, ( int ) visibleHeight, BufferedImage.TYPE_INT_RGB).createGraphics(); 
        
        // The arranged height is added to the saved image height below, so the plot area keeps its
        // on-screen size and the legend gets extra room at the bottom.
        Size2D size = legendTitle.arrange(g2, constraintLegend);
        // END of the Legend Handling code
        
        if (fileChooser.showSaveDialog(SpiderChart.this) == JFileChooser.APPROVE_OPTION)
        {        	
        	String chartFilePath = fileChooser.getSelectedFile().getPath();
        	try
        	{
		    	FileFilter selectedFFilter = fileChooser.getFileFilter();
		    	        	
		    	// Any filter other than the PNG one falls through to JPEG.
		    	if (selectedFFilter.equals(pngFilter))
		    	{
		    		if (!chartFilePath.endsWith(".png"))
	    				chartFilePath += ".png";
	    		
		    		// The extension is appended only when missing, so "chart.png" stays as it is
		    		// and "chart" becomes "chart.png".
		    		ChartUtilities.saveChartAsPNG(new File(chartFilePath), tempChart, mPanel.getWidth(), mPanel.getHeight() + (int) size.getHeight());
		    	}	    			
	    		else // assume JPG
	    		{	    		
	    			if (!chartFilePath.endsWith(".jpg"))
	    				chartFilePath += ".jpg";
	    		
	    			ChartUtilities.saveChartAsJPEG(new File(chartFilePath), tempChart, mPanel.getWidth(), mPanel.getHeight() + (int)size.getHeight());					    	    			
	    		}        		
        	}
        	catch (Exception ex)
        	{
				// Failures while writing the file are logged rather than thrown; failures before
				// the dialog opens still reach the caller.
				AbstractApplication.log(Level.WARNING, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "unabletosave.chart", chartFilePath), ex);
			}        	        	
        }
        tempChart = null;
	}			    
	
	public void AddValue(Double value, Comparable dataSeries, Comparable keyValue, boolean refresh)
	{	
		// Values without a series or key are dropped silently.
		if (dataSeries == null || keyValue == null) return;				

		//add the 1 so Zero will be a proper value
		if (value != null) value += 1;
		mSpiderPlot.AddValue(value, dataSeries, keyValue, refresh);
	}
	
	public void SetTitle(String title)
	{
		if (title == null)
			title = "";
		
		mChart.setTitle(title);
		
		// The bold 16-point font is set only on the first call; later calls change the text but
		// keep that font.
		if (mTitleFont == null)
		{
			mTitleFont = new java.awt.Font("SansSerif", Font.BOLD, 16);
			mChart.getTitle().setFont(mTitleFont);
		}		
	}
	
	public void RefreshChart()
	{
		mSpiderPlot.RefreshChart();
	}
	
	public ZoomableSpiderPlot	GetPlot()
	{
		return mSpiderPlot;
	}
	
	public void	ClearData()
	{
		mSpiderPlot.ClearData();
	}
	
	// /////////////////////////////
	// Private Implementation
	// /////////////////////////////
	private void RemakePopupMenu()
	{
		// Assumes the component at index 3 of ChartPanel's default popup is a JMenuItem; any other
		// component makes the cast throw.
		JMenuItem item = (JMenuItem)(mPanel.getPopupMenu().getComponents())[3];

		ActionListener[] acls = item.getActionListeners();
		if (acls != null)
		{
			// All existing listeners are removed first, so choosing the item runs only the custom
			// SaveAs and not the panel's built-in action.
			for (int i = acls.length - 1; i >= 0; i--)
			{
				item.removeActionListener(acls[i]);
			}
		}
				
		item.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					SaveAs();
				}
				catch (Exception ex)
				{
					AbstractApplication.log(Level.INFO, "Could not save spider chart", ex);
				}
			}
		});		
	}
	
	public void SetHighestValue(Double highestVal)
	{		
		// The limit gets the same +1 as the values, which keeps the plot's inversion consistent; a
		// null argument fails on unboxing.
		highestVal = highestVal + 1.0;
		mSpiderPlot.SetHighestValue(highestVal);
	}
	
	public void	SetLowestValue(Double lowestVal)
	{
		// Shifted by 1 to match AddValue; only used by the plot's RefreshChart to size the web.
		lowestVal = lowestVal + 1.0;
		mSpiderPlot.SetLowestValue(lowestVal);		
	}
}
