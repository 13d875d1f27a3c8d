package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Un dialog care arata userului ca se asteapta rezultatul unei actiuni. Unde
 * exista buton Cancel, se obtine flag-ul de cancel cu isCancelled
 * 
 */
public class PleaseWait {
  public static final String waitMessage = Messages.getMessage(AbstractApplication.GetResourceBundle(),
      "reg.send.wait");

  private EscapeDialog dialog;
  private JFrame ownerFrame;
  private JDialog ownerDialog;
  private boolean finished;
  private boolean cancelled = false;

  /**
   * Constructor.
   * 
   * @param frame
   *          parinte
   * @param title
   *          titlul dialogului
   * @param showCancelButton
   *          arata butonul de cancel
   */
  public PleaseWait(JDialog dialog,
                    JFrame frame,
                    String title,
                    boolean showCancelButton) {
    this(dialog, frame, title, showCancelButton, true);
  }

  /**
   * Constructor.
   * 
   * @param frame
   *          parinte
   * @param title
   *          titlul dialogului
   * @param showCancelButton
   *          arata butonul de cancel
   * @param modal
   *          daca dialogul este modal
   */
  public PleaseWait(JDialog dialog,
                    JFrame frame,
                    String title,
                    boolean showCancelButton,
                    boolean modal) {
    // Defaults: the standard wait message and a 200x120 size.
    this(dialog, frame, title, showCancelButton, modal, waitMessage, 200, 120);
  }

  /**
   * Constructor.
   * 
   * @param frame
   *          parinte
   * @param title
   *          titlul dialogului
   * @param showCancelButton
   *          arata butonul de cancel
   * @param modal
   *          daca dialogul este modal
   * @param labelText
   * @param width
   * @param height
   */
  public PleaseWait(JDialog dialog,
                    JFrame frame,
                    String title,
                    boolean showCancelButton,
                    boolean modal,
                    String labelText,
                    int width,
                    int height) {

    // Defaults to allowing close; pass false to stop the user from dismissing the wait dialog.
    this(dialog, frame, title, showCancelButton, modal, labelText, width, height, true);
  }

  /**
   * Constructor.
   * 
   * @param frame
   *          parinte
   * @param title
   *          titlul dialogului
   * @param showCancelButton
   *          arata butonul de cancel
   * @param modal
   *          daca dialogul este modal
   * @param labelText
   * @param width
   * @param height
   * @param allowClose
   *          daca se permite inchiderea dialogului
   */
  public PleaseWait(JDialog ownerDialog,
                    JFrame ownerFrame,
                    String title,
                    boolean showCancelButton,
                    boolean modal,
                    String labelText,
                    int width,
                    int height,
                    boolean allowClose) {
    this.ownerFrame = ownerFrame;
    this.ownerDialog = ownerDialog;

    // The frame takes precedence as owner; the owner dialog is used only when the frame is null.
    if (this.ownerFrame != null) {
      dialog = new CustomEscapeDialog(this.ownerFrame, title, modal, allowClose);
    }
    else {
      dialog = new CustomEscapeDialog(ownerDialog, title, modal, allowClose);
    }

    final JLabel label = new JLabel(labelText);
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setVerticalAlignment(SwingConstants.CENTER);

    final JButton cancel = new JButton(AbstractUserInterface.cancelButtonText);
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        cancelled = true;
        cancel();
      }
    });

    final JPanel buttons = new JPanel(new FlowLayout());
    if (showCancelButton) {
      buttons.add(cancel);
    }

    final JPanel p = (JPanel) dialog.getContentPane();
    p.setLayout(new BorderLayout());
    p.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

    final JPanel labelPanel = new JPanel(new GridBagLayout());
    final GridBagConstraints gc = new GridBagConstraints();

    gc.fill = GridBagConstraints.HORIZONTAL; 
    gc.anchor = GridBagConstraints.CENTER; 
    gc.gridx = 0;
    gc.gridy = 0;

    labelPanel.add(label, gc);
    ++gc.gridy;
    final JProgressBar pb = new JProgressBar();
    pb.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
    final Dimension pbd = new Dimension(150, 15);
    pb.setPreferredSize(pbd);
    pb.setSize(pbd);
    pb.setMaximumSize(pbd); 
    pb.setIndeterminate(true);
    labelPanel.add(pb, gc);

    p.add(labelPanel, BorderLayout.CENTER);
    p.add(buttons, BorderLayout.SOUTH);
    dialog.pack();

    dialog.setSize(width, height);
    // The dialog is centred on ownerDialog even when ownerFrame is the real owner; with a null
    // ownerDialog Swing centres it on the screen.
    dialog.setLocationRelativeTo(ownerDialog);
    setEscapeEnabled(allowClose);
  }
  
  /**
   * When closing is not allowed, Escape is off. On large screens the close operation is still
   * DISPOSE_ON_CLOSE, but processWindowEvent in CustomEscapeDialog still drops the closing event
   * when mAllowClose is false.
   */
  public void setEscapeEnabled(boolean yescape){
    if(yescape){
      dialog.SetEscape(); 
      dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    } else {
      dialog.CancelEscape();
      if(DisplayUtil.isLargeScreen()){
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      } else {
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      }
    }
  }
  
  /**
   * Afiseaza dialogul.
   */
  public void show() {
    // Once finished, the dialog is not shown again until reset(); this covers a task that ends
    // before show is called.
    if (finished) {
      return;
    }
    // The owner dialog is hidden only when both owners are set; finish(true) shows it again under
    // the same condition.
    if (ownerFrame != null && ownerDialog != null) {
      ownerDialog.setVisible(false);
    }
    /*
     * Cu touch activ, dialogul se afiseaza doar daca
     * AbstractUserInterface.getMainFrame() nu e null si e active
     */
    if (DisplayUtil.isTouchEnabled()) {
      // With touch enabled, the dialog is silently skipped when the main frame is missing or
      // inactive; showDirectly bypasses this check.
      if (AbstractUserInterface.getMainFrame() != null 
          && AbstractUserInterface.getMainFrame().isActive()) {

        dialog.setVisible(true);
      }
    }
    else {
      dialog.setVisible(true);
    }
    
  }

  /*
   * Afiseaza dialogul fara verificarea ferestrei principale
   */
  public void showDirectly() {
    if (finished) {
      return;
    }
    if (ownerFrame != null && ownerDialog != null) {
      ownerDialog.setVisible(false);
    }

    dialog.setVisible(true);
  }

  /**
   * Oprirea dialogului si reactivarea parintelui.
   */
  public void cancel() {
    finish(true);
  }

  /**
   * Indica daca dialogul s-a terminat
   * 
   * @return
   */
  public boolean isFinished() {
    return finished;
  }

  /**
   * Reseteaza flag-ul de finish
   */
  public void reset() {
    finished = false;
  }

  /**
   * Pune flag-ul de finish pe true si inchide dialogul
   * 
   * @param showOwner
   *          daca se afiseaza si chenarul parinte
   */
  public void finish(boolean showOwner) {
    // The flag is set before hiding, so a show() still pending on this object sees it and returns
    // at once.
    finished = true;

    if (dialog.isVisible()) {
      dialog.setVisible(false);
    }

    if (showOwner && ownerFrame != null && ownerDialog != null) {
      ownerDialog.setVisible(true);
    }
  }

  /**
   * Obtine dialogul propriu
   * 
   * @return dialogul
   */
  public JDialog getDialog() {
    return dialog;
  }

  /**
   * Indica daca user-ul a cerut sa se anuleze actiunea
   * 
   * @return flag cancel
   */
  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * CustomEscapeDialog.
   */
  private class CustomEscapeDialog
      extends EscapeDialog {

    private boolean mAllowClose = true; 
    /**
     * Constructor.
     * 
     * @param frame
     *          parinte
     * @param title
     *          titlul dialogului
     */
    public CustomEscapeDialog(Frame frame,
                              String title,
                              boolean modal, 
                              boolean allowClose) {
      super(frame, title, modal);
      mAllowClose = allowClose;
    }

    /**
     * Constructor.
     */
    public CustomEscapeDialog(JDialog dialog,
                              String title,
                              boolean modal, 
                              boolean allowClose) {
      super(dialog, title, modal);
      mAllowClose = allowClose;
    }

    /**
     * Proceseaza doar evenimentul WINDOW_CLOSING, si doar daca inchiderea
     * e permisa.
     */
    protected void processWindowEvent(WindowEvent evt) {
      // Every window event except a permitted WINDOW_CLOSING is swallowed here, including opened
      // and activated events. Closing is blocked when mAllowClose is false.
      if (evt.getID() == WindowEvent.WINDOW_CLOSING && mAllowClose) {
        super.processWindowEvent(evt);
      }
    }

    protected void DoEscape() {

      // Escape marks the outer object as cancelled, the same as the Cancel button.
      cancelled = true;

      super.DoEscape();
    }
  }
}
