/*
 * Lets the user edit the project's client URLs and their display colors in a working list,
 * editedUrls, which the JList model mirrors by name; the project's own list is rewritten from it
 * only when applyChanges is called. createPanel builds every widget and must run before any
 * action, addUrl or removeSelectedUrls, because they use the fields it sets. The nested actions
 * share the panel's state through their owner reference: adding, modifying, removing and importing
 * update both editedUrls and listModel, and recoloring changes entries in editedUrls. The renderer
 * looks up each row's color in editedUrls. Names are matched ignoring case throughout, except in
 * getColorFor, which uses a case-sensitive prefix match.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.project.NamedColor;
import com.evdevel.awebrank.project.Project;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ColorSelector;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jfree.ui.ExtensionFileFilter;

public class UrlListPanel
{
	private final Project project;
	private final ResourceBundle bundle;
	private final Logger logger;
	/**
	 * Text put into the URL field when createPanel runs; empty unless the four-argument
	 * constructor supplies it.
	 */
	private String initialUrl;

	private JTextField urlField;
	private JList urlList;
	private DefaultListModel listModel;
    /**
     * List returned by project.GetClientURLs at construction; applyChanges clears and refills it.
     */
    private ArrayList clientUrls;
    private ArrayList editedUrls;  // copy of current project clientUrls
    
	private JButton removeButton;
	private JButton modifyButton;
	
	private JButton colorButton;
    private JButton importButton;
    private JButton exportButton;
    
    /**
     * Supplies the color for newly added URLs and, through ApplyColorAction, recolors the
     * selection; its index is stored by applyChanges.
     */
    private ColorSelector colorSelector;

    /**
     * Preferences key, under this class's package node, for the selector's color index.
     */
    private final String	urlColorKey		= "URLColor";


	/**
	 * Bound both to Enter in the URL field and to the Add button; appends the field's URL with the
	 * selector's current color, since index -1 makes addUrl append.
	 */
	static class AddAction extends AbstractAction
	{
    		private final UrlListPanel owner;
    		AddAction(UrlListPanel urlListPanel) {
    		    this.owner = urlListPanel;
    		}
		public void actionPerformed(ActionEvent e)
		{
			owner.addUrl(owner.colorSelector.getSelectedColor(), -1);
		}
	}

	/**
	 * Installed as the color selector's selection action, so picking a color recolors every
	 * selected URL's entry in editedUrls; with no selection it does nothing.
	 */
	static class ApplyColorAction extends AbstractAction
	{
	    private final UrlListPanel owner;
	    
	    ApplyColorAction(UrlListPanel urlListPanel) {
	        owner = urlListPanel;
	    }
		public void actionPerformed(ActionEvent e)
		{
			Color color;
			
			int[] values = owner.urlList.getSelectedIndices();
			
			if(values == null)
				return;
			
			if(values.length == 0)
				return;
			
			String url = (String)owner.listModel.getElementAt(values[0]);
			if(url != null)
				color = owner.project.GetURLColor(url);
			else
				color = Color.black;

			// The color actually applied is the selector's choice; a null choice leaves every
			// entry unchanged.
			color = owner.colorSelector.getSelectedColor();
			if (color == null)
				return;

			for (int i = values.length - 1; i >= 0; i--)
			{
				String value = (String)owner.listModel.getElementAt(values[i]);
				
				Iterator e1 = owner.editedUrls.iterator();
				while (e1.hasNext())
				{
					NamedColor url1 = (NamedColor)e1.next();

					if (value.compareToIgnoreCase(url1.getName()) == 0)
					{
						url1.setColor(color.getRed(), color.getGreen(), color.getBlue());
						break;
					}
				}
			}
			// Repaints the rows so the renderer picks up the new colors.
			owner.urlList.updateUI();
		}
	}
    static class RemoveAction extends AbstractAction
    {
        private final UrlListPanel owner;

        RemoveAction(UrlListPanel urlListPanel) {
            owner = urlListPanel;
        }
        public void actionPerformed(ActionEvent e)
        {
            owner.removeSelectedUrls();
        }
    }
    /**
     * Replaces the selected URL with the field's text while keeping its position and color. addUrl
     * inserts the new URL at the selected index, which pushes the old entry down one row;
     * selecting index+1 and removing it deletes the old one. With the old URL at row 2, the new
     * one lands at row 2, the old one moves to row 3 and is removed. If addUrl rejects the text,
     * nothing changes.
     */
    static class ModifyAction extends AbstractAction
    {
        private final UrlListPanel owner;

        ModifyAction(UrlListPanel urlListPanel) {
            owner = urlListPanel;
        }
        public void actionPerformed(ActionEvent e)
        {
            String sourceUrl = (String)owner.urlList.getSelectedValue();
            if(sourceUrl != null)
            {
                Color color = owner.getColorFor(sourceUrl);
                int selectedIndex = owner.urlList.getSelectedIndex();
                boolean modifySucceeded = owner.addUrl(color, selectedIndex);
                if (modifySucceeded) {
                    owner.urlList.setSelectedIndex(selectedIndex + 1);
                    owner.removeSelectedUrls();
                    owner.modifyButton.setEnabled(owner.urlList.getSelectedIndex() != -1);
                }
            }            
        }
    }

    /**
     * Opens a color dialog seeded with the project's stored color for the first selected URL, or
     * black when that element is null, and applies the chosen color to every selected entry;
     * cancelling the dialog returns null and changes nothing.
     */
    static class ChooseColorAction extends AbstractAction
	{
        private Component parentComponent;
		private final UrlListPanel owner;
		
        public ChooseColorAction(UrlListPanel urlListPanel, Component component)
        {
            owner = urlListPanel;
        	parentComponent = component;
         }

        public void actionPerformed(ActionEvent e)
        {
            Color color;
			int[] values = owner.urlList.getSelectedIndices();
			String url = (String)owner.listModel.getElementAt(values[0]);

			if(url != null)
				color = owner.project.GetURLColor(url);
			else
				color = Color.black;
     
			color = JColorChooser.showDialog(parentComponent, "Choose URL color", color);
			if (color == null)
				return;

			for (int i = values.length - 1; i >= 0; i--)
			{
				String value = (String)owner.listModel.getElementAt(values[i]);
				
				Iterator e1 = owner.editedUrls.iterator();
				while (e1.hasNext())
				{
					NamedColor url1 = (NamedColor)e1.next();

					if (value.compareToIgnoreCase(url1.getName()) == 0)
					{
						url1.setColor(color.getRed(), color.getGreen(), color.getBlue());
						break;
					}
				}
			}
			owner.urlList.updateUI();
        }
    }

    /**
     * Writes the name of each entry in editedUrls, one per line ending in "\n", to a file the user
     * picks; colors are not written. An existing file is replaced only after the user confirms,
     * and an IOException is logged at WARNING with the file path.
     */
    static class ExportAction extends AbstractAction
	{
		private final UrlListPanel owner;

		ExportAction(UrlListPanel urlListPanel) {
			owner = urlListPanel;
		}

		public void actionPerformed(ActionEvent e)
		{
			JFileChooser jfc = new JFileChooser(System.getProperty("user.home"));
			ExtensionFileFilter filter = new ExtensionFileFilter("TXT Files", ".txt"); 
			jfc.addChoosableFileFilter(filter);
			if (jfc.showSaveDialog(owner.exportButton) != JFileChooser.APPROVE_OPTION)
				return;
			File f = jfc.getSelectedFile();
		    try
		    {
		        // Null when no file was chosen; the return happens inside try, so no file is
		        // touched.
		        if(f == null)
					return;
		        
		        if (!f.exists())
		            f.createNewFile();
				else
				{
					int resultCode = JOptionPane.showConfirmDialog(null, 
							owner.bundle.getString("prj.targetOverwriteConfirmation"),
								owner.bundle.getString("prj.targetOverwriteTitle"),
									JOptionPane.OK_CANCEL_OPTION);
				    if(resultCode != JOptionPane.OK_OPTION)
						return;
					f.delete();
					f.createNewFile();
				}
		        BufferedWriter bw= new BufferedWriter(new FileWriter(f));

				Iterator e1 = owner.editedUrls.iterator();
				while (e1.hasNext())
				{
					NamedColor url = (NamedColor)e1.next();
					bw.write(url.getName() + "\n");
				}

						
				bw.close();
		    }
		    catch (IOException ex)
		    {
		    	owner.logger.log( Level.WARNING, "Cannot export to file: " + f.getPath(), ex );
		    }
		}
	}

	static class ImportAction extends AbstractAction
	{
		private final UrlListPanel owner;

		ImportAction(UrlListPanel urlListPanel) {
			owner = urlListPanel;
		}

		public void actionPerformed(ActionEvent e)
		{
			JFileChooser jfc = new JFileChooser(System.getProperty("user.home"));
			ExtensionFileFilter filter = new ExtensionFileFilter("TXT Files", ".txt"); 
			jfc.addChoosableFileFilter(filter);
			if (jfc.showOpenDialog(owner.importButton) != JFileChooser.APPROVE_OPTION)
				return;
			File f = jfc.getSelectedFile();
		    try
		    {
		        if(f == null)
					return;
		        
		        if (f.exists() && f.canRead())
				{
			        BufferedReader bf= new BufferedReader(new FileReader(f));

		            String s;
					while ((s = bf.readLine()) != null)
					{
				    	if (owner.containsUrl(s))
				    		continue;
						if (s.length() > 0)
						{
				    		// Imported entries get whatever color the NamedColor(String)
				    		// constructor sets, not the selector's color.
				    		NamedColor nc = new NamedColor(s);
							owner.editedUrls.add(nc);
							owner.listModel.addElement(s);
						}
		    	    }
							
					bf.close();
				}
		        else
		        {
		    	    // A missing or unreadable file gets a warning dialog instead of an import.
		    	    JOptionPane.showMessageDialog(null, owner.bundle.getString("prj.targetErrorText"), 
		    	    		owner.bundle.getString("prj.targetErrorTitle"), JOptionPane.WARNING_MESSAGE);
		    	    return;
		        }
		    }
		    catch (IOException ex)
		    {
		    	owner.logger.log( Level.WARNING, "File cannot be imported: " + f.getPath(), ex );
		    }
		}
	}

	/**
	 * Copies the selected URL into the field, which is cleared when the selection empties, enables
	 * Remove and Color only while a row is selected, and disables Modify because the field now
	 * matches the selection.
	 */
	class UrlSelectionListener implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			String url = (String)urlList.getSelectedValue();
			if(urlField != null)
				urlField.setText(url);
			removeButton.setEnabled(urlList.getSelectedIndex() != -1);
			colorButton.setEnabled(urlList.getSelectedIndex() != -1);
			modifyButton.setEnabled(false);
		}
	}
    /**
     * Paints each unselected row in the color of its first case-insensitive match in editedUrls;
     * selected rows and rows with no match keep the default foreground. Each cell render scans the
     * whole list.
     */
    static class UrlCellRenderer extends DefaultListCellRenderer
    {
        private final UrlListPanel owner;
        
        UrlCellRenderer(UrlListPanel urlListPanel) {
            owner = urlListPanel;
        }
        
		public Component getListCellRendererComponent(
			JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus)
            {
            	Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            	
                String url = (String)value;

				Iterator e1 = owner.editedUrls.iterator();
				while (e1.hasNext())
				{
					NamedColor nc = (NamedColor)e1.next();

					if (url.compareToIgnoreCase(nc.getName()) == 0)
					{
						if (!isSelected)
							c.setForeground(nc.getColor());
						break;
					}
				}
				
				return c;
            }		
	}

	/**
	 * Fills editedUrls with a new NamedColor built from each project entry, so recoloring in the
	 * panel acts on these new objects, not on the project's entries, until applyChanges.
	 */
	public UrlListPanel(Project project, ResourceBundle resourceBundle, Logger logger)
	{
		this.project = project;
		this.bundle = resourceBundle;
		this.logger = logger;
		initialUrl = "";

		editedUrls = new ArrayList();
		clientUrls = this.project.GetClientURLs();
		Iterator e1 = clientUrls.iterator();
		while (e1.hasNext())
		{
			NamedColor u = (NamedColor)e1.next();

			NamedColor nc = new NamedColor(u);
			editedUrls.add(nc);
		}
	}

	/**
	 * Same setup, plus text to preset in the URL field.
	 */
	public UrlListPanel(Project project, ResourceBundle resourceBundle, Logger logger, String initialUrl)
	{
	    this(project, resourceBundle, logger);
	    this.initialUrl = initialUrl;
	}

	/**
	 * Replaces the contents of clientUrls with the edited entries themselves, asks the project to
	 * re-sort its URLs, and stores the selector's color index under urlColorKey so the next
	 * createPanel restores it. Needs createPanel to have run, as it reads colorSelector.
	 */
	public void applyChanges()
	{
		clientUrls.clear();
		Iterator e1 = editedUrls.iterator();
		while (e1.hasNext())
		{
			NamedColor url = (NamedColor)e1.next();
			clientUrls.add(url);
		}
		project.ReverseSortURLs();

		Preferences userPrefs = Preferences.userNodeForPackage(this.getClass());
		userPrefs.putInt(urlColorKey, colorSelector.getSelectedColorIndex());
	}

	public JPanel createPanel()
	{
		JPanel p = new JPanel(new GridBagLayout());
		Border border = BorderFactory.createEmptyBorder(4, 4, 4, 4);
		p.setBorder(border);
		GridBagConstraints gbc = new GridBagConstraints();
		
		JLabel label = new JLabel(LocalizedStrings.format(bundle, "url.text"));
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(4, 4, 4, 4);
		p.add(label, gbc);
		
		urlField = new JTextField(initialUrl, 20);
		AddAction addAction = new AddAction(this);
		urlField.addActionListener(addAction);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		p.add(urlField, gbc);

		urlField.addKeyListener(new KeyListener()
		{
			public void keyTyped(KeyEvent e)
			{
			}

			public void keyPressed(KeyEvent e)
			{
			}

			public void keyReleased(KeyEvent e)
			{
			    String sourceUrl = (String)urlList.getSelectedValue();
			    if (sourceUrl == null)
			        return;
				String url = urlField.getText();
				if ((sourceUrl.compareTo(url) != 0) && (url.length() > 0) && (urlList.getSelectedIndices().length <= 1))
					modifyButton.setEnabled(urlList.getSelectedIndex() != -1);
				else
					modifyButton.setEnabled(false);
			}
		});

		colorSelector = new ColorSelector();
		{
		    gbc.gridx = 2;
		    gbc.gridy = 0;
		    gbc.weightx = 0.0;
		    gbc.fill = GridBagConstraints.NONE;
		    gbc.anchor = GridBagConstraints.EAST;
		    // Restores the index saved by applyChanges, or 0 when none is stored.
		    Preferences userPrefs = Preferences.userNodeForPackage(this.getClass());
		    int colorIdx = userPrefs.getInt(urlColorKey, 0);
		    // fall back to the first color when the stored index is out of range
		    if (colorIdx >= 11)
		        colorIdx = 0;
		    colorSelector.setSelectedColorIndex(colorIdx);

		    ApplyColorAction applyColorAction = new ApplyColorAction(this);
		    colorSelector.setSelectionAction(applyColorAction);
		    p.add(colorSelector, gbc);
		}
		
		JButton button = new JButton(LocalizedStrings.format(bundle, "button.add"));
		button.addActionListener(addAction);
		gbc.gridx = 3;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		p.add(button, gbc);
		
		// The model is filled from editedUrls before the JList is built, so the first display
		// shows every entry in list order.
		listModel = new DefaultListModel();
		populateList();
		urlList = new JList(listModel);
		urlList.setCellRenderer(new UrlCellRenderer(this));
		urlList.addListSelectionListener(new UrlSelectionListener());

		JScrollPane sp = new JScrollPane(urlList);
		gbc.gridx = 0;
		gbc.gridy = 1;
		// The list spans columns 0 to 2 and rows 1 to 6, beside the button column at x 3.
		gbc.gridwidth = 3;
		gbc.gridheight = 6;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		p.add(sp, gbc);
		
		removeButton = new JButton(LocalizedStrings.format(bundle, "button.remove"));
		removeButton.setEnabled(false);
		RemoveAction removeAction = new RemoveAction(this);
		removeButton.addActionListener(removeAction);
		gbc.gridx = 3;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		p.add(removeButton, gbc);

		modifyButton = new JButton(LocalizedStrings.format(bundle, "button.modify"));
		modifyButton.setEnabled(false);
		ModifyAction modifyAction = new ModifyAction(this);
		modifyButton.addActionListener(modifyAction);
		gbc.gridx = 3;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		p.add(modifyButton, gbc);

		colorButton = new JButton(LocalizedStrings.format(bundle, "button.color"));
		colorButton.setEnabled(false);
		// The panel is passed as the parent of the color dialog.
		ChooseColorAction colorAction = new ChooseColorAction(this, p);
		colorButton.addActionListener(colorAction);
		gbc.gridx = 3;
		gbc.gridy = 3;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		p.add(colorButton, gbc);

		exportButton = new JButton(LocalizedStrings.format(bundle, "button.export"));
		ExportAction exportAction = new ExportAction(this);
		exportButton.addActionListener(exportAction);
		gbc.gridx = 3;
		gbc.gridy = 4;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		p.add(exportButton, gbc);

		importButton = new JButton(LocalizedStrings.format(bundle, "button.import"));
		ImportAction importAction = new ImportAction(this);
		importButton.addActionListener(importAction);
		gbc.gridx = 3;
		gbc.gridy = 5;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		p.add(importButton, gbc);
		
		return p;
	}

	private void populateList()
	{
		Iterator i = editedUrls.iterator();
		while (i.hasNext())
		{
			NamedColor u = (NamedColor)i.next();
			listModel.addElement(u.getName());
		}
	}

	private boolean containsUrl(String sourceUrl)
	{
		Iterator e1 = editedUrls.iterator();
		while (e1.hasNext())
		{
			NamedColor nc = (NamedColor)e1.next();

			if (sourceUrl.compareToIgnoreCase(nc.getName()) == 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Normalizes and checks the URL field's text, then inserts it into listModel at insertIndex,
	 * or appends when that is negative, and adds a NamedColor with the given color to editedUrls.
	 * It returns false and changes nothing when the text is empty, contains a space, is malformed
	 * or matches an existing entry ignoring case.
	 */
	public boolean addUrl(Color color, int insertIndex)
	{
		String url = urlField.getText();
	       
		if (url.length() <= 0)
			return false;
		if (url.indexOf("://") < 0)
			url = "http://" + url;
        // A space gets an error dialog; a malformed URL below is rejected without one.
        if (url.indexOf(" ") != -1)
        {
            JOptionPane.showMessageDialog(null, 
                bundle.getString("addurl.space"),
                bundle.getString("addurl.err"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
	    try
	    {
	    	URL u = new URL(url);
	    	String protocol = u.getProtocol();
	    	url = url.replaceFirst(protocol, protocol.toLowerCase());
	    	String host = u.getHost();
	    	url = url.replaceFirst(host, host.toLowerCase());
	    }
	    catch (MalformedURLException e)
	    {
			return false;
	    }

		if(containsUrl(url))
		{
            JOptionPane.showMessageDialog(null, 
		        bundle.getString("addurl.exists"),
		        bundle.getString("addurl.err"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (insertIndex < 0)
		{
			listModel.addElement(url);
		}
		else
		{
			listModel.add(insertIndex, url);
		}
		// Clearing the field leaves nothing to modify, so Modify is disabled.
		urlField.setText(null);
		modifyButton.setEnabled(false);

		NamedColor c = new NamedColor(url);
		c.setColor(color.getRed(), color.getGreen(), color.getBlue());
		editedUrls.add(c);

		return true;
	}

	/**
	 * Walks the selected indices from last to first so each listModel.remove leaves the rows still
	 * to visit where they were; with rows 1 and 3 selected, row 3 goes first and row 1 is still
	 * row 1. For each row, only the first case-insensitive match is dropped from editedUrls.
	 */
	public void removeSelectedUrls()
	{
		int[] values = urlList.getSelectedIndices();
		for(int i = values.length - 1; i >= 0; i--)
		{
		    String value = (String)listModel.getElementAt(values[i]);
		        int count = 0;
		        Iterator e1 = editedUrls.iterator();
		        while (e1.hasNext())
		        {
		            NamedColor nc = (NamedColor)e1.next();

		            if (value.compareToIgnoreCase(nc.getName()) == 0)
		            {
		                e1.remove();
		                break;
		            }
		        }
			listModel.remove(values[i]);
		 }
	}
	
	public Color getColorFor(String url)
    {
		Iterator e = editedUrls.iterator();
		Color color = new Color(0, 0, 0);
	
		while (e.hasNext())
		{
			NamedColor c = (NamedColor)e.next();
		
			if (url.startsWith(c.getName()))
			{
				color = c.getColor();
				break;
			}
		}
		return color;
    }

}
