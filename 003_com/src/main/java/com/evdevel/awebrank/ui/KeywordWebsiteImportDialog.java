/*
 * Modal dialog that crawls a website from a typed URL to a chosen depth, collects keywords with a
 * KeywordAnalyzer on a background thread, lists them in an editable text area, and on OK adds each
 * line as a query to the given EditQueries. The constructor loads stored settings, builds the
 * widgets from them and shows the modal dialog, so construction blocks until the dialog closes.
 * startImport validates input, prepares the progress and error dialogs and starts a GroupThread
 * running runImport, which hands results back to the event thread. The class is also the
 * analyzer's stop signal and listener: stop and abort checks read the progress dialog's cancel
 * state. Settings are written back to application storage only when the user confirms.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.event.Savable;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.JCombo;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.StopSignal;
import com.evdevel.util.SystemHelper;
import com.evdevel.util.keywordanalyzer.KeywordAnalyzer;
import com.evdevel.util.keywordanalyzer.KeywordAnalyzerListener;
import com.evdevel.util.keywordanalyzer.ShowParsingErrorsDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class KeywordWebsiteImportDialog implements Savable, StopSignal, KeywordAnalyzerListener {

    /**
     * Cached once the user has picked an encoding; null until then.
     */
    private String encoding;
    
    /**
     * Used when storage holds no page limit; the field showing it is labelled KB.
     */
    private static final int DEFAULT_PAGE_LIMIT = 300;

    private static final ResourceBundle resourceBundle = Application.getResourceBundle();
    private static final AwebrankApplication storage = Application.GetStorage();

    private JPanel topPanel;
    private JTextField urlField;
    private JSpinner depthSpinner;
    private JTextField pageLimitField;
    private JLabel depthLabel;
    private JButton importButton;
    private JLabel urlLabel;
    private Border emptyBorder;

    private JPanel centerPanel = new JPanel();
    private CustomScrollPane scrollPane;
    private JTextArea keywordsArea = new JTextArea();
    private JPanel bottomPanel = new JPanel();
    private JButton helpButton = new JButton();
    private JPanel buttonPanel = new JPanel();
    private JButton confirmButton = new JButton();
    private JButton cancelButton = new JButton();


    private EscapeDialog dialog;
    /**
     * Static, so it is shared by every instance; each startImport replaces it, and isDirty,
     * setProgressMessage and setProgressNote all read whichever one was created last.
     */
    private static ProgressDialog progressDialog;
    private ShowParsingErrorsDialog errorsDialog;

    private JLabel sourceLabel = new JLabel();
    private JCombo sourceCombo = new JCombo();
    private JCheckBox pauseCheckBox;
    private JSpinner sleepSpinner;
    /**
     * The order must match the combo items: the selected combo index is passed straight to analyze
     * as the keyword source, with 0 for all, 1 for page title and 2 for meta keywords.
     */
    private static final String sourceOptions[] = {
        LocalizedStrings.getString(resourceBundle, "keyimport.from.all"), 
        LocalizedStrings.getString(resourceBundle, "keyimport.from.pagetitle"),
        LocalizedStrings.getString(resourceBundle, "keyimport.from.metakewords")
    };

    private static final int DIALOG_WIDTH = 600;
    private static final int DIALOG_HEIGHT = 400;

    private EditQueries queries;
    /**
     * Built lazily by getAnalyzer and reset to null after each run, so the next import picks up
     * the current pause, sleep and page-limit settings.
     */
    private KeywordAnalyzer analyzer;
    private boolean pauseBetweenRequests;
    private int sleepSeconds;
    private String lastUrl;
    private final static int ZERO = 0;
    public static final String EMPTY = ""; 
    private static final String PROGRESS_TITLE = LocalizedStrings.getString(resourceBundle, "website.import.progress.title");
    private static final String DIALOG_TITLE = LocalizedStrings.getString(resourceBundle, "keyimport.fromwebsite.title");
    private static final String KEYWORDS_FOUND_TITLE = LocalizedStrings.getString(resourceBundle, "import.kw.found");
    private static final String LAST_URL_KEY = "import.lasturl";
    private static final String DEPTH_TEXT = LocalizedStrings.getString(resourceBundle, "depth.text");
    private static final String URL_TEXT = LocalizedStrings.getString(resourceBundle, "url.text");
    private static final String IMPORT_BUTTON_TEXT = LocalizedStrings.getString(resourceBundle, "button.import");
    private static final String INVALID_URL_MESSAGE = LocalizedStrings.getString(resourceBundle, "keyimport.invalidurl");
    private static final String ERROR_TITLE = LocalizedStrings.getString(resourceBundle, "error");
    private static final String DEPTH_KEY = "edit.keywords.fromwebsite.spinnerdepth";
    private static final String CONNECT_WAIT_KEY = "url.connect.wait";
    private static final String PAGE_LIMIT_KEY = "keyword.import.page.limit";
    private static final String SLEEP_KEY = "keyword.import.sleep";
    private static final String SLEEP_SECONDS_KEY = "keyword.import.sleep.seconds";
    private static final boolean DEFAULT_FLAG = false;
    
    private static final int DEFAULT_SLEEP_SECONDS = 3;

    /**
     * Loaded from storage, then reparsed from the field in startImport before the analyzer is
     * built.
     */
    private int pageLimit;
    private int depth;

    /**
     * loadSettings must run before buildDialog, because buildUrlPanel and buildPauseOptions seed
     * their widgets from lastUrl, depth, pageLimit, pauseBetweenRequests and sleepSeconds.
     */
    public KeywordWebsiteImportDialog(EditQueries queries) {
        this.queries = queries;
        loadSettings();
        buildDialog();
        showDialog();
    }

    /**
     * Returns the cached encoding if set; otherwise asks the user through
     * SystemHelper.chooseEncoding with this dialog as parent and caches a non-null answer.
     */
    public String getEncoding(){
        if(encoding != null)
            return encoding;
        
        String encoding1 = null;
        
        if(dialog != null)
            encoding1 = SystemHelper.chooseEncoding(dialog);
        
        // the fallback is returned without being remembered
        if(encoding1 == null)
            return "UTF-8";
        
        encoding = encoding1;
        
        return encoding;
    }

    private void buildDialog() {
        // The final true makes the dialog modal, which is why showDialog blocks the constructor.
        dialog = new EscapeDialog(UserInterface.getMainFrame(), DIALOG_TITLE, true);
        JPanel contentPane = (JPanel) dialog.getContentPane();
        // One row, two columns, 6 pixels apart, holding OK and Cancel.
        GridLayout bottonLayout = new GridLayout(1, 2, 6, ZERO);
        emptyBorder = BorderFactory.createEmptyBorder(4, 4, 4, 4);
        contentPane.setLayout(new BorderLayout());
        topPanel = buildUrlPanel();
        centerPanel.setLayout(new BorderLayout());
        bottomPanel.setLayout(new BorderLayout());
        buttonPanel.setLayout(bottonLayout);
        confirmButton.addActionListener(new ConfirmImportListener());
        cancelButton.addActionListener(new DialogCloseListener());
        confirmButton.setText(UserInterface.okLabel);
        helpButton.setText(UserInterface.helpLabel);
        cancelButton.setText(UserInterface.cancelLabel);

        // A help setup failure is only logged, so the dialog still builds without working help.
        try {
            UserInterface.getHelpDialog().enableButtonHelp("query", helpButton);
        } catch (Exception e) {
           AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
        }

        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new BorderLayout());
        sourceLabel.setText(LocalizedStrings.getString(resourceBundle, "keyimport.from"));
        // Items are added in sourceOptions order so the selected index keeps its meaning in
        // runImport.
        sourceCombo.addItem(sourceOptions[0]);
        sourceCombo.addItem(sourceOptions[1]);
        sourceCombo.addItem(sourceOptions[2]);
        JPanel sourcePanel = new JPanel(new BorderLayout(4, 4));
        sourcePanel.setBorder(emptyBorder);
        sourcePanel.add(sourceLabel, BorderLayout.WEST);
        sourcePanel.add(sourceCombo, BorderLayout.CENTER);
        sourcePanel.add(buildPauseOptions(), BorderLayout.EAST);
        topPanel.setBorder(emptyBorder);
        centerPanel.setBorder(emptyBorder);
        bottomPanel.setBorder(emptyBorder);
        optionsPanel.add(topPanel, BorderLayout.NORTH);
        optionsPanel.add(sourcePanel, BorderLayout.WEST);
        JPanel scrollPanel = new JPanel(new BorderLayout());
        scrollPanel.setBorder(BorderFactory.createTitledBorder(KEYWORDS_FOUND_TITLE));
        scrollPane = new CustomScrollPane(keywordsArea);
        scrollPanel.add(scrollPane, BorderLayout.CENTER);
        contentPane.add(optionsPanel, BorderLayout.NORTH);
        buttonPanel.add(confirmButton);
        buttonPanel.add(cancelButton);
        bottomPanel.add(helpButton, BorderLayout.WEST);
        bottomPanel.add(buttonPanel, BorderLayout.EAST);
        centerPanel.add(scrollPanel, BorderLayout.CENTER);
        centerPanel.add(bottomPanel, BorderLayout.SOUTH);
        contentPane.add(centerPanel, BorderLayout.CENTER);
    }

    private JPanel buildUrlPanel() {
        // All widgets sit in one GridBag row; gridx is advanced per widget, and only the URL field
        // gets weightx 1.0, so it alone absorbs extra width.
        JPanel topPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        urlLabel = new JLabel();
        c.gridx = ZERO;
        c.gridy = ZERO;
        c.insets = new Insets(4, ZERO, ZERO, 4);
        urlLabel.setText(URL_TEXT);
        topPanel.add(urlLabel, c);

        // Prefilled with the last URL with all of its text selected, so typing replaces it;
        // loadSettings supplies EMPTY as the default.
        urlField = new JTextField(lastUrl);
        c.gridx++;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        urlField.setSelectionStart(ZERO);
        urlField.setSelectionEnd(lastUrl.length());
        // Enter in the URL field starts an import, the same as the Import button.
        urlField.addKeyListener(new KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent e) {
                if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
                    startImport();
                }
            }
        });
        topPanel.add(urlField, c);
        depthLabel = new JLabel(DEPTH_TEXT);
        c.gridx++;
        c.weightx = ZERO;
        c.fill = GridBagConstraints.NONE;
        topPanel.add(depthLabel, c);
        c.gridx++;
        // Depth ranges from 0 to 1000 in steps of 1; the initial 0 is replaced by the stored depth
        // just below.
        SpinnerNumberModel spinnerModel = new SpinnerNumberModel(0, 0, 1000, 1);
        depthSpinner = new JSpinner(spinnerModel);
        depthSpinner.setValue(depth);
        depthLabel.setLabelFor(depthSpinner);
        topPanel.add(depthSpinner, c);

        JLabel pageLimitLabel = new JLabel(LocalizedStrings.getString(resourceBundle, "page.limit"));
        c.gridx++;
        c.weightx = ZERO;
        c.fill = GridBagConstraints.NONE;
        topPanel.add(pageLimitLabel, c);
        c.gridx++;
        pageLimitField = new JTextField(6);
        pageLimitField.setHorizontalAlignment(JTextField.RIGHT);
        pageLimitField.setText(Integer.toString(pageLimit));
        c.weightx = ZERO;
        c.fill = GridBagConstraints.NONE;
        topPanel.add(pageLimitField, c);
        JLabel kbLabel = new JLabel("KB");
        c.gridx++;
        c.weightx = ZERO;
        c.fill = GridBagConstraints.NONE;
        topPanel.add(kbLabel, c);
        c.gridx++;
        importButton = new JButton(IMPORT_BUTTON_TEXT);
        importButton.addActionListener(new SearchListener());
        topPanel.add(importButton, c);
        return topPanel;
    }

    private void startImport() {
        // Only an empty URL is rejected here; for example "  " trims to "" and shows the
        // invalid-URL error without starting anything.
        String home = urlField.getText().trim();
        if (home.length() == ZERO) {
            JOptionPane.showMessageDialog(dialog, INVALID_URL_MESSAGE, ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The page limit must parse as an int: "300" gives 300, while "abc" or an empty field
        // shows an error and aborts the import.
        String pageLimitStr = pageLimitField.getText().trim();        
        try {
            pageLimit = Integer.parseInt(pageLimitStr); 
        }
        catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(dialog, LocalizedStrings.getString(resourceBundle, "keyimport.invalid.page.limit"), ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
            return; 
        }

        // The trimmed URL is written back because createProgressDialog and runImport read the
        // field rather than the local variable.
        urlField.setText(home);
        // The progress dialog must exist before the thread starts, since the analyzer's stop
        // checks and progress callbacks go through it.
        createProgressDialog();
        errorsDialog = new ShowParsingErrorsDialog(dialog, resourceBundle);
        GroupThread searchThread = new GroupThread() {
            public void run() {
                runImport();
            }
        };
        searchThread.start();
        // The completion runnable is queued with invokeLater, so it can only run once this modal
        // call is pumping events; the progress dialog is therefore shown before it is hidden, even
        // if the crawl ends at once.
        progressDialog.setVisible(true);
    }

    private void runImport() {
        // Runs on the worker thread; analyze blocks until the crawl ends or isStopRequested
        // reports a cancel.
        String url = urlField.getText();
        int depth = ((Integer) depthSpinner.getValue()).intValue();
        getAnalyzer().analyze(url, depth, sourceCombo.getSelectedIndex());

        // Results, hiding the progress dialog and error display are all posted back to the event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                appendKeywords(analyzer.getKeywords());
                progressDialog.setVisible(false);
                // Errors are shown only when the run was not cancelled, but they are cleared
                // either way; the analyzer is then dropped so the next import builds a fresh one.
                if (analyzer.getErrors().size() > ZERO) {

                    if (!isDirty()) {
                        errorsDialog.DisplayErrorList(analyzer.getErrors());
                        errorsDialog.ShowDialog();
                    }

                    analyzer.clearErrors();
                }
                analyzer = null;
            }
        });
    }

    /**
     * Appends each trimmed keyword on its own line after any existing text, so repeated imports
     * accumulate; the order follows the HashSet's iteration order. The passed set is cleared
     * afterwards.
     */
    private void appendKeywords(HashSet keywords) {
        Iterator setIterator = keywords.iterator();
        while (setIterator.hasNext()) {
           String keyword = ((String) setIterator.next()).trim();
           keywordsArea.append(keyword);
           keywordsArea.append("\n");
        }
        keywords.clear();
    }

    private void createProgressDialog() {
        // Sets the global ProgressMonitor text in UIManager, not just for this dialog.
        UIManager.put("ProgressMonitor.progressText", PROGRESS_TITLE);
        if (dialog != null) {
            progressDialog = new ProgressDialog(dialog, PROGRESS_TITLE, false, AbstractApplication.getResourceBundle());
            progressDialog.setLocationRelativeTo(dialog);
        }
        // This object is registered as the progress dialog's listener, and the cancel state the
        // dialog records is what isDirty returns.
        progressDialog.SetListener(this);
        progressDialog.setModal(true);
        progressDialog.setIndeterminate(true);
        String url = urlField.getText();
        String progressMessage = LocalizedStrings.format(resourceBundle, CONNECT_WAIT_KEY, url);
        progressDialog.setMessage(progressMessage);
    }

    /**
     * Defaults when nothing is stored are an empty URL, depth 0, a page limit of 300, pausing off
     * and 3 seconds of sleep.
     */
    private void loadSettings() {
        lastUrl = storage.getString(LAST_URL_KEY, EMPTY); 
        depth = storage.getInt(DEPTH_KEY, ZERO);
        pageLimit = storage.getInt(PAGE_LIMIT_KEY, DEFAULT_PAGE_LIMIT);
        pauseBetweenRequests = storage.getBoolean(SLEEP_KEY, DEFAULT_FLAG);
        sleepSeconds = storage.getInt(SLEEP_SECONDS_KEY, DEFAULT_SLEEP_SECONDS);
    }

    /**
     * Called only from acceptKeywords, so Cancel leaves stored settings untouched. An unparsable
     * page limit is skipped silently while the other values are still saved.
     */
    private void saveSettings() {
        storage.setString(LAST_URL_KEY, urlField.getText());
        int depth = ((Integer) depthSpinner.getValue()).intValue();
        storage.setInt(DEPTH_KEY, depth);  

        String pageLimitStr = pageLimitField.getText().trim();        
        try {
            pageLimit = Integer.parseInt(pageLimitStr);
            storage.setInt(PAGE_LIMIT_KEY, pageLimit);
        }
        catch (NumberFormatException nfe) { /*ignore errors */ };

        storage.setBoolean(SLEEP_KEY, pauseCheckBox.isSelected());
        Integer sleepSeconds = (Integer) sleepSpinner.getValue();
        if (sleepSeconds != null) { 
           storage.setInt(SLEEP_SECONDS_KEY, sleepSeconds.intValue());
        }
    }

    private void acceptKeywords() {
        saveSettings();
        // Splitting on "\n" skips empty lines; each remaining line is passed to addQuery
        // untrimmed.
        StringTokenizer tokenizer = new StringTokenizer(keywordsArea.getText(), "\n");
        while (tokenizer.hasMoreTokens()) {
           String query = tokenizer.nextToken();
           queries.addQuery(query);
        }
        // The dialog is disposed only after every line has been added.
        dialog.dispose();
    }

    private void showDialog() {
        dialog.setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        dialog.setLocationRelativeTo(UserInterface.getMainFrame());
        dialog.setVisible(true);
    }

    private Component buildPauseOptions() {
        pauseCheckBox = new JCheckBox(LocalizedStrings.getString(resourceBundle, "pause.between.requests"));
        pauseCheckBox.setSelected(pauseBetweenRequests);

        // Sleep ranges from 1 to 30 seconds; the initial 1 is replaced by the stored value.
        SpinnerNumberModel spinnerModel = new SpinnerNumberModel(1, 1, 30, 1);
        sleepSpinner = new JSpinner(spinnerModel);
        Dimension size = sleepSpinner.getPreferredSize();
        // Keeps the spinner's natural height but fixes its width at 40 pixels.
        sleepSpinner.setPreferredSize(new Dimension(40, size.height));
        sleepSpinner.setValue(sleepSeconds);

        JLabel sleepSecondsLabel = new JLabel(LocalizedStrings.getString(resourceBundle, "seconds"));
        final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, ZERO, 3));
        panel.add(pauseCheckBox);
        panel.add(sleepSpinner);
        panel.add(sleepSecondsLabel);
        panel.setBorder(BorderFactory.createEmptyBorder());

        return panel;
    }

    /**
     * Called from the worker thread in runImport; the pause flag, sleep seconds and pageLimit are
     * read once here, when the analyzer is created.
     */
    private KeywordAnalyzer getAnalyzer() {
       if (analyzer == null) {
          analyzer = new KeywordAnalyzer(
             this, resourceBundle, Application.GetLogger(), pauseCheckBox.isSelected(),
             ((Integer) sleepSpinner.getValue()).intValue(),  Application.GetDefaultProxySettings(),
             pageLimit);
       }
       return analyzer;
    }

    public boolean isDirty() {
        // Reports true when no progress dialog has been created yet; otherwise it returns whether
        // the user cancelled it.
        return progressDialog == null ? true : progressDialog.isCanceled();
    }

    /**
     * Disposes the progress dialog; the guard tests dialog, not progressDialog.
     */
    public void save() {
        if(dialog != null)
            progressDialog.dispose();
    }

    /**
     * Both stop and abort queries mirror the cancel state through isDirty.
     */
    public boolean isStopRequested() {return isDirty();}

    public boolean wasAborted() {return isDirty();}

    /**
     * Requires createProgressDialog to have run, since it writes straight to progressDialog.
     */
    public void setProgressMessage(String message) {
        progressDialog.setMessage(message);
    }

    public void setProgressNote(String message) {
       progressDialog.setNote(message);
    }

    /**
     * Closes without saving settings or adding any queries, so found keywords are discarded.
     */
    class DialogCloseListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            dialog.dispose();
        }
    }

    class ConfirmImportListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            acceptKeywords();
        }
    }

    class SearchListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            startImport();
        }
    }
}
