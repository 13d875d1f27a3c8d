/*
 * Turns a button into a single-choice menu: pressing it pops up a list of check-box items, and
 * choosing one shows that item's text on the button. mItems holds the caller's objects and
 * mCheckItems holds their menu items at the same index. PopupMenuOpener builds a new popup on each
 * press from the check items, followed by any extra components. mClickListener is shared by every
 * menu item. It keeps only the clicked item checked, refreshes the button text and tooltip, and
 * passes the event to the listeners added through addActionListener.
 */
package com.evdevel.ui;

import com.evdevel.util.OsDetector;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

public class DropDown extends JButton
{
    /**
     * Kept parallel with mItems: index i of each list refers to the same entry, so every add and
     * remove changes both. The selection is read from the check items and mapped to the object at
     * the same index.
     */
    private Vector mCheckItems = new Vector();
    private Vector mItems = new Vector();
    private String mText;
    private int mMaxCharsInDesc = 20;
    /**
     * Filled by the overridden addActionListener. These listeners hear only menu-item choices,
     * never presses of the button itself.
     */
    private Vector mListeners = new Vector();
    private ActionListener mClickListener;
    /**
     * Extra popup entries placed after the items, where a null element stands for a separator.
     * Created lazily, so it stays null until the first AddSeparator or AddComponent call.
     */
    private Vector mComponents;

    public DropDown(String text, ImageIcon icon, int maxCharsInDesc)
    {
        if (!OsDetector.isMac())
        {
            setMargin(new Insets(1, 2, 1, 2));
        }
        setFocusable(false);

        mText = text;
        setIcon(icon);

        mMaxCharsInDesc = maxCharsInDesc;
        // Registered through super because this class's addActionListener diverts listeners into
        // mListeners instead of the button.
        super.addActionListener(new PopupMenuOpener());

        mClickListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem clicked = (JCheckBoxMenuItem)e.getSource();
                Iterator i = mCheckItems.iterator();
                while (i.hasNext()) {
                    JCheckBoxMenuItem item = (JCheckBoxMenuItem)i.next();
                    // The check items are not in a ButtonGroup, so clearing every other item here
                    // is what leaves only the clicked one selected.
                    if (item == clicked)
                        item.setSelected(true);
                    else
                        item.setSelected(false);
                }

                int selIndex = mCheckItems.indexOf(clicked);

                String selItem = mItems.get(selIndex).toString();
                setToolTipText(mText + " : " + selItem);
                // With a limit of 20, a 29-character name becomes its first 17 characters plus
                // "...", which is 20 characters in all. The tooltip keeps the full text.
                if (selItem.length() > mMaxCharsInDesc)
                    selItem = selItem.substring(0, mMaxCharsInDesc - 3) + "...";
                setText(selItem);

                i = mListeners.iterator();
                while (i.hasNext()) {
                    ActionListener actListener =
                        (ActionListener)i.next();

                    // The original event is forwarded, so getSource() in these listeners returns
                    // the JCheckBoxMenuItem, not this button.
                    actListener.actionPerformed(e);
                }
            }
        };
    };

    /**
     * doClick runs through mClickListener, so the text, tooltip and external listeners update just
     * as they would for a user click.
     */
    public synchronized void setSelectedIndex(int nItem) {
        ((JCheckBoxMenuItem)mCheckItems.get(nItem)).doClick();
    }

    /**
     * The lookup uses equals through indexOf. An object that is not in the list is silently
     * ignored.
     */
    public synchronized void setSelectedObject(Object anItem) {
        int itemIndex = mItems.indexOf(anItem);
        if (itemIndex != -1)
            ((JCheckBoxMenuItem)mCheckItems.get(itemIndex)).doClick();
    }

    /**
     * Returns null when no item is checked, for example after removeAllItems.
     */
    public synchronized Object getSelectedItem() {
        for (int i = 0; i < mCheckItems.size(); i++) {
            JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem)mCheckItems.get(i);
            if (menuItem.isSelected())
                return mItems.get(i);
        }
        return null;
    }

    public synchronized int getSelectedIndex() {
        for (int i = 0; i < mCheckItems.size(); i++) {
            JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem)mCheckItems.get(i);
            if (menuItem.isSelected())
                return i;
        }
        return -1;
    }
    
    public void addActionListener(ActionListener listener) {
        mListeners.add(listener);
    }

    /**
     * The first item added becomes selected and is displayed at once, without notifying listeners.
     * Later items start unchecked.
     */
    public synchronized void addItem(Object anObject) {
        mItems.add(anObject);

        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(anObject.toString());
        mCheckItems.add(menuItem);

        // initialize current selection
        if (mItems.size() == 1) {
            ((JCheckBoxMenuItem)mCheckItems.get(0)).setSelected(true);

            String selItem = mItems.get(0).toString();
            setToolTipText(mText + " : " + selItem);
            if (selItem.length() > mMaxCharsInDesc)
                selItem = selItem.substring(0, mMaxCharsInDesc - 3) + "...";
            setText(selItem);
        }

        menuItem.addActionListener(mClickListener);
    }

    public synchronized void removeItem(Object anObject) {
        int itemIndex = mItems.indexOf(anObject);
        mItems.remove(itemIndex);
        mCheckItems.remove(itemIndex);
    }

    public synchronized void removeAllItems() {
        mItems.clear();
        mCheckItems.clear();
        setText("");
    }

    public void AddSeparator() {
        if (mComponents == null)
            mComponents = new Vector();

        mComponents.add(null);
    }

    public void AddComponent(Component comp) {
        if (mComponents == null)
            mComponents = new Vector();

        mComponents.add(comp);
    }

    public void removeAllComponents() {
        if (mComponents != null)
            mComponents.clear();
    }

    /**
     * Swing allows a component only one parent, so adding the same menu items to each new popup
     * moves them out of the previous one.
     */
    class PopupMenuOpener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            JPopupMenu menu = new JPopupMenu();

            Iterator i = mCheckItems.iterator();
            while (i.hasNext()) {
                JCheckBoxMenuItem item = (JCheckBoxMenuItem)i.next();
                menu.add(item);
            }

            if (mComponents != null) {
                i = mComponents.iterator();
                while (i.hasNext()) {
                    Component comp = (Component)i.next();
                    if (comp == null)
                        menu.addSeparator();
                    else
                        menu.add(comp);
                }
            }

            // The popup is placed at x 0 and y equal to the button height, so it opens just below
            // the button's left edge.
            menu.show(DropDown.this, 0, getHeight());
        }
    }
}
