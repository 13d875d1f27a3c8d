/*
 * Builds a window that lets the user pick one of several keyword research providers from a popup
 * menu and shows that provider's panel in the central area. The constructor creates every provider
 * first, then builds the header with the clickable selection label. It then restores size,
 * position and the last chosen provider from the project's storage, and that restore makes the
 * first selection. All switching goes through the private Select, which asks for confirmation when
 * the current provider reports unsaved changes and then swaps the panel. Window geometry and the
 * selected provider's index are written back to storage when the window closes or Close is called.
 */
package com.evdevel.awebrank.ui.keywordresearch;

import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.keywordresearch.googleadwordsapi.GoogleAdwordsPriorityProvider;
import com.evdevel.awebrank.ui.keywordresearch.googleadwordsapi.GoogleAdwordsSuggestionProvider;
import com.evdevel.awebrank.ui.keywordresearch.googlesuggest.GoogleSuggestKeywordsProvider;
import com.evdevel.awebrank.ui.keywordresearch.googlewebmaster.GoogleWebmasterKeywords;
import com.evdevel.awebrank.ui.keywordresearch.semrushapi.SEMRushKeywords;
import com.evdevel.awebrank.ui.keywordresearch.wordtracker.WordtrackerPriorityProvider;
import com.evdevel.awebrank.ui.keywordresearch.wordtracker.WordtrackerSuggestionProvider;
import com.evdevel.awebrank.ui.keywordresearch.yahooapi.YahooSuggestionProvider;
import com.evdevel.ui.SunkenSeparator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class KeywordAPIResearchTool extends JFrame
{
    /**
     * Positions of the providers in mProviders. They must match the insertion order in
     * InitProviders, because SelectAPITool and Select(int) look providers up by these numbers.
     */
    public final static int kGoogleAdwordsSuggestionProviderIdx = 0;
    public final static int kGoogleAdwordsPriorityProviderIdx = 1;
    public final static int kGoogleSuggestKeywordsProviderIdx = 2;
    public final static int kGoogleWebmasterKeywordsIdx = 3;
    public final static int kWordtrackerSuggestionProviderIdx = 4;
    public final static int kWordtrackerPriorityProviderIdx = 5;
    public final static int kYahooSuggestionProviderIdx = 6;
    public final static int kSEMRushKeywordsIdx = 7;


    /**
     * Storage keys for the window geometry and the selected provider index, read in LoadPrefs and
     * written in SavePrefs.
     */
    private final static String kPosX = "KeywordAPIResearchTool.X";
    private final static String kPosY = "KeywordAPIResearchTool.Y";
    private final static String kWidth = "KeywordAPIResearchTool.W";
    private final static String kHeight = "KeywordAPIResearchTool.H";
    private static final String kSelTool = "KeywordAPIResearchTool.SelTool";

    /**
     * Clickable label in the header that shows the current provider's title; clicking it opens the
     * provider menu anchored below it.
     */
    private JLabel mAPISelection;

    private Project mProject;
    
    /**
     * Central area that holds only the panel of the current provider.
     */
    private JPanel mContainer;

    /**
     * Providers in the order set by InitProviders, so a provider's position equals its index
     * constant.
     */
    private Vector mProviders;

    /**
     * Provider whose panel is shown; it stays null only until LoadPrefs makes the first selection
     * during construction.
     */
    private KeywordResearchProvider mCurrentProvider;

    public KeywordAPIResearchTool(Project inProject)
    {
        super(UserInterface.GetSimpleResource("keyword.api.reseach"));

        this.setIconImage(UserInterface.getMainFrame().getIconImage());
        // The project must be stored before InitProviders, because every provider is constructed
        // with it.
        mProject = inProject;

        // Providers are created before the UI is built so that LoadPrefs can pick one by index.
        InitProviders();

        mContainer = new JPanel(new BorderLayout());

        JPanel theProviderSelectionPanel = new JPanel(new FlowLayout());
        mAPISelection = new JLabel(UserInterface.getUiImageIcon("arrow-down"));        
        mAPISelection.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        mAPISelection.setFont(mAPISelection.getFont().deriveFont(Font.BOLD));
        mAPISelection.addMouseListener(new ProviderMenuListener());
        theProviderSelectionPanel.add(new JLabel(UserInterface.GetSimpleResource("api.tools")));
        theProviderSelectionPanel.add(mAPISelection);

        mAPISelection.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        JPanel theTopPanel = new JPanel(new BorderLayout());

        theTopPanel.add(theProviderSelectionPanel, BorderLayout.CENTER);
        theTopPanel.add(new SunkenSeparator(), BorderLayout.SOUTH);
        
        JPanel theTitlePanel = new JPanel(new BorderLayout());
        JLabel theIcon = new JLabel(UserInterface.getUiImageIcon("appi-research-tools"));
        theIcon.setBackground(Color.white);
        theTitlePanel.setBackground(Color.white);
        theTitlePanel.add(theIcon, BorderLayout.WEST);
        JPanel theBottomPanel = new JPanel(new BorderLayout());
        theBottomPanel.add(theTitlePanel, BorderLayout.CENTER);
        theBottomPanel.add(new SunkenSeparator(), BorderLayout.SOUTH);

        theTopPanel.add(theBottomPanel, BorderLayout.NORTH);

        JPanel theBasePanel = (JPanel) this.getContentPane();
        theBasePanel.setLayout(new BorderLayout(3,3));
        theBasePanel.add(theTopPanel, BorderLayout.NORTH);
        theBasePanel.add(mContainer, BorderLayout.CENTER);
        mContainer.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        // LoadPrefs runs after mAPISelection and mContainer exist, because its Select call writes
        // to both. There is no current provider yet, so this first selection never asks about
        // unsaved changes.
        LoadPrefs();

        // Closing the window with the frame's close control saves the same preferences that Close
        // saves.
        this.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent inEvent)
            {
                SavePrefs();
            }
        });

        // The frame is shown as soon as it is constructed.
        this.setVisible(true);
    }

    /**
     * Fills mProviders at explicit indices 0 to 7, giving each provider the project and this
     * window. The Yahoo provider's constructor takes these two arguments in the reverse order.
     */
    private void InitProviders()
    {
        mProviders = new Vector();
        //*************************************************************************
        // NOTE: DO NOT CHANGE THE ORDER OF THESE PROVIDERS
        // IF YOU HAVE TO CHANGE THEM CHANGE THE CONSTANST ABOVE ACCORDINGLY
        //*************************************************************************
        int idx = 0;
        mProviders.add(idx++,new GoogleAdwordsSuggestionProvider(mProject, this));
        mProviders.add(idx++,new GoogleAdwordsPriorityProvider(mProject, this));
        mProviders.add(idx++,new GoogleSuggestKeywordsProvider(mProject, this));
        mProviders.add(idx++,new GoogleWebmasterKeywords(mProject, this));
        mProviders.add(idx++,new WordtrackerSuggestionProvider(mProject, this));
        mProviders.add(idx++,new WordtrackerPriorityProvider(mProject, this));
        mProviders.add(idx++,new YahooSuggestionProvider(this, mProject));
        //*************************************************************************
        // ADD NEW ONES HERE
        //*************************************************************************
        mProviders.add(idx++,new SEMRushKeywords(mProject, this));

    }

    /**
     * Restores the size, defaulting to 800 by 600, and the position, then selects the stored
     * provider.
     */
    private void LoadPrefs()
    {
        int theX = mProject.GetStorage().getIntPreference(kPosX, -1);
        int theY = mProject.GetStorage().getIntPreference(kPosY, -1);
        int theWitdh = mProject.GetStorage().getIntPreference(kWidth, 800);
        int theHeight = mProject.GetStorage().getIntPreference(kHeight, 600);
        setSize(theWitdh, theHeight);
        // Only X is checked, so a stored X of -1 centres the window on screen whatever Y holds.
        if (theX == -1){
            setLocationRelativeTo(null);
        }
        else
        {
            setLocation(theX, theY);
        }
        int theSelectedTool = mProject.GetStorage().getIntPreference(kSelTool,0);
        // An out-of-range index falls back to the first provider. For example, a stored -1
        // (written when no provider was current) or 8 with eight providers both become 0.
        if (theSelectedTool >= mProviders.size() || theSelectedTool < 0){
            theSelectedTool = 0;
        }
        Select((KeywordResearchProvider)mProviders.get(theSelectedTool));
    }

    /**
     * Saves the current bounds and the position of mCurrentProvider in mProviders, which LoadPrefs
     * reads back the next time the tool opens.
     */
    private void SavePrefs()
    {
        mProject.GetStorage().setIntPreference(kPosX, this.getX());
        mProject.GetStorage().setIntPreference(kPosY, this.getY());
        mProject.GetStorage().setIntPreference(kWidth, this.getWidth());
        mProject.GetStorage().setIntPreference(kHeight, this.getHeight());

        mProject.GetStorage().setIntPreference(kSelTool, mProviders.indexOf(mCurrentProvider));
    }

    /**
     * Saves preferences and then releases the window; this path does not go through the window
     * listener.
     */
    public void Close()
    {
        SavePrefs();
        dispose();
    }

    /**
     * Selects by index only when the index lies between 0 and size-1 and silently ignores anything
     * else, for example 8 with eight providers.
     */
    public void SelectAPITool(int inToolId)
    {
        if (inToolId >= 0 && inToolId <= mProviders.size() -1)
        {
            Select((KeywordResearchProvider)mProviders.get(inToolId));
        }
    }

    /**
     * Does no range check, so an index outside 0 to size-1 makes Vector.get throw
     * ArrayIndexOutOfBoundsException.
     */
    public void Select(int inIdx)
    {
        Select((KeywordResearchProvider)mProviders.get(inIdx));
    }

    /**
     * Switches to the given provider unless the current one has unsaved changes and the user
     * answers anything but Yes. In that case nothing changes, not even the label.
     */
    private void Select(KeywordResearchProvider inResearchProvider)
    { 
        if (mCurrentProvider != null && mCurrentProvider.hasUnsavedChanges())
        {
            if (JOptionPane.showConfirmDialog(this, 
                UserInterface.GetSimpleResource("api.current.unsaved"), 
                UserInterface.GetSimpleResource("warning"), 
                JOptionPane.YES_NO_OPTION, 
                JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
            {
                return;
            }
        }
        // The old panel is removed before the new one is added, so the container holds one panel
        // at a time.
        mCurrentProvider = inResearchProvider;
        mAPISelection.setText(mCurrentProvider.getTitle());
        mContainer.removeAll();
        mContainer.add(mCurrentProvider.getPanel(), BorderLayout.CENTER);
        
        // The layout refresh always runs on the event dispatch thread: directly when already on
        // it, otherwise queued with invokeLater.
        if (EventQueue.isDispatchThread())
        {
            mContainer.revalidate();
            mContainer.repaint();
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    mContainer.revalidate();
                    mContainer.repaint();
                }
            });
        }
    }

    /**
     * Builds a fresh popup on each click, listing all providers in mProviders order. The current
     * provider appears as a checked item with no action; each of the others selects its provider
     * when chosen.
     */
    class ProviderMenuListener extends MouseAdapter
    {
        public void mouseClicked(MouseEvent e)
        {
            JPopupMenu theMenu = new JPopupMenu();            
            Iterator it = mProviders.iterator();
            while (it.hasNext())
            {
                final KeywordResearchProvider theProvider = (KeywordResearchProvider)it.next();
                if (theProvider == mCurrentProvider)
                {
                    theMenu.add(new JCheckBoxMenuItem(theProvider.getTitle(), true));
                    continue;
                }
                JMenuItem theItem = new JMenuItem(theProvider.getTitle());
                theItem.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        Select(theProvider);
                    }
                });
                theMenu.add(theItem);
            }
            // The menu opens just below the label, at its left edge.
            theMenu.show(mAPISelection, 0, mAPISelection.getHeight());
        }
    }
}
