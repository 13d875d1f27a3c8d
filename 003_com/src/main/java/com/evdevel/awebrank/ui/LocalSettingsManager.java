/*
 * Runs a modal dialog for editing the stored list of local settings, each a LocalObject with a
 * name, latitude, longitude and two spans. Entries are loaded from storage into a working list,
 * sorted, and shown in a single-selection JList. The user can add, modify, remove or import
 * entries from a tab-separated file; edits touch only the working list until OK is pressed. On OK,
 * the working list is compared with a snapshot taken at load time, and only if it differs is it
 * written to storage, pushed into SearchEngineRegistry and announced to the project. The inner
 * EditLocal dialog collects one entry's fields, checks the name for duplicates and writes back
 * through AddLocal.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.LocalObject;
import com.evdevel.ui.JCombo;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ToStringComparator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Modal dialog holding the working list and the load-time snapshot; Cancel just hides it, so any
 * unsaved changes to the working list are dropped along with the dialog.
 */
public class LocalSettingsManager extends EscapeDialog
{
	private JButton mAdd;
	private JButton mRemove;
	private JButton mEdit;
	private JButton mCancel;
	private JButton mOk;
	private JButton mImport;
	private JList mList;
	/**
	 * Working list backing mList; every add, remove or import mutates it and then re-sorts and
	 * reloads so the JList shows the change.
	 */
	private Vector mData;
	/**
	 * Snapshot of the stored entries made by CopyData at load time from freshly built
	 * LocalObjects, so later changes to mData cannot alter it; ListChanged compares against it.
	 */
	private Vector mInitialData;
	/**
	 * Project that is told about the change after a save alters the settings.
	 */
	private Project mProject;

	private static final ResourceBundle mStrBundle = Application.getResourceBundle();

	private static final String kNone = "(None)";
	/**
	 * Choices for the predefined combo in EditLocal, each with a name, latitude, longitude and
	 * empty spans; the first entry uses kNone so picking it clears the name field.
	 */
	private static final LocalObject [] mPredefinedLocals = new LocalObject[]
	{
		new LocalObject(kNone, "", "", "", ""),
		new LocalObject("Atlanta", "33.74813", "-84.39087", "", ""),
		new LocalObject("Atlantic City", "39.36275", "-74.42649", "", ""),
		new LocalObject("Austin", "30.26757", "-97.74296", "", ""),
		new LocalObject("Baltimore", "39.2906", "-76.60962", "", ""),
		new LocalObject("Boston", "42.35864", "-71.05665", "", ""),
		new LocalObject("Orlando", "28.53773", "-81.37739", "", ""),
		new LocalObject("New York", "40.71449", "-74.00713", "", ""),
		new LocalObject("Chicago", "41.52", "-087.38", "", ""),
		new LocalObject("Cleveland", "41.30", "-081.41", "", ""),
		new LocalObject("Dallas", "32.47", "-096.47", "", ""),
		new LocalObject("Denver", "39.45", "-104.59", "", ""),
		new LocalObject("Des Moines", "41.35", "-093.37", "", ""),
		new LocalObject("Detroit", "42.20", "-083.3", "", ""),
		new LocalObject("El Paso", "31.45", "-106.29", "", ""),
		new LocalObject("Fresno", "36.44", "-119.47", "", ""),
		new LocalObject("Guadalajara", "20.40", "-103.20", "", ""),
		new LocalObject("Guatemala City", "14.38", "-090.31", "", ""),
		new LocalObject("Havana", "23.8", "-082.22", "", ""),
		new LocalObject("Honolulu", "21.18", "-157.51", "", ""),
		new LocalObject("Houston", "29.45", "-095.21", "", ""),
		new LocalObject("Indianapolis", "39.46", "-086.9", "", ""),
		new LocalObject("Iowa City", "41.39", "-091.31", "", ""),
		new LocalObject("Jersey City", "40.43", "-074.3", "", ""),
		new LocalObject("Juneau", "58.18", "-134.24", "", ""),
		new LocalObject("Kansas City", "39.7", "-094.38", "", ""),
		new LocalObject("La Paz", "24.10", "-110.17", "", ""),
		new LocalObject("Las Vegas", "36.10", "-115.8", "", ""),
		new LocalObject("Little Rock", "34.44", "-092.16", "", ""),
		new LocalObject("Long Beach", "33.46", "-118.11", "", ""),
		new LocalObject("Los Angeles", "34.3", "-118.14", "", ""),
		new LocalObject("Memphis", "35.9", "-090.3", "", ""),
		new LocalObject("Mexico City", "19.26", "-099.7", "", ""),
		new LocalObject("Miami", "25.46", "-080.11", "", ""),
		new LocalObject("Milwaukee", "43.2", "-087.54", "", ""),
		new LocalObject("Minneapolis", "44.59", "-093.15", "", ""),
		new LocalObject("Monterey", "25.40", "-100.19", "", ""),
		new LocalObject("New Orleans", "29.57", "-090.4", "", ""),
		new LocalObject("Newark", "40.44", "-074.10", "", ""),
		new LocalObject("Oklahoma City", "35.28", "-097.31", "", ""),
		new LocalObject("Ottawa", "45.2656", "-075.41", "", ""),
		new LocalObject("Pensacola", "30.255", "-087.12", "", ""),
		new LocalObject("Philadelphia", "39.5730", "-075.9", "", ""),
		new LocalObject("Phoenix", "33.27332", "-112.4", "", ""),
		new LocalObject("Pittsburgh", "40.26227", "-080.0", "", ""),
		new LocalObject("Portland", "45.3123", "-122.40", "", ""),
		new LocalObject("Quebec City", "46.4950", "-071.12", "", ""),
		new LocalObject("Reno", "39.311368", "-119.48", "", ""),
		new LocalObject("Richmond", "37.3249", "-077.26", "", ""),
		new LocalObject("Sacramento", "38.359", "-121.29", "", ""),
		new LocalObject("Salt Lake City", "40.451337", "-111.53", "", ""),
		new LocalObject("San Antonio", "29.25198", "-098.29", "", ""),
		new LocalObject("San Diego", "32.436", "-117.9", "", ""),
		new LocalObject("San Francisco", "37.4720", "-122.24", "", ""),
		new LocalObject("San Jose", "37.2027", "-121.53", "", ""),
		new LocalObject("Santa Barbara", "34.2530", "-119.41", "", ""),
		new LocalObject("Santa Cruz", "36.586", "-122.1", "", ""),
		new LocalObject("Santa Fe", "35.412117", "-105.56", "", ""),
		new LocalObject("Seattle", "47.363", "-122.20", "", ""),
		new LocalObject("Tallahassee", "30.2646", "-084.16", "", ""),
		new LocalObject("Tampa", "27.575", "-082.27", "", ""),
		new LocalObject("Toronto", "43.3991", "-079.23", "", ""),
		new LocalObject("Vancouver", "49.1943", "-123.4", "", ""),
		new LocalObject("Palm Beach", "26.425", "-080.3", "", ""),
		new LocalObject("Washington", "38.548", "-077.0", "", ""),
		new LocalObject("Winnipeg", "49.54232", "-097.8", "", "")
	};

	/**
	 * Builds the whole UI and loads the stored entries at construction, so a new dialog must be
	 * made each time to see the current storage contents.
	 */
	public LocalSettingsManager(Project project)
	{
		super(UserInterface.getMainFrame(), LocalizedStrings.getString(mStrBundle, "local.settings.manager"), true);

		mProject = project;

		BuildPanel();
		setSize(400, 400);
		setLocationRelativeTo(UserInterface.getMainFrame());
	}

	private void BuildPanel()
	{
		mOk = new JButton(UserInterface.okLabel);
		mCancel = new JButton(UserInterface.cancelLabel);
		mRemove = new JButton(LocalizedStrings.getString(mStrBundle, "button.remove"));
		mEdit = new JButton(LocalizedStrings.getString(mStrBundle, "button.modify"));
		mAdd = new JButton(LocalizedStrings.getString(mStrBundle, "button.add"));
		mImport = new JButton(LocalizedStrings.getString(mStrBundle, "import.from.csv.menu.item"));
		mImport.setToolTipText(LocalizedStrings.getString(mStrBundle, "import.csv.format"));
		mImport.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ImportFromCSV();
			}
		});


		mList = new JList();
		mList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		mData = new Vector();
		mInitialData = new Vector();

		// A null result leaves both mData and mInitialData empty, so saving later compares against
		// an empty snapshot.
		ArrayList localsList = Application.GetStorage().getLocalSettings();

		if (localsList != null)
		{
			mData.addAll(localsList);
			// The snapshot must be taken before any user change so ListChanged has a baseline.
			CopyData();
		}

		Collections.sort(mData, new ToStringComparator());
		mList.setListData(mData);

		JPanel panel = (JPanel) getContentPane();
		panel.setLayout(new BorderLayout(3, 3));

		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(mOk);
		buttons.add(mCancel);

		panel.add(buttons, BorderLayout.SOUTH);
		panel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "local.settings.desc")), BorderLayout.NORTH);

		JPanel listButtons = new JPanel(new BorderLayout());
		// Five rows with a blank label as the fourth, which leaves a gap between Import and
		// Remove.
		JPanel buttonsPanel = new JPanel(new GridLayout(5, 1, 3, 3));

		buttonsPanel.add(mAdd);
		buttonsPanel.add(mEdit);
		buttonsPanel.add(mImport);
		buttonsPanel.add(new JLabel());
		buttonsPanel.add(mRemove);
		listButtons.add(buttonsPanel, BorderLayout.NORTH);

		mAdd.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Passing null makes EditLocal add a new entry instead of replacing one.
				EditLocal editLocal = new  EditLocal(null);
				editLocal.setVisible(true);
			}
		});

		mEdit.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				LocalObject localObject = (LocalObject) mList.getSelectedValue();

				// Nothing is selected, so there is nothing to edit.
				if(localObject == null)
				{
					return;
				}

				EditLocal editLocal = new EditLocal(localObject);
				editLocal.setVisible(true);
			}
		});

		mRemove.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				LocalObject local = (LocalObject) mList.getSelectedValue();

				if (local == null)
				{
					return;
				}

				// Removal happens only after the user confirms with Yes; any other answer,
				// including closing the dialog, keeps the entry.
				int res = JOptionPane.showConfirmDialog(LocalSettingsManager.this, LocalizedStrings.format(mStrBundle, "local.settings.delete", local.GetName()),
														LocalizedStrings.getString(mStrBundle, "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

				if (res != JOptionPane.YES_OPTION)
				{
					return;
				}

				// Vector.remove removes the first element equal to the selected one, then Reload
				// refreshes the list; no re-sort is needed since removal keeps order.
				mData.remove(local);
				Reload();
			}
		});

		mCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				LocalSettingsManager.this.setVisible(false);
			}
		});

		mOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Saving must happen before hiding, and SaveList itself skips all work if nothing
				// changed.
				SaveList();
				LocalSettingsManager.this.setVisible(false);
			}
		});

		panel.add(listButtons, BorderLayout.EAST);
		panel.add(new JScrollPane(mList), BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}

	/**
	 * Writes the working list to storage and refreshes the registry and project, but only when
	 * ListChanged reports a difference; otherwise storage, registry and project are left
	 * untouched.
	 */
	private void SaveList()
	{
		if (ListChanged() == false)
		{
			return;
		}

		// Storage gets a new ArrayList copy, not the Vector itself.
		Application.GetStorage().updateLocalSettings(new ArrayList(mData));
		// The registry is reset before the new settings are applied. It is then fed the list read
		// back from storage, not mData directly, together with the stored AdWords preview locations.
		SearchEngineRegistry.reset();
		SearchEngineRegistry.setLocalSettings(Application.GetStorage().getLocalSettings(), Application.GetStorage().getAdwordsSettings());
		mProject.NotifyAllChanged();
	}

	/**
	 * Reports a change when the sizes differ, or else when some current entry has no equal in the
	 * snapshot, using LocalObject.equals via contains. Example: snapshot [A, B], user removes B
	 * and adds C; both sizes are 2, but C is not in the snapshot, so the result is true.
	 */
	private boolean ListChanged()
	{
		boolean retvalue = false;

		if (mInitialData.size() != mData.size())
		{
			retvalue = true;
		}

		if (retvalue == false)
		{
			for (int i = 0; i < mData.size(); i++)
			{
				if (mInitialData.contains(mData.get(i)) == false)
				{
					retvalue = true;
					break;
				}
			}
		}

		return retvalue;
	}

	/**
	 * Builds a field-by-field copy of each loaded entry into mInitialData, in mData order, before
	 * mData is sorted.
	 */
	private void CopyData()
	{
		for (int i = 0; i < mData.size(); i++)
		{
			LocalObject item = (LocalObject) mData.get(i);
			LocalObject copyItem = new LocalObject(item.GetName(), item.GetLatitude(), item.GetLongitude(), item.GetLatitudeSpan(), item.GetLongitudeSpan());
			mInitialData.add(copyItem);
		}
	}

	/**
	 * Trims the given name and then looks for an entry whose stored name matches exactly, case
	 * included, so "boston" does not match "Boston".
	 */
	private boolean ContainsName(String name)
	{
		boolean ret = false;
		name = name.trim();

		for (int i = 0; i < mData.size(); i++)
		{
			LocalObject item = (LocalObject) mData.get(i);

			if (item.GetName().equals(name))
			{
				ret = true;
				break;
			}
		}


		return ret;
	}

	/**
	 * Trims every field again, appends the new entry, then re-sorts with ToStringComparator and
	 * reloads so the list stays ordered by each entry's string form.
	 */
	private void AddLocal(String name, String latitude, String longitude, String latitudeSpan, String longitudeSpan)
	{
		LocalObject localObject = new LocalObject(name.trim(),
												  latitude.trim(), longitude.trim(),
												  latitudeSpan.trim(), longitudeSpan.trim());

		mData.add(localObject);
		Collections.sort(mData, new ToStringComparator());
		Reload();
	}

	/**
	 * Hands mData back to the JList and repaints; callers run this after each change to mData so
	 * the view matches the working list.
	 */
	private void Reload()
	{
		mList.setListData(mData);
		mList.repaint();
	}

	/**
	 * Reads the whole file into a temporary list first and merges it only after reading succeeds,
	 * so an error part way through adds nothing to mData.
	 */
	private void ImportFromCSV()
	{
		File file = ChooseFile();

		if (file == null)
		{
			return;
		}

		BufferedReader in = null;
		FileInputStream inStream = null;
		ArrayList items = new ArrayList();

		try
		{
			inStream = new FileInputStream(file);
			in = new BufferedReader(new InputStreamReader(inStream));
			LocalObject localObject = null;
			String line;

			// Each line: name, optionally followed by tab-separated latitude and longitude
			while ((line = in.readLine()) != null)
			{
				if (line.trim().length() == 0)
				{
					continue;
				}

				// The line is trimmed before splitting, which strips leading and trailing tabs
				// too; tokens after the third are ignored and the spans are always left empty.
				StringTokenizer tokenizer = new StringTokenizer(line.trim(), "\t");

				if (!tokenizer.hasMoreTokens())
				{
					items.add(new LocalObject(line.trim(), "", "", "", ""));
					continue;
				}

				String name = tokenizer.nextToken();
				String latitude = "";
				String longitude = "";

				if (tokenizer.hasMoreTokens())
				{
					latitude = tokenizer.nextToken();
				}

				if (tokenizer.hasMoreTokens())
				{
					longitude = tokenizer.nextToken();
				}

				items.add(new LocalObject(name, latitude, longitude, "", ""));
			}

			if (items.size() > 0)
			{
				for (int i = 0; i < items.size(); i++)
				{
					localObject = (LocalObject) items.get(i);

					// Because mData grows as entries are added, a name that appears twice in the
					// file is added only once, the first time; names already in the list are
					// skipped.
					if (!ContainsName(localObject.GetName()))
					{
						mData.add(localObject);
					}
				}

				Collections.sort(mData, new ToStringComparator());
				Reload();
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; the user sees no message and the list keeps whatever it
			// held before the import.
			Application.log(Level.INFO, "An error occurred while importing locale settings", e);

		}
		finally
		{
			// Both the stream and the reader are closed and any close error is ignored, so cleanup
			// never throws out of the finally block.
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (Exception e3)
				{
				}
			}

			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e3)
				{
				}
			}

		}
	}

	/**
	 * Lets the user pick a file, starting in the folder used last time or the user's home folder;
	 * returns null on cancel, on no selection or when a directory is chosen.
	 */
	private File ChooseFile()
	{
		String initialPath = Application.GetStorage().getString("LocaleSettingsImportPath", System.getProperty("user.home"));
		JFileChooser chooser = new JFileChooser(initialPath);

		if (chooser.showOpenDialog(UserInterface.getMainFrame()) != JFileChooser.APPROVE_OPTION)
		{
			return null;
		}

		File file = chooser.getSelectedFile();

		if (file == null)
		{
			return null;
		}

		if (file.isDirectory())
		{
			return null;
		}

		// Remembers the chosen file's parent folder under "LocaleSettingsImportPath" so the next
		// import opens there.
		String path = file.getParentFile().getAbsolutePath();
		Application.GetStorage().setString("LocaleSettingsImportPath", path);
		return file;
	}

	/**
	 * Modal child dialog for one entry; it works on the outer dialog's mData through ContainsName
	 * and AddLocal, so its changes also stay unsaved until the outer OK.
	 */
	class EditLocal extends EscapeDialog
	{
		private JTextField mCityName;
		private JTextField mLatitude;
		private JTextField mLongitude;
		private JTextField mLatitudeSpan;
		private JTextField mLongitudeSpan;
		private JComboBox mPredefined;
		private JButton mOkButton;
		private JButton mCancelButton;
		/**
		 * Entry being edited, or null when adding; DoOk uses it to choose between add and replace.
		 */
		private LocalObject mEditObject;

		/**
		 * Creates the dialog for adding a new local or editing an existing one.
		 *
		 * @param object The local to edit, or null to add a new one
		 */
		public EditLocal(LocalObject object)
		{
			super(LocalSettingsManager.this, LocalSettingsManager.this.getTitle(), true);

			setSize(400, 300);
			setLocationRelativeTo(LocalSettingsManager.this);

			mEditObject = object;

			mCityName = new JTextField();
			mLatitude = new JTextField();
			mLongitude = new JTextField();
			mLatitudeSpan = new JTextField();
			mLongitudeSpan = new JTextField();

			mOkButton = new JButton(UserInterface.okLabel);
			mCancelButton = new JButton(UserInterface.cancelLabel);

			mOkButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					DoOk();
				}
			});

			mCancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					DoCancel();
				}
			});

			// Picking a predefined city fills the name and coordinates but leaves both span fields
			// as they were.
			mPredefined = new JCombo(mPredefinedLocals);
			mPredefined.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					LocalObject object = (LocalObject) mPredefined.getSelectedItem();

					if (object == null)
					{
						return;
					}

					// The "(None)" entry clears the name rather than putting its label in the
					// field.
					if (object.GetName().equals(kNone))
					{
						mCityName.setText("");
					}
					else
					{
						mCityName.setText(object.GetName());
					}

					mLatitude.setText(object.GetLatitude());
					mLongitude.setText(object.GetLongitude());
				}
			});

			JPanel main = (JPanel) this.getContentPane();
			main.setLayout(new BorderLayout(3, 3));

			JPanel buttons = new JPanel(new FlowLayout());
			buttons.add(mOkButton);
			buttons.add(mCancelButton);

			main.add(buttons, BorderLayout.SOUTH);
			main.add(new JLabel(LocalizedStrings.getString(mStrBundle, "local.settings.coord.desc")), BorderLayout.NORTH);

			JPanel component = new JPanel(new BorderLayout(3, 3));

			JPanel predefined = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			predefined.add(new JLabel(LocalizedStrings.getString(mStrBundle, "local.settings.predefined")));
			predefined.add(Box.createHorizontalStrut(3));
			predefined.add(mPredefined);
			component.add(predefined, BorderLayout.NORTH);

			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.insets = new Insets(0, 0, 3, 3);
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.anchor = GridBagConstraints.EAST;

			panel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "local.settings.city")), constraints);
			constraints.gridx++;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			panel.add(mCityName, constraints);

			constraints.gridy++;
			constraints.gridx = 0;
			constraints.anchor = GridBagConstraints.EAST;
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0;
			panel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "local.settings.latitude")), constraints);
			constraints.gridx++;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			panel.add(mLatitude, constraints);

			constraints.gridy++;
			constraints.gridx = 0;
			constraints.anchor = GridBagConstraints.EAST;
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0;
			panel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "local.settings.longitude")), constraints);
			constraints.gridx++;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			panel.add(mLongitude, constraints);

			constraints.gridy++;
			constraints.gridx = 0;
			constraints.anchor = GridBagConstraints.EAST;
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0;
			panel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "local.settings.latitude.sp")), constraints);
			constraints.gridx++;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			panel.add(mLatitudeSpan, constraints);

			constraints.gridy++;
			constraints.gridx = 0;
			constraints.anchor = GridBagConstraints.EAST;
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0;
			panel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "local.settings.longitude.sp")), constraints);
			constraints.gridx++;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			panel.add(mLongitudeSpan, constraints);

			component.add(panel, BorderLayout.CENTER);
			main.add(component, BorderLayout.CENTER);

			// When editing, the fields start with the entry's current values; when adding they
			// stay empty.
			if (mEditObject != null)
			{
				mCityName.setText(mEditObject.GetName());
				mLongitude.setText(mEditObject.GetLongitude());
				mLatitude.setText(mEditObject.GetLatitude());
				mLongitudeSpan.setText(mEditObject.GetLongitudeSpan());
				mLatitudeSpan.setText(mEditObject.GetLatitudeSpan());
			}

			main.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		}

		/**
		 * Checks the trimmed name and then adds or replaces the entry in the outer list; on a
		 * rejected name it shows a warning and keeps the dialog open.
		 */
		private void DoOk()
		{
			String cityName = mCityName.getText().trim();

			if (mEditObject == null)
			{
				// A new entry needs a non-empty name that no existing entry already uses exactly.
				if (ContainsName(cityName) ||
					cityName.length() == 0)
				{
					JOptionPane.showMessageDialog(this, LocalizedStrings.getString(mStrBundle, "local.settings.samename"),
												  LocalizedStrings.getString(mStrBundle, "warning"), JOptionPane.WARNING_MESSAGE);
					return;
				}

				AddLocal(cityName, mLatitude.getText().trim(), mLongitude.getText().trim(), mLatitudeSpan.getText().trim(), mLongitudeSpan.getText().trim());
			}
			else
			{
				// When the name only differs in case from the entry's own name, the check is
				// skipped, so renaming "boston" to "Boston" passes. Any other new name must be
				// non-empty and unused.
				if (!mEditObject.GetName().equalsIgnoreCase(cityName) &&
					(ContainsName(cityName) ||
					 cityName.length() == 0))
				{
					JOptionPane.showMessageDialog(this, LocalizedStrings.getString(mStrBundle, "local.settings.samename"),
												  LocalizedStrings.getString(mStrBundle, "warning"), JOptionPane.WARNING_MESSAGE);
					return;
				}

				// Editing replaces the object instead of changing it in place: the old entry is
				// removed and a new one added and re-sorted, so mInitialData's copy still differs
				// and ListChanged sees the edit.
				mData.remove(mEditObject);
				AddLocal(cityName, mLatitude.getText().trim(),
						 mLongitude.getText().trim(), mLatitudeSpan.getText().trim(), mLongitudeSpan.getText().trim());
			}

			LocalSettingsManager.EditLocal.this.setVisible(false);
		}

		/**
		 * Hides the dialog without touching mData.
		 */
		private void DoCancel()
		{
			LocalSettingsManager.EditLocal.this.setVisible(false);
		}

	}

}
