/*
 * Exports subclass-supplied items to a CSV file after the user picks which columns to include and
 * in what order. actionPerformed loads each item's order and selection from application storage
 * and shows SelectItemsAndOrder. On confirmation it asks for a file, writes a header line and then
 * the subclass rows on a GroupThread, and saves the choices back to storage. Subclasses fill
 * kItemsNames, kDefaultItemsOrder and kDefaultItemsSelection in InitInputElems. That method runs
 * inside this constructor, before the subclass's own field initializers; if any array is still
 * null, the action does nothing.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.ui.SelectItemsAndOrder;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

public abstract class ExportSelectedItemsToCSVAction extends AbstractAction {
	/**
	 * The three arrays are parallel and indexed by item position, so they must share one length.
	 */
	protected String kItemsNames[] = null;
	protected int kDefaultItemsOrder[] = null;
	protected boolean kDefaultItemsSelection[] = null;
	/**
	 * Storage keys are a prefix plus the item name, for example kItems + "Name".
	 */
	protected String kItems = "Items";
	protected String kItemsSelected = "ItemsSelected";
	protected String kLastExportPath = "ExportCSV.Path";
	/**
	 * The -1 default is passed as-is to SetCannotDeselect.
	 */
	protected int mDefaultItemCannotDeselect = -1;

	/**
	 * mItemsOrder[i] is the item position written in column i; mSelected is indexed by item
	 * position.
	 */
	private int mItemsOrder[];
	private boolean mSelected[];

	private Component mParent;

	private static final ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();
	private static final String kExportError = "file.export.error";
	protected static final String kDefaultCSVSeparator = ",";

	private File mExportFile = null;

	public ExportSelectedItemsToCSVAction(Component parent) {
		putValue(AbstractAction.NAME, LocalizedStrings.getString(mStrBundle, "kw.export"));
		putValue(AbstractAction.SHORT_DESCRIPTION, LocalizedStrings.getString(mStrBundle, "kw.export"));

		mParent = parent;
		InitInputElems();
	}

	public void actionPerformed(ActionEvent e) {
		if ((kItemsNames == null) || (kDefaultItemsOrder == null) || (kDefaultItemsSelection == null)) {
			return;
		}

		// Reloads from storage on every run, so the dialog opens with the last saved choices.
		InitItems();

		SelectItemsAndOrder p;
		if (mParent instanceof JDialog) {
			p = new SelectItemsAndOrder((JDialog) mParent, mStrBundle, kItemsNames, mItemsOrder, mSelected, LocalizedStrings.getString(mStrBundle, "select.items"), kDefaultItemsOrder);
		} else {
			p = new SelectItemsAndOrder((JFrame) mParent, mStrBundle, kItemsNames, mItemsOrder, mSelected, LocalizedStrings.getString(mStrBundle, "select.items"), kDefaultItemsOrder);
		}

		p.SetCannotDeselect(new int[]{mDefaultItemCannotDeselect});
		// Only a result of 0 goes on to export; any other result leaves the stored preferences
		// untouched.
		if (p.Show() == 0) {
			int[] anOrder = p.GetOrder();
			boolean bitsModified = false;
			boolean selectionModified = false;

			boolean[] aSelected = p.GetSelect();
			if (!Arrays.equals(mItemsOrder, anOrder)) {
				bitsModified = true;
			}

			if (!Arrays.equals(mSelected, aSelected)) {
				selectionModified = true;
			}

			if (bitsModified) {
				mItemsOrder = anOrder;
			}

			if (selectionModified) {
				mSelected = aSelected;
			}

			ChooseFileAndExport(mParent, mItemsOrder, mSelected);
			// Runs even if the file chooser is canceled, because ChooseFileAndExport simply
			// returns in that case.
			SaveItemsPrefs();
		}
	}

	private void ChooseFileAndExport(final Component parent, final int[] anOrder, final boolean[] aSelected) {
		// Starts in the folder of the last export, or the application folder when none is stored.
		String path = AbstractApplication.GetApplicationStorage().getString(kLastExportPath, AbstractApplication.GetApplicationFolder());
		JFileChooser fc = new JFileChooser(path);

		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

		if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		mExportFile = fc.getSelectedFile();
		if (mExportFile == null) {
			return;
		}

		String parentFolder = mExportFile.getParent();
		String name = mExportFile.getName();
		// Adds .csv only to names without a dot: "report" becomes "report.csv", while "report.txt"
		// is kept.
		if (!name.toLowerCase().endsWith(".csv") && (name.indexOf(".") == -1)) {
			mExportFile = new File(parentFolder, name + ".csv");
		}

		// Writing an existing file requires the user's confirmation.
		if (mExportFile.exists() && !FileUtils.confirmOverwrite(parent, mStrBundle)) {
			return;
		}

		AbstractApplication.GetApplicationStorage().setString(kLastExportPath, parentFolder);

		// Writing happens off the event thread, so actionPerformed returns before the file is
		// complete.
		GroupThread outputThread = new GroupThread() {
			@Override
			public void run() {
				ExportToCSV(mExportFile, anOrder, aSelected);
			}
		};

		outputThread.start();
	}

	private void ExportToCSV(File file, int[] anOrder, boolean[] aSelected) {
		if (file == null) {
			return;
		}

		FileOutputStream fout = null;
		PrintWriter out = null;
		try {
			fout = new FileOutputStream(file);
			out = new PrintWriter(fout);
			AddItemsNames(out, anOrder, aSelected);
			AddItems(out, anOrder, aSelected);
		} catch (Exception ex) {
			AbstractApplication.log(Level.WARNING, LocalizedStrings.getString(mStrBundle, kExportError) + " " + file.getPath(), ex);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception ex2) {
			}
			try {
				if (fout != null) {
					fout.close();
				}
			} catch (Exception ex2) {
			}
		}
	}

	/**
	 * Writes the names of selected items in column order, each followed by a comma. With names A,
	 * B, C, order {2,0,1} and selection {true,false,true}, the header is "C,A,".
	 */
	private void AddItemsNames(PrintWriter out, int[] anOrder, boolean[] aSelected) {
		if (out == null) {
			return;
		}

		int itemPos;
		for (int i = 0; i < anOrder.length; i++) {
			itemPos = anOrder[i];
			if (aSelected[itemPos]) {
				out.print(GetItemName(itemPos) + kDefaultCSVSeparator);
			}
		}

		out.println();
	}

	public abstract String GetItemName(int itemPos);

	/**
	 * Rows must follow the same order and selection as the header for the columns to line up.
	 */
	public abstract void AddItems(PrintWriter out, int[] anOrder, boolean[] aSelected);

	public abstract void InitInputElems();

	private void InitItems() {
		mItemsOrder = new int[kItemsNames.length];
		for (int i = 0; i < mItemsOrder.length; i++) {
			mItemsOrder[i] = AbstractApplication.GetApplicationStorage().getInt(kItems + kItemsNames[i], kDefaultItemsOrder[i]);
		}

		mSelected = new boolean[kItemsNames.length];
		for (int i = 0; i < mSelected.length; i++) {
			mSelected[i] = AbstractApplication.GetApplicationStorage().getBoolean(kItemsSelected + kItemsNames[i], kDefaultItemsSelection[i]);
		}
	}

	/**
	 * Stores the order and selection of every item, selected or not, under the keys InitItems
	 * reads.
	 */
	private void SaveItemsPrefs() {
		for (int i = 0; i < kItemsNames.length; i++) {
			AbstractApplication.GetApplicationStorage().setInt(kItems + kItemsNames[i], mItemsOrder[i]);
		}

		for (int i = 0; i < kItemsNames.length; i++) {
			AbstractApplication.GetApplicationStorage().setBoolean(kItemsSelected + kItemsNames[i], mSelected[i]);
		}
	}
}
