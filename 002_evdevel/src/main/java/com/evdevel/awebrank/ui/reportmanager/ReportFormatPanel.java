/*
 * Builds the titled file-format section of the output options wizard: a format combo, a CSS style
 * combo and a customize button, all reading and writing one ReportContext. The style combo lists a
 * "use global" entry, the stored CSS names and a "customize" entry; choosing customize opens a
 * FormatDialog and then re-syncs the combo from the context. The flags mInitializing and mUpdating
 * stay false while the code itself changes combo selections, so the listeners ignore those
 * changes. After a user format change, the wizard is notified through onFormatChanged.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.reports.ReportContext;
import com.evdevel.ui.CSSStyleComboRender;
import com.evdevel.ui.StyleBase;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

class ReportFormatPanel {
    private JButton mCustomizeButton;

    private JComboBox mFormatCombo;

    private TemplateCSSStyleComboRender mStyleRenderer;

    private DefaultComboBoxModel mStyleModel;

    /**
     * StyleActionListener acts only while this is true; selectCurrentStyle clears it while it sets
     * the combo itself.
     */
    private boolean mUpdating;

    private JComboBox mStyleCombo;

    private JLabel mCssLabel;

    /**
     * FormatItemListener acts only while this is true. It starts false, so the selection events
     * fired while initFormats fills the combo are ignored.
     */
    private boolean mInitializing;

    private ReportContext mReportFormat;

    private JPanel mPanel;

    private OutputOptionsWizard mWizard;

    private static final ResourceBundle mBundle = Application.GetResourceBundle();

    /**
     * Built on first use from one label's font and shared by all instances afterwards.
     */
    private static Font mItalicFont;

    private static final int MODE_GLOBAL = 0;

    private static final int MODE_CUSTOM = 1;

    /**
     * Sentinel entries with no name. They are told apart from stored styles, which use mode -1, by
     * their mode values 0 and 1.
     */
    private final StyleItem mCustomItem = new StyleItem(MODE_CUSTOM);

    private final StyleItem mGlobalItem = new StyleItem(MODE_GLOBAL);

    public ReportFormatPanel(OutputOptionsWizard wizard, ReportContext sheet) {
        mWizard = wizard;
        mReportFormat = sheet;
        buildPanel();
        initFormats();
    }

    public JPanel getPanel() {
        return mPanel;
    }

    private void buildPanel() {
        mPanel = new JPanel(new BorderLayout());

        JPanel controls = buildControls();

        mPanel.add(controls, BorderLayout.CENTER);

        mPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createTitledBorder(Messages
                        .getString(mBundle, "file.format")), BorderFactory
                .createEmptyBorder(0, 5, 3, 0)));

    }

    /**
     * Example: formats {0, 1, 2} with current format 2 gives selected = 2. Only format value 2
     * enables the customize button, and the style combo is enabled only for that format when the
     * context has no custom XSLT. If the current format is not listed, no index is chosen here.
     */
    private void initFormats() {
        // puts formats in combobox
        int formats[] = mReportFormat.getFormats();

        int selected = -1;

        for (int i = 0; i < formats.length; i++) {
            FormatOption option = new FormatOption(formats[i], mReportFormat.getFormatName(formats[i]), null);
            mFormatCombo.addItem(option);

            // selects currently selected format
            if (mReportFormat.getFormat() == formats[i]) {
                selected = i;
            }
        }

        // selects current format
        if (selected != -1) {
            mInitializing = false;
            mFormatCombo.setSelectedIndex(selected);
        }

        mInitializing = true;

        boolean xsltFormat = mReportFormat.getFormat() == 2;
        mCustomizeButton.setEnabled(xsltFormat);

        boolean useCustom = mReportFormat.hasCustomXslt();
        setStyleEnabled(xsltFormat && !useCustom);

        selectCurrentStyle();
    }

    private void setStyleEnabled(boolean enabled) {
        mStyleCombo.setEnabled(enabled);
        mStyleCombo.repaint();
        mCssLabel.setEnabled(enabled);
    }

    /**
     * A fresh StyleItem built from the stored name matches the combo's entry through
     * StyleItem.equals, which compares names. Global takes priority over stored, and the custom
     * entry is the fallback.
     */
    private void selectCurrentStyle() {
        mUpdating = false;
        // selects currently selected css
        if (mReportFormat.usesGlobalCss()) {
            mStyleCombo.setSelectedItem(mGlobalItem);
        } else if (mReportFormat.usesStoredCss()) {
            StyleItem styleItem = new StyleItem(mReportFormat.getCssName());
            mStyleCombo.setSelectedItem(styleItem);
        } else {
            mStyleCombo.setSelectedItem(mCustomItem);
        }

        mUpdating = true;
    }

    /**
     * One constraints object is reused, with columns 0 to 5: format label, format combo, CSS
     * label, style combo, glue, customize button. The glue alone has horizontal weight, so it
     * takes the extra width and pushes the button to the east edge.
     */
    private JPanel buildControls() {
        JPanel controls = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(0, 0, 0, 5);

        JLabel formatLabel = new JLabel(Messages.getString(mBundle, "report.format"));
        gc.gridx = gc.gridy = 0;
        controls.add(formatLabel, gc);

        mFormatCombo = new JComboBox();
        mFormatCombo.addItemListener(new FormatItemListener());
        gc.gridx++;
        controls.add(mFormatCombo, gc);

        mCssLabel = new JLabel(Messages.getString(mBundle, "css") + ":");
        gc.gridx++;

        controls.add(mCssLabel, gc);

        gc.gridx++;

        mStyleCombo = new JComboBox();
        mStyleModel = buildStyleModel();
        mStyleCombo.setModel(mStyleModel);
        mStyleCombo.addActionListener(new StyleActionListener());
        mStyleRenderer = new TemplateCSSStyleComboRender();
        mStyleCombo.setRenderer(mStyleRenderer);
        controls.add(mStyleCombo, gc);

        gc.gridx++;

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.WEST;
        gc.weightx = 1.0;

        // reserved empty space
        controls.add(Box.createGlue(), gc);

        gc.gridx++;
        gc.weightx = 0.0;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.EAST;

        mCustomizeButton = new JButton(Messages.getString(mBundle, "customize.xslt"));
        mCustomizeButton.addActionListener(new CustomizeXSLTAction());
        controls.add(mCustomizeButton, gc);
        return controls;
    }

    private DefaultComboBoxModel buildDefaultStyleModel() {
        Vector v = new Vector();
        v.add(mGlobalItem);
        v.add(mCustomItem);
        DefaultComboBoxModel comboModel = new DefaultComboBoxModel(v);
        return comboModel;
    }

    /**
     * Orders entries as global, each stored CSS name, then custom. With no stored names, only the
     * two sentinels remain.
     */
    private DefaultComboBoxModel buildStyleModel() {
        DefaultComboBoxModel comboModel = null;
        ArrayList cssList = AbstractApplication.GetApplicationStorage()
                .getCssNames();
        if ((cssList == null) || (cssList.size() <= 0))

        {
            return (buildDefaultStyleModel());
        }

        Vector v = new Vector();
        v.add(mGlobalItem);
        for (int i = 0; i < cssList.size(); i++) {
            String cssName = (String) cssList.get(i);
            StyleItem cssItem = new StyleItem(cssName);
            v.add(cssItem);
        }
        v.add(mCustomItem);

        comboModel = new DefaultComboBoxModel(v);
        return comboModel;
    }

    private class StyleActionListener implements ActionListener {
        /**
         * Stylecombo listener
         */

        public void actionPerformed(ActionEvent ae) {
            // The custom entry opens a dialog and then re-syncs the combo from the context, so
            // that entry normally does not stay selected. If the dialog reports a change, the
            // model is rebuilt so new stored names appear, and the custom CSS is cleared. A stored
            // name switches the context to that stored CSS and clears any custom CSS.
            if (!mUpdating) {
                return;
            }

            StyleItem item = (StyleItem) mStyleCombo.getSelectedItem();
            if (item == null) {
                return;
            }

            int itemIndex = item.getMode();
            if (itemIndex == MODE_CUSTOM) {
                JDialog ownerFrame = (JDialog) (mWizard.getController()
                        .getView().getWindow());
                FormatDialog formatDialog = new FormatDialog(
                        ownerFrame, mReportFormat, false);

                formatDialog.showDialog();

                if (formatDialog.isChanged()) {
                    mStyleModel = buildStyleModel();
                    mStyleCombo.setModel(mStyleModel);
                    mReportFormat.setCustomCss(null);
                }

                selectCurrentStyle();
            } else if (itemIndex == MODE_GLOBAL) {
                mReportFormat.setUseGlobalCss(true);
            } else {
                mReportFormat.setUseGlobalCss(false);
                mReportFormat.setUseStoredCss(true);
                mReportFormat.setCssName(item.getName());
                mReportFormat.setCustomCss(null);
            }
        }
    }

    static class StyleItem extends StyleBase {
        private int mode;

        public StyleItem(String cssName) {
            super(cssName);
            mode = -1;
        }

        public StyleItem(int mode) {
            super(null);
            this.mode = mode;
        }

        public int getMode() {
            return (mode);
        }

        /**
         * A constant hash keeps hashing consistent with equals, which compares either by name or
         * by mode.
         */
        @Override
        public int hashCode() {
            return (0);
        }

        // named styles compare by name, the global/custom entries by mode
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof StyleBase)) {
                return (false);
            }

            StyleItem styleItem = (StyleItem) obj;
            if (name != null) {
                return (super.equals(obj));
            }
            return (mode == styleItem.getMode());
        }

    }

    static class TemplateCSSStyleComboRender extends CSSStyleComboRender {
        private static final String kUseGlobalSettingsStr = Messages.getString(
                mBundle, "use.global");

        private static final String kCustomSettingsStr = Messages.getString(
                mBundle, "button.customize");

        public TemplateCSSStyleComboRender() {
            super();
        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            // Named stored styles keep the text from the base renderer, and only the colors set
            // here are added. The two sentinel entries get localized text in italics, and a null
            // value shows as a blank cell.
            JLabel lb = (JLabel) super.getListCellRendererComponent(list, value,
                    index, cellHasFocus, cellHasFocus);
            StyleItem cssItem = (StyleItem) value;
            if (isSelected) {
                // if selected item, make it look like selected
                lb.setBackground(list.getSelectionBackground());
                lb.setForeground(list.getSelectionForeground());
            } else {
                lb.setBackground(list.getBackground());
                lb.setForeground(list.getForeground());
            }
            if (cssItem == null) {
                lb.setText(null);
                lb.setToolTipText(null);
                return (lb);
            }

            String displayedStyleName = cssItem.getName();
            int cssMode = cssItem.getMode();

            if (displayedStyleName != null) {
                return (lb);
            } else if (cssMode == MODE_CUSTOM) {
                lb.setText(kCustomSettingsStr);
                lb.setFont(getItalicFont(lb));
            } else {
                lb.setText(kUseGlobalSettingsStr);
                lb.setFont(getItalicFont(lb));
            }

            lb.setToolTipText(null);

            return lb;
        }

    }

    private class FormatItemListener implements ItemListener {
        /**
         * ItemListener from format combobox.
         */

        public void itemStateChanged(ItemEvent ie) {
            // Item events fire for both the deselected and the newly selected entry, so this body
            // can run twice per change. Each run reads the combo's current selection and applies
            // the same format.
            if (!mInitializing) {
                return;
            }

            FormatOption option = (FormatOption) mFormatCombo.getSelectedItem();
            int format = option.getFormat();

            mReportFormat.setFormat(format);

            boolean xsltFormat = format == 2;
            mCustomizeButton.setEnabled(xsltFormat);

            boolean useCustom = mReportFormat.hasCustomXslt();
            setStyleEnabled(xsltFormat && !useCustom);

            mWizard.onFormatChanged();
        }

    }

    /**
     * Cached on first call, so later labels with a different font name or size still get the first
     * label's italic font.
     */
    private static Font getItalicFont(JLabel parentLabel) {
        if (mItalicFont == null) {
            mItalicFont = new Font(parentLabel.getFont().getName(),
                    Font.ITALIC, parentLabel.getFont().getSize());
        }
        return (mItalicFont);
    }

    private class CustomizeXSLTAction extends AbstractAction {
        public CustomizeXSLTAction() {
            putValue(NAME, Messages.getString(mBundle, "xslt"));
        }

        /**
         * Opens the XSLT dialog for the context. Afterwards the style combo is enabled only when
         * the context has no custom XSLT.
         */
        public void actionPerformed(ActionEvent ae) {
            JDialog ownerFrame = (JDialog) (mWizard.getController()
                    .getView().getWindow());
            new FormatDialog(
                    ownerFrame, mReportFormat).showDialog();

            boolean useDefault = mReportFormat.hasCustomXslt();
            setStyleEnabled(!useDefault);
        }

    }

}
