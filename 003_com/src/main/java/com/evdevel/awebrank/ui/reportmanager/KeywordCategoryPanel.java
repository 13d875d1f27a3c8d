/*
 * Report input panel for choosing keyword categories. Load wraps each QueryCategory in a
 * SelectableItem, ticked either by select-all or by the report template, and keeps them in
 * mQueryCategoriesList; the filter pane copies the items matching its criteria into the list
 * model, sorted by name. Clicks on an item's checkbox toggle its flag, and GetItemsList returns
 * the ticked categories, or null when select-all is on. The filter pane and model share the
 * panel's full item list.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.ui.AbstractRefreshableListModel;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.FilterPane;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;

public class KeywordCategoryPanel extends InputPanel {
		private ArrayList mQueryCategoriesList;
		private QueryCategoryListModel mQueryCategoryListModel;
		private JList mQueryCategoryList;

		public KeywordCategoryPanel() {
			// All four components must exist before GetInputPanel adds them to the layout.
			mDeselectAll = new JButton(LocalizedStrings.getString(bundle, "reports.custom.deselect"));
			mSelectAll = new JCheckBox(LocalizedStrings.getString(bundle, "reports.custom.q.cat.all"));
			mQueryCategoryListModel = new QueryCategoryListModel();
			mQueryCategoryList = new JList(mQueryCategoryListModel);
			mQueryCategoryList.setCellRenderer(new MyListCellRenderer());

			mQueryCategoryList.addMouseListener(new CategoryClickListener(mQueryCategoryList));

			mScroll = new CustomScrollPane(mQueryCategoryList);
			mFilterPane = new QueryCategoryFilterPane(Application.getResourceBundle());

			GetInputPanel();

			mSelectAll.setVisible(true);

			mSelectAll.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Checking select-all locks the list and ticks every item currently in the
					// model; unchecking unlocks it but leaves the ticks as they were.
					boolean selectAll = mSelectAll.isSelected();

					mDeselectAll.setEnabled(!selectAll);
					mQueryCategoryList.setEnabled(!selectAll);

					if (selectAll) {
						SetSelectAllIndices(mQueryCategoryListModel);
					}
				}
			});

			mDeselectAll.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Clears the flag only on items shown in the filtered model; items hidden by
					// the filter keep their flags.
					KeywordCategoryPanel.this.SetSelectedIndices(mQueryCategoryListModel, null);
					mQueryCategoryList.repaint();
				}
			});
		}

		public boolean CheckData() {
			return false;
		}

		public Collection GetItemsList() {
			// null stands for every category.
			if (mSelectAll.isSelected()) // select all
				return null;

			ArrayList aReturnList = new ArrayList();
			// Walks the full item list, not the filtered model, so ticked items hidden by the
			// filter are still returned; needs Load to have run first.
			for (Iterator aIter = mQueryCategoriesList.iterator(); aIter.hasNext();) {
				SelectableItem aSelItem = (InputPanel.SelectableItem) aIter.next();
				if (aSelItem.getSelected()) {
					aReturnList.add((QueryCategory) aSelItem.getValue());
				}
			}

			return aReturnList;
		}

		public String GetName() {
			return LocalizedStrings.getString(bundle, "keyword.categories");
		}

		public boolean GetSelectAll() {
			return mSelectAll.isSelected();
		}

		// Load from report settings
		public void Load(boolean selectAll, Collection queries, Collection queryCategories,
			ReportTemplate reportSettings) {
			if (mQueryCategoriesList == null) {
				mQueryCategoriesList = new ArrayList();
			} else {
				mQueryCategoriesList.clear();
			}

			// When queryCategories is null the item list stays empty and the list and button keep
			// their previous enabled state.
			mSelectAll.setSelected(selectAll);

			if (queryCategories != null) {
				mQueryCategoryList.setEnabled(!selectAll);
				mDeselectAll.setEnabled(!selectAll);

				for (Iterator aIter = queryCategories.iterator(); aIter.hasNext();) {
					QueryCategory aQueryCategory = (QueryCategory) aIter.next();

					// With select-all on every item starts ticked; otherwise the template's stored
					// category IDs decide.
					mQueryCategoriesList.add(new SelectableItem(aQueryCategory,
						(selectAll) ? true : reportSettings.isCategoryIdSelected(aQueryCategory.GetID()), Color.BLACK));
				}
			}

			((QueryCategoryFilterPane) mFilterPane).FillQueryCategoriesListDataModel(mQueryCategoriesList);
		}

		public static class CategoryClickListener extends MouseAdapter {
			private JList list;

			public CategoryClickListener(JList pList) {
				list = pList;
			}

			public void mouseClicked(MouseEvent evt) {
				// A disabled list, as under select-all, ignores clicks.
				if (!list.isEnabled()) {
					return;
				}

				if (evt.getSource() == list) {
					Object origValue = list.getSelectedValue();

					if (origValue == null) {
						return;
					}

					SelectableItem val2 = (SelectableItem) list.getSelectedValue();
					MyListCellRenderer selPan = (MyListCellRenderer) list.getCellRenderer();
					// Only the x coordinate is tested against the renderer's checkbox, so a click
					// anywhere in its horizontal span toggles the item; clicks elsewhere leave the
					// flag unchanged.
					boolean onClickSelect = selPan.getCheckBox().contains(evt.getX(), 0);

					if (onClickSelect) {
						val2.setSelected(!val2.getSelected());
					}

					((JComponent) evt.getSource()).repaint();
				}
			}
		}

		/**
		 * Inner, not static, so it reads the panel's full item list and fills its list model.
		 */
		class QueryCategoryFilterPane extends FilterPane {
			public QueryCategoryFilterPane(ResourceBundle bundle) {
				super(bundle, true);
				AddDefaultCriterias();
				SetSelectedIndex(0);
			}

			public void FilterData() {
				FillQueryCategoriesListDataModel(mQueryCategoriesList);
			}

			public void FillQueryCategoriesListDataModel(ArrayList mQueryCategoriesList) {
				mQueryCategoryListModel.RemoveAllElements();
				Iterator iter = mQueryCategoriesList.iterator();

				while (iter.hasNext()) {
					SelectableItem element = (SelectableItem) iter.next();

					if (ReportUtils.matchesFilter(this, element.toString())) {
						mQueryCategoryListModel.AddElement(element);
					}
				}

				// Sort runs before RefreshData so the view is notified only once the order is
				// final.
				mQueryCategoryListModel.Sort();
				mQueryCategoryListModel.RefreshData();
			}
		}

		public static class QueryCategoryListModel extends AbstractRefreshableListModel {
			private Comparator mCompartor;
			private ArrayList mQueryCategoryList = new ArrayList();

			public void Sort() {
				// The comparator is created on the first sort and reused.
				if (mCompartor == null) {
					mCompartor = new KeywordCategoryPanel.CategoryNameComparator();
				}

				Collections.sort(mQueryCategoryList, mCompartor);
			}

			public void AddElement(SelectableItem element) {
				mQueryCategoryList.add(element);
			}

			public void RemoveAllElements() {
				mQueryCategoryList.clear();
			}

			public Object getElementAt(int index) {
				return mQueryCategoryList.get(index);
			}

			public int getSize() {
				return mQueryCategoryList.size();
			}

		}

		public static class CategoryNameComparator implements Comparator {
			public int compare(Object arg1, Object arg2) {
				// The same object compares as equal without reading its fields.
				if (arg1 == arg2)
					return 0;

				SelectableItem selectableItem1 = (SelectableItem) arg1;
				SelectableItem selectableItem2 = (SelectableItem) arg2;

				QueryCategory category1 = (QueryCategory) selectableItem1.getValue();
				QueryCategory category2 = (QueryCategory) selectableItem2.getValue();

				// When just one category has ID -1 it sorts last; the rest compare by name
				// ignoring case, e.g. "apple" before "Banana".
				if (category1.GetID() == -1) {
					return 1;
				} else if (category2.GetID() == -1) {
					return -1;
				}

				return category1.GetName().compareToIgnoreCase(category2.GetName());
			}
		}
	}
