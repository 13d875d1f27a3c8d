/*
 * ActionListener that calls perform on each action event unless setEnabled(false) has switched it
 * off; it starts enabled.
 */
package com.evdevel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class EnabledActionListener implements ActionListener {
    public void setEnabled(boolean enable) {
        mEnabled = enable;
    }
    
    public abstract void perform();
    
    public void actionPerformed(ActionEvent e) {
        if (!mEnabled) {
            return;
        }
    
        perform();
    }

    private boolean mEnabled = true;
}
