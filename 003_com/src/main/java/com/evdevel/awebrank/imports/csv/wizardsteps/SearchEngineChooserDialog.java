/*
 * Modal dialog that asks the user to choose exactly one search engine for a keyword. Every
 * instance shares one static SearchEnginesPanel, loaded once. show filters the panel by the
 * keyword's first word and blocks until OK or Cancel hides the dialog. Afterwards getSelectedIndex
 * gives the chosen value or -1. setKeyword lets one instance be reused for the next keyword by
 * resetting the title, the selection and the result.
 */
package com.evdevel.awebrank.imports.csv.wizardsteps;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.ui.reportmanager.SearchEnginesPanel;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SearchEngineChooserDialog {
	
	// gui elements
	private JButton                     okButton;
	private JButton                     cancelButton;
	/**
	 * Shared by all instances; Swing lets a component have one parent, so adding it to a new
	 * dialog takes it out of any earlier one.
	 */
	private static SearchEnginesPanel   searchEnginesPanel;
	private JDialog dialog;
	
	private String keyword;
	private static final ResourceBundle bundle = Application.getResourceBundle();

	/**
	 * -1 means no choice; reset on construction, setKeyword and Cancel.
	 */
	private int selectedIndex;
	
	public SearchEngineChooserDialog(JDialog parent, String keyword) {
		
		this.keyword = keyword;
		// The true flag makes the dialog modal, so setVisible(true) in show does not return until
		// the dialog is hidden.
		dialog = new JDialog(parent,  LocalizedStrings.format(bundle, "choose.searchengine", this.keyword), true);
		selectedIndex = -1;
		
		buildContent();
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
		selectedIndex = -1;
		// The panel is shared, so selections left from the previous keyword are cleared here.
		searchEnginesPanel.ClearSelectedSEs();
		dialog.setTitle( LocalizedStrings.format(bundle, "choose.searchengine", this.keyword));

	}
	
	/**
	 * returns the chosen search engine, or -1 if none was chosen
	 *
	 */
	public int getSelectedIndex() {
		return selectedIndex;
		
	}


	/**
	 * display the dialog
	 *
	 */
	public void show() {
		
		searchEnginesPanel.SetFilterText(getFirstWord());
		dialog.pack();
	    // The fixed 500x300 size replaces whatever pack computed.
	    dialog.setSize(new Dimension(500, 300 ));
	    dialog.setLocationRelativeTo(dialog.getParent());
	    dialog.setVisible(true);
	}
	
	
	/**
	 * 
	 * method description: 
	 *     called from other parts of the app to load the search engines
	 * 		 only if the search engine panel hasn't already been loaded
	 */
	public static void loadSearchEngines() {
		// Builds and loads the shared panel only on the first call; later calls keep the existing
		// one.
		if(searchEnginesPanel==null)
		{
			searchEnginesPanel = new SearchEnginesPanel(false);
			
            Collection subEngIds = SearchEngineRegistry.getInstance().getSubEngineIds();
			
			searchEnginesPanel.Load(false, null, subEngIds, null);
		}
	}
	
    /*
     * returns the first word of the current keyword
     */
    private String getFirstWord() {
            String filecurrentKeyword = keyword;
            // Splits at the first space, e.g. "cheap flights paris" gives "cheap"; a single word
            // is returned unchanged.
            int index = keyword.indexOf(" ");
            if (index!=-1)
                    filecurrentKeyword = keyword.substring(0,index);

            return filecurrentKeyword;
    }

    
    /**
     * build the dialog gui objects and add them
     */
    private void buildContent() {
    	JPanel panel = (JPanel)dialog.getContentPane();
    	panel.setLayout(new BorderLayout());
    	loadSearchEngines();
    	
    	panel.add(searchEnginesPanel, BorderLayout.CENTER);
    	panel.add(createButtonPanel(), BorderLayout.SOUTH);
    	
    }
    
	/**
	 * build the dialog gui OK/Cancel button panel
	 *
	 */
	private Component createButtonPanel() {
		JPanel buttonPanel = new JPanel(new FlowLayout());
		
		
		okButton = new JButton(LocalizedStrings.getString(bundle, "button.ok"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
    			Collection selectedItems = searchEnginesPanel.GetItemsList();
                // Accepts exactly one selected item; none or several show an error and leave the
                // dialog open.
                if( selectedItems!=null && selectedItems.size()!=0 && 
                    selectedItems.size()<=1)
                {

                	
                	// Each item in the panel's list is taken to be an Integer.
                	Integer value = (Integer)selectedItems.iterator().next();
                	selectedIndex = value.intValue();	
                	dialog.setVisible(false);
                	return;                	
                }
                String title = LocalizedStrings.getString(bundle, "error");
                String message = LocalizedStrings.getString(bundle,"choose.searchengine.error");
                JOptionPane.showMessageDialog(dialog,  message, title, JOptionPane.ERROR_MESSAGE);	
    		}
		});
		
		cancelButton = new JButton(LocalizedStrings.getString(bundle, "button.cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel discards any choice so callers see -1.
				selectedIndex = -1;
				dialog.setVisible(false);
			}
		});

		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
	
	    return buttonPanel;
	}
	
	

	

}
