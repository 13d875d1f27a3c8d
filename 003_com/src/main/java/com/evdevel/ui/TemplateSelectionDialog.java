/*
 * Shows a dialog in which the user checks which of a project's templates to use. The constructor
 * does all the work: initUI creates the buttons and a list of TemplateItem entries loaded from
 * application storage, sorted by name and pre-checked from project storage, and layoutDialog then
 * arranges and shows the dialog. A click on a row toggles that item's own flag, and the shared
 * renderer draws the checkbox from that flag. OK gathers every item and writes each flag back
 * through ProjectBase.setStorageFlag. Cancel only disposes the dialog, so toggled flags never
 * reach storage.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectBase;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * Class that shows a dialog with all available templates for a given project.
 * The user can configure which templates will be described in the report.
 */
public class TemplateSelectionDialog  
{
    /**
     * The project's ID keys both the template list that is loaded and the storage flags that are
     * written.
     */
    protected AbstractProject project;
    private JFrame frame;
    private EscapeDialog dialog;
    protected JButton okButton;
    private JButton cancelButton;
    protected JList templateList;
    protected DefaultListModel listModel;
    private boolean confirmed;
    /**
     * Stays null until OK is pressed; after that it holds every list item, checked or not, for
     * saveSelectedTemplates to write.
     */
    private ArrayList selectedItems;

    /**
     * Represents an element displayed in the list of templates. 
     */
    public static class TemplateItem
    {
    	private ReportUITemplate template;
    	/**
    	 * The checkbox state, which is separate from the JList's own row selection; it is written
    	 * to storage on OK.
    	 */
    	private boolean selected;
    	/**
    	 * Only enabled items toggle on click, and enabled items draw an active checkbox;
    	 * loadTemplates creates every item enabled.
    	 */
    	private boolean enabled;
    	
    	public TemplateItem(ReportUITemplate template, boolean selected, boolean enabled)
    	{
    		this.template = template;
    		this.selected = selected;
    		this.enabled = enabled;
    	}
    	public ReportUITemplate getTemplate()
    	{
    		return template;
    	}
    	public boolean isSelected()
    	{
    		return selected;
    	}
    	public void setSelected8(boolean b)
    	{
    		selected = b;
    	}
    	public boolean isEnabled()
    	{
    		return enabled;
    	}
    	/**
    	 * The template name, which is the text getItemText shows by default.
    	 */
    	public String toString()
    	{
            return template.GetName();
    	}
    }   
    
    /**
     * The comparison ignores case, so "alpha" sorts before "Beta"; the casts mean it only works on
     * lists of ReportUITemplate.
     */
    public static class TemplateNameComparator implements Comparator {
    	public int compare(Object o1, Object o2) {
    		ReportUITemplate t1 = (ReportUITemplate)o1;
    		ReportUITemplate t2 = (ReportUITemplate)o2;
    		return t1.GetName().compareToIgnoreCase(t2.GetName());
    	}
    }

    
    /**
     * Lower bound on the width after packing; the height is always DIALOG_HEIGHT.
     */
    public static final int DIALOG_WIDTH = 300;
    public static final int DIALOG_HEIGHT = 200;
    
    private ResourceBundle bundle = AbstractApplication.getResourceBundle();
    /**
     * When false, the OK button is created disabled, so the dialog cannot be confirmed from its
     * buttons.
     */
    private boolean okEnabled = true;
    
    public TemplateSelectionDialog(JFrame frame, AbstractProject project) 
    {
        this(frame, project, true);
    }

    /**
     * initUI must run before layoutDialog, because layoutDialog adds the buttons and list that
     * initUI creates.
     */
    public TemplateSelectionDialog(JFrame frame, AbstractProject project, boolean okenabled)
    {
    	this.confirmed = false;
    	this.selectedItems = null;
        this.project = project;
        this.frame = frame;
        this.okEnabled = okenabled;
        
        initUI();
        layoutDialog();
    }
    /**
     * Creates the ok/apply button.
     */
    protected void createOkButton()
    {
        okButton = new JButton(AbstractUserInterface.okLabel);
        okButton.setEnabled(okEnabled);
        okButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });
 
    }

    /**
     * Called when the Ok button is pressed.
     */
    protected void onOk()
    {
        // Every item is collected, checked or not, so unchecked templates also get their flag
        // written as false.
        confirmed = true;
        
        if(selectedItems == null)
        {
            selectedItems = new ArrayList();
        }
        
        int count = listModel.size();
        for (int i = 0; i < count; i++) {
            TemplateItem item = (TemplateItem)listModel.elementAt(i);
            selectedItems.add(item);
        }

        saveSelectedTemplates();
        dialog.dispose();
    }
    
    private void layoutDialog()
    {
        JPanel contentPane = (JPanel)dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));

        contentPane.add(new JScrollPane(templateList), BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4,0,0,0));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        JLabel text = new JLabel(LocalizedStrings.getString(bundle, "afterupdate.text"));
        text.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        
        contentPane.add(text, BorderLayout.NORTH);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        dialog.pack();
        
        int w = dialog.getWidth();
        
        // The packed width is kept if it is larger; for example, 250 becomes 300 while 420 stays
        // 420, and the height is set to 200 either way.
        if(w < DIALOG_WIDTH)
            w = DIALOG_WIDTH;
        
        dialog.setSize(w, DIALOG_HEIGHT);
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }
    
    private void initUI()
    {
        String title = LocalizedStrings.getString(bundle, "choosetemplates.title");
        
        // The dialog is created with its modal flag set to true.
        dialog = new EscapeDialog(frame, title, true);
        
        createOkButton();

        cancelButton = new JButton(AbstractUserInterface.cancelLabel);
        cancelButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

        listModel = new DefaultListModel();
        templateList = new JList(listModel);
        templateList.setCellRenderer(new MyListCellRenderer());
        // The handler is given the list so it can read the row that was clicked and repaint after
        // a toggle.
        templateList.addMouseListener(new TemplateClickHandler(templateList));
        
        loadTemplates();
    }
    
    /**
     * Load the list of available templates and sort them by their name
     * ascending.
     */
    protected void loadTemplates()
    {
    	ArrayList templates;
    	
        ArrayList items = new ArrayList();
        templates = AbstractApplication.GetApplicationStorage().getProjectTemplateList(project.GetID());
        // Sorts in place the list returned by storage, before the items are built from it.
        Collections.sort(templates, new TemplateNameComparator());
        
        for (int i = 0; i < templates.size(); i++){
			ReportUITemplate templ = (ReportUITemplate)templates.get(i);
			// An item starts checked when project storage already contains that template's ID for
			// this project.
			TemplateItem item = new TemplateItem(templ, ProjectBase.storageContains(project.GetID(),templ.GetId()), true);
			items.add(item);
        }

        for (Iterator it = items.iterator(); it.hasNext(); ) 
        {
        	TemplateItem item = (TemplateItem)it.next();
        	item.setSelected8(item.isSelected());
        	listModel.addElement(item);    
        }	
    }

    /**
     * Stores the selection state of each listed template for the project.
     */
    public void saveSelectedTemplates()
    {
        // Nothing is written unless OK has filled selectedItems.
        if(selectedItems == null)
            return;
        
        for (int i = 0; i < selectedItems.size(); i++) {
            TemplateItem item = (TemplateItem)selectedItems.get(i);
            
            int projectId = project.GetID();
            int templId = item.getTemplate().GetId();
            
            // Writes one flag per item, true for checked and false for unchecked.
            ProjectBase.setStorageFlag(projectId, templId, item.isSelected());
        }
    }

    /**
     * Discards the dialog without writing anything, so flags toggled in the list are lost.
     */
    private void onCancel()
    {
        dialog.dispose();
    }

    /**
     * True only after OK has been pressed.
     */
    public boolean isConfirmed()
    {
        return confirmed;
    }

    public class ListItemPanel extends JPanel {

        /**
         * The single checkbox fills the panel through BorderLayout.CENTER and carries both the
         * text and the check state.
         */
        private final JCheckBox mCheckBox = new JCheckBox ();
				
        public ListItemPanel () {
					
            setLayout ( new BorderLayout () );
												
            add ( BorderLayout.CENTER, mCheckBox );

            mCheckBox.setBackground ( Color.WHITE );
        }
        
        public void setText ( String s ) {
            mCheckBox.setText ( s );
        }

        public JCheckBox getCheckBox ()
        {
            return mCheckBox;
        }

		public void setSelected ( boolean b )
		{
			mCheckBox.setSelected ( b );
		}
		/**
		 * Passes the enabled state to the checkbox so that it is the part drawn greyed out.
		 */
		@Override
		public void setEnabled ( boolean b )
		{
			mCheckBox.setEnabled ( b );
		}
    }

    /**
     * The custom cell renderer for entries in the list.
     */
    class MyListCellRenderer extends ListItemPanel implements ListCellRenderer
    {
        MyListCellRenderer()
        {
            super();
        }
        /**
         * One panel is reused for every cell and reset from the item on each call; it is drawn
         * disabled when either the list or the item is disabled.
         */
        public Component getListCellRendererComponent(
                JList list,
                Object value,            // value to display
                int index,               // cell index
                boolean isSelected,      // is the cell selected
                boolean cellHasFocus)    // does the cell have focus
        {
            TemplateItem item = (TemplateItem)value;

            String s = getItemText(item);
            setText(s);
            
            setSelected(item.isSelected());
            setEnabled(list.isEnabled() && item.isEnabled());
            
            return this;
        }
    }
    
    /**
     * A hook that lets subclasses change a row's label; by default it is the template name.
     */
    protected String getItemText(TemplateItem item)
    {
        return item.toString();
    }
    
    /**
     * Handles clicks on list items;
     * toggles the selection of the clicked template. 
     */
    private static class TemplateClickHandler extends MouseAdapter
    {
        private JList list;

        TemplateClickHandler(JList list){
            this.list = list;
        }

        public void mouseClicked(MouseEvent e)
        {
        	// A disabled list ignores clicks entirely.
        	if(!list.isEnabled())
        		return;
        	
            if (e.getSource() == list){

                // Relies on the list's own mouse handling having already selected the clicked row;
                // null means no row is selected.
                Object o = list.getSelectedValue();
                if(o == null)
                    return;
                
                TemplateItem item = (TemplateItem)o;

                // toggle the item if the click falls within the checkbox and the item is enabled
                MyListCellRenderer center = (MyListCellRenderer)list.getCellRenderer();
                // Only the x position is tested, with y fixed at 0, against the checkbox's bounds
                // as last laid out for painting; since the checkbox fills the panel, most clicks
                // across the row count.
                if(center.getCheckBox().contains(e.getX(),0) && item.isEnabled()){
                    item.setSelected8(!item.isSelected());
                }
                // Changing the item's flag does not notify the list model, so a repaint is needed
                // to redraw the checkbox.
                list.repaint();
            }
        }
    }
}
