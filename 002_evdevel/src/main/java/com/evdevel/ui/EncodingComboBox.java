/*
 * Wraps a JComboBox that lets the user pick a character encoding. It offers the platform default
 * from the file.encoding system property first, then every name returned by AvailableEncodings.
 * The constructor creates the model, which asks the outer instance for the cached name array, and
 * installs a renderer that shows the first entry as a localized system-encoding label in italics.
 * The remaining public methods pass selection, enabling and listener calls straight through to the
 * wrapped combo box.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.AvailableEncodings;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

public class EncodingComboBox 
{
    private static final ResourceBundle resourceBundle = AbstractApplication.GetResourceBundle();
    
    /** available encoding names, see loadEncodingNames() */
    protected String[] encodingNames;
    
    /** relative position for system encoding in an encoding model */
    public static final int SYSTEM_ENCODING_INDEX = 0;
    
    /** label for "System encoding" */
    private static final String SYSTEM_ENCODING_LABEL = com.evdevel.util.Messages.getString( resourceBundle, "use.system.encoding" );
    
    /** system encoding name */
    protected static final String SYSTEM_ENCODING = System.getProperty( "file.encoding" ); 
    
    private JComboBox combo;
    
    protected EncodingComboModel model;
    protected EncodingComboRenderer renderer;
    
    public EncodingComboBox()
    {
        model = new EncodingComboModel();
        combo = new JComboBox( model );
        renderer = new EncodingComboRenderer();
        combo.setRenderer( renderer );
    }
    
    public void addActionListener( ActionListener listener )
    {
        combo.addActionListener( listener );
    }
    
    public Component getComponent()
    {
        return combo;
    }
    
    public void setEnabled( boolean status )
    {
        combo.setEnabled( status );
    }
    
    public boolean isEnabled()
    {
        return combo.isEnabled();
    }
    
    public void setSelectedValue( Object anObject )
    {
        combo.setSelectedItem( anObject );
    }
       
    public Object getSelectedValue()
    {
        return combo.getSelectedItem();
    }
    
    public void setSelectedIndex( int anIndex )
    {
        combo.setSelectedIndex( anIndex );
    }
    
    public int getSelectedIndex()
    {
        return combo.getSelectedIndex();
    }
    
    /** Returns the encoding names listed in AvailableEncodings,
     * preceded by the system encoding */
    protected String[] loadEncodingNames()
    {
        // Built once per instance and then reused, so later calls return the same array the model
        // was built from.
        if( encodingNames != null )
        {
            return encodingNames;
        }
        
        String[] aEncodings = AvailableEncodings.getEncodings();
        
        // One extra slot holds the system encoding; for example, three names from
        // AvailableEncodings give a four-element array with the system name at index 0 and the
        // three names copied to indices 1 to 3.
        encodingNames = new String[ aEncodings.length + 1 ];
        
        encodingNames[ 0 ] = SYSTEM_ENCODING;
        
        for( int i = 1; i < encodingNames.length; ++i )
        {
            encodingNames[ i ] = aEncodings[ i - 1 ];
        }
        
        return encodingNames;
    }
    
    /**
     * An inner, non-static class, so its constructor can call loadEncodingNames on the enclosing
     * instance before the combo box is created around the model.
     */
    protected class EncodingComboModel extends DefaultComboBoxModel 
    {
        public EncodingComboModel()
        {
            super( loadEncodingNames() );
        }
    }
    
    protected static class EncodingComboRenderer extends DefaultListCellRenderer 
    {
        private Font mItalicFont;
        private Font mNormalFont;
        private String mSystemEncoding;
		
        public EncodingComboRenderer() 
        {
            Font font = getFont();
            mNormalFont = new Font( font.getName(), font.getStyle(), font.getSize() );
            // The italic font replaces the original style rather than adding to it, so a bold
            // default becomes plain italic.
            mItalicFont = new Font( font.getName(), Font.ITALIC, font.getSize() );
            mSystemEncoding = SYSTEM_ENCODING_LABEL + " (" + SYSTEM_ENCODING + ")";
        }
		
        @Override
        public Component getListCellRendererComponent( JList list, 
                                                      Object value, 
                                                      int index, 
                                                      boolean isSelected, 
                                                      boolean cellHasFocus )
        {
            JLabel cell = (JLabel)super.getListCellRendererComponent( 
                list, value, index, isSelected, cellHasFocus );

            String encodingName = (String) value;
            
            // Matching is by name, so any entry equal to the system encoding, including one that
            // also appears in the AvailableEncodings list, is shown with the system label in
            // italics.
            if( encodingName.equals( SYSTEM_ENCODING ) )
            {
                cell.setText( mSystemEncoding );
                cell.setFont( mItalicFont );
            } 
            else 
            {
                cell.setText( encodingName );
                cell.setFont( mNormalFont );
            }
		
            return cell;
        }
    };
}
