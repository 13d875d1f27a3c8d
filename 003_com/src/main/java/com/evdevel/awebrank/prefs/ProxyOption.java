/*
 * Preferences page for proxy use: a checkbox that turns proxies on or off and a table listing the
 * stored proxies in sorted order. A button opens the proxy manager and then refreshes the table.
 * The first LoadSets builds the widgets, and every LoadSets refreshes them from storage. SaveSets
 * writes the checkbox. If storage reports changed proxy settings, SaveSets also resets the
 * application's proxy settings and reloads the page.
 */
package com.evdevel.awebrank.prefs;

import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.ui.ProxyTableModel;
import com.evdevel.ui.contexthelp.HelpContext;
import com.evdevel.ui.contexthelp.HelpContextFactory;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.prefs.BasePrefsOption;

import java.awt.BorderLayout;
import java.awt.Component;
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
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public final class ProxyOption extends BasePrefsOption
{
    private JCheckBox useProxyCheckBox;
    private JPanel panel;
    private JTable  proxyTable;
    private JButton manageButton;

    /**
     * Shared by all instances and fetched once when the class is initialized.
     */
    private static AwebrankApplication storage = Application.GetStorage();

    /** Set once LoadSets has read the stored settings. */
    private boolean initialized;

    static
    {
        // initDefaults has an empty body, so this block and the matching call in LoadSets have no
        // effect.
        initDefaults();
    }

    public ProxyOption()
    {
        initialized = false;
        // Slots 0 and 1 share the plain image, slot 2 gets the mouse-over image and slot 3 the
        // selected image.
        ImageIcon[] ico = new ImageIcon[4];
        URL url = getClass().getResource("proxy.png");
        ico[0] =    new ImageIcon(url);
        ico[1] =    new ImageIcon(url);
        url = getClass().getResource("proxy-mous-over.png");
        ico[2] =    new ImageIcon(url);
        url = getClass().getResource("proxy-selected.png");
        ico[3] =    new ImageIcon(url);
        setStateIconArray(ico);
    }

    /**
     * The first call builds the panel. Every call resets the checkbox from storage and gives the
     * table a new model with the sorted proxy list, so an unsaved checkbox change is thrown away.
     */
    public void LoadSets()
    {
        if(!initialized)
        {
            buildContent();
            initDefaults();
            initialized = true;
        }
        AwebrankApplication temp = storage;
        useProxyCheckBox.setSelected(temp.getBoolean("UseProxy", false));

        proxyTable.setModel(new ProxyTableModel(temp.getProxiesSorted()));
    }

    public static void initDefaults()
    {
    }

    public boolean Validate()
    {
        // Both paths return true; the page has no field to check.
        if(!initialized)
            return true;
        return true;
    }

    /**
     * Writes UseProxy on every save, even when it is unchanged. After a proxy reset, LoadSets
     * reloads the page and skips building because initialized is already true.
     */
    public void SaveSets()
    {
        if(!initialized)
            return;
        AwebrankApplication storage = Application.GetStorage();


        boolean useProxy = useProxyCheckBox.isSelected();

        storage.putBoolean("UseProxy", useProxy);

        // check if proxy settings changed and update the proxy
        AwebrankApplication as = Application.GetStorage();
        if(as.isProxySettingChanged())
        {
            Application.ResetProxySettings();
            LoadSets();
        }
    }

    @Override
    protected void buildContent()
    {
        // The widgets are created only once; later calls just show the existing panel again.
        if(panel == null)
        {
            panel = new JPanel(new BorderLayout(3, 3));

            // Starts with an empty model; LoadSets supplies the real rows.
            proxyTable = new JTable(new ProxyTableModel(new Vector()));
            proxyTable.setShowVerticalLines(false);
            proxyTable.setRowHeight(16);
            proxyTable.getTableHeader().setDefaultRenderer(new HeaderRenderer());
            proxyTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            useProxyCheckBox = new JCheckBox(LocalizedStrings.format(AbstractApplication.GetResourceBundle(), "pref.tab.proxy.use"));

            manageButton = new JButton(LocalizedStrings.format(AbstractApplication.GetResourceBundle(), "manage.proxies") + "...");
            manageButton.addActionListener
                    (
                            new ActionListener()
                            {
                                public void actionPerformed(ActionEvent e)
                                {
                                    // Once the proxy manager call returns, the table is rebuilt
                                    // from application storage so changes made there appear.
                                    Application.GetProject().GetUserInterface().ShowProxyManager();
                                    proxyTable.setModel(new ProxyTableModel(AbstractApplication.GetApplicationStorage().getProxiesSorted()));
                                }
                            }
                    );
            JPanel cntrlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            cntrlPanel.add(useProxyCheckBox);
            cntrlPanel.add(Box.createHorizontalStrut(3));
            cntrlPanel.add(manageButton);

            panel.add(cntrlPanel , BorderLayout.NORTH);
            panel.add(new JScrollPane(proxyTable), BorderLayout.CENTER);
        }
        showPanel(panel);
    }

    public String GetOptionName()
    {
        return Application.GetResourceBundle().getString("pref.tab.proxy");
    }

    /**
     * Draws header cells as centered labels in the table header's own colors and font, with the
     * look-and-feel header border. A null value shows as empty text, and a null table or header
     * keeps the current colors.
     */
    static class HeaderRenderer extends DefaultTableCellRenderer
    {
        public HeaderRenderer()
        {
            setHorizontalAlignment(CENTER);
            setHorizontalTextPosition(LEFT);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value, boolean isSelected,
                                                       boolean hasFocus,
                                                       int row, int column)
        {
            if (table != null)
            {
                JTableHeader header = table.getTableHeader();
                if (header != null)
                {
                    setForeground(header.getForeground());
                    setBackground(header.getBackground());
                    setFont(header.getFont());
                }
            }
            setText((value == null) ? "" : value.toString());
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));

            return this;
        }
    }

    private HelpContext contextHelp;

    /**
     * Builds the help context on the first call and returns the same instance afterwards.
     */
    public HelpContext GetContextHelp()
    {
        if(contextHelp != null) return contextHelp;
        contextHelp = new HelpContext();

        contextHelp.setTopic(HelpContextFactory.create("proxy-sets", null));
        return contextHelp;
    }

    public String GetHelpID()
    {
        return "prefproxy";
    }

}
