/*
 * Supplies a colour-chooser tab with a fixed 8-by-12 palette and a row of up to ten recently
 * picked colours. The constructor loads the recent list from the application storage, buildChooser
 * lays out both grids, and a click on any swatch writes its colour into the chooser's selection
 * model. SaveRecentColors moves the model's colour to the front of the list and writes the list
 * back under the key prefix the constructor read.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.colorchooser.AbstractColorChooserPanel;

/**
 * The swatches tab of the program's colour chooser (UiUtils.chooseColor): a palette of colours
 * and, below it, the colours recently chosen, which are kept in the application storage under the
 * caller's key prefix (one list per kind of colour: keywords, domains, chart markers ...).
 */
public class SwatchChooserPanel extends AbstractColorChooserPanel
{
	private static final int RECENT_COUNT = 10;
	private static final int SWATCH_SIZE = 12;

	private final String recentPrefixKey;
	private final ArrayList recentColors = new ArrayList();
	private JPanel recentPanel;

	public SwatchChooserPanel(String recentPrefixKey)
	{
		this.recentPrefixKey = recentPrefixKey;
		ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
		for (int i = 0; i < RECENT_COUNT; i++)
		{
			// A missing key yields -1, which marks an empty slot; empty slots are skipped, so the
			// loaded list has no gaps.
			int rgb = storage.getInt(recentPrefixKey + ".Recent" + i, -1);
			if (rgb != -1)
				recentColors.add(new Color(rgb));
		}
	}

	/**
	 * Stores the chosen colour first among the recent colours.
	 */
	public void SaveRecentColors()
	{
		Color chosen = getColorFromModel();
		if (chosen != null)
		{
			// Removing an equal colour first keeps duplicates out: with recent A, B, C, choosing B
			// gives B, A, C rather than B, A, B, C.
			recentColors.remove(chosen);
			recentColors.add(0, chosen);
			while (recentColors.size() > RECENT_COUNT)
				recentColors.remove(recentColors.size() - 1);
		}
		ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
		// Masking with 0xFFFFFF drops the alpha byte, so opaque white is stored as 0xFFFFFF rather
		// than -1 and is not read back as an empty slot.
		for (int i = 0; i < recentColors.size(); i++)
			storage.setInt(recentPrefixKey + ".Recent" + i, ((Color) recentColors.get(i)).getRGB() & 0xFFFFFF);
	}

	@Override
	protected void buildChooser()
	{
		setLayout(new BorderLayout(5, 5));
		JPanel palette = new JPanel(new GridLayout(8, 12, 1, 1));
		// Seven hue rows: the first four are tints at full brightness with rising saturation, the
		// last three are full-saturation shades getting darker; the grey row below makes the
		// eighth.
		float[] saturations = { 0.25f, 0.5f, 0.75f, 1f, 1f, 1f, 1f };
		float[] brightnesses = { 1f, 1f, 1f, 1f, 0.75f, 0.5f, 0.3f };
		for (int row = 0; row < saturations.length; row++)
		{
			for (int hue = 0; hue < 12; hue++)
				palette.add(createSwatch(Color.getHSBColor(hue / 12f, saturations[row], brightnesses[row])));
		}
		for (int grey = 0; grey < 12; grey++)
		{
			// Integer division spaces the twelve greys from white to black: grey 0 gives 255, grey
			// 1 gives 255 - 23 = 232, grey 11 gives 0.
			int level = 255 - grey * 255 / 11;
			palette.add(createSwatch(new Color(level, level, level)));
		}
		add(palette, BorderLayout.CENTER);

		recentPanel = new JPanel(new GridLayout(1, RECENT_COUNT, 1, 1));
		JPanel recentBox = new JPanel(new BorderLayout(3, 3));
		recentBox.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "colors.recent")),
				BorderLayout.NORTH);
		recentBox.add(recentPanel, BorderLayout.CENTER);
		add(recentBox, BorderLayout.SOUTH);
		fillRecentPanel();
	}

	@Override
	public void updateChooser()
	{
		// Skips the refill while buildChooser has not yet created the recent panel.
		if (recentPanel != null)
			fillRecentPanel();
	}

	@Override
	public String getDisplayName()
	{
		return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "colors.swatches");
	}

	@Override
	public Icon getSmallDisplayIcon()
	{
		return null;
	}

	@Override
	public Icon getLargeDisplayIcon()
	{
		return null;
	}

	private void fillRecentPanel()
	{
		recentPanel.removeAll();
		for (int i = 0; i < RECENT_COUNT; i++)
		{
			// Empty labels fill the unused cells, so the one-row grid always has ten cells and the
			// swatches keep their width.
			if (i < recentColors.size())
				recentPanel.add(createSwatch((Color) recentColors.get(i)));
			else
				recentPanel.add(new JLabel());
		}
		recentPanel.revalidate();
	}

	private JLabel createSwatch(final Color color)
	{
		JLabel swatch = new JLabel();
		swatch.setOpaque(true);
		swatch.setBackground(color);
		swatch.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
		swatch.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		swatch.setToolTipText(color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());
		swatch.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				getColorSelectionModel().setSelectedColor(color);
			}
		});
		return swatch;
	}
}
