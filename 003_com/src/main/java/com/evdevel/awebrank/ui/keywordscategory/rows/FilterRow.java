/*
 * Builds one editable filter line: a label, a pattern field, a button that pops up the known query
 * names, a negation checkbox, a match-type combo and a logic-operator combo. The owning
 * KeywordRowsPanel lays out the panel from getPanel and reads each line back through
 * getFilterItem. Picking an operator drives the owner, which is asked to remove this row, to drop
 * every row below it, or to append a new row after it.
 */
package com.evdevel.awebrank.ui.keywordscategory.rows;

import com.evdevel.awebrank.filters.ComplexFilterDialog;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.project.QueryFilterItem;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.JCombo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class FilterRow {

	/**
	 * List of Query objects whose names fill the popup; when null the popup list is simply empty.
	 */
	ArrayList queries;
	private JPanel panel;
	private JLabel label;
	private JTextField patternField;
	private JButton filterButton;
	private JCheckBox negationBox;
	private JComboBox patternTypeBox;
	private JCombo operationBox;

	private KeywordRowsPanel owner;

	public FilterRow(KeywordRowsPanel owner, ArrayList queries) {
		// Passes -1 as the initial operator; the main constructor swallows any exception from
		// selecting it.
		this(owner, queries, -1);
	}

	public FilterRow(KeywordRowsPanel owner, ArrayList queries, final Object selectedOp) {
		this.owner = owner;
		
		this.queries = queries;

		panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(0, 0, 0, 4);

		label = new JLabel(UserInterface.GetSimpleResource("keywords.modify.lbl"));
		
	
		
		// gridx is bumped before every add, so the label lands in column 1 and column 0 stays
		// empty.
		constraints.gridx++;
		panel.add(label, constraints);

		patternField = new JTextField(20);
		constraints.gridx++;
		// Only the pattern field has horizontal weight, so it takes all extra width when the row
		// widens.
		constraints.weightx = 1;
		panel.add(patternField, constraints);
		constraints.weightx = 0;

		filterButton = new JButton(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/filter.png")));
		final JPopupMenu popup = new JPopupMenu();
		Vector queriesNames = new Vector();
		filterButton.setPreferredSize(new Dimension(20, 20));
		filterButton.setFocusable(false);

		if (this.queries != null) {
			for (Iterator iterator = this.queries.iterator(); iterator.hasNext();) {
				queriesNames.add(((Query) iterator.next()).GetName());
			}
		}

		final JList list = new JList(queriesNames);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				// A double click copies the selected query name into the pattern field and closes
				// the popup; single clicks only move the list selection.
				if (evt.getClickCount() != 2) {
					return;
				}

				String value = (String) list.getSelectedValue();
				
				if (value == null) {
					return;
				}
				
				patternField.setText(value);

				popup.setVisible(false);
			}
		});

		JScrollPane pane = new JScrollPane(list);
		popup.add(pane);

		filterButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				popup.show(filterButton, 0, filterButton.getHeight());
			}
		});

		constraints.gridx++;
		panel.add(filterButton, constraints);
		
		
		negationBox = new JCheckBox(UserInterface.GetSimpleResource("not"));
		constraints.gridx++;
		panel.add(negationBox, constraints);

		// The order of these five entries defines the pattern type index that getFilterItem stores
		// and the item constructor restores.
		patternTypeBox = new JCombo();
		patternTypeBox.addItem(UserInterface.GetSimpleResource("exact.match"));
		patternTypeBox.addItem(UserInterface.GetSimpleResource("filter.beginswith"));
		patternTypeBox.addItem(UserInterface.GetSimpleResource("filter.ends.with"));
		patternTypeBox.addItem(UserInterface.GetSimpleResource("filter.contains"));
		patternTypeBox.addItem(UserInterface.GetSimpleResource("filter.regex"));

		constraints.gridx++;
		panel.add(patternTypeBox, constraints);

		
		operationBox = new JCombo();
		for (int i = 0; i < FilterRegistry.LOGIC_OPERATORS.length; i++) {
			operationBox.addItem(FilterRegistry.LOGIC_OPERATORS[i]);
		}
		
		try {
			operationBox.setSelectedItem(selectedOp);	
		} catch (Exception e) {
		}
		
		
		operationBox.setRenderer(new ComplexFilterDialog.AndOrNoneComboRenderer());
		operationBox.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				Integer op = (Integer)operationBox.getSelectedItem();
				
				if (op == null) {
					return;
				}
				
				int oper = op;
				
				// 3 removes this row, 1 and 2 chain a new row, anything else drops the rows below
				if (oper == 3) {
					// Keeps at least one row: the delete choice does nothing when this is the only
					// row.
					if (owner.getRows() == null || owner.getRows().size() <= 1) {
						return;
					}
					owner.requestRowRemoval(FilterRow.this);
					
				} else if (oper != 1 && oper != 2) {
					int myIndex = owner.getRows().indexOf(FilterRow.this);

					// Walks from the last row back to the one after this row, so removals never
					// shift indexes still to visit; with four rows and this at index 1, rows 3
					// then 2 go.
					for (int i = owner.getRows().size() - 1; i > myIndex; i--) {
						owner.requestRowRemoval((FilterRow)owner.getRows().get(i));							
					}
					
				} else {
					// Only the last row chains a new one; on an earlier row the operator just
					// changes without adding.
					if (owner.getRows().indexOf(FilterRow.this) != owner.getRows().size() - 1) {
						return;
					}
					
					owner.onAddRequested();
				}
				
			}
		});
		
		constraints.gridx++;
		panel.add(operationBox, constraints);

	}

	public FilterRow(KeywordRowsPanel owner, QueryFilterItem item, ArrayList queries) {
		// Delegates first so every widget exists, then copies the stored pattern, negation flag
		// and pattern type index into them.
		this(owner, queries, item.GetOperation());

		patternField.setText(item.GetPattern());
		negationBox.setSelected(item.GetNegation());
		patternTypeBox.setSelectedIndex(item.GetPatternType());
	}

	public JComponent getPanel() {
		return panel;
	}

	public QueryFilterItem getFilterItem() {
		// The pattern is trimmed, so a field of only spaces gives an empty pattern, which
		// KeywordRowsPanel rejects for the last row.
		return new QueryFilterItem(patternTypeBox.getSelectedIndex(), patternField.getText().trim(),
			negationBox.isSelected(), getOperation());
	}
	
	public int getOperation() {
		// Stays -1 when nothing is selected or its text is not a number, since the access or parse
		// throws and the catch keeps this value.
		int res = -1;
		try {
			res = Integer.parseInt(operationBox.getSelectedItem().toString());
			// the delete entry is reported as -1
			if (res == 3) {
				throw new NullPointerException();
			}
		} catch (Exception e) {
		}
		
		return res;
	}
}
