/*
 * Builds and backs the keyword analysis preferences page: a data folder picker, spinners for
 * phrase length, density and letters, a suggestions toggle, a period combo and three
 * change-measure check boxes. The widgets are created lazily by buildContent, and LoadSets calls
 * it before filling them from application storage. SaveSets writes each widget back under the same
 * storage keys that LoadSets reads, except the data folder, which goes through
 * AbstractApplication. While the page is unbuilt, SaveSets and Validate return without doing
 * anything. Otherwise Validate rejects the page when no change measure is selected or when the
 * data folder is moved while the project is in analysis mode.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.prefs.BasePrefsOption;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class KeywordAnalysisOption extends BasePrefsOption
{
	/**
	 * These flags are returned by the getters below, and SaveSets assigns them from the results of
	 * the storage and data-folder setters.
	 */
	private boolean densityEnabled;
	private boolean occurrencesEnabled;
	private boolean maxWordsEnabled;
	private boolean proeminenceEnabled;
	private boolean suggestionsEnabled;

	private LinkList contextHelp;

	/**
	 * These widgets stay null until buildContent runs, and the built flag tells whether they
	 * exist.
	 */
	private JCheckBox showSuggestionsBox;
	private DoubleSpinner minDensitySpinner;
	private DoubleSpinner maxDensitySpinner;
	private CustomSpinner minLettersSpinner;
	private JComboBox sinceCombo;
	private JSpinner maxWordsSpinner;
	private JTextField dataFolderField;
	private JCheckBox occurrencesBox;
	private JCheckBox densityBox;
	private JCheckBox proeminenceBox;

	public KeywordAnalysisOption( AbstractProject project )
	{
		super( project );

		// There are four state images: entries 0 and 1 share the normal image, entry 2 is the
		// mouse-over image and entry 3 is the selected image, all loaded through the system class
		// loader.
		ImageIcon[] icons = new ImageIcon[4];
		URL evImgURL = ClassLoader.getSystemResource( "com/evdevel/ui/images/key-analysis.png" );
		icons[0] = new ImageIcon( evImgURL );
		icons[1] = new ImageIcon( evImgURL );

		URL evImgURL1 = ClassLoader.getSystemResource( "com/evdevel/ui/images/key-a-mouse-over.png" );
		icons[2] = new ImageIcon( evImgURL1 );

		URL evImgURL2 = ClassLoader.getSystemResource( "com/evdevel/ui/images/key-a-selected.png" );
		icons[3] = new ImageIcon( evImgURL2 );

		setStateIconArray( icons );
		// Marking the content as not yet created means the first LoadSets or buildContent call
		// builds it.
		built = false;
	}

	/**
	 * Ensures the widgets exist, then copies stored values into them. The defaults are densities 5
	 * and 10, three words per phrase, one letter, period 0, and all check boxes on. buildContent
	 * returns at once when already built, so repeated calls only refresh the values.
	 */
	public void LoadSets()
	{
		try
		{
			buildContent();
		}
		catch ( Exception e )
		{
		}

		minDensitySpinner.setValue( AbstractApplication.GetApplicationStorage().getDouble( "MinimumDensity", 5d ) );
		maxDensitySpinner.setValue( AbstractApplication.GetApplicationStorage().getDouble( "MaximumDensity",
				10d ) );
		maxWordsSpinner.setValue( AbstractApplication.GetApplicationStorage().getInt(
				"KeywordAnalyzer.MaxWordsInPhrase", 3 ) );
		minLettersSpinner.setValue( AbstractApplication.GetApplicationStorage().getInt( "MinimumLetters", 1 ) );

		// setSelectedItem matches the boxed int by equals against the six combo items added in
		// buildContent.
		sinceCombo.setSelectedItem( AbstractApplication.GetApplicationStorage().getInt( "WayBackInTimeMachine.Since",
				0 ) );

		showSuggestionsBox.setSelected( AbstractApplication.GetApplicationStorage().getBoolean( "KeywordAnalyzer.ShowSuggestions",
				true ) );

		// The folder comes from AbstractApplication rather than from the storage object, and
		// SaveSets hands it back through setKeywordDataFolder.
		dataFolderField.setText( AbstractApplication.getKeywordDataFolder() );

		densityBox.setSelected( AbstractApplication.GetApplicationStorage().getBoolean( "Use.Density", true ) );
		occurrencesBox.setSelected( AbstractApplication.GetApplicationStorage().getBoolean( "Use.Occurences", true ) );
		proeminenceBox.setSelected( AbstractApplication.GetApplicationStorage().getBoolean( "Use.Proeminence", true ) );
	}

	public boolean getShowSuggestions()
	{
		return suggestionsEnabled;
	}

	public boolean getDensityEnabled()
	{
		return densityEnabled;
	}

	public boolean getOccurrencesEnabled()
	{
		return occurrencesEnabled;
	}

	public boolean getMaxWordsEnabled()
	{
		return maxWordsEnabled;
	}

	public boolean getProeminenceEnabled()
	{
		return proeminenceEnabled;
	}

	/**
	 * Writing is skipped when the page was never built, because the widgets are null then and
	 * storage keeps its old values.
	 */
	public void SaveSets()
	{
		if ( !built )
			return;
		ReportSettings forSave = AbstractApplication.GetApplicationStorage();

		// Spinner values come back as Number, so doubleValue and intValue convert them without
		// depending on the model's boxed type.
		forSave.setDouble( "MinimumDensity", ( (Number) minDensitySpinner.getValue() ).doubleValue() );
		forSave.setDouble( "MaximumDensity", ( (Number) maxDensitySpinner.getValue() ).doubleValue() );
		maxWordsEnabled = forSave.setInt( "KeywordAnalyzer.MaxWordsInPhrase",
				( (Number) maxWordsSpinner.getValue() ).intValue() );

		occurrencesEnabled = forSave.setInt( "MinimumLetters", ( (Number) minLettersSpinner.getValue() ).intValue() );

		// Each check box is written under its own key. densityEnabled collects the three setter
		// results with OR, so it ends true if any of the three calls returned true.
		boolean d = forSave.setBoolean( "Use.Density", densityBox.isSelected() );
		densityEnabled = d;

		d = forSave.setBoolean( "Use.Occurences", occurrencesBox.isSelected() );
		densityEnabled = densityEnabled || d;

		d = forSave.setBoolean( "Use.Proeminence", proeminenceBox.isSelected() );
		densityEnabled = densityEnabled || d;

		// The combo holds only the Integer items added in buildContent, which is what the cast
		// relies on.
		forSave.setInt( "WayBackInTimeMachine.Since", (Integer) sinceCombo.getSelectedItem() );

		suggestionsEnabled = forSave.setBoolean( "KeywordAnalyzer.ShowSuggestions", showSuggestionsBox.isSelected() );

		proeminenceEnabled = AbstractApplication.setKeywordDataFolder( dataFolderField.getText() );
	}

	/**
	 * An unbuilt page has nothing edited, so it passes. Otherwise the first rule broken shows a
	 * warning dialog and returns false.
	 */
	public boolean Validate()
	{
		if ( !built )
			return true;

		// At least one of densityBox, occurrencesBox and proeminenceBox must stay selected.
		if ( densityBox.isSelected() == false && occurrencesBox.isSelected() == false && proeminenceBox.isSelected() == false )
		{
			JOptionPane.showMessageDialog( AbstractUserInterface.getMainFrame(), LocalizedStrings.format(
					AbstractApplication.getResourceBundle(), "kw.changes.invalid" ), LocalizedStrings.format(
					AbstractApplication.getResourceBundle(), "warning" ), JOptionPane.WARNING_MESSAGE );
			return false;
		}
		// In analysis mode the folder field must still equal the current data folder, compared by
		// exact string equality.
		if ( project.isAnalysisMode() && AbstractApplication.getKeywordDataFolder().equals( dataFolderField.getText() ) == false )
		{
			JOptionPane.showMessageDialog( AbstractUserInterface.getMainFrame(), LocalizedStrings.format(
					AbstractApplication.getResourceBundle(), "cannot.change.kw.df" ), LocalizedStrings.format(
					AbstractApplication.getResourceBundle(), "warning" ), JOptionPane.WARNING_MESSAGE );
			return false;
		}

		return true;
	}

	public String GetOptionName()
	{
		return LocalizedStrings.format( AbstractApplication.getResourceBundle(), "kw.analysis" );
	}

	/**
	 * The list is built on the first call and cached, so later calls return the same LinkList with
	 * its two entries.
	 */
	public LinkList GetContextHelp()
	{
		if ( contextHelp != null )
			return contextHelp;

		contextHelp = new LinkList();

		contextHelp.addLink( ContextHelpCatalog.getContextHelp( "kw-analysis-datafolder", null ) );
		contextHelp.addLink( ContextHelpCatalog.getContextHelp( "kw-analysis-words", null ) );

		return contextHelp;
	}

	/**
	 * This runs at most once per instance: built is set before any widget is made, so a repeat
	 * call stops at the guard.
	 */
	@Override
	protected void buildContent() throws Exception
	{
		if ( built )
		{
			return;
		}

		built = true;

		dataFolderField = new JTextField();
		// The path field is read-only, so the change button below is the only way to alter it on
		// this page.
		dataFolderField.setEditable( false );

		densityBox = new JCheckBox( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "kw.analysis.density" ) );
		occurrencesBox = new JCheckBox( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "kw.analysis.occ" ) );
		proeminenceBox = new JCheckBox(
				LocalizedStrings.format( AbstractApplication.getResourceBundle(), "kw.analysis.proeminence" ) );

		JButton changePath = new JButton( bundle.getString( "pref.tab.changedir" ) );
		changePath.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				// Changing the folder is refused while KeywordAnalyzerReport reports an analysis
				// in progress.
				if ( KeywordAnalyzerReport.isAnalysisRunning() )
				{
					JOptionPane.showMessageDialog( AbstractUserInterface.getMainFrame(), LocalizedStrings.format(
							AbstractApplication.getResourceBundle(), "kw.analysis.inprogress" ), LocalizedStrings.format(
							AbstractApplication.getResourceBundle(), "warning" ), JOptionPane.WARNING_MESSAGE );
					return;
				}

				// The chooser opens at the folder currently shown and offers directories only.
				JFileChooser chooser = new JFileChooser( KeywordAnalysisOption.this.dataFolderField.getText() );
				chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
				chooser.setFileHidingEnabled( true );
				// Only CANCEL_OPTION returns here; any other result falls through to the null and
				// isDirectory check on the selection.
				if ( chooser.showOpenDialog( getDialog() ) == JFileChooser.CANCEL_OPTION )
				{
					return;
				}
				File file = chooser.getSelectedFile();
				if ( file != null && file.isDirectory() )
				{
					boolean writable = true;
					// If FileUtils.isSubdirectoryOf(chosen path, current folder) is true, the
					// choice is refused with a warning. Otherwise the field takes the new path,
					// which SaveSets stores later.
					if ( FileUtils.isSubdirectoryOf( file.getPath(), dataFolderField.getText() ) )
					{
						writable = false;
					}
					if ( writable == false )
					{
						String message = LocalizedStrings.format( bundle, "pref.tab.dir.path.invalid.text" );
						String title = LocalizedStrings.format( bundle, "warning" );
						JOptionPane.showMessageDialog( AbstractUserInterface.getMainFrame(), message, title, JOptionPane.WARNING_MESSAGE );
					}
					else
					{
						KeywordAnalysisOption.this.dataFolderField.setText( file.getPath() );
					}
				}
			}
		} );

		showSuggestionsBox = new JCheckBox( LocalizedStrings.format( AbstractApplication.getResourceBundle(),
				"kw.analysis.showsuggestions" ) );

		// The ranges are 1 to 10 words per phrase, 1.0 to 100.0 for each density and 1 to 100
		// letters, all stepping by one.
		maxWordsSpinner = new CustomSpinner();
		minDensitySpinner = new DoubleSpinner( 100d );

		maxDensitySpinner = new DoubleSpinner( 100d );
		minLettersSpinner = new CustomSpinner( 100 );

		// In the period choices, 0 means all, negative values count months back and positive
		// values count years back. For example, -6 renders with the month key and the text 6.
		sinceCombo = new JCombo();
		sinceCombo.addItem( 0 );
		sinceCombo.addItem( -3 );
		sinceCombo.addItem( -6 );

		sinceCombo.addItem( 1 );
		sinceCombo.addItem( 2 );
		sinceCombo.addItem( 3 );
		sinceCombo.setRenderer( new SinceRenderer() );

		// This is a two-column grid with right-aligned labels in column 0 and controls in column
		// 1, giving one row each for words, minimum density and maximum density.
		JPanel percentages = new JPanel( new GridBagLayout() );
		GridBagConstraints cons = new GridBagConstraints();
		cons.gridx = 0;
		cons.gridy = 0;
		cons.insets = new Insets( 0, 0, 3, 3 );
		cons.anchor = GridBagConstraints.EAST;
		percentages.add( new JLabel( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "kw.analysis.maxwords" ) ),
				cons );
		cons.gridx += 1;
		cons.anchor = GridBagConstraints.WEST;
		cons.fill = GridBagConstraints.HORIZONTAL;
		percentages.add( maxWordsSpinner, cons );
		// Only the words spinner stretches horizontally, and fill is reset so the density spinners
		// keep their preferred size.
		cons.fill = GridBagConstraints.NONE;

		cons.gridx = 0;
		cons.gridy += 1;
		cons.anchor = GridBagConstraints.EAST;
		percentages.add( new JLabel( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "kw.analysis.minden" )
				+ ":" ), cons );
		cons.gridx += 1;
		cons.anchor = GridBagConstraints.WEST;
		percentages.add( minDensitySpinner, cons );

		cons.gridx = 0;
		cons.gridy += 1;
		cons.anchor = GridBagConstraints.EAST;
		percentages.add( new JLabel( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "kw.analysis.maxden" )
				+ ":" ), cons );
		cons.gridx += 1;
		cons.anchor = GridBagConstraints.WEST;
		percentages.add( maxDensitySpinner, cons );

		// The outer layout puts the data folder at NORTH, the phrase grid at CENTER, and the word
		// options with the change measures at SOUTH.
		JPanel content = new JPanel();
		content.setLayout( new BorderLayout() );

		percentages.setBorder( BorderFactory.createTitledBorder( LocalizedStrings.format(
				AbstractApplication.getResourceBundle(), "kw.analysis.phrase" ) ) );
		content.add( percentages, BorderLayout.CENTER );

		JPanel wordSettings = new JPanel( new BorderLayout() );

		JPanel dropdownPanel = new JPanel( new GridBagLayout() );
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets( 0, 0, 3, 3 );
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0d;
		// The suggestions box spans all three columns, and the next row places a label, the
		// letters spinner and a trailing label side by side.
		constraints.gridwidth = 3;
		dropdownPanel.add( showSuggestionsBox, constraints );
		showSuggestionsBox.setBorder( BorderFactory.createEmptyBorder() );
		constraints.gridy += 1;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0.0d;
		dropdownPanel.add(
				new JLabel( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "kw.hide.letters" ) + ":" ),
				constraints );
		constraints.gridx += 1;
		dropdownPanel.add( minLettersSpinner, constraints );
		constraints.gridx += 1;
		dropdownPanel.add( new JLabel(
				LocalizedStrings.format( AbstractApplication.getResourceBundle(), "kw.hide.letters1" ) ), constraints );
		constraints.gridy += 1;
		constraints.gridx = 0;
		constraints.gridwidth = 3;
		
		// The period label and combo share a left-aligned flow panel with a 3-pixel strut between
		// them, and the panel fills one cell spanning three columns.
		JPanel sinceCombo_panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		sinceCombo_panel.add(new JLabel( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "kw.wbtm.since") ), constraints );
		sinceCombo_panel.add(Box.createHorizontalStrut(3));
		sinceCombo_panel.add(sinceCombo);
		dropdownPanel.add(sinceCombo_panel,constraints);
		
		dropdownPanel.setBorder( BorderFactory.createTitledBorder( LocalizedStrings.format(
				AbstractApplication.getResourceBundle(), "options.menu" ) ) );
		wordSettings.add( dropdownPanel, BorderLayout.NORTH );

		JPanel impact = new JPanel( new GridBagLayout() );
		constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		constraints.weightx = 1d;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridx = 0;
		constraints.gridy = 0;

		impact.add(
				new JLabel( "<html>"
						+ LocalizedStrings.format( AbstractApplication.getResourceBundle(), "kw.diff.change" ) + "</html>" ),
				constraints );

		constraints.gridy += 1;
		impact.add( occurrencesBox, constraints );
		constraints.gridy += 1;
		impact.add( densityBox, constraints );
		constraints.gridy += 1;
		impact.add( proeminenceBox, constraints );
		impact.setBorder( BorderFactory.createTitledBorder( LocalizedStrings.format( AbstractApplication.getResourceBundle(),
				"kw.changes" ) ) );
		wordSettings.add( impact, BorderLayout.SOUTH );

		content.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		content.add( wordSettings, BorderLayout.SOUTH );

		JPanel pathPanel = new JPanel( new BorderLayout( 3, 3 ) );
		pathPanel.add( new JLabel( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "pref.tab.datadir" ) ), BorderLayout.WEST );
		pathPanel.add( dataFolderField, BorderLayout.CENTER );
		pathPanel.add( changePath, BorderLayout.EAST );
		pathPanel.setBorder( BorderFactory.createTitledBorder( LocalizedStrings.format(
				AbstractApplication.getResourceBundle(), "kw.analysis.datafolder" ) ) );
		content.add( pathPanel, BorderLayout.NORTH );

		// The finished panel is handed to the base class for display.
		showPanel( content );
	}

	public String GetHelpID()
	{
		return "prefkw";
	}

	/**
	 * A double spinner that starts at 1.0 with minimum 1.0, step 1.0 and the given maximum. Its
	 * preferred size is 50x20 on Windows and 60x25 elsewhere.
	 */
	static class DoubleSpinner extends JSpinner
	{
		public DoubleSpinner( double maxValue )
		{
			super( new SpinnerNumberModel( 1d, 1d, maxValue, 1d ) );
			if ( OsDetector.isWindows() )
			{
				setPreferredSize( new Dimension( 50, 20 ) );
			}
			else
			{
				setPreferredSize( new Dimension( 60, 25 ) );
			}
		}
	}

	/**
	 * The integer counterpart starts at 1 with step 1, and the no-argument form caps it at 10.
	 */
	static class CustomSpinner extends JSpinner
	{
		public CustomSpinner()
		{
			this( 10 );
		}

		public CustomSpinner( int maxvalue )
		{
			super( new SpinnerNumberModel( 1, 1, maxvalue, 1 ) );
			if ( OsDetector.isWindows() )
			{
				setPreferredSize( new Dimension( 40, 20 ) );
			}
			else
			{
				setPreferredSize( new Dimension( 50, 25 ) );
			}
		}
	}

	/**
	 * Keeps the colors and selection look from super, then replaces only the text. 0 shows the
	 * all-time key, 1 the singular year key, 2 or 3 the plural key with the number, and a negative
	 * value the month key with its magnitude, so -3 passes the text 3.
	 */
	static class SinceRenderer extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
		{
			Component c = super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );

			Integer intval = (Integer) value;
			if ( intval.intValue() == 0 )
			{
				this.setText( LocalizedStrings
						.format( AbstractApplication.getResourceBundle(), "kw.wbtm.since.all" ) );
			}
			else if ( intval.intValue() > 0 )
			{
				if ( intval.intValue() == 1 )
				{
					this.setText( LocalizedStrings.format( AbstractApplication.getResourceBundle(),
							"kw.wbtm.since.year" ) );
				}
				else
				{
					this.setText( LocalizedStrings.format( AbstractApplication.getResourceBundle(),
							"kw.wbtm.since.years", intval ) );
				}
			}
			else
			{ // negative value
				this.setText( LocalizedStrings.format( AbstractApplication.getResourceBundle(),
						"kw.wbtm.since.month", "" + -intval.intValue() ) );
			}
			// c is the renderer itself, so the text set above is what the list paints.
			return c;
		}
	}
}
