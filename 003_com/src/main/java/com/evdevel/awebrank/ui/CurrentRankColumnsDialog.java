/*
 * Shows a dialog of check boxes for the six current-rank table columns and writes the user's
 * choice back into the caller's boolean array. chooseColumns builds the boxes from that array in
 * initComponents, lays them out, then shows the dialog. OK copies each box state into the array;
 * Cancel leaves the array as it was. A shared listener keeps the last selected box disabled so
 * that at least one column stays on, and keeps the second and third boxes off when advanced
 * columns are not allowed.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CurrentRankColumnsDialog {
	private JFrame owner;
	private EscapeDialog dialog;
	/**
	 * The caller's array serves as both input and output. It needs at least six entries, one per
	 * label, because each box reads entry i and onOk writes it back.
	 */
	private boolean[] selectedColumns;
	/**
	 * When true, the last box (the URL column) is not laid out and is left out of the listener's
	 * count.
	 */
	private boolean urlColumnHidden;
	private boolean advancedColumnsAllowed;
	
	private JButton okButton;
	private JButton cancelButton;
	private JPanel contentPanel;
	private JCheckBox[] columnBoxes;
	
	private static final ResourceBundle messages = Application.getResourceBundle();
	
	/**
	 * Order matters: box i stands for selectedColumns[i], and the layout and the listener refer to
	 * boxes 1, 2 and 5 by position.
	 */
	private static final String[] COLUMN_LABELS = {LocalizedStrings.getString(messages, "cr.pos"),
			LocalizedStrings.getString(messages, "cr.lpos"),
			LocalizedStrings.getString(messages, "cr.changes"),
			LocalizedStrings.getString(messages, "cr.pg"),
			LocalizedStrings.getString(messages, "cr.best"),
			LocalizedStrings.getString(messages, "cr.url")}; 

	public CurrentRankColumnsDialog(JFrame frame, 
			boolean[] selectedColumns, boolean urlColumnHidden, boolean advancedColumnsAllowed) {
		this.advancedColumnsAllowed = advancedColumnsAllowed;
		this.owner = frame;
		this.selectedColumns = selectedColumns;
		this.urlColumnHidden = urlColumnHidden;
	}
	
	/**
	 * Returns the same array it was given. Its entries change only if OK was pressed before the
	 * dialog closed.
	 */
	public boolean[] chooseColumns() {
		initComponents();
		layoutComponents();
		dialog.setVisible(true);
		return selectedColumns;
	}

	private void layoutComponents() {
		contentPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 0;
		c.gridy = 0;
		
		JLabel title = new JLabel(LocalizedStrings.getString(messages, "currentrank.selectcolumns.msg1"));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setBorder(BorderFactory.createEmptyBorder(0, 6, 6, 6));
		contentPanel.add(title, c);
		
		c.gridy++;
		
		JPanel allColumnsPnl = new JPanel(new GridBagLayout());
		GridBagConstraints ac = new GridBagConstraints();
		
		JPanel rightCol = new JPanel(new BorderLayout());
		
		for(int i = 0; i < columnBoxes.length; i++) {
			columnBoxes[i].setFocusable(false);
		}
		
		ac.anchor = GridBagConstraints.WEST;
		ac.gridx = 0;
		ac.gridy = 0;
		
		allColumnsPnl.add(columnBoxes[0], ac);
		ac.gridy ++;
		allColumnsPnl.add(columnBoxes[1], ac);
		ac.gridy ++;
		allColumnsPnl.add(columnBoxes[2], ac);
		ac.gridy ++;
		

		// Boxes 3 and 4, and box 5 when it is shown, go in a second column beside boxes 0 to 2.
		ac.gridx ++;
		ac.gridy = 0;
		allColumnsPnl.add(columnBoxes[3], ac);
		ac.gridy ++;
		allColumnsPnl.add(columnBoxes[4], ac);
		if(!urlColumnHidden) {
			ac.gridy ++;
			allColumnsPnl.add(columnBoxes[5], ac);
		}
		
		// A Swing component has only one parent, so adding title here moves it out of contentPanel
		// and into the top of rightCol.
		rightCol.add(title, BorderLayout.NORTH);
		rightCol.add(allColumnsPnl, BorderLayout.CENTER);
		rightCol.setBorder(BorderFactory.createTitledBorder(
				LocalizedStrings.getString(messages, "currentrank.selectcolumns.title")));
		
		contentPanel.add(rightCol, c);
		
		JPanel btnsPanel = new JPanel(new FlowLayout());
		btnsPanel.add(okButton);
		btnsPanel.add(cancelButton);
		
		c.gridy ++;
		contentPanel.add(btnsPanel, c);
		
		// pack sizes the dialog to its contents, so every component must already be added.
		// Centring on the owner then uses that size.
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
	}
	
	private void initComponents() {
		String title = LocalizedStrings
				.getString(messages, "currentrank.selectcolumns.title");
		columnBoxes = new JCheckBox[COLUMN_LABELS.length];
		ColumnCheckListener l = new ColumnCheckListener();
		int selectedSoFar = 0;
		
		int lastIdx = -1;
		// This is the cap for the count below: one less than the number of columns, or two less
		// when the URL column is hidden, giving 5 or 4 for six columns.
		int maxSelectedInCrit;
		
		if (urlColumnHidden) {
			maxSelectedInCrit = selectedColumns.length - 2;
		} else {
			maxSelectedInCrit = selectedColumns.length - 1;
		}
		
		// Selected entries are skipped, so selectedSoFar counts unselected columns and stops at
		// the cap. Example with the URL column shown: if only column 0 is selected, columns 1 to 5
		// bring the count to 5, which equals the cap.
		for (int i = 0; i < selectedColumns.length; i++) {
			if (selectedSoFar >= maxSelectedInCrit)
				break;
			if (selectedColumns[i] == true)
				continue;
			selectedSoFar++;
		}
		
		// when only one column is left selected it cannot be unchecked
		for (int i = 0; i < columnBoxes.length; i++) {
			columnBoxes[i] = new JCheckBox(COLUMN_LABELS[i],
					selectedColumns[i]);
			columnBoxes[i].addActionListener(l);
			// Once the count has reached the cap, every box that starts selected is disabled. In
			// the example above, box 0 starts disabled.
			if (!(selectedSoFar < maxSelectedInCrit) && selectedColumns[i] == true) {
				columnBoxes[i].setEnabled(false);
			}
		}
		// This runs after the loop, so boxes 1 and 2 end up unchecked and disabled whatever the
		// array held, and onOk will write false for them.
		if (!advancedColumnsAllowed) {
			columnBoxes[1].setEnabled(false);
			columnBoxes[2].setEnabled(false);
			
			columnBoxes[1].setSelected(false);
			columnBoxes[2].setSelected(false);
		}

		// The dialog is built after the boxes; layoutComponents needs both dialog and
		// contentPanel, so initComponents must run first.
		dialog = new EscapeDialog(owner, title, true);
		contentPanel = (JPanel) dialog.getContentPane();
		contentPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		okButton = new JButton(UserInterface.okLabel);
		cancelButton = new JButton(UserInterface.cancelLabel);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onOk();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onCancel();
			}
		});
	}

	/**
	 * Copies all six box states into the caller's array, disabled boxes included, then closes the
	 * dialog.
	 */
	private void onOk() {
		for (int i = 0; i < columnBoxes.length; i++) {
			selectedColumns[i] = columnBoxes[i].isSelected();
		}
		dialog.dispose();
	}
	
	private void onCancel() {
		dialog.dispose();
	}
	
	/**
	 * Runs after each box click to keep at least one column selected. It counts the selected boxes
	 * in play, stopping at two. A count below two means only one box is left on, and that box is
	 * disabled. Otherwise the first disabled box in index order is re-enabled, unless it is box 1
	 * or 2 while advanced columns are off; in that case both stay disabled and the search stops.
	 */
	class ColumnCheckListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			int selectedSoFar = 0;
			int checkItemCount = 0;
			
			if (columnBoxes == null || columnBoxes.length == 0)
				return;

			checkItemCount = columnBoxes.length;

			// The hidden URL box is the last one, so lowering the count by one leaves it out of
			// both loops.
			if(urlColumnHidden) {
				checkItemCount -= 1;
			}

			for (int i = 0; i < checkItemCount; i++) {
				if(selectedSoFar >= 2) break;

				if (columnBoxes[i].isSelected() == true) {
					selectedSoFar++;							 				
				}
			}

			// keep at least one column selected
			if (selectedSoFar < 2) {				
				for (int i = 0; i < checkItemCount; i++) {
		            if (columnBoxes[i].isSelected() == true) {
		                columnBoxes[i].setEnabled(false);
		                break;
		            }
		        }
			}
			else {
				// Example with advanced columns allowed: boxes 0 and 3 are on. Unchecking 0 gives
				// a count of 1 and disables box 3. Checking 0 again gives a count of 2, and box 3
				// is the first disabled box found, so it is enabled again.
				for (int i = 0; i < checkItemCount; i++) {
					if (columnBoxes[i].isEnabled() == false) {
						if (advancedColumnsAllowed == false 
								&& (i == 1 || i == 2))
						{
							columnBoxes[1].setEnabled(false);
							columnBoxes[2].setEnabled(false);
							break;
						}
						else
						{
							columnBoxes[i].setEnabled(true);
							break;
						}
					}
				}
			}
		}
	}
}
