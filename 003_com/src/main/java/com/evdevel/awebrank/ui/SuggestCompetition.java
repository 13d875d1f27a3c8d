/*
 * Shows a modal dialog that ranks competitor sites by how often and how high they appear in the
 * project's stored top-sites results, and lets the user add chosen ones to the project. ShowDialog
 * sizes the window and starts a background thread that waits for the dialog to become visible.
 * BuildCompetitors then reads the project databases, sums a position-based score per URL or per
 * protocol-and-host, sorts the rows and hands them to the table model. The model, comparator,
 * click listeners and renderers all share the row list mModel.mData, which sorting reorders in
 * place. AddToProject walks the checked rows, builds a domain with one page for each and registers
 * it, then opens an import dialog for the new ones.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectComponent;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.AbstractAddURLToProject;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.util.PopupTriggerAdapter;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.UrlOpener;
import com.evdevel.util.UrlParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Modal dialog owned by the main frame; construct it, then call ShowDialog, which blocks until
 * Close or AddToProject hides the dialog.
 */
public class SuggestCompetition extends JDialog{

  private Project mProject;
  private boolean mSuggestDomains;

  /**
   * Results at index 0 to 29 earn 30 down to 1 points; index 30 and beyond earn nothing, see
   * GetVisibiltyForPosition.
   */
  private static final int kMaxVisibiltyPos = 30;
  private JTable mCompetitionTable;
  private CompetitorsModel mModel;
  private CompetitorComparator mComparator;

  private JButton mAddToProject;
  private JButton mClose;
  private JButton mSelectAll;
  private JButton mDeselectAll;

  /**
   * Header texts by view column: the empty first header sits over the checkbox column, then the
   * competitor URL and its score; the order must match kColumnClasses and
   * CompetitorsModel.getValueAt.
   */
  public static final String[] kColumnNames = {
    "",UserInterface.GetSimpleResource("competitor"),UserInterface.GetSimpleResource("visibility.score")
  };

  /**
   * Boolean makes JTable draw column 0 as a checkbox; the Integer column falls back to the Number
   * renderer set in BuildDialog.
   */
  public static final Class[] kColumnClasses = {
    Boolean.class,String.class,Integer.class
  };

  /**
   * The look-and-feel header cell border, reused so HeaderRender cells look like standard header
   * cells.
   */
  private static final Border kHeaderBorder = UIManager.getBorder("TableHeader.cellBorder");

  public SuggestCompetition(Project project,boolean suggest_domain)
  {
    super(UserInterface.getMainFrame(),UserInterface.GetSimpleResource("suggest.competition"),true);
    this.mProject = project;
    this.mSuggestDomains = suggest_domain;

    BuildDialog();
  }

  public void BuildDialog()
  {
    // The model starts empty; rows arrive later through SetData from the background computation.
    mModel = new CompetitorsModel(null);
    mComparator = new CompetitorComparator();
    // Comparator column 1 is the score (header column 2), and with ascending set the highest score
    // comes first because compareByColumn subtracts in reverse order.
    mComparator.setSortColumn(1);
    mComparator.setAscending(true);

    mCompetitionTable = new JTable(mModel);
    // Both listeners receive every click; TableClickListener acts on left clicks,
    // TablePopupListener only on the platform popup trigger.
    mCompetitionTable.addMouseListener(new TableClickListener());
    mCompetitionTable.addMouseListener(new TablePopupListener());
    UserInterface.setupTable(mCompetitionTable);
    mCompetitionTable.getTableHeader().addMouseListener(new HeaderClickListener());
    mCompetitionTable.getTableHeader().setDefaultRenderer(new HeaderRender());
    mCompetitionTable.setShowVerticalLines(false);
    mCompetitionTable.setIntercellSpacing(new Dimension(0,1));
    // Fixes the checkbox column at 20 pixels so resizing widens only the URL and score columns.
    mCompetitionTable.getColumnModel().getColumn(0).setMinWidth(20);
    mCompetitionTable.getColumnModel().getColumn(0).setMaxWidth(20);
    mCompetitionTable.setDefaultRenderer(Number.class,new CenteredRenderer());

    mAddToProject = new JButton(UserInterface.GetSimpleResource("add.url.project"));
    mClose = new JButton(UserInterface.GetSimpleResource("button.close"));

    mAddToProject.addActionListener(
     new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent event)
      {
        AddToProject();
      }
    });
    mClose.addActionListener(
     new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent event)
      {
        Close();
      }
    });

    mSelectAll = new JButton(UserInterface.GetSimpleResource("sel.all"));
    mDeselectAll = new JButton(UserInterface.GetSimpleResource("reports.custom.deselect"));

    mSelectAll.addActionListener(
     new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent event)
      {
        // Checks every row and fires a full data change so the checkboxes redraw; Deselect all
        // below does the same with false.
        ArrayList<CompetitorRow> table = mModel.mData;
        for(CompetitorRow row : table)
          row.setSelected(true);
        mModel.fireTableDataChanged();
      }
    });
    mDeselectAll.addActionListener(
     new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent event)
      {
        ArrayList<CompetitorRow> table = mModel.mData;
        for(CompetitorRow row : table)
          row.setSelected(false);
        mModel.fireTableDataChanged();
      }
    });


    JPanel content = (JPanel)getContentPane();
    content.setLayout(new BorderLayout());

    JPanel main_panel = new JPanel(new BorderLayout(5,5));
    main_panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    content.add(main_panel,BorderLayout.CENTER);

    JPanel information = new JPanel(new BorderLayout());
    information.setBackground(Color.white);
    JLabel desc = new JLabel(UserInterface.GetSimpleResource("suggest-competitors"));
    desc.setBackground(Color.white);

    information.add(new SunkenSeparator(),BorderLayout.SOUTH);
    information.add(desc,BorderLayout.WEST);

    content.add(information,BorderLayout.NORTH);

    main_panel.add(new CustomScrollPane(mCompetitionTable),BorderLayout.CENTER);

    JPanel bottom_panel = new JPanel(new FlowLayout());
    bottom_panel.add(mSelectAll);
    bottom_panel.add(mDeselectAll);
    bottom_panel.add(mAddToProject);
    bottom_panel.add(mClose);

    main_panel.add(bottom_panel,BorderLayout.SOUTH);
  }

  public void ShowDialog()
  {
    setSize(800, 600); 
    setLocationRelativeTo( UserInterface.getMainFrame() );

    // Started before setVisible because a modal setVisible(true) does not return until the dialog
    // closes; the thread polls isVisible itself.
    StartComputingCompetitors();

    setVisible(true);
  }

  private void StartComputingCompetitors()
  {
    new GroupThread()
    {
      @Override
      public void run()
      {
        // wait until dialog is visible to start recomputing
        while(!isVisible())
        {
          try
          {
            // Interrupts are ignored; the loop simply checks visibility again every 100 ms.
            Thread.sleep(100);
          }
          catch(InterruptedException ex)
          {
          }
        }

        // Runs on this background thread, not the Swing event thread, so the database read and
        // scoring do not block the dialog.
        BuildCompetitors();
      }
    }.start();
  }

  private void BuildCompetitors()
  {
    ProjectDataAccess dataAccess = new ProjectDataAccess()
    {
      @Override
      public String getTitle(){return null;}

      @Override
      public void execute() throws SQLite.Exception, ConfigurationException
      {
        Hashtable<String,CompetitorRow> competitors = new Hashtable<String,CompetitorRow>();
        // Engine ids come back as strings and are parsed with Integer.valueOf below; a null
        // collection ends the computation with an empty table and no progress dialog.
        Collection<String> engines = mProject.GetSearchEngines(this).GetSecondaryKeys("1");
        if(engines == null)
          return;

        Collection<Query> queries = mProject.GetQueries(this).GetValues(1);
        if(queries == null)
          return;

        // One progress step per query and engine pair; with 4 queries and 3 engines the bar runs
        // to 12.
        int operations_count = queries.size() * engines.size();

        final ProgressDialog progressDialog = new ProgressDialog(SuggestCompetition.this,UserInterface.GetSimpleResource("suggest.competition"),false,AbstractApplication.getResourceBundle() );
        progressDialog.SetMaxProgress(operations_count);
        progressDialog.setMessage(UserInterface.GetSimpleResource("computing.competitors"));
        progressDialog.setProgress(0);
        // Progress updates go through invokeLater because this code runs off the event thread.
        SwingUtilities.invokeLater(new Runnable() { public void run() { progressDialog.setVisible(true); }});

        Iterator<Query> it_qu = queries.iterator();
        while(it_qu.hasNext())
        {
          Query current_query = it_qu.next();
          Iterator<String> it_se = engines.iterator();
          while(it_se.hasNext())
          {
            int engine_id = Integer.valueOf(it_se.next()).intValue();
            ArrayList<CellData> top_sites_data = mProject.GetTopSites(engine_id,current_query.GetID(),this);
            // Index i is the zero-based position in the top-sites list, so the first result scores
            // 30.
            for(int i=0;i<top_sites_data.size();i++)
            {
              // Example: a site at index 0 for two query and engine pairs scores 30 + 30 = 60,
              // while one seen once at index 29 scores 1.
              int visibilty_for_position = GetVisibiltyForPosition(i);
              if(visibilty_for_position == 0) // this and all later results are over the top visibilty position
                break;
              CellData site_data = top_sites_data.get(i);

              String page = null;
              if(mSuggestDomains)
              {
                // In domain mode two pages on the same host with the same protocol share one row
                // and one summed score.
                String protocol = TextEscaper.extractProtocol(site_data.GetDisplayString());
                page = protocol + "://" + TextEscaper.extractHost(site_data.GetDisplayString());
              }
              else
                page = site_data.GetDisplayString();

              // Keys and stored URLs are lowercased, so results differing only in case merge into
              // one row and the table shows the lowercase form.
              CompetitorRow current_row = competitors.get(page.toLowerCase());
              if(current_row == null)
              {
                current_row = new CompetitorRow(page.toLowerCase());
                competitors.put(page.toLowerCase(),current_row);
              }
              current_row.setScore(current_row.getScore() + visibilty_for_position);
            }
            SwingUtilities.invokeLater(new Runnable() { public void run() { progressDialog.IncrementProgress();}});
          }
        }

        ArrayList<CompetitorRow> gathered_data = new ArrayList<CompetitorRow>(competitors.values());
        // Sorted with the current comparator, so the initial order is highest score first.
        Collections.sort(gathered_data,mComparator);

        // The list replaces the model data; ResortTable, Select and the listeners then work on
        // this same list.
        mModel.SetData(gathered_data);
        mModel.fireTableDataChanged();
        SwingUtilities.invokeLater(new Runnable() { public void run() { progressDialog.setVisible(false);}});

      }
    };
    // readDatabases drives execute on this access object, which passes itself to the project
    // getters.
    mProject.readDatabases(dataAccess);
  }


  /**
   * Returns kMaxVisibiltyPos minus the position, or 0 beyond it: position 0 gives 30, position 29
   * gives 1, position 30 gives 0, which stops the caller's loop.
   */
  private int GetVisibiltyForPosition(int position)
  {
    if(position > kMaxVisibiltyPos)
      return 0;
    else
      return kMaxVisibiltyPos - position;
  }

  /**
   * Adds every checked row to the project as a domain with a single page, then offers an import
   * for the domains whose status marks them as new.
   */
  private void AddToProject()
  {
    // Nothing is added while a project update runs; the dialog stays open in that case.
    if(Project.IsUpdateRunning(this))
      return;
    // Hidden first, so the modal ShowDialog call returns even if the loop stops early.
    setVisible(false);
    
    boolean new_domains = false;
    ArrayList<DomainPage> domains_and_pages = new ArrayList<DomainPage>();

    ArrayList<CompetitorRow> table = mModel.mData;
    for(CompetitorRow row : table)
    {
      if(!row.isSelected())
        continue;

      // An empty normalized URL or a malformed one ends the method at once, so rows after it are
      // not added and no import dialog opens.
      String url = EditURLs.normalizeUrl(row.getUrl());

      if(url == null || url.length() == 0)
        return;

      DomainPage page = null;
      String domain_name = null;
      String domain_url = null;
      String path = null;
      try
      {
        // The URL is encoded before parsing, so host and path come from the encoded form; the host
        // is lowercased for the domain name.
        url = TextEscaper.encodeUrl(url, "UTF-8");

        UrlParser normalizer = new UrlParser(url);
        domain_name = normalizer.getHost().toLowerCase();
        path = normalizer.getPathWithQuery();
        domain_url = TextEscaper.getDomainAlias(domain_name);
      }
      catch(MalformedURLException ex)
      {

        AbstractApplication.log(Level.INFO,ex.getMessage(),ex);
        return;
      }

      
      DomainValue new_domain = new DomainValue(domain_name);
      new_domain.AddAlias(domain_url);
      // Paths recognised by Project.IsIndexAlias collapse to "/", so the page is stored as the
      // site root.
      if(Project.IsIndexAlias(path))
        path = "/";

      page = new DomainPage(path,new_domain.GetStopIfFound(),new_domain.GetId());
      page.SetDomain(new_domain);
      new_domain.AddPage(page);

      // A null result skips this row; otherwise its status decides below whether it counts as new.
      ProjectComponent result = AbstractAddURLToProject.AddDomainToProject(new_domain,mProject,false);
      if(result == null)
        continue;

      // In the free edition, once the project holds three or more domains a status-5 result shows
      // the limit message and stops the loop, so that domain is not updated.
      if(LicenseManager.isFreeEdition() && result.getStatus() == 5 &&
         mProject.GetDomains(null).GetDomainsCount() >= 3)
      {
        UserInterface.DisplayMaximumWebsitesInFree();
        break;
      }

      // Only status 5 or 6 pages go to the import dialog, but UpdateDomain runs for every non-null
      // result that reaches this point.
      if(result.getStatus() == 5 || result.getStatus() == 6)
      {
        new_domains = true;
        domains_and_pages.add(page);
      }
      
      mProject.UpdateDomain(result);
    }
    if(new_domains)
    {
      TopSitesImportDialog importFileDlg = new TopSitesImportDialog(mProject, domains_and_pages);
      importFileDlg.show();
    }
  }

  private void Close()
  {
    this.setVisible(false);
  }

  /**
   * Sorting reorders mModel.mData in place and repaints; since the table has no row sorter, view
   * row indices keep matching list indices.
   */
  private void ResortTable()
  {
    Collections.sort(mModel.mData,mComparator);
    mCompetitionTable.repaint();
  }

  private void Select(boolean select)
  {
    // getSelectedRows gives view indices, used directly as list indices because sorting is done on
    // the list itself.
    int[] selection = mCompetitionTable.getSelectedRows();
    if(selection == null || selection.length == 0)
      return;

    for(int row:selection)
      ((CompetitorRow)mModel.mData.get(row)).setSelected(select);

    mCompetitionTable.repaint();
  }

  /**
   * One competitor: its lowercased URL or protocol-and-host key, its summed visibility score, and
   * whether its checkbox is on; new rows start checked.
   */
  class CompetitorRow
  {

    private String url;
    private int score;
    private boolean selected;

    public CompetitorRow(String url)
    {
      this.url = url;
      score = 0;
      selected = true;
    }

    public String getUrl()
    {
      return url;
    }

    public void setUrl(String url)
    {
      this.url = url;
    }

    public int getScore()
    {
      return score;
    }

    public void setScore(int score)
    {
      this.score = score;
    }

    public boolean isSelected()
    {
      return selected;
    }

    public void setSelected(boolean selected)
    {
      this.selected = selected;
    }

  }

  /**
   * Column 0 compares URLs ignoring case; column 1 puts higher scores first when ascending; any
   * other column compares as equal.
   */
  class CompetitorComparator extends ColumnComparator
  {

    @Override
    protected int compareByColumn(Object o1, Object o2, int column, boolean isAscending)
    {
      int result = 0;

      CompetitorRow row1 = (CompetitorRow)o1;
      CompetitorRow row2 = (CompetitorRow)o2;

      switch(column)
      {
        case 0:
          result = row1.getUrl().compareToIgnoreCase(row2.getUrl());
             break;
        // Subtraction is reversed so ascending means descending score: scores 60 and 25 give 25 -
        // 60 = -35, putting the 60 row first.
        case 1:result = row2.getScore()-row1.getScore();
      }

      return isAscending?result:-result;
    }
  }

  class CompetitorsModel extends AbstractTableModel
  {

    /**
     * Raw list of CompetitorRow; the dialog reads and sorts this field directly, and SetData
     * replaces it with the list every other part then works on.
     */
    private ArrayList mData = new ArrayList();

    /**
     * A null argument leaves the model empty; otherwise rows are copied into the model's own list,
     * unlike SetData, which keeps the given list.
     */
    public CompetitorsModel(ArrayList data)
    {
      if(data == null)
        return;
      mData.addAll(data);
    }

    public void SetData(ArrayList data)
    {
      mData = data;
    }

    @Override
    public int getColumnCount()
    {
      return kColumnNames.length;
    }

    @Override
    public int getRowCount()
    {
      return mData.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
      CompetitorRow row = (CompetitorRow)mData.get(rowIndex);

      switch(columnIndex)
      {
        // Column order matches kColumnNames and kColumnClasses; column 0's Boolean becomes the
        // checkbox.
        case 0:return row.isSelected();
        case 1:return row.getUrl();
        case 2:return row.getScore();
      }
      return null;
    }

    @Override
    public String getColumnName(int column)
    {
      return kColumnNames[column];
    }

    @Override
    public Class getColumnClass(int columnIndex)
    {
      return kColumnClasses[columnIndex];
    }


  }

  /**
   * Popup-trigger menu that checks or unchecks all highlighted rows through Select.
   */
  class TablePopupListener extends PopupTriggerAdapter
  {
    @Override
    public void onPopupTrigger(MouseEvent e)
    {
      JPopupMenu pop = new JPopupMenu();

      JMenuItem selectItem = new JMenuItem(UserInterface.GetSimpleResource("button.select"));
      selectItem.addActionListener(
       new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          Select(true);
        }
      });

      JMenuItem deselectItem = new JMenuItem(UserInterface.GetSimpleResource("deselect"));
      deselectItem.addActionListener(
       new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          Select(false);
        }
      });

      pop.add(selectItem);
      pop.add(deselectItem);
      pop.show(e.getComponent(), e.getX(),e.getY());
    }
  }

  class TableClickListener extends MouseAdapter
  {
    @Override
    public void mouseClicked(MouseEvent e)
    {
      // A single left click on the checkbox column toggles that row; any other click count opens
      // the highlighted row's URL.
      if (e.getButton() != MouseEvent.BUTTON1 )
        return;
      if(e.getClickCount() == 1) {
        int column = mCompetitionTable.columnAtPoint(e.getPoint());
        int row = mCompetitionTable.rowAtPoint(e.getPoint());
        // Clicks outside column 0 or below the last row do nothing.
        if(column!=0||row==-1)
          return;
        ((CompetitorRow)mModel.mData.get(row)).setSelected(
                !((CompetitorRow)mModel.mData.get(row)).isSelected());
        mCompetitionTable.repaint();
      }
      else
      {
        // Uses the highlighted row rather than the point clicked; -1 means nothing is highlighted.
        int row = mCompetitionTable.getSelectedRow();
        if(row == -1)
          return;

        UrlOpener.openUrlWithOptions(((CompetitorRow)mModel.mData.get(row)).getUrl(),false,true);
      }
    }


  }

  class HeaderClickListener extends MouseAdapter
  {
    @Override
    public void mouseClicked(MouseEvent e)
    {
      // Header column 0 (the checkbox) is not sortable; columns 1 and 2 map to comparator columns
      // 0 and 1.
      int column = ((JTableHeader)e.getSource()).columnAtPoint(e.getPoint());

      if(column == 0)
        return;

      // Only the sort column changes; the direction stays as the comparator holds it, ascending
      // from BuildDialog.
      mComparator.setSortColumn(column-1);
      ResortTable();
      SuggestCompetition.this.repaint();
    }
  }

  class HeaderRender extends DefaultTableCellRenderer
  {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      JTableHeader header = table.getTableHeader();

      setHorizontalAlignment(CENTER);

      setForeground(header.getForeground());
      setBackground(header.getBackground());

      // The same column-1 mapping as HeaderClickListener picks which header shows the sort icon,
      // and the direction picks which icon.
      if(column-1 == mComparator.getSortColumn())
        setIcon(mComparator.isAscending()?UserInterface.getGotoIcon():UserInterface.getOkIcon());
      else
        setIcon(null);

      setBorder(SuggestCompetition.kHeaderBorder);

      return comp;
    }
  }

  /**
   * Centers the score column, registered for Number in BuildDialog.
   */
  class CenteredRenderer extends DefaultTableCellRenderer
   {
    public CenteredRenderer()
    {}
    public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int col)
    {
    Component c = super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,col);
    setHorizontalAlignment(CENTER);
    return c;
    }
   }
}
