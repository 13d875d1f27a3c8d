/*
 * Edits two credential strings read from Application and writes them back when OK is pressed. The
 * test button runs PageRankChecker.validateMozRank with the trimmed field values on a GroupThread,
 * away from the event thread. When that call returns, the thread records the values it tested. The
 * OK handler saves first and then checks against the recorded values, running validation again
 * only if nothing was tested or a field now differs. The constructor builds the panel before
 * loading values into its fields, and ShowDialog packs and centers the dialog on the parent.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.PageRankChecker;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SetupSeoMoz extends EscapeDialog
{
    private JDialog   mParent;

    private JPanel    mMainPanel;

    private JTextField mSeoMozAccessID;
    private JTextField mSeoMozSecretKey;
    private JButton    mTestButton;
    private JButton   mOkBtn;
    private JButton   mCancelBtn;
    
    /**
     * These three fields are written by the test thread and read by the OK handler to avoid
     * validating the same pair twice.
     */
    private boolean mSettingsTested;
    private String mTestedAccessID;
    private String mTestedSecretKey;

    public SetupSeoMoz (JDialog parent)
    {
        super(parent, UserInterface.GetSimpleResource("setup.seomoz.parameters"),true);
        mParent = parent;
        mMainPanel = (JPanel) getContentPane();
        mSettingsTested = false;
        BuildPanel();
        LoadSets();
    }

    public void ShowDialog ()
    {
        pack();
        setLocationRelativeTo(mParent);
        setVisible(true);
    }

    public void BuildPanel ()
    {
        mMainPanel.setLayout(new GridBagLayout());
        // Sets a fixed preferred size of 400x130, which pack() in ShowDialog uses.
        mMainPanel.setPreferredSize(new Dimension(400,130));
        mMainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5,5,5,5);

        c.gridx = 0;
        c.gridy = 0;        
        c.anchor = GridBagConstraints.WEST;
        mMainPanel.add(new JLabel(UserInterface.GetSimpleResource("seomoz.accessid")+":"),c);
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        mSeoMozAccessID = new JTextField();
        // A JTextField action fires when Enter is pressed. Other edits are caught by the text
        // comparison in the OK handler.
        mSeoMozAccessID.addActionListener(new ActionListener(){
            public void actionPerformed (ActionEvent ae)
            {
                mSettingsTested = false;
            }
        });
        mMainPanel.add(mSeoMozAccessID,c);
                
        c.gridy++;
        c.gridx = 0;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        mMainPanel.add(new JLabel(UserInterface.GetSimpleResource("seomoz.secretkey")+":"),c);
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        mSeoMozSecretKey = new JTextField();
        mSeoMozSecretKey.addActionListener(new ActionListener(){
            public void actionPerformed (ActionEvent ae)
            {
                mSettingsTested = false;
            }
        });
        mMainPanel.add(mSeoMozSecretKey,c);
        
        JPanel last_line = new JPanel();
        last_line.setLayout(new GridBagLayout());
        GridBagConstraints c2 = new GridBagConstraints();
        c2.gridy = 0;
        
        mTestButton = new JButton(UserInterface.GetSimpleResource("button.test"));
        mTestButton.addActionListener(new ActionListener()
        {
            public void actionPerformed (ActionEvent e)
            {
                    // Runs off the event dispatch thread, so the dialog stays responsive while
                    // validateMozRank works.
                    new GroupThread() {
                        public void run() {
                            String id = mSeoMozAccessID.getText().trim();
                            String key = mSeoMozSecretKey.getText().trim();
                            PageRankChecker.validateMozRank(id, key, mParent);
                            // Set once validateMozRank returns, regardless of its result, so OK
                            // does not validate the same values again afterwards.
                            mTestedAccessID = id;
                            mTestedSecretKey = key;
                            mSettingsTested = true;
                        }
                    }.start();
            }
        });
        c2.gridx = 0;        
        last_line.add(mTestButton,c2);
        c2.gridx++;
        c2.weightx = 1.0;
        c2.fill = GridBagConstraints.HORIZONTAL;
        last_line.add(Box.createHorizontalGlue(),c2);
        c2.weightx = 0.0;
        c2.fill = GridBagConstraints.NONE;
        
        mOkBtn = new JButton(UserInterface.GetSimpleResource("button.ok"));
        mOkBtn.addActionListener(new ActionListener(){
            public void actionPerformed (ActionEvent e)
            {
                // Saving comes first. The two-argument validateMozRank call below receives no
                // credentials, only the parent and a flag.
                SaveSets();
                // Example: the user tested "a"/"b" and then changed the key to "c". The key
                // comparison fails, so validation runs again before the dialog closes.
                if( !mSettingsTested
                    || !mSeoMozAccessID.getText().trim().equals(mTestedAccessID)
                    || !mSeoMozSecretKey.getText().trim().equals(mTestedSecretKey) )
                {
                    PageRankChecker.validateMozRank(mParent,false);
                }
                DoEscape();
            }
        });
        
        c2.gridx++;                
        last_line.add(mOkBtn);
        
        mCancelBtn = new JButton(UserInterface.GetSimpleResource("button.cancel"));
        mCancelBtn.addActionListener(new ActionListener(){
            public void actionPerformed (ActionEvent e)
            {
                DoEscape();
            }
        });
        c2.gridx++;
        last_line.add(mCancelBtn,c2);
        
        c.gridx = 0;
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridwidth = 2;
        // This vertical glue row spans both columns and takes the extra height, so the button
        // strip sits at the bottom.
        mMainPanel.add(Box.createVerticalGlue(),c);
        
        c.gridx = 0;
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.SOUTHEAST;
        c.gridwidth = 2;
        mMainPanel.add(last_line,c);
        
    }
    
    public void LoadSets ()
    {
        // Runs after BuildPanel, which must already have created the fields.
        mSeoMozAccessID.setText(Application.GetMozRankAccessID());
        mSeoMozSecretKey.setText(Application.GetMozRankSecretKey());
    }
    
    /**
     * Values are trimmed before storing, which matches how the test and OK comparisons read the
     * fields.
     */
    public void SaveSets ()
    {
        Application.SetMozRankAccessID(mSeoMozAccessID.getText().trim());
        Application.SetMozRankSecretKey(mSeoMozSecretKey.getText().trim());        
    }    
}
