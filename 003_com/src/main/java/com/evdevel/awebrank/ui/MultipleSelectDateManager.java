/*
 * Modal dialog that lists stored date templates in a combo box, shows an HTML summary of the
 * chosen one, and lets the user create, modify, rename or delete them. Templates come in two
 * kinds: DateSelection, an explicit set of dates saved through the project's storage, and
 * DateRange2, a rule such as the last N updates, weeks or months with an operation, saved through
 * the application-wide storage. Each action edits the shared mTemplates vector, writes to storage,
 * sets mTemplatesChanged and refills the combo, which re-sorts the templates and redraws the
 * description. The nested EditTemplateDialog builds or edits a single template and offers mAllDays
 * as checkable dates for the custom kind. When the dialog closes, the kind and key of the chosen
 * template are stored as project preferences, and the next manager that is built reads them back
 * to preselect that template.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.dates.DateRange2;
import com.evdevel.awebrank.dates.DateSelection;
import com.evdevel.awebrank.dates.IdentifiedItem;
import com.evdevel.awebrank.project.Project;
import com.evdevel.data.DateEntry;
import com.evdevel.ui.JCombo;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ToStringComparator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;

/**
 *  Allows the user to add, delete, rename and modify templates usable as selection criteria for
 *  multiple request dates.
 */
public class MultipleSelectDateManager extends EscapeDialog
{
	/**
	 * Preference key holding whether the last chosen template was a DateSelection (true) or a
	 * DateRange2 (false); it is needed because the key alone does not say which kind it belongs
	 * to.
	 */
	private static final String kProjectMultipleTemplate = "MultipleSelectManager.ProjectMultipleTemplate";			//$NON-NLS-1$
	/**
	 * Preference key holding the key of the last chosen template; FillCombo(boolean) treats a
	 * missing value, read back as -100, as no stored choice.
	 */
	private static final String kTemplateID = "MultipleSelectManager.TemplateID";									//$NON-NLS-1$

	private JComboBox mTemplateCombo;
	private JButton mAddButton;
	private JButton mRemoveButton;
	private JButton mRenameButton;
	private JButton mEditButton;
	private JEditorPane mDescriptionPane;
	/**
	 * Installed on the combo only once, the first time RefreshDescription runs with a non-null
	 * selection, so later selection changes keep the description in step.
	 */
	private ItemListener mDescriptionListener;

	/**
	 * Working copy of the template list handed in; the combo shows only its entries whose
	 * isSelected() is false, and every add or delete happens here before the combo is refilled.
	 */
	private Vector mTemplates;
	/**
	 * Dates offered as checkboxes in the custom editor: one entry built from -1 first, then the
	 * given dates in descending order.
	 */
	private Vector mAllDays;
   	private Project mProject;
   	private JButton mClose;
   	/**
   	 * Set by any delete, rename or successful OK in the editor, and read by the caller through
   	 * GetTemplatesChanged after the dialog closes.
   	 */
   	private boolean mTemplatesChanged = false;

	public MultipleSelectDateManager(Vector dates, Vector templates, Project project)
	{
		super(UserInterface.getMainFrame(), LocalizedStrings.format(AbstractApplication.getResourceBundle(), "multi.sel.dates.man.title"), true);
		
		mAllDays = new Vector();
		// Sorts the caller's vector in place before it is copied, so the caller also sees the new
		// order.
		Collections.sort(dates, new DateDescendingComparator());
		
		// Placed ahead of the sorted dates so it is always the first row in the custom list; rows
		// whose day is -1 are rendered with the "lastupdate" text instead of a date.
		mAllDays.add(new DateEntry(-1, true));
		mAllDays.addAll(dates);
		
		mTemplates = new Vector(templates);
		mProject = project;

      // Closing from the window frame must also go through CloseDialog, otherwise the chosen
      // template would not be written to the preferences.
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent event)
         {
            CloseDialog();
         }
      });

		// Must come after mTemplates and mProject are set, because building ends with
		// FillCombo(true), which reads both.
		BuildManager();
	}

	

	/**
	 * Creates the buttons, wires each one to its action, lays out the combo on top, the
	 * description in the centre, the action buttons on the right and Close at the bottom, then
	 * fills the combo with the stored choice restored.
	 */
	private void BuildManager()
	{
		mTemplateCombo = new JCombo();
		mAddButton = new JButton(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "button.add") + "...");				//$NON-NLS-1$ //$NON-NLS-2$
		mRemoveButton = new JButton(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "button.remove")+"...");			//$NON-NLS-1$ //$NON-NLS-2$
		mEditButton = new JButton(LocalizedStrings.format(AbstractApplication.getResourceBundle(),"button.modify")+"...");				//$NON-NLS-1$ //$NON-NLS-2$
		mRenameButton = new JButton(LocalizedStrings.format(AbstractApplication.getResourceBundle(),"button.rename"));					//$NON-NLS-1$
		mClose = new JButton(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "button.close"));

		mDescriptionPane = new JEditorPane("text/html", "");				//$NON-NLS-1$ //$NON-NLS-2$
		mDescriptionPane.setEditable(false);

		mClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{
				CloseDialog();
			}
		});

		mAddButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{
				DoNewTemplate();
			}
		});

		mRemoveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{
				DoDeleteTemplate();
			}
		});

		mEditButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{
				DoEditTemplate();
			}
		});

		mRenameButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{
				DoRenameTemplate();
			}
		});

		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BorderLayout(3, 3));

		JPanel jp = new JPanel(new FlowLayout());
		jp.add(mClose);

		contentPane.add(jp, BorderLayout.SOUTH);
		contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Wrapped in a BorderLayout NORTH slot so the four buttons keep their preferred height
		// instead of stretching down the whole right side.
		JPanel tmp = new JPanel(new GridLayout(4, 1, 0, 5));
		tmp.add(mAddButton);
		tmp.add(mEditButton);
		tmp.add(mRenameButton);
		tmp.add(mRemoveButton);

		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(tmp, BorderLayout.NORTH);

		contentPane.add(buttonPanel, BorderLayout.EAST);

		jp = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		jp.add(new JLabel(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "sel.single.template")));		//$NON-NLS-1$
		jp.add(Box.createHorizontalStrut(3));
		jp.add(mTemplateCombo);

		contentPane.add(jp, BorderLayout.NORTH);

		contentPane.add(new JScrollPane(mDescriptionPane), BorderLayout.CENTER);

		FillCombo(true);
	}

	/**
	 * Prompts until the user enters a name that is non-empty after trimming and matches no
	 * existing label, or cancels, in which case null is returned. Each failed attempt shows a
	 * warning and asks again by recursion: an empty name reopens with the original default, while
	 * a duplicate reopens with the rejected name prefilled. Labels are compared exactly, so "Week"
	 * and "week" count as different, and hidden templates whose isSelected() is true are checked
	 * as well.
	 */
	private String GetValidTemplateName(Component ow, String def)
	{
		String newName = JOptionPane.showInputDialog(ow, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "new.template.name"), def);		//$NON-NLS-1$
		if (newName == null)
			return null;
		newName = newName.trim();
		if (newName.length() == 0)
		{
			JOptionPane.showMessageDialog(ow, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "manager.emptyrename"), LocalizedStrings.format(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);		//$NON-NLS-1$ //$NON-NLS-2$
			return GetValidTemplateName(ow, def);
		}
		for (Iterator i = mTemplates.iterator(); i.hasNext(); )
		{
			IdentifiedItem item = (IdentifiedItem)i.next();
			if (item.getLabel().equals(newName))
			{
				JOptionPane.showMessageDialog(ow, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "duplicate.name"), LocalizedStrings.format(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);		//$NON-NLS-1$ //$NON-NLS-2$
				return GetValidTemplateName(ow, newName);
			}
		}
		return newName;
	}

	/**
	 * Records the current combo choice as a (kind, key) pair in the project preferences and then
	 * hides the dialog; with an empty combo nothing is stored and the earlier preference stays.
	 */
	private void CloseDialog()
	{
		IdentifiedItem selected = (IdentifiedItem)mTemplateCombo.getSelectedItem();
		boolean multiple = selected instanceof DateSelection;
		if (selected != null)
		{
			mProject.GetStorage().setBooleanPreference(kProjectMultipleTemplate, multiple);
			mProject.GetStorage().setIntPreference(kTemplateID, selected.getKey());
		}
		setVisible(false);
	}

	/**
	 * With restore set, searches mTemplates for the visible template whose kind matches the stored
	 * flag and whose key matches the stored id; otherwise, or when nothing matches, the combo is
	 * filled with no explicit selection.
	 */
	private void FillCombo(boolean restore)
	{
		IdentifiedItem selected = null;

		if (restore)
		{
			boolean multiple = mProject.GetStorage().getBooleanPreference(kProjectMultipleTemplate, false);
			int id = mProject.GetStorage().getIntPreference(kTemplateID, -100);

			if (id != -100)
			{
				for (Iterator i = mTemplates.iterator(); i.hasNext(); )
				{
					IdentifiedItem item = (IdentifiedItem)i.next();
					// Hidden templates are not in the combo, so choosing one here could not be
					// shown as selected.
					if (!item.isSelected())
					{
						// The kind check matters because a DateSelection and a DateRange2 may
						// share the same key number; with multiple true and id 5, only a
						// DateSelection with key 5 is chosen.
						if (multiple && item instanceof DateSelection)
						{
							if (id == item.getKey())
							{
								selected = item;
								break;
							}
						}
						else if (!multiple && item instanceof DateRange2)
						{
							if (id == item.getKey())
							{
								selected = item;
								break;
							}
						}
					}
				}
			}
		}
		FillCombo(selected);
	}

	/**
	 * Re-sorts mTemplates by their string form, rebuilds the combo from the visible entries in
	 * that order, selects the given item if any, and redraws the description. Passing null leaves
	 * the selection to the combo's own default.
	 */
	private void FillCombo(IdentifiedItem select)
	{
		Collections.sort(mTemplates, new ToStringComparator());
		mTemplateCombo.removeAllItems();

		for (Iterator i = mTemplates.iterator(); i.hasNext(); )
		{
			IdentifiedItem item = (IdentifiedItem)i.next();
			if (!item.isSelected())
				mTemplateCombo.addItem(item);
		}
		if (select != null)
			mTemplateCombo.setSelectedItem(select);

		RefreshDescription();
	}

	/**
	 * Deletes the chosen template from its storage and from mTemplates after the user confirms.
	 * The global kind gets a different confirmation text because it lives in application storage
	 * rather than in the project.
	 */
	private void DoDeleteTemplate()
	{
		IdentifiedItem item = (IdentifiedItem)mTemplateCombo.getSelectedItem();

		if (item == null)
			return;

		// A key of -2 marks a template that cannot be deleted, renamed or modified; the same
		// warning is shown for all three actions.
		if (item.getKey() == -2)
		{
			JOptionPane.showMessageDialog(this, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "multi.sel.dates.man.del.def"), LocalizedStrings.format(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);		//$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		String query = (item instanceof DateRange2) ? LocalizedStrings.format(AbstractApplication.getResourceBundle(), "del.global.multidate", item.getLabel()): LocalizedStrings.format(AbstractApplication.getResourceBundle(), "manager.delete", item.getLabel());		//$NON-NLS-1$ //$NON-NLS-2$
		int choice = JOptionPane.showConfirmDialog(this, query, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);		//$NON-NLS-1$
		if (choice != JOptionPane.YES_OPTION)
			return;

		// The template's kind decides which storage holds it: DateRange2 in application storage,
		// DateSelection in project storage.
		if (item instanceof DateRange2)
			Application.GetStorage().deleteRange((DateRange2)item);
		else
			mProject.GetStorage().deleteDateTemplate((DateSelection)item);

		mTemplates.remove(item);
		mTemplatesChanged = true;
		// false so the stored preference is not reapplied; the removed entry is no longer in the
		// list anyway.
		FillCombo(false);
	}

	/**
	 * Renames the chosen template in place, keeping its key, and saves it to the storage for its
	 * kind. Cancelling the name prompt changes nothing.
	 */
	private void DoRenameTemplate()
	{
		IdentifiedItem item = (IdentifiedItem) mTemplateCombo.getSelectedItem();

		if (item == null)
			return;

		if (item.getKey() == -2)
		{
			JOptionPane.showMessageDialog(this, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "multi.sel.dates.man.del.def"), LocalizedStrings.format(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);		//$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		String newName = GetValidTemplateName(this, null);

		if (newName == null)
			return;

		item.setLabel(newName);
		if (item instanceof DateRange2)
			Application.GetStorage().saveSimpleMultipleDates((DateRange2)item);
		else
			mProject.GetStorage().saveDateTemplate((DateSelection)item);
		mTemplatesChanged = true;

		// The new label can change the sort position, so the combo is rebuilt with the same object
		// reselected.
		FillCombo(item);
	}

	/**
	 * Opens the editor on the chosen template; the editor's modal show blocks until it is closed,
	 * and only then is the description redrawn from the possibly changed object.
	 */
	private void DoEditTemplate()
	{
		IdentifiedItem item = (IdentifiedItem)mTemplateCombo.getSelectedItem();
		if (item == null)
			return;
		if (item.getKey() == -2)
		{
			JOptionPane.showMessageDialog(this, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "multi.sel.dates.man.del.def"), LocalizedStrings.format(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);		//$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		(new EditTemplateDialog(item)).Show();

		RefreshDescription();
	}

	/**
	 * Opens the editor with no template; GetTemplate returns the newly created one, or null if the
	 * user cancelled, in which case the combo is simply refilled.
	 */
	private void DoNewTemplate()
	{
		EditTemplateDialog etd = new EditTemplateDialog(null);
		etd.Show();

		IdentifiedItem item = etd.GetTemplate();
		FillCombo(item);
	}

	/**
	 * Rebuilds the HTML summary for the combo's current choice: a DateSelection lists its dates,
	 * while a DateRange2 is turned into one sentence from its selection, fromLast, count and unit
	 * codes. With no choice it returns before touching the pane, so the old text stays.
	 */
	private void RefreshDescription()
	{
		IdentifiedItem sel = (IdentifiedItem)mTemplateCombo.getSelectedItem();

		StringBuffer buf = new StringBuffer("<html><body>");		//$NON-NLS-1$
		if (sel == null)
			return;
		if (sel instanceof DateSelection)
		{
			DateSelection sd = (DateSelection)sel;

			buf.append("<span ");			//$NON-NLS-1$
			buf.append("style=\"color: #254EA0\"");				//$NON-NLS-1$
			buf.append(">");				//$NON-NLS-1$
			buf.append(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "availability")+":&nbsp;");			//$NON-NLS-1$
			buf.append(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "man.project.template"));		//$NON-NLS-1$
			buf.append("</span><br>");		//$NON-NLS-1$

			buf.append("<span ");			//$NON-NLS-1$
			buf.append("style=\"color: #254EA0\"");				//$NON-NLS-1$
			buf.append(">");			//$NON-NLS-1$
			buf.append(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "date"));				//$NON-NLS-1$
			buf.append("</span><br>");	//$NON-NLS-1$

			buf.append("<ul>");			 //$NON-NLS-1$
			for (Iterator i = sd.getDates().iterator(); i.hasNext(); )
			{
				DateEntry date = (DateEntry)i.next();
				buf.append("<li>");			//$NON-NLS-1$
				// A day of -1 is the same marker used for the first row of mAllDays and is shown
				// as "lastupdate" rather than a date.
				if (date.julianDay.mDay != -1)
					buf.append(date.julianDay.toString());
				else
					buf.append(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "lastupdate"));		//$NON-NLS-1$
				buf.append("</li>");		//$NON-NLS-1$
			}

			buf.append("</ul>");		//$NON-NLS-1$

			sd.getDates();
		}
		else	// DateRange2
		{
			DateRange2 dr = (DateRange2)sel;

			buf.append("<span ");			//$NON-NLS-1$
			buf.append("style=\"color: #254EA0\"");				//$NON-NLS-1$
			buf.append(">");				//$NON-NLS-1$
			buf.append(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "availability")+":&nbsp;");			//$NON-NLS-1$
			buf.append(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "man.global.template"));		//$NON-NLS-1$
			buf.append("</span><br>");		//$NON-NLS-1$

			// Unit 0 (updates) takes no operation word, matching the editor, which hides the
			// operation buttons for that unit. For example selection 1, fromLast 0, count 4 and
			// unit 1 produce the "average.for" text, then "last", then 4, then "weeks".
			if (dr.getUnit() != 0)
			{
				switch (dr.getSelection())
				{
					case 0:
						buf.append(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "best.for"));			//$NON-NLS-1$
						break;
					case 1:
						buf.append(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "average.for"));			//$NON-NLS-1$
						break;
					case 2:
						buf.append(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "lowest.for"));			//$NON-NLS-1$
						break;
					case 3:
						buf.append(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "all.days.from"));				//$NON-NLS-1$
						break;
				}
				buf.append(" ");		//$NON-NLS-1$
			}
			switch (dr.getFromLast())
			{
				case 0:
					buf.append(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "last"));			//$NON-NLS-1$
					break;
				case 1:
					buf.append(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "first"));			//$NON-NLS-1$
					break;
			}
			buf.append(" ");		//$NON-NLS-1$
			buf.append(dr.getCount());
			buf.append(" ");		//$NON-NLS-1$
			switch (dr.getUnit())
			{
				case 0:
					buf.append(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "updates"));			//$NON-NLS-1$
					break;
				case 1:
					buf.append(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "weeks"));			//$NON-NLS-1$
					break;
				case 2:
					buf.append(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "mdt.months"));			//$NON-NLS-1$
					break;
			}
		}

		buf.append("</body></html>");	//$NON-NLS-1$
		mDescriptionPane.setText(buf.toString());
		// Moves the caret to the start so the pane scrolls to the top of the new text.
		mDescriptionPane.setCaretPosition(0);

		if (mDescriptionListener == null)
		{
			mDescriptionListener = new ItemListener() {
				public void itemStateChanged(ItemEvent event)
				{
					RefreshDescription();
				}
			};
			mTemplateCombo.addItemListener(mDescriptionListener);
		}
	}

	/**
	 * Sizes the dialog to 500 by 400, centres it over the main frame and shows it; because the
	 * dialog is modal, this call returns only after the dialog is hidden.
	 */
	public void Show()
	{
		setSize(500, 400);
		setLocationRelativeTo(UserInterface.getMainFrame());
		setVisible(true);
	}

	public boolean GetTemplatesChanged()
	{
		return mTemplatesChanged;
	}


	/**
	 * One row of the custom date list: a date together with its own checked flag, which
	 * ListClickHandler toggles and GetSelectedUpdateDates reads, independently of the JList
	 * selection.
	 */
	private static class SelectableDate
	{
		private DateEntry date;
		private boolean selected;

		public SelectableDate(DateEntry date, boolean selected)
		{
			this.date = date;
			this.selected = selected;
		}

		public String toString()
		{
			return date.julianDay.toString();
		}
	}

	/**
	 * Orders DateEntry objects in the reverse of their compareTo order; used once in the
	 * constructor to sort the incoming dates.
	 */
	private static class DateDescendingComparator implements Comparator
	{
		public int compareDates(DateEntry a1, DateEntry a2)
		{
			return -a1.compareTo(a2);
		}

		public int compare(Object a1, Object a2)
		{
			return compareDates((DateEntry) a1, (DateEntry) a2);
		}
	}

	/**
	 * Modal editor for one template, or for a new one when constructed with null. Radio buttons
	 * pick last, first or custom: last and first describe a DateRange2 through a unit, a count and
	 * an operation, while custom shows a checklist of mAllDays for a DateSelection. OK writes to
	 * the outer mTemplates, storage and change flag.
	 */
	private class EditTemplateDialog extends JDialog
	{
		/**
		 * SelectableDate rows backing mDatesList; built only by SelectCustomDates and therefore
		 * absent when a DateRange2 is edited, a case in which the custom option is disabled.
		 */
		private Vector mListDataList;
		private IdentifiedItem mTemplate;

		private JPanel mMainPanel;
		private JPanel mCriteriumPanel;
		private JPanel mTypePanel;
		private JPanel mOpsPanel;
		private JPanel mCustomPanel;

		private ButtonGroup mCriteriumGroup;
		private JRadioButton mLastCriterium;
		private JRadioButton mFirstCriterium;
		private JRadioButton mCustomCriterium;

		private ButtonGroup mTypeGroup;
		private JRadioButton mUpdatesType;
		private JRadioButton mWeeksType;
		private JRadioButton mMonthsType;

		private ButtonGroup mOperationGroup;
		private JRadioButton mBestOperation;
		private JRadioButton mAverageOperation;
		private JRadioButton mLowestOperation;
		private JRadioButton mAllDaysOperation;

		private JSpinner mValue;

		private JList mDatesList;

		private JButton mOk;
		private JButton mCancel;

		public EditTemplateDialog(IdentifiedItem template)
		{
			super(MultipleSelectDateManager.this, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "multi.sel.dates.man.edit.title"), true);		//$NON-NLS-1$
			// The widgets and listeners must exist before SetDefaults selects radio buttons,
			// because those selections fire the listeners that put the right panel in the centre.
			BuildDialog();
			mTemplate = template;
			SetDefaults();
		}

		private void BuildDialog()
		{
			mCriteriumGroup = new ButtonGroup();
			mLastCriterium = new JRadioButton(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "last"));				//$NON-NLS-1$
			mFirstCriterium = new JRadioButton(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "first"));			//$NON-NLS-1$
			mCustomCriterium = new JRadioButton(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "pref.pagesetup.custom"));				//$NON-NLS-1$
			mCriteriumGroup.add(mLastCriterium);
			mCriteriumGroup.add(mFirstCriterium);
			mCriteriumGroup.add(mCustomCriterium);

			mTypeGroup = new ButtonGroup();
			mUpdatesType = new JRadioButton(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "updates"));			//$NON-NLS-1$
			mWeeksType = new JRadioButton(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "weeks"));					//$NON-NLS-1$
			mMonthsType = new JRadioButton(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "mdt.months"));			//$NON-NLS-1$
			mTypeGroup.add(mUpdatesType);
			mTypeGroup.add(mWeeksType);
			mTypeGroup.add(mMonthsType);

			mOperationGroup = new ButtonGroup();
			mBestOperation = new JRadioButton(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "cr.best"));				//$NON-NLS-1$
			mAverageOperation = new JRadioButton(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "multi.sel.dates.avg"));		//$NON-NLS-1$
			mLowestOperation = new JRadioButton(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "multi.sel.dates.lowest"));			//$NON-NLS-1$
			mAllDaysOperation = new JRadioButton(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "multi.sel.dates.alldays"));				//$NON-NLS-1$
			mOperationGroup.add(mBestOperation);
			mOperationGroup.add(mAverageOperation);
			mOperationGroup.add(mLowestOperation);
			mOperationGroup.add(mAllDaysOperation);

			// Count for the range kind: starts at 1, limited to 1..1000, step 1.
			SpinnerNumberModel nm = new SpinnerNumberModel(1, 1, 1000, 1);
			mValue = new JSpinner(nm);

			mDatesList = new JList();
			mDatesList.addMouseListener(new ListClickHandler());
			mDatesList.setCellRenderer(new ListRenderer());

			mOk = new JButton(UserInterface.okLabel);
			mCancel = new JButton(UserInterface.cancelLabel);

			mCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event)
				{
					setVisible(false);
				}
			});

			mOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event)
				{
					DoOk();
				}
			});

			JPanel contentPane = (JPanel)getContentPane();
			contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			contentPane.setLayout(new BorderLayout(3, 3));

			InitPanels();
			contentPane.add(mMainPanel, BorderLayout.CENTER);

			JPanel jp = new JPanel(new FlowLayout());
			jp.add(mOk);
			jp.add(mCancel);

			contentPane.add(jp, BorderLayout.SOUTH);
		}

		public IdentifiedItem GetTemplate()
		{
			return mTemplate;
		}

		/**
		 * For a new template, asks for a name first (cancel keeps the editor open), then builds
		 * and saves either a DateSelection from the checked dates or a DateRange2 from the radio
		 * choices, and adds it to mTemplates. For an existing template, updates it in place and
		 * saves it, leaving the name unchanged. An empty date list is refused with a warning and
		 * the editor stays open.
		 */
		public void DoOk()
		{
			if (mTemplate == null)
			{
				String newName = GetValidTemplateName(this, null);
				if (newName == null)
					return;

				if (mCustomCriterium.isSelected())
				{
					Vector dates = GetSelectedUpdateDates();
					if (dates.size() == 0)
					{
						JOptionPane.showMessageDialog(this, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "dates.list.empty"), LocalizedStrings.format(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);	//$NON-NLS-1$ //$NON-NLS-2$
						return;
					}
					// Created with key -1; the object is then saved through project storage and
					// kept as mTemplate.
					DateSelection nd = new DateSelection(newName, dates, -1);
					mProject.GetStorage().saveDateTemplate(nd);
					mTemplate = nd;
				}
				else
				{
					int fromLast = mLastCriterium.isSelected() ? 0 : 1;
					// Encodes the radio groups: unit 0 updates, 1 weeks, 2 months; fromLast 0
					// last, 1 first. Selection defaults to 3 (all days) when none of best (0),
					// lowest (2) or average (1) is chosen, so last, weeks, average and count 4
					// give DateRange2(0, 4, 1, 1, name, -1).
					int unit = mUpdatesType.isSelected() ? 0 : mWeeksType.isSelected() ? 1 : 2;
					int sel = 3;
					if (mBestOperation.isSelected())
						sel = 0;
					else if (mLowestOperation.isSelected())
						sel = 2;
					else if (mAverageOperation.isSelected())
						sel = 1;
					int count = ((Number)mValue.getValue()).intValue();
					DateRange2 nr = new DateRange2(fromLast, count, unit, sel, newName, -1);
					Application.GetStorage().saveSimpleMultipleDates(nr);
					mTemplate = nr;
				}

				mTemplates.add(mTemplate);
				mTemplatesChanged = true;
			}
			else
			{
				if (mTemplate instanceof DateRange2)
				{
					DateRange2 template = (DateRange2)mTemplate;
					// The same encoding as for a new range, applied to the existing object so that
					// its key and label are kept.
					template.setFromLast(mLastCriterium.isSelected() ? 0 : 1);
					template.setUnit(mUpdatesType.isSelected() ? 0 : mWeeksType.isSelected() ? 1 : 2);
					int sel = 3;
					if (mBestOperation.isSelected())
						sel = 0;
					else if (mLowestOperation.isSelected())
						sel = 2;
					else if (mAverageOperation.isSelected())
						sel = 1;
					template.setSelection(sel);
					template.setCount(((Number)mValue.getValue()).intValue());
					Application.GetStorage().saveSimpleMultipleDates(template);

				}
				else
				{
					DateSelection template = (DateSelection)mTemplate;
					Vector dates = GetSelectedUpdateDates();
					if (dates.size() == 0)
					{
						JOptionPane.showMessageDialog(this, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "dates.list.empty"), LocalizedStrings.format(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);	//$NON-NLS-1$ //$NON-NLS-2$
						return;
					}
					template.replaceDates(dates);
					mProject.GetStorage().saveDateTemplate(template);
				}
				mTemplatesChanged = true;
			}

			setVisible(false);
		}

		/**
		 * Returns the checked dates in list order, which is the mAllDays order: the -1 row first,
		 * then dates descending.
		 */
		private Vector GetSelectedUpdateDates()
		{
			Vector v = new Vector();
			for (Iterator i = mListDataList.iterator(); i.hasNext(); )
			{
				SelectableDate date = (SelectableDate) i.next();
				if (date.selected)
					v.add(date.date);
			}
			return v;
		}

		/**
		 * Sizes the editor to 300 by 200, centres it on the manager and shows it; the call blocks
		 * until OK or Cancel hides it.
		 */
		public void Show()
		{
			setSize(300, 200);
			setLocationRelativeTo(MultipleSelectDateManager.this);
			setVisible(true);
		}

		/**
		 * Lays out the criterion buttons on the left of mMainPanel; the centre slot is filled
		 * later by SelectCriterium with either mTypePanel (spinner, unit buttons, operation
		 * buttons) or mCustomPanel (date checklist).
		 */
		private void InitPanels()
		{
			mMainPanel = new JPanel(new BorderLayout());
			mCriteriumPanel = new JPanel(new GridBagLayout());
			mOpsPanel = new JPanel(new GridBagLayout());
			mCustomPanel = new JPanel(new BorderLayout());
			mTypePanel = new JPanel(new BorderLayout());

			mMainPanel.add(mCriteriumPanel, BorderLayout.WEST);

			// Reacts to both selection and deselection events without checking which, passing the
			// source button on to SelectCriterium.
			ItemListener crl = new ItemListener() {

				public void itemStateChanged(ItemEvent event)
				{
					SelectCriterium((JRadioButton) event.getSource());
				}
			};

			mLastCriterium.addItemListener(crl);
			mFirstCriterium.addItemListener(crl);
			mCustomCriterium.addItemListener(crl);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			mCriteriumPanel.add(mLastCriterium, gbc);
			gbc.gridy++;
			mCriteriumPanel.add(mFirstCriterium, gbc);
			gbc.gridy++;
			mCriteriumPanel.add(mCustomCriterium, gbc);
			gbc.gridy++;
			// The trailing glue takes the spare height so the three buttons stay packed at the
			// top.
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.VERTICAL;
			mCriteriumPanel.add(Box.createVerticalGlue(), gbc);

			JPanel p = new JPanel(new GridBagLayout());

			gbc.weighty = 0.0;
			gbc.fill = GridBagConstraints.NONE;

			gbc.gridx = gbc.gridy = 0;

			ItemListener itl = new ItemListener() {
				public void itemStateChanged(ItemEvent event)
				{
					SelectType((JRadioButton) event.getSource());
				}
			};

			mUpdatesType.addItemListener(itl);
			mWeeksType.addItemListener(itl);
			mMonthsType.addItemListener(itl);

			p.add(mUpdatesType, gbc);
			gbc.gridy++;
			p.add(mWeeksType, gbc);
			gbc.gridy++;
			p.add(mMonthsType, gbc);
			gbc.gridy++;
			gbc.weighty = 1.0;
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			p.add(Box.createVerticalGlue(), gbc);

			JPanel msp = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			msp.add(mValue);

			mTypePanel.add(msp, BorderLayout.WEST);
			mTypePanel.add(p, BorderLayout.CENTER);
			mTypePanel.add(mOpsPanel, BorderLayout.EAST);

			mCustomPanel.add(new JScrollPane(mDatesList), BorderLayout.CENTER);
			gbc.gridx = gbc.gridy = 0;

			gbc.weighty = 0.0;
			gbc.fill = GridBagConstraints.NONE;
			mOpsPanel.add(mBestOperation, gbc);
			gbc.gridy++;
			mOpsPanel.add(mAverageOperation, gbc);
			gbc.gridy++;
			mOpsPanel.add(mLowestOperation, gbc);
			gbc.gridy++;
			mOpsPanel.add(mAllDaysOperation, gbc);
			gbc.gridy++;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.VERTICAL;
			mOpsPanel.add(Box.createVerticalGlue(), gbc);
		}

		/**
		 * Swaps the centre of mMainPanel between the custom checklist and the range settings, then
		 * revalidates and repaints so the new panel is laid out at once.
		 */
		private void SelectCriterium(JRadioButton rb)
		{
			if (rb == mCustomCriterium)
			{
				mMainPanel.remove(mTypePanel);
				mMainPanel.add(mCustomPanel, BorderLayout.CENTER);
			}
			else
			{
				mMainPanel.remove(mCustomPanel);
				mMainPanel.add(mTypePanel, BorderLayout.CENTER);
			}
			mMainPanel.revalidate();
			mMainPanel.repaint();
			mMainPanel.updateUI();
		}

		/**
		 * The operation buttons only apply to weeks and months, so they are hidden while updates
		 * is chosen.
		 */
		private void SelectType(JRadioButton rb)
		{
			mOpsPanel.setVisible(rb != mUpdatesType);
		}

		/**
		 * Sets the widgets from mTemplate. A new template gets last, updates, best and a count of
		 * 7, plus a checklist with nothing checked. A DateSelection is fixed to custom with first
		 * and last disabled, and a DateRange2 has custom disabled, so a template's kind cannot be
		 * changed while editing.
		 */
		private void SetDefaults()
		{
			if (mTemplate == null)
			{
				mLastCriterium.setSelected(true);
				mUpdatesType.setSelected(true);
				mBestOperation.setSelected(true);
				mValue.setValue(7);
				SelectCustomDates();
			}
			else if (mTemplate instanceof DateSelection)
			{
				mCustomCriterium.setSelected(true);
				mFirstCriterium.setEnabled(false);
				mLastCriterium.setEnabled(false);
				SelectCustomDates();
			}
			else
			{
				mCustomCriterium.setEnabled(false);

				DateRange2 range = (DateRange2) mTemplate;

				// Decodes the stored codes back into the radio buttons using the same mapping DoOk
				// writes; a code outside these cases leaves its group unset.
				switch (range.getFromLast())
				{
					case 0:
						mLastCriterium.setSelected(true);
						break;
					case 1:
						mFirstCriterium.setSelected(true);
						break;
				}

				switch (range.getUnit())
				{
					case 0:
						mUpdatesType.setSelected(true);
						break;
					case 1:
						mWeeksType.setSelected(true);
						break;
					case 2:
						mMonthsType.setSelected(true);
						break;
				}

				switch (range.getSelection())
				{
					case 0:
						mBestOperation.setSelected(true);
						break;
					case 1:
						mAverageOperation.setSelected(true);
						break;
					case 2:
						mLowestOperation.setSelected(true);
						break;
					case 3:
						mAllDaysOperation.setSelected(true);
				}

				mValue.setValue(range.getCount());
			}
		}

		/**
		 * Builds the checklist from mAllDays, checking each date found in the current
		 * DateSelection's dates; the lookup uses a HashSet, so matching relies on DateEntry's
		 * equals and hashCode. With a null template, every row starts unchecked.
		 */
		private void SelectCustomDates()
		{
			DateSelection selection = (DateSelection) mTemplate;
			mListDataList = new Vector();
			Set preset = selection != null ? new HashSet(selection.getDates()) : new HashSet();

			for (Iterator i = mAllDays.iterator(); i.hasNext();)
			{
				DateEntry dateEntry = (DateEntry) i.next();
				mListDataList.add(new SelectableDate(dateEntry, preset.contains(dateEntry)));
			}
			mDatesList.setListData(mListDataList);
		}

		/**
		 * Toggles a row's checked flag on every click and repaints, so checking does not depend on
		 * the JList selection model.
		 */
		class ListClickHandler extends MouseAdapter
		{
			public void mouseClicked(MouseEvent e)
			{
				int index = mDatesList.locationToIndex(e.getPoint());
				// locationToIndex returns -1 for an empty list, in which case there is nothing to
				// toggle.
				if (index < 0)
					return;
				SelectableDate date = (SelectableDate) mDatesList.getModel().getElementAt(index);
				if (date == null)
					return;
				date.selected = !date.selected;
				mDatesList.repaint();
			}
		}

		/**
		 * One ItemPanel is reused to paint every row, so each call must reset the text, the check
		 * state and the colours; the list's own selection and focus flags are ignored.
		 */
		class ListRenderer extends ItemPanel implements ListCellRenderer
		{
			ListRenderer()
			{
				super();
			}

			/**
			 * Reconfigures the check box panel each time it is called.
			 */
			public Component getListCellRendererComponent(JList list, Object value, // value to display
				int index, // cell index
				boolean isSelected, // is the cell selected
				boolean cellHasFocus) // the list and the cell have the focus
			{
				if (value == null)
					return null;

				SelectableDate date = (SelectableDate) value;
				if (date.date.julianDay.mDay == -1)
				{
					setText(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "lastupdate"));					//$NON-NLS-1$
				}
				else
				{
					setText(date.date.julianDay.toString());
				}

				setSelected(date.selected);

				setTextColor(Color.BLACK);
				setSelectionColor(Color.WHITE);

				return this;
			}
		}

		/**
		 * Panel wrapping a single checkbox, whose text, check state and colours are set through
		 * the methods below.
		 */
		class ItemPanel extends JPanel
		{
			private final JCheckBox mCheckBox = new JCheckBox();

			ItemPanel()
			{
				super();
				setLayout(new BorderLayout());
				add(BorderLayout.CENTER, mCheckBox);
				mCheckBox.setBackground(Color.WHITE);
			}

			public void setText(String text)
			{
				mCheckBox.setText(text);
			}

			public void setSelected(boolean selected)
			{
				mCheckBox.setSelected(selected);
			}

			public void setSelectionColor(Color color)
			{
				mCheckBox.setBackground(color);
			}

			public void setTextColor(Color color)
			{
				mCheckBox.setForeground(color);
			}
		}
	}
}
