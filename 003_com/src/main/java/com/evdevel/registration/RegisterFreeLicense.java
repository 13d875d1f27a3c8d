/*
 * Asks the user to accept a free license in a modal dialog owned by the main frame and titled from
 * the free.license string. The constructor builds a read-only HTML view from the
 * free.license.message and free.license.limits resources, with Accept and Cancel buttons below it.
 * GetFreeLicense then sizes, centres and shows the dialog, blocking until a button or closing the
 * window hides it. It returns whether Accept was pressed.
 */
package com.evdevel.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class RegisterFreeLicense extends JDialog {
  /**
   * Set only by the Accept button, so Cancel or closing the window leaves it false.
   */
  private boolean mAcceptPressed = false;
  private JEditorPane mMessage;
  
  public RegisterFreeLicense() {
    super(AbstractUserInterface.getMainFrame(), 
        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "free.license"), 
        true);
    
    // The resource texts are inserted as raw HTML, the message inside a div and the limits inside
    // a ul element.
    StringBuffer buffer = new StringBuffer("<html><body style='font-family: Verdana, Helvetica, Arial; font-size: 12pt;'>");
    buffer.append("<div>").append(AbstractUserInterface.GetSimpleResource("free.license.message")).append("</div>");
    buffer.append("<ul>").append(AbstractUserInterface.GetSimpleResource("free.license.limits")).append("</ul>");
    buffer.append("</body></html>");
    
    // The text/html content type makes the pane render the markup, and setEditable(false) keeps
    // the text read-only.
    mMessage = new JEditorPane("text/html", buffer.toString());
    mMessage.setEditable(false);
    
    JButton okButton = new JButton(AbstractUserInterface.GetSimpleResource("button.accept"));
    JButton cancelButton = new JButton(AbstractUserInterface.cancelLabel);
    
    JPanel buttonPnl = new JPanel(new FlowLayout());
    buttonPnl.add(okButton);
    buttonPnl.add(cancelButton);

    okButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent arg0) {
        mAcceptPressed = true;
        setVisible(false);
      }
    });
    
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });
    
    getContentPane().setLayout(new BorderLayout(5, 5));
    ((JPanel)getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    getContentPane().add(new JScrollPane(mMessage), BorderLayout.CENTER);
    getContentPane().add(buttonPnl, BorderLayout.SOUTH);
  }
  
  public boolean GetFreeLicense() {
    // Because of the true passed to super, setVisible blocks here until a button hides the dialog,
    // so the flag is read only afterwards.
    setSize(400, 400);
    setLocationRelativeTo(AbstractUserInterface.getMainFrame());
    setVisible(true);
    
    return mAcceptPressed;
  }

  
}
