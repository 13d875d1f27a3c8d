/*
 * Shows every stored search-engine list as a checkbox row and records, per list, whether it is
 * checked and whether it is selected. The data flows from storage into the EngineItem objects in
 * items, and the JList renders that shared Vector directly. Mouse clicks, the activate button and
 * the selection listener all change those items, and every path ends in updateButtons so the
 * button label follows the current row. After the manage dialog closes, refreshEngines merges in
 * the new storage contents without losing what the user has already chosen. getEnabledEngines and
 * saveEngines turn the checked items back into an id-to-Boolean map.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.IdFilterRule;
import com.evdevel.awebrank.project.Project;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ToStringComparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectSearchEngineLists {
	private boolean isGlobal;
	private JPanel mainPanel;
	private JList engineList;
	private JButton activateButton;
	private JButton manageButton;

	private Project project;
	/**
	 * Holds the lists read from storage. They are sorted before use, and refreshEngines replaces
	 * them with a fresh read.
	 */
	private ArrayList engines; // IdFilterRule
	/**
	 * Maps a list id to a Boolean. A key that is present means the list starts checked, and its
	 * value is the initial selected flag.
	 */
	private Hashtable enabledMap;
	private ArrayList lists;

	/**
	 * Kept in the same order as the JList rows, so a JList index is also an index into this
	 * Vector.
	 */
	private Vector items; // EngineItem
	private static final String activateLabel = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "buttons.activate");
	private static final String inactiveLabel = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "se.inactive");
	private static final ToStringComparator engineComparator = new ToStringComparator();

	/**
	 * enabledMap must not be null, because loadEngines reads its keys. lists is only handed on to
	 * SEListManager.
	 */
	public SelectSearchEngineLists(Project project, Hashtable enabledMap,
			boolean isGlobal, ArrayList lists) {
		this.project = project;
		engineList = new JList();
		this.isGlobal = isGlobal;
		engines = Application.GetStorage().getSeLists();
		this.enabledMap = enabledMap;
		this.lists = lists;

		activateButton = new JButton(activateLabel);
		// Stays disabled until updateButtons sees a checked row.
		activateButton.setEnabled(false);
		activateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleEngine();
			}
		});

		manageButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.manage"));
		manageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new SEListManager(SelectSearchEngineLists.this.project,
						SelectSearchEngineLists.this.isGlobal,
						SelectSearchEngineLists.this.lists).Show();
				// Runs after the manager's Show call returns and picks up any lists that were
				// added, removed or renamed there.
				refreshEngines();
			}
		});

		engineList.setCellRenderer(new ListRenderer());
		engineList.addMouseListener(new MouseHandler());
		engineList.addListSelectionListener(new SelectionListener());

		mainPanel = new JPanel(new BorderLayout(3, 3));
		mainPanel.add(new JScrollPane(engineList), BorderLayout.CENTER);

		JPanel p1 = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		p1.add(manageButton, c);
		c.gridy++;
		p1.add(activateButton, c);
		c.gridy++;
		// The glue row takes all the spare height, which keeps both buttons at the top of the
		// column.
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		p1.add(Box.createGlue(), c);

		mainPanel.add(p1, BorderLayout.EAST);
		// Must run last, because it fills items and sets the JList data that the listeners added
		// above rely on.
		loadEngines();
	}

	public JPanel getPanel() {
		return mainPanel;
	}

	private void toggleEngine() {
		int index = engineList.getSelectedIndex();
		if (index == -1)
			return;
		EngineItem item = (EngineItem) items.get(index);

		// A list that is disabled globally cannot be toggled, so only a warning is shown.
		if (!item.active) {
			JOptionPane
					.showMessageDialog(
							mainPanel,
							LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "selist.not.active"),
							LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"),
							JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Changes the item in place. The repaint is needed because the JList data itself did not
		// change.
		item.selected = !item.selected;
		engineList.repaint();
		updateButtons();
	}

	/**
	 * Merges rather than rebuilds, so checked and selected survive a refresh. Example: items hold
	 * ids {1,2} and storage now has {2,3}. Item 1 is dropped, 3 is added unchecked, and item 2
	 * keeps its flags but gets a new name, active state and tooltip.
	 */
	private void refreshEngines() {
		engines = Application.GetStorage().getSeLists();
		Collections.sort(engines, engineComparator);

		// update engines list
		IntHashSet keys1 = new IntHashSet();
		IntHashSet keys2 = new IntHashSet();
		IntHashTable mapping = new IntHashTable();

		for (Iterator it = engines.iterator(); it.hasNext();) {
			IdFilterRule e = (IdFilterRule) it.next();
			keys1.add(e.getId());
		}
		for (Iterator it = items.iterator(); it.hasNext();) {
			EngineItem e = (EngineItem) it.next();
			keys2.add(e.engineId);
			mapping.put(e.engineId, e);
		}

		// remove engines
		for (int i = items.size() - 1; i >= 0; i--) {
			EngineItem item = (EngineItem) items.get(i);
			if (!keys1.contains(item.engineId)) {
				keys2.remove(item.engineId);
				items.remove(i);
			}
		}

		// new engines
		for (Iterator it = engines.iterator(); it.hasNext();) {
			IdFilterRule engine = (IdFilterRule) it.next();
			if (!keys2.contains(engine.getId()))
				items.add(new EngineItem(engine.getName(), engine.getId(),
						false, true, engine.getIncluded(), engine.getExcluded(),
						engine.isEnabled()));
		}

		// detect status changes
		for (Iterator it = engines.iterator(); it.hasNext();) {
			IdFilterRule engine = (IdFilterRule) it.next();
			if (keys2.contains(engine.getId())) {
				EngineItem ei = (EngineItem) mapping.get(engine.getId());
				if (ei == null)
					continue;
				ei.active = engine.isEnabled();
				ei.name = engine.getName();
				ei.buildTooltip(engine.getIncluded(), engine.getExcluded());
			}
		}

		// Sorting again keeps the names in order after the additions and renames.
		Collections.sort(items, engineComparator);
		engineList.setListData(items);
	}

	private void loadEngines() {
		Collections.sort(engines, engineComparator);
		items = new Vector();
		for (int i = 0; i < engines.size(); i++) {
			IdFilterRule engine = (IdFilterRule) engines.get(i);
			// A present key with a null value still counts as checked, and selected then defaults
			// to true. Example: {5: FALSE} gives list 5 checked but not selected, and a list not
			// in the map starts unchecked.
			boolean selected = enabledMap.keySet().contains(engine.getId());
			Boolean sval = (Boolean) enabledMap.get(engine.getId());
			boolean status = (sval == null ? true : sval.booleanValue());

			EngineItem item = new EngineItem(engine.getName(), engine.getId(),
					selected, status, engine.getIncluded(),
					engine.getExcluded(), engine.isEnabled());
			items.add(item);
		}
		engineList.setListData(items);
	}

	/**
	 * Only checked items go into the result, each mapped to its selected flag. Unchecked items are
	 * left out rather than stored as false.
	 */
	public Hashtable getEnabledEngines() {
		Hashtable ht2 = new Hashtable();
		for (Iterator it = items.iterator(); it.hasNext();) {
			EngineItem ed = (EngineItem) it.next();
			if (ed.checked)
				ht2.put(ed.engineId, ed.selected);
		}
		return ht2;
	}

	/**
	 * Does nothing when there is no project.
	 */
	public void saveEngines() {
		if (project == null)
			return;
		project.GetStorage().saveSelectedSELists(getEnabledEngines());
	}

	private void updateButtons() {
		int index = engineList.getSelectedIndex();
		// Leaves the button as it is while no row is selected.
		if (index == -1)
			return;
		EngineItem item = (EngineItem) items.get(index);
		// Unchecked rows cannot be activated. For checked rows the label offers the opposite of
		// the current selected state, and an inactive list always shows the activate label.
		if (!item.checked) {
			activateButton.setEnabled(false);
		} else {
			if (!item.active) {
				activateButton.setEnabled(true);
				activateButton.setText(activateLabel);
			} else if (item.selected) {
				activateButton.setEnabled(true);
				activateButton.setText(inactiveLabel);
			} else {
				activateButton.setEnabled(true);
				activateButton.setText(activateLabel);
			}
		}
	}

	// =========================================================================
	// listener clase
	// =========================================================================

	class SelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			updateButtons();
		}
	}

	class MouseHandler extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			// clicks on the checkbox area toggle the item
			if (e.getX() <= 20) {
				int index = engineList.locationToIndex(e.getPoint());
				if (index != -1) {
					EngineItem item = (EngineItem) items.get(index);
					item.checked = !item.checked;

					engineList.repaint();
				}
			}
			updateButtons();
		}
	}

	// =========================================================================
	// clase speciale
	// =========================================================================

	private static class EngineItem {
		public String name;
		public String tooltip;
		public int engineId;
		public boolean checked;
		public boolean selected = true;
		public boolean active = true; // daca motorul este activ global sau nu

		public EngineItem(String name, int engineId, boolean checked,
				boolean selected, IntHashSet included, IntHashSet excluded,
				boolean active) {
			this.name = name;
			this.engineId = engineId;
			this.checked = checked;
			// When not checked, selected keeps its default of true, so a later check starts out
			// selected.
			if (checked)
				this.selected = selected;
			this.active = active;
			buildTooltip(included, excluded);
		}

		/**
		 * Builds one HTML line per included engine id, using the registry's display name. Ids that
		 * are also in excluded get a localized inactive suffix, and an empty included set yields
		 * "<html></html>".
		 */
		public void buildTooltip(IntHashSet included, IntHashSet excluded) {
			StringBuffer sb = new StringBuffer("<html>");
			int[] keys = included.getKeys();
			for (int i = 0; i < keys.length; i++) {
				sb.append(SearchEngineRegistry.getInstance()
						.getDisplayNameById(keys[i]));
				if (excluded.contains(keys[i])) {
					String s = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "option.inactive");
					sb.append("&nbsp;(" + s + ")");
				}
				sb.append("<br>");
			}
			sb.append("</html>");
			tooltip = sb.toString();
		}

		public String toString() {
			return name;
		}
	}

	private static class ListRenderer extends JCheckBox implements
			ListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			EngineItem item = (EngineItem) value;
			// One JCheckBox instance is reused for every row, so every visual property is set
			// again on each call.
			setSelected(item.checked);

			if (isSelected) {
				setForeground(list.getSelectionForeground());
				setBackground(list.getSelectionBackground());
			} else {
				setForeground(list.getForeground());
				setBackground(list.getBackground());
			}
			setEnabled(true);
			// Unchecked active rows always draw enabled. Any other row is drawn enabled only when
			// it is both selected and active.
			if (!item.checked && item.active)
				;
			else
				setEnabled(item.selected && item.active);
			if (item.active)
				setText(item.name);
			else {
				String s = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "global.inactive");
				setText(item.name + " (" + s + ")");
			}
			setToolTipText(item.tooltip);
			return this;
		}
	}
}
