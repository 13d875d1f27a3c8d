/*
 * Combo box that installs its range-drawing renderer lazily, the first time an item is added
 * through addItem.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Combo box whose numeric items (n) are drawn as a range starting at 1 and
 * ending at n.
 */
public class RangeCombo extends JComboBox
{
	private ValuesRender mRender;
	/* (non-Javadoc)
	 * @see javax.swing.JComboBox#addItem(java.lang.Object)
	 */
	public void addItem(Object paItem)
	{
		// The renderer is created once; later additions reuse it.
		if(mRender == null)
		{
			mRender = new ValuesRender();
			setRenderer(mRender);
		}
		super.addItem(paItem);
	}

	private static class ValuesRender extends DefaultListCellRenderer
	{
		/**
		 * Localised word placed between the two ends of the range.
		 */
		private final String kMessage = com.evdevel.util.Messages.GetString(AbstractApplication.GetResourceBundle(), "backup.stop");
		/* (non-Javadoc)
		 * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
		 */
		public Component getListCellRendererComponent(JList paList,
													  Object paVal,
													  int paIndex,
													  boolean paSel,
													  boolean paFocus)
		{
			Component pRet = super.getListCellRendererComponent(paList, paVal,
																paIndex, paSel,
																paFocus);
			
			// Items are cast to String. A number such as "5" is shown as "1 " + kMessage + " 5",
			// while text that does not parse is shown unchanged.
			if(paVal != null)
			{
				String oText = (String)paVal;
				try
				{
					int iVal = Integer.parseInt(oText);
					oText = "1 " + kMessage + " " + iVal;
				}
				catch(Exception oExc){}
				setText(oText);
			}
			return pRet;
		}
	};
}
