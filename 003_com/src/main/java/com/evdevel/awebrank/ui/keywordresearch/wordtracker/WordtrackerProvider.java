/*
 * Shared base for Wordtracker keyword tools. It holds the project, the owning research tool, a
 * progress panel and a configure button that opens the Wordtracker preferences dialog. It also
 * offers helpers that call WordTrackerClient with the default proxy settings and the stored key.
 * Subclasses supply setControlsEnabled, which the progress panel calls to disable controls while
 * it is shown and to re-enable them when it stops. Result rows are SuggestionItem objects, shown
 * through SuggestionTableModel with an optional leading check-box column, ordered by
 * SuggestionComparator and drawn with NumberRenderer.
 */
package com.evdevel.awebrank.ui.keywordresearch.wordtracker;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.prefs.WordtrackerPrefsDialog;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.keywordresearch.KeywordAPIResearchTool;
import com.evdevel.awebrank.ui.keywordresearch.KeywordResearchProvider;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.util.WordTrackerClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public abstract class WordtrackerProvider implements KeywordResearchProvider {

	protected JTable resultsTable;

	/**
	 * The progress panel is built here so subclasses can place it in their layouts; as an inner
	 * class, its methods call back into this provider.
	 */
	protected WordtrackerProvider(Project project, KeywordAPIResearchTool tool) {
		this.researchTool = tool;

		this.project = project;

		progressPanel = new ProgressPanel();

		configureButton = new JButton(UserInterface.GetSimpleResource("configure"));
		configureButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				new WordtrackerPrefsDialog(researchTool).Show();
			}
		});
	}

	/**
	 * Reports the fetching flag, which a subclass sets when a lookup begins.
	 */
	public boolean hasUnsavedChanges() {
		return fetching;
	}

	/**
	 * Each call makes one request through the default proxy settings with the key stored in the
	 * Wordtracker preferences.
	 */
	protected int fetchPriority(String item) {
		return Integer.valueOf(WordTrackerClient.getPhrasePopularity(Application.GetDefaultProxySettings(), item, WordtrackerPrefsDialog.GetWordtrackerKey()));
	}

	/**
	 * Null or blank text returns an empty Vector without contacting the service.
	 */
	protected Vector parseSuggestions(String text) {
		Vector keyphrases = new Vector();

		text = text == null ? null : text.trim();
		if (text == null || text.length() == 0)
			return keyphrases;

		keyphrases = WordTrackerClient.getLateralKeyphrases(Application.GetDefaultProxySettings(), text, WordtrackerPrefsDialog.GetWordtrackerKey());

		int n = keyphrases.size();
		String monthNames[] = null;
		// translate suggestions
		for (int i = 0; i < n; i++) {
			String q = (String) keyphrases.get(i);
			// Each returned string is split as count:phrase, so "1,234:running shoes" becomes the
			// phrase "running shoes" with count 1234. A string without a colon throws
			// ArrayIndexOutOfBoundsException. A phrase that itself contains a colon keeps only its
			// text before that colon.
			String qParts[] = q.split(":");

			SuggestionItem si = new SuggestionItem(qParts[1], parseNumber(qParts[0]));

			// The same Vector is converted in place from strings to SuggestionItem objects.
			keyphrases.set(i, si);
		}

		return keyphrases;
	}

	/**
	 * Keeps only the digits before the first space, so "1,234 searches" gives 1234. If there are
	 * no digits before that point, parseLong throws NumberFormatException.
	 */
	private long parseNumber(String string) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (c == ' ')
				break;

			if (c >= '0' && c <= '9')
				result.append(c);
		}
		return Long.parseLong(result.toString());
	}

	abstract protected void setControlsEnabled(boolean b);

	protected void requestStop() {
		stopRequested = true;
	}

	protected JButton closeButton;

	protected ProgressPanel progressPanel;

	protected Project project;

	protected KeywordAPIResearchTool researchTool;

	protected boolean fetching = false;

	protected boolean stopRequested = false;

	protected JButton configureButton;

	/**
	 * Panel displaying the progress of the keyword lookup
	 */
	protected class ProgressPanel extends JPanel {
		/**
		 * Protected so subclasses can switch it to determinate mode and set its range and value.
		 */
		protected JProgressBar mProgressBar;

		private JLabel mLevel;

		private JLabel mInfo;

		private JButton mCancel;

		public ProgressPanel() {
			super(new BorderLayout());
			this.setVisible(false);
			BuildPanel();
		}

		/**
		 * Used by the cancel button and by subclasses when a lookup ends or fails; it sets
		 * stopRequested, hides the panel and re-enables the subclass controls.
		 */
		protected void StopCrawling() {
			requestStop();
			this.setVisible(false);
			setControlsEnabled(true);
		}

		private void BuildPanel() {
			JPanel top = new JPanel(new GridBagLayout());
			GridBagConstraints con = new GridBagConstraints();
			con.insets = new Insets(3, 0, 3, 0);
			con.gridx = 0;
			con.gridy = 0;
			con.weightx = 1;
			con.fill = GridBagConstraints.HORIZONTAL;
			mLevel = new JLabel();
			mInfo = new JLabel();
			mProgressBar = new JProgressBar();
			// The bar stays indeterminate until a subclass sets a range.
			mProgressBar.setIndeterminate(true);
			top.add(mInfo, con);
			con.gridy++;
			top.add(mProgressBar, con);
			con.gridy++;
			top.add(mLevel, con);

			this.add(top, BorderLayout.CENTER);

			mCancel = new JButton(UserInterface.GetSimpleResource("o.t"));

			JPanel control = new JPanel(new FlowLayout());
			control.add(mCancel);

			mCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					StopCrawling();
				}
			});

			this.add(control, BorderLayout.SOUTH);

			this.setBorder(BorderFactory.createTitledBorder(UserInterface.GetSimpleResource("kw.analysis.pr")));
		}

		public void Show() {
			setControlsEnabled(false);
			this.setVisible(true);
		}

		/**
		 * The first string goes to the label above the bar, the second to the label below it.
		 */
		public void SetMessage(String string1, String string2) {
			mLevel.setText(string2);
			mInfo.setText(string1);
		}
	}

	/**
	 * Column 0 compares query text ignoring case. Any other column subtracts s1's priority from
	 * s2's, so with s1 at 500 and s2 at 200 the result is -300 and 500 sorts first in ascending
	 * order.
	 */
	class SuggestionComparator extends ColumnComparator {

		protected int compareByColumn(Object object1, Object object2, int column, boolean ascending) {
			SuggestionItem s1 = (SuggestionItem) object1;
			SuggestionItem s2 = (SuggestionItem) object2;
			int result = 0;

			if (column == 0) // query title
			result = s1.query.toString().compareToIgnoreCase(s2.query.toString());
			else // priority
			result = (int) (s2.priority - s1.priority);
			return ascending ? result : -result;
		}
	}

	/**
	 * One result row; selected starts true, so new rows appear ticked, and the hash comes from the
	 * query text alone.
	 */
	protected class SuggestionItem {

		protected String query;

		protected long priority;

		protected boolean selected = true;

		public SuggestionItem(String q, long p) {
			query = q;
			priority = p;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean b) {
			selected = b;

		}
		@Override
		public int hashCode() {
			return query.hashCode();
		}
	}

	/**
	 * With mHasSelection true, a Boolean column 0 shifts the other columns right by one.
	 * getColumnName and getColumnClass apply the same shift, so table column 2 maps to
	 * kColumnNames[1], the popularity heading.
	 */
	protected class SuggestionTableModel extends AbstractTableModel {

		/**
		 * The headings are looked up once, when the model is created.
		 */
		private final String[] kColumnNames = { UserInterface.GetSimpleResource("query.title"), UserInterface.GetSimpleResource("keyimport.popularity") };

		protected Vector mData;
		private boolean mHasSelection;

		public SuggestionTableModel(boolean b) {
			mData = new Vector();
			mHasSelection = b;
		}

		public int getColumnCount() {
			return mHasSelection ? kColumnNames.length + 1 : kColumnNames.length;
		}

		public Vector GetData() {
			return mData;
		}

		public int getRowCount() {
			return mData.size();
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			if (mHasSelection) {
				if (columnIndex == 0)
					return ((SuggestionItem) mData.get(rowIndex)).selected;
				else if (columnIndex == 1)
					return ((SuggestionItem) mData.get(rowIndex)).query;
				else
					return ((SuggestionItem) mData.get(rowIndex)).priority;
			} else {
				if (columnIndex == 0)
					return ((SuggestionItem) mData.get(rowIndex)).query;
				else
					return ((SuggestionItem) mData.get(rowIndex)).priority;
			}
		}

		/**
		 * Override parent abstract method
		 * 
		 * @param column
		 * @return
		 */
		public String getColumnName(int column) {
			if (mHasSelection) {
				if (column == 0)
					return " ";
				else
					column--;
			}
			return kColumnNames[column];
		}

		/**
		 * Override parent abstract method
		 * 
		 * @param column
		 * @return
		 */
		public Class getColumnClass(int column) {
			if (mHasSelection) {
				// Boolean is reported for column 0 so the table draws that column as check boxes.
				if (column == 0)
					return Boolean.class;
				else if (column == 1)
					return String.class;
				else
					return Long.class;
			} else {
				if (column == 0)
					return String.class;
				else
					return Long.class;
			}
		}
	}

	protected class NumberRenderer extends DefaultTableCellRenderer {
		/**
		 * Gets the table cell renderer component
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// The value is narrowed to int; only -1 is treated specially, shown as the localized
			// n/a text, and every other number is shown as is, centred.
			int p = ((Number) value).intValue();
			if (p == -1)
				setText(UserInterface.GetSimpleResource("n.a"));

			this.setHorizontalAlignment(SwingConstants.CENTER);
			return c;
		}
	}
}
