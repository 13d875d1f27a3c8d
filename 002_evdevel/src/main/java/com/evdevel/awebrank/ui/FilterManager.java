/*
 * Lets the user browse the stored report filters in a combo and create, edit, delete, rename or
 * duplicate them. The combo holds Integer filter ids. mComboRenderer receives the filter set
 * loaded by FillList and maps each id back to a Filter for the summary text and for every action.
 * Each action that changes storage is followed by FillList, so the combo and the renderer stay in
 * step, and then the affected id is selected again. ShowDialog refuses to open when the combo is
 * empty.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.FilterResultSet;
import com.evdevel.awebrank.filters.ComplexFilterDialog;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterComboBinder;
import com.evdevel.ui.AbstractUIManager;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

import java.awt.Cursor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class FilterManager extends AbstractUIManager
{
    /**
     * Shared lookup table for the whole dialog: FillList hands it the loaded filters, and every
     * method here gets its Filter objects from it by id.
     */
    private FilterCombo.ComboRenderer mComboRenderer = new FilterCombo.ComboRenderer((byte) 30);
    
    public FilterManager()
    {
        super(AbstractUserInterface.getMainFrame(), 
                UserInterface.GetEnterpriseString(Messages.getString(AbstractApplication.GetResourceBundle(), "filter.manager")), true,
                Messages.getString(AbstractApplication.GetResourceBundle(), "report.filter") + ":");
        
        // Must run before the selection calls below, so that the combo has ids to pick and the
        // renderer can resolve them.
        FillList();
        mList.setRenderer(mComboRenderer);

        // Any selection change refreshes both the button states and the summary text.
        mList.addItemListener(new ItemListener()
                              {
                                  public void itemStateChanged(ItemEvent event)
                                  {
                                      ListSelection();
                                  }
                              });
        
        SelectInList();
        EnableButtons();
    }
    
    public void ShowDialog()
    {
        // With no filters at all, a warning is shown instead of the dialog.
        if (mList.getItemCount() == 0)
        {
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                    Messages.getString(AbstractApplication.GetResourceBundle(), "no.filters"),
                    Messages.getString(AbstractApplication.GetResourceBundle(), "warning"),
                    JOptionPane.WARNING_MESSAGE);
 
            return;
        }
        
        super.ShowDialog();
    }

    private void SelectInList()
    {
        // The first entry is picked when there is one; with an empty combo the selected item stays
        // null and the summary is cleared.
        if (mList.getItemCount() > 0)
            mList.setSelectedIndex(0);
        Integer filterTypeName = (Integer) mList.getSelectedItem();
        Filter filter = (filterTypeName == null) ? null : mComboRenderer.GetFilter(filterTypeName);
        if (filter != null)
            mSummary.setText(filter.toString());
        else
            mSummary.setText("");
            
        // Scrolls the summary back to its start, so a long description is shown from the
        // beginning.
        mSummary.setCaretPosition(0);
    }

    protected void EnableButtons()
    {
        Integer filterTypeName = (Integer) mList.getSelectedItem();

        // Ids of 1000 or above enable the four editing buttons; for example id 1000 enables them,
        // while 999 or a null selection disables them.
        boolean enableButtons = (filterTypeName != null && filterTypeName.intValue() >= 1000);
        
        mEditButton.setEnabled(enableButtons);
        mDeleteButton.setEnabled(enableButtons);
        mRenameButton.setEnabled(enableButtons);
        mDuplicateButton.setEnabled(enableButtons);
    }
    
    public void ListSelection()
    {
        EnableButtons();

        Integer filterTypeName = (Integer) mList.getSelectedItem();
        
        // The selection is null when the combo has no selected entry; the buttons have already
        // been disabled above in that case.
        if (null == filterTypeName)
            return;
        
        Filter filter = mComboRenderer.GetFilter(filterTypeName);
        
        // An id that the renderer cannot resolve clears the summary without moving the caret.
        if (filter == null)
        {
            mSummary.setText("");
            return;
        }
        
        mSummary.setText(filter.toString());
        mSummary.setCaretPosition(0);
    }

    protected void NewAction()
    {
        // The manager is hidden while the filter editor is open and is shown again afterwards,
        // whatever the editor returns.
        setVisible(false);

        ComplexFilterDialog creator = new ComplexFilterDialog(UserInterface.getMainFrame());
        int newFilterId = creator.ShowDialog();
        
        // -1 means no filter was created; otherwise the list is reloaded and the new id is
        // selected.
        if (newFilterId != -1)
        {
            FillList();
            mList.setSelectedItem(IntegerUtils.toInteger(newFilterId));
        }
        
        setVisible(true);
    }

    protected void EditAction()
    {
        Integer filterTypeName = (Integer) mList.getSelectedItem();
        
        if (null == filterTypeName)
            return;

        Filter filter = mComboRenderer.GetFilter(filterTypeName);
        
        if (filter == null)
            return;
        
        setVisible(false);
        
        ComplexFilterDialog editFilterDialog = new ComplexFilterDialog(UserInterface.getMainFrame(), filter);
        
        // On a result other than -1, the filter is fetched again from the renderer by the same id
        // before the summary is rewritten; the combo itself is not reloaded.
        if (editFilterDialog.ShowDialog() != -1)
        {
            filter = mComboRenderer.GetFilter(filterTypeName);
            mSummary.setText(filter.toString());  
        }

        
        setVisible(true);
    }
    
    protected void DeleteAction()
    {
        Integer filterTypeName = (Integer) mList.getSelectedItem();
        
        if (null == filterTypeName)
            return;

        Filter filter = mComboRenderer.GetFilter(filterTypeName);
        
        if (filter == null)
            return;
        
        ResourceBundle bundle = com.evdevel.awebrank.Application.GetResourceBundle();
        String msg2show = Messages.getString(bundle, "filter.delete.confirm", filter.GetName());
        String title = Messages.getString(bundle, "filter.delete");

        int response = JOptionPane.showConfirmDialog(this, msg2show, title, JOptionPane.YES_NO_OPTION);
        
        // YES_OPTION and OK_OPTION share the same value, so only a Yes answer gets past this
        // check; No or closing the dialog aborts.
        if (response != JOptionPane.OK_OPTION)
            return;

        // The wait cursor covers both the storage delete and the reload that follows it.
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Application.GetStorage().deleteFilter(filter);
        FillList();
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        
        // When the last filter has been deleted the manager closes, because it has nothing left to
        // show.
        if (mList.getItemCount() == 0)
            setVisible(false);
    }
    
    /**
     * A false flag renames the selected filter in storage; a true flag saves a copy of it under
     * the entered name. A null answer (cancel) does nothing, and an empty answer shows a warning.
     * A name already used among the custom filters reports the clash and calls this method again
     * with the same flag, nesting one level per retry until the user gives a free name or cancels.
     */
    protected void RenameAction(boolean rename)
    {
        Integer filterTypeName = (Integer) mList.getSelectedItem();
        
        if (null == filterTypeName)
            return;

        Filter filter = mComboRenderer.GetFilter(filterTypeName);
        
        if (filter == null)
            return;
        
        ResourceBundle bundle = com.evdevel.awebrank.Application.GetResourceBundle();
        
        if (!rename)
        {
            String answer = JOptionPane.showInputDialog(this, Messages.getString(bundle, "rename.filter.txt"), filter.GetName());
            if (answer != null && answer.length() == 0)
            {
                JOptionPane.showMessageDialog(this, Messages.getString(bundle, "filter.name.empty"), Messages.getString(bundle, "warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            else if (answer != null && answer.length() > 0)
            {
                if (FilterComboBinder.isNameTaken(answer, mComboRenderer.GetCustomFilters()))
                {
                    JOptionPane.showMessageDialog(this, Messages.getString(bundle, "filter.name.already", answer));
                    RenameAction(rename);
                    return;
                }
                
                Application.GetStorage().renameFilter(filter, answer);
                FillList();
                // The old id is selected again after the reload.
                mList.setSelectedItem(filterTypeName);
            } 
        }
        else
        {
            String answer = JOptionPane.showInputDialog(this, Messages.getString(bundle, "copy.filter.txt"), filter.GetName());
            if (answer != null && answer.length() == 0)
            {
                JOptionPane.showMessageDialog(this, Messages.getString(bundle, "filter.name.empty"), Messages.getString(bundle, "warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            else if (answer != null && answer.length() > 0)
            {
                if (FilterComboBinder.isNameTaken(answer, mComboRenderer.GetCustomFilters()))
                {
                    JOptionPane.showMessageDialog(this, Messages.getString(bundle, "filter.name.already", answer));
                    RenameAction(rename);
                    return;
                }
                
                Filter copyFilter = filter.Copy(answer);
                // The copy is selected only if it came back with an id other than -1; otherwise
                // the list is left as it was.
                Application.GetStorage().saveFilter(copyFilter, false);
                
                if (copyFilter.GetID() != -1)
                {
                    FillList();
                    mList.setSelectedItem(IntegerUtils.toInteger(copyFilter.GetID()));
                }
            }
        }
    }

    /**
     * Clears the combo, reloads the filters from storage and adds the custom filter ids first,
     * then the predefined ones. If the custom id list is null the method returns early, and the
     * predefined ids are not added either.
     */
    private void FillList()
    {
        mList.removeAllItems();
        FilterResultSet filters = Application.GetStorage().getFilters();

        // The renderer is updated before any item is added, so selection events fired while the
        // combo fills already resolve against the new filters.
        mComboRenderer.SetCustomFilters(filters);
        
        // first add all custom filters
        ArrayList filtersList = FilterComboBinder.getCustomFilterIds(filters);
        if (filtersList == null)
            return;
        
        for (Integer filterId : (ArrayList<Integer>) filtersList)
            mList.addItem(filterId);
        
        // then add all predefined filters
        filtersList = FilterComboBinder.getPredefinedFilterIds();
        if (filtersList == null)
            return;
        
        for (Integer filterId : (ArrayList<Integer>) filtersList)
            mList.addItem(filterId);
    }
}
