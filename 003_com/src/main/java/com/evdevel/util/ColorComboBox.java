/*
 * Shows a palette of thirteen fixed colors as a combo box of painted swatches, and can add an
 * extra entry that lets the user pick any color. The combo items are Integer indices into mColors,
 * plus the localized kCustom string when AddCustomColor is called. ComboBoxRenderer turns each
 * item into a colored swatch. IntermediateActionListener opens a color chooser when the custom
 * entry is picked, stores the result in mCustomColor and then forwards the event. GetSelectedColor
 * maps the current selection back to a Color, reading the same mColors and mCustomColor state as
 * the renderer.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

public class ColorComboBox extends JPanel {
	private Color mColors[];
	private JComboBox mComboBox;
	private JMyPanel mComboItems[];
	/**
	 * Custom color shown and returned until the chooser yields a result; it stays unchanged while
	 * the chooser gives back null.
	 */
	private Color mCustomColor = Color.RED.darker();
	/**
	 * Sentinel item for the custom entry. Selections are compared to it with equals, and it is the
	 * only String item the renderer sees.
	 */
	private static final Object kCustom = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.select");

	public ColorComboBox() {
		super(new BorderLayout());
		mColors = new Color[13];
		mColors[0] = Color.black;
		mColors[1] = new Color(230, 1, 1);
		mColors[2] = new Color(244, 163, 163);
		mColors[3] = new Color(00, 153, 00);
		mColors[4] = new Color(00, 255, 00);
		mColors[5] = new Color(01, 27, 189);
		mColors[6] = new Color(245, 219, 01);
		mColors[7] = new Color(253, 152, 33);
		mColors[8] = new Color(191, 00, 214);
		mColors[9] = new Color(00, 204, 206);
		mColors[10] = Color.gray;
		mColors[11] = Color.darkGray;
		mColors[12] = Color.WHITE;

		// Items are indices rather than Colors, so the renderer and GetSelectedColor can look up
		// mColors by position.
		Integer[] intArray = new Integer[mColors.length];
		mComboItems = new JMyPanel[mColors.length];

		for (int i = 0; i < mColors.length; i++) {
			mComboItems[i] = new JMyPanel(mColors[i]);
			intArray[i] = i;
		}

		mComboBox = new JCombo(intArray);
		ComboBoxRenderer renderer = new ComboBoxRenderer();
		mComboBox.setRenderer(renderer);
		// With 13 palette entries, or 14 with the custom one, the popup scrolls after seven rows.
		mComboBox.setMaximumRowCount(7);
		add(mComboBox);
	}

	/**
	 * Runs the chooser before the caller's action, so that action already sees the new
	 * mCustomColor when it calls GetSelectedColor.
	 */
	class IntermediateActionListener extends AbstractAction {
		private AbstractAction mAction;

		public IntermediateActionListener(AbstractAction mAction) {
			this.mAction = mAction;
		}

		public void actionPerformed(ActionEvent event) {
			Object o = mComboBox.getSelectedItem();
			if (o == null) {
				return;
			}

			if (o.equals(kCustom)) {
				Color result = UiUtils.chooseColor(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "keywords.choose.title"),
													AbstractUserInterface.getMainFrame(), mCustomColor, "ColorComboBox");
				if (result != null) {
					mCustomColor = result;
				}
			}


			if (mAction != null) {
				mAction.actionPerformed(event);
			}
		}
	}

	/**
	 * Each call adds another wrapper on the combo box; nothing here removes earlier ones.
	 */
	public void AddActionListener(AbstractAction action) {
		mComboBox.addActionListener(new IntermediateActionListener(action));
	}

	public JComboBox GetColorCombo() {
		return mComboBox;
	}

	/**
	 * Each call appends another copy of the custom entry after the palette, at index 13 for the
	 * first call.
	 */
	public void AddCustomColor() {
		mComboBox.addItem(kCustom);
	}

	/**
	 * Returns black when nothing is selected. The custom check runs before the index lookup
	 * because the custom entry's index, 13, lies past mColors; index 3 returns mColors[3].
	 */
	public Color GetSelectedColor() {
		Object selected = mComboBox.getSelectedItem();
		if (selected == null) {
			return Color.black;
		} else if (selected.equals(kCustom)) {
			return mCustomColor;
		}

		int nr = mComboBox.getSelectedIndex();
		if (nr == -1) {
			return Color.black;
		}

		try {
			return mColors[nr];
		} catch (ArrayIndexOutOfBoundsException ex) {
			return Color.black;
		}
	}

	public int GetSelectedIndex() {
		return mComboBox.getSelectedIndex();
	}

	public void SetSelectedIndex(int index) {
		mComboBox.setSelectedIndex(index);
	}

	/**
	 * One instance paints every cell, so each call must reset the fill, the text and the selection
	 * background.
	 */
	class ComboBoxRenderer extends JMyPanel
		implements ListCellRenderer {

		public ComboBoxRenderer() {
			super();

			setOpaque(true);
			setPreferredSize(new Dimension(30, 17));
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The custom entry shows its label over the current custom color; palette cells clear
			// the text so no leftover label remains.
			if (value instanceof String) {
				setBackground(isSelected);
				setColor(mCustomColor);
				SetText((String) kCustom);
			} else if (value != null) {
				int val = ((Integer) value).intValue();
				setBackground(isSelected);
				setColor(mColors[val]);
				SetText(null);
			}

			return this;
		}

	}

	/**
	 * Swatch made of a text field filled with the color, inside a 1-pixel empty border through
	 * which the panel background shows as the selection mark.
	 */
	class JMyPanel extends JPanel {
		private Color mColor;
		private Color mBack;
		private JTextField mColorRenderer;

		public JMyPanel() {
			super(new BorderLayout());

			setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			mColorRenderer = new JTextField();
			mColorRenderer.setOpaque(true);
			mColorRenderer.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 9));
			mColorRenderer.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
			add(mColorRenderer, BorderLayout.CENTER);
		}

		public void SetText(String text) {
			mColorRenderer.setText(text);
		}

		public JMyPanel(Color color) {
			this();
			setColor(color);
			mBack = Color.white;
		}

		public void setColor(Color mColor) {
			this.mColor = mColor;
			// Text color comes from TextEscaper.getContrastColor for the fill, and it is
			// recomputed whenever the fill changes.
			mColorRenderer.setForeground(TextEscaper.getContrastColor(this.mColor));
			mColorRenderer.setBackground(this.mColor);
		}

		/**
		 * A selected cell gets a distinct background and an unselected one gets white; only the
		 * 1-pixel border area shows it.
		 */
		public void setBackground(boolean b) {
			if (b) {
				mBack = new Color(10, 36, 106);
			} else {
				mBack = Color.white;
			}
			setBackground(mBack);
			repaint();
		}

	}
}
