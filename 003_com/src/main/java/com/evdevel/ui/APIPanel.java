/*
 * Builds a settings panel where the user turns on each of three search services (Google Ajax,
 * Yahoo, Bing) and keeps a list of keys for each. Each service has a checkbox with a clickable
 * link label, and below it a key row: a combo plus add and remove buttons. Clicking a checkbox
 * calls EnableApis, which greys out the rows of services that are off. Callers load state with the
 * SetUse and Add...Keys methods, read it back with the Is...Selected and Get...Keys methods, and
 * call Validate before accepting the panel. Google Ajax keys are domain/key pairs entered through
 * a dialog and held as GoogleAjaxKey objects, while Yahoo and Bing keys are typed straight into
 * editable combos.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.util.LimitedSizeComboRenderer;
import com.evdevel.util.ComboAddItemListener;
import com.evdevel.util.ComboEdit;
import com.evdevel.util.ComboRemoveListener;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

/**
 * All widgets are created in the constructor and its three panel builders. The isProfessional flag
 * is consulted by AddGoogleAjax, which refuses a second Google Ajax key when it is false, and its
 * negation is handed to the Yahoo and Bing add listeners.
 */
public class APIPanel extends JPanel
  {  
    
    /** 
     * Construct an api panel
     */
    public APIPanel(boolean isProfessional)
      {        
        // GridBagLayout is needed because every row below is placed through one shared
        // GridBagConstraints object.
        super(new GridBagLayout());

        // Stored before the helper panels are built, since GetYahooAPIPanel and GetBingAPIPanel
        // read it when creating their add listeners.
        mIsProfessional = isProfessional;
        // One constraints object is reused for all rows, so each block resets gridx, anchor,
        // insets, weightx and fill before adding; a value left over from the previous add would
        // otherwise leak into the next component.
        GridBagConstraints gbc = new GridBagConstraints();
        
        /* Google ajax API */
        JLabel googleDownLabel = new JLabel(" " + LocalizedStrings.getString(mStrBundle, "google.api.goto") + " ");     
        // Darker blue text plus the mouse handler makes the label behave as a link that opens the
        // service's page through the application's browser opener.
        googleDownLabel.setForeground(Color.blue.darker());
        googleDownLabel.addMouseListener(new HyperlinkMouseHandler(googleDownLabel,
                                                                    AbstractApplication.GetBrowserOpener(), 
                                                                    "http://code.google.com/apis/ajaxsearch/"));
        
        mUseGoogleAjaxApi = new JCheckBox(LocalizedStrings.getString(mStrBundle, "use.google.ajax.api"));
        
        // Row 0 holds the checkbox at column 0 and the link label pushed to the right edge of
        // column 1.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(0,0,0,0);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(mUseGoogleAjaxApi, gbc);
        
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.EAST;
        add(googleDownLabel, gbc);
        
        // Key row: the label sits at column 0 with a small left indent, then the key panel at
        // column 1, where weightx 2 and horizontal fill let it take spare width when the panel
        // grows.
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.insets = new Insets(0,4,2,0);
        mGoogleAjaxApiKeyLbl = new JLabel(LocalizedStrings.getString(mStrBundle, "google.ajax.api"));
        add(mGoogleAjaxApiKeyLbl, gbc);
        
        gbc.gridx = 1;
        gbc.weightx = 2;
        gbc.insets = new Insets(0,5,2,0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // The builder must run here, because it creates mGoogleAjaxApiKey and both buttons that
        // EnableApis and the accessors later use.
        add(GetGoogleAjaxAPIPanel(), gbc);
        
        
        /* Yahoo API */
        JLabel yahooDownLabel = new JLabel(" " + LocalizedStrings.getString(mStrBundle, "yahoo.api.goto") + " ");     
        yahooDownLabel.setForeground(Color.blue.darker());
        yahooDownLabel.addMouseListener(new HyperlinkMouseHandler(yahooDownLabel,
                                                                    AbstractApplication.GetBrowserOpener(), 
                                                                    "http://developer.yahoo.com/search/web/"));
        
        mUseYahooApi = new JCheckBox(LocalizedStrings.getString(mStrBundle, "use.yahoo.api"));
        mYahooApiKeyLbl = new JLabel(LocalizedStrings.getString(mStrBundle, "yahoo.api.key"));
        
        // The Yahoo and Bing blocks repeat the same two-row pattern; gridy is incremented rather
        // than set, so the Yahoo rows land on 2 and 3 and the Bing rows on 4 and 5.
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(0,0,0,0);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(mUseYahooApi, gbc);
        
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.EAST;
        add(yahooDownLabel, gbc);
        
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.insets = new Insets(0,4,2,0);
        add(mYahooApiKeyLbl, gbc);
        
        gbc.gridx = 1;
        gbc.weightx = 2;
        gbc.insets = new Insets(0,5,2,0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(GetYahooAPIPanel(), gbc);
        
        /* Bing api */
        JLabel bingDownLabel = new JLabel(" " + LocalizedStrings.getString(mStrBundle, "bing.api.goto") + " ");     
        bingDownLabel.setForeground(Color.blue.darker());
        bingDownLabel.addMouseListener(new HyperlinkMouseHandler(bingDownLabel,
                                                                    AbstractApplication.GetBrowserOpener(), 
                                                                    "http://www.bing.com/developers"));
        
        mUseBingApi = new JCheckBox(LocalizedStrings.getString(mStrBundle, "use.bing.api"));
        mBingApiKeyLbl = new JLabel(LocalizedStrings.getString(mStrBundle, "bing.api.key"));
        
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(0,0,0,0);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(mUseBingApi, gbc);
        
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.EAST;
        add(bingDownLabel, gbc);
        
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.insets = new Insets(0,4,2,0);
        add(mBingApiKeyLbl, gbc);
        
        gbc.gridx = 1;
        gbc.weightx = 2;
        gbc.insets = new Insets(0,5,2,0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(GetBingAPIPanel(), gbc);
        
        
        // Each checkbox re-runs EnableApis on click so its key row follows the box; these
        // listeners fire for user clicks but not for setSelected calls.
        mUseGoogleAjaxApi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
              {
                EnableApis();
              }
          });
        
        /* Yahoo api use listener */
        mUseYahooApi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
              {
                EnableApis();
              }
          });
        
        /* Bing api use listener */
        mUseBingApi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
              {
                EnableApis();
              }
          });
        }
    
    
    /**
     * Syncs every key row with its checkbox: label, combo and both buttons are enabled exactly
     * when the box is ticked, each service independently. Because setSelected does not fire the
     * checkbox ActionListeners, callers that use SetUseGoogleAjaxApi, SetUseYahooApi or
     * SetUseBingApi must call this afterwards for the rows to match.
     */
    public void EnableApis()
      {
        boolean enabled = mUseGoogleAjaxApi.isSelected();
        mGoogleAjaxApiKeyLbl.setEnabled(enabled);
        mGoogleAjaxApiKey.setEnabled(enabled);
        mAddGoogleAjaxApi.setEnabled(enabled);
        mRemoveGoogleAjaxApi.setEnabled(enabled);       

        enabled = mUseYahooApi.isSelected();
        mYahooApiKeyLbl.setEnabled(enabled);
        mYahooApiKey.setEnabled(enabled);  
        mAddYahooApi.setEnabled(enabled);
        mRemoveYahooApi.setEnabled(enabled);              

        enabled = mUseBingApi.isSelected();
        mBingApiKeyLbl.setEnabled(enabled);
        mBingApiKey.setEnabled(enabled);
        mAddBingApi.setEnabled(enabled);
        mRemoveBingApi.setEnabled(enabled);        
      }
    
    
    /**
     * Only ticks or clears the box; the key row keeps its enabled state until EnableApis runs.
     */
    public void SetUseGoogleAjaxApi(boolean ask)
      { 
        mUseGoogleAjaxApi.setSelected(ask);
      }

    
    /**
     * Replaces the combo contents: existing items are removed first, then the keys are added
     * through ComboEdit, so calling it twice does not accumulate entries.
     */
    public void AddGoogleAjaxKeys(ArrayList keys)
      {
        mGoogleAjaxApiKey.removeAllItems();
        ComboEdit.AddItemsToCombo(keys, mGoogleAjaxApiKey);
      }


    /** enable/disable the google ajax apis combo */
    public void SetEnableGoogleAjaxApi(boolean enable)
      {
        // Touches only the combo and its label; the add and remove buttons keep whatever state
        // EnableApis last gave them.
        mGoogleAjaxApiKey.setEnabled(enable);
        mGoogleAjaxApiKeyLbl.setEnabled(enable);
      }
    
    
    public boolean IsGoogleAjaxAPISelected()
      {
        return mUseGoogleAjaxApi.isSelected();
      }
    
    
    public ArrayList GetGoogleAjaxKeys()
      { 
        // Reads the items currently held by the combo, including any added or removed by the user
        // since the last load.
        return ComboEdit.GetComboContent(mGoogleAjaxApiKey);
      }
    
        
    
    /**
     * Like SetUseGoogleAjaxApi, this leaves the Yahoo row's enabled state to EnableApis.
     */
    public void SetUseYahooApi(boolean ask)
      { 
        mUseYahooApi.setSelected(ask);
      }

    
    public void AddYahooKeys(ArrayList keys)
      {
        // Same replace-then-fill behaviour as AddGoogleAjaxKeys, for the Yahoo combo.
        mYahooApiKey.removeAllItems();
        ComboEdit.AddItemsToCombo(keys, mYahooApiKey);
      }


    /** enable/disable the yahoo apis combo */
    public void SetEnableYahooApi(boolean enable)
      {
        // As with the Google variant, the Yahoo add and remove buttons are not touched here.
        mYahooApiKey.setEnabled(enable);
        mYahooApiKeyLbl.setEnabled(enable);
      }
    
    
    public boolean IsYahooAPISelected()
      {
        return mUseYahooApi.isSelected();
      }
    
    
    public ArrayList GetYahooKeys()
      { 
        return ComboEdit.GetComboContent(mYahooApiKey);
      }
    
        
    
    /**
     * Like the other SetUse methods, this needs a following EnableApis call to update the Bing
     * row.
     */
    public void SetUseBingApi(boolean ask)
      { 
        mUseBingApi.setSelected(ask);
      }

    
    public void AddBingKeys(ArrayList keys)
      {
        // Same replace-then-fill behaviour as AddGoogleAjaxKeys, for the Bing combo.
        mBingApiKey.removeAllItems();
        ComboEdit.AddItemsToCombo(keys, mBingApiKey);
      }


    /** enable/disable the bing apis combo */
    public void SetEnableBingApi(boolean enable)
      {
        // The Bing add and remove buttons are not touched here.
        mBingApiKey.setEnabled(enable);
        mBingApiKeyLbl.setEnabled(enable);
      }    
    
    public boolean IsBingAPISelected()
      {
        return mUseBingApi.isSelected();
      }
    
    
    public ArrayList GetBingKeys()
      { 
        return ComboEdit.GetComboContent(mBingApiKey);
      }
    
    
    /**
     * Opens a two-field dialog for a domain and key and appends the pair to the Google Ajax combo.
     * Without the professional flag, a combo that already holds one entry blocks the add with a
     * warning before any dialog appears.
     */
    private void AddGoogleAjax()
      {
        if ((mGoogleAjaxApiKey.getItemCount() > 0) && !mIsProfessional) 
          {
            JOptionPane.showMessageDialog(AbstractUserInterface.GetMainFrame(), 
                                          LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "multiple.api.not.available"), 
                                          LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"),
                                          JOptionPane.WARNING_MESSAGE);
            return;
          }
        
        // Index 0 of labels and fields is the domain and index 1 the key; the code below reads the
        // values back by those indexes.
        JLabel[] labels = {new JLabel(LocalizedStrings.getString(mStrBundle, "google.ajax.domain") + ":"),
                           new JLabel(LocalizedStrings.getString(mStrBundle, "google.ajax.api") + ":") };  
        
        JTextField[] fields = {new JTextField(40),
                               new JTextField(40)};        
        JPanel input = new JPanel(new GridBagLayout());
        
        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(2,2,2,2);
        gbc.anchor = GridBagConstraints.EAST;
        input.add(labels[0], gbc);
        
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.WEST;        
        input.add(fields[0], gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.EAST;
        input.add(labels[1], gbc);
        
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.WEST;        
        input.add(fields[1], gbc);
        
        // A plain message dialog offers only OK, so the fields are read however it is closed;
        // leaving a field empty is what cancels the add.
        JOptionPane.showMessageDialog(AbstractUserInterface.GetMainFrame(),
                                      input);
        
        // Both values are trimmed, so input of '  abc ' and 'xyz' becomes domain abc and key xyz.
        // Whitespace-only input trims to empty, and the add is then skipped without a message.
        String domain = fields[0].getText().trim();
        String key =fields[1].getText().trim();
        
        if (domain.length() > 0 &&
            key.length() > 0)
          {
            GoogleAjaxKey value = new GoogleAjaxKey(domain, key);
            // Duplicates are found through GoogleAjaxKey.equals, which compares both domain and
            // key, so the same key under a different domain is still accepted.
            if (ComboEdit.GetComboContent(mGoogleAjaxApiKey).contains(value))
              {
                JOptionPane.showMessageDialog(AbstractUserInterface.GetMainFrame(),
                                              LocalizedStrings.getString(mStrBundle, "google.ajax.key.already"),
                                              LocalizedStrings.getString(mStrBundle, "warning"),
                                              JOptionPane.ERROR_MESSAGE);
                return;
              }
            // The new pair is also selected so the combo shows what was just added.
            mGoogleAjaxApiKey.addItem(value);         
            mGoogleAjaxApiKey.setSelectedItem(value);
          }
      }
    
    
    /**
     * Builds the Google Ajax key row: a bordered, non-editable combo drawn by
     * GoogleAjaxKeyRenderer, an add button that runs AddGoogleAjax, and a remove button. It
     * assigns mGoogleAjaxApiKey and both button fields as a side effect, which is why the
     * constructor must call it before anything reads them.
     */
    private JPanel GetGoogleAjaxAPIPanel()
      {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();        
        mGoogleAjaxApiKey = new JCombo();
        mGoogleAjaxApiKey.setBorder(BorderFactory.createLineBorder(Color.black));
        mGoogleAjaxApiKey.setRenderer(new GoogleAjaxKeyRenderer());
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        panel.add(mGoogleAjaxApiKey, gbc);
        
        mAddGoogleAjaxApi = new JButton(AbstractUserInterface.addApiIcon);
        mAddGoogleAjaxApi.addActionListener(new ActionListener()
            { 
              public void actionPerformed(ActionEvent ae)
                {
                  AddGoogleAjax();
                }
            });
        mAddGoogleAjaxApi.setToolTipText(kAddTip);
        mAddGoogleAjaxApi.setIconTextGap(0);
        mAddGoogleAjaxApi.setMargin(new Insets(1,1,1,1));
        mAddGoogleAjaxApi.addActionListener(mGoogleAjaxComboListener);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets = new Insets(0,2,0,2);
        panel.add(mAddGoogleAjaxApi, gbc);
               
        mRemoveGoogleAjaxApi = new JButton(AbstractUserInterface.removeApiIcon);
        mRemoveGoogleAjaxApi.addActionListener(new ActionListener()
            {
              public void actionPerformed(ActionEvent ae)
              {
                // getSelectedItem returns null when the combo is empty, so a click on an empty
                // list does nothing.
                Object obj = mGoogleAjaxApiKey.getSelectedItem();
                if (obj != null)
                  mGoogleAjaxApiKey.removeItem(obj);
              }
            });
        mRemoveGoogleAjaxApi.setToolTipText(kRemoveTip);
        mRemoveGoogleAjaxApi.setIconTextGap(0);
        mRemoveGoogleAjaxApi.setMargin(new Insets(1,1,1,1));
        gbc.gridx = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        panel.add(mRemoveGoogleAjaxApi, gbc);
        
        return panel;        
      }
    
    
    /**
     * Builds the Yahoo row from an editable combo, so keys are typed as free text. One
     * ComboAddItemListener is attached to both the editor and the add button, so pressing Enter in
     * the editor and clicking add go through the same handler.
     */
    private JPanel GetYahooAPIPanel()
      {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();        
        mYahooApiKey = new JComboBox();  
        mYahooApiKey.setRenderer(new LimitedSizeComboRenderer(40));
        // The editor is fetched, given the listener, and then installed again with setEditor, so
        // the listener sits on the editor the combo uses.
        ComboBoxEditor editor = mYahooApiKey.getEditor();
        mYahooApiKey.setEditable(true);
        /* add or edit listener */
        mYahooComboListener = new ComboAddItemListener(mYahooApiKey, !mIsProfessional);
        editor.addActionListener(mYahooComboListener);
        mYahooApiKey.setEditor(editor);
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        panel.add(mYahooApiKey, gbc);
        
        mAddYahooApi = new JButton(AbstractUserInterface.addApiIcon);        
        mAddYahooApi.setToolTipText(kAddTip);
        mAddYahooApi.setIconTextGap(0);
        mAddYahooApi.setMargin(new Insets(1,1,1,1));
        mAddYahooApi.addActionListener(mYahooComboListener);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets = new Insets(0,2,0,2);
        panel.add(mAddYahooApi, gbc);
               
        mRemoveYahooApi = new JButton(AbstractUserInterface.removeApiIcon);
        mRemoveYahooApi.setToolTipText(kRemoveTip);
        mRemoveYahooApi.setIconTextGap(0);
        mRemoveYahooApi.setMargin(new Insets(1,1,1,1));        
        // ComboRemoveListener is bound to this combo, so the button acts only on Yahoo keys.
        mRemoveYahooApi.addActionListener(new ComboRemoveListener(mYahooApiKey));
        gbc.gridx = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        panel.add(mRemoveYahooApi, gbc);
        
        return panel;        
      }
    
    /**
     * Same construction as GetYahooAPIPanel, for the Bing combo, with its own listener and
     * renderer instances so the two services share no state.
     */
    private JPanel GetBingAPIPanel()
      {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();        
        mBingApiKey = new JComboBox();  
        mBingApiKey.setRenderer(new LimitedSizeComboRenderer(40));
        ComboBoxEditor editor = mBingApiKey.getEditor();
        mBingApiKey.setEditable(true);
        /* add or edit listener */
        mBingComboListener = new ComboAddItemListener(mBingApiKey, !mIsProfessional);
        editor.addActionListener(mBingComboListener);
        mBingApiKey.setEditor(editor);
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        panel.add(mBingApiKey, gbc);
        
        mAddBingApi = new JButton(AbstractUserInterface.addApiIcon);        
        mAddBingApi.setToolTipText(kAddTip);
        mAddBingApi.setIconTextGap(0);
        mAddBingApi.setMargin(new Insets(1,1,1,1));
        mAddBingApi.addActionListener(mBingComboListener);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets = new Insets(0,2,0,2);
        panel.add(mAddBingApi, gbc);
               
        mRemoveBingApi = new JButton(AbstractUserInterface.removeApiIcon);
        mRemoveBingApi.setToolTipText(kRemoveTip);
        mRemoveBingApi.setIconTextGap(0);
        mRemoveBingApi.setMargin(new Insets(1,1,1,1));        
        mRemoveBingApi.addActionListener(new ComboRemoveListener(mBingApiKey));
        gbc.gridx = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        panel.add(mRemoveBingApi, gbc);
        
        return panel;        
      }
    
    
    /** Checks the panel and warns when an API is selected but has no keys */
    public boolean Validate()
      { 
        // Pending edits are finished first by calling each stored add listener with a null event,
        // so text still sitting in an editable combo reaches the item list before the counts below
        // are read. A listener field that is null is skipped.
        if (mGoogleAjaxComboListener != null)
          {
            /* Terminate editing */
            mGoogleAjaxComboListener.actionPerformed(null);
          }
        /* terminate editing */
        if (mYahooComboListener != null)
          {
            mYahooComboListener.actionPerformed(null);
          }
        /* bing */
        if (mBingComboListener != null)
          {
            mBingComboListener.actionPerformed(null);
          }
        
        // Checks run Google Ajax, then Yahoo, then Bing, and stop at the first ticked service with
        // no keys: only that one warning is shown and false is returned. Unticked services may
        // have empty lists; true means every ticked service holds at least one key.
        if (mUseGoogleAjaxApi.isSelected() &&
            mGoogleAjaxApiKey.getItemCount() == 0)
          { 
            JOptionPane.showMessageDialog(AbstractUserInterface.GetMainFrame(), 
                                          LocalizedStrings.getString(mStrBundle, "google.ajax.api.warn"), 
                                          LocalizedStrings.getString(mStrBundle, "warning"),
                                          JOptionPane.WARNING_MESSAGE);
            return false;            
          }
        else
        if (mUseYahooApi.isSelected() &&
            mYahooApiKey.getItemCount() == 0)
          { 
            JOptionPane.showMessageDialog(AbstractUserInterface.GetMainFrame(), 
                                          LocalizedStrings.getString(mStrBundle, "yahoo.api.warn"), 
                                          LocalizedStrings.getString(mStrBundle, "warning"),
                                          JOptionPane.WARNING_MESSAGE);
            return false;            
          }
        else
        if (mUseBingApi.isSelected() &&
            mBingApiKey.getItemCount() == 0)
          { 
            JOptionPane.showMessageDialog(AbstractUserInterface.GetMainFrame(), 
                                          LocalizedStrings.getString(mStrBundle, "bing.api.warn"), 
                                          LocalizedStrings.getString(mStrBundle, "warning"),
                                          JOptionPane.WARNING_MESSAGE);
            return false;            
          }
        
        return true;
      }
    
    
    
    //YAHOO API    
    
    private JCheckBox    mUseYahooApi;
    /**
     * Yahoo widgets: key label, editable key combo, add and remove buttons, and the listener
     * shared by the editor and add button.
     */
    private JLabel        mYahooApiKeyLbl;
    private JComboBox mYahooApiKey;    
    private JButton mAddYahooApi;
    private JButton mRemoveYahooApi;
    private ActionListener mYahooComboListener;
    
    
    /** bing api & button */
    private JCheckBox   mUseBingApi;
    /**
     * Bing widgets, laid out and wired exactly like the Yahoo set above.
     */
    private JLabel mBingApiKeyLbl;
    private JComboBox mBingApiKey;
    private JButton mAddBingApi;
    private JButton mRemoveBingApi;
    private ActionListener mBingComboListener;  
    
    
    /** google ajax */
    private JButton mAddGoogleAjaxApi;
    /**
     * Google Ajax widgets; the combo holds GoogleAjaxKey items, which the renderer casts to.
     */
    private JButton mRemoveGoogleAjaxApi;
    private ActionListener mGoogleAjaxComboListener;
    private JCheckBox    mUseGoogleAjaxApi;
    private JLabel        mGoogleAjaxApiKeyLbl;
    private JComboBox mGoogleAjaxApiKey; 
    
    
    /**
     * Set once in the constructor; false blocks a second Google Ajax key and is passed inverted to
     * the Yahoo and Bing add listeners.
     */
    private boolean mIsProfessional;
    
    /**
     * Field initializers run before the constructor body, so the bundle is ready when the first
     * labels are built.
     */
    private ResourceBundle mStrBundle =  AbstractApplication.getResourceBundle();
    
    /**
     * Static, so both tooltip texts are read from the bundle once, when the class is initialized,
     * and shared by the three add and three remove buttons.
     */
    private static final String kAddTip = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.add");
    private static final String kRemoveTip = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.remove");
    
  
    
    
    /**
     * Draws each Google Ajax combo entry as the domain, a dash, and the key inside a JTextField.
     * One instance serves every cell, so each call resets text, border and colours rather than
     * relying on what the previous cell left.
     */
    class GoogleAjaxKeyRenderer extends JTextField implements ListCellRenderer 
      {
        public GoogleAjaxKeyRenderer()
          {
            super(30);
            setOpaque(true);
          }
        
        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
          {
            setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 0));
            
            // A null value arrives when nothing is selected, and the cell is then shown blank.
            if (value == null)
              {
                setText("");
              }
            else
              {
                // Every item in this combo is expected to be a GoogleAjaxKey; any other type would
                // throw ClassCastException here.
                GoogleAjaxKey  key = (GoogleAjaxKey)value;
                    
                setText(key.getDomain() + " - " + key.getKey());
              }
         
            // Colours come from the list, and the selected-text colour is matched too, so the text
            // field looks like a normal list cell in both states.
            if (isSelected) 
              {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
                setSelectedTextColor(list.getSelectionForeground());
              } 
            else 
              {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
                setSelectedTextColor(list.getForeground());
              }
            return this;
          }
      }
    
    
    
    /**
     * Holds one Google Ajax entry, a domain paired with a key. toString and the String constructor
     * round-trip through a single tab-separated line.
     */
    public static class GoogleAjaxKey
      {        
        /**
         * Parses the form toString produces by splitting at the first tab and trimming both sides:
         * 'abc', a tab, then 'xyz' gives domain abc and key xyz. A string with no tab, or one that
         * leaves either side empty, throws; a later tab stays inside the key.
         */
        public GoogleAjaxKey(String string) throws Exception
          {
            if (string == null)
              {
                throw new Exception("The google ajax key cannot be null");
              }
            
            int p = string.indexOf("\t");
            if (p < 0)
              {
                throw new Exception("The google ajax key " + string + " is invalid");
              }
            
            domain = string.substring(0, p).trim();
            key = string.substring(p + 1).trim();
            
            if ((domain.length() == 0) || (key.length() == 0))
              {
                throw new Exception("The google ajax key " + string + " is invalid");
              }
          }
        
        
        /**
         * Stores both values unchanged, with no trimming or emptiness checks; AddGoogleAjax trims
         * and checks them before calling this.
         */
        public GoogleAjaxKey(String domain, String key)
          {
            this.domain = domain;
            this.key = key;
          }
        
        
        public String getDomain()
          {
            return domain;
          }
        
        
        public String getKey()
          {
            return key;
          }
        
        
        /**
         * Joins with a tab, the separator the String constructor splits on.
         */
        public String toString()
          { 
            return domain + "\t" + key;
          }
        
        
        /**
         * Two keys are equal only when domain and key both match exactly, case included;
         * AddGoogleAjax's duplicate test relies on this.
         */
        public boolean equals(Object obj) 
          { 
            if (!(obj instanceof GoogleAjaxKey))
              {
                return false;
              }
            
            GoogleAjaxKey gkey = (GoogleAjaxKey)obj;
            if (domain.equals(gkey.domain) && key.equals(gkey.key))
              {
                return true;
              }
            
            return false;
          }
        
        private String domain;
        private String key;
      }    
  } // APIPanel
