/*
 * A dialog that moves proxies between one category and the default category, or fills a new
 * category. It flattens every category's proxies into one checkbox list. Only the edited
 * category's proxies start checked, and only those and the default category's proxies can be
 * toggled. Clicks, Select all, Select none and Invert change the list items in place. OK hands
 * checked items to the edited category and unchecked enabled items to the default category, then
 * has the manager sort its categories and refresh its tree table.
 */
package com.evdevel.ui.proxies;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxySettingsGroup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

public class EditProxiesCategoryDialog extends EscapeDialog {

	/* LOCALIZARE */
	private static final ResourceBundle mStrBundle = AbstractApplication
			.getResourceBundle();

	/**
	 * Category being edited. Null means OK asks for a name and creates a new category, which this
	 * field then holds.
	 */
	private ProxySettingsGroup mProxiesCategory;
	private JList mProxiesJList;

	private Color mBackColor;

	private JButton mSelectAll;
	private JButton mSelectNone;
	private JButton mInvert;

	/**
	 * Supplies the category list, the default category, new-category naming, sorting and the
	 * tree-table refresh used on save.
	 */
	ProxyManager mProxyManager;

	public EditProxiesCategoryDialog(ProxyManager mp, // parent
			ProxySettingsGroup psg) // proxy category to edit
	{
		super(mp, "Proxies category settings", true);

		mProxyManager = mp;
		mProxiesCategory = psg;
		// Build runs here, so the list shows the categories as they are at construction time.
		Build();
	}

	private void Build() {
		JPanel panel = (JPanel) getContentPane();
		panel.setLayout(new BorderLayout(3, 3));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		mProxiesJList = new JList();
		mProxiesJList.setCellRenderer(new ProxyCellRenderer());
		mProxiesJList.addMouseListener(new ProxyListMouseHandler());

		// The renderer paints every row with this colour, so checked rows are not shown with the
		// list's selection highlight.
		mBackColor = mProxiesJList.getBackground();

		// The edited category is passed as the one whose proxies start checked and enabled.
		mProxiesJList.setListData(BuildProxyObjectList(mProxyManager
				.GetProxiesCategories(), mProxiesCategory));

		panel.add(new JScrollPane(mProxiesJList), BorderLayout.CENTER);
		panel.add(BuildButtons(), BorderLayout.EAST);
		panel.add(GetActionButtons(), BorderLayout.SOUTH);
	}

	private JPanel BuildButtons() {
		mSelectAll = new JButton(LocalizedStrings.getString(mStrBundle,
				"sel.all"));
		mSelectNone = new JButton(LocalizedStrings.getString(mStrBundle,
				"sel.none"));
		mInvert = new JButton(LocalizedStrings.getString(mStrBundle,
				"sel.invert"));

		mSelectAll.addActionListener(new SelectAllAction(true));
		mSelectNone.addActionListener(new SelectAllAction(false));
		mInvert.addActionListener(new InvertSelectionAction());

		JPanel p = new JPanel(new GridLayout(4, 1, 3, 3));
		p.add(mSelectAll);
		p.add(mSelectNone);
		p.add(mInvert);

		// Placing the grid in NORTH keeps the buttons at their preferred height at the top,
		// instead of stretching them over the east column.
		JPanel p1 = new JPanel(new BorderLayout());
		p1.add(p, BorderLayout.NORTH);
		return p1;
	}

	private JPanel GetActionButtons() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 3));

		JButton ok = new JButton(AbstractUserInterface.okLabel);
		JButton cancel = new JButton(AbstractUserInterface.cancelLabel);

		ok.addActionListener(new java.awt.event.ActionListener() {

			@Override
            public void actionPerformed(ActionEvent e) {
				// If naming a new category is cancelled, SaveProxiesCategory returns early but the
				// dialog still closes, with nothing saved.
				SaveProxiesCategory();
				setVisible(false);
			}
		});

		cancel.addActionListener(new java.awt.event.ActionListener() {

			@Override
            public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});

		panel.add(ok);
		panel.add(cancel);

		return panel;
	}

	/**
	 * Rebuilds two categories from the list. Example: edited A holds 2 proxies, default holds 3
	 * and B holds 1. The user unchecks one of A's proxies and checks one default proxy. A then
	 * gets 2 (one kept, one moved in), default gets 3 (two kept, one moved out), and B's disabled
	 * item is left alone.
	 */
	private void SaveProxiesCategory() {

		// vedem daca avem categoria default sau una noua
		if (mProxiesCategory == null) {
			String name = mProxyManager.GetNewProxiesCategoryName(this, /* parent */
					null); /* initial value */

			if (name == null)
				return; // a apasat Cancel

			// The new group is added to the manager's list before its settings are filled by
			// setSettings below.
			mProxiesCategory = new ProxySettingsGroup(
					mProxyManager.kNewProxiesCategoryId, name);

			// adauga-l la lista de categorii de proxy
			mProxyManager.GetProxiesCategories().add(mProxiesCategory);
		} else
			mProxiesCategory.getSettings().clear();

		// datele selectate
		ArrayList selectedList = new ArrayList();
		ArrayList nonSelectedList = new ArrayList();

		ListModel model = mProxiesJList.getModel();
		int count = model.getSize();

		// parcurgem toate obiectele din lista
		for (int i = 0; i < count; i++) {
			ProxyListItem item = (ProxyListItem) model.getElementAt(i);
			// Disabled items belong to other categories, so they go into neither list and keep
			// their current category.
			if (item.selected && item.enabled) // daca-i selectat, adauga-l la
												// lista noua
				selectedList.add(item.settings);
			else if (!item.selected && item.enabled)
				nonSelectedList.add(item.settings);
		}

		mProxiesCategory.setSettings(selectedList);
		mProxyManager.GetDefaultProxiesCategory().setSettings(nonSelectedList);

		// apoi sorteaza categoriile + refresh la je table
		mProxyManager.SortProxiesCategories();
		// Sort first so the refreshed tree table shows categories in sorted order.
		mProxyManager.RefreshTreeTable();
	}

	/**
	 * Checks or unchecks every enabled item. Items from other categories keep their state.
	 */
	private void SelectAll(boolean select) {
		int count = mProxiesJList.getModel().getSize();

		for (int i = 0; i < count; i++) {
			ProxyListItem item = (ProxyListItem) mProxiesJList.getModel()
					.getElementAt(i);
			if (item.enabled)
				item.selected = select;
		}

		// Items are changed in place and the model sends no change event, so a repaint is needed
		// to update the checkboxes.
		mProxiesJList.repaint();
	}

	private void InvertSelection() {
		int count = mProxiesJList.getModel().getSize();

		for (int i = 0; i < count; i++) {
			ProxyListItem item = (ProxyListItem) mProxiesJList.getModel()
					.getElementAt(i);
			if (item.enabled)
				item.selected = !item.selected;
		}

		mProxiesJList.repaint();
	}

	// convertim vectorul de ProxyCategories in vector de ProxyListItems
	public Vector BuildProxyObjectList(
			Vector pc, // vector de proxy settings categories
			ProxySettingsGroup skipCategory) // categoria curenta
	{
		// Flattens the categories in order into one item per proxy, so the list groups proxies by
		// category.
		Vector listItems = new Vector();

		for (Iterator iterator = pc.iterator(); iterator.hasNext();) {
			ProxySettingsGroup psg = (ProxySettingsGroup) iterator.next();
			boolean selected = false;
			boolean enabled = false;

			// valoarea checkbox-ului si enabled-ului
			if (psg.equals(skipCategory)) {
				// Proxies of the edited category start checked and can be toggled. With a null
				// category, no group matches here.
				selected = true;
				enabled = true;
			} else if (psg.getGroupIndex() == mProxyManager
					.kDefaultProxiesCategoryId) {
				// Default-category proxies can be checked to move them in. Every other category's
				// proxies stay unchecked and disabled.
				enabled = true;
			}

			// adaugam elementele din vectorul de proxysettings la lista globala
			for (Iterator iterator1 = psg.getSettings().iterator(); iterator1
					.hasNext();) {
				ProxySettings ps = (ProxySettings) iterator1.next();
				listItems.add((new ProxyListItem(ps, selected, enabled)));
			}
		}

		return listItems;
	}

	public void Show() {
		pack();
		// The fixed size set after pack replaces the packed size.
		setSize(400, 300);
		setLocationRelativeTo(mProxyManager);
		setVisible(true);
	}

	// intern lui ProxyListItem avem doua flag-uri - selected si enabled
	static class ProxyListItem {
		private boolean selected;
		private boolean enabled;
		private ProxySettings settings;

		/**
		 * Holds the check state, whether it may change, and the proxy it shows. The outer class
		 * reads and writes the fields directly.
		 */
		public ProxyListItem(ProxySettings s, boolean selected, boolean enabled) {
			this.settings = s;
			this.selected = selected;
			this.enabled = enabled;
		}
	}

	// clasa de mouse listener pentru click pe lista de proxy-uri
	class ProxyListMouseHandler extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent me) {
			JList list = (JList) me.getSource();
			if (!list.isEnabled())
				return;

			// Returns -1 when the list is empty, and the press is ignored.
			int index = list.locationToIndex(me.getPoint());
			if (index == -1)
				return;

			ProxyListItem obj = (ProxyListItem) list.getModel().getElementAt(
					index);

			if (!obj.enabled)
				return;

			// The renderer's checkbox is only painted and gets no events, so a press anywhere on
			// an enabled row toggles it.
			obj.selected = !obj.selected;
			list.repaint();
		}
	}

	// clasa de cell renderer pt ca sa afisem proxy-urile in forma de
	// inputcheck si label
	class ProxyCellRenderer implements ListCellRenderer {

		private JPanel panel;
		private JCheckBox checkBox;
		private JLabel label;

		/**
		 * One panel is reused for every row and reconfigured on each call.
		 */
		public ProxyCellRenderer() {
			panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
			checkBox = new JCheckBox();
			checkBox.setOpaque(false);
			label = new JLabel();
			label.setOpaque(false);

			panel.setBackground(mBackColor);
			panel.add(checkBox);
			panel.add(label);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// The list's isSelected and cellHasFocus are ignored. Only the item's own flags and
			// username decide the look.
			ProxyListItem item = (ProxyListItem) value;

			checkBox.setSelected(item.selected);
			checkBox.setBackground(mBackColor);

			label.setText(item.settings.getUsername());
			label.setBackground(mBackColor);

			checkBox.setEnabled(item.enabled);
			label.setEnabled(item.enabled);

			return panel;
		}
	}

	/**
	 * One class serves both buttons. True checks all enabled items, false unchecks them.
	 */
	class SelectAllAction implements ActionListener {
		private boolean select; // true - select all, false - deselect all

		public SelectAllAction(boolean s) {
			select = s;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			SelectAll(select);
		}
	}

	class InvertSelectionAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			InvertSelection();
		}
	}
}
