/*
 * Shows a mail client panel: a folder tree on the left and, on the right, a toolbar, a text
 * filter, a message table and a message viewer. It also runs a background polling thread that
 * fetches new mail over POP3 or IMAP into MailStore for up to three configured accounts.
 * FoldersPanel builds the folder list and tree, and MessagesPanel loads the selected folder's
 * messages, filters them, adds optional sent-history rows and hands them to the table on the event
 * thread. Read flags live in application storage under READ_FLAG_PREFIX plus a message id or key,
 * and refreshUnreadCounts turns them into unreadCounts, which TreeRenderer paints as bold counts.
 * Layout, sorting and the last folder are saved to project storage by saveSettings and read back
 * by loadSettings. Background tasks, the polling thread and the event thread share the retrieving
 * and stopRequested flags, retrievedKeys and unreadCounts.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSource;
import com.evdevel.EmailsChangedListener;
import com.evdevel.BackgroundTask;
import com.evdevel.data.DataFilterSetting;
import com.evdevel.event.EventArgs;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.event.InputChangedListener;
import com.evdevel.db.DbUtils;
import com.evdevel.project.Project2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.UITreeNode;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelp2;
import com.evdevel.ui.contexthelp.HelpLink;
import com.evdevel.ui.util.ButtonIcons;
import com.evdevel.util.FileUtil;
import com.evdevel.util.Hashing;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.Printer;
import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.UrlUtils;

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
 * Email client.
 */
public final class EmailClient extends ReportPanel implements EmailsChangedListener, ReportSource
{
  /**
   * Mail folders.
   */
  private FoldersPanel folderPanel;

  /**
   * The message table and filter panel.
   */
  private MessagesPanel messagePanel;
  
  /**
   * Pending event.
   */
  private EventArgs pendingEvent;
  
  /**
   * User text filter.
   */
  private SimpleFilterPane filterPane;
  
  /**
   * The last selected folder.
   */
  private String lastSelectedFolder;

  /**
   * Help links are assigned inside getContextHelp and later attached to the side panel, toolbar,
   * table scroll pane and viewer; they stay null until getContextHelp has run, so the constructor
   * calls it before anything builds those components.
   */
  private HelpLink sidePanelHelp;
  private HelpLink toolbarHelp;
  private HelpLink messageTableHelp;
  private HelpLink messagePanelHelp;
  /**
   * Created lazily by getContextHelp; once set, that method returns this same instance on every
   * call.
   */
  private ContextHelp2 contextHelp;
  
  /**
   * Column width key in project storage.
   */
  private static final String COLUMN_WIDTH_KEY = "EmailClient.ColumnWidth";
  
  /**
   * Splitter location key in project storage.
   */
  private static final String SPLITTER_LOCATION_KEY = "EmailClient.SplitterLocation";
  
  /**
   * Sort criteria key in project storage.
   */
  private static final String SORT_CRITERIA_KEY = "EmailClient.SortCriteria";
  
  /**
   * Sort order key in project storage.
   */
  private static final String SORT_ORDER_KEY = "EmailClient.SortOrder";

  /**
   * Last selected mail folder key in project storage.
   */
  private static final String LAST_FOLDER_KEY = "EmailClient.LastSelectedMailFolder";

  /**
   * No message selected.
   */
  private static final EmailMessage EMPTY_MESSAGE = new EmailMessage();

  /**
   * Unread counts.
   */
  private Hashtable unreadCounts = new Hashtable();
  
  /**
   * Message keys.
   */
  private HashSet retrievedKeys = new HashSet();
  
  /**
   * Retrieve lock.
   */
  private static final Object RETRIEVE_LOCK = new Object();
  
  /**
   * Read flag prefix in storage.
   */
  public static final String READ_FLAG_PREFIX = "Email.Read";

  /**
   * Set to true for retrieval in progress.
   */
  private boolean retrieving = false;

  /**
   * Set to stop retrieval.
   */
  private boolean stopRequested = false;

  /**
   * Export path storage key.
   */
  private static final String EXPORT_PATH_KEY = "Last.Email.Export.Path";
  
  /**
   * Constructor.
   * 
   * @param project
   */
  public EmailClient(Project2 project, int sideHelpWidth)
  {
    // The base panel receives the project and side-help width; folderPanel and messagePanel are
    // created only after this call, so they are still null while it runs.
    super(project, sideHelpWidth);
    // Fills the help fields now so that createLeftPanel and MessagesPanel.buildPanel find non-null
    // links to attach.
    getContextHelp();
    // Project events reach onEvent, which refreshes folders only for REFRESH and only while the
    // panel is active.
    getProject().addListener(this);
    AbstractApplication.AddEmailsChangedListener(this);
    // Both inner panels get this client as their runtime, and the folders panel is linked to the
    // messages panel so the two can work together.
    folderPanel = new FoldersPanel(this);
    messagePanel = new MessagesPanel(this);
    folderPanel.setMessagesPanel(messagePanel);

    // The anonymous filter pane reloads the message list whenever it filters;
    // MessagesPanel.matchesFilter reads the text back through GetFilterText during that reload.
    filterPane = new SimpleFilterPane(AbstractApplication.GetResourceBundle())
    {
      @Override
      public void FilterData()
      {
        EmailClient.this.refreshMessages();
      }
    };
    
    // The polling thread started right after this waits one second before its first check, so
    // construction returns before any retrieval begins.
    AbstractApplication.SetSendEmailListener(this);

    // start polling thread
    new PollingThread().start();
  }

  /**
   * @return the Panel title
   */
  @Override
  protected JPanel createHeaderPanel()
  {
    // The header is an empty panel.
    return new JPanel();
  }

  /**
   * @return the Panel description
   */
  @Override
  protected JPanel createFooterPanel()
  {
    // The footer is an empty panel.
    return new JPanel();
  }

  /**
   * @return the Panel left upper
   */
  @Override
  protected JPanel createLeftPanel()
  {
    // The folder tree uses TreeRenderer so account nodes show bold unread counts, and a raised
    // label sits above it as the panel title.
    JPanel panel=new JPanel(new BorderLayout());
    panel.add(folderPanel.buildTree(new TreeRenderer()),BorderLayout.CENTER);
    // Root handles are hidden here and again in onShow, since the tree holds only a flat list of
    // folders.
    folderPanel.getTree().setShowsRootHandles(false);

    JLabel label=new JLabel(Messages.get(AbstractApplication.GetResourceBundle(),
        "email.folders"));
    // A raised single bevel with 2 pixels of padding on every side frames the title label.
    label.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(2,2,2,2)));
    panel.add(label, BorderLayout.NORTH);
    // sidePanelHelp is non-null here only because the constructor called getContextHelp first.
    sidePanelHelp.attach(panel);

    return panel;
  }

  /**
   * @return the Panel left bottom
   */
  @Override
  protected JComponent createContentComponent()
  {
    // Shares the cached panel from buildPanel with createContentPanel, so whichever is called
    // first builds it and the other gets the same instance.
    return messagePanel.buildPanel();
  }

  /**
   * @return the Panel right
   */
  @Override
  protected JPanel createContentPanel()
  {
    // Returns the same panel instance as createContentComponent.
    return messagePanel.buildPanel();
  }

  @Override
  public ContextHelp2 getContextHelp()
  {
    // Built once on first call; inside this block the nested getContextHelp calls return the new
    // field at once, because it is no longer null after the first assignment.
    if (contextHelp == null)
    {
      contextHelp = new ContextHelp2();
      // Six topics are registered; four of them are also kept in fields so specific components can
      // be linked to them.
      getContextHelp().add(ContextHelp.create("emailclient", null));
      getContextHelp().add(sidePanelHelp = ContextHelp.create("emailclient-sidepanel", null));
      getContextHelp().add(ContextHelp.create("emailclient-sent", null));
      getContextHelp().add(toolbarHelp = ContextHelp.create("emailclient-toolbar", null));
      getContextHelp().add(messageTableHelp = ContextHelp.create("emailclient-messagetable", null));
      getContextHelp().add(messagePanelHelp = ContextHelp.create("emailclient-messagepanel", null));
    }
    return contextHelp;
  }

  @Override
  public void onShow()
  {
    // Posts a REFRESH through onEvent, so the folder list reloads now if the panel is active or is
    // queued for processQueuedEvent otherwise.
    folderPanel.getTree().setShowsRootHandles(false);
    onEvent(new EventArgs(EventArgs.REFRESH));
  }
  
  /**
   * Zoom has no effect on this panel.
   */
  @Override
  public void setZoom(double displayObjectZoom)
  {
    // nothing
  }

  @Override
  public String getTitle()
  {
    // The title comes from the resource bundle under the address-book email key.
    return Messages.get(AbstractApplication.GetResourceBundle(), 
        "addressbook.email");
  }

  @Override
  public void loadSettings()
  {
    // load filter and sorting settings
    boolean order = getProject().GetProjectStorage().getBoolean(SORT_ORDER_KEY, true);
    // With nothing stored, sorting defaults to criterion 3 with order true; MessageTable decides
    // what that criterion means.
    int criteria = getProject().GetProjectStorage().getInt(SORT_CRITERIA_KEY, 3);
    messagePanel.messageTable.SetComparatorCriteriaAndOrder(criteria, order);
    
    // -1 marks "no stored divider", which falls back to the proportional overload placing the
    // divider halfway.
    int splitterLocation = getProject().GetProjectStorage().getInt(SPLITTER_LOCATION_KEY, -1);
    if(splitterLocation != -1)
      messagePanel.splitPane.setDividerLocation(splitterLocation);
    else
      messagePanel.splitPane.setDividerLocation(0.5);
    
    // start loading
    folderPanel.suppressSelection();
    // suppressSelection runs just before this, so the next folder rebuild ignores the current tree
    // selection once and the stored last folder can take its place.
    messagePanel.loadData();
    // The filter text is cleared on each settings load, so a reopened project starts with an
    // unfiltered list.
    filterPane.SetFilterText("");
    
    // set column widths
    TableColumnModel col = messagePanel.messageTable.getColumnModel();
    
    // Each column width is read from a key ending in its index, e.g. column 3 uses
    // "EmailClient.ColumnWidth3" and falls back to 100 pixels.
    for(int i = 0; i < col.getColumnCount(); i++)
    {
      TableColumn c = col.getColumn(i);
      
      // Defaults: column 0 gets 350, column 3 gets 100, column 4 gets 50 and every other column
      // gets 200.
      int defaultWidth = 200;
      if (i == 0)
        defaultWidth = 350;
      
      if (i == 3)
        defaultWidth = 100;
      
      if (i == 4)
        defaultWidth = 50;
      
      int width = getProject().GetProjectStorage().getInt(COLUMN_WIDTH_KEY + i, defaultWidth);
      c.setPreferredWidth(width);
      // Setting both preferred and current width applies the stored size at once instead of only
      // as a layout hint.
      c.setWidth(width);
    }
    
    // Read with "" as default; FoldersPanel.refreshData uses this value once, in place of the
    // current selection, and then sets the field to null.
    lastSelectedFolder = getProject().GetProjectStorage().getString(LAST_FOLDER_KEY, "");
  }

  @Override
  public void onEvent(EventArgs eventArgs)
  {
    // delay in-active panels
    if(isActive())
    {
      // Events other than REFRESH are ignored while active; while inactive they go to queueEvent,
      // which keeps only REFRESH.
      if (eventArgs.matches(EventArgs.REFRESH))
      {
        Vector v = new Vector();
        v.add(folderPanel);
        refreshPanels(v);
      }
    }
    else
      queueEvent(eventArgs);
  }

  @Override
  public void saveSettings()
  {
    // store filter and sorting settings
    getProject().GetProjectStorage().setBoolean(SORT_ORDER_KEY, messagePanel.messageTable.GetOrder());
    getProject().GetProjectStorage().setInt(SORT_CRITERIA_KEY, messagePanel.messageTable.GetSelectedCriteria());
    getProject().GetProjectStorage().setInt(SPLITTER_LOCATION_KEY, messagePanel.splitPane.getDividerLocation());
    // selectedFolderName gives the folder's toString text or "" when nothing is selected, and
    // refreshData later selects the node with that same text.
    getProject().GetProjectStorage().setString(LAST_FOLDER_KEY, folderPanel.selectedFolderName());
    
    // store column sizes
    TableColumnModel col = messagePanel.messageTable.getColumnModel();
    
    for(int i = 0; i < col.getColumnCount(); i++)
    {
      // The current width is saved, and loadSettings restores it as both preferred and actual
      // width.
      int width = col.getColumn(i).getWidth();
      getProject().GetProjectStorage().setInt(COLUMN_WIDTH_KEY + i, width);
    }
  }

  @Override
  public void queueEvent(EventArgs eventArgs)
  {
    // Only REFRESH is kept; a newer one replaces an older one, so at most one event waits here.
    if (eventArgs.matches(EventArgs.REFRESH))
      pendingEvent = eventArgs;
  }
  
  @Override
  public void processQueuedEvent()
  {
    // no queue event, start initial load
    if (pendingEvent == null)
    {
      // With no queued event, folders are refreshed only when the tree already has nodes; an empty
      // tree skips refreshPanels entirely.
      Vector v = new Vector();
      
      if(!folderPanel.isTreeEmpty())
        v.add(folderPanel);
      
      if (v.size() > 0)
        refreshPanels(v);
      
      return;
    }
          
    // pendingEvent is only ever set to a REFRESH event, so this test holds whenever the method
    // gets this far.
    if (pendingEvent.matches(EventArgs.REFRESH))
    {
      Vector v = new Vector();
      v.add(folderPanel);
      refreshPanels(v);
    }
    
    // Cleared so the same queued refresh is not replayed the next time the panel becomes active.
    pendingEvent = null;
  }

  /**
   * Reload the folders.
   */
  public void refresh()
  {
    // Same path as showing the panel: root handles are hidden and a REFRESH is posted.
    onShow();
  }
  
  /**
   * Reload messages.
   */
  private void refreshMessages()
  {
    // Only the message panel reloads; the folder tree is left alone. Callers include the filter
    // pane, moves, retrieval and emptying the trash, some of them on background threads.
    Vector v = new Vector();
    v.add(messagePanel);
    refreshPanels(v);
  }
  
  /**
   * Reload all email data.
   */
  public void refreshAll()
  {
    // Reloads the message list only, exactly like refreshMessages.
    refreshMessages();
  }

  /**
   * Mark a message as read.
   * 
   * @param m message
   */
  public void markAsRead(EmailMessage m)
  {
    // Returns early for an already-read message, which skips the storage write, the unread recount
    // and the repaint.
    if(m.isRead())
      return;
    
    m.setRead(true);
    // The flag is stored per message id under READ_FLAG_PREFIX, e.g. "Email.Read" followed by the
    // id, and stays set across sessions.
    AbstractApplication.GetApplicationStorage().setBoolean(READ_FLAG_PREFIX + 
        m.getId(), true);
    
    try
    {
      // Counts are rebuilt before the repaint so the tree shows the new number; a database failure
      // is only logged and the old counts stay cleared.
      refreshUnreadCounts();
    }
    catch(SQLite.Exception e)
    {
      AbstractApplication.log(Level.INFO, "Could not retrieve unread messages");
    }
    
    // Repaints directly on the event thread, otherwise via invokeLater; updateUI on the tree makes
    // it recompute node sizes so a label that changed, such as gaining or losing " (3)", is laid
    // out anew.
    if(EventQueue.isDispatchThread())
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
   * Move messages to another location.
   * 
   * @param v messages
   * @param src source
   * @param dest destination
   */
  public void moveMessages(Vector v, MailAccount src, MailAccount dest)
  {
    // Only messages reporting isMoveable are moved, each through MailStore; the others stay put,
    // and the list reloads once after the loop.
    for(int i = 0; i < v.size(); i++)
    {
      EmailMessage m = (EmailMessage) v.get(i);
      if (m.isMoveable())
        MailStore.moveMessage(src, dest, m);
    }

    refreshMessages();
  }

  /**
   * Refresh unread data.
   * 
   * @throws SQLite.Exception
   */
  public void refreshUnreadCounts() throws SQLite.Exception
  {
    // Cleared first, so a folder whose unread count fell to zero loses its entry and TreeRenderer
    // draws it in the plain font.
    unreadCounts.clear();
    
    // getFolders loads the list lazily, so it includes the sent and trash folders as well as the
    // configured accounts.
    ArrayList folders = folderPanel.getFolders();
    
    for(int i = 0; i < folders.size(); i++)
    {
      MailAccount a = (MailAccount) folders.get(i);
      // A stored key counts as unread unless application storage has a true read flag for it; e.g.
      // keys {k1,k2,k3} with only k1 flagged give a count of 2.
      HashSet s = MailStore.getStoredKeys(a);
      Iterator it = s.iterator();
      int count = 0;
      
      while(it.hasNext())
      {
        String key = (String) it.next();
        if(!AbstractApplication.GetApplicationStorage().getBoolean(
            EmailClient.READ_FLAG_PREFIX + key, false))
          count++;
      }
      
      // Only positive counts are stored, keyed by the folder's integer id, which is the key
      // TreeRenderer looks up.
      if(count > 0)
        unreadCounts.put(IntegerUtils.toInteger(a.getId()), IntegerUtils.toInteger(count));
    }
  }
  
  /**
   * Retrieve emails for a given account.
   * 
   * @param a account
   * @return number of emails
   * @throws Throwable 
   */
  private int retrieveFrom(MailAccount a) throws Throwable
  {
    // Returns how many new messages were stored; any Throwable from the retriever or MailStore
    // goes to startRetrieval's catch.
    int total = 0;
    
    // stop immediately
    if (stopRequested)
      return total;

    MailRetriever retriever = null;
    
    // protocol 0 uses POP3, anything else IMAP
    if(a.getProtocol() == 0)
      retriever = new Pop3Retriever();
    else
      retriever = new ImapRetriever();
    
    // The retriever gets the account's user, password, server, port and security settings before
    // listing messages.
    retriever.configure(a.getUser(), a.getPassword(), a.getServer(), 
        a.getPort(), a.getSecurity());
      
    // Passing the keys MailStore already holds for this account lets the retriever list only new
    // messages, returned as Integer ids.
    Vector messages = retriever.listNewMessages(MailStore.getKeysOf(a));

    for(int i = 0; i < messages.size(); i++)
    {
      // stop request
      if (stopRequested)
        break;

      Integer msgId = (Integer) messages.get(i);
      // Shows progress as position and total, e.g. message 2 of 7 from the account's server.
      AbstractUserInterface.getSessionInfo().showStatus(Messages.get(AbstractApplication.GetResourceBundle(), 
          "email.retrieve.status", (i+1)+"", messages.size()+"", a.getServer()));
      
      // The key joins a hash of the lowercased server and user, separated by a tab, with the
      // retriever's per-message key, so keys differ between accounts and do not depend on the case
      // of those names.
      String msgKey = Hashing.hash(a.getServer().toLowerCase() + "\t" + a.getUser().toLowerCase()) + 
          retriever.keyOf(msgId.intValue());

      // retrievedKeys holds keys from every folder, loaded just before the run, so a message
      // already moved to trash or another folder is not fetched again.
      if(!retrievedKeys.contains(msgKey))
      {
        EmailMessage msg = retriever.fetchMessage(msgId);
        msg.setKey(msgKey);
        MailStore.storeMessage(a, msg);
        total++;
      }
    }
    
    // With no new messages, e.g. because all were known or a stop was requested, the status names
    // the account as user@server.
    if (total == 0)
      AbstractUserInterface.getSessionInfo().showStatus(Messages.get(AbstractApplication.
          GetResourceBundle(), "email.retrieve.nomessage", a.getUser() + 
          "@" + a.getServer()));
    
    // Reached only when no earlier step threw.
    retriever.disconnect();
    
    return total;
  }
  
  /**
   * Check for new POP3 emails.
   */
  private synchronized void startRetrieval()
  {
    // Synchronized only around clearing the flag and launching the task; the task itself waits on
    // RETRIEVE_LOCK, so retrievals from the button and the poller run one after another.
    stopRequested = false;
    
    new BackgroundTask()
    {
      @Override
      public void run()
      {
        // RETRIEVE_LOCK is static, so retrieval runs one at a time across all EmailClient
        // instances.
        synchronized (RETRIEVE_LOCK)
        {
          // setRetrieving(false) means "busy": it disables the retrieve button and enables the
          // stop button.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              messagePanel.setRetrieving(false);
            }
          });

          // wait while busy
          while(isBusy() || Project2.isLocked())
          {
            // Checks once a second until neither isBusy nor Project2.isLocked holds; interruptions
            // are swallowed, so only those two conditions end the wait.
            try
            {
              Thread.sleep(1000);
            }
            catch(InterruptedException e)
            {
              // no op
            }
          }

          // Reloaded inside the lock so that messages stored by an earlier run are skipped by this
          // one.
          reloadRetrievedKeys();

          int total = 0;

          try
          {
            // mail settings
            MailAccount a = AbstractApplication.GetMailSettings();
            // Each of the three accounts is contacted only when it exists and has a non-empty
            // server; their counts are added into total.
            if(a != null && a.getServer().length() > 0)
              total += retrieveFrom(a);

            // contact settings
            a = AbstractApplication.GetMailContactSettings();
            if(a != null && a.getServer().length() > 0)
              total += retrieveFrom(a);

            // project settings
            a = getProject().getProjectMailSettings();
            if (a != null && a.getServer().length() > 0)
              total += retrieveFrom(a);

            // A final status message is shown after all three accounts have been processed.
            AbstractUserInterface.getSessionInfo().showStatus(Messages.get(AbstractApplication.
                GetResourceBundle(), "ds"));
          }
          catch(Throwable e)
          {
            // One failure ends the whole run: if the default account throws, the contact and
            // project accounts are not tried this time.
            AbstractApplication.log(Level.INFO, "Could not retrieve emails from POP3", e);
          }

          // setRetrieving(true) means "idle": retrieve is enabled again and stop is disabled.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              messagePanel.setRetrieving(true);
            }
          });
          
          // refresh
          if(total > 0)
            refreshMessages();
          // Left true after every run; each startRetrieval clears it before launching its task.
          stopRequested = true;
        }
      }
    }.start();
  }

  /**
   * Get the reply text.
   *
   * @param msg email message.
   *
   * @return the reply text.
   */
  private static String buildReplyText(EmailMessage msg, MailAccount account)
  {
    // Builds a blank line, the "wrote" line, From, To, Subject and Date header lines, another
    // blank line, then every body line ending in a newline.
    StringBuffer sb = new StringBuffer();

    sb.append("\n");
    sb.append(Messages.get(AbstractApplication.GetResourceBundle(),
        "email.wrote") + "\n");
    sb.append(Messages.get(AbstractApplication.GetResourceBundle(),"email.from") + ": ");
    sb.append(msg.getFrom());
    sb.append("\n");
    sb.append(Messages.get(AbstractApplication.GetResourceBundle(),"email.to") + ": ");
    sb.append(msg.getTo());
    sb.append("\n");
    sb.append(Messages.get(AbstractApplication.GetResourceBundle(),"email.subject1") + ": ");
    sb.append(msg.getSubject());
    sb.append("\n");

    // The stored date is a Julian day number converted to a Gregorian date for the formatter, then
    // the message time is appended as text.
    String date = AbstractApplication.GetDateFormatter().format(
      new JulianDay(msg.getDate()).GetGregorianDate()) +
      " " + MessageTable.GetFormattedTimeInSeconds(msg.getTime());

    sb.append(Messages.get(AbstractApplication.GetResourceBundle(),
        "email.date") + ": ");
    sb.append(date);
    sb.append("\n");

    sb.append("\n");

    // The body lines come straight from getBody for the account and are not run through
    // getMessageBody.
    String[] lines = msg.getBody(account);
    
    for(int i = 0; i < lines.length; i++)
    {
      sb.append(lines[i] + "\n");
    }

    return sb.toString();
  }

  /**
   * Get the forward message text.
   *
   * @param msg email message.
   *
   * @return the forward message text.
   */
  private static String buildForwardText(EmailMessage msg, MailAccount account)
  {
    // Same layout as buildReplyText, but the line after the leading blank uses the
    // forwarded-message key instead of "wrote".
    StringBuffer sb = new StringBuffer();

    sb.append("\n");
    sb.append(Messages.get(AbstractApplication.GetResourceBundle(),
        "fwd.message") + "\n");    
    sb.append(Messages.get(AbstractApplication.GetResourceBundle(),
        "email.from") + ": ");
    sb.append(msg.getFrom());
    sb.append("\n");
    sb.append(Messages.get(AbstractApplication.GetResourceBundle(),
        "email.to") + ": ");
    sb.append(msg.getTo());
    sb.append("\n");
    sb.append(Messages.get(AbstractApplication.GetResourceBundle(),
        "email.subject1") + ": ");
    sb.append(msg.getSubject());
    sb.append("\n");

    String date = AbstractApplication.GetDateFormatter().format(
      new JulianDay(msg.getDate()).GetGregorianDate()) +
      " " + MessageTable.GetFormattedTimeInSeconds(msg.getTime());

    sb.append(Messages.get(AbstractApplication.GetResourceBundle(),
        "email.date") + ": ");
    sb.append(date);
    sb.append("\n");

    sb.append("\n");

    String[] lines = msg.getBody(account);
    
    for(int i = 0; i < lines.length; i++)
    {
      sb.append(lines[i] + "\n");
    }

    return sb.toString();
  }

  /**
   * Check if a line is a boundary line.
   * 
   * @param s line to check
   * @param next next string line
   * @return true for a boundary line, false otherwise
   */
  private static boolean isBoundaryLine(String s, String next)
  {
    // Returns true when the trimmed line is empty or all dashes, e.g. "" or "----". A line
    // starting with '-' is also true unless the next line starts with content-type or
    // content-transfer-encoding, e.g. "--abc" before "Content-Type: text/plain" is false. Any line
    // not starting with '-' is false.
    String sLower = s.toLowerCase().trim();
    
    boolean mask = true;
    
    for(int i = 0; i < sLower.length(); i++)
    {
      if (sLower.charAt(i) != '-')
      {
        mask = false;
        break;
      }
    }
    
    if (mask)
      return true;
    
    // Leading whitespace is ignored here because the test runs on the trimmed, lowercased copy.
    boolean start = sLower.startsWith("-");
    
    if (start && next != null && 
        (next.toLowerCase().trim().startsWith("content-type") || 
        next.toLowerCase().trim().startsWith("content-transfer-encoding")))
      return false;
    
    return start;
  }
  
  /**
   * Extract text from html.
   * 
   * @param s html
   * @return text
   */
  private static String htmlToText(String s)
  {
    // do not process normal text
    if (s.toLowerCase().indexOf("<html>") == -1)
      return s;
    
    // remove head, styles and scripts
    String t = UrlUtils.removeHead(s);
    // Only input that contains a literal <html> tag, in any letter case, gets here; other text was
    // returned unchanged.
    t = UrlUtils.removeStyles(t);
    t = UrlUtils.removeScripts(t);
    
    // remove all sort of linebreaks
    String[] rgs = UrlUtils.joinLines(t, "\n");
    // The text is joined into lines and its spacing normalized; the result is what getMessageBody
    // returns for HTML bodies.
    String res = UrlUtils.normalizeSpaces(rgs);
    
    return res;
  }
  
  @Override
  public Icon getIcon()
  {
    // The icon is loaded through the system class loader from the UI resources.
    return new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/email.png"));
  }

  @Override
  public String getDescription()
  {
    // The description text comes from the resource bundle.
    return Messages.get(AbstractApplication.GetResourceBundle(),
        "email.client.desc");
  }
  
  /**
   * Compose a message to.
   * 
   * @param to e-mail address
   */
  public void composeTo(String to)
  {
    // Unlike the toolbar and menu actions, this opens the dialog without checking
    // HasAnyEmailConfigured.
    EmailComposeDialog d = new EmailComposeDialog(Messages.get(AbstractApplication
        .GetResourceBundle(), "email.write"), getProject());
    d.SetTo(to);
    d.setVisible(true);
  }
  
  /**
   * Reload retrieved keys.
   */
  public void reloadRetrievedKeys()
  {
    // Keys are gathered from every folder getFolders returns, including sent and trash.
    retrievedKeys.clear();
    retrievedKeys.addAll(MailStore.getAllKeys(folderPanel.getFolders()));
  }

  private ImageIcon tinyIconOf(AbstractAction a)
  {
    // Reads the custom "TINY_ICON" value; only the write, reply and forward actions set it, so any
    // other action gives null.
    return (ImageIcon) a.getValue("TINY_ICON");
  }
  
  /**
   * Write email action.
   */
  class WriteEmailAction extends AbstractAction
  {
    public WriteEmailAction()
    {
      // "SmallIcon" and "ShortDescription" are the string values of Action.SMALL_ICON and
      // Action.SHORT_DESCRIPTION, so toolbar buttons pick up the icon and tooltip.
      putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/write.png")));
      putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/write16.png")));
      putValue("ShortDescription", Messages.get(
          AbstractApplication.GetResourceBundle(), "email.write"));
    }

    public void actionPerformed(ActionEvent ev)
    {
      // The dialog title reuses the action's description; the dialog is shown only when at least
      // one sender account is configured, otherwise an error box appears.
      EmailComposeDialog d = new EmailComposeDialog((String) getValue("ShortDescription"), getProject());
      if (!d.HasAnyEmailConfigured())
      {
        String msg = Messages.get(AbstractApplication.GetResourceBundle(), "mail.no.sender");
        String title = Messages.get(AbstractApplication.GetResourceBundle(), "error");
        
        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      d.setVisible(true);
    }
  }

  /**
   * Reply to email action.
   */
  class ReplyEmailAction extends AbstractAction
  {
    public ReplyEmailAction()
    {
      putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/reply.png")));
      putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/reply16.png")));
      putValue("ShortDescription", Messages.get(
          AbstractApplication.GetResourceBundle(), "email.reply"));
    }
    
    public void actionPerformed(ActionEvent ev)
    {
      // Does nothing without a selected message; with several rows selected it uses whatever
      // GetSelectedMessage returns.
      EmailMessage msg = messagePanel.selectedMessage();
      if(msg == null)
        return;
      
      EmailComposeDialog d = new EmailComposeDialog((String) getValue("ShortDescription"), getProject());

      if (!d.HasAnyEmailConfigured())
      {
        String m = Messages.get(AbstractApplication.GetResourceBundle(), "mail.no.sender");
        String title = Messages.get(AbstractApplication.GetResourceBundle(), "error");
        
        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), m, title, JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      // "Re: " is always prepended, so replying to "Re: Hi" gives "Re: Re: Hi"; the recipient is
      // the original sender.
      d.SetSubject("Re: " + msg.getSubject());
      d.SetTo(msg.getFrom());
      // The quoted body is built from the folder selected at click time.
      d.SetMessage(EmailClient.buildReplyText(msg, folderPanel.selectedFolder()));
      d.setVisible(true);
    }
  }

  /**
   * Forward email action.
   */
  class FwdEmailAction extends AbstractAction
  {
    public FwdEmailAction()
    {
      putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/forward.png")));
      putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/forward16.png")));
      putValue("ShortDescription", Messages.get(
          AbstractApplication.GetResourceBundle(), "email.fwd"));
    }
    
    public void actionPerformed(ActionEvent ev)
    {
      EmailMessage msg = messagePanel.selectedMessage();
      if(msg == null)
        return;
      
      EmailComposeDialog d = new EmailComposeDialog((String) getValue(
          "ShortDescription"), getProject());
      
      if (!d.HasAnyEmailConfigured())
      {
        String m = Messages.get(AbstractApplication.GetResourceBundle(), "mail.no.sender");
        String title = Messages.get(AbstractApplication.GetResourceBundle(), "error");
        
        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), 
            m, title, JOptionPane.ERROR_MESSAGE);
        
        return;
      }
      
      // Only subject and body are filled; the recipient is left for the user to enter.
      d.SetSubject("Fwd: " + msg.getSubject());
      d.SetMessage(EmailClient.buildForwardText(msg, folderPanel.selectedFolder()));
      d.setVisible(true);
    }
  }

  /**
   * Send to trash action.
   */
  class SendToTrashAction extends AbstractAction
  {
    public SendToTrashAction()
    {
      putValue("SmallIcon", ButtonIcons.TRASH_ICON);
      putValue("ShortDescription", Messages.get(AbstractApplication.GetResourceBundle(), "send.to.trash"));
    }
    
    public void actionPerformed(ActionEvent ev)
    {
      // Every selected message goes from the current folder to the trash folder; moveMessages
      // skips any that are not movable.
      Vector v = messagePanel.selectedMessages();
      if(v.size() == 0)
        return;
      
      moveMessages(v, folderPanel.selectedFolder(), MailAccount.trashFolder());
    }    
  }
  
  /**
   * Empty trash action.
   */
  class EmptyTrashAction extends AbstractAction
  {
    public EmptyTrashAction()
    {
      putValue("SmallIcon", ButtonIcons.EMPTY_TRASH_ICON);
      putValue("ShortDescription", Messages.get(AbstractApplication.GetResourceBundle(), "empty.trash"));
    }
    
    public void actionPerformed(ActionEvent ev)
    {
      // The wait dialog is created here but shown and cancelled through invokeLater, so its UI
      // work stays on the event thread while the trash is emptied in the background.
      final PleaseWait w= new PleaseWait(null,
                               AbstractUserInterface.getMainFrame(),Messages.get(AbstractApplication.GetResourceBundle(),
        "reg.send.wait"),false);
      
      new BackgroundTask()
      {
        @Override
        public void run()
        {
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              w.showDirectly();
            }
          });

          MailStore.emptyTrash();
          
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              w.cancel();
            }
          });          
          
          // Called from the background task, after the cancel has been queued.
          refreshMessages();
        }
      }.start();
    }
    
  }
  
  class ExportEmail extends AbstractAction
  {
    public ExportEmail()
    {
      putValue("ShortDescription", Messages.get(AbstractApplication.GetResourceBundle(), "export.email"));
      putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/export.png")));
    }
    
    public void actionPerformed(ActionEvent ev)
    {
      // Exports only the single message GetSelectedMessage returns.
      EmailMessage m = messagePanel.selectedMessage();
      if(m == null)
        return;
      
      // get last export path
      String sLast = AbstractApplication.GetApplicationStorage().getString(EXPORT_PATH_KEY, System.getProperty("user.home")); 
      JFileChooser chooser = new JFileChooser(sLast);
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      
      if (chooser.showOpenDialog(AbstractUserInterface.getMainFrame()) != 
        JFileChooser.APPROVE_OPTION)
        return;
      
      File f = chooser.getSelectedFile();
      if (f == null)
        return;
      
      // The parent directory of the chosen file is stored, so the next export opens there.
      AbstractApplication.GetApplicationStorage().setString(EXPORT_PATH_KEY, 
          f.getParentFile().getAbsolutePath());
      
      // Writes the same header-and-body text that printing uses.
      String s = buildPrintText(m, folderPanel.selectedFolder());
      FileUtil.writeString(f.getAbsolutePath(), s);
    }
  }
  
  
  /**
   * Print email action.
   */
  class PrintEmailAction extends AbstractAction
  {
    public PrintEmailAction()
    {
      putValue("ShortDescription", Messages.get(AbstractApplication.GetResourceBundle(), "action.print"));
      putValue("SmallIcon", ButtonIcons.PRINT_ICON);
    }
    
    public void actionPerformed(ActionEvent ev)
    {
      // Prints only the single selected message, in a background task.
      EmailMessage m = messagePanel.selectedMessage();
      if(m == null)
        return;
      
      printMessage(m);
    }
  }
  
  /**
   * Stop retrieving action.
   */
  class StopRetrievingAction extends AbstractAction
  {
    public StopRetrievingAction()
    {
      putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/Stop.png")));
      putValue("ShortDescription", Messages.get(AbstractApplication.
                                                       GetResourceBundle(),"o.t"));
    }
    
    public void actionPerformed(ActionEvent ev)
    {
      // retrieveFrom checks this flag before each account and between messages, so a fetch already
      // in progress finishes first.
      stopRequested = true;
    }
  }
  
  /**
   * Retrieve emails action.
   */
  class RetrieveEmailsAction extends AbstractAction
  {
    public RetrieveEmailsAction()
    {
      putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/get-mail.png")));
      putValue("ShortDescription", Messages.get(AbstractApplication.
                                                GetResourceBundle(),"email.retrieve"));
    }
    
    public void actionPerformed(ActionEvent ev)
    {
      // Queues a retrieval; it waits for RETRIEVE_LOCK if a run is already going.
      startRetrieval();
    }
  }

  /**
   * Shows a context menu.
   * 
   * @param c component
   * @param x
   * @param y
   */
  public void showContextMenu(JComponent c, int x, int y)
  {
    // Captured as final so each move item acts on the messages selected when the menu opened; no
    // menu appears when nothing is selected.
    final Vector selected = messagePanel.selectedMessages();
    if (selected.size() == 0)
      return;
    
    JPopupMenu popup = new JPopupMenu();

    AbstractAction a1 = new WriteEmailAction();
    // Menu items use new action instances with the 16-pixel icon from tinyIconOf instead of the
    // toolbar icon.
    JMenuItem i1 = new JMenuItem((String) a1.getValue("ShortDescription"),
                                 tinyIconOf(a1));
    i1.addActionListener(a1);
    popup.add(i1);
    
    AbstractAction a2 = new ReplyEmailAction();
    JMenuItem i2 = new JMenuItem((String) a2.getValue("ShortDescription"),
                                 tinyIconOf(a2));
    i2.addActionListener(a2);
    popup.add(i2);
    
    AbstractAction a3 = new FwdEmailAction();
    JMenuItem i3 = new JMenuItem((String) a3.getValue("ShortDescription"),
                                 tinyIconOf(a3));
    i3.addActionListener(a3);
    popup.add(i3);
    
    // build move menu
    if (messagePanel.hasMovableSelection())
    {
      popup.addSeparator();
      
      ArrayList folders = folderPanel.getFolders();      
      for(int i = 0; i < folders.size(); i++)
      {
        final MailAccount a = (MailAccount) folders.get(i);
        // The folder with id 3 gets no move item.
        if(a.getId() == 3)
        	continue;
        
        JMenuItem m = new JMenuItem(Messages.get(AbstractApplication.GetResourceBundle(), "email.move.to", a.toString()), ButtonIcons.MOVE_ICON);
        m.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ev)
          {
            // The source folder is read when the item is clicked, not when the menu was built.
            moveMessages(selected, folderPanel.selectedFolder(), a);
          }          
        });

        popup.add(m);
      }
    }
    
    // show menu
    popup.show(c, x, y);
  }

  public static String getMessageBody(EmailMessage msg)
  {
    // getBody is called with a null account, unlike the reply, forward and print builders.
    String[] lines = msg.getBody(null);
    // Lines for which isBoundaryLine is true get a leading '\0', so they no longer start with '-'
    // and the main loop treats them as text; only unmarked lines starting with '-', such as
    // "--abc" before a Content-Type line, act as part separators.
    String[] lines2 = new String[lines.length];

    for(int i = 0; i < lines.length; i++)
    {
      // boundary lines wrapped
      if (isBoundaryLine(lines[i], i < lines.length-1 ? lines[i + 1] : null))
        lines2[i] = '\0' + lines[i];
      else
        lines2[i] = lines[i];
    }
    
    // All three flags start true, so a plain body appends every line from the first. A first line
    // with the MIME preamble sets them false, so nothing is kept until a separator and a
    // text/plain header followed by a blank line.
    boolean append = true;
    boolean foundEmpty = true;
    boolean foundText = true;
    
    if (lines2.length > 0)
    {
      String s = lines2[0].trim().toLowerCase();
      if (s.startsWith("this is a multi-part message in mime format") || 
          s.startsWith("this is a multipart message in mime format"))
      {
        append = false;
        foundEmpty = false;
        foundText = false;
      }
    }

    Vector<DecodedPart> decodedParts = new Vector<DecodedPart>();
    StringBuffer sb = new StringBuffer();
    String charset = null;
    
    for(int i = 0; i < lines2.length; i++)
    {
      // A separator seen while append is false only turns append on. When append is true, the text
      // collected so far is saved with its charset, or "ASCII" when none was found, and all state
      // resets to wait for the next text/plain header.
      if(lines2[i].startsWith("-"))
      {
        // skip a boundary line
        if (append)
        {
          append = true;
          foundEmpty = false;
          foundText = false;
          
          if (sb.toString().length() > 0)
            decodedParts.add(new DecodedPart(sb.toString(), charset == null ? "ASCII" : charset));
          
          sb = new StringBuffer();
          charset = null;
        }
        
        else
          append = true;
      }
      else
      {
        // encoding line
        if (append && foundEmpty && foundText)
        {
          String s = null;
          // Removes the '\0' marker added above before the line is kept.
          if (lines2[i].length() > 0 && lines2[i].charAt(0) == '\0')
            s = lines2[i].substring(1);
          else
            s = lines2[i];

          // A line of exactly "=20" is dropped. Lines containing "=20" get each one replaced by a
          // space and lose one trailing '=', e.g. "Hello=20world=" becomes "Hello world".
          if(s.equals("=20"))
            continue;
          
          if(s.indexOf("=20") != -1)
          {
            s = s.replaceAll("[=]20", " ");
            
            if (s.endsWith("="))
              s = s.substring(0, s.length()-1);
          }
                
          sb.append(s + "\n");
        }
          
        // find first empty line between paragraphs
        if(append && foundText && lines2[i].trim().length() == 0)
          foundEmpty = true;
        
        // find text start
        if(append && lines2[i].toLowerCase().indexOf("text/plain") != -1)
          foundText = true;

        // wait till first empty line
        if (append && !foundEmpty && foundText && charset == null)
          charset = charsetOf(lines2[i]);
      }
    }
    
    // save last if necessary
    if (sb.toString().length() > 0)
      decodedParts.add(new DecodedPart(sb.toString(), charset == null ? "ASCII" : charset));

    // there can be several text parts, decode and concatenate both
    StringBuffer result = new StringBuffer();

    // Parts are decoded one by one and joined with no separator; a part that throws is left out.
    for(int i = 0; i < decodedParts.size(); i++)
    {
      DecodedPart part = (DecodedPart) decodedParts.get(i);

      try
      {
        String s2 = decodeBody(part.getText(), part.getCharset());
        result.append(s2);
      }
      catch(Throwable e)
      {
        // no op
      }
    }
    
    // HTML stripping applies to the joined text of all parts at once.
    return EmailClient.htmlToText(result.toString());
  }

  private static String charsetOf(String s)
  {
    // Returns parseCharset's result unchanged.
    String charset = EmailClient.parseCharset(s);

    return charset;
  }
  
  private static String parseCharset(String s)
  {
    if (s == null)
      return null;
    
    // The first "charset" in any case is found, then the first '=' after it; either one missing
    // gives null.
    int iCharset = s.toLowerCase().indexOf("charset");
    if (iCharset == -1)
      return null;

    String charset = s.substring(iCharset + "charset".length());
    int iEq = charset.indexOf('=');
    
    if (iEq == -1)
      return null;

    // Keeps letters, digits, '-', ':', '_' and '.' up to the first ';' and drops quotes and
    // spaces, e.g. charset="ISO-8859-1"; format=flowed gives ISO-8859-1.
    charset = charset.substring(iEq + 1).trim();

    StringBuffer sb = new StringBuffer();

    for(int i = 0; i < charset.length(); i++)
    {
      char c = charset.charAt(i);

      if(c == ';')
        break;

      if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ||
          (c == '-') || (c == ':') || (c == '_') || (c == '.'))
        sb.append(c);
    }

    return sb.toString();
  }

  private static String decodeBody(String bodyString, String theCharset)
  {
    CharsetDecoder decoder = null;
    
    try
    {
      // An unknown or illegal charset name throws here, which the catch turns into a log entry
      // plus the unchanged input.
      Charset charset = Charset.forName(theCharset);
      decoder = charset.newDecoder();
      
      // Convert the String to a byte array
      byte[] byteArray = bodyString.getBytes();
      // The buffer is marked at position 0, filled, then reset to 0 so decode reads every byte;
      // without the reset the position would sit at the end and decode would see nothing.
      ByteBuffer bbuf = ByteBuffer.allocate(byteArray.length);
      int limit = byteArray.length;
      bbuf.mark();
      bbuf.put(byteArray, 0, limit);
      bbuf.reset();
      
      // Convert any encoded bytes
      return decoder.decode(bbuf).toString();
    }
    catch(Throwable e)
    {
      AbstractApplication.log(Level.INFO, "Could not decode email body with " +
          "encoding [" + theCharset + "]", e);
    }
    
    // Also reached when the bytes are malformed for the charset, because a fresh decoder reports
    // such input as an exception.
    return bodyString;
  }

  /**
   * Print a message in a background task.
   * 
   * @param m message
   */
  private void printMessage(final EmailMessage m)
  {
    new BackgroundTask()
    {
      @Override
      public void run()
      {
        // The selected folder is read on the background thread when the task runs.
        Printer.printText(EmailClient.buildPrintText(m, folderPanel.selectedFolder()));
      }
    }.start();
  }

  /**
   * Get the printable message text.
   *
   * @param msg email message.
   *
   * @return the message text with its headers.
   */
  private static String buildPrintText(EmailMessage msg, MailAccount account)
  {
    // Same header block as reply and forward but with no leading lines; print and export both use
    // it.
    StringBuffer sb = new StringBuffer();

    sb.append(Messages.get(AbstractApplication.GetResourceBundle(),
        "email.from") + ": ");
    sb.append(msg.getFrom());
    sb.append("\n");
    sb.append(Messages.get(AbstractApplication.GetResourceBundle(),
        "email.to") + ": ");
    sb.append(msg.getTo());
    sb.append("\n");
    sb.append(Messages.get(AbstractApplication.GetResourceBundle(),
        "email.subject1") + ": ");
    sb.append(msg.getSubject());
    sb.append("\n");

    String date = AbstractApplication.GetDateFormatter().format(
      new JulianDay(msg.getDate()).GetGregorianDate()) +
      " " + MessageTable.GetFormattedTimeInSeconds(msg.getTime());

    sb.append(Messages.get(AbstractApplication.GetResourceBundle(),
        "email.date") + ": ");
    sb.append(date);
    sb.append("\n");

    sb.append("\n");

    String[] lines = msg.getBody(account);
    
    for(int i = 0; i < lines.length; i++)
    {
      sb.append(lines[i] + "\n");
    }

    return sb.toString();
  }

  private class TreeRenderer extends DefaultTreeCellRenderer
  {
    /**
     * Fixed 12-point Dialog fonts: plain for folders with no unread entry, bold for folders with
     * one.
     */
    private Font mPlainFont=new Font("Dialog",Font.PLAIN,12);
    private Font mBoldFont=new Font("Dialog",Font.BOLD,12);

    public TreeRenderer()
    {
      super();
      // Folder leaves are drawn without an icon.
      setLeafIcon(null);
    }

    /**
     * @see javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
     */
    @Override
    public Component getTreeCellRendererComponent(JTree theTree, Object theValue, 
        boolean selected, boolean theExpanded, boolean theLeaf, int theRow, 
        boolean theHasFocus)
    {
      // The base renderer sets colors and selection state first; only text and font are changed
      // afterwards.
      Component c = super.getTreeCellRendererComponent(theTree, theValue,
          selected, theExpanded, theLeaf, theRow, theHasFocus);

      if(theValue != null)
      {
        // Every tree node is cast to UITreeNode, and only MailAccount user objects get custom
        // text.
        UITreeNode n = (UITreeNode)theValue;
        if(n.getUserObject() instanceof MailAccount)
        {
          // access regular data
          MailAccount a = (MailAccount) n.getUserObject();
          Integer key = IntegerUtils.toInteger(a.getId());
          // Without an entry the plain folder name is shown; with one the count is appended in
          // bold, e.g. "Inbox (3)".
          if(!unreadCounts.containsKey(key))
          {
            setFont(mPlainFont);
            setText((a).toString());
          }
          else
          {
            Integer count = (Integer) unreadCounts.get(key);
            setText((a).toString() + " (" + count.toString() + ")");
            setFont(mBoldFont);
          }
        }
      }

      return c;
    }
  }

  class MessagesPanel extends AbstractReportPanel implements InputChangedListener
  {
    /**
     * getResultSet hands this to the base panel after CleanupAll; refreshData reads its rows as
     * sent-history records.
     */
    private ResultSet sentHistory = new ResultSet();
    private MessageTable messageTable = new MessageTable();
    private EmailMessagePanel messageViewer;
    
    /**
     * One key per folder type, e.g. type 4 uses this prefix followed by 4, storing the id of the
     * last message selected in that folder.
     */
    private static final String SELECTED_TYPE_KEY = "EmailClient.SelectedMessage.ForType";

    private JPanel panel;
    private JSplitPane splitPane;
    private JButton trashButton;
    private JButton emptyTrashButton;
    private JButton retrieveButton;
    private JButton stopButton;
    
    /**
     * Constructor
     * 
     * @param theRuntime
     */
    public MessagesPanel(ReportPanel theRuntime)
    {
      super(theRuntime);
      messageViewer = new EmailMessagePanel(EmailClient.this);

      // On each selection change the viewer shows the message or EMPTY_MESSAGE, the buttons follow
      // whether movable mail is selected, the id is saved for the folder type, and markAsRead
      // runs.
      messageTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
      {
        public void valueChanged(ListSelectionEvent ev)
        {
         EmailMessage m = messageTable.GetSelectedMessage();
         if(m == null)
         {
           m = EMPTY_MESSAGE;
           updateButtons(false);
         }
         else
           updateButtons(messageTable.HasAnyMovableEmailsSelected());
         
         messageViewer.SetMessage(m, folderPanel.selectedFolder());
         getProject().GetProjectStorage().setString(SELECTED_TYPE_KEY +
             folderPanel.selectedFolderType(), m.getId());  
         markAsRead(m);
        }
      });

      // put the data
      splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
      
      // The popup is checked on both press and release because Swing platforms differ in which
      // event reports isPopupTrigger.
      messageTable.addMouseListener(new MouseListener()
      {
        public void mouseClicked(MouseEvent ev)
        {
        }

        public void mouseEntered(MouseEvent ev)
        {
        }

        public void mouseExited(MouseEvent ev)
        {
        }

        public void mousePressed(MouseEvent ev)
        {
          showPopup(ev);
        }

        public void mouseReleased(MouseEvent ev)
        {
          showPopup(ev);
        }

        private void showPopup(MouseEvent ev)
        {
          if (!ev.isPopupTrigger())
            return;

          // A right-clicked row becomes the only selection so the menu acts on it; a click below
          // the last row leaves the selection as it was.
          final int selectedIndex = messageTable.rowAtPoint(ev.getPoint());
          if (selectedIndex != -1)
          {
            messageTable.getSelectionModel().clearSelection();
            messageTable.getSelectionModel().addSelectionInterval(selectedIndex, 
                selectedIndex);
          }

          showContextMenu((JComponent) ev.getComponent(), ev.getX(), ev.getY());
        }        
      });

      messageTable.addKeyListener(new KeyListener()
      {
        public void keyPressed(KeyEvent ev)
        {
          // nothing
        }

        public void keyReleased(KeyEvent ev)
        {
          // nothing	
        }

        public void keyTyped(KeyEvent ev)
        {
          // Only an unmodified Delete acts, and only through the trash button, so it obeys the
          // same enabled state as the toolbar.
          if (ev.getKeyChar() != KeyEvent.VK_DELETE || ev.getModifiers() != 0)
            return;
          
          if (trashButton.isEnabled())
            trashButton.doClick();
        }
      });
    }

    public boolean hasMovableSelection()
    {
      return messageTable.HasAnyMovableEmailsSelected();
    }
    
    public EmailMessage selectedMessage()
    {
      return messageTable.GetSelectedMessage();      
    }
    
    public Vector selectedMessages()
    {
      return messageTable.GetSelectedMessages();
    }
    
    @Override
    public AbstractResultSet getResultSet()
    {
      // Cleanup runs on every call before the result set is returned.
      sentHistory.CleanupAll();
      return sentHistory;
    }

    @Override
    public JulianDay getStartDate()
    {
      return null;
    }

    @Override
    public JulianDay getEndDate()
    {
      return null;
    }

    @Override
    public int getMaxRows()
    {
      return -1;
    }

    @Override
    public String getPanelId()
    {
      return "EmailClient.MessagesPanel";
    }

    @Override
    public String getTableName()
    {
      // The table name comes from the selected folder's id, or -1 when nothing is selected.
      return DbUtils.tableName(folderPanel.selectedFolderType());
    }

    @Override
    public int getDisplayMode()
    {
      return 1;
    }
    
    private boolean matchesFilter(EmailMessage m)
    {
      // The search is a case-insensitive substring match over from, to, subject, cc, attachment
      // names and then body lines; the first hit returns true, and an empty filter matches every
      // message.
      String f = filterPane.GetFilterText().toLowerCase();
      
      // check out in various fields
      if(m.getFrom().toLowerCase().indexOf(f) != -1)
        return true;
      
      if(m.getTo().toLowerCase().indexOf(f) != -1)
        return true;
      
      if(m.getSubject().toLowerCase().indexOf(f) != -1)
        return true;
      
      if(m.getCc().toLowerCase().indexOf(f) != -1)
        return true;
      
      if(m.getAttachmentNames().toLowerCase().indexOf(f) != -1)
        return true;
      
      // Body lines come from the selected folder, and a null body is skipped.
      String[] lines = m.getBody(folderPanel.selectedFolder());
      if(lines != null)
      {
        for(int i = 0; i < lines.length; i++)
        {
          if(lines[i].toLowerCase().indexOf(f) != -1)
            return true;
        }
      }
      
      return false;
    }
    
    @Override
    public void refreshData()
    {
      // The selected row is saved before reload so SelectMessageOrRow can fall back to it along
      // with the stored message id.
      final int row = messageTable.getSelectedRow();
      final Vector v = new Vector();
      
      // retrieve "local" messages
      Vector msgs = MailStore.loadMessages(folderPanel.selectedFolder());
      
      // add only filtered
      for(int i = 0; i < msgs.size(); i++)
      {
        EmailMessage m = (EmailMessage) msgs.get(i);
        if(matchesFilter(m))
          v.add(m);
      }

      // retrieve sent history if set
      if(AbstractApplication.ShowHistoryInSent())
      {
        // Each history row is a String[] read by index: 0 from, 1 to, 2 subject, 3 date, 4 cc, 5
        // folder id, 6 body, 7 uid, 8 read, 9 id, 10 key.
        Vector rows = sentHistory.GetRows();
        
        if (rows!= null)
        {
          for(int i = 0; i < rows.size(); i++)
          {
            String[] s = (String[]) rows.get(i);
            
            // additional message data
            EmailMessage m = new EmailMessage();
            String sFrom = s[0];
            String sTo = s[1];
            String sSubject = s[2];
            String sDate = s[3];
            String sCc = s[4];
            String sFolderId = s[5];
            String sBody = s[6];
            String sUid = s[7];
            String sRead = s[8];
            String sId = s[9];
            String sKey = s[10];
            
            // Only the text "1" counts as read.
            boolean read = sRead.equals("1");
            // A non-numeric id throws NumberFormatException, which is not caught here.
            int id = Integer.parseInt(sId);
            int uid = -1;
            
            // A uid that fails to parse leaves -1, which marks the row as an old message below.
            try
            {
              uid = Integer.parseInt(sUid);
            }
            catch(Throwable e)
            {
              // no op
            }
            
            // set flags
            m.setId(id);
            m.setKey(sKey);
            m.setRead(read);
            
            // normal message data
            m.setFrom(sFrom);
            m.setTo(sTo);
            m.setSubject(sSubject);
            m.setDateText(sDate);
            // The value from column 4 is stored as Cc, and the column 5 value is parsed below as
            // the folder id.
            m.setCc(sCc);
            // The stored body is one string split on newlines into lines.
            m.setBody(sBody.split("\n"));
            
            // set folder ID
            int mailFolderId = -1;
            // A blank or null folder id leaves -1; a non-numeric one throws.
            if(sFolderId != null && sFolderId.trim().length() > 0)
              mailFolderId = Integer.parseInt(sFolderId.trim());
            
            // flag for old messages
            if (uid == -1)
              m.setUidText(sUid);
            else
            {
              // Uid and folder id are set only when the uid parsed; for old messages the raw uid
              // text is kept and the folder id is not applied.
              m.setUid(uid);
              m.setFolderId(mailFolderId);              
            }
            
            if(matchesFilter(m))
            {
              // Only history-built messages are marked included before joining the list.
              m.markIncluded();
              v.add(m);
            }
          }
        }
      }
      
      try
      {
        // Recounted on every reload so tree labels match the data; failures are only logged.
        refreshUnreadCounts();
      }
      catch(SQLite.Exception e)
      {
        AbstractApplication.log(Level.INFO, "Could not retrieve the number of unread emails", e);
      }
      
      // Read before invokeLater so the runnable selects the key stored for the folder type as it
      // was at reload time.
      final String selKey = getProject().GetProjectStorage().getString(SELECTED_TYPE_KEY + 
        folderPanel.selectedFolderType(), null);
      
      // update UI
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          // Table, tree and selection are all updated together on the event thread after the data
          // was gathered.
          messageTable.SetMessages(v, folderPanel.selectedFolderType(), true);
          folderPanel.getTree().repaint();
          // updateUI lets the tree re-measure labels whose unread counts may have changed length.
          folderPanel.getTree().updateUI();
          messageTable.SelectMessageOrRow(selKey, row);
        }        
      });
    }
    
    /**
     * A ReportPanel is shutting down
     */
    @Override
    public void onClose()
    {
      // nothing
    }    
      
    public void onInputChanged(InputChangedEvent e)
    {
      // Input changes reload only this panel.
      refreshPanel(this);
    }

    public void notifyChanged()
    {
      refreshPanel(this);
    }
    
    public JPanel buildPanel()
    {
      // Built once; later calls return the cached panel, so both content factory methods share it.
      if(panel != null)
        return panel;

      panel = new JPanel(new BorderLayout());

      CustomScrollPane contentScroll = new CustomScrollPane(messageTable);
      splitPane.setTopComponent(contentScroll);
      splitPane.setBottomComponent(messageViewer);

      panel.add(splitPane, BorderLayout.CENTER);

      JToolBar toolBar = new JToolBar();
      toolBar.setFloatable(false);
      // JToolBar.add(Action) returns the created JButton, which is kept so updateButtons and
      // setRetrieving can toggle it.
      retrieveButton = (JButton) toolBar.add(new RetrieveEmailsAction());
      stopButton = (JButton) toolBar.add(new StopRetrievingAction());
      
      retrieveButton.setFocusable(false);
      // Initial enabled states follow the retrieving field, so a panel built during a retrieval
      // shows stop enabled.
      retrieveButton.setEnabled(!retrieving);
      stopButton.setFocusable(false);
      stopButton.setEnabled(retrieving);
      
      toolBar.addSeparator();
      toolBar.add(new WriteEmailAction()).setFocusable(false);
      toolBar.add(new ReplyEmailAction()).setFocusable(false);
      toolBar.add(new FwdEmailAction()).setFocusable(false);
      toolBar.addSeparator();
      toolBar.add(new PrintEmailAction()).setFocusable(false);
      toolBar.add(new ExportEmail()).setFocusable(false);
      toolBar.addSeparator();
      trashButton = (JButton) toolBar.add(new SendToTrashAction());
      trashButton.setFocusable(false);
      emptyTrashButton = (JButton) toolBar.add(new EmptyTrashAction());
      emptyTrashButton.setFocusable(false);
      // Empty-trash starts disabled until updateButtons sees the folder with id 4 selected.
      emptyTrashButton.setEnabled(false);
      
      JPanel topPanel = new JPanel(new BorderLayout());
      topPanel.add(toolBar, BorderLayout.WEST);
      
      JPanel filterPanel = new JPanel(new FlowLayout());
      filterPanel.add(filterPane);
      topPanel.add(filterPanel, BorderLayout.EAST);
      
      panel.add(topPanel, BorderLayout.NORTH);
      
      // These help fields are set only after getContextHelp has run, which the constructor
      // ensures.
      toolbarHelp.attach(toolBar);
      messageTableHelp.attach(contentScroll);
      messagePanelHelp.attach(messageViewer);
      
      return panel;
    }
    
    public void updateButtons(boolean b)
    {
      // Null checks cover calls made before buildPanel creates the buttons. With the folder of id
      // 4 selected, trash is disabled and empty-trash enabled; for any other folder trash follows
      // b and empty-trash is disabled.
      if (trashButton != null)
      {
        // trash folder special
        if(folderPanel.selectedFolderType() == 4)
          trashButton.setEnabled(false);
        else
          trashButton.setEnabled(b);
      }
      
      if(emptyTrashButton != null)
      {
        if(folderPanel.selectedFolderType() == 4)
          emptyTrashButton.setEnabled(true);
        else
          emptyTrashButton.setEnabled(false);
      }
    }
    
    public void setRetrieving(boolean r)
    {
      // r means idle: true enables retrieve and disables stop, false does the reverse, and
      // retrieving always holds the opposite of r.
      retrieving = !r;

      if (retrieveButton != null)
        retrieveButton.setEnabled(r);

      if (stopButton != null)
        stopButton.setEnabled(!r);
    }
  }
  
  /**
   * Mail folders.
   */
  class FoldersPanel extends AbstractUITreeInputPanel
  {
    /**
     * Set by suppressSelection and cleared at the end of each refreshData UI update, so it affects
     * one rebuild only.
     */
    private boolean selectionSuppressed = false;  
    /**
     * Filled lazily by getFolders and rebuilt by loadFolders on each refreshData.
     */
    private ArrayList folders = new ArrayList();
    
    /**
     * Constructor.
     */
    public FoldersPanel(ReportPanel theRuntime)
    {
      super(theRuntime, 1);
    }

    @Override
    public void onFilterSet(DataFilterSetting filter)
    {
      // nothing
    }

    @Override
    public void onFilterChanged(DataFilterSetting filter)
    {
      // nothing
    }

    @Override
    public AbstractResultSet getResultSet()
    {
      return null;
    }

    @Override
    public JulianDay getStartDate()
    {
      return null;
    }

    @Override
    public JulianDay getEndDate()
    {
      return null;
    }

    @Override
    public int getMaxRows()
    {
      return -1;
    }

    @Override
    public String getPanelId()
    {
      return "EmailClient.LeftInput";
    }

    @Override
    public String getTableName()
    {
      return null;
    }

    @Override
    public int getDisplayMode()
    {
      return 1;    
    }
    
    /**
     * Suppress selection.
     */
    public void suppressSelection()
    {
      selectionSuppressed = true;
    }
    
    /**
     * Get all folders.
     * 
     * @return folders
     */
    public ArrayList getFolders()
    {
      // Once loaded the list holds at least the sent and trash folders, so later calls return the
      // cached list without reloading.
      if(folders.size() == 0)
        loadFolders();
      
      return folders;
    }
    
    /**
     * Get the id of the selected mail folder.
     * 
     * @return selected folder id, -1 if none
     */
    public int selectedFolderType()
    {
      // Returns the selected folder's id, or -1 when nothing or a non-account node is selected;
      // callers use it as the folder-type key.
      TreePath tp = getTree().getSelectionPath();
      int type = -1;
      
      if(tp != null)
      {
        UITreeNode node = (UITreeNode) tp.getLastPathComponent();
        if(node.getUserObject() instanceof MailAccount)
          type = ((MailAccount) node.getUserObject()).getId();
      }
      
      return type;
    }
    
    /**
     * Get the selected mail folder.
     * 
     * @return selected folder
     */
    public MailAccount selectedFolder()
    {
      // Null when nothing is selected; actions pass this straight to getBody and moveMessages.
      TreePath tp = getTree().getSelectionPath();
      
      if(tp != null)
      {
        UITreeNode node = (UITreeNode) tp.getLastPathComponent();
        if(node.getUserObject() instanceof MailAccount)
          return ((MailAccount) node.getUserObject());
      }
      
      return null;
    }
    
    /**
     * Get the name of the last selected folder.
     * 
     * @return folder name
     */
    public String selectedFolderName()
    {
      // The name is the folder's toString text, the same text selectNode matches when restoring a
      // selection.
      TreePath tp = getTree().getSelectionPath();
      
      if(tp != null)
      {
        UITreeNode node = (UITreeNode) tp.getLastPathComponent();
        if(node.getUserObject() instanceof MailAccount)
          return ((MailAccount) node.getUserObject()).toString();
      }
      
      return "";
    }
    
    /**
     * Reload all folders.
     */
    public void loadFolders()
    {
      // Order: default account, contact account, project account when configured, then the sent
      // and trash folders, which are always added.
      folders.clear();
          
      // default account
      MailAccount a = AbstractApplication.GetMailSettings();
      // Unlike the two accounts below, the default account is not checked for null.
      if (a.getServer().length() > 0)
        folders.add(a);
      
      // contact mail
      a = AbstractApplication.GetMailContactSettings();
      if (a != null && a.getServer().length() > 0)
        folders.add(a);

      // project mail
      a = getProject().getProjectMailSettings();
      if (a != null && a.getServer().length() > 0)
        folders.add(a);
      
      folders.add(MailAccount.sentFolder());
      folders.add(MailAccount.trashFolder());
    }

    /**
     * A ReportPanel is shutting down
     */
    @Override
    public void onClose()
    {
      // no op	
    }    
      
    public void notifyChanged()
    {
    }    
    
    @Override
    public void refreshData()
    {
      // update mail boxes
      loadFolders();
      
      // update UI
      setLoading(false);

      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          // store selected
          TreePath tp = getTree().getSelectionPath();
          // The current selection's name is remembered only when selection is not suppressed.
          String s = null;
          
          if(tp != null && !selectionSuppressed)
          {
            UITreeNode node = (UITreeNode) tp.getLastPathComponent();
            
            if(node.getUserObject() instanceof MailAccount)
              s = node.getUserObject().toString();
          }

          clearNodes();
          
          for (int i = 0; i < folders.size(); i++)
          {
            MailAccount a = (MailAccount) folders.get(i);
            // Each folder becomes a top-level node drawn in black.
            addNode(a, null, java.awt.Color.BLACK);
          }
          
          expandAll();
          
          // try to select the last folder on startup
          if (lastSelectedFolder != null)
          {
            // The stored last folder replaces the remembered name once; clearing the field stops
            // it from overriding later refreshes.
            s = lastSelectedFolder;
            lastSelectedFolder = null;
          }
          
          // An existing, unsuppressed selection with a non-empty name is restored directly;
          // otherwise any remembered name is tried, and if nothing ends up selected the node in
          // row 0 is chosen.
          if(tp != null && !selectionSuppressed && s != null && s.length() > 0)
            selectNode(s, "");
          else
          {
            if (s != null)
              selectNode(s, "");
            
            // try to select the first folder
            if (getTree().getSelectionPath() == null)
            {
              try
              {
                // Row lookup is guarded because the tree may have no rows; tp is then null and no
                // default selection is made.
                tp = getTree().getPathForRow(0);
              }
              catch(Throwable e)
              {
                // no op
              }
              
              if (tp != null)
              {
                UITreeNode node = (UITreeNode) tp.getLastPathComponent();
                if(node.getUserObject() != null)
                {
                  s = node.getUserObject().toString();
                  selectNode(s, "");
                }
              }
            }
          }
                 
          // Loading is set back after the selection is settled and collected, then suppression is
          // lifted for the next refresh.
          setLoading(true);
          collectSelection();
          selectionSuppressed = false;
        }        
      });
    }
  }

  /**
   * Holds one text part collected by getMessageBody together with the charset name it will be
   * decoded with.
   */
  public static class DecodedPart
  {
    private String text;
    private String charset;
    
    public DecodedPart(String text, String charset)
    {
      this.text = text;
      this.charset = charset;
    }
    
    public String getText()
    {
      return text;
    }
    
    public String getCharset()
    {
      return charset;
    }    
  }
  
  /**
   * Check for new messages.
   */
  class PollingThread extends BackgroundTask
  {
    /**
     * True only until the first pass, so the retrieve-on-startup setting decides just that pass.
     */
    private boolean firstRun = true;
    
    /**
     * Constructor
     */
    public PollingThread()
    {
      // Minimum priority keeps polling behind interface work.
      setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    public void run()
    {
      // Loops for the life of the application; each pass is one retrieval plus its waiting period.
      while(true)
        pollOnce();
    }
    
    /**
     * Sleeps one second, then retrieves if email is enabled, except on a first pass with
     * retrieve-on-startup off. It then counts down the interval in one-second steps; e.g. an
     * interval of 5 gives 300 sleeps. It returns early when email is disabled or the interval
     * changes.
     */
    public void pollOnce()
    {
      try{Thread.sleep(1000);}catch(InterruptedException e){}
      
      if(getProject().isEmailEnabled())
      {
        // initial retrieval
        if(firstRun)
        {
          firstRun = false;
          if(getProject().isRetrieveOnStartup())
            EmailClient.this.startRetrieval();
        }
        else
          EmailClient.this.startRetrieval();
        
        // The interval is captured so a changed setting ends the countdown and the next pass
        // starts sooner.
        int interval = getProject().getRetrieveInterval();
        
        // schedule next retrieval
        int seconds = 60 * getProject().getRetrieveInterval();
        
        for (int i = 0; i < seconds; i++)
        {
          try
          {
            Thread.sleep(1000);
            // startRetrieval only launches a task, so this countdown begins while the retrieval
            // may still be running.
            if(!getProject().isEmailEnabled())
              return;
          }
          catch(InterruptedException e)
          {
            // no op
          }
          
          // interval or project disabled?
          if(!getProject().isEmailEnabled() || interval != getProject().getRetrieveInterval())
            return;
        }
      }
      else
      {
        // initial retrieval
        if(firstRun)
        {
          // With email disabled, the first pass still honors retrieve-on-startup, then every pass
          // waits five seconds before checking again.
          firstRun = false;
          if(getProject().isRetrieveOnStartup())
            EmailClient.this.startRetrieval();
        }
        
        // delay for 5 seconds before looping
        try{Thread.sleep(5000);}catch(InterruptedException e){}
      }
    }
  }  
}
