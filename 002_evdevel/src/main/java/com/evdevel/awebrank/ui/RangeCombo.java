/*
 * Combo box that shows numeric items as a range from 1 to the number, with a localized word
 * between them, and shows other items unchanged. Its renderer is installed on the first addItem
 * call.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.util.Messages;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/*
 * Combo box listing the maximum value ranges; numeric items are shown as "1 <stop> N"
 */
public class RangeCombo extends JComboBox{
    
    private ValuesRender mRender;
    private static final ResourceBundle mStrBundle = Application.GetResourceBundle(); 
    
    @Override
    public void addItem(Object o){
        // The renderer is set once, just before the first item is added.
        if(mRender==null){
            mRender=new ValuesRender();
            setRenderer(mRender);
        }
        super.addItem(o);
    }

    static private class ValuesRender extends DefaultListCellRenderer{
        
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {            
            // Items must be Strings; "30" is shown as 1, the localized word, then 30, while the
            // "all" text fails to parse and is shown as it is.
            String text=(String)value;
            try{
                int stop=Integer.parseInt(text);
                text="1 "+Messages.getString(mStrBundle,"backup.stop")+" "+stop;
            }catch(Exception ex){
                // not a number, keep the text as is
            }
            setText(text);
            // Selected rows take the list's selection colours, others its normal colours.
            if(isSelected){
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
                 
            }else{
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            
            return this;
        }
       
    }
    
}
