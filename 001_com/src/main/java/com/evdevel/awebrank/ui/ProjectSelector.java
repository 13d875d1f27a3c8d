package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectListener;
import com.evdevel.awebrank.searchengine.Query;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/*
 *	Combo box to track current project name
 */

public class ProjectSelector 
	implements ProjectListener, ItemListener{
	
	private Project project;
	private JPanel panel;
	private JComboBox projectCombo;
	
	//	Used to redirect control back into the user interface
	
	private UserInterface userInterface;
	private Logger logger;
	
	private boolean updatingItems = false;
	
	/*
		Set when the user declines a rename
	*/
	
	private boolean renameRejected = false;
	
	
	/*constructor
	 *	creates the panel and combo box
	 *	sets label
	 *	sets layout: combo box panel east
	 *	fills the project list
	 */
	public ProjectSelector
		(UserInterface userInterface, 
		 Project project, Logger logger
		)throws FileNotFoundException{
			
		this.project = project;
		this.userInterface = userInterface;
		this.logger = logger;
		
		panel = new JPanel();

		projectCombo = new JComboBox();
		projectCombo.setEditable(true);
		JPanel p = new JPanel();
		p.add(new JLabel("Project: "));
		p.add(projectCombo);			
		panel.setLayout(new BorderLayout());
		panel.add("East", p);
		projectCombo.addItemListener(this);
		
		onProjectClosed(project);
		this.project.AddProjectObserver(this);
	}
	
	/*method getPanel
	 *	returns the JPanel holding the combo box
	 */
	public JPanel getPanel(){
		return panel;
	}
	
	public void setSelectorEnabled(boolean t){
		projectCombo.setEnabled(t);
	}
	
	public void addProjectName(String name){
		projectCombo.addItem(name);
	}
	
	/*
		Project observer
	*/
	
	public void onProjectCreated(Project project){
		//	Combo box stays the same until chooses it
	}
	
	public void onProjectClosed(Project project){
		// Suppresses itemStateChanged while the combo is refilled, since adding and selecting
		// items fires selection events.
		updatingItems = true;
		
		//	Set name to stored value in current project
		String name = this.project.GetName();
		
		projectCombo.removeAllItems();
		// The project list is cleared and read again, so the combo shows the current stored
		// projects.
		this.project.ClearProjectList();
		this.project.ReadProjects();
		ArrayList projects = this.project.GetProjects();
		Iterator iterator = projects.iterator();
		while(iterator.hasNext()){
			String projectName = (String) iterator.next();
			projectCombo.addItem(projectName);
			// The stored project name is reselected when it appears in the list.
			if(name.compareTo(projectName) == 0){
				projectCombo.setSelectedItem(projectName);
			}
		}
		updatingItems = false;
	}
	
	public void onProjectChanged(Project project){}
	public void onProjectPathChanged(Project project, String newName){}
	public void onQueryChanged(Project project, Query query){}
	public void onListChanged(Project project, ArrayList queries){}
	
	/**
	 * Rename the current project
	 *
	 * Tries to be sensible about trapping invalid names. Valid names
	 * are non blank, 64 character or less identifiers
	 */
	
	private void confirmRename(String before, String after){
	
		// Names that are empty or longer than 64 characters are refused without a message, and the
		// old name is put back.
		if(after.compareTo("") == 0 || after.length() > 64){
			//	Unspoken failure silently returns
			projectCombo.setSelectedItem(before);
			return;
		}
		
		boolean fail = false;
		int x = 0;
		while(x < after.length()){
			// Every character must be a Java identifier part, so spaces and punctuation are
			// refused.
			if(!Character.isJavaIdentifierPart(after.charAt(x))){
				fail = true;
			}
			x++;
		}
		
		if(fail){
			projectCombo.setSelectedItem(before);
			return;
		}
		
		int n = JOptionPane.showConfirmDialog
			(null, 
			 "Are you sure you want to change the project name from " 
			 + before + " to " + after + "?" ,
		 "Warning", 
			JOptionPane.YES_NO_OPTION);
		if(n == JOptionPane.YES_OPTION){
			userInterface.SaveProjectPrefs();
			project.RenameProject(after);
			// The old name is removed from the combo once the project is renamed.
			projectCombo.removeItem(before);
		}else{
			// Putting the old name back fires another selection event, and that event then matches
			// the current name and returns.
			renameRejected = true;
			projectCombo.setSelectedItem(before);
		}
	}
	
	
	/*
		Selects the entry matching the given name, ignoring case
	*/
	
	private void selectMatchingProject(String after){
		int i = 0;
		int n = projectCombo.getItemCount();
		while(i < n){
			String item = (String)
				projectCombo.getItemAt(i);
			if(item.compareToIgnoreCase(after) == 0){
				projectCombo.setSelectedIndex(i);
				return;
			}
			i++;
		}
	}
	
	/*
	 *	Switches to, or renames to, the project chosen in the combo box
	 */
	public void itemStateChanged(ItemEvent item){
		
		// Events fired while onProjectClosed refills the list are ignored.
		if(updatingItems) return;
		
		//	Ignore a previous chosen entry getting unchosen
		if(item.getStateChange() == ItemEvent.DESELECTED) 
			return;
		
		JComboBox CB = (JComboBox)item.getSource();
		String curSelection = (String)CB.getSelectedItem();

		// Selecting the project that is already open does nothing.
		if(project.GetName().compareTo(curSelection) == 0){
			return;
		}
		
		//	Project not found on list
		//	Offer to rename the current project
		
		if(!project.ProjectFound(curSelection)){
			confirmRename(project.GetName(), curSelection);
			return;
		}
		
		//	Project exists but with different case
		//	Select matching project
		
		if(!project.ProjectFoundCaseSensitive(curSelection)){
			selectMatchingProject(curSelection);
			return;
		}
		
		// Prefs are saved and the current project is closed before the name changes, so they
		// belong to the project being left.
		userInterface.SaveProjectPrefs();
		userInterface.HideErrorTab();
		project.CloseProject();
		
		try{
			
			project.SetName(curSelection);
			// The selected URLs are cleared so none carry over from the previous project.
			project.SetSelectedURLs(null);
			project.LoadProject();
			userInterface.LoadSelectedReport();
		}catch(FileNotFoundException e){
			logger.log
				(Level.SEVERE, 
				 "Project could not be loaded: "
				 +project.GetName(), 
				 e);
		}
	}
}
