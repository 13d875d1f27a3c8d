/*
 * Provides a trigger wizard step whose panel shows an input selector on top and, below it, a
 * scrollable list of condition rows. Each row pairs a filter combo with add, remove and
 * input-selection buttons. Rows live in the shared rows list, and rowCount supplies each new row's
 * grid index; ConditionRow.addRow both lays out a row and registers it. getPanel builds the rows
 * once, from the trigger's stored conditions, and later calls reuse contentPanel and only toggle
 * the select buttons. isCompleted reads the rows back, rejects empty inputs or a filter chosen
 * twice, writes the conditions into the template and leaves a status that getMessage turns into a
 * warning text.
 */
package com.evdevel.awebrank.ui.triggermanager;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.db.FilterResultSet;
import com.evdevel.awebrank.db.TriggerConditionsResultSet.Condition;
import com.evdevel.awebrank.filters.ComplexFilterDialog;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.registration.DialogBase;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reportmanager.ReportInputPanel;
import com.evdevel.awebrank.ui.reportmanager.ReportInputSelector;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

public class Conditions implements WizardStep {

  private ResourceBundle resourceBundle = Application.getResourceBundle();
  private JPanel rowsPanel;
  /**
   * Grid row index for the next row added; only addRow changes it and it only grows, so a removed
   * row's index is never reused.
   */
  private int rowCount;
  /**
   * ConditionRow objects in display order; addRow appends, removeRow deletes, and isCompleted and
   * getPanel read from it.
   */
  private ArrayList rows = new ArrayList();
  private ReportWizardBase wizard;
  private JPanel contentPanel;
  /**
   * Set by isCompleted to STATUS_EMPTY, STATUS_DUPLICATE or 0, and read by getMessage.
   */
  private int status;

  private final static int STATUS_EMPTY =       1;
  private final static int STATUS_DUPLICATE =   2;
  private JScrollPane scrollPane;
  /**
   * One static glue shared by every instance; addRow removes it and re-adds it after each new row
   * so it sits below the last row and pushes the rows to the top. A Swing component has only one
   * parent, so adding it to another panel moves it there.
   */
  private static Component verticalGlue = Box.createVerticalGlue();
  private LinkList contextHelp;

  public Conditions( ReportWizardBase wizard ) {
    this.wizard = wizard;
  }

  public Icon getIcon() {
    return null;
  }

  /**
   * Fails with STATUS_EMPTY when the template has no filtered queries, no search engines or no
   * pages, before any row is read.
   */
  public boolean isCompleted() {
    AbstractList filteredQueries = ( ( ReportTemplate )wizard.getPreferences() ).getFilteredQueries();
    if ( null == filteredQueries || 0 == filteredQueries.size() ) {
      status = Conditions.STATUS_EMPTY;
      return false;
    }
    AbstractList selectedSes = ( ( ReportTemplate )wizard.getPreferences() ).getSelectedSes();
    if ( null == selectedSes || 0 == selectedSes.size() ) {
      status = Conditions.STATUS_EMPTY;
      return false;
    }
    AbstractList selectedPages = ( ( ReportTemplate )wizard.getPreferences() ).getSelectedPages();
    if ( null == selectedPages || 0 == selectedPages.size() ) {
      status = Conditions.STATUS_EMPTY;
      return false;
    }

    ArrayList conditions = new ArrayList();
    HashSet uniqueConditions = new HashSet();
    // Rows whose selected filter is not valid are skipped without error. Among valid rows, a
    // repeated id stops the check with STATUS_DUPLICATE; for example, rows choosing 5, 7 and 5
    // fail on the third row.
    for ( Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
      ConditionRow row = ( ConditionRow )iterator.next();
      Integer selectedId = row.selectedId();
      if ( FilterRegistry.isFilterValid( selectedId.intValue(),
                                         Application.GetStorage().loadFilters() ) ) {
        if ( uniqueConditions.contains( selectedId ) ) {
          status = Conditions.STATUS_DUPLICATE;
          return false;
        }
        else {
          // The id and filter are written into the row's own Condition, so the list given to the
          // template holds the same objects that the row's select actions edit.
          row.condition.SetConditionID( selectedId );
          row.condition.SetCondition( FilterRegistry.getFilter( selectedId,
                                                               Application.GetStorage().loadFilters() ) );
          conditions.add( row.condition );
          uniqueConditions.add( selectedId );
        }
      }
    }

    ( ( TriggerReportTemplate )wizard.getPreferences() ).setConditions( conditions );
    // The status is reset so that getMessage reports the right message after a later failure.
    status=0;
    return true;
  }

  /**
   * Only a duplicate gets its own text; STATUS_EMPTY and 0 both fall through to the empty-input
   * warning.
   */
  public Object getMessage() {
    switch( status ) {
      case STATUS_DUPLICATE:
        return LocalizedStrings.getString( resourceBundle, "filter.duplicate" );
      default:
        return LocalizedStrings.getString( resourceBundle, "report.empty.warning.text" );
     }
  }

  public int getMessageType() {
    return 0;
  }

  public String getMessageTitle() {
    return "";
  }

  public boolean isVisible() {
    return true;
  }

  public void onActivate() {
  }

  /**
   * Creates a new wrapper and top selector on every call, but builds contentPanel and its rows
   * only on the first call. Later calls reattach the existing content and set each row's select
   * button from the templetized flag.
   */
  public JPanel getPanel() {

    JPanel wrapper = new JPanel( new BorderLayout() );
    // !-- the top panel
    ReportInputPanel triggersSelector = new ReportInputPanel( wizard, false, wizard.getPreferences().isTempletizedFlag() );
    wrapper.add( triggersSelector.getPanel(), BorderLayout.NORTH );

    // !-- the bottom panel
    if ( null != contentPanel ) {
      wrapper.add( contentPanel, BorderLayout.CENTER );
      if ( null != rows && rows.size() > 0 ) {
        for ( Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
          ConditionRow conditionRow = ( ConditionRow )iterator.next();
          conditionRow.setSelectEnabled( !wizard.getPreferences().isTempletizedFlag() );
        }
      }
      return wrapper;
    }
    contentPanel = new JPanel( new BorderLayout() );
    wrapper.add( contentPanel, BorderLayout.CENTER );

    rowsPanel = new JPanel( new GridBagLayout() );
    scrollPane = new JScrollPane( rowsPanel );
    scrollPane.setBorder( BorderFactory.createEmptyBorder() );
    contentPanel.add( scrollPane, BorderLayout.CENTER );

    JLabel text = new JLabel();
    text.setBorder( BorderFactory.createEmptyBorder( 0, 14, 8, 14 ) );
    text.setText( AbstractUserInterface.wrapHtmlParagraph( LocalizedStrings.getString( resourceBundle,
        "trigger.conditions1" ), false ) );
    contentPanel.add( text, BorderLayout.NORTH );

    ConditionRow row;
    // A template id of -1 gets a single blank row without reading any stored conditions.
    if ( wizard.getPreferences().getId() == -1 ) {
      row = new ConditionRow();
      row.addEmptyRow();
      return wrapper;
    }

    final ArrayList conditions = ( ( TriggerReportTemplate )wizard.getPreferences() ).getConditions();

    if ( null == conditions || conditions.size() == 0 ) {
      row = new ConditionRow();
      row.addEmptyRow();
    }
    else {
      for ( Iterator iterator = conditions.iterator(); iterator.hasNext(); ) {
        Condition condition = ( Condition )iterator.next();
        row = new ConditionRow( condition );
        // Stored conditions whose filter is no longer valid get no row, so the next isCompleted
        // drops them.
        if ( FilterRegistry.isFilterValid( condition.GetConditionID(),
                                           Application.GetStorage().loadFilters() ) ) {
          // lastRow is true only for the final stored condition, so earlier rows start with add
          // disabled; canRemove is passed as true, but addRow still disables remove on whichever
          // row is first in rows.
          row.addRow( Integer.valueOf( condition.GetConditionID() ), !iterator.hasNext(), true );
        }
      }
      // With every stored condition dropped a blank row is shown; otherwise the last row shown
      // gets the enabled add button.
      if ( rows.isEmpty() ) {
        row = new ConditionRow();
        row.addEmptyRow();
      }
      else {
        ( ( ConditionRow )rows.get( rows.size() - 1 ) ).addButton.setEnabled( true );
      }
    }

    return wrapper;
  }

  public String getTitle() {
    return "";
  }

  public String getDescription() {
    return LocalizedStrings.getString( resourceBundle, "select.inputs" );
  }

  public String getHelpText() {
    return "triggers";
  }

  public boolean isLastPage() {
    return true;
  }

  public void setActive( boolean b ) {

  }

  /**
   * Built on the first call and cached for later calls.
   */
  public LinkList getHelpContext() {
    if ( contextHelp != null ) {
      return contextHelp;
    }
    contextHelp = new LinkList();

    contextHelp.addLink( ContextHelpCatalog.getContextHelp( "trigger-inputs", null ) );
    contextHelp.addLink( ContextHelpCatalog.getContextHelp( "trigger-conditions", null ) );
    return contextHelp;
  }

  /**
   * Shows the condition's input summary on its select button; the select actions call this again
   * after their selector closes, so the tooltip follows the edits.
   */
  private void updateTooltip( Condition condition, JButton button ) {
    String tooltip = ReportUtils.buildConditionSummary( null,
                                                        condition,
                                                        ( TriggerReportTemplate )wizard.getPreferences() );
    button.setToolTipText( DialogBase.SetHTMLTags( tooltip, false ) );
  }


  //the row inside the dialog
  class ConditionRow {

    /**
     * The widget fields are assigned by addRow and stay null until it runs.
     */
    private JButton addButton;
    private JButton removeButton;
    private JButton selectButton;
    private JComboBox filterCombo;

    private FilterCombo.ComboRenderer renderer;
    /**
     * The last real filter id picked. It restores the combo when the complex filter dialog is
     * cancelled, and refreshOtherRows uses it to reselect after a list reload.
     */
    private int lastSelectedId;
    private Condition condition;

    /**
     * A blank row starts with a Condition of id -1; isCompleted later fills in the chosen id and
     * filter.
     */
    ConditionRow() {
      this.condition = new Condition( -1, true, true, true );
    }

    ConditionRow( Condition condition ) {
      this.condition = condition;
    }

    /**
     * Casts the combo selection; loadFilters fills the list only with Integer ids.
     */
    private Integer selectedId() {
      return ( Integer )filterCombo.getSelectedItem();
    }

    private void addEmptyRow() {
      addRow( null, true, false );
    }

    private void setSelectEnabled( boolean selectEnabled ) {
      selectButton.setEnabled( selectEnabled );
    }

    /**
     * Lays out this row at grid row rowCount: add in column 0, remove in column 1, the combo in
     * column 2 with all spare width, and select in column 3. It then puts the glue back underneath
     * and appends the row to rows. lastRow sets whether add starts enabled and canRemove whether
     * remove does.
     */
    private void addRow( Integer id, boolean lastRow, boolean canRemove ) {

      // The glue is taken out first so it can be added back below the new widgets.
      rowsPanel.remove( verticalGlue );

      GridBagConstraints constraints = new GridBagConstraints();
      //combo
      filterCombo = new JCombo();
      filterCombo.setFocusable( false );
      constraints.gridx = 0;
      constraints.gridy = rowCount;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      constraints.weighty = 0;
      constraints.weightx = 0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.insets = new Insets( 2, 14, 2, 5 );

      //add and remove buttons
      addButton = new JButton( LocalizedStrings.getString( resourceBundle, "button.add" ));
      addButton = new JButton( UserInterface.addApiIcon);
      addButton.setToolTipText( LocalizedStrings.getString( resourceBundle, "add.condition.tooltip"));
      addButton.setIconTextGap( 0 );
      addButton.setMargin( new Insets( 1, 1, 1, 1 ) );
      removeButton = new JButton( LocalizedStrings.getString( resourceBundle, "button.remove" ));
      removeButton = new JButton( UserInterface.removeApiIcon);
      removeButton.setToolTipText( LocalizedStrings.getString( resourceBundle, "remove.condition.tooltip"));
      removeButton.setIconTextGap( 0 );
      removeButton.setMargin( new Insets( 1, 1, 1, 1 ) );

      addButton.setEnabled( lastRow );
      removeButton.setEnabled( canRemove );

      constraints.gridx = 0;
      constraints.anchor = GridBagConstraints.NORTHEAST;
      rowsPanel.add( addButton, constraints );

      constraints.gridx = 1;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.insets = new Insets( 2, 5, 2, 10 );
      rowsPanel.add( removeButton, constraints );

      //add combo
      constraints.gridx = 2;
      constraints.weightx = 1;
      rowsPanel.add( filterCombo, constraints );
      // The items are loaded before the listener is attached, so filling the list triggers no
      // selection handling.
      loadFilters();
      filterCombo.addActionListener( new ActionListener() {
        public void actionPerformed( ActionEvent evt ) {
          Integer selectedId = ( Integer )filterCombo.getSelectedItem();
          if ( selectedId != null ) {
            // -2 is the last item loadFilters adds, and picking it opens the complex filter
            // dialog. Any result other than -1 reloads this list, selects the new filter and
            // reloads the other rows; the reselection fires this listener again with a normal id,
            // which records it. A result of -1 restores lastSelectedId.
            if ( selectedId.intValue() == -2 ) {
              int filterId = new ComplexFilterDialog( UserInterface.getMainFrame() ).ShowDialog();
              if ( filterId != -1 ) {
                loadFilters();
                filterCombo.setSelectedItem( filterId );
                refreshOtherRows();
              }
              else {
                filterCombo.setSelectedItem( lastSelectedId );
              }
            }
            else {
              lastSelectedId = selectedId.intValue();
            }
          }
        }
      } );
      // A stored id is selected after the listener is attached, so lastSelectedId records it.
      if ( null != id ) {
        filterCombo.setSelectedItem( id );
      }

      //select button
      selectButton = new JButton( LocalizedStrings.getString( resourceBundle, "select.inputs.button" ) );
      updateTooltip( condition, selectButton );
      // The menu offers three selectors, each editing this row's Condition in place.
      selectButton.addActionListener( new ActionListener() {

        public void actionPerformed( ActionEvent e ) {

          JComponent component = ( JComponent )e.getSource();
          JPopupMenu menu = new JPopupMenu();

          menu.add( new SelectSEAction( condition, selectButton ) );
          menu.add( new SelectKeyAction( condition, selectButton ) );
          menu.add( new SelectURLAction( condition, selectButton ) );
          menu.show( component.getParent(), component.getX(), component.getY() );
        }
      } );

      constraints.gridx = 3;
      constraints.anchor = GridBagConstraints.NORTHEAST;
      rowsPanel.add( selectButton, constraints );
      if ( wizard.getPreferences().isTempletizedFlag() ) {
        selectButton.setEnabled( false );
      }

      // Appends a new removable row below, passes the enabled add button on to it, and makes this
      // row removable.
      addButton.addActionListener( new ActionListener() {
        public void actionPerformed( ActionEvent e ) {
          ConditionRow nRow = new ConditionRow();
          nRow.addRow( null, true, true );
          addButton.setEnabled( false );
          removeButton.setEnabled( true );
          // Scrolls to the panel's current height to bring the new row into view.
          scrollPane.getViewport().setViewPosition( new Point( 0, rowsPanel.getHeight() ) );
        }
      } );

      // Afterwards only the last row has add enabled. A single remaining row loses remove, so the
      // list never empties from the UI; for example, removing C from rows A, B, C enables add and
      // remove on B.
      removeButton.addActionListener( new ActionListener() {
        public void actionPerformed( ActionEvent e ) {
          removeRow();

          int size = rows.size();

          if ( size == 0 ) {
            return;
          }
          else if ( size == 1 ) {
            ConditionRow fRow = ( ConditionRow )rows.get( 0 );
            fRow.removeButton.setEnabled( false );
            fRow.addButton.setEnabled( true );
          }
          else {
            ConditionRow lRow = ( ConditionRow )rows.get( size - 1 );
            lRow.addButton.setEnabled( true );
            lRow.removeButton.setEnabled( true );
          }
        }
      } );

      //vertical glue
      constraints.gridy = GridBagConstraints.RELATIVE;
      constraints.weighty = 1;
      constraints.fill = GridBagConstraints.VERTICAL;
      rowsPanel.add( verticalGlue, constraints );

      rowCount++;
      rowsPanel.revalidate();
      rowsPanel.repaint();

      rows.add( this );
      // A row that is the only entry in rows cannot be removed, whatever canRemove said.
      if ( rows.size() == 1 ) {
        removeButton.setEnabled( false );
      }

    }

    /**
     * Rebuilds the item list as: 0 first, then the sorted named user filters merged with the
     * default ids, then -2.
     */
    private void loadFilters() {

      filterCombo.removeAllItems();

      // A new renderer is given the current user filters so it can draw the ids in the list.
      renderer = new FilterCombo.ComboRenderer( ( byte )30 );
      filterCombo.setRenderer( renderer );
      AwebrankApplication application = ( AwebrankApplication )Application.GetApplicationStorage();
      FilterResultSet rsUserFilters = application.loadFilters();
      renderer.SetCustomFilters( rsUserFilters );

      filterCombo.addItem( Integer.valueOf( 0 ) );

      ArrayList filterIds = FilterRegistry.getSortedNamedFilterIds( rsUserFilters );
      filterIds = FilterRegistry.mergeWithDefaultFilterIds( filterIds );

      for ( Iterator it = filterIds.iterator(); it.hasNext(); ) {
        Integer filterId = ( Integer )it.next();
        filterCombo.addItem( filterId );
      }
      // -2 opens the complex filter dialog
      filterCombo.addItem( Integer.valueOf( -2 ) );

    }

    /**
     * Drops this row from rows and its four widgets from the panel; rowCount is left unchanged.
     */
    public void removeRow() {
      rows.remove( this );
      rowsPanel.remove( filterCombo );
      rowsPanel.remove( selectButton );
      rowsPanel.remove( addButton );
      rowsPanel.remove( removeButton );
      rowsPanel.revalidate();
      rowsPanel.repaint();
    }

    /**
     * Reloads every other row's list so a newly created filter appears there, then reselects each
     * row's lastSelectedId, because removeAllItems clears the selection.
     */
    private void refreshOtherRows() {
      for ( Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
        ConditionRow conditionRow = ( ConditionRow )iterator.next();
        if ( conditionRow == this ) {
          continue;
        }
        int lastChoice = conditionRow.lastSelectedId;
        conditionRow.loadFilters();
        conditionRow.filterCombo.setSelectedItem( lastChoice );
      }
    }
  }

  /**
   * Menu action that opens the input selector on a row's Condition; the keyword and URL actions
   * differ only in mode number and label.
   */
  class SelectSEAction extends AbstractAction {

    Condition mCondition;
    JButton mButton;

    SelectSEAction( Condition condition, JButton button ) {
      this.mButton = button;
      this.mCondition = condition;
      putValue( Action.NAME, LocalizedStrings.getString( resourceBundle, "se.title" ) );
    }


    public void actionPerformed( ActionEvent e ) {
      // 0: search engines
      new ReportInputSelector( 0, wizard, mCondition ).setVisible( true );
      // Runs after setVisible returns, so with a modal selector the tooltip reflects the edits
      // just made.
      updateTooltip( mCondition, mButton );
    }

  }

  /**
   * Same as SelectSEAction, in keyword mode.
   */
  class SelectKeyAction extends AbstractAction {

    Condition mCondition;
    JButton mButton;

    SelectKeyAction( Condition condition, JButton button ) {
      this.mButton = button;
      this.mCondition = condition;
      putValue( Action.NAME, LocalizedStrings.getString( resourceBundle, "query.title" ) );
    }


    public void actionPerformed( ActionEvent e ) {
      // 1: keywords
      new ReportInputSelector( 1, wizard, mCondition ).setVisible( true );
      updateTooltip( mCondition, mButton );
    }

  }

  /**
   * Same as SelectSEAction, in URL mode.
   */
  class SelectURLAction extends AbstractAction {

    Condition mCondition;
    JButton mButton;

    SelectURLAction( Condition condition, JButton button ) {
      this.mButton = button;
      this.mCondition = condition;
      putValue( Action.NAME, LocalizedStrings.getString( resourceBundle, "url.title" ) );
    }


    public void actionPerformed( ActionEvent e ) {
      // 2: URLs
      new ReportInputSelector( 2, wizard, mCondition ).setVisible( true );
      updateTooltip( mCondition, mButton );
    }

  }

}
