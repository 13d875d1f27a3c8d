/*
 * Panel that paints a gradient image from the class path at its top-left corner before drawing its
 * children; it stays non-opaque so that nothing covers the image. The image is loaded once, on the
 * first paint, and any resize, move, show, hide or change of children triggers a repaint.
 */
package com.evdevel.ui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JPanel;

public class GradientPanel extends JPanel {
	
	private Image mBackgoundImage;
	
	public GradientPanel(LayoutManager layout){
		super(layout);
		// Not opaque, so the paint of the superclass draws no background over the image.
		setOpaque(false);
		
		this.addComponentListener(new ComponentListener (){

			@Override
			public void componentHidden(ComponentEvent e) {
				repaint();
				
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				repaint();
				
			}

			@Override
			public void componentResized(ComponentEvent e) {
				repaint();
				
			}

			@Override
			public void componentShown(ComponentEvent e) {
				repaint();
				
			}});
		
		this.addContainerListener(new ContainerListener(){

			@Override
			public void componentAdded(ContainerEvent e) {
				repaint();
				
			}

			@Override
			public void componentRemoved(ContainerEvent e) {
				repaint();
				
			}});
	}
	
	/**
	 * Passing the panel as the image observer lets AWT repaint it while the asynchronously created
	 * image finishes loading.
	 */
	public void paint (Graphics g){
		InitImage ();
		g.drawImage(mBackgoundImage, 0, 0, this);
		super.paint(g);
	}
	
	/**
	 * Loads the image only while mBackgoundImage is still null, so later paints reuse it.
	 */
	private void InitImage () {
		if (mBackgoundImage != null)
			return;
		
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		mBackgoundImage = toolkit.createImage(ClassLoader.getSystemResource("com/evdevel/ui/quickaction/gradient.png"));
	}
	

}
