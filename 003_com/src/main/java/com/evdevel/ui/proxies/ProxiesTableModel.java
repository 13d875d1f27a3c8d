/*
 * Supplies the proxy tree table with a three-level tree: a DefaultMutableTreeNode root,
 * ProxySettingsGroup objects as its children, and each group's ProxySettings as leaves. getChild,
 * getChildCount and isLeaf walk that shape, while getValueAt maps a settings leaf to one value per
 * column. One ProxySettingsComparator is created with the model and handed out by getComparator.
 * Callers set its column and direction, then call sortGroups, which reorders the settings inside
 * each group but never the groups themselves.
 */
package com.evdevel.ui.proxies;

import com.evdevel.AbstractApplication;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxySettingsGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class ProxiesTableModel extends AbstractProxiesTableModel {
    /** The <code>ResourceBundle</code> for localizable resources. */
    private static final ResourceBundle bundle2 = AbstractApplication.GetResourceBundle();

    /**
     * Groups in the order given to the constructor; index i here is child i of the root.
     */
    private Vector groups;
    /**
     * Same instance for the model's whole life, so column and direction set through getComparator
     * apply to the next sortGroups call.
     */
    private ProxySortComparator comparator;

    public ProxiesTableModel() {
        super(null);

        // The root is an empty DefaultMutableTreeNode that getChild and getChildCount recognise by
        // its class, answering from groups.
        root = new DefaultMutableTreeNode();
        groups = new Vector();

        comparator = new ProxySettingsComparator();
    }

    public ProxiesTableModel(Vector proxiesCategories) {
        super(null);

        root = new DefaultMutableTreeNode();
        groups = new Vector();

        // The default category is skipped when it has no proxies.
        for (ProxySettingsGroup psg: (Vector<ProxySettingsGroup>) proxiesCategories) {
            if (psg.getGroupIndex() == ProxyManager.kDefaultProxiesCategoryId &&
                    psg.getSettings().size() == 0)
                continue;
            groups.add(psg);
        }
        
        comparator = new ProxySettingsComparator();
    }

    public Vector getGroups() {
        return groups;
    }

    @Override
    public ProxySortComparator getComparator() {
        return this.comparator;
    }

    @Override
    public void sortGroups() {

        // A null or empty groups list makes sorting a no-op, and a group whose settings are null
        // is skipped.
        if (groups != null && groups.size() > 0) {
            for (ProxySettingsGroup psg: (Vector<ProxySettingsGroup>) groups) {
                ArrayList settings = psg.getSettings();
                if (settings != null) {
                    // Collections.sort is stable, so when the comparator returns 0 for every pair
                    // (sort column -1 or COL_STATE), the existing order is kept.
                    Collections.sort(settings, this.comparator);
                }
            }
        }
    }

    @Override
    public Object getValueAt(Object node, int modelColumn) {

        // The root yields itself, a group row yields null for every column, and only ProxySettings
        // leaves yield per-column data.
        if (node == null) {
            return null;
        } else if (node instanceof DefaultMutableTreeNode) {
            return node;
        } else if (node instanceof ProxySettingsGroup) {
            return null;
        }

        if (node instanceof ProxySettings) {
            ProxySettings settings = (ProxySettings) node;

            // Each column maps to one settings getter, e.g. COL_PORT returns getTimeout() boxed as
            // an Integer, matching columnClasses[1]; an unknown column index falls through and
            // returns the node.
            switch (modelColumn) {
                case COL_NAME:
                    return settings.getUsername();
                case COL_PORT:
                    return settings.getTimeout();
                case COL_USE_PROXY_AUTH:
                    return (settings.isPreemptive() ? new Boolean(true) : new Boolean(false));
                case COL_USER:
                    return settings.getRealm();
                case COL_HEADER_NORMAL:
                    return (settings.isConfigured() ? new Boolean(true) : new Boolean(false));
                case COL_STATE:
                    return settings.getState();
            }
        }

        return node;
    }

    //
    // The TreeModel interface
    //

    public Object getChild(Object node, int i) {
        if (node instanceof DefaultMutableTreeNode) {
            // i goes straight to groups.get, so an index outside 0..size-1 throws
            // ArrayIndexOutOfBoundsException.
            return groups.get(i);

        } else if (node instanceof ProxySettingsGroup) {
            ArrayList settings = ((ProxySettingsGroup) node).getSettings();
            if (settings != null) {
                return settings.get(i);
            }
        }
        // Leaves and groups with null settings have no children.
        return null;
    }

    public int getChildCount(Object node) {
        if (node instanceof DefaultMutableTreeNode) {
            return groups.size();

        } else if (node instanceof ProxySettingsGroup) {
            ArrayList settings = ((ProxySettingsGroup) node).getSettings();
            if (settings != null) {
                return settings.size();
            }
        }
        return 0;
    }

    @Override
    public boolean isLeaf(Object node) {
        // Groups and the root are never leaves, even with no children, so an empty group still
        // shows as a branch.
        if (node instanceof ProxySettingsGroup || node instanceof DefaultMutableTreeNode )
            return false;

        return true;
    }

    /**
     * Compares two ProxySettings by the column in sortColumn and flips the sign when descending;
     * any pair that isn't two ProxySettings compares equal.
     */
    private static class ProxySettingsComparator extends ProxySortComparator {

        public int compare(Object o1, Object o2) {
            int result = 0;

            ProxySettings psg1 = null;
            ProxySettings psg2 = null;

            if (o1 instanceof ProxySettings && o2 instanceof ProxySettings) {
                //cast
                psg1 = (ProxySettings) o1;
                psg2 = (ProxySettings) o2;

                // sortColumn -1, its initial value, and COL_STATE match no case and leave result
                // at 0.
                switch (this.sortColumn) {
                    case SORT_BY_NAME:
                        // Names are compared with String.compareTo, which is case-sensitive.
                        result = psg1.getUsername().compareTo(psg2.getUsername());
                        break;
                    case SORT_BY_PORT:
                        result = Integer.valueOf(psg1.getTimeout()).compareTo(
                                Integer.valueOf(psg2.getTimeout()));
                        break;
                    case SORT_BY_AUTH:
                        // Boolean ordering puts false before true, so ascending lists
                        // non-preemptive entries first.
                        result = Boolean.valueOf(psg1.isPreemptive()).compareTo(
                                psg2.isPreemptive());
                        break;
                    case SORT_BY_USER:
                        result = psg1.getRealm().compareTo(psg2.getRealm());
                        break;
                    case SORT_BY_NORMAL_HEADER:
                        result = Boolean.valueOf(psg1.isConfigured()).compareTo(
                                psg2.isConfigured());
                        break;
                }
                // ascending is 1 or -1, so a result of -3, for example, becomes 3 when descending.
                result = (result * ascending);

            }

            return result;
        }
    }
}
