/*
 * Offers a bordered panel of three mutually exclusive radio buttons for the direct-connection
 * choice, and passes that choice in and out as an index from 0 to 2.
 */
package com.evdevel.ui.proxies;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ProxySettingsDirectConnectionComponent extends JPanel {

    private JRadioButton[] mDirectOptions;

    public ProxySettingsDirectConnectionComponent() {
        super(new GridLayout(3, 1));

        setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "direct.connection.settings")));

        mDirectOptions = new JRadioButton[3];

        mDirectOptions[0] = new JRadioButton(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "direct.do.not.use"));

        mDirectOptions[1] = new JRadioButton(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "proxy.fails.direct"));

        mDirectOptions[2] = new JRadioButton(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "proxy.add.direct"));


        // The ButtonGroup makes selecting one button clear the others, and the 3-by-1 grid stacks
        // the buttons in array order.
        ButtonGroup group = new ButtonGroup();
        for (JRadioButton b : mDirectOptions) {
            add(b);
            group.add(b);
        }
    }

    public int GetSelection() {
        for (int i = 0; i < mDirectOptions.length; i++) {
            if (mDirectOptions[i].isSelected()) {
                return i;
            }
        }
        // When none is selected, as right after construction, 0 is reported, the same as for the
        // first option.
        return 0;
    }

    public void SetSelection(int s) {
        // s must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
        mDirectOptions[s].setSelected(true);
    }
}
