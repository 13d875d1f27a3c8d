/*
 * Builds a panel holding a localized label, a combo box of encodings and, optionally, an "add BOM"
 * check box that is enabled only while a UTF-8 entry is selected. getEncodings lists the platform
 * encoding first, followed by the names from Charsets, and caches the array. The model asks for
 * that list while the outer constructor runs. EncodingComboRenderer shows the platform encoding in
 * italics with a localized caption, and shows the UnicodeH pseudo-name under a readable label. The
 * constructor and setEnabled both call updateBomCheckBox to keep the BOM box in step with the
 * selected encoding.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Charsets;
import com.evdevel.util.LocalizedStrings;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public class EncodingComboBox
{
	private static final ResourceBundle bundle = AbstractApplication.getResourceBundle();
	
	/**
	 * Cache for the combo entries. It is null until getEncodings first runs, and is returned
	 * unchanged after that.
	 */
	protected String[] encodings;
	
	/**
	 * Index 0 is the platform-encoding entry, because getEncodings always puts it first.
	 */
	public static final int DEFAULT_INDEX = 0;
	private static final String systemEncodingLabel = 
	    LocalizedStrings.getString( bundle, "use.system.encoding" );
	/**
	 * Read once, when the class loads, from the JVM's file.encoding property. Both the first combo
	 * entry and the renderer's italic match compare against this exact string.
	 */
	protected static final String systemEncoding = 
	    System.getProperty("file.encoding");
	
	// pseudo-encoding name, displayed as "Unicode Embedded"
	public static final String UNICODE_H_ENCODING = "UnicodeH";
	
	/**
	 * The outer panel returned by getComponent. It has zero gaps, and the 3-pixel struts add
	 * explicit spacing between its children.
	 */
	private JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
	private JLabel label;
	private JComboBox combo;
	private JCheckBox bomCheckBox;
	
	protected EncodingComboModel model;
	protected EncodingComboRenderer renderer;
	
	public EncodingComboBox() {
		this(null, true);
	}
	
	/**
	 * labelText is a resource key, and null falls back to "choose.encoding". A colon is appended
	 * to the localized text.
	 */
	public EncodingComboBox(String labelText, boolean withBomCheckBox) {
		// label
		label = new JLabel( LocalizedStrings.getString( 
                AbstractApplication.getResourceBundle(), 
                (labelText == null) ? "choose.encoding" : labelText)+ ":" );		

		panel.add(label);
		panel.add(Box.createHorizontalStrut(3));
		
		// combo box
        model = new EncodingComboModel();
        combo = new JCombo(model);
        renderer = new EncodingComboRenderer();
        combo.setRenderer(renderer);		
        
		panel.add(combo);
		
		// bom check box
		if (withBomCheckBox) {
			panel.add(Box.createHorizontalStrut(3));
			bomCheckBox = new JCheckBox(LocalizedStrings.getString( 
                    AbstractApplication.getResourceBundle(), "add.bom" ) );
			panel.add(bomCheckBox);
			// Starts disabled; it is enabled only when a UTF-8 item is selected, and the model's
			// initial selection fires no item event, so it is checked here.
			bomCheckBox.setEnabled(false);
			updateBomCheckBox();
		}
		
        // add listener, if we need to
		if (bomCheckBox != null) {
			// Only SELECTED events trigger a recompute, because a selection change also fires a
			// DESELECTED event for the previous item.
			combo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() != ItemEvent.SELECTED)
						return;
					
					updateBomCheckBox();
				}
			});
		}
	}
	
	/**
	 * The check is case-insensitive and accepts only "utf8" or "utf-8". For example, "UTF-8"
	 * enables the box and "UTF-16" disables it. A null selection leaves the box's state unchanged.
	 */
	private void updateBomCheckBox() {
		String encoding = (String)combo.getSelectedItem();
		if (encoding == null) {
			return;
		}
 
		encoding = encoding.toLowerCase();
		boolean isUtf8 = encoding.equals("utf8") || encoding.equals("utf-8");
		bomCheckBox.setEnabled(isUtf8);
	}
	
	public void addActionListener(ActionListener listener) {
		combo.addActionListener(listener);
	}
	
	public Component getComponent() {
		return panel;
	}
	
	/**
	 * Re-enabling asks updateBomCheckBox instead of enabling the BOM box directly, so a non-UTF-8
	 * selection keeps it disabled.
	 */
	public void setEnabled(boolean enabled) {
		combo.setEnabled(enabled);
		label.setEnabled(enabled);
		
		if (bomCheckBox == null)
			return;
		
		if (!enabled)
			bomCheckBox.setEnabled(false);
		else
			updateBomCheckBox();
	}
	
	public boolean isEnabled() {
		return combo.isEnabled();
	}
	
	public void setSelectedItem(Object item) {
		combo.setSelectedItem(item);
	}
	
	public Object getSelectedItem() {
		return combo.getSelectedItem();
	}
	
	public void setSelectedIndex(int index) {
		combo.setSelectedIndex(index);
	}
	
	public int getSelectedIndex() {
		return combo.getSelectedIndex();
	}
	
	/**
	 * The UTF-8 test is repeated here, so a box left checked from an earlier UTF-8 choice reports
	 * false once another encoding is chosen. The result is always false when no BOM box exists.
	 */
	public boolean isBomSelected() {
		if (bomCheckBox == null)
			return false;
		
		String encoding = (String)combo.getSelectedItem();
		if (encoding == null) {
			return false;
		}
		
		encoding = encoding.toLowerCase();
		boolean isUtf8 = encoding.equals("utf8") || encoding.equals("utf-8");
		if (!isUtf8) {
			return false;
		}
		
		return bomCheckBox.isSelected();
	}
	
	/**
	 * This sets the checked state even while the box is disabled. isBomSelected still filters the
	 * result by the selected encoding.
	 */
	public void setBomSelected(boolean bomSel) {
		if (bomCheckBox == null)
			return;
		
		bomCheckBox.setSelected(bomSel);
	}
	
	/**
	 * For example, if Charsets returns 2 names, the result holds 3 entries: the platform encoding
	 * followed by those two names. The array is cached, so later calls return the same one.
	 */
	protected String[] getEncodings() {
		if (encodings != null)
			return encodings;
		
		String[] charSets = Charsets.getCharsetNames();
		String[] result = new String[charSets.length + 1];
		
		result[0] = EncodingComboBox.systemEncoding;
		for (int i = 1; i < result.length; ++i)
			result[i] = charSets[i - 1];
		
		return (encodings = result);
	}
	
	// renderer 
	protected static class EncodingComboRenderer extends DefaultListCellRenderer {
		private Font mItalicFont;
		private Font mNormalFont;		
		
		private String mSystemEncoding;
		private String mUnicodeHEncoding;
		
		/**
		 * Both fonts copy the default label font's name and size, one in its own style and one in
		 * italics. The two captions are built once per renderer.
		 */
		public EncodingComboRenderer() {
			super();

			Font font = getFont();
			mNormalFont = new Font( font.getName( ), font.getStyle( ), 
										font.getSize( ) );
			mItalicFont = new Font( font.getName( ), Font.ITALIC, 										
										font.getSize( ) );
			mSystemEncoding = systemEncodingLabel + " (" + systemEncoding + 
										")";
			mUnicodeHEncoding = "Unicode Embedded";
		}
		
		public Component getListCellRendererComponent( JList list, Object value,
							int index, boolean isSelected, boolean cellHasFocus ) 
		{
			JLabel label = (JLabel)super.getListCellRendererComponent( list, 
											value, index, isSelected, cellHasFocus );
			
			// Entries are matched by string equality. The platform encoding gets the localized
			// caption with its name in parentheses, set in italics. UNICODE_H_ENCODING reads
			// "Unicode Embedded", and every other name shows as itself in the normal font.
			String encoding = (String) value;
			if( encoding.equals( systemEncoding) ) {
				label.setText( mSystemEncoding );
				label.setFont( mItalicFont );
			} else if( encoding.equals( EncodingComboBox.UNICODE_H_ENCODING )) {
				label.setText( mUnicodeHEncoding );
				label.setFont( mNormalFont );
			} else {				
				label.setText( encoding );
				label.setFont( mNormalFont );
			}
			
            return label;
		}
	}
	
    // model
    protected class EncodingComboModel extends DefaultComboBoxModel {
        /**
         * This is a non-static inner class, so the call runs getEncodings on the enclosing
         * instance, and a subclass that overrides getEncodings changes what the combo lists.
         */
        public EncodingComboModel() {
            super(getEncodings());
        }
    }
}
