/*
 * Modal dialog that edits a ReportTemplate's style settings in one of two modes fixed at
 * construction. XSLT mode shows check boxes and a transform path for the report, and editor mode
 * hosts a TransformEditor. buildLayout runs once from the constructor. Each showDialog reloads the
 * controls from the template or editor and then blocks while the modal dialog is visible. OK
 * writes the controls back through saveSettings, while Cancel and the window's close button only
 * hide the dialog and leave the template unchanged. The global settings button writes
 * application-wide transform settings straight through ReportUtils, independent of OK or Cancel.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.prefs.CustomizeGlobalDialog;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.TransformEditor;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.jfree.ui.ExtensionFileFilter;

/**
 * A dialog to hold the style sheet preference panels.
 */
public class ReportTemplateDialog {

    //
    // Member variables
    //

    private boolean xsltMode;
    /**
     * Created once and reused for every showDialog call.
     */
    private JDialog dialog;
    private static final ResourceBundle bundle = Application.getResourceBundle();
    private ReportTemplate report;
    private JButton okButton;
    private JButton cancelButton;
    private TransformEditor transformEditor;
    /**
     * Set true only by editor-mode OK and set false by each editor-mode refresh. XSLT mode never
     * assigns it, so there isSaved stays false.
     */
    private boolean saved;

	private JCheckBox useGlobalCheck;
	private JCheckBox customXslCheck;
	private JButton globalSettingsButton;
	private JPanel transformsPanel;
	private JTextField xslPathField;
	private JButton browseButton;

    //
    // Constructors
    //

    public ReportTemplateDialog(JDialog parent, ReportTemplate report) {
        // Defaults to XSLT mode.
        this(parent, report, true);
    }

    public ReportTemplateDialog(JDialog parent, ReportTemplate report, boolean xsltMode) {

        this.xsltMode = xsltMode;
        this.report = report;

        String title = LocalizedStrings.getString(bundle, "xslt");
        if (!this.xsltMode) {
            title = LocalizedStrings.getString(bundle, "customize.css.title");
        }

        dialog = new JDialog(parent, title, true);
        // Hiding rather than disposing lets the same instance be shown again. Closing the window
        // saves nothing, just like Cancel.
        dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        buildLayout();
    }

    //
    // Public methods
    //

    /**
     * Shows the dialog.
     */
    public void showDialog() {
        // Reloading first discards control edits left behind by an earlier Cancel, so each opening
        // starts from the template's current state.
        refresh();
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setVisible(true);
    }

    public boolean isSaved() {
    	return saved;
	}
    //
    // Private methods
    //

	private void refresh() {
    	// XSLT mode reloads the controls from the report. Editor mode clears 'saved' and reloads
    	// the editor's controls.
    	if(xsltMode) {
    		loadSettings();
		} else {
			saved=false;
			transformEditor.loadSettings();
		}
	}

    private void buildLayout() {
        JPanel panel = (JPanel) dialog.getContentPane();
        panel.setLayout(new BorderLayout());

        // Only one panel is built. In XSLT mode transformEditor stays null, and in editor mode the
        // XSLT controls stay null. refresh and saveSettings branch on the same flag, so neither
        // null set is touched.
        if (xsltMode) {
            panel.add(createTransformPanel(), BorderLayout.CENTER);
        } else {
            panel.add(createEditorPanel(), BorderLayout.CENTER);
        }
        panel.add(createButtonPanel(), BorderLayout.SOUTH);
    }

    private JPanel createEditorPanel() {
        transformEditor = new TransformEditor(report, dialog);
        return transformEditor.getPanel();
    }


    private JPanel createTransformPanel() {

        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));

        JLabel templateCaption = new JLabel(LocalizedStrings.getString(bundle, "template.use.transforms"));
        useGlobalCheck = new JCheckBox(LocalizedStrings.getString(bundle, "use.global"));

        // Must exist before the listeners below are added, since both the global settings button
        // and useGlobalCheck refer to it.
        transformsPanel = createXslPanel();

        globalSettingsButton = new JButton(LocalizedStrings.getString(bundle, "global.settings"));
        globalSettingsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                //working copies of the global transformations preferences
                ArrayList<CustomizeGlobalDialog.TransformPrefs> transformPrefs = new ArrayList<CustomizeGlobalDialog.TransformPrefs>();
                ArrayList<CustomizeGlobalDialog.TransformPrefs> oldTransformPrefs = new ArrayList<CustomizeGlobalDialog.TransformPrefs>();

                // Transforms 0 to 5 each add one entry. Indexes 0, 3 and 4 also add an in-time
                // entry, so each list holds nine entries in the order 0, 0 in-time, 1, 2, 3, 3
                // in-time, 4, 4 in-time, 5.
                int nrOfTransforms = 6;
                for (int i = 0; i < nrOfTransforms; i++) { //iterate all transform options
                    boolean inUse = ReportUtils.isTransformInUseNow(i);
                    String xsl = ReportUtils.getTransformSetting(i);
                    CustomizeGlobalDialog.TransformPrefs prefs = new CustomizeGlobalDialog.TransformPrefs(i, inUse, xsl);
                    // A separate object with the same values keeps the baseline intact while the
                    // dialog edits the entries in transformPrefs.
                    CustomizeGlobalDialog.TransformPrefs copy = new CustomizeGlobalDialog.TransformPrefs(i, inUse, xsl);
                    transformPrefs.add(prefs);
                    oldTransformPrefs.add(copy);

                    //   in-time transforms
                    if (i == 0 || i == 3 || i == 4) {

                        inUse = ReportUtils.isTransformInUse(i, true);
                        xsl = ReportUtils.getTransformPathSetting(i, true);
                        prefs = new CustomizeGlobalDialog.TransformPrefs(i, inUse, xsl, true);
                        copy = new CustomizeGlobalDialog.TransformPrefs(i, inUse, xsl, true);
                        transformPrefs.add(prefs);
                        oldTransformPrefs.add(copy);
                    }
                }

				// Only transformPrefs goes to the dialog. The loop below reads whatever state it
				// holds once DisplayDialog returns.
				CustomizeGlobalDialog dlg = new CustomizeGlobalDialog(dialog, transformPrefs, UserInterface.getHelpDialog());

				// prompt the user
				dlg.DisplayDialog();

				// Only fields that differ from the baseline are written, each with its own report
				// index and in-time flag. Example: if only entry 3's path changed, the loop makes
				// exactly one setTransformPath call.
				for (int i = 0; i < oldTransformPrefs.size(); i++) {
					CustomizeGlobalDialog.TransformPrefs oldPrefs = oldTransformPrefs.get(i);
					CustomizeGlobalDialog.TransformPrefs prefs = transformPrefs.get(i);

					if (oldPrefs.enabled != (prefs.enabled)) {
						ReportUtils.setTransformUsed(prefs.report, prefs.enabled, prefs.inTime);
						oldPrefs.enabled = prefs.enabled;
					}
					if (!oldPrefs.xsltFile.equals(prefs.xsltFile)) {
						ReportUtils.setTransformPath(prefs.report, prefs.xsltFile, prefs.inTime);
						oldPrefs.xsltFile = prefs.xsltFile;
					}
				}
			}
		});

        // The components are added before the layout is set, so their constraints are registered
        // on gbl through addLayoutComponent rather than passed to add.
        panel.add(templateCaption);
        panel.add(useGlobalCheck);
        panel.add(globalSettingsButton);
        panel.add(transformsPanel);

        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);

        // The reused constraints carry fields forward. The row-1 components keep the WEST anchor
        // until the button sets EAST, and fill stays NONE until transformsPanel sets HORIZONTAL.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(2,4,2,0);
        gbl.addLayoutComponent(templateCaption, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.insets = new Insets(2,0,2,0);
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        gbl.addLayoutComponent(useGlobalCheck, gbc);

        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.EAST;
        gbl.addLayoutComponent(globalSettingsButton, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbl.addLayoutComponent(transformsPanel, gbc);

        // The two states are opposite: the transforms panel is usable only while the box is
        // cleared, and the global button only while it is checked. loadSettings applies the same
        // rule when the dialog opens.
        useGlobalCheck.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                setPanelEnabled(transformsPanel, !useGlobalCheck.isSelected());
                globalSettingsButton.setEnabled(useGlobalCheck.isSelected());
            }
        });

        GridBagLayout gbl2 = new GridBagLayout();
        JPanel panelContent = new JPanel(gbl2);
        Insets paddingInsets = UserInterface.getPaddingInsets();
        panelContent.setBorder(BorderFactory.createEmptyBorder(paddingInsets.top, paddingInsets.left, paddingInsets.bottom, paddingInsets.right));
        panelContent.add(panel);

        // The reused constraints still carry insets of (2,0,2,0), a gridwidth of 2 and the WEST
        // anchor from transformsPanel. The BOTH fill with weights of 1 lets the panel take all of
        // panelContent.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbl2.addLayoutComponent(panel, gbc);

        JPanel result = new JPanel(new BorderLayout());
        // NORTH keeps the content at its preferred height at the top of the dialog.
        result.add(panelContent, BorderLayout.NORTH);

        return result;
    }

    private JPanel createXslPanel(){
        JPanel panel = new JPanel();

        customXslCheck = new JCheckBox(LocalizedStrings.getString(bundle, "customize.reports.xsl"));
        customXslCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Browse is usable only while custom XSL is checked. loadSettings applies the same
                // rule on load.
                browseButton.setEnabled(customXslCheck.isSelected());
            }
        });
        xslPathField = new JTextField();
        // Read-only, so the path changes only through Browse or loadSettings.
        xslPathField.setEditable(false);
        browseButton = new JButton(LocalizedStrings.getString(bundle, "pref.tab.reportdirbrowse"));

        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(xslPathField.getText());
                chooser.addChoosableFileFilter(new ExtensionFileFilter("XSL " + LocalizedStrings.getString(bundle, "files"), ".xsl"));
                chooser.addChoosableFileFilter(new ExtensionFileFilter("XSLT " + LocalizedStrings.getString(bundle, "files"), ".xslt"));
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                // On macOS the modal dialog is hidden while the chooser is open and shown again
                // afterwards.
                if (OsDetector.isMac()) {
                    // hide this dialog while the chooser is shown
                    dialog.setVisible(false);
                }
                chooser.showOpenDialog(UserInterface.getMainWindow());
                chooser.setFileHidingEnabled(true);
                if (OsDetector.isMac()) {
                    dialog.setVisible(true);
                }

                File selectedFile = chooser.getSelectedFile();
                // A null selection leaves the previous path in place.
                if (selectedFile != null) {
                    xslPathField.setText(selectedFile.getPath());
                }
            }
        });

        panel.add(customXslCheck);
        panel.add(xslPathField);
        panel.add(browseButton);

        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 2;
        // The check box spans row 0. In row 1 the path field sits in column 0, indented 22 pixels
        // and taking the extra width, and Browse sits in column 1.
        gbl.setConstraints(customXslCheck, gbc);

        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbl.setConstraints(browseButton, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 22, 0, 4);
        gbl.setConstraints(xslPathField, gbc);

        return panel;
    }

	/**
	 * Affects only the panel's direct children, not components nested inside them. The title
	 * colour changes only when the border is a TitledBorder: black when enabled, gray when
	 * disabled.
	 */
	private void setPanelEnabled(JPanel panel, boolean enabled) {
        Component[] components = panel.getComponents();
        Border border = panel.getBorder();
        Color color=null;

        if (enabled) {
            color = Color.BLACK;
        } else {
            color = Color.GRAY;
        }

        if(TitledBorder.class.isInstance(border)) {
            ((TitledBorder)border).setTitleColor(color);
        }

        panel.repaint();
        for (int i=0; i < components.length; i++) {
            components[i].setEnabled(enabled);
        }
    }

	private void loadSettings() {
        boolean useGlobalStyle = report.isUseGlobalStyle();
        useGlobalCheck.setSelected(useGlobalStyle);
        boolean customize = report.isCustomizeXsl();
        customXslCheck.setSelected(customize);

        String xslt = report.getXslFile();
        // A null or empty stored path falls back to the global transform path for the report's
        // type and multiple-date flag. Example: a template with no XSL file shows that global
        // path. Pressing OK then writes it into the template, because saveSettings copies the
        // field text.
        if (xslt==null || xslt.length() == 0) {
			xslt = ReportUtils.getTransformPathSetting(report.getType(), report.isMultipleDate());
			xslPathField.setText(xslt);
        } else {
			xslPathField.setText(xslt);
		}

		// The enabled states follow the stored flags, not the check boxes' action listeners,
		// because setSelected does not fire action events.
		browseButton.setEnabled(customize);
		globalSettingsButton.setEnabled(useGlobalStyle);
		setPanelEnabled(transformsPanel, !useGlobalStyle);
		browseButton.setEnabled(customize);
	}

	/**
	 * Only the mode's own controls are written. In XSLT mode, whatever path the field shows is
	 * stored, including a fallback path that loadSettings filled in.
	 */
	private void saveSettings() {

		// In editor mode the editor writes its settings and 'saved' is set. In XSLT mode the three controls are written back to
		// the report.
		if(!xsltMode){
			transformEditor.saveSettings();
			saved=true;
		} else {

			report.setUseGlobalStyle(useGlobalCheck.isSelected());
			report.setCustomizeXsl(customXslCheck.isSelected());
			report.setXslFile(xslPathField.getText());
		}

	}

	private Component createButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout());
        okButton = new JButton(LocalizedStrings.getString(bundle, "button.ok"));
        cancelButton = new JButton(LocalizedStrings.getString(bundle, "button.cancel"));

        panel.add(okButton);
        panel.add(cancelButton);

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				saveSettings();
				dialog.setVisible(false);
            }
        });
        // Cancel only hides the dialog. The template and the saved flag stay as they were.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
            }
        });

        return panel;
    }


}
