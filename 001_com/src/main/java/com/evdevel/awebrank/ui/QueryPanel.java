/*
 * Edits a project's keyword queries: add, modify, remove, import, export and an active/inactive
 * switch. The constructor loads the project's query names into queryStatus, a map from name to
 * Boolean that every action edits and that the list, the renderer and export read. The list model
 * shows the same names. Nothing reaches the project until refreshQueries writes the map back.
 * createPanel must run before any listener fires, because the listeners use the widgets it
 * creates.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Md5Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jfree.ui.ExtensionFileFilter;

public class QueryPanel
{
  private final Project project;
  private final ResourceBundle bundle;
  private final Logger logger;
  /**
   * When false, removal asks for confirmation and selecting one item shows the active/inactive
   * panel. When true, neither happens.
   */
  private final boolean editable;

  private JTextField queryField;
  private JList queryList;
  private DefaultListModel listModel;
  /**
   * These hold the lists returned by the project's GetQueries and GetInactiveQueries, which
   * refreshQueries clears and refills in place.
   */
  private ArrayList activeQueries;
  private ArrayList inactiveQueries;
  /**
   * Maps each query name to its active flag and holds all pending edits. It is a HashMap, so the
   * list and the exported file follow hash order, not the order of entry.
   */
  private HashMap queryStatus;
  private JButton removeButton;
  private JButton modifyButton;
  private JButton importButton;
  private JButton exportButton;
  private JRadioButton activeRadio;
  private JRadioButton inactiveRadio;
  private JPanel statusPanel;

  public QueryPanel(Project project, ResourceBundle bundle,Logger logger, boolean editable)
  {
    this.project = project;
    this.bundle = bundle;
    this.logger = logger;
    this.editable = editable;
    queryStatus = new HashMap();
    activeQueries = this.project.GetQueries();
    inactiveQueries = this.project.GetInactiveQueries();
    
    // Inactive entries are put after active ones, so a name that appears in both lists ends up
    // marked inactive.
    for(Iterator i = activeQueries.iterator();i.hasNext();)
    {
      Query q = (Query)i.next();
      queryStatus.put(q.GetName(),new Boolean(true));
    }
    for(Iterator i = inactiveQueries.iterator();i.hasNext();)
    {
      Query q = (Query)i.next();
      queryStatus.put(q.GetName(),new Boolean(false));
    }
  }

	/**
	 * Returns true when any value in the map is true. For example, {a=false, b=true} gives true,
	 * and an empty map gives false.
	 */
	private boolean hasActiveQuery()
	{
		for(Iterator i = queryStatus.keySet().iterator();i.hasNext();)
		{
			String keyword = (String)i.next();
			if(((Boolean)queryStatus.get(keyword)).booleanValue())
				return true;
		}
		
		return false;
	}
	
  /**
   * Writes the panel's edits back to the project and deletes stored results for queries that were
   * removed.
   */
  public void refreshQueries()
  {
  	ArrayList arr = new ArrayList();
  	arr.addAll(activeQueries);
  	arr.addAll(inactiveQueries);
  	
  	// Checks each name from the old project lists: a name missing from the map was removed in the
  	// panel, so folders named by Md5Util.hash of that name are deleted.
  	for(Iterator i = arr.iterator();i.hasNext();)
  	{
  		String val = ((Query)i.next()).GetName();
  		
  		if(!queryStatus.containsKey(val))
  		{
  			//Delete the folder which contains the results
		      StringBuffer folderPath = new StringBuffer();
		      // The search root is the application folder, then data, then the project name.
		      folderPath.append(Application.GetApplicationFolder()).append("/data/").append(this.project.GetName());

		      File directory = new File(folderPath.toString());		      
		      FileUtils.deleteDirectoriesNamed(directory,Md5Util.hash(val));
  		}
  	}
  	
  	// The lists are cleared only after the loop above, which reads the old names through arr. They
  	// are then refilled with new Query objects built from the map keys alone.
  	activeQueries.clear();
  	inactiveQueries.clear();
  	  	
  	for(Iterator i = queryStatus.keySet().iterator();i.hasNext();)
		{
			String val = (String)i.next();
			if(((Boolean)queryStatus.get(val)).booleanValue())
				activeQueries.add(new Query(val));
			else
				inactiveQueries.add(new Query(val));
		}
		
		// With no active query left, the project's selected query is cleared.
		if(!hasActiveQuery())
			this.project.SetSelectedQuery(null);
  }

  public JPanel createPanel()
  {
    JPanel resultPanel = new JPanel(new GridBagLayout());
    resultPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

    GridBagConstraints c = new GridBagConstraints();

    JLabel queryLabel = new JLabel(LocalizedStrings.format(this.bundle, "keywords.text"));
    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(1, 4, 1, 4);
    resultPanel.add(queryLabel,c);

    this.queryField = new JTextField(20);
    // Enter in the field and the Add button share one AddAction.
    ActionListener addListener = new AddAction(this);
    this.queryField.addActionListener(addListener);
    c.gridx = 1;
    c.gridy = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    resultPanel.add(this.queryField,c);
    queryField.addKeyListener(new KeyListener()
{
 
  public void keyTyped(KeyEvent e)
	{	
	}
	
	public void keyPressed(KeyEvent e)
	{		
	}
	// After each key, works out whether Modify is enabled. It is disabled when nothing is
	// selected, the field is empty, the text equals the selected name, or several items are
	// selected. For example, with "shoes" selected, typing "shoes red" enables it.
	public void keyReleased(KeyEvent e)
	{
    String str_sel = (String)queryList.getSelectedValue();
    
    if(str_sel == null){
      modifyButton.setEnabled(false);
      
      return;
    }
 
    if(str_sel==null)return;
	
		String field = queryField.getText();
    //Disable modify button if:
    //No element in list is selected
    //When the field is empty, so new modification to space
    //Field text is the same as selected value
    //When more than one element is selected
		if(str_sel.compareTo(field) == 0 
		  || field.length()<=0 
		  || queryList.getSelectedIndices().length>1)
    {
		  modifyButton.setEnabled(false);
    }
    else
    {
       modifyButton.setEnabled(
          queryList.getSelectedIndex() == -1 ? false : true);
    }
		
	}
});

    JButton addButton = new JButton(LocalizedStrings.format(this.bundle, "button.add"));
    addButton.addActionListener(addListener);
    c.insets = new Insets(4, 4, 4, 4);
    c.gridx = 2;
    c.gridy = 0;
    resultPanel.add(addButton,c);

    this.listModel = new DefaultListModel();

    // Fills the model from the map before the JList is built, so the initial order is the map's
    // order.
    populateList();

    this.queryList = new JList(this.listModel);
    this.queryList.addListSelectionListener(new SelectionListener());

    // The renderer colours items from queryStatus, so a status change shows once the list
    // repaints.
    QueryCellRenderer renderer = new QueryCellRenderer(this);
    this.queryList.setCellRenderer(renderer);

    JScrollPane listPane = new JScrollPane(this.queryList);
    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 2;
    c.gridheight = 6;
    c.weightx = 1.0D;
    c.weighty = 1.0D;
    c.fill = GridBagConstraints.BOTH;
    resultPanel.add(listPane,c);

    this.removeButton = new JButton(LocalizedStrings.format(this.bundle, "button.remove"));
    // Remove starts disabled, and SelectionListener enables it once an item is selected.
    this.removeButton.setEnabled(false);
    ActionListener removeListener = new RemoveAction(this);
    this.removeButton.addActionListener(removeListener);
    c.gridx = 2;
    c.gridy = 1;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.weightx = 0.0D;
    c.weighty = 0.0D;
    c.fill = GridBagConstraints.HORIZONTAL;
    resultPanel.add(this.removeButton,c);

    this.modifyButton = new JButton(LocalizedStrings.format(this.bundle, "button.modify"));
    // Modify starts disabled, and the field's key listener enables it when the edited text differs
    // from the selection.
    this.modifyButton.setEnabled(false);
    ActionListener modifyListener = new ModifyAction(this);
    this.modifyButton.addActionListener(modifyListener);
    c.gridx = 2;
    c.gridy = 3;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.weightx = 0.0D;
    c.weighty = 0.0D;
    c.fill = GridBagConstraints.HORIZONTAL;
    resultPanel.add(this.modifyButton,c);
    
    //create export button
    this.exportButton = new JButton(LocalizedStrings.format(this.bundle,"button.export"));
    ActionListener exportListener = new ExportAction(this);
    this.exportButton.addActionListener(exportListener);
    c.gridx = 2;
    c.gridy = 4;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.weightx = 0.0D;
    c.weighty = 0.0D;
    c.fill = GridBagConstraints.HORIZONTAL;
    resultPanel.add(exportButton,c);
    
    //create import button
    this.importButton = new JButton(LocalizedStrings.format(this.bundle,"button.import"));
    ActionListener importListener = new ImportAction(this);
    this.importButton.addActionListener(importListener);
    c.gridx = 2;
    c.gridy = 5;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.weightx = 0.0D;
    c.weighty = 0.0D;
    c.fill = GridBagConstraints.HORIZONTAL;    
    resultPanel.add(importButton,c);

    c.gridx = 2;
    c.gridy = 6;
    // The status panel sits below the buttons, hidden until SelectionListener shows it for a
    // single selection in non-editable mode.
    statusPanel = createStatusPanel();
    c.insets = new Insets(4, 2, 0, 2);
    resultPanel.add(this.statusPanel,c);
    this.statusPanel.setVisible(false);

    return resultPanel;
  }

  private JPanel createStatusPanel()
  {
    JPanel statusPanel = new JPanel(new GridBagLayout());
    statusPanel.setBorder(new TitledBorder(LocalizedStrings.format(this.bundle, "option.sestatus")));

    GridBagConstraints c = new GridBagConstraints();

    this.activeRadio = new JRadioButton(LocalizedStrings.format(this.bundle, "option.active"));
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0D;
    c.weighty = 0.0D;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.NONE;
    statusPanel.add(this.activeRadio,c);
    this.activeRadio.addActionListener(new ActionListener()
    {
      // Marks the selected name active in the map only; the project lists change later in
      // refreshQueries. The repaint redraws the item in its new colour.
      public void actionPerformed(ActionEvent e)
      {
        String item = (String)QueryPanel.this.queryList.getSelectedValue();
        QueryPanel.this.queryStatus.put(item, new Boolean(true));
        QueryPanel.this.queryList.repaint();
      }
    });
    this.inactiveRadio = new JRadioButton(LocalizedStrings.format(this.bundle, "option.inactive"));
    c.gridx = 0;
    c.gridy = 1;
    statusPanel.add(this.inactiveRadio,c);
    this.inactiveRadio.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Like the active radio, this marks the selected name inactive in the map and repaints it
        // in gray.
        String item = (String)QueryPanel.this.queryList.getSelectedValue();
        QueryPanel.this.queryStatus.put(item, new Boolean(false));
        QueryPanel.this.queryList.repaint();
      }
    });
    // Grouping makes the two radio buttons mutually exclusive.
    ButtonGroup group = new ButtonGroup();
    group.add(this.activeRadio);
    group.add(this.inactiveRadio);

    return statusPanel;
  }

  private void populateList()
  {
    for (Iterator i = this.queryStatus.keySet().iterator(); i.hasNext(); )
    {
      String keyword = (String)i.next();
      boolean active = ((Boolean)this.queryStatus.get(keyword)).booleanValue();
      this.listModel.addElement(keyword);
    }
  }

  /**
   * Adds the field text as a new active query and reports whether it did. Empty text returns false
   * silently. A name already in the map shows an error dialog and returns false. Names are
   * compared exactly, so "Shoes" and "shoes" count as two queries. On success, the field is
   * cleared and Modify is disabled.
   */
  private boolean addQuery()
  {
    String query = this.queryField.getText();
    if (query.length() <= 0)return false;

    if (this.queryStatus.containsKey(query))
    {
      JOptionPane.showMessageDialog(null, this.bundle.getString("addquery.exists"), this.bundle.getString("addurl.err"), JOptionPane.ERROR_MESSAGE);

      return false;
    }

    this.listModel.addElement(query);
    this.queryField.setText(null);
    this.modifyButton.setEnabled(false);
    this.queryStatus.put(query, new Boolean(true));
    
    return true;
  }

  private void removeSelectedQueries()
  {
    // Removes from the highest index down so that earlier removals do not shift indices still to
    // be processed. For example, a selection of [1, 3] removes 3 first, then 1.
    int[] selected = this.queryList.getSelectedIndices();
    for (int i = selected.length - 1; i >= 0; i--)
    {
      String q = (String)this.listModel.getElementAt(selected[i]);
      // The name leaves the map here, and refreshQueries later deletes its stored result folders.
      this.queryStatus.remove(q.toString());
      this.listModel.remove(selected[i]);
    }
    this.statusPanel.setVisible(false);
  }
  
  static class RemoveAction extends AbstractAction
  {

    private final QueryPanel queryPanel;


    RemoveAction(QueryPanel queryPanel)
    {
      this.queryPanel = queryPanel;
    }

    public void actionPerformed(ActionEvent e)
    {
      Preferences.userNodeForPackage(UserInterface.class);
      // Only non-editable mode asks first. Any answer other than YES (0) cancels the removal.
      if((!queryPanel.editable))
      {
        if (JOptionPane.showConfirmDialog(null, LocalizedStrings.format(queryPanel.bundle, "remquery.warning"), LocalizedStrings.format(
          queryPanel.bundle, "remquery.title"), JOptionPane.YES_NO_OPTION) != 0)return;

      }
      this.queryPanel.removeSelectedQueries();
    }
  }

  static class AddAction extends AbstractAction
  {
    private final QueryPanel queryPanel;

    AddAction(QueryPanel queryPanel)
    {
      this.queryPanel = queryPanel;
    }

    public void actionPerformed(ActionEvent e)
    {
      this.queryPanel.addQuery();
    }
  }

  /**
   * Keeps the text field, buttons, radios and status panel in step with the list selection.
   */
  class SelectionListener
    implements ListSelectionListener
  {
    SelectionListener()
    {
    }

    public void valueChanged(ListSelectionEvent e)
    {
      if (QueryPanel.this.queryList.isSelectionEmpty())
      {
        QueryPanel.this.statusPanel.setVisible(false);
        if(QueryPanel.this.queryField!=null)QueryPanel.this.queryField.setText(null);
        QueryPanel.this.removeButton.setEnabled(false);
      }
      else
      {
        // The status panel appears only when exactly one item is selected and the panel is not
        // editable.
        if(!QueryPanel.this.editable)QueryPanel.this.statusPanel.setVisible(QueryPanel.this.queryList.getSelectedIndices().length > 1 ? false : true);
        String item = (String)QueryPanel.this.queryList.getSelectedValue();
        // With several items selected, getSelectedValue gives the first one, and that name is
        // copied into the field.
        if(QueryPanel.this.queryField!=null)QueryPanel.this.queryField.setText(item.toString());

        QueryPanel.this.removeButton.setEnabled(true);
        // The field now equals the selection, so Modify stays disabled until the key listener sees
        // different text.
        QueryPanel.this.modifyButton.setEnabled(false);
        // Sets the radio that matches the stored flag. setSelected fires no ActionEvent, so the
        // radio listeners do not rewrite the map here.
        boolean active = ((Boolean)QueryPanel.this.queryStatus.get(item)).booleanValue();
        if (active)QueryPanel.this.activeRadio.setSelected(true); else
          QueryPanel.this.inactiveRadio.setSelected(true);
      }
    }
  }

  public static class QueryCellRenderer extends DefaultListCellRenderer
  {
    private final QueryPanel queryPanel;

    public QueryCellRenderer(QueryPanel queryPanel)
    {
      this.queryPanel = queryPanel;
    }

    /**
     * Each list value needs an entry in queryStatus, or unboxing the flag fails. Every action that
     * changes the model changes the map with it.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

      setText(value.toString());
      Boolean active = (Boolean)this.queryPanel.queryStatus.get(value.toString());
      // Unselected items are black when active and gray when inactive. Selected items use the
      // selected-text colour of a new text field.
      if (!isSelected) if (active.booleanValue())setForeground(Color.BLACK); else
          setForeground(Color.GRAY); else
      {
        setForeground(new JTextField().getSelectedTextColor());
      }
      return this;
    }
  }

  static class ModifyAction extends AbstractAction
  {
    private final QueryPanel queryPanel;

    ModifyAction(QueryPanel queryPanel)
    {
      this.queryPanel = queryPanel;
    }

    public void actionPerformed(ActionEvent e)
    {
      // Modify means add, then remove. The edited text is added as a new active query at the end
      // of the list, then the old selected name is removed. The old status is not carried over. If
      // the add fails, nothing is removed.
      if(queryPanel.addQuery()){//add new query to list by the text field
        //remove existing selected query
        queryPanel.removeSelectedQueries();

        //avoid return back disabled status
        queryPanel.modifyButton.setEnabled(
            queryPanel.queryList.getSelectedIndex() == -1 ? false : true);
      }
    }
  }
 
  /* TODO: put this class in a separated file? */
  static class ExportAction extends AbstractAction
  {
    private final QueryPanel queryPanel;
    
    ExportAction(QueryPanel queryPanel)
    {
      this.queryPanel = queryPanel;
    }
    
    public void actionPerformed(ActionEvent e)
    {
      JFileChooser chooser = new JFileChooser(System.getProperty("user.home"));
      
      chooser.addChoosableFileFilter(new ExtensionFileFilter("TXT Files",".txt"));
      
      chooser.showSaveDialog(queryPanel.exportButton);
      
      File f = chooser.getSelectedFile();

      try
      {
        // Stops here when no file was chosen.
        if(f==null)return;
        
        if(!f.exists())
        {
          f.createNewFile();
        }
        else
        {
          // An existing file is overwritten only after OK; it is deleted and recreated before
          // anything is written.
          if(JOptionPane.showConfirmDialog(null,
             queryPanel.bundle.getString("prj.targetOverwriteConfirmation"),
             queryPanel.bundle.getString("prj.targetOverwriteTitle"),
             JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
          {
            f.delete();
            f.createNewFile();
          }
          else
          {
            return;
          }
        }
        
        BufferedWriter bw = new BufferedWriter(new FileWriter(f));
        
        // Writes one query name per line in map order, without the status, so an import brings
        // every name back as active.
        for(Iterator i=queryPanel.queryStatus.keySet().iterator();i.hasNext();)
          bw.write(new StringBuffer().append((String)i.next()).append("\n").toString());
        
        bw.close();
      }
      catch (IOException ioe)
      {
        // f is non-null here, because the null case returns before any file operation.
        queryPanel.logger.log(Level.WARNING, new StringBuffer().append("Cannot export to file: ").append(f.getPath()).toString(), ioe);
      }
    }
  }
  
   /* TODO: put this class in a separated file? */
  static class ImportAction extends AbstractAction
  {
    private final QueryPanel queryPanel;
    
    ImportAction(QueryPanel queryPanel)
    {
      this.queryPanel = queryPanel;
    }
    
    public void actionPerformed(ActionEvent e)
    {
      JFileChooser chooser = new JFileChooser(System.getProperty("user.home"));
      
      chooser.addChoosableFileFilter(new ExtensionFileFilter("TXT Files",".txt"));
      
      // Anything other than approval in the file dialog ends the import.
      if(chooser.showOpenDialog(queryPanel.importButton) != JFileChooser.APPROVE_OPTION)
        return;
      
      File f = chooser.getSelectedFile();
      
      try
      {
        if(f==null){
          return;
        }
        
        // A file that is missing or unreadable gets a warning dialog and no changes are made.
        if(!f.exists() || !f.canRead())
        {
          JOptionPane.showMessageDialog(null,
                 queryPanel.bundle.getString("prj.targetErrorText"),
                 queryPanel.bundle.getString("prj.targetErrorTitle"),
                 JOptionPane.WARNING_MESSAGE);
          return;
        }
        
        BufferedReader br = new BufferedReader(new FileReader(f));
        String q;
        
        // Each non-empty line not already in the map becomes an active query. Repeated lines in
        // the file are skipped too, because the map grows as each line is read. Lines are not
        // trimmed, so surrounding spaces become part of the name.
        while((q = br.readLine())!=null)
        {
          if(!queryPanel.queryStatus.containsKey(q) && q.length()>0)
          {
            queryPanel.queryStatus.put(q,new Boolean(true));
            queryPanel.listModel.addElement(q);
          }
        }
        
        br.close();
      }
      catch (IOException ioe)
      {
        queryPanel.logger.log(Level.WARNING, new StringBuffer().append("File cannot be imported: ").append(f.getPath()).toString(), ioe);
      }
    }
  }
}
