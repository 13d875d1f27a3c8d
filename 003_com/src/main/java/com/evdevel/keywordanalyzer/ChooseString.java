/*
 * Shows a dialog listing the given strings, optionally with a filter bar above them. On OK it
 * copies the selected entry's text into the given text field and hides the dialog. The list model
 * reads mFilteredStrings, which starts as a copy of all strings. FilterData rebuilds it from
 * mStrings whenever the filter pane triggers filtering. The OK button is enabled only while an
 * item is selected, and double-click or Enter on the list act through it, so they do nothing
 * without a selection. Cancel hides the dialog without touching the text field.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractRefreshableListModel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FilterMatcher;
import com.evdevel.util.FilterPane;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for choosing one of the given strings; the chosen one is written to the text field.
 */
public class ChooseString extends EscapeDialog
{
   private JTextField mTextField;
   private JButton mOk, mCancel;
   private JList mList;
   private ArrayList mStrings;
   /**
    * Backing data for the list model; it is a subset of mStrings kept in their original order.
    */
   private ArrayList mFilteredStrings = new ArrayList();
   private FilterComponent mFilterComponent = null;
   
   public ChooseString(ArrayList pStrings, JTextField pTextField, Component pAlignComponent, boolean pWithFilter)
   {
      super((JFrame)null, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "wa.choose"), true);
      
      mStrings = pStrings;
      mTextField = pTextField;
      
      // The filter must exist before BuildUI runs, because BuildUI adds it to the layout only if
      // mFilterComponent is set.
      if (pWithFilter)
      {
         BuildFilter();
      }
      
      BuildUI();
      
      setSize(400, 400);
      setLocationRelativeTo(pAlignComponent);
      setVisible(true);
   }
   
   
   /**
    * Rebuilds mFilteredStrings by testing each original string's toString against the current
    * filter, then refreshes the list. If there are matches it selects the first one so OK is
    * enabled; otherwise OK is disabled. Returns immediately when the dialog was built without a
    * filter.
    */
   protected void FilterData()
   {
      if (mFilterComponent == null)
      {
         return;
      }
      
      mFilteredStrings.clear();
      
      for (Object o : mStrings)
      {
         if (mFilterComponent.PassesFilter(o.toString()))
         {
            mFilteredStrings.add(o);
         }
      }
      
      ((AbstractRefreshableListModel)mList.getModel()).RefreshData();
      
      if (mList.getModel().getSize() > 0)
      {
         mOk.setEnabled(true);
         mList.setSelectedIndex(0);
      }
      else
      {
         mOk.setEnabled(false);
      }
   }
   
   
   private void BuildFilter()
   {
      if (mFilterComponent == null)
      {
         mFilterComponent = new FilterComponent();
      }
   }
   
   
   private void BuildUI()
   {
      mOk = new JButton(AbstractUserInterface.okLabel);
      // Starts disabled because nothing is selected yet; the selection listener enables it later.
      mOk.setEnabled(false);
      mCancel = new JButton(AbstractUserInterface.cancelLabel);
      
      // Before any filter is applied, the list shows every string.
      mFilteredStrings.addAll(mStrings);
      
      mList = new JList();
      mList.setModel(new AbstractRefreshableListModel()
      {
         public int getSize()
         {
            return mFilteredStrings.size();
         }
         
         
         public Object getElementAt(int pIndex)
         {
            return mFilteredStrings.get(pIndex);
         }
      });
      
      mList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      
      JPanel cp = (JPanel)getContentPane();
      cp.setLayout(new BorderLayout());
      
      if (mFilterComponent != null)
      {
         cp.add(mFilterComponent, BorderLayout.NORTH);
      }
      
      cp.add(new CustomScrollPane(mList), BorderLayout.CENTER);
      
      JPanel bottom = new JPanel(new FlowLayout());
      bottom.add(mOk);
      bottom.add(mCancel);
      
      cp.add(bottom, BorderLayout.SOUTH);
      cp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      
      AddListeners();
   }
   
   
   private void AddListeners()
   {
      mList.addListSelectionListener(new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent pEvent)
         {
            // Keeps OK usable only while there is a selection, so the OK handler's
            // getSelectedValue call never returns null.
            mOk.setEnabled(mList.getSelectedValue() != null);
         }
      });
      
      mList.addMouseListener(new MouseAdapter()
      {
         public void mouseClicked(MouseEvent me)
         {
            if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1)
            {
               // doClick on a disabled button fires no action, so a double-click with no selection
               // is ignored.
               mOk.doClick();
            }
         }
      });
      
      mList.addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent ke)
         {
            if (ke.getKeyCode() == KeyEvent.VK_ENTER)
            {
               mOk.doClick();
            }
         }
      });
      
      mCancel.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ev)
         {
            ChooseString.this.setVisible(false);
         }
      });
      
      mOk.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ev)
         {
            // Writes the entry's toString form into the field, not the object itself.
            String s = mList.getSelectedValue().toString();
            mTextField.setText(s);
            ChooseString.this.setVisible(false);
         }
      });
   }
   
   /**
    * Filter bar whose criteria are added in a fixed order. The selected index is passed straight
    * to FilterMatcher.matchesText, so reordering the AddCriteria calls changes which matching each
    * choice triggers.
    */
   class FilterComponent extends FilterPane
   {
      final String[] filterCriterias = new String[]{LocalizedStrings.getString(
         AbstractApplication.getResourceBundle(), "filter.contains"), LocalizedStrings.getString(
         AbstractApplication.getResourceBundle(), "exact.match"), LocalizedStrings.getString(
         AbstractApplication.getResourceBundle(), "filter.beginswith"), LocalizedStrings.getString(
         AbstractApplication.getResourceBundle(), "filter.regex")};
      
      public FilterComponent()
      {
         super(AbstractApplication.getResourceBundle(), true);
         AddCriteria(filterCriterias[0], null);
         AddCriteria(filterCriterias[1], null);
         AddCriteria(filterCriterias[2], null);
         AddCriteria(filterCriterias[3], null);
         // Defaults to the first criterion, the contains option.
         SetSelectedIndex(0);
      }
      
      
      /**
       * Delegates to the dialog so that filtering updates its list.
       */
      public void FilterData()
      {
         ChooseString.this.FilterData();
      }
      
      public boolean PassesFilter(String pText)
      {
         return FilterMatcher.matchesText(GetSelectedIndex(), GetFilterText(), pText);
      }
   }
}
