/*
 * Builds a Swing panel that lists a project's client URLs, sorted and shown without their protocol
 * prefix, each tinted with its NamedColor, and keeps that list and the project in step. The
 * constructor fills the list through onProjectClosed before registering as a project observer, and
 * later selection changes reach the project through SetSelectedURLs. A right-click popup offers
 * add and remove actions, built once and shared with getAddAction and getRemoveAction; both edit
 * the project and the list model together and then save the project. The cell renderer reads the
 * urls field, so that field is loaded before the list is shown.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.project.NamedColor;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectObserver;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UrlListPanel2 implements ProjectObserver, ListSelectionListener
{	
   private final UserInterface userInterface;
   
	private Project project;
   
   private JFrame frame;
	
	private final Logger logger;

	private final JPanel panel;

   /**
    * NamedColor entries from GetClientURLs, reloaded only in onProjectClosed; the renderer matches
    * displayed names against them to choose each row's color.
    */
   private ArrayList urls;
   
	private final DefaultListModel listModel;
	
	private final JList urlList; 
	
	private JPopupMenu popupMenu = null;
	
   private Action addAction = null;
   
   private Action removeAction = null;
   
   /**
    * True only while PopupListener sets the selection, so a right-click that picks a row does not
    * push that selection to the project in valueChanged.
    */
   private boolean suppressSelection = false;
   
   private final ResourceBundle bundle;
	
	public UrlListPanel2(UserInterface uInterface, Project project, JFrame frame, ResourceBundle bundle) 
	{
      this.userInterface = uInterface;
      this.project = project;
		this.frame = frame;
      this.bundle = bundle;
		
		// The UserInterface class name serves as the logger's resource bundle name.
		logger = Logger.getLogger(getClass().getName(), uInterface.getClass().getName());
		
		listModel = new DefaultListModel();
		urlList = new JList(listModel);
		urlList.setCellRenderer(new UrlCellRenderer(this));
		urlList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JScrollPane scroll = new JScrollPane(urlList);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		
		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new BorderLayout());
		JLabel title = new JLabel(this.bundle.getString("url.title"));
		Border bb = SingleBevelBorder.CreateRaised();
		Border titleBorder = BorderFactory.createCompoundBorder(bb, BorderFactory.createEmptyBorder(3, 5, 3, 3));
		title.setBorder(titleBorder);	
		titlePanel.add(title, BorderLayout.CENTER);
		
		URL iconUrl = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/pick.png");
		ImageIcon icon = new ImageIcon(iconUrl);
		JButton button = new JButton(icon);
		Border bb2 = SingleBevelBorder.CreateRaised();
		button.setBorder(BorderFactory.createCompoundBorder(bb2, BorderFactory.createEmptyBorder(0, 2, 0, 2)));
		button.setFocusable(false);
		button.setToolTipText(this.bundle.getString("prj.editurls"));
		// Opens the ProjectWizard URL page over the UserInterface frame, not over the frame passed
		// to this constructor.
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				ProjectWizard wiz = new ProjectWizard(UrlListPanel2.this.project, UrlListPanel2.this.userInterface, 
						UrlListPanel2.this.bundle, UrlListPanel2.this.logger);
				wiz.showUrls(UrlListPanel2.this.userInterface.getFrame());
			}
		});
		titlePanel.add(button, BorderLayout.EAST);
		
		panel.add(titlePanel, BorderLayout.NORTH);
		panel.add(scroll, BorderLayout.CENTER);
		
      PopupListener popupListener = new PopupListener(this);		
 		urlList.addMouseListener(popupListener);
 		
 		urlList.addListSelectionListener(this);
	
      // Loads the list from the project before this panel is registered, so the first paint
      // already has urls and the remove action starts disabled when there are none.
      this.onProjectClosed(this.project);
      
      project.AddProjectObserver(this);
	}

	public JPanel getPanel() {
		return panel;
	}
	
	public JList getUrlList() {
		return urlList;
	}	

	
	
	/**
	 * Created on first use and then reused, so enabling or disabling it changes the popup item and
	 * every other holder of the action at once.
	 */
	public Action getAddAction()
	{
      if (addAction == null)
      {
         addAction = new AddUrlAction(this);
      }
      
      return addAction;
   }

	public Action getRemoveAction()
	{
      if (removeAction == null)
      {
         removeAction = new RemoveUrlAction(this);
      }

      return removeAction;
	}


	public JPopupMenu getPopupMenu()
	{
      if (popupMenu == null)
      {
         popupMenu = new JPopupMenu();
         
         JMenuItem addItem = new JMenuItem(this.getAddAction());
         popupMenu.add(addItem);

         JMenuItem removeItem = new JMenuItem(this.getRemoveAction());
         popupMenu.add(removeItem);
      }

      return popupMenu;
	}
	
	

	/**
	 * Ignores in-progress drag selections; an empty selection disables remove and clears the
	 * project's selection with null, otherwise the shown names are sent on unless a popup click
	 * caused the change.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		if (e.getValueIsAdjusting())
		{
			// temporary selection
			return;
		}
      		
		JList list = (JList) e.getSource();
		if (list.isSelectionEmpty())
		{
         this.getRemoveAction().setEnabled(false);
         project.SetSelectedURLs(null);
			return;
		}
		Object[] res = list.getSelectedValues();
		ArrayList urls = new ArrayList();
		for (int i = 0; i < res.length; i++) {
			// List values are names already stripped of their protocol prefix, so the project
			// receives the stripped form, not the full URL.
			urls.add(res[i].toString());
		}
      
      if (!suppressSelection)
      {
   		project.SetSelectedURLs(urls);
      }
		
      // Remove is enabled even when suppressSelection kept the selection from the project, so the
      // popup's remove item is usable after a right-click.
      this.getRemoveAction().setEnabled(true);
	}	
	
	public void onProjectCreated(Project project) 
	{		
	}
	
	/**
	 * Reads this.project rather than the parameter, and rebuilds the whole model from scratch.
	 */
	public void onProjectClosed(Project project) 
	{
      urls = this.project.GetClientURLs();
		ArrayList names = new ArrayList(urls.size());
      for (Iterator itt = urls.iterator(); itt.hasNext() ; )
      {
         NamedColor nc = (NamedColor) itt.next();
         names.add(nc.getName());
      }
      
		Collections.sort(names);
		listModel.clear();
		for (Iterator it = names.iterator(); it.hasNext(); ) {
			String n = (String) it.next();
         int prefix = NamedColor.getProtocolPrefix(n).length();
			listModel.addElement(n.substring(prefix, n.length()));
		}
      
      // Only disables here; remove is enabled again only by a non-empty selection in valueChanged.
      if (urls.size() == 0)
      {
         this.getRemoveAction().setEnabled(false);
      }
      
		}
	
	public void onProjectChanged(Project project) 
	{
	}
	
	public void onProjectPathChanged(Project project, String projectPath) 
	{
	}
	
	public void onQueryChanged(Project project, Query newQuery) 
	{
	}
	
	public void onListChanged(Project project, ArrayList urls)
	{
      // A null list means the project dropped its selection; clearing the JList then fires
      // valueChanged with an empty selection, which disables remove.
      if (urls == null)
      {
         urlList.clearSelection();
      }
	}
	
		
	/**
	 * Colors a row with the first NamedColor in urls order whose full name ends with the row's
	 * text; selected rows keep the default selection colors.
	 */
	static class UrlCellRenderer extends DefaultListCellRenderer
	{
		private final UrlListPanel2 outer;

		UrlCellRenderer(UrlListPanel2 outer) {
			this.outer = outer;
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Component item = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			String str = (String) value;
			Iterator it = outer.urls.iterator();
			while (it.hasNext()) {
				NamedColor nc = (NamedColor) it.next();
            // implied protocol
				if (!nc.getName().endsWith(str)) 
               continue;
				if (!isSelected)
               item.setForeground(nc.getColor());
				break;
			}
			
         return item;
		}
	}
   
   private static class PopupListener extends MouseAdapter
   {
      private final UrlListPanel2 outer;
      
      private PopupListener(UrlListPanel2 outer)
      {
         this.outer = outer;
      }
      
      public void mousePressed(MouseEvent e)
      {
         showPopup(e);
      }
      
      public void mouseReleased(MouseEvent e)
      {
         showPopup(e);
      }
      
      /**
       * Called on both press and release because the platform decides which of the two reports
       * isPopupTrigger.
       */
      private void showPopup(MouseEvent e)
      {
         if (e.isPopupTrigger()) 
         {
            // locationToIndex gives the nearest row even when the click is below the last one, and
            // -1 when the list is empty.
            int i = outer.urlList.locationToIndex(e.getPoint());
            
            outer.suppressSelection = true;
            // Replaces any multiple selection with the clicked row alone, so the remove action
            // acts on what the user right-clicked.
            outer.urlList.setSelectedIndex(i);
            outer.suppressSelection = false;
            
            outer.getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
         }
      }
   };
   
   private static class RemoveUrlAction extends AbstractAction
   {
      private final UrlListPanel2 outer;
      
      public RemoveUrlAction(UrlListPanel2 outer)
      {
         this.outer = outer;
         
         this.putValue(AbstractAction.NAME, LocalizedStrings
            .format(outer.bundle, "remurl.menu"));
      }
      
      public void actionPerformed(ActionEvent e)
      {
         int choice = JOptionPane.showConfirmDialog(outer.frame, LocalizedStrings
            .format(outer.bundle, "remurl.warning"), LocalizedStrings
            .format(outer.bundle, "remurl.title"), JOptionPane.YES_NO_OPTION);

         // Declining or closing the dialog drops the selection, which through valueChanged also
         // clears the project's selection.
         if (choice != JOptionPane.YES_OPTION)
         {
            // keep project url list unchanged
            outer.urlList.clearSelection();
            return;
         }
         
         // Only the lowest selected row is removed, even when several rows are selected.
         int index = outer.urlList.getSelectedIndex();
         String url = (String)outer.listModel.get(index);
         
         // Rebuilds the full URL the project stores by putting the protocol the project reports
         // back in front of the shown name.
         url = outer.project.GetURLProtocol(url) + url;
         
         outer.project.RemoveURL(url);
         outer.listModel.remove(index);
         // The removed row's selection is cleared from the project explicitly, then the change is
         // saved.
         outer.project.SetSelectedURLs(null);
         outer.project.SaveProject();
      }
   };

   private static class AddUrlAction extends AbstractAction
   {
      private final UrlListPanel2 outer;
      
      public AddUrlAction(UrlListPanel2 outer)
      {
         this.outer = outer;
         
         this.putValue(AbstractAction.NAME, LocalizedStrings
            .format(outer.bundle, "addurl.menu"));
      }
      
      public void actionPerformed(ActionEvent e)
      {
   		String res = JOptionPane.showInputDialog(null, 
   				LocalizedStrings.format(outer.bundle, "addurl.text"), 
   				LocalizedStrings.format(outer.bundle, "addurl.title"),
   				JOptionPane.PLAIN_MESSAGE);					
   		
   		// Cancel returns null and an empty entry is ignored; both leave the project untouched.
   		if (res == null || res.length() == 0) return;
   		if (res.indexOf("://") < 0) res = "http://" + res;
   		String name = res.substring(NamedColor.getProtocolPrefix(res).length());
   		
   		// Duplicates are detected against the shown names, so the same host under another protocol
   		// counts as already present.
   		if (outer.listModel.contains(name))
   		{
   			JOptionPane.showMessageDialog(null, outer.bundle.getString("addurl.exists"), 
   				outer.bundle.getString("addurl.err"), JOptionPane.ERROR_MESSAGE);
   			return;
   		}
   		
   		// Read before the model changes: idx is where the new row goes after, size is the append
   		// position.
   		int idx = outer.urlList.getSelectedIndex();
   		int size = outer.listModel.getSize();
   		
   		outer.project.AddURL(new NamedColor(res));     
   		
   		// Appends when nothing is selected or the last row is; e.g. size 3 and idx 2 add at 3 and
   		// select 3, while idx 0 inserts and selects at 1.
   		if (idx == -1 || idx + 1 == size)
   		{
   			outer.listModel.addElement(name);
   			outer.urlList.setSelectedIndex(size);
   		}
   		else
   		{
   			outer.listModel.insertElementAt(name, idx+1);
   			outer.urlList.setSelectedIndex(idx + 1);
   		}
   		
   		outer.project.SaveProject();
      }
   };

}
