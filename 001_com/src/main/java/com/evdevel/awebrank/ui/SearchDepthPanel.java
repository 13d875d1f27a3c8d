/*
 * Builds a settings panel with two sections: a search-depth section with a checkbox and a numeric
 * depth field, and an after-update section with a combo listing template folders. It then fills
 * those controls from user Preferences. Project values live in a node named after the project,
 * under the Project class's package node. The default depth comes from the DataGatherer class's
 * package node. buildPanel must run before savePreferences, because the controls are created
 * there. Ticking the checkbox disables the depth field and its label.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.project.Project;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class SearchDepthPanel
{
    /**
     * Only stores references. No controls exist until buildPanel is called.
     */
    public SearchDepthPanel( Project project, ResourceBundle bundle,
        Logger logger )
    {
        this.project = project;
        this.bundle = bundle;
        this.logger = logger;
    }

    /**
     * Templates are loaded into the combo before loadPreferences runs, so the stored template name
     * can be matched against the combo items. Calling this again creates new controls and replaces
     * the fields.
     */
    public JPanel buildPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( BorderFactory.createEmptyBorder( 4, 4, 4, 4 ));

        GridBagConstraints c = new GridBagConstraints();
        useSearchDepthBox = new JCheckBox(
        		LocalizedStrings.format( bundle, "projectdialog.parameter.usesearchdepth" ));

        // Any user toggle re-runs updateFieldStates, so the depth field's enabled state follows
        // the checkbox.
        useSearchDepthBox.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent evt )
            {
                updateFieldStates();
            }
        });

        JPanel depthPanel = new JPanel( new GridBagLayout() );
        depthPanel.setBorder(
        	new TitledBorder( LocalizedStrings.format( bundle, "pref.tab.srcdepthtitle" )));

        // GridBagLayout takes a copy of c on each add, so a later change to c only affects
        // components added after it. That is why each placement sets the fields it needs.
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.weightx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets( 4, 4, 4, 4 );
        depthPanel.add( useSearchDepthBox, c );

        searchDepthLabel = new JLabel(
        	LocalizedStrings.format( bundle, "pref.tab.srcdepth" ));

        c.insets = new Insets( 4, 10, 4, 4 );
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.BOTH;
        depthPanel.add( searchDepthLabel, c );

        searchDepthField = new JTextField( 3 );
        c.insets = new Insets( 4, 4, 4, 4 );
        c.gridx = 1;
        c.gridy = 1;
        depthPanel.add( searchDepthField, c );

        // savePreferences parses any non-empty text in this field with Integer.parseInt, so it
        // depends on this filter keeping the text numeric.
        searchDepthField.addKeyListener(
            new PreferencesDialog.NumericKeyFilter(
                searchDepthField, 2 ));

        // The depth section takes row 2 of the outer panel and the update section takes row 3.
        // Both have weighty 1, so they share extra vertical space.
        c.gridx = 0;
        c.gridy = 2;
        c.weighty = 1;
        c.insets = new Insets( 0, 0, 0, 0 );
        panel.add( depthPanel, c );

        JPanel updatePanel = new JPanel( new GridBagLayout() );
        updatePanel.setBorder(
        	new TitledBorder( LocalizedStrings.format( bundle, "pref.tab.update" )));

        JLabel updateLabel = new JLabel(
        	LocalizedStrings.format( bundle, "afterupdate.text" ));

        c.insets = new Insets( 4, 10, 0, 4 );
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.gridy = 3;
        // Width 2 lets both explanatory labels span the label and combo columns of row 5.
        c.gridwidth = 2;
        c.weightx = 1;
        c.weighty = 0;
        updatePanel.add( updateLabel, c );
        JLabel updateLabel2= new JLabel(
        	LocalizedStrings.format( bundle, "afterupdate.text2" ));
        c.insets = new Insets( 0, 10, 8, 4 );
        c.gridx = 0;
        c.gridy = 4;
        updatePanel.add( updateLabel2, c );
        JLabel templLabel = new JLabel(
        	LocalizedStrings.format( bundle, "pref.tab.update_template" ));
        c.insets = new Insets( 4, 10, 4, 4 );
        c.gridx = 0;
        c.gridy = 5;
        c.gridwidth = 1;
        c.weightx = 0;
        updatePanel.add( templLabel, c );
        templateCombo = new JComboBox();
        c.insets = new Insets( 4, 4, 4, 4 );
        c.gridx = 1;
        c.gridy = 5;
        updatePanel.add( templateCombo, c );

        loadTemplates();

        c.gridx = 0;
        c.gridy = 3;
        c.weightx = 1;
        c.weighty = 1;
        c.insets = new Insets( 0, 0, 0, 0 );
        c.fill = GridBagConstraints.BOTH;
        panel.add( updatePanel, c );

        loadPreferences();

        return panel;
    }

    /**
     * Index 0 is always the localized no-action entry, followed by each subdirectory name under
     * the project's templates folder. For example, folders "a" and "b" plus a file "x.txt" give
     * [no-action, a, b], in whatever order File.list returns them. If the folder is missing, or is
     * not a directory, only the no-action entry is present.
     */
    private void loadTemplates()
    {
        templateCombo.addItem( LocalizedStrings.format( bundle, "afterupdate.noaction" ));

        String templatesPath = project.getProjectFolder() + "/templates/";
        File templatesDir = new File( templatesPath );

        if ( !templatesDir.exists() || !templatesDir.isDirectory() )
        {
            return;
        }

        // get the list of templates
        String files[] = templatesDir.list();
        for( int i = 0; i < files.length; ++i )
        {
            File file = new File( templatesPath + files[ i ] );
            if ( file.isDirectory() )
                templateCombo.addItem( files[ i ] );
        }
    }

    /**
     * Writes the three values to the project's node. An empty depth field leaves the stored depth
     * unchanged, while the checkbox and the template are always written.
     */
    public void savePreferences()
    {
        if ( projectClass == null )
        {
            projectClass = loadClass( "com.evdevel.awebrank.project.Project" );
        }

        Preferences prefRoot = Preferences.userNodeForPackage( projectClass );
        Preferences prefs = prefRoot.node( project.GetName() );

        boolean useSearchDepth = useSearchDepthBox.isSelected();
        String template = (String) templateCombo.getSelectedItem();

        // The key filter lets the field be emptied; an empty field keeps the stored depth.
        if ( searchDepthField.getText().length() > 0 )
        {
            // For example, the text "07" is stored as 7.
            prefs.putInt( searchDepthKey, Integer.parseInt( searchDepthField.getText() ) );
        }
        prefs.putBoolean( useSearchDepthKey, useSearchDepth );
        // The displayed text is stored, so choosing no-action saves the localized no-action
        // string. loadPreferences uses that same string as its default.
        prefs.put( templateKey, template );
    }

    /**
     * A ticked checkbox disables the depth field and its label. An unticked one enables them.
     */
    private void updateFieldStates()
    {
        boolean useSearchDepth = useSearchDepthBox.isSelected();
        searchDepthField.setEnabled( !useSearchDepth );
        searchDepthLabel.setEnabled( !useSearchDepth );
    }

    /**
     * The depth falls back in two steps: first the project's value, then the global "SearchDepth",
     * then 2. For example, with no project value and a global value of 5, the field shows 5.
     */
    private void loadPreferences()
    {
        // get the default search depth from generic preferences
        if ( dataGathererClass == null )
        {
            dataGathererClass = loadClass( "com.evdevel.awebrank.datagather.DataGatherer" );
        }
        Preferences prefRoot = Preferences.userNodeForPackage(
            dataGathererClass );
        final int defaultSearchDepth = prefRoot
            .getInt( "SearchDepth", 2 );

        // get the project search depth preferences
        if ( projectClass == null )
        {
            projectClass = loadClass( "com.evdevel.awebrank.project.Project" );
        }

        prefRoot = Preferences.userNodeForPackage( projectClass );
        Preferences prefs = prefRoot.node( project.GetName() );

        final int searchDepth = prefs.getInt( searchDepthKey, defaultSearchDepth );
        final boolean useSearchDepth = prefs.getBoolean(
            useSearchDepthKey,
            defaultUseSearchDepth );

        final String noUpdateAction = LocalizedStrings.format( bundle, "afterupdate.noaction" );
        final String template = prefs.get( templateKey, noUpdateAction );

        useSearchDepthBox.setSelected( useSearchDepth );
        searchDepthField.setText( Integer.toString( searchDepth ) );
        boolean found = false;
        // The search uses an exact string comparison. A stored name with no matching item, such as
        // a deleted folder or no-action text from another locale, falls back to index 0, the
        // no-action entry.
        for ( int i = 0; i < templateCombo.getItemCount(); ++i )
        {
            if ( ( (String) templateCombo.getItemAt(i) ).compareTo( template ) == 0 )
            {
                found = true;
                break;
            }
        }
        if ( found )
            templateCombo.setSelectedItem( template );
        else
            templateCombo.setSelectedIndex( 0 );

        // setSelected above fires no ActionEvent, so the listener does not run. This call brings
        // the field states in line with the loaded checkbox value.
        updateFieldStates();
    }

    /**
     * Turns a missing class into a NoClassDefFoundError carrying the same message, so callers
     * handle no checked exception.
     */
    static Class loadClass( String className )
    {
        try
        {
            return Class.forName( className );
        }
        catch( ClassNotFoundException ex )
        {
            throw new NoClassDefFoundError( ex.getMessage() );
        }
    }

    /**
     * Keys of the per-project node. defaultUseSearchDepth applies when the project has no stored
     * checkbox value.
     */
    public static String searchDepthKey = "SearchDepth";
    public static String useSearchDepthKey = "UseSearchDepth";
    public static String templateKey = "ReportTemplate";
    public static boolean defaultUseSearchDepth = true;

    private final Project project;
    private final ResourceBundle bundle;
    private final Logger logger;

    /**
     * These controls are null until buildPanel creates them.
     */
    private JTextField searchDepthField;
    private JCheckBox useSearchDepthBox;
    private JLabel searchDepthLabel;
    private JComboBox templateCombo;

    // classes loaded by name, cached on first use
    static Class projectClass;
    static Class dataGathererClass;

}
