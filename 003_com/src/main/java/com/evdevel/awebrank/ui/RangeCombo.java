/*
 * Combo box whose items are shown by a renderer that turns integer strings into a localized phrase
 * and leaves any other text unchanged.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.ui.JCombo;
import com.evdevel.util.LocalizedStrings;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class RangeCombo extends JCombo {
    private ValuesRender mRender;
    private static final ResourceBundle mStrBundle = Application.getResourceBundle();

    public RangeCombo() {
        super();
    }
    /**
     * The renderer is made and installed on the first addItem call, and the same one is used for
     * all later items.
     */
    public void addItem(Object aObj) {
        if (mRender == null) {
            mRender = new ValuesRender();
            setRenderer(mRender);
        }
        super.addItem(aObj);
    }

    private static class ValuesRender extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList aList, Object aValue, int index, boolean isSelected, boolean cellHasFocus) {
            // Items are cast to String; an item that parses as an int, such as "7", is shown as "1
            // ", the localized backup.stop text, a space and 7, and any other item is shown as it
            // is.
            String txt = (String) aValue;
            try {
                int selInt = Integer.parseInt(txt);
                txt = "1 " + LocalizedStrings.getString(mStrBundle, "backup.stop") + " " + selInt;
            } catch (Exception e) {
                // ignored as may not be an int value
            }
            setText(txt);
            // Colors are set on every call because the same renderer is reused for both selected
            // and unselected rows.
            if (isSelected) {
                setBackground(aList.getSelectionBackground());
                setForeground(aList.getSelectionForeground());
            } else {
                setBackground(aList.getBackground());
                setForeground(aList.getForeground());
            }
            return this;
        }
    }

}
