package com.evdevel.linkmanager.ui;

import com.evdevel.ui.JCombo;

import java.awt.Component;
import java.net.URL;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A combo box whose items are texts shown with an icon each; the icons are class path resources,
 * given in the order of the texts.
 */
@SuppressWarnings( "serial" )
public class IconComboBox extends JCombo
{
  private ImageIcon[] icons;

  public IconComboBox( String[] texts, String[] iconPaths )
  {
    super( texts );
    icons = new ImageIcon[texts.length];
    // Icons are matched to texts by index. A missing or null path, or a resource that is not
    // found, leaves that item without an icon. Paths beyond the texts are ignored.
    for( int i = 0; i < texts.length && iconPaths != null && i < iconPaths.length; i++ )
    {
      URL url = iconPaths[i] == null ? null : ClassLoader.getSystemResource( iconPaths[i] );
      if( url != null )
        icons[i] = new ImageIcon( url );
    }
    setRenderer( new DefaultListCellRenderer()
    {
      @Override
      public Component getListCellRendererComponent( JList list, Object value, int index,
          boolean isSelected, boolean cellHasFocus )
      {
        JLabel label = (JLabel)super.getListCellRendererComponent( list, value, index, isSelected,
            cellHasFocus );
        // the closed combo asks with index -1: it shows the selected item's icon
        int i = index >= 0 ? index : getSelectedIndex();
        // The bounds check covers index -1 with nothing selected, and any item beyond the texts
        // given at construction.
        label.setIcon( i >= 0 && i < icons.length ? icons[i] : null );
        return label;
      }
    } );
  }
}
