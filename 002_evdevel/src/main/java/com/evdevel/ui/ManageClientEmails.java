/*
 * Edits a project's client email list in a panel that holds a scrolling list plus Add and Remove
 * buttons. The constructor copies the project's stored entries into a working Vector and sorts it
 * with EngineSortOrder. Adding through the AddEmail dialog and removing selected entries both
 * change only that Vector and refresh the JList. Nothing reaches project storage until SaveData
 * copies the Vector back. Context help is built lazily on first request.
 */
package com.evdevel.ui;

import com.evdevel.project.ClientEmail;
import com.evdevel.project.Project2;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelp2;
import com.evdevel.util.EngineSortOrder;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;
import com.evdevel.util.validation.EmailValidator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * manage the client emails list
 */
public class ManageClientEmails extends JPanel implements ContextHelpProvider
{
    private JButton mAdd;

    private JButton mRemove;

    /**
     * May be null; the list then starts empty and SaveData does nothing.
     */
    private Project2 mProject;

    /**
     * Owner of the AddEmail dialog and of the removal confirmation.
     */
    private JDialog mParent;

    private JList mUIList;

    /**
     * Working copy of the entries. The JList is rebuilt from it after each change, and
     * GetClientEmails returns this same instance.
     */
    private Vector mListData;

    /*
     * The context help descriptor
     */
    private ContextHelp2 mContextHelp;

    /**
     * Public ctor
     * @param project the project
     * @param parent the parent dialog
     */
    public ManageClientEmails(Project2 project, JDialog parent)
    {
        super(new BorderLayout(3, 3));
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        mProject = project;
        mParent = parent;
        // The Vector copy constructor takes the stored elements into a new Vector, so edits here
        // do not change the collection that storage returned.
        mListData = (mProject == null) ? new Vector() : new Vector(mProject.GetProjectStorage().GetClientEmails(null));

        mUIList = new JList();

        // Sorted before the first display; AddEmail re-sorts after each insertion.
        Collections.sort(mListData, new EngineSortOrder());
        mUIList.setListData(mListData);

        mAdd = new JButton(Messages.GetString("button.add"));
        mRemove = new JButton(Messages.GetString("button.remove"));

        mAdd.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                (new AddEmail()).Show();
            }
        });

        mRemove.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                DoRemove();
            }
        });

        add(new JScrollPane(mUIList), BorderLayout.CENTER);

        // A 2x1 grid gives both buttons equal size, and placing it at NORTH of the tool panel
        // keeps them at the top instead of stretched over the list's height.
        JPanel cont = new JPanel(new GridLayout(2, 1, 3, 3));
        cont.add(mAdd);
        cont.add(mRemove);

        JPanel toolPanel = new JPanel(new BorderLayout());
        toolPanel.add(cont, BorderLayout.NORTH);

        add(toolPanel, BorderLayout.EAST);
    }

    /**
     * remove the selected client email representations
     */
    private void DoRemove()
    {
        // Returns without prompting when nothing is selected.
        Object[] selected = mUIList.getSelectedValues();

        if ((selected == null) || (selected.length == 0))
        {
            return;
        }

        int response = JOptionPane.showConfirmDialog(mParent, Messages.GetString("client.email.del.confirm"), Messages.GetString("warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Any answer other than Yes, including closing the prompt, leaves the list unchanged.
        if (response != JOptionPane.YES_OPTION)
        {
            return;
        }

        for (int i = 0; i < selected.length; i++)
        {
            // Vector.remove(Object) removes only the first element equal to the value, so one
            // entry is removed per selected value.
            mListData.remove(selected[i]);
        }

        // Resetting the list data refreshes the view; removal keeps the remaining order, so no
        // re-sort is needed.
        mUIList.setListData(mListData);
    }

    /**
     * Saves the client email list
     */
    public void SaveData()
    {
        if (mProject == null)
        {
            return;
        }

        // A new ArrayList is handed to storage, so later edits to mListData do not alter it until
        // SaveData runs again.
        mProject.GetProjectStorage().SetClientEmails(new ArrayList(mListData));
    }

    /**
     * sets the project instance being modified
     * @param p
     *          the project instance being modified
     */
    public void SetProject(Project2 p)
    {
        // Changes only where SaveData writes; the displayed list is not reloaded from the new
        // project.
        mProject = p;
    }

    /**
     * returns the list of ClientEmail
     * @return vector with ClientEmail instances
     */
    public Vector GetClientEmails()
    {
        return mListData;
    }

    /** {@inheritDoc} */
    public ContextHelp2 GetContextHelp()
    {
        // Created on the first call and cached for later calls.
        if (mContextHelp == null)
        {
            mContextHelp = new ContextHelp2();

            mContextHelp.Add(ContextHelp.Create("clientemails", null));
        }
        return mContextHelp;
    }

    /**
     * Dialog for adding a new email representation
     */
    class AddEmail extends EscapeDialog
    {
        /**
         * Each Add click builds a new AddEmail, so the fields always start empty.
         */
        private JButton mOK = new JButton(AbstractUserInterface.okButtonText);

        private JButton mCancel = new JButton(AbstractUserInterface.cancelButtonText);

        // name 
        private JTextField mName = new JTextField();

        // email
        private JTextField mEmail = new JTextField();

        /**
         * Public ctor
         */
        public AddEmail()
        {
            super(mParent, Messages.GetString("client.email.title"), true);
            JPanel container = (JPanel) getContentPane();
            container.setLayout(new BorderLayout(3, 3));
            container.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            JPanel p = new JPanel(new FlowLayout());
            p.add(mOK);
            p.add(mCancel);

            mOK.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    DoOk();
                }
            });

            mCancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    setVisible(false);
                }
            });

            container.add(BuildPanel(), BorderLayout.CENTER);

            container.add(p, BorderLayout.SOUTH);
        }

        /**
         * displays the dialog
         */
        public void Show()
        {
            // Fixed at 300x150 and centred on the parent; because the dialog is modal, Show
            // returns only after the dialog is hidden.
            setSize(300, 150);
            setLocationRelativeTo(mParent);
            setVisible(true);
        }

        /**
         * creates the general panel
         * @return <code>JPanel</code> containing the GUI for the General panel
         */
        private JPanel BuildPanel()
        {
            JPanel container = new JPanel(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(2, 2, 2, 2);
            gbc.gridx = 0;
            gbc.gridy = 0;
            // Labels sit in column 0 aligned right; fields fill column 1 and take all the extra
            // width through weightx 1.0.
            gbc.anchor = GridBagConstraints.EAST;

            container.add(new JLabel(Messages.GetString("name") + ':'), gbc);

            gbc.gridx++;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            container.add(mName, gbc);

            gbc.gridx = 0;
            gbc.gridy++;
            // Weight and fill are reset so the second label does not inherit the previous field's
            // settings.
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            container.add(new JLabel(Messages.GetString("addressbook.email") + ':'), gbc);

            gbc.gridx++;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            container.add(mEmail, gbc);

            return container;
        }

        /** validates the input and adds the client email */
        private void DoOk()
        {
            String email, name;
            email = mEmail.getText().trim();
            name = mName.getText().trim();

            // Only the email is required; an empty name is accepted. On this warning the dialog
            // stays open for correction.
            if (email.length() == 0)
            {
                JOptionPane.showMessageDialog(this, Messages.GetString("person.warning.text"), Messages.GetString("warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            // An email that fails EmailValidator.IsValid is rejected and the dialog stays open.
            if (!EmailValidator.IsValid(email))
            {
                JOptionPane.showMessageDialog(mParent, Messages.GetString("email.notvalid"), Messages.GetString("warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            // The dialog closes first, then the entry is added.
            setVisible(false);

			ClientEmail r;
            r = new ClientEmail(name, email);
            // No duplicate check is made, so the same address can appear more than once.
            mListData.add(r);
            // Re-sorting places the new entry in its EngineSortOrder position before the list is
            // refreshed.
            Collections.sort(mListData, new EngineSortOrder());
            mUIList.setListData(mListData);
        }
    }
}
