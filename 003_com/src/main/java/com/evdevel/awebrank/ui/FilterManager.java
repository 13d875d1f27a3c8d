/*
 * Manages report filters in a dialog built on AbstractUIManager, whose combo holds Integer filter
 * ids and whose summary area shows the selected filter's text. FillList reloads custom filters
 * from storage and hands them to the combo renderer, which maps ids back to Filter objects. It
 * then lists sorted named ids followed by default ids. Selection changes call ListSelection, which
 * enables the edit, delete, rename and duplicate buttons only for ids of 1000 and above, then
 * refreshes the summary. Each change action writes through Application.GetStorage and then calls
 * FillList, so the combo and renderer match storage again.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.FilterResultSet;
import com.evdevel.awebrank.filters.ComplexFilterDialog;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.ui.AbstractUIManager;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.LocalizedStrings;

import java.awt.Cursor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class FilterManager extends AbstractUIManager{

  private FilterCombo.ComboRenderer mComboRenderer;

  public FilterManager()
  {
    super(AbstractUserInterface.getMainFrame(), 
          UserInterface.GetEnterpriseString(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                                   "filter.manager")), true, 
          LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                              "report.filter") + ":");
    mComboRenderer = new FilterCombo.ComboRenderer((byte) 30);

    // The list is filled before the selection listener is attached, so loading does not trigger
    // ListSelection; SelectInList then selects the first id explicitly.
    FillList();
    mList.setRenderer(mComboRenderer);

    mList.addItemListener(new ItemListener(){
      public void itemStateChanged(ItemEvent e){
        ListSelection();
      }
    });
    SelectInList();
    EnableButtons();
  }

  /**
   * With no filters at all, a warning is shown instead of the dialog.
   */
  public void ShowDialog(){
    if(mList.getItemCount() == 0){
      JOptionPane.showMessageDialog(
          AbstractUserInterface.getMainFrame(),
          LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                              "no.filters"),
          LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                                     "warning"),
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    super.ShowDialog();
  }

  private void SelectInList(){
    // The constructor calls this even when no filters exist; an empty list clears the summary.
    if(mList.getItemCount() > 0)
      mList.setSelectedIndex(0);
    Integer fId = (Integer)mList.getSelectedItem();
    Filter filter = (fId == null) ? null : mComboRenderer.GetFilter(fId);
    if(filter != null)
      mSummary.setText(filter.toString());
    else
      mSummary.setText("");
    mSummary.setCaretPosition(0);
  }

  /**
   * Id 1000 enables the four buttons; 999 or no selection disables them.
   */
  protected void EnableButtons(){
    Integer fId = (Integer)mList.getSelectedItem();
    boolean isEnable = true;
    // only filters with ids from 1000 up can be changed
    isEnable = (fId != null && fId.intValue() >= 1000);
    mEditButton.setEnabled(isEnable);
    mDeleteButton.setEnabled(isEnable);
    mRenameButton.setEnabled(isEnable);
    mDuplicateButton.setEnabled(isEnable);
  }

  public void ListSelection(){
    EnableButtons(); // should be called first

    // Returns without touching the summary when nothing is selected; a selected id the renderer
    // cannot resolve clears it.
    Integer fId = (Integer)mList.getSelectedItem();
    if(fId == null)
      return;

    Filter filter = mComboRenderer.GetFilter(fId);
    if(filter == null){
      mSummary.setText("");
      return;
    }
    mSummary.setText(filter.toString());
    mSummary.setCaretPosition(0);
  }

  /**
   * Hides the manager while the filter editor is open. An id of -1 means nothing was saved;
   * otherwise the list is reloaded and the new id selected.
   */
  protected void NewAction(){
    setVisible(false);
    ComplexFilterDialog dlg = new ComplexFilterDialog(UserInterface.getMainFrame());
    int id = dlg.ShowDialog();
    if(id != -1){
      FillList();
      mList.setSelectedItem(id);
    }
    setVisible(true);
  }
  /**
   * Edits the selected filter in the editor and refreshes the summary from the renderer when the
   * editor returns an id other than -1.
   */
  protected void EditAction(){
    Integer fId = (Integer)mList.getSelectedItem();
    if(fId == null)
      return;
    Filter filter = mComboRenderer.GetFilter(fId);
    if(filter == null)
      return;
    setVisible(false);
    ComplexFilterDialog dialog = new ComplexFilterDialog(UserInterface.getMainFrame(), filter);
    int id = dialog.ShowDialog();
    if(id != -1){
      filter = mComboRenderer.GetFilter(fId);
      mSummary.setText(filter.toString());
    }

    setVisible(true);
  }
  protected void DeleteAction(){
    Integer fId = (Integer)mList.getSelectedItem();
    if(fId == null)
      return;
    Filter filter = mComboRenderer.GetFilter(fId);
    if(filter == null)
      return;

    ResourceBundle messages = Application.getResourceBundle();
    int res = JOptionPane.showConfirmDialog(
          this,
          LocalizedStrings.format(messages, "filter.delete.confirm", filter.GetName()),
          LocalizedStrings.getString(messages, "filter.delete"),
          JOptionPane.YES_NO_OPTION);
    // OK_OPTION equals YES_OPTION (0), so only Yes deletes.
    if(res != JOptionPane.OK_OPTION)
      return;

    // The wait cursor covers both the delete and the reload.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    Application.GetStorage().deleteFilter(filter);
    FillList();
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    if(mList.getItemCount() == 0){ // last item was removed
      setVisible(false);
    }
  }

  /**
   * copy=false renames the selected filter in place; copy=true saves a copy under the new name.
   * Cancel (null) does nothing, and an empty name warns and stops. A name already used by a custom
   * filter warns and prompts again by recursing with the same flag.
   */
  protected void RenameAction(boolean copy){
    Integer fId = (Integer)mList.getSelectedItem();
    if(fId == null)
      return;
    Filter filter = mComboRenderer.GetFilter(fId);
    if(filter == null)
      return;


    ResourceBundle messages = Application.getResourceBundle();

    if(!copy){
      String newName = JOptionPane.showInputDialog(this,
              LocalizedStrings.getString(messages, "rename.filter.txt"),
             filter.GetName());
      if(newName != null && newName.length() == 0){
        JOptionPane.showMessageDialog(this,
            LocalizedStrings.getString(messages, "filter.name.empty"),
            LocalizedStrings.getString(messages, "warning"),
            JOptionPane.WARNING_MESSAGE);
        return;
      }
      if(newName != null && newName.length() > 0){
        if(FilterRegistry.hasFilterNamed(
                              newName, mComboRenderer.GetCustomFilters())) {
          JOptionPane.showMessageDialog(this,
              LocalizedStrings.format(messages, "filter.name.already", newName)
              );
          RenameAction(copy);
          return;
        }
        // Renaming keeps the id, so the same id is selected again after the reload.
        Application.GetStorage().renameFilter(filter, newName);
        FillList();
        // select the same id
        mList.setSelectedItem(fId);
      }
      return;
    }

// copy filter
    String newName = JOptionPane.showInputDialog(this, 
            LocalizedStrings.getString(messages, "copy.filter.txt"),
            filter.GetName());
    if(newName != null && newName.length() == 0){
      JOptionPane.showMessageDialog(this,
          LocalizedStrings.getString(messages, "filter.name.empty"),
          LocalizedStrings.getString(messages, "warning"),
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    if(newName != null && newName.length() > 0){
      if(FilterRegistry.hasFilterNamed(
                            newName, mComboRenderer.GetCustomFilters())) {
        JOptionPane.showMessageDialog(this,
            LocalizedStrings.format(messages, "filter.name.already", newName)
            );
        RenameAction(copy);
        return;
      }
      // An id of -1 after saving means the copy was not stored, so the list is left unchanged.
      filter = filter.Copy(newName);
      Application.GetStorage().saveFilter(filter, false);
      if(filter.GetID() != -1){
        FillList();
        mList.setSelectedItem(filter.GetID());
      }
    }
  }

  /**
   * Clears the combo, reloads custom filters into the renderer, then adds sorted named ids before
   * default ids. A null named list returns early, so default ids are not added either.
   */
  private void FillList(){
    mList.removeAllItems();

    FilterResultSet customFilters = Application.GetStorage().loadFilters();
    mComboRenderer.SetCustomFilters(customFilters);

    ArrayList namedFilters = FilterRegistry.getSortedNamedFilterIds(customFilters);
    if(namedFilters == null)
      return;

    Integer namedId = null;
    Iterator iter = namedFilters.iterator();
    while(iter.hasNext()) {
      namedId = ((Integer)iter.next());
      mList.addItem(namedId);
    }

    ArrayList defaultFilters = FilterRegistry.getDefaultFilterIds();
    if(defaultFilters == null)
      return;

    Integer defaultId = null;
    iter = defaultFilters.iterator();
    while(iter.hasNext()) {
      defaultId = ((Integer)iter.next());
      mList.addItem(defaultId);
    }
  }

}
