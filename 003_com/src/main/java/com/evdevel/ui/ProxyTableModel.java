/*
 * Serves a vector of ProxySettings to a table as read-only columns: host, port, authentication
 * flag, user and default flag. Values are read live from the vector, so a caller that changes it
 * must repaint or install a new model, as ProxyManager does.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.LocalizedStrings;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

//##############################################################
public class ProxyTableModel extends AbstractTableModel
{
  private Vector mProxyList;
  /**
   * Names and classes line up by index, and both must match the cases in getValueAt.
   */
  private static final String[] kColumnNames =
  {
    LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"server.login"),
    LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"ftpbook.port"),
    LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"use.pr.auth"),
    LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"ftpbook.user"),
    LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"header.normal")
  };
  /**
   * The two Boolean columns render as check boxes, and the port column renders as a right-aligned
   * number.
   */
  private static final Class[] kColumnClasses =
  {
	 	String.class,
    Integer.class,
    Boolean.class,
    String.class,
    Boolean.class
  };
  
  public ProxyTableModel(Vector aProxyList)
  {
    super();
    mProxyList = aProxyList;
  }
  
  public int getColumnCount()
  {
    return kColumnClasses.length;
  }
  
  public int getRowCount()
  {
    return mProxyList.size();
  }
  
  public Class getColumnClass(int aColumnIndex)
  {
    return kColumnClasses[aColumnIndex];
  }
  
  public String getColumnName(int aColumnIndex)
  {
    return kColumnNames[aColumnIndex];
  }
  
  public Object getValueAt(int aRowIndex, int aColumnIndex)
  {
    // A column index outside 0 to 4 returns null.
    ProxySettings lProxySettings = (ProxySettings)mProxyList.get(aRowIndex);
    switch (aColumnIndex)
    {
    	case 0:
         	return lProxySettings.getHost();
    	case 1:
          	return Integer.valueOf(lProxySettings.getPort());
    	case 2:
         	return new Boolean(lProxySettings.isUseAuthentication());
    	case 3:
          	return lProxySettings.getUser();
    	case 4:
          	return new Boolean(lProxySettings.isDefault());
    }
    return null;
  }
}
