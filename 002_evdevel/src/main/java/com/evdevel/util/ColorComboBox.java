package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

/**
 * Combo box for chosing color<br>
 */
public class ColorComboBox extends JPanel
{
	/** Preconfigured colors */
	private Color[] mColors;

	/** Comp used to pick all the colors */
	private JComboBox mComboBox;

	/** The array of colors items */
	private JMyPanel[] mComboItems;

	/**
	 * The custom entry is a localized string while the preset entries are Integers; the renderer
	 * tells them apart by type.
	 */
	private static final Object kCustom = Messages.get(AbstractApplication.GetResourceBundle(), "button.select");

	/** Custom color selected */
	private Color mCustomColor = Color.RED.darker();

	/**
	 * Default constructor<br>
	 * Creates the combo with the preconfigured colors
	 */
	public ColorComboBox()
	{
		super(new BorderLayout());
		int i;
		mColors = new Color[13];
		mColors[0] = Color.black;
		mColors[1] = new Color(230, 1, 1);
		mColors[2] = new Color(244, 163, 163);
		mColors[3] = new Color(0, 153, 0);
		mColors[4] = new Color(0, 255, 0);
		mColors[5] = new Color(1, 27, 189);
		mColors[6] = new Color(245, 219, 1);
		mColors[7] = new Color(253, 152, 33);
		mColors[8] = new Color(191, 0, 214);
		mColors[9] = new Color(0, 204, 206);
		mColors[10] = Color.gray;
		mColors[11] = Color.darkGray;
		mColors[12] = Color.WHITE;

		// The combo holds the indices of mColors rather than Color objects, and ComboBoxRenderer
		// maps each index back to its color.
		Integer[] mNumber = new Integer[mColors.length];

		mComboItems = new JMyPanel[mColors.length];

		for (i = 0; i < mColors.length; i++)
		{
			mComboItems[i] = new JMyPanel(mColors[i]);
			mNumber[i] = IntegerUtils.of(i);
		}

		// Combo Box Creation
		mComboBox = new JComboBox(mNumber);

		// I add the render
		ComboBoxRenderer renderer = new ComboBoxRenderer();
		mComboBox.setRenderer(renderer);
		// Seven of the thirteen preset colors are visible before the popup scrolls.
		mComboBox.setMaximumRowCount(7);
		add(mComboBox); // Add the combocolor panel at the center of the panel
	}

	/**
	 * Calling this more than once adds duplicate custom entries.
	 */
	public void AddCustomColor()
	{
		mComboBox.addItem(kCustom);
	}

	/**
	 * Get the select color of combo box
	 * 
	 * @return the color selected
	 */
	public Color GetSelectedColor()
	{
		// The custom entry sits after the 13 preset entries, so it is checked before indexing into
		// mColors; indexing with it would go out of bounds.
		if (mComboBox.getSelectedItem().equals(kCustom))
			return mCustomColor;
		return mColors[mComboBox.getSelectedIndex()];
	}

	/**
	 * Get Selected color index in mColors array
	 * 
	 * @return the selected index
	 */
	public int GetSelectedIndex()
	{
		return mComboBox.getSelectedIndex();
	}

	/**
	 * Set the selected color index
	 * 
	 * @param index the position of selected color
	 */
	public void SetSelectedIndex(int index)
	{
		mComboBox.setSelectedIndex(index);
	}
	
	/** 
	 * @return the combo box
	 */
	public JComboBox GetColorCombo()
	{
		return mComboBox;
	}

	/**
	 * Sets the action listener passed as parameter
	 * 
	 * @param action the passed action listener
	 */
	public void AddActionListener(AbstractAction action)
	{
		mComboBox.addActionListener(new IntermediateActionListener(action));
	}

	/**
	 * Class needed for perform intermediate actions, before ColorSelector's action performed
	 */
	class IntermediateActionListener extends AbstractAction
	{
		private AbstractAction mAction;

		public IntermediateActionListener(AbstractAction action)
		{
			mAction = action;
		}

		/**
		 * Implement the action performed.
		 */
		public void actionPerformed(ActionEvent e)
		{
			// The color chooser opens before the wrapped action runs, so that action reads the
			// updated mCustomColor. If the dialog is cancelled it returns null and the previous
			// custom color is kept.
			if (mComboBox.getSelectedItem().equals(kCustom))
			{
				Color color = JColorChooser.showDialog(AbstractUserInterface.getMainFrame(), Messages
						.get(AbstractApplication.GetResourceBundle(), "keywords.choose.title"), mCustomColor);
				if (color != null)
					mCustomColor = color;
			}

			mAction.actionPerformed(e);
		}

	}

	/**
	 * Class needed for color selection
	 */
	class JMyPanel extends JPanel
	{
		private Color mColor;

		private Color mBack;

		private JTextField mColorRenderer;

		public JMyPanel()
		{
			super(new BorderLayout());
			setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			mColorRenderer = new JTextField();
			mColorRenderer.setOpaque(true);
			mColorRenderer.setFont(new Font("Arial", Font.PLAIN, 9));
			mColorRenderer.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
			add(mColorRenderer, BorderLayout.CENTER);
		}

		public void SetText(String text)
		{
			mColorRenderer.setText(text);
		}

		public JMyPanel(Color color)
		{
			this();
			setColor(color);
			mBack = Color.white;
		}

		public void setColor(Color newColor)
		{
			mColor = newColor;
			// The text color is derived from the swatch color so that the custom label stays
			// readable.
			mColorRenderer.setForeground(UrlUtils.contrastColor(mColor));
			mColorRenderer.setBackground(mColor);
		}

		/**
		 * This overloads Component.setBackground(Color). true gives the selection highlight and
		 * false gives white.
		 */
		public void setBackground(boolean value)
		{
			if (value)
				mBack = new Color(10, 36, 106);
			else
				mBack = Color.white;
			setBackground(mBack);
			repaint();
		}
	}

	/**
	 * Class needed for color mapping
	 */
	class ComboBoxRenderer extends JMyPanel implements ListCellRenderer
	{
		public ComboBoxRenderer()
		{
			super();
			setOpaque(true);
			setPreferredSize(new Dimension(30, 17));
		}

		public Component getListCellRendererComponent(JList list, Object value, // value
				// to
				// display
				int index, // cell index
				boolean isSelected, // is the cell selected
				boolean cellHasFocus) // the list and the cell have the focus
		{
			Integer itemIndex;
			// Only the custom entry is a String; every other value is an Integer index into
			// mColors.
			if (value instanceof String)
			{
				setBackground(isSelected);
				setColor(mCustomColor);
				SetText((String) kCustom);
			} else
			{
				itemIndex = (Integer) value;

				setBackground(isSelected);
				setColor(mColors[itemIndex.intValue()]);
				// Preset swatches show no text; only the custom entry carries a label.
				SetText(null);
			}
			return this;
		}
	}
}
