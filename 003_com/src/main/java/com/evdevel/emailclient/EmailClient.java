/*
 * Implements the mail client view: a folder tree beside a toolbar, a text filter and a split pane
 * holding the message table above a preview. Reloads are requested by handing FolderPanel or
 * MessagePanel to addActions; their showResults methods load folders or messages, then update
 * Swing components through invokeLater. PollThread and the retrieve button both call
 * retrieveEmails, which fetches each configured account over POP3 or IMAP into EmailStore, skips
 * ids already in knownMessageKeys and reloads the list when something is new. Per-folder unread
 * counts in retrievedCounts feed the tree renderer, and static helpers turn raw MIME bodies into
 * plain text.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.Refreshable;
import com.evdevel.Resettable;
import com.evdevel.data.InputValues;
import com.evdevel.db.SqlQueries;
import com.evdevel.event.ChangeFlags;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.event.InputChangedListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.InputTreeNode;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.HelpEntry;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.EmailPrinter;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.TextEscaper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A settings panel that acts as the client's view. initialize restores sort order, splitter
 * position, column widths and the last folder from project storage, and onDeactivate writes the
 * same keys back. Load events that arrive while the panel is inactive are parked in pendingEvent
 * until onActivate.
 */
public final class EmailClient extends AbstractSettingsPanel implements Resettable,
        Refreshable
{
	/**
	 * Left-hand folder tree; its selection decides which folder the message list, the buttons and
	 * the history query follow.
	 */
	private FolderPanel folderPanel;
    /**
     * Right-hand message table, preview and toolbar; registered as an input listener of
     * folderPanel in the constructor.
     */
    private MessagePanel messagePanel;
    /**
     * Last change flags carrying FLAG_1 that were received while inactive; onActivate consumes and
     * clears it.
     */
    private ChangeFlags pendingEvent;
    /**
     * Filter box whose text matchesFilter reads; editing it reloads the whole message list.
     */
    private SimpleFilterPane filterPane;
    /**
     * Folder name restored in initialize; FolderPanel.showResults uses it once to choose the
     * selection and then sets it to null.
     */
    private String lastSelectedFolder;
    /**
     * Help entries created in getContextHelp and later attached to the side panel, toolbar, table
     * and preview, so getContextHelp must run before those components are built.
     */
    private HelpEntry sidePanelHelp;
    private HelpEntry toolbarHelp;
    private HelpEntry messageTableHelp;
    private HelpEntry messagePanelHelp;
    private LinkList contextHelp;
    
    /**
     * Preference keys in project storage; the column width key gets the column index appended, so
     * each column has its own stored width.
     */
    private static final String COLUMN_WIDTH_KEY = "EmailClient.ColumnWidth";
    private static final String SPLITTER_LOCATION_KEY = "EmailClient.SplitterLocation";
    private static final String SORT_CRITERIA_KEY = "EmailClient.SortCriteria";
    private static final String SORT_ORDER_KEY  = "EmailClient.SortOrder";
    private static final String LAST_FOLDER_KEY = "EmailClient.LastSelectedMailFolder";
    /**
     * Shared placeholder shown in the preview when no row is selected.
     */
    private static final EmailMessage EMPTY_MESSAGE = new EmailMessage();
    /**
     * Unread message count per folder type; folders with no unread messages have no entry, which
     * the tree renderer shows as plain text without a count.
     */
    private Hashtable              retrievedCounts = new Hashtable();
    /**
     * Message ids of all stored folders, refilled before each retrieval run and used to skip
     * messages already stored.
     */
    private HashSet                knownMessageKeys = new HashSet();
    /**
     * Static, so only one retrieval run at a time proceeds across all instances of this class.
     */
    private static final Object    retrievalLock = new Object();
    
    /**
     * Prefix of the application storage boolean that records a message as read; the message key or
     * id is appended to it.
     */
    public static final String READ_FLAG_KEY = "Email.Read";
    
    
	
    public EmailClient(AbstractProject parent, int type)
    {
    	super(parent, type);
    	
    	// Builds the help entries first, so createMainPanel and getPanel find them non-null when
    	// they bind components.
    	getContextHelp();
    	getProject().addProjectListener(this);
        AbstractApplication.AddEmailsChangedListener(this);
        
        folderPanel = new FolderPanel(this);
        messagePanel = new MessagePanel(this);
        // Folder selection changes reach messagePanel through this listener, whose inputChanged
        // reloads the message list.
        folderPanel.addInputListener(messagePanel);
        
        filterPane = new SimpleFilterPane(AbstractApplication.getResourceBundle())
        {
        	// Any filter change reloads the message panel rather than filtering the current rows
        	// in place.
        	public void FilterData()
        	{
        		notifyMessageListChanged();
            }
        };
        // The panel also receives send-email requests from the application; after this the poll
        // thread starts, and its run loop never exits on its own.
        AbstractApplication.SetSendEmailListener(this);
        
		// Start polling for messages
		new PollThread().start();
    }

    // these are handled by messagePanel
    protected JPanel createToolPanel() { return new JPanel(); }
    protected JPanel createFooterPanel() { return new JPanel(); }
    
	/**
	 * Builds the side panel: the folder tree from folderPanel, drawn by TreeRenderer so unread
	 * counts appear, under a raised caption label.
	 */
	protected JPanel createMainPanel()
	{
		JPanel jpanel = new JPanel(new BorderLayout());
		
		TreeRenderer treeRenderer = new TreeRenderer();
		
		jpanel.add(folderPanel.getOrCreatePanel(treeRenderer), BorderLayout.CENTER);
		// Folders are a flat list of top-level nodes, so root handles are hidden; refresh sets
		// this again.
		folderPanel.getTree().setShowsRootHandles(false);
		
		JLabel captionLabel = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.folders"));
		captionLabel.setBorder(BorderFactory.createCompoundBorder(
			SingleBevelBorder.CreateRaised(),
			BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		jpanel.add(captionLabel, BorderLayout.NORTH);
		
		// Uses the entry assigned in getContextHelp; it would be null if getContextHelp had not
		// run.
		sidePanelHelp.setComponent(jpanel);
		return jpanel;
	}
    
    
    
	/**
	 * The message panel serves as both the content component and the options panel, and getPanel
	 * returns the same cached panel each time.
	 */
	protected JComponent createContentComponent()
    {
        return messagePanel.getPanel();
    }
	
    protected JPanel createOptionsPanel() { return messagePanel.getPanel(); }
    
    /**
     * Lazily builds the help link list once. The nested getContextHelp calls return the list being
     * filled because the field is set first, and four of the entries are also kept in fields for
     * later binding to components.
     */
    public LinkList getContextHelp()
    {
        if(contextHelp == null)
        {
            contextHelp = new LinkList();
            
            getContextHelp().addLink(ContextHelpCatalog.getContextHelp("emailclient", null));
            getContextHelp().addLink(sidePanelHelp = ContextHelpCatalog.getContextHelp("emailclient-sidepanel", null));
            getContextHelp().addLink(ContextHelpCatalog.getContextHelp("emailclient-sent", null));
            getContextHelp().addLink(toolbarHelp = ContextHelpCatalog.getContextHelp("emailclient-toolbar", null));
            getContextHelp().addLink(messageTableHelp = ContextHelpCatalog.getContextHelp("emailclient-messagetable", null));
            getContextHelp().addLink(messagePanelHelp = ContextHelpCatalog.getContextHelp("emailclient-messagepanel", null));
        }
        return contextHelp;
    }

    /**
     * Reloads the folder tree as if a FLAG_1 load event had arrived; when the panel is inactive
     * this only records a pending event.
     */
    public void refresh()
    {
    	folderPanel.getTree().setShowsRootHandles(false);;
        handleLoadedEvent(new ChangeFlags(ChangeFlags.FLAG_1));
    }
    
    public void setScale(double scale)
    {
        // stub method
    }
    
	public String getTitleKey()
    {
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "addressbook.email");
    }

	/**
	 * Restores saved view state into messagePanel and folderPanel. Sorting defaults to criterion 3
	 * ascending when nothing is stored.
	 */
	public void initialize()
	{
		boolean ascending = getProject().GetProjectStorage().getBooleanPreference(SORT_ORDER_KEY, true);
	    int selectedCriteria = getProject().GetProjectStorage().getIntPreference(SORT_CRITERIA_KEY, 3);
	    messagePanel.messageTable.SetComparatorCriteriaAndOrder(selectedCriteria, ascending);
	    
	    // -1 marks that no splitter position was saved; the divider is then placed at half the
	    // height by proportion.
	    int splitterLocation = getProject().GetProjectStorage().getIntPreference(SPLITTER_LOCATION_KEY,-1);
	    if (splitterLocation != -1)
	    {
	    	messagePanel.splitPane.setDividerLocation(splitterLocation);
	    }
	    else
	    {
	    	messagePanel.splitPane.setDividerLocation(0.5);
	    }
	    // The next folder reload then ignores the current tree selection, and lastSelectedFolder,
	    // read below, decides instead.
	    folderPanel.ignoreSavedSelection();

		messagePanel.onComplete();
		// Clears the filter text so the list starts unfiltered.
		filterPane.SetFilterText("");
		
		// retrieve column width
	    TableColumnModel tcm = messagePanel.messageTable.getColumnModel();
	    // Default widths: column 0 gets 350, column 3 gets 100, column 4 gets 50 and every other
	    // column 200; a stored value overrides the default. Example: column 2 with nothing saved
	    // is set to 200.
	    for (int i = 0; i < tcm.getColumnCount();i++)
	    {
	    	TableColumn column = tcm.getColumn(i);
	    	int defaultWidth = 200;
	    	if (i == 0)
	    	{
	    		defaultWidth = 350;
	    	}
	    	if (i == 3)
	    	{
	    		defaultWidth = 100;
	    	}
	    	if (i == 4)
	    	{
	    		defaultWidth = 50;
	    	}
	    	int width = getProject().GetProjectStorage().getIntPreference(COLUMN_WIDTH_KEY + i, defaultWidth);
	    	// Both preferred and current width are set so the stored width takes effect at once.
	    	column.setPreferredWidth(width);
	    	column.setWidth(width);
	    }
	    
	    // Empty when nothing was saved; consumed once by FolderPanel.showResults.
	    lastSelectedFolder = getProject().GetProjectStorage().getPreference(LAST_FOLDER_KEY,"");
	}

    /**
     * When the panel is active, a FLAG_1 event reloads the folders now; otherwise the event is
     * kept for onActivate. Events without FLAG_1 have no effect in either case.
     */
    public void handleLoadedEvent(ChangeFlags flags)
    {
    	if (isActive())
    	{
	    	if (flags.hasFlags(ChangeFlags.FLAG_1))
	    	{
		        Vector v = new Vector();
		        v.add(folderPanel);
		        addActions(v);
	    	}
    	}
    	else
    	{
    		handleOtherEvent(flags);
    	}
    }
    
    /**
     * Persists the same view state initialize reads: sort criterion and order, divider location,
     * selected folder name and the current width of every column.
     */
    public void onDeactivate()
    {
        getProject().GetProjectStorage().setIntPreference(SORT_CRITERIA_KEY, messagePanel.messageTable.GetSelectedCriteria());
        getProject().GetProjectStorage().setBooleanPreference(SORT_ORDER_KEY, messagePanel.messageTable.GetOrder());
        getProject().GetProjectStorage().setIntPreference(SPLITTER_LOCATION_KEY, messagePanel.splitPane.getDividerLocation());
        
        // save mail folder
        getProject().GetProjectStorage().savePreference(LAST_FOLDER_KEY, folderPanel.getSelectedFolderName());
        
        // save column width
	   
        TableColumnModel tcm = messagePanel.messageTable.getColumnModel();
	    for (int i = 0; i < tcm.getColumnCount();i++)
	    {
	    	TableColumn column = tcm.getColumn(i);
	    	
	    	int width = column.getWidth();
	    	getProject().GetProjectStorage().setIntPreference(COLUMN_WIDTH_KEY + i, width);
	    }
    }
    
	/**
	 * Keeps only FLAG_1 events; a later one replaces an earlier one, since a single reload covers
	 * both.
	 */
	public void handleOtherEvent(ChangeFlags flags)
	{
		if (flags.hasFlags(ChangeFlags.FLAG_1))
		{
			pendingEvent = flags;
		}
	}

    /**
     * With no pending event the folders are loaded only the first time; otherwise a pending FLAG_1
     * event triggers a reload.
     */
    public void onActivate()
    {
        if (pendingEvent == null)
        {
        	Vector v = new Vector();
        	// With no pending event, folders are loaded on activation only if they are not loaded
        	// yet.
        	if (!folderPanel.isLoaded()) v.add(folderPanel);
            if (v.size() > 0) addActions(v);
            return;
        }
        if (pendingEvent.hasFlags(ChangeFlags.FLAG_1))
        {
        	Vector v = new Vector();
	        v.add(folderPanel);
	        addActions(v);  
        }
        // Cleared after handling so a later activation without new events does not reload again.
        pendingEvent = null;
    }
    
	public void reset()
	{
	    refresh();
	}
	
	/**
	 * Requests a reload of the message list by handing messagePanel to addActions; used after
	 * moves, filter edits, emptying the trash and retrievals with new messages.
	 */
	private void notifyMessageListChanged()
	{
	    Vector initialActions = new Vector();
	    initialActions.add(messagePanel);
	    addActions(initialActions);
	}
	
	/**
	 * Public entry to the same message list reload.
	 */
	public void refresh2()
	{
	    notifyMessageListChanged();  
	}
	
	/**
	 * Moves each movable message from fromFolder to toFolder in EmailStore, silently skipping the
	 * others, then reloads the list once at the end. An empty vector still causes a reload.
	 */
	public void moveMessages(Vector selectedMessages, MailFolder fromFolder, MailFolder toFolder)
	{
	    for(int i = 0; i < selectedMessages.size(); i++)
	    {
	        EmailMessage e = (EmailMessage)selectedMessages.get(i);
	        if(!e.isMovable()) continue;
	        EmailStore.moveMessage(fromFolder, toFolder, e);
	    }
	    notifyMessageListChanged();
	}
	
	/**
	 * Recomputes retrievedCounts from storage: for each folder, counts keys whose read flag is not
	 * set. Example: a folder with five stored keys, two of them flagged read, gets an entry of 3;
	 * a folder whose keys are all read gets no entry.
	 */
	public void updateUnreadCounts() throws SQLite.Exception
	{
	    // Cleared first so folders that became fully read lose their entry.
	    retrievedCounts.clear();
	    
	    ArrayList folders = folderPanel.getFolders();
	    for(int i = 0; i < folders.size(); i++)
	    {
	        MailFolder mailFolder = (MailFolder)folders.get(i);
	        // Keys come from storage, so the count covers the whole folder, not only rows that
	        // pass the filter.
	        HashSet messageKeys = EmailStore.loadMessageKeys(mailFolder);
	        Iterator iterator = messageKeys.iterator();
	        int unreadCount = 0;
	        while(iterator.hasNext())
	        {
	            String key = (String)iterator.next();
	            // A missing flag counts as unread, so a freshly stored message is unread until
	            // markAsRead sets the flag.
	            if(!AbstractApplication.GetApplicationStorage().getBoolean(READ_FLAG_KEY + key, false))
	                unreadCount++;
	        }
	        // Keyed by folder type, so two folders of the same type share one entry and the later
	        // one overwrites it.
	        if(unreadCount > 0)
	            retrievedCounts.put(mailFolder.getFolderType(), Integer.valueOf(unreadCount));
	    }
	}

	/**
	 * Tree cell renderer that shows a folder's unread count in bold beside its name and uses a
	 * plain font otherwise.
	 */
	private class TreeRenderer extends DefaultTreeCellRenderer
	{
	    /**
	     * 12-point Dialog fonts created once and reused for every cell.
	     */
	    private Font mPlainFont;
	    private Font mBoldFont;
	    
		public TreeRenderer()
		{
			mPlainFont = new Font("Dialog", Font.PLAIN, 12);
			mBoldFont = new Font("Dialog", Font.BOLD, 12);
			// Leaf nodes get no icon, so the flat folder list shows names only.
			setLeafIcon(null);
		}
	

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value, 
				boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			// folders with unread messages are shown in bold, with the unread count
			Component result = super.getTreeCellRendererComponent(tree, value,
				sel, expanded, leaf,row, hasFocus);
            
			// Nodes whose content is not a MailFolder keep the default rendering from the
			// superclass.
			if (value != null)
			{
				InputTreeNode node = (InputTreeNode) value;
				if (node.GetContent() instanceof MailFolder)
				{
				    MailFolder mailFolder = (MailFolder)node.GetContent();
				    Integer folderType = mailFolder.getFolderType();
				    if(retrievedCounts.containsKey(folderType))
				    {
				        Integer retrievedCount = (Integer)retrievedCounts.get(folderType);
	                    // Example: a folder with 3 unread messages is shown as its name followed
	                    // by " (3)" in bold.
	                    setText(mailFolder.toString() + " (" + retrievedCount.toString() + ")");
				        setFont(mBoldFont);
				    }
				    else
					{
					    setFont(mPlainFont);
					    setText(mailFolder.toString());
					}
				}
			}
			return result;
		}
	}
	
	
	/**
	 * Marks a message read once: sets the in-memory flag, stores it under READ_FLAG_KEY plus the
	 * message id, recounts unread messages and repaints the tree and table.
	 */
	public void markAsRead(EmailMessage selectedMessage)
    {
        // An already read message causes no storage write, recount or repaint.
        if(selectedMessage.isRead()) return; // already read
        
        // mark as read
        selectedMessage.setRead(true);
        
        AbstractApplication.GetApplicationStorage().setBoolean(READ_FLAG_KEY + selectedMessage.getId(), true);
        
        // update unread counts
        try
        {
            // A storage failure is only logged; the flag stays set and the repaint still happens.
            updateUnreadCounts();
        }
        catch (SQLite.Exception e)
        {
            AbstractApplication.log(Level.INFO,"Could not retrieve unread messages");
        }
        // Swing components must be updated on the event thread, so callers on other threads get
        // the repaint posted with invokeLater.
        if (EventQueue.isDispatchThread())
        {
            folderPanel.getTree().repaint();
            folderPanel.getTree().updateUI();
            messagePanel.messageTable.repaint();
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    folderPanel.getTree().repaint();
                    folderPanel.getTree().updateUI();
                    messagePanel.messageTable.repaint();
                }
            });
        }
    }
	
	
	/**
	 * Components displayed in options panel
	 */
	class MessagePanel extends CompletableOutputPanel implements
	        InputChangedListener
	{
	    /**
	     * Rows of the history query; showResults turns them into fixed messages when
	     * AbstractApplication.ShowHistoryInSent() is true.
	     */
	    private ResultSet historyResults = new ResultSet();
	    /**
	     * Table of the current folder's messages; initialize and onDeactivate read and write its
	     * sort and column settings.
	     */
	    private MessageTable messageTable = new MessageTable();
	    private EmailMessagePanel messageView;
	    
	    /**
	     * The selected folder type is appended, so each folder remembers its own last selected
	     * message.
	     */
	    private static final String SELECTED_MESSAGE_KEY = "EmailClient.SelectedMessage.ForType";
	    private JPanel panel;
	    private JSplitPane splitPane;
	    private JButton sendToTrashButton;
	    private JButton emptyTrashButton;
	    private JButton retrieveButton;
	    private JButton stopButton;
	    public MessagePanel(AbstractSettingsPanel parent)
	    {
	        super(parent);
	        messageView = new EmailMessagePanel(EmailClient.this);
	        // On every selection change this updates the trash buttons, shows the message in the
	        // preview, stores its id for the folder and marks it read. With no selection the
	        // shared empty message is used and sending to trash is disabled.
	        messageTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
	        {
	            
                public void valueChanged(ListSelectionEvent e)
                {
                    EmailMessage message = messageTable.GetSelectedMessage();
                    if (message == null)
                    {
                        message = EMPTY_MESSAGE;
                        updateButtons(false);
                    }
                    else
                    {
                    	updateButtons(messageTable.HasAnyMovableEmailsSelected());
                    }
	                messageView.SetMessage(message, folderPanel.getSelectedFolder());
	                // The id is saved even for the empty placeholder, replacing any earlier saved
	                // id for this folder.
	                EmailClient.this.getProject().GetProjectStorage().savePreference(SELECTED_MESSAGE_KEY + folderPanel.getSelectedFolderType(), message.getId());
	                
	                EmailClient.this.markAsRead(message);
	            }
	        });
	        // Vertical split with the table on top and the preview below; getPanel fills it and
	        // initialize positions its divider.
	        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	        
	        messageTable.addMouseListener(new MouseListener()
            {
                public void mouseClicked(MouseEvent e)
                {
                }

                public void mouseEntered(MouseEvent e)
                {
                }

                public void mouseExited(MouseEvent e)
                {
                }

                // Both press and release are checked because platforms differ in which of the two
                // reports the popup trigger.
                public void mousePressed(MouseEvent event)
                {
                    showPopupIfTriggered(event);
                }

                public void mouseReleased(MouseEvent event)
                {
                    showPopupIfTriggered(event);
                }
                
                private void showPopupIfTriggered(MouseEvent e)
                {
	                if(!e.isPopupTrigger()) return;
		            // A right-click on a row makes that row the only selection before the menu
		            // opens, so the menu acts on it; a click below the rows keeps the selection,
		            // and showContextMenu shows nothing if it is empty.
		            int row = messageTable.rowAtPoint(e.getPoint());
		            if(row != -1)
		            {
			            messageTable.getSelectionModel().clearSelection();
		                messageTable.getSelectionModel().addSelectionInterval(row, row);
		            }
		            // The menu appears at the click point, relative to the component that received
		            // the event.
		            EmailClient.this.showContextMenu((JComponent)e.getComponent(), e.getX(), e.getY());
	            }
            });
	        
	        messageTable.addKeyListener(new KeyListener()
            {
                
                public void keyTyped(KeyEvent e)
                {
	                // The DEL character with no modifier keys acts like the trash button and only
	                // while that button is enabled, so the key follows the rules of updateButtons.
	                if(e.getKeyChar() == '\u007f' && e.getModifiers() == 0)
	                {
	                	if (sendToTrashButton.isEnabled())
	                	{
	                		sendToTrashButton.doClick();
	                	}
	                }
                }
                
                public void keyReleased(KeyEvent e)
                {
                }
                
                public void keyPressed(KeyEvent e)
                {
                }
            });
	    }
	    
	    public boolean hasMovableSelection()
	    {
	        return messageTable.HasAnyMovableEmailsSelected();
	    }
	    
	    public EmailMessage getSelectedMessage()
	    {
	        return messageTable.GetSelectedMessage();
	    }
	    
	    public Vector getSelectedMessages()
	    {
	        return messageTable.GetSelectedMessages();
	    }
	    
	    /**
	     * Clears the previous rows before handing out the result set for the next history query.
	     */
	    public AbstractResultSet getResultSet()
	    {
	        historyResults.CleanupAll();
	        return historyResults;
	    }

	    /**
	     * No date range applies to this panel, so both days are null and the mode is -1.
	     */
	    public JulianDay getEndDay()
	    {
	        return null;
	    }

	    public JulianDay getStartDay()
	    {
	        return null;
	    }

	    public int getDateRangeMode()
	    {
	        return -1;
	    }

	    public String getLogName()
	    {
	        return "EmailClient.MessagesPanel";
	    }
	    
	    /**
	     * History query for the selected folder type, which is -1 when no folder is selected.
	     */
	    public String getQuery()
	    {
	        return SqlQueries.selectContactHistory(folderPanel.getSelectedFolderType());
	    }
	    
	    public int getQueryTarget()
	    {
	        return 1;
	    }
	    
	    /**
	     * Case-insensitive substring test over from, to, subject, priority, cc and each body line,
	     * in that order, returning at the first hit. An empty filter matches every message because
	     * indexOf of an empty string is 0. Example: filter "Ann" matches a sender "ann@host".
	     */
	    private boolean matchesFilter(EmailMessage message)
	    {
	         String filterText = filterPane.GetFilterText().toLowerCase();
	         if (message.getFrom().toLowerCase().indexOf(filterText) != -1)
	         {
		         return true;
	         }
	         
	         if (message.getTo().toLowerCase().indexOf(filterText) != -1)
	         {
	             return true;
	         }
	         
	         if (message.getSubject().toLowerCase().indexOf(filterText) != -1)
	         {
		         return true;
	         }
	         
	         if (message.getPriority().toLowerCase().indexOf(filterText) != -1)
	         {
		         return true;
	         }
	         
	         if (message.getCc().toLowerCase().indexOf(filterText) != -1)
	         {
		         return true;
	         }
	         
	         // The body is loaded for the selected folder and may be null, in which case only the
	         // header fields count.
	         String body[] = message.getBody(folderPanel.getSelectedFolder());
	         if(body != null)
	         {
		         for (int i = 0; i < body.length; i++)
	             {
	                 if (body[i].toLowerCase().indexOf(filterText) != -1)
	                 {
	                     return true;
	                 }
	             }
	         }
	         return false;
	    }

        /**
         * Rebuilds the message list: filtered stored messages of the selected folder, then
         * optionally history rows, then a recount, and finally table, tree and selection updates
         * on the event thread.
         */
        public void showResults()
        {
            // Row selected before the reload, used to restore the selection when no saved message
            // id matches.
            int oldSelection = messageTable.getSelectedRow();
            final Vector messages = new Vector();
            Vector emails = EmailStore.loadMessages(folderPanel.getSelectedFolder());
            for (int i = 0; i < emails.size(); i++)
            {
                EmailMessage message = (EmailMessage) emails.get(i);
                if (matchesFilter(message))
                {
                    messages.add(message);
                }
            }
            // History rows are appended after the stored messages only when this application
            // option is on.
            if(AbstractApplication.ShowHistoryInSent()) // also list the history entries
            {
                Vector rows = historyResults.GetRows();
                if (rows != null)
                {
	                for (int i = 0; i < rows.size(); i++)
	                {
	                    // Column layout of a history row: 0 from, 1 to, 2 cc, 3 priority, 4 time
	                    // in seconds, 5 subject, 7 julian day, 8 status, 9 index, 10 id; column 6
	                    // is not read.
	                    String row[] = (String[]) rows.get(i);
	                    
	                    EmailMessage message = new EmailMessage();
	                    String from = row[0];
                        String to = row[1];
                        String cc = row[2];
                        String priority = row[3];
	                    String time =   row[4];
	                    String subject = row[5];
	                    String julianDay = row[7];
	                    String status = row[8];
	                    String index = row[9];
	                    String id = row[10];
	                    // Status "1" marks the entry as read; any other value leaves it unread.
	                    boolean read = status.equals("1");
	                    int indexInt = Integer.parseInt(index);
	                    // A julian day that does not parse leaves -1, and the raw text is then
	                    // shown as the date with no time set; example "n/a" leads to
	                    // setDateString("n/a").
	                    int julianDayInt = -1;
	                    try
	                    {
	                        julianDayInt = Integer.parseInt(julianDay);
	                    }
	                    catch (Throwable t){/*ok*/}
                        
	                    message.setIndex(indexInt);
                    	message.setMessageId(id);
                    	message.setRead(read);
                    	message.setFrom(from);
                    	message.setTo(to);
                    	message.setCc(cc);
                    	message.setPriority(priority);
                    	message.setSubject(subject);
                    	int timeSeconds = -1;
                    	// A blank or null time keeps -1 seconds; a non-blank one is trimmed and
                    	// parsed as an integer.
                    	if (time != null && time.trim().length() > 0)
                    	{
	                    	timeSeconds = Integer.parseInt(time.trim());
                    	}
                    	
                    	if (julianDayInt == -1)
                    	{
                    		message.setDateString(julianDay);
                    	}
                    	else
                    	{
                    		message.setJulianDay(julianDayInt);
	                    	message.setTimeSeconds(timeSeconds);
                    	}
	                    
	                    // History entries that pass the filter are made fixed before being listed.
	                    if (matchesFilter(message))
	                    {
	                        message.makeFixed();
	                        messages.add(message);
	                    }
	                }
                }
            }
            
            // Counts are refreshed here so the tree labels match the reloaded list; a failure is
            // only logged.
            try
            {
            	updateUnreadCounts();
            }
            catch (SQLite.Exception e)
            {
                AbstractApplication.log(Level.INFO,"Could not retrieve the number of unread emails", e);
            }
             
            // Read before the event-thread task, using the folder selected at this point.
            final String selectedKey = EmailClient.this.getProject().GetProjectStorage().getPreference(SELECTED_MESSAGE_KEY + folderPanel.getSelectedFolderType(), null);
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    messageTable.SetMessages(messages, folderPanel.getSelectedFolderType(), true);
                    folderPanel.getTree().repaint();
                    folderPanel.getTree().updateUI();
                    // Restores the saved message by id when possible, otherwise the old row index.
                    messageTable.SelectMessageOrRow(selectedKey, oldSelection);
                }
            });
        }

        public void beforeQuery()
        {
            //do nothing        
        }
        
        /**
         * A folder selection change reloads the message list through refreshOutput.
         */
        public void inputChanged(InputChangedEvent e)
        {
            refreshOutput();
    	}
        
        public void onRefresh()
        {
            refreshOutput();
        }
	    
        /**
         * Builds the panel once and returns the cached instance afterwards. Help entries are bound
         * here, so getContextHelp must have run before.
         */
        public JPanel getPanel()
	    {
	        if (panel != null) return panel;
	        
	        panel = new JPanel(new BorderLayout());

        	CustomScrollPane scrollPane = new CustomScrollPane(messageTable);
	        splitPane.setTopComponent(scrollPane);
	        splitPane.setBottomComponent(messageView);
	        panel.add(splitPane,BorderLayout.CENTER);
	        
	        JToolBar messageButtons = new JToolBar();
	        messageButtons.setFloatable(false);
	        retrieveButton = messageButtons.add(new RetrieveEmailsAction());
	        stopButton = messageButtons.add(new StopRetrievingAction());
	        retrieveButton.setFocusable(false);
	        // Initial button states follow the retrieving flag, so a panel built during a
	        // retrieval shows Stop enabled and Retrieve disabled.
	        retrieveButton.setEnabled(!retrieving);
	        stopButton.setFocusable(false);
	        stopButton.setEnabled(retrieving);
	        messageButtons.addSeparator();
	        messageButtons.add(new WriteEmailAction()).setFocusable(false);
	        messageButtons.add(new ReplyEmailAction()).setFocusable(false);
	        messageButtons.add(new FwdEmailAction()).setFocusable(false);
	        messageButtons.addSeparator();
	        messageButtons.add(new PrintEmailAction()).setFocusable(false);
	        messageButtons.add(new ExportEmail()).setFocusable(false);
	        messageButtons.addSeparator();
	        sendToTrashButton = messageButtons.add(new SendToTrashAction());
	        sendToTrashButton.setFocusable(false);
	        emptyTrashButton = messageButtons.add(new EmptyTrashAction());
	        emptyTrashButton.setFocusable(false);
	        // Empty trash stays disabled until updateButtons sees folder type 4 selected.
	        emptyTrashButton.setEnabled(false);
	        
	        JPanel tbPanel = new JPanel(new BorderLayout());
	        tbPanel.add(messageButtons,BorderLayout.WEST);
	        
	        JPanel fPanel = new JPanel(new FlowLayout());
	        fPanel.add(filterPane);
	        
	        tbPanel.add(fPanel, BorderLayout.EAST);
	        panel.add(tbPanel,BorderLayout.NORTH);
	        toolbarHelp.setComponent(messageButtons);
	        messageTableHelp.setComponent(scrollPane);
	        messagePanelHelp.setComponent(messageView);
	        return panel;
	    }
        
        /**
         * Folder type 4 disables sending to trash and enables emptying the trash; any other type
         * enables sending to trash only when a movable message is selected. The null checks cover
         * calls before getPanel has built the buttons.
         */
        public void updateButtons(boolean movable)
        {
        	if (sendToTrashButton != null)
	        {
	        	if (folderPanel.getSelectedFolderType() == 4)
	        	{
	        		sendToTrashButton.setEnabled(false);
	        	}
	        	else
	        	{
		        	sendToTrashButton.setEnabled(movable);
	        	}
	        }
	        if (emptyTrashButton != null)
	        {
	        	if (folderPanel.getSelectedFolderType() == 4)
	        	{
	        		emptyTrashButton.setEnabled(true);
	        	}
	        	else
	        	{
		        	emptyTrashButton.setEnabled(false);
	        	}
	        }
        }
        
        /**
         * Keeps the retrieving flag in step with the buttons: passing false marks a retrieval in
         * progress, enabling Stop and disabling Retrieve.
         */
        public void setRetrieveEnabled(boolean enabled)
        {
        	retrieving = !enabled;
        	
        	if (retrieveButton != null)
        	{
        		retrieveButton.setEnabled(enabled);
        	}
        	if (stopButton != null)
        	{
        		stopButton.setEnabled(!enabled);
        	}
        }
	}
	
	/**
	 * Input panel behind the folder tree; it lists the configured account folders plus the sent
	 * and trash folders and reports the selection to the rest of the client.
	 */
	class FolderPanel extends AbstractUITreeInputPanel
	{
	    /**
	     * Set by ignoreSavedSelection and cleared at the end of the next tree rebuild; while set,
	     * the rebuild does not reselect the previous folder.
	     */
	    private boolean selectionIgnored = false;
	    /**
	     * Folders in tree order, filled by loadFolders.
	     */
	    private ArrayList folders = new ArrayList();
	    public FolderPanel(AbstractSettingsPanel panel)
	    {
	        super(panel, 1);
	    }
	    
	    public void applyData(InputValues data)
	    {
	        //stub method
	    }
	    
	    /**
	     * Returns the selected folder's type, or -1 when nothing is selected or the node does not
	     * hold a MailFolder.
	     */
	    public int getSelectedFolderType()
	    {
	        int folderType = -1;
	        TreePath path = getTree().getSelectionPath();
	        if(path != null)
	        {
	            InputTreeNode node = (InputTreeNode)path.getLastPathComponent();
	            if(node.GetContent() instanceof MailFolder)
	            {
	                MailFolder mailFolder = (MailFolder)node.GetContent();
	                folderType = mailFolder.getFolderType();
	            }
	        }
	        return folderType;
	    }
	    
	    /**
	     * Selected MailFolder, or null under the same conditions that give -1 above.
	     */
	    public MailFolder getSelectedFolder()
	    {
	        TreePath path = getTree().getSelectionPath();
	        if(path != null)
	        {
	            InputTreeNode node = (InputTreeNode)path.getLastPathComponent();
	            if(node.GetContent() instanceof MailFolder)
	            {
	                return (MailFolder)node.GetContent();
	            }
	        }
	        return null;
	    }
	    
	    public void loadInput(InputValues data)
	    {
	        //stub method
	    }
	    
	   
	    
	    public AbstractResultSet getResultSet()
	    {
	        return null;
	    }

	    public JulianDay getEndDay()
	    {
	        return null;
	    }

	    public JulianDay getStartDay()
	    {
	        return null;
	    }

	    public int getDateRangeMode()
	    {
	        return -1;
	    }

	    public String getLogName()
	    {
	        return "EmailClient.LeftInput";
	    }
	    
	    public String getQuery()
	    {
	        return null;
	    }
	    
	    public int getQueryTarget()
	    {
	        return 1;
	    }

	    public void ignoreSavedSelection()
	    {
	        selectionIgnored = true;
	    }
	    
	    /**
	     * Loads the folders on first use; afterwards the list is never empty because loadFolders
	     * always adds the sent and trash folders.
	     */
	    public ArrayList getFolders()
	    {
	    	if (folders.size() == 0)
	    	{
		    	loadFolders();	
	    	}
	    	return folders;
	    }
	    
	    /**
	     * Name of the selected folder as shown in the tree, or an empty string; saved under
	     * LAST_FOLDER_KEY and matched by name when restored.
	     */
	    public String getSelectedFolderName()
	    {
	    	TreePath path = getTree().getSelectionPath();
	        if(path != null)
	        {
	            InputTreeNode node = (InputTreeNode)path.getLastPathComponent();
	            if(node.GetContent() instanceof MailFolder)
	            {
	                MailFolder mailFolder = (MailFolder)node.GetContent();
	                return mailFolder.toString();
	            }
	        }
	        return "";
	    }
	    
	    /**
	     * Fills folders in a fixed order: main account, contact account, project account, each
	     * only when its domain is non-empty, then the sent and trash folders. Example: with only
	     * the main account configured the list has three entries.
	     */
	    public void loadFolders()
	    {
		        folders.clear();
		        MailFolder settingsMailFolder = AbstractApplication.GetMailSettings();
		        if(settingsMailFolder.getDomain().length() > 0)
		        {
		            folders.add(settingsMailFolder);
		        }
		        
		        MailFolder contactMailFolder = AbstractApplication.GetMailContactSettings();
		        if(contactMailFolder != null && contactMailFolder.getDomain().length() > 0)
		        {
		            folders.add(contactMailFolder);
		        }
		        
		        MailFolder customMailFolder = EmailClient.this.getProject().getEmailClient();
		        if(customMailFolder != null && customMailFolder.getDomain().length() > 0)
		        {
		            folders.add(customMailFolder);
		        }
		        
		        folders.add(MailFolder.getSentFolder());
			    folders.add(MailFolder.getTrashFolder());
	    }

            /**
             * Reloads the folder list, then on the event thread rebuilds the tree and chooses a
             * selection: the previous one unless ignored, overridden once by lastSelectedFolder,
             * falling back to the first row when nothing ends up selected.
             */
            public void showResults()
	    {
	    	loadFolders();
            // Selection is switched off during the rebuild and switched back on at the end of the
            // event-thread task.
            setSelectable(false);
            SwingUtilities.invokeLater(new Runnable()
	        {
	            public void run()
	            {
	                // keep the selected folder and reselect it once the tree is rebuilt
	                TreePath path = folderPanel.getTree().getSelectionPath();
	                // The previous selection name is taken before clearTree discards the nodes.
	                String selectedFolder = null;
    	            if(path != null && !selectionIgnored )
    	            {
    	                InputTreeNode node = (InputTreeNode)path.getLastPathComponent();
    	                if(node.GetContent() instanceof MailFolder)
    	                {
    	                    selectedFolder = node.GetContent().toString();
    	                }
    	            }
	                
	                folderPanel.clearTree();
	                for(int i = 0; i < folders.size(); i++)
	                {
	                    MailFolder mailFolder = (MailFolder)folders.get(i);
	                    addNode(mailFolder, null, Color.BLACK);
	                }
	                folderPanel.refreshView();
	                
					// lastSelectedFolder wins over the previous selection once and is then
					// cleared, so later rebuilds keep the current choice.
					if (lastSelectedFolder != null)
					{
						selectedFolder = lastSelectedFolder;
						lastSelectedFolder = null;
					}
					
					// Selection is matched by folder name, as returned by the folder's toString.
					if(path != null && !selectionIgnored && selectedFolder != null && selectedFolder.length() > 0)
    	            {
    	                selectPath(selectedFolder, ""); 
    	            }
    	            else
    	            {
    	            	if (selectedFolder != null)
    	            	{
    	            		selectPath(selectedFolder, "");
    	            	}
						// If nothing is selected after that, the first row is tried; errors from
						// getPathForRow are ignored, and a null path skips this step.
						if (folderPanel.getTree().getSelectionPath() == null)
						{
						    try
						    {
							    path = folderPanel.getTree().getPathForRow(0);
						    }
						    catch (Throwable t)
						    {
						        //ok
						    }
						    if (path != null)
						    {
				                InputTreeNode node = (InputTreeNode)path.getLastPathComponent();
								if (node.GetContent() != null)
								{
									selectedFolder = node.GetContent().toString();
									folderPanel.selectPath(selectedFolder, "");
								}
						    }
						}
    	            }
	                
    	            // Re-enables selection and calls reloadData with the chosen folder in place,
    	            // then clears the one-time ignore flag.
    	            folderPanel.setSelectable(true);
    	            folderPanel.reloadData();
    	            selectionIgnored = false;
	            }
	        });
	    }
	    
        public void beforeQuery() {} //stub method

        public void onRefresh() {} //stub method
	}
	

    /**
     * Small menu icon stored by an action under "TINY_ICON"; null for actions that do not set it.
     */
    private ImageIcon getTinyIcon(AbstractAction action)
    {
        return (ImageIcon)action.getValue("TINY_ICON");
    }
    
	/**
	 * Builds the message context menu: write, reply and forward always, plus a move entry for each
	 * folder except type 3 when at least one selected message is movable. Nothing is shown when no
	 * message is selected.
	 */
	public void showContextMenu(JComponent parent, int x, int y)
	{
	    
	    // Captured when the menu opens, so a move applies to the messages selected at that moment.
	    final Vector selectedMessage = messagePanel.getSelectedMessages();
	    if(selectedMessage.size() == 0) return;
	    
	    JPopupMenu menu = new JPopupMenu();
	    
	    AbstractAction action = new WriteEmailAction();
        JMenuItem menuItem = new JMenuItem((String)action.getValue(Action.SHORT_DESCRIPTION), getTinyIcon(action));
        menuItem.addActionListener(action);
	    menu.add(menuItem);
	    
	    action = new ReplyEmailAction();
	    menuItem = new JMenuItem((String)action.getValue(Action.SHORT_DESCRIPTION), getTinyIcon(action));
	    menuItem.addActionListener(action);
	    menu.add(menuItem);
	    
	    action = new FwdEmailAction();
	    menuItem = new JMenuItem((String)action.getValue(Action.SHORT_DESCRIPTION), getTinyIcon(action));
	    menuItem.addActionListener(action);
	    menu.add(menuItem);
	    
	    if(messagePanel.hasMovableSelection())
	    {
	        menu.addSeparator();
            ArrayList folders = folderPanel.getFolders();
            for(int i = 0; i < folders.size(); i++)
            {
                final MailFolder targetFolder = (MailFolder)folders.get(i);
                // Folders of type 3 are left out of the move targets.
                if(targetFolder.getFolderType() != 3)
                {
                    JMenuItem moveTo = new JMenuItem(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "email.move.to", targetFolder.toString()), ResourceIcons.iconNavForward);
                    moveTo.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            // The source is the folder selected when the item is clicked, read
                            // through folderPanel at that time.
                            moveMessages(selectedMessage, folderPanel.getSelectedFolder(), targetFolder);
                        }
                    });
                    menu.add(moveTo);
                }
            }
	    }
	    menu.show(parent, x, y);
	}

    /**
     * Opens a compose dialog prefilled with "Fwd: " plus the subject and the quoted original,
     * after checking that a sender account is configured.
     */
    class FwdEmailAction extends AbstractAction
	{
		public FwdEmailAction()
		{
            putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/forward.png")));
		    // TINY_ICON is read back by getTinyIcon for the context menu; SMALL_ICON is the one
		    // the toolbar button shows.
		    putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/forward16.png")));
			putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.fwd"));
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent event)
		{
		    EmailMessage message = messagePanel.getSelectedMessage();
		    if (message == null) return;
			
			EmailComposeDialog emailDialog = new EmailComposeDialog((String) getValue(Action.SHORT_DESCRIPTION), getProject());
			// Without a configured sender an error dialog is shown and no compose dialog appears.
			if(!emailDialog.HasAnyEmailConfigured())
			{
		        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
		                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "mail.no.sender"),
		                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"),
		                JOptionPane.ERROR_MESSAGE);  
			    return;
			}
			emailDialog.SetSubject("Fwd: " + message.getSubject());
			emailDialog.SetMessage(buildForwardText(message, folderPanel.getSelectedFolder()));
			emailDialog.setVisible(true);
		}
	}

	/**
	 * Reply counterpart of FwdEmailAction: subject "Re: " plus the original, recipient set to the
	 * original sender, body from buildReplyText.
	 */
	class ReplyEmailAction extends AbstractAction
	{
		public ReplyEmailAction()
		{
            putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/reply.png")));
		    putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/reply16.png")));
			putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.reply"));
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent event)
		{
		    EmailMessage message = messagePanel.getSelectedMessage();
		    if (message == null) return;
			
			EmailComposeDialog emailDialog = new EmailComposeDialog((String) getValue(Action.SHORT_DESCRIPTION), getProject());
			if(!emailDialog.HasAnyEmailConfigured())
			{
		        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
		                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "mail.no.sender"),
		                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"),
		                JOptionPane.ERROR_MESSAGE);  
			    return;
			}
			emailDialog.SetSubject("Re: " + message.getSubject());
			// The reply goes to the original sender only; cc recipients are not copied.
			emailDialog.SetTo(message.getFrom());
			emailDialog.SetMessage(buildReplyText(message, folderPanel.getSelectedFolder()));
			emailDialog.setVisible(true);
		}
	}

	/**
	 * Quoted text layout: an empty line, the localized wrote line, From, To, Subject and Date
	 * lines, an empty line, then each body line followed by a newline. buildForwardText uses the
	 * same layout with a different heading, and buildExportText the same without a heading.
	 */
	private static String buildReplyText(EmailMessage message, MailFolder folder)
	{
	    StringBuffer buffer = new StringBuffer();
	    buffer.append("\n");
	    buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.wrote") + "\n");
	    
		buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.from") + ": ");
		buffer.append(message.getFrom());
		buffer.append("\n");
		buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.to") + ": ");
		buffer.append(message.getTo());
		buffer.append("\n");
		buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.subject1") + ": ");
		buffer.append(message.getSubject());
		buffer.append("\n");
		// Date as the formatted gregorian date of the julian day, a space, then the formatted time
		// of day.
		String date = AbstractApplication.GetDateFormatter().format(
        		new JulianDay(message.getJulianDay()).GetGregorianDate())
        		+ " " + MessageTable.GetFormattedTimeInSeconds(message.getTimeSeconds());
		buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "date") + ": ");
		buffer.append(date);
		buffer.append("\n");
        
		buffer.append("\n");//empty line
	    String content[] = message.getBody(folder);
        // getBody may return null, as the null check in matchesFilter shows. This loop checks
        // for it too.
        for (int i = 0; content != null && i < content.length; i++)
        {
           buffer.append(content[i] + "\n");
        }
	    return buffer.toString();
	}
	
	/**
	 * Used by FwdEmailAction with the currently selected folder, which getBody uses to load the
	 * body lines.
	 */
	private static String buildForwardText(EmailMessage message, MailFolder folder)
	{
	    StringBuffer buffer = new StringBuffer();
	    buffer.append("\n");
	    buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "fwd.message") + "\n");
	    
		buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.from") + ": ");
		buffer.append(message.getFrom());
		buffer.append("\n");
		buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.to") + ": ");
		buffer.append(message.getTo());
		buffer.append("\n");
		buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.subject1") + ": ");
		buffer.append(message.getSubject());
		buffer.append("\n");
		String date = AbstractApplication.GetDateFormatter().format(
        		new JulianDay(message.getJulianDay()).GetGregorianDate())
        		+ " " + MessageTable.GetFormattedTimeInSeconds(message.getTimeSeconds());
		buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "date") + ": ");
		buffer.append(date);
		buffer.append("\n");
        
		buffer.append("\n");//empty line
	    String content[] = message.getBody(folder);
        for (int i = 0; content != null && i < content.length; i++)
        {
           buffer.append(content[i] + "\n");
        }
	    return buffer.toString();
	}
	
	/**
	 * Low-priority background loop that triggers retrievals; its behavior depends on whether the
	 * project is read-only, which is checked again on every pass.
	 */
	class PollThread extends GroupThread
    {
        /**
         * True until the first pass that reaches a retrieval decision; that first pass retrieves
         * only in compact mode.
         */
        private boolean firstPass = true;
        
        public PollThread()
        {
            setPriority(Thread.MIN_PRIORITY);
        }
		public void run()
		{
            // Never exits on its own; each pollOnce call is one pass.
            while(true)
                pollOnce();
		}
		
        /**
         * One pass: a one-second pause, then for a read-only project a retrieval followed by a
         * wait of retry count times 60 one-second ticks, or for an editable project a 5-second
         * pause.
         */
        public void pollOnce()
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                //ok
            }	                
            
            // For a read-only project, every pass after the first always retrieves.
            if(getProject().isReadOnly())
            {
                if(firstPass)
                {
                    firstPass = false;
	                if (getProject().isCompactMode())
	                {
		                retrieveEmails();
	                }
                }
                else
                {
                    retrieveEmails();
                }
                
                // Example: a retry count of 5 gives 300 ticks, about five minutes between
                // retrievals; the wait ends early when the project becomes editable or the count
                // changes, and the next pass starts with the new setting.
                int initialDelay = getProject().getDefaultRetryCount();
                int delay = getProject().getDefaultRetryCount() * 60;
                for(int i = 0; i < delay; i++)
                {
                    try
                    {
                        Thread.sleep(1000);
                        if(!getProject().isReadOnly()) // pause when projects is editable
                            return;
                    }
                    catch (InterruptedException e)
                    {
                        //ok
                    }	                
                    if(!getProject().isReadOnly() || initialDelay != getProject().getDefaultRetryCount())
                        return; // restart when retry count has changed
                }
            }
            else
            {
                if(firstPass)
                {
                    // retrieve emails on first pass independent of readonly setting
                    firstPass = false;
	                if (getProject().isCompactMode())
	                {
		                retrieveEmails();   
	                }
                }
                try
                {
	                // Editable projects are rechecked about every six seconds (one plus five), so
	                // a switch to read-only is noticed quickly.
	                Thread.sleep(5000);
                }
                catch (InterruptedException e)
                {
                    //ok
                }
            }
        }
    }
	
	/**
	 * Opens an empty compose dialog after the sender check.
	 */
	class WriteEmailAction extends AbstractAction
	{
		public WriteEmailAction()
		{
            putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/write.png")));
		    putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/write16.png")));
			putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.write"));
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent event)
		{
			EmailComposeDialog emailDialog = new EmailComposeDialog((String) getValue(Action.SHORT_DESCRIPTION), getProject());
			// Without a configured sender only the error dialog is shown.
			if(!emailDialog.HasAnyEmailConfigured())
			{
		        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
		                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "mail.no.sender"),
		                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"),
		                JOptionPane.ERROR_MESSAGE);  
			    return;
			}
			emailDialog.setVisible(true);
		}
	}
	
	
	/**
	 * Writes the selected message as plain text, laid out by buildExportText, to a file the user
	 * picks.
	 */
	class ExportEmail extends AbstractAction
	{
	    public ExportEmail()
	    {
            putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "export.email"));
            putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/exportemail.png")));
	    }
	    
	    public void actionPerformed(ActionEvent e)
	    {
	        EmailMessage emailMessage = messagePanel.getSelectedMessage();
	        if(emailMessage == null) return;
	        // Starts in the last export directory, or the user's home directory the first time.
	        String rootDirectory = AbstractApplication.GetApplicationStorage().getString(
                    EXPORT_PATH_KEY, 
                    System.getProperty("user.home"));
            

            JFileChooser fileChooser = new JFileChooser(rootDirectory);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // Cancelling or closing the chooser ends the export without changes.
            if (fileChooser.showOpenDialog(AbstractUserInterface.getMainFrame()) != JFileChooser.APPROVE_OPTION)
            {
                return;
            }
            File selectedFile = fileChooser.getSelectedFile();
            if (selectedFile == null)
            {
                return;
            }

            String fileName = selectedFile.getPath();
            // A name without any dot gets ".txt" appended; example "mail" becomes "mail.txt".
            if (fileName.indexOf(".") == -1)
            {
                fileName += ".txt";
                selectedFile = new File(fileName);
            }
            
            // The parent directory is remembered before writing, so it is stored even if the write
            // then fails.
            AbstractApplication.GetApplicationStorage().setString(EXPORT_PATH_KEY, selectedFile.getParentFile().getAbsolutePath());
            
            String emailContent = buildExportText(emailMessage, folderPanel.getSelectedFolder());
            try
            {
                FileUtils.writeString(selectedFile.getAbsolutePath(), emailContent);
            }
            catch (IOException e1)
            {
                // A write failure is only logged; no message is shown.
                AbstractApplication.log(Level.INFO, "Cannot write file content "+selectedFile.getAbsolutePath(),e1);
            }
	    }
	}
	
	/**
	 * Prints the selected message through printMessage; nothing happens without a selection.
	 */
	class PrintEmailAction extends AbstractAction
	{
	    public PrintEmailAction()
	    {
	        putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "action.print"));
            putValue(Action.SMALL_ICON, ResourceIcons.iconPrint);
	    }
	    
	    public void actionPerformed(ActionEvent e)
	    {
	        EmailMessage emailMessage = messagePanel.getSelectedMessage();
	        if(emailMessage == null) return;
	        printMessage(emailMessage);
	    }
	}
	
	
	private static final String EXPORT_PATH_KEY = "Last.Email.Export.Path";
	/**
	 * Builds the text and prints on a separate GroupThread so the event thread is not held up by
	 * printing.
	 */
	private void printMessage(final EmailMessage message)
	{
	    new GroupThread()
	    {
	        public void run()
	        {
	            EmailPrinter.printEmail(buildExportText(message, folderPanel.getSelectedFolder()));
	        }
	    }.start();	    
	}
	
	/**
	 * Export and print layout: From, To, Subject and Date lines, an empty line, then the body
	 * lines, each ending in a newline. A null body yields the header block only.
	 */
	private static String buildExportText(EmailMessage emailMessage, MailFolder folder)
	{
	    StringBuffer buffer = new StringBuffer();
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.from") + ": ");
        buffer.append(emailMessage.getFrom());
        buffer.append("\n");
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.to") + ": ");
        buffer.append(emailMessage.getTo());
        buffer.append("\n");
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.subject1") + ": ");
        buffer.append(emailMessage.getSubject());
        buffer.append("\n");
        String date = AbstractApplication.GetDateFormatter().format(
        		new JulianDay(emailMessage.getJulianDay()).GetGregorianDate())
        		+ " " + MessageTable.GetFormattedTimeInSeconds(emailMessage.getTimeSeconds());
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "date") + ": ");
        buffer.append(date);
        buffer.append("\n");
        
        buffer.append("\n"); //empty line
        String content[] = emailMessage.getBody(folder);
        
        for (int i = 0; content != null && i < content.length; i++)
        {
            buffer.append(content[i] + "\n");
        }
        return buffer.toString();
	}
	
	
	/**
	 * Empties the trash in EmailStore on a background thread while a wait dialog is shown, then
	 * reloads the list.
	 */
	class EmptyTrashAction extends AbstractAction
	{
	    public EmptyTrashAction()
	    {
	        putValue(Action.SMALL_ICON, ResourceIcons.iconEmptyTrash);
            putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "empty.trash"));
	    }
	    
	    public void actionPerformed(ActionEvent e)
	    {
	        final PleaseWait waitDialog = new PleaseWait(null,AbstractUserInterface.getMainFrame(),   
	                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "reg.send.wait"), false);
            new GroupThread()
            {
                public void run()
                {
                        // Showing and closing the dialog are posted to the event thread; the store
                        // call itself runs on this worker thread.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                    waitDialog.show();
                            }
                        });
	                EmailStore.emptyTrash();
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                                waitDialog.close();
                        }
                    });
                    // The reload is requested after the dialog close has been posted.
                    notifyMessageListChanged();
                }
            }.start();
	           
	    }
	}
	
	/**
	 * Moves the selected messages from the selected folder into the trash folder; moveMessages
	 * skips any that are not movable.
	 */
	class SendToTrashAction extends AbstractAction
	{
	    public SendToTrashAction()
	    {
	        putValue(Action.SMALL_ICON, ResourceIcons.iconDeleteEmail);
            putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "send.to.trash"));
	    }
	    
	    public void actionPerformed(ActionEvent e)
	    {
	        Vector messages = messagePanel.getSelectedMessages();
	        if(messages.size() == 0) return;
	        moveMessages(messages, folderPanel.getSelectedFolder(), MailFolder.getTrashFolder());
	    }
	}
	
	
	
	/**
	 * True while a retrieval runs; written only through setRetrieveEnabled and read by getPanel
	 * for the initial button state.
	 */
	private boolean retrieving = false;
	/**
	 * Requests that the current retrieval stop; retrieveMessages checks the flag before each
	 * account and before each message.
	 */
	class StopRetrievingAction extends AbstractAction
	{
	    public StopRetrievingAction()
	    {
            putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/Stop.png")));
            putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "o.t"));
	    }
	    
	    public void actionPerformed(ActionEvent e)
	    {
	        stopRequested = true;
	    }
	}
	
	
	class RetrieveEmailsAction extends AbstractAction
	{
		public RetrieveEmailsAction()
		{
			putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/get-mail.png")));
			putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.retrieve"));
		}

		public void actionPerformed(ActionEvent event)
		{
		    retrieveEmails();
		}
	}

	/**
	 * Stop request flag shared between the event thread and the retrieval thread; reset at the
	 * start of a run and set again at its end.
	 */
	private boolean stopRequested = false;
	/**
	 * Starts a retrieval on a new thread. The method lock only covers resetting the flag and
	 * starting the thread; the work itself is serialized by retrievalLock, so a second run waits
	 * until the first has finished.
	 */
	private synchronized void retrieveEmails()
	{
	    stopRequested = false;
	    new GroupThread()
    	{
		    public void run()
		    {
		        synchronized (retrievalLock)
		        {
                
                    // Buttons switch to the retrieving state before any waiting begins.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            messagePanel.setRetrieveEnabled(false);
                        }
                    });
	                // Waits in one-second steps while isLoaded() or
	                // AbstractProject.isUpdateActive() report true.
	                while (isLoaded() || AbstractProject.isUpdateActive())
	                {
	                    try
	                    {
	                        Thread.sleep(1000);
	                    }
	                    catch (InterruptedException e)
	                    {
	                        // ok
	                    }
	                }
    
	                // Known ids are refreshed just before fetching, so messages stored since the
	                // last run are skipped.
	                loadKnownMessageKeys();
	                int newEmailCount = 0;
	                
	                // Accounts are fetched in the same order loadFolders lists them; an exception
	                // from one account skips the remaining ones and is logged.
	                try
	                {
	                    MailFolder mailFolder = AbstractApplication.GetMailSettings();
	                    if (mailFolder != null && mailFolder.getDomain().length() > 0)
	                    {
	                        newEmailCount += retrieveMessages(mailFolder);
	                    }
	                    MailFolder contactMailFolder = AbstractApplication.GetMailContactSettings();
	                    if(contactMailFolder != null && contactMailFolder.getDomain().length() > 0)
	                    {
	                        newEmailCount += retrieveMessages(contactMailFolder);
	                    }
	                    
	                    MailFolder customMailFolder = getProject().getEmailClient();
	                    if(customMailFolder != null && customMailFolder.getDomain().length() > 0)
	                    {
	                        newEmailCount += retrieveMessages(customMailFolder);
	                    }
	                    // Final status text after all accounts; not set when an exception
	                    // occurred.
	                    AbstractUserInterface.getStatusLogHandler().setCurrentText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "ds"));
	                }
	                catch (Throwable t)
	                {
	                    AbstractApplication.log(Level.INFO,"Could not retrieve emails from POP3",t);
	                }
	                
                    // Buttons are restored whether or not fetching succeeded.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            messagePanel.setRetrieveEnabled(true);
                        }
                    });
                    
	                // The list is reloaded only when at least one new message was stored.
	                if(newEmailCount > 0) 
				    {
				        notifyMessageListChanged(); //just reload the messages
				    }
	                // Left set after the run; the next retrieveEmails call resets it before
	                // starting.
	                stopRequested = true;
		        }
		    }
    	}.start();
	}
	
	/**
	 * Fetches one account and returns how many new messages it stored. Position 0 selects POP3 and
	 * any other position IMAP. Returns 0 at once when a stop was requested.
	 */
	private int retrieveMessages(MailFolder mailFolder) throws Throwable
    {
        if(stopRequested) return 0;
        
        int newEmailCount = 0;
        
        MailStore mailStore = null;
        if(mailFolder.getPosition() == 0)
        {
            mailStore = new Pop3Retriever();
        }
        else
        {
            mailStore = new ImapRetriever();
        }
        // Login errors propagate to retrieveEmails, which logs them and skips the later accounts.
        mailStore.login(mailFolder.getLocalPart(), mailFolder.getServerPath(), mailFolder.getDomain(), mailFolder.getMessageCount(), mailFolder.isSelectable());
        
        // EmailStore decides whether a fetch is required for this folder; the list holds integer
        // message keys.
        Vector list = mailStore.getMessageList(EmailStore.isFetchRequired(mailFolder));
        // The stop flag is checked before each message, so a stop takes effect between messages.
        for (int i = 0; i < list.size() && !stopRequested; i++)
        {
            Integer key = (Integer)list.get(i);
            
            // The status shows a 1-based position; example: the second of 7 messages shows "2" and
            // "7" with the domain.
            AbstractUserInterface.getStatusLogHandler().setCurrentText(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "email.retrieve.status", (i + 1) + "", list.size() + "", mailFolder.getDomain()));
            String rawMessage = mailStore.getRawMessage(key.intValue());
            // The id joins an MD5 of the lower-cased domain and local part, tab-separated, with
            // the raw message text, so the same message fetched again from the same account gives
            // the same id.
            String messageId = AbstractApplication.getStringMD5(mailFolder.getDomain().toLowerCase() + "\t" + mailFolder.getLocalPart().toLowerCase()) + rawMessage;
            
            // Only unknown ids are fetched in full and stored; the returned count is the number
            // stored.
            if(!knownMessageKeys.contains(messageId))
            {
                EmailMessage message = mailStore.getMessage(key);
                message.setMessageId(messageId);
                EmailStore.storeMessage(mailFolder, message);
                newEmailCount++;
            }
        }
        
        // With nothing new, the status line names the account as local part at domain.
        if(newEmailCount == 0)
        {
	        AbstractUserInterface.getStatusLogHandler().setCurrentText(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "email.retrieve.nomessage", mailFolder.getLocalPart() + "@" + mailFolder.getDomain()));
        }
        // expunge runs after the loop, also when the loop ended through a stop request.
        mailStore.expunge();
        
        return newEmailCount;
    }
	
	/**
	 * Replaces knownMessageKeys with the keys of every folder from getFolders; called at the start
	 * of each retrieval run.
	 */
	public void loadKnownMessageKeys()
	{
	    knownMessageKeys.clear();
	    knownMessageKeys.addAll(EmailStore.collectMessageKeys(folderPanel.getFolders()));
	}
	
	/**
	 * Decides whether a body line counts as a MIME boundary. Examples: "-----" and an empty line
	 * are boundaries (only dashes, zero of them for the empty line); "--abc" is one unless the
	 * next line starts with content-type or content-transfer-encoding; "text" is not.
	 */
	private static boolean isMimeBoundary(String line, String next)
	{
		line = line.toLowerCase().trim();
		boolean hasOnlyDashes = true;
		for (int i = 0; i < line.length(); i++)
		{
			if(line.charAt(i) != '-')
			{
				hasOnlyDashes = false;
				break;
			}
		}
		
		if(hasOnlyDashes) return true;
		
		// The next-line test applies only to dash lines; the last line has no next line and keeps
		// the plain dash rule.
		boolean result = line.startsWith("-");
		if(result && next != null)
		{
		    next = next.toLowerCase().trim();
		    if(next.startsWith("content-type") || next.startsWith("content-transfer-encoding"))
		        return false;
		}
		return result;
	}
	
	/**
	 * Converts HTML to text only when the content contains "<html>" in any case; otherwise it is
	 * returned unchanged.
	 */
	private static String htmlToText(String content)
	{
	    if(content.toLowerCase().indexOf("<html>") == -1) 
	        return content;
	    
	    // Order matters: tags are stripped before entities are decoded, then spacing is
	    // normalized, lines are broken and the result trimmed.
	    content = TextEscaper.stripTags(content);
	    content = TextEscaper.decodeEntities(content);
	    content = TextEscaper.normalizeSpaces(content);
	    content = TextEscaper.breakLines(content, "\n");
	    content = TextEscaper.trimText(content);
	    return content;
	}
	
	/**
	 * Turns a raw message body into readable text: flags boundary lines, splits the lines into
	 * text parts with a small state machine, decodes each part with its charset and finally
	 * converts HTML. getBody is called with a null folder.
	 */
	public static String extractBodyText(EmailMessage emailMessage)
	{
	    String body[] = emailMessage.getBody(null);
	    // One entry per body line, same length and order.
	    String parsedBody[] = new String[body.length];
	    for(int i = 0; i < body.length; i++)
	    {
	    	// if the next line is a content type, then the current line is not a boundary, but just a text starting with dash
	    	if(isMimeBoundary(body[i],i < body.length - 1 ? body[i+1] : null))
	    	{
	    		// A char plus a String concatenates, so a flagged line gains a leading NUL; the
	    		// collection step strips it and trim ignores it, so flagged blank lines still
	    		// count as blank.
	    		parsedBody[i] = '\0' + body[i];
	    	}
	    	else
	    	{
		   	 	parsedBody[i] = body[i];
	    	}
	    }
	    
	    // isMime means dash lines separate parts, afterHeader means the part header has ended,
	    // isSimpleText means the part is plain text. Lines are collected only when all three are
	    // true, which holds from the start for a body without a preamble.
	    boolean isMime = true;
	    boolean afterHeader = true;
	    boolean isSimpleText = true;
	    
	    // a MIME preamble is skipped up to the first boundary
	    if(parsedBody.length > 0)
	    {
	    	// Example trace: the preamble clears all three flags; a "--b" line followed by
	    	// "Content-Type: text/plain; charset=utf-8" keeps its dash and switches isMime on; the
	    	// content-type line sets isSimpleText and captures utf-8; the blank line after it sets
	    	// afterHeader; the following lines are collected.
	    	if(parsedBody[0].trim().toLowerCase().startsWith("this is a multi-part message in mime format") ||
	    	   parsedBody[0].trim().toLowerCase().startsWith("this is a multipart message in mime format"))
	    	{
	    		isMime = false;
	    		afterHeader = false;
	    		isSimpleText = false;
	    	}
	    }
	    
	    Vector textParts = new Vector();
	    StringBuffer currentTextPart = new StringBuffer();
	    String encoding = null;
	    
	    for(int i = 0; i < parsedBody.length; i++)
	    {
	        if(parsedBody[i].startsWith("-"))
	        {
	            // Within MIME content a dash line ends the current part: any collected text
	            // becomes a TextPart with its charset, or ASCII when none was found, and header
	            // parsing restarts for the next part.
	            if(isMime)
	            {
		            afterHeader = false;
		            isSimpleText = false;
		            if(currentTextPart.toString().length() > 0)
		            {
		            		String finalEncoding = encoding;
		            		if(finalEncoding == null) finalEncoding = "ASCII";
		                textParts.add(new TextPart(currentTextPart.toString(), finalEncoding));
		            }
		            currentTextPart = new StringBuffer();
		            encoding = null;
	            }
	            else
	            {
	                // After a preamble the first dash line only switches MIME handling on; the
	                // flags that need a header stay false.
	                isMime = true;
	            }
	        }
	        else
	        {
	            if(isMime && afterHeader && isSimpleText)
	            {
                    String token = null;
                    if(parsedBody[i].length() > 0 && parsedBody[i].charAt(0) == '\0')
                        token = parsedBody[i].substring(1);
                    else
                        token = parsedBody[i];
                    
                    // A line that is exactly "=20" is dropped. In other lines each "=20" becomes a
                    // space and, only then, a trailing "=" is removed; example "Hello=20world="
                    // becomes "Hello world".
                    if(token.equals("=20"))
                        continue;
                    
                    if(token.indexOf("=20") != -1)
                    {
                        token = token.replaceAll("[=]20", " ");
                        if(token.endsWith("="))
                            token = token.substring(0, token.length() - 1);
                    }
                    
                    currentTextPart.append(token + "\n");
	            }
	            // A blank line ends a plain-text part's header; the lines after it are body.
	            if(isMime && isSimpleText && parsedBody[i].trim().length() == 0) afterHeader = true;
	            // Any line mentioning text/plain, in any case, marks the current part as plain
	            // text.
	            if(isMime && parsedBody[i].toLowerCase().indexOf("text/plain") != -1)
	            {
	                isSimpleText = true;
	            }
	            // Only the first charset found in a plain-text part's header is kept; getCharset
	            // returns null for lines without one, so later header lines can still supply it.
	            if(isMime && !afterHeader && isSimpleText && encoding == null)
	            {
	                //content-type: text/plain; charset="iso-8859-1"
	                encoding = getCharset(parsedBody[i]);
	            }
	        }
	    }
	    // Text still collected at the end, such as a body with no closing boundary, becomes the
	    // last part.
	    if(currentTextPart.toString().length() > 0)
	    {
	    	String finalEncoding = encoding;
	    	if(finalEncoding == null) finalEncoding = "ASCII";
	        textParts.add(new TextPart(currentTextPart.toString(), finalEncoding));
	    }
	    
	    StringBuffer result = new StringBuffer();
	    // Parts are decoded in order and concatenated; a part whose decoding throws is left out.
	    for(int i = 0; i < textParts.size(); i++)
	    {
	        TextPart part = (TextPart)textParts.get(i);
	        try
	        {
	        	result.append(decodeBody(part.getBody(), part.getCharset()));
	        }
	        catch (Throwable t)
	        {
	        }
	    }
	    // HTML conversion runs once on the joined text.
	    return htmlToText(result.toString());
	}
	
    private static String getCharset(String contentType)
    {
        return parseCharset(contentType);
    }
    
    /**
     * Extracts the charset value from a header line. Example: content-type: text/plain;
     * charset="iso-8859-1" gives iso-8859-1: the text after the keyword is ="iso-8859-1", the part
     * after "=" is scanned up to ";", and the quotes are dropped because only letters, digits and
     * - : _ . are kept. Returns null without a keyword or without "=" after it.
     */
    private static String parseCharset(String contentType)
    {
        if(contentType == null) return null;
        
        String keyword = "charset";
        // The keyword is searched case-insensitively, and the offset applies to the original line
        // because lower-casing keeps its length here.
        int start = contentType.toLowerCase().indexOf(keyword);
        if(start == -1) return null;
        
        String after = contentType.substring(start + keyword.length());
        int equalSign = after.indexOf('=');
        if(equalSign == -1) return null;
        
        after = after.substring(equalSign + 1).trim();
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < after.length(); i++)
        {
            char ch = after.charAt(i);
            if(ch == ';')
                break; // done
            
            if((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == ':' || ch == '_' || ch == '.')
                buffer.append(ch);
        }
        return buffer.toString();
    }
    
	// decodes the body bytes with the given charset; the content is returned unchanged on failure
    private static String decodeBody(String content, String charsetName)
    {
        try
        {
            // An unknown or illegal charset name throws here and lands in the catch below.
            CharsetDecoder decoder = Charset.forName(charsetName).newDecoder();
            // getBytes uses the platform default charset, so the decoder receives the string as
            // encoded by that default.
            byte[] body = content.getBytes();
            ByteBuffer buffer = ByteBuffer.allocate(body.length);
            // mark sets position 0, put advances the position, and reset moves it back to 0, so
            // decode reads every byte up to the limit, which is the full length.
            buffer.mark();
            buffer.put(body,0,body.length);
            buffer.reset();
            
            return decoder.decode(buffer).toString();
        }
        catch (Throwable t)
        {
            // On failure the content is returned as it was and the charset name is logged.
            AbstractApplication.log(Level.INFO,"Could not decode email body with encoding ["+charsetName+"]",t);
            return content;
        }
    }
    
	
	/**
	 * Text of one body part and the charset name it is decoded with; both are set once in the
	 * constructor.
	 */
	static public class TextPart 
	{
	    private String body;
	    private String charset;
	    
	    public TextPart(String body, String charset)
	    {
	        this.body = body;
	        this.charset = charset;
	    }
	    
	    public String getBody()
	    {
	        return body;
	    }
	    
	    public String getCharset()
	    {
	        return charset;
	    }
	}
	
	
	
    /**
     * The icon is loaded from the class path on every call.
     */
    public Icon getIcon()
    {
        return new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/emailenv.png"));
    }
    
    public String getDescription()
    {
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.client.desc");
    }
    
    /**
     * Opens a write dialog with only the recipient filled in.
     */
    public void composeTo(String to)
    {
        EmailComposeDialog composeMail = new EmailComposeDialog(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.write"), getProject());
        composeMail.SetTo(to);
        composeMail.setVisible(true);
    }
	
    
    
	/**
	 * Has no settings of its own: a new empty table is returned each time, and incoming settings
	 * are ignored.
	 */
	public Hashtable getSettingsTable() {  return new Hashtable(); }
	public void setSettingsTable(Hashtable settings) {         }
	
}
