/*
 * Builds the proxy page of the preferences dialog. The page has a check box to turn proxies on,
 * buttons to manage and test proxies, a tree table of proxy categories read from application
 * storage, and a direct-connection selector. The constructor sets up the tree table, but the Swing
 * layout is built lazily by buildContent on the first LoadSets call, which the inherited built
 * flag records. LoadSets copies the stored "UseProxy" and "ProxyDirectMode" values into the
 * controls, and SaveSets writes them back only once the page has been built. The manage and test
 * buttons rebuild or refresh the tree model in place.
 */
package com.evdevel.ui.proxies;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxyValidator;
import com.evdevel.util.prefs.BasePrefsOption;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Panel for proxy preferences.
 */
public final class ProxyOptionPanel extends BasePrefsOption
{
	/**
	 * Captured once when the class loads; LoadSets reads through this field, while SaveSets and
	 * the other methods fetch the storage again on each call.
	 */
	private static ReportSettings storage = AbstractApplication.GetApplicationStorage();


	/**
	 * Preference keys handed to the tree table for its column widths, sort column, sort order and
	 * expanded nodes.
	 */
	public static final String columnWidthKey = "ProxyOption.kColumnWidth";

	public static final String comparatorCriteriaKey  = "ProxyOption.kComparatorCriteria";

	public static final String comparatorOrderKey  = "ProxyOption.kComparatorOrder";

	public static final String expandedCollapsedTreeKey  = "ProxyOption.kExpandedCollapsedTree";

	private ProxiesTreeTable treeTable;
	private  ProxiesTableModel treeModel;

	private JCheckBox useProxyCheckBox;
	private JPanel mainPanel;

	private Vector proxyCategories;

	private JButton manageButton;

	private JButton testButton;
	private ProxyValidator tester;

	private ProxySettingsDirectConnectionComponent directConnectionComponent;

	private LinkList contextHelp;

	public ProxyOptionPanel(AbstractProject aProject)
	{
		super(aProject);

		// Starts false so the first LoadSets builds the layout; the inherited flag also gates
		// SaveSets and Validate.
		built = false;

		proxyCategories = AbstractApplication.GetApplicationStorage().getProxyCategoriesSorted();

		treeModel = new ProxiesTableModel(proxyCategories);
		treeTable = new ProxiesTreeTable(treeModel);
		treeTable.SetColumnWidthKey(columnWidthKey);
		treeTable.SetComparatorCriteriaKey(comparatorCriteriaKey);
		treeTable.SetComparatorOrderKey(comparatorOrderKey);
		treeTable.SetExpandedCollapsedTreeKey(expandedCollapsedTreeKey);
		treeTable.LoadPrefs();
		treeTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		useProxyCheckBox = new JCheckBox(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"pref.tab.proxy.use"));
		manageButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manage.proxies") + "...");

		testButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.test"));

		// buildContent replaces this instance with a new one before LoadSets first reads it, so
		// this first one is never added to a layout.
		directConnectionComponent = new ProxySettingsDirectConnectionComponent();

		// Four icon slots: slots 0 and 1 share the plain proxy image, slot 2 takes the mouse-over
		// image and slot 3 the selected image.
		ImageIcon[] stateIconArray = new ImageIcon[4];
		URL imURL = ClassLoader.getSystemResource("com/evdevel/ui/images/proxy.png");
		stateIconArray[0] = new ImageIcon(imURL);
		stateIconArray[1] = new ImageIcon(imURL);
		imURL = ClassLoader.getSystemResource("com/evdevel/ui/images/proxy-mous-over.png");
		stateIconArray[2] = new ImageIcon(imURL);
		imURL = ClassLoader.getSystemResource("com/evdevel/ui/images/proxy-selected.png");
		stateIconArray[3] = new ImageIcon(imURL);

		this.setStateIconArray(stateIconArray);
	}

	/**
	 * Rereads the sorted categories, swaps a fresh model into the existing tree table, then
	 * reloads its saved column, sort and expansion preferences.
	 */
	public void refreshModel()
	{
		proxyCategories = AbstractApplication.GetApplicationStorage().getProxyCategoriesSorted();
		treeModel = new ProxiesTableModel(proxyCategories);
		treeTable.setModel(treeModel);
		treeTable.LoadPrefs();
	}

	public void LoadSets()
	{
		// Builds the layout on the first call only; later calls just refresh the control values.
		if (!built) { buildContent(); built = true; }

		ReportSettings sets = storage;

		final int defaultMode = 0;
		// An unset mode falls back to 0, and an unset UseProxy flag falls back to false.
		int mode = sets.getInt("ProxyDirectMode",defaultMode);

		if (directConnectionComponent != null)
		{
			directConnectionComponent.SetSelection(mode);
		}

		useProxyCheckBox.setSelected( sets.getBoolean("UseProxy",false) );
	}

	public boolean Validate()
	{
		if (!built) return true;

		return true;
	}

	public void SaveSets()
	{
		// Returning early stops an unbuilt page, whose controls were never loaded, from
		// overwriting the stored values with control defaults.
		if (!built) return;

		AbstractApplication.GetApplicationStorage().setBoolean("UseProxy", useProxyCheckBox.isSelected());

		if (directConnectionComponent != null)
		{
			AbstractApplication.GetApplicationStorage().setInt("ProxyDirectMode", directConnectionComponent.GetSelection());
		}

		// With a license, the proxy settings are reset and LoadSets rereads the stored values;
		// built is already true, so no rebuild happens.
		if (AbstractApplication.GetApplicationStorage().hasLicense())
		{
			AbstractApplication.ResetProxySettings();
			LoadSets();
		}
	}

	@Override
	protected void buildContent()
	{
		// mainPanel doubles as a build-once guard, so the listeners are attached only once even if
		// buildContent runs again; showPanel runs every time.
		if (mainPanel == null)
		{
			mainPanel = new JPanel(new BorderLayout(3, 3));

			manageButton.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent e)
				{
					// The dialog call comes first so the categories read next include its changes;
					// the new model replaces the old one, and unlike refreshModel no LoadPrefs
					// call follows.
					project.ShowManageProxies();

					proxyCategories = AbstractApplication.GetApplicationStorage().getProxyCategoriesSorted();
					treeModel = new ProxiesTableModel(proxyCategories);
					treeTable.setModel(treeModel);
					treeTable.expandAllNodes();
				}

			});

			// Runs the validator over the current categories, then reinstalls the model and
			// refreshes the tree to show the results.
			testButton.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent e)
				{
					tester = new ProxyValidator();

					tester.validateProxiesTree(proxyCategories, treeTable);
					treeTable.setModel(treeModel);
					treeTable.updateUI();
					treeTable.expandAllNodes();
				}

			});

			// The flow layout has zero gaps, so the 3-pixel struts give the only spacing between
			// the controls.
			JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
			buttonsPanel.add(useProxyCheckBox);
			buttonsPanel.add(Box.createHorizontalStrut(3));
			buttonsPanel.add(manageButton);
			buttonsPanel.add(Box.createHorizontalStrut(3));
			buttonsPanel.add(testButton);

			mainPanel.add(buttonsPanel, BorderLayout.NORTH);
			mainPanel.add(new JScrollPane(treeTable), BorderLayout.CENTER);

			directConnectionComponent = new ProxySettingsDirectConnectionComponent();
			mainPanel.add(directConnectionComponent,BorderLayout.SOUTH);
		}
		showPanel(mainPanel);
	}

	public String GetOptionName()
	{
		return AbstractApplication.getResourceBundle().getString("pref.tab.proxy");
	}

	/**
	 * Built on the first call and cached, so later calls return the same list.
	 */
	public LinkList GetContextHelp()
	{
		if ( contextHelp != null ) return contextHelp;

		contextHelp = new LinkList();
		contextHelp.addLink(ContextHelpCatalog.getContextHelp("proxy-sets", null));

		return contextHelp;
	}

	public String GetHelpID()
	{
		return "prefproxy";
	}
}
