package com.evdevel.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.SeparatorPanel;
import com.evdevel.ui.WindowUtils;
import com.evdevel.util.Message;
import com.evdevel.util.OsUtils;
import com.evdevel.util.UrlLinkListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;

/**
 * General dialog for the registration UI.
 * 
 */
public abstract class AbstractDialogBase implements ActionListener {

    /* Main Dialog dimensions */
    public static final int dialogWidth = (!OsUtils.isMac()) ? 530 : 500;
    /**
     * The Mac sizes are smaller. ShowDialog centers a window of exactly these dimensions.
     */
    public static final int dialogHeight = (!OsUtils.isMac()) ? 370 : 362;
    /* horizontal or vertical spacing used between buttons and other components */
    public static final int spacing = 9;

    // window can be either a JFrame or a JDialog, therefore we use common fields and methods from these two classes
    protected static Window window;

    /**
     * This is set only when no application frame exists and useFrame is false. It is the invisible
     * owner of the modal JDialog and also receives the icon in SetIconImage.
     */
    private static JFrame ownFrame;// used as owner to show the modal dialog and avoid interaction with the UI
    private String imagePrefix = "step"; 
    private String imageExtension = ".png";
    protected String nextText = ""; // text for Next button
    protected String backText = ""; // text for Back button
    /**
     * Static, so SetServer affects every dialog built afterwards and decides the title text and
     * the cancel behaviour.
     */
    protected static boolean isServer; // used to
                          // distinguish between client or
                          // server
    protected static boolean useFrame = true; // default value
                          // - frames can appear in task
                          // bar
    protected final ResourceBundle resourceBundle = AbstractApplication.GetResourceBundle();
    protected String errorMessage = "";

    private GridBagLayout gridLayout = new GridBagLayout();
    private GridBagConstraints constraints = new GridBagConstraints();
    protected JPanel buttonPanel = new JPanel();

    public static final Font dialogFont = new Font("Dialog", Font.PLAIN, 11);
    public static final Font labelFont = new Font("Dialog", Font.PLAIN, 11);

    protected static final String registrationKey = "Registration"; // preferences key holding the registration flag

    private static String licenseId = null;

    private static boolean licenseFound = false;

    protected JButton nextButton = new JButton();
    protected JButton finishButton = new JButton();
    protected JButton backButton = new JButton();
    protected JButton cancelButton = new JButton();

    protected boolean useFinishButton = false;

    private JPanel contentPanel; // this is the content panel for dialog

    private JPanel centerPanel;

    /**
     * A JDialog has no icon of its own here, so its icon goes on the private owner frame. When the
     * dialog is owned by the application frame, the icon is left unchanged.
     */
    public void SetIconImage(ImageIcon icon) {
        if (window instanceof JFrame) {
            ((JFrame) window).setIconImage(icon.getImage());
        } else {
            if (ownFrame != null) {
                ownFrame.setIconImage(icon.getImage());
            }
        }
    }

    public static void SetServer(boolean b) {
        isServer = b;
    }

    public static void SetFrame(boolean b) {
        useFrame = b;
    }

    /**
     * The window is stored in a static field, so building a new dialog replaces the window used by
     * every instance. Set SetFrame before constructing.
     */
    public AbstractDialogBase() {

        // modal window
        if (useFrame) {
            window = new JFrame();
        } else {
            if (WindowUtils.GetFrame() != null) { // use the application's
                                   // frame
                window = new JDialog(WindowUtils.GetFrame(), true); // modal
                                         // dialog
            } else { // use private frame
                ownFrame = new JFrame(); // will not be visible
                window = new JDialog(ownFrame, true); // modal dialog
            }
        }

        // create content panel
        contentPanel = (window instanceof JFrame) ? (JPanel) ((JFrame) window)
                .getContentPane() : (JPanel) ((JDialog) window).getContentPane();

        contentPanel.setLayout(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 3, 5));

        centerPanel = new JPanel();
        contentPanel.add(centerPanel, BorderLayout.CENTER);
    }

    public void SetGridAndTitle() {
        centerPanel.setLayout(gridLayout);

        String title = isServer ? Message.Arg("reg.title.server")
                                           : Message.Arg("reg.title"); 
        if (window instanceof JFrame) {
            ((JFrame) window).setTitle(title);
        } else {
            ((JDialog) window).setTitle(title);
        }
    }

    /**
     * For example, step 2 resolves to com/evdevel/registration/step2.png on the system class path.
     */
    public void SetImage(int stepNr) {
      String resource = "com/evdevel/registration/" + imagePrefix + stepNr + imageExtension;
      SetImage(resource);
    }
    
    public void SetImage(String resource) {

        // get image for that step

        URL url = ClassLoader.getSystemResource(resource);
        // getSystemResource returns null when the resource is missing, and the icon is then built
        // from that null URL.
        ImageIcon image = new ImageIcon(url);

        // add image to this component
        JLabel label = new JLabel();
        label.setIcon(image);
        label.setBorder(BorderFactory.createLineBorder(Color.black));
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setVerticalAlignment(SwingConstants.TOP);

        // The image always goes in cell (0,0). The shared constraints object carries over into
        // SetMainPanel, so call SetImage first.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridheight = 1;

        constraints.anchor = GridBagConstraints.PAGE_START;
        constraints.insets = new Insets(0, 5, 5, 10);
        gridLayout.setConstraints(label, constraints);
        centerPanel.add(label);
    }

    public void SetMainPanel(JPanel panel) {

        // gridy is still 0 from SetImage, so the panel sits beside the image. The glue goes one
        // row lower and takes all extra vertical space, which pins the content to the top.
        constraints.gridx = 1;
        constraints.gridwidth = 2;
        constraints.weightx = 1f;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(0, 5, 5, 10);
        centerPanel.add(panel, constraints);

        // add empty space glue
        constraints.gridy++;
        constraints.weighty = 1f;
        constraints.fill = GridBagConstraints.BOTH;

        centerPanel.add(Box.createGlue(), constraints);
    }

    public void SetButtonPanel(int mode) {

        FlowLayout bflayout = new FlowLayout(FlowLayout.RIGHT);
        bflayout.setHgap(3);
        bflayout.setVgap(0);

        buttonPanel.setLayout(bflayout);
        buttonPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);

        // Back and cancel buttons are recreated on every call, while next keeps its instance.
        // Calling this twice adds duplicate buttons to buttonPanel.
        backButton = new JButton(backText);
        buttonPanel.add(backButton);
        backButton.setActionCommand("back");
        backButton.addActionListener(this);

        nextButton.setText(nextText);
        buttonPanel.add(nextButton);
        nextButton.setActionCommand("next");
        nextButton.addActionListener(this);

        cancelButton = new JButton(WindowUtils.cancelText);
        buttonPanel.add(cancelButton);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        // Mode 0 disables Back, mode 1 disables Next, mode 2 disables both, and any other value
        // leaves both enabled.
        if (mode == 0 || mode == 2)
            backButton.setEnabled(false);
        if (mode == 1 || mode == 2)
            nextButton.setEnabled(false);

        // add a separator
        SeparatorPanel sp = new SeparatorPanel();

        // add both separator and buttonPanel to a separate panel
        JPanel panel = new JPanel(new BorderLayout(0, 3));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));

        panel.add(sp, BorderLayout.NORTH);
        panel.add(buttonPanel, BorderLayout.EAST);

        contentPanel.add(panel, BorderLayout.SOUTH);

    }

    public void ShowDialog() {

        Dimension screenSize = window.getToolkit().getScreenSize();

        // For example, on a 1920x1080 screen a 530x370 window is placed at (695, 355).
        int centerX = screenSize.width / 2;
        int centerY = screenSize.height / 2;
        int horizontalPosition = centerX - dialogWidth / 2;
        int verticalPosition = centerY - dialogHeight / 2;

        window.setBounds(horizontalPosition, verticalPosition, dialogWidth, dialogHeight);
        // A new close listener is added on every call, so showing the same window twice registers
        // it twice.
        window.addWindowListener(new DialogCloseListener());

        // enable default button
        if (useFinishButton) {
            finishButton.setDefaultCapable(true);
            // finishButton is never added to buttonPanel in this class, so subclasses that set
            // useFinishButton must place it themselves.
            getWindowRootPane().setDefaultButton(finishButton);
        } else {
            nextButton.setDefaultCapable(true);
            getWindowRootPane().setDefaultButton(nextButton);
        }

        applyResizable(true);
        // For a modal JDialog, setVisible blocks until the dialog closes, so the focus request
        // below runs only afterwards.
        if (!window.isVisible()) {
            window.setVisible(true);
        }

        nextButton.requestFocus();
    }

    /**
     * Called when buttons are pressed.
     * 
     * @param e
     *            ActionEvent
     */
    public void actionPerformed(ActionEvent e) {

        String cmd = e.getActionCommand();

        // A failed validation shows errorMessage and stays on the current step.
        if (cmd.equals("next")) {
            if (!validate()) {
                JOptionPane.showMessageDialog(window, getErrorMessage());
                return;
            }
            proceed(true);
        }

        if (cmd.equals("back")) {
            goBack();
        }

        if (cmd.equals("cancel")) {
            onCancel();
        }
    }

    /**
     * Append HTML tags to a String.
     * 
     * @param s
     *            the String
     * @param bold
     *            true if we also need to bold the String
     * @return String with appended HTML tags
     */
    public static String SetHTMLTags(String s, boolean bold) {
        String tmp = "<html>";
        if (bold) {
            tmp += "<b>" + s + "</b>";
        } else {
            tmp += s;
        }
        tmp += "</html>";
        return tmp;
    }

    /**
     * Create an URL label.
     * 
     * @param text
     *            the text of the URL label
     * @return the URL label
     */
    public static JLabel CreateAndAlignURLLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(Color.blue.darker());
        label.addMouseListener(new UrlLinkListener(label, AbstractApplication.GetBrowserOpener()));
        return label;
    }

    /**
     * Create label for step.
     * 
     * @param message
     *            the label text
     * @return the label
     */
    protected JLabel createLabel(String message) {
        return new JLabel(message);
    }

    protected String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Read the registration flag from the preferences.
     * 
     * @return true if the application is registered
     */
    public static boolean GotLicenseID() {
        // The flag is read from preferences once and then cached. licenseId set to the empty
        // string only marks the cache as filled.
        if (licenseId == null) {
            Preferences regPrefs = Preferences.userNodeForPackage(AbstractApplication.GetInstanceClass());
            licenseId = "";
            licenseFound = regPrefs.getBoolean(registrationKey, false);
        }

        return licenseFound;
    }

    protected void onCancel() {
        // The client exits the whole application. The server build closes only this window and
        // reports a failed connection.
        if (!isServer) {
            AbstractApplication.Exit(0);
        } else {
            disposeWindow();
            AbstractApplication.HandleServerConnectionFailed(true, false, true, true);
        }
    }

    protected void disposeWindow() {
        window.dispose();
    }

    protected abstract JPanel createStepPanel();

    protected abstract boolean validate();

    /**
     * Move to the next step.
     * 
     * @param forward
     */
    protected abstract void proceed(boolean forward);

    /**
     * Move to the previous step.
     */
    protected abstract void goBack();

    private JRootPane getWindowRootPane() {
        return (window instanceof JFrame) ? ((JFrame) window).getRootPane()
                                       : ((JDialog) window).getRootPane();
    }

    private void applyResizable(boolean b) {
        if (window instanceof JFrame) {
            ((JFrame) window).setResizable(b);
        } else {
            ((JDialog) window).setResizable(b);
        }
    }
}
