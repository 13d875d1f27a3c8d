package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.db.ContactDetailsUpdater;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.report.Report;
import com.evdevel.linkmanager.ui.wizard.linkpages.LinkPageStep;
import com.evdevel.query.Query;
import com.evdevel.resultset.DataResultSet;
import com.evdevel.ui.AppContext;
import com.evdevel.ui.ContentPane;
import com.evdevel.ui.ReportTemplate;
import com.evdevel.ui.SelectableList;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.wizard.SimpleWizardDialog;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.BorderUtils;
import com.evdevel.util.FileUtils;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import com.evdevel.util.Page;
import com.evdevel.util.Platform;
import com.evdevel.util.StringUtils;
import com.evdevel.util.UserProfile;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UserInterface extends AppContext implements IMacOSXHandlersImpl, IContextHelpListener
{
    public final static ResourceBundle resourceBundle = Application.GetResourceBundle();

	public final static String ONE_MONTH_PROTECTION_KEY = "OneMonthProtection";

	private final static String DIVIDER_VALUE = "Y";
	private final static String CONTEXT_HELP_DIVIDER_KEY = "ContextHelpDivider";

    private final static String DIVIDER_HORIZONTAL_KEY = "UserInterface.DividerHorizontal";

	private GuardedItemListener itemListener;
	private JPanel projectPanel;
    JComboBox projectCombo;
    private Action editAction;
    private Action checkAction;
    private Action checkLinksAction;
    private Action closeAction;
	private Action downstartAction;
    private Action checkUpdatesAction;
	private Action checkLinksForcedAction;

	private JButton refreshButton;

	private Action printAction;

	private Action newReportAction;

    ContactInfoUpdater comboBox;
    private UpdateQueue multipleUpdater;
    public static final String UPDATE_STEP3_KEY = "MultipleUpdateDialog.UpdateStep3";

    private ContentPane primaryPanel;
    private ContentPane secondaryPanel;
	private JMenu layoutMenu;
	private static final int DEFAULT_INDEX = 0;

	class LinkPagesAction extends AbstractAction
	{
	    public LinkPagesAction()
	    {
	        super();

	        putValue( Action.NAME, Message.Arg( Application.GetResourceBundle(), "gen.linkpages" ) );
	    }

	    public void actionPerformed( ActionEvent e )
	    {
	    	ShowLinkPage();
	    }
	}

    class AddReferrersAction extends AbstractAction
	{
        AddReferrersAction()
        {
            super();
            putValue( Action.NAME, Message.Arg( resourceBundle, "manual.add.referrers" ) );
            putValue( Action.SHORT_DESCRIPTION, Message.Arg( resourceBundle, "manual.add.referrers" ) );
            putValue( Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/add-referrers-manualy.png")));
            putValue( "TINY_ICON",  new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/add-referrers-manualy16.png")) );
        }

        /**
         * Adding referrers is refused silently while the project is updating or busy, so the model
         * is not edited under a running operation.
         */
        public void actionPerformed( ActionEvent e )
        {
           if( getProject().isUpdating() )
               return;

           if( getProject().isBusy() )
               return;
           final AddReferrersDialog dialog = new AddReferrersDialog( getProject(), getProject().getModel().getReferrers() );
           dialog.showDialog();
        }
	}

    private class ContactDetailsAction extends AbstractAction
	{
        ContactDetailsAction()
        {
			super();
			putValue(Action.NAME, Message.Arg( UserInterface.resourceBundle, "contact.details.button" ));
	        putValue(Action.SHORT_DESCRIPTION, Message.Arg( UserInterface.resourceBundle, "contact.details.tooltip" ));
            putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/show-contact.png")));
			putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK ) );
        }

		public void actionPerformed(ActionEvent ae)
		{
			// context is assumed to be a Project here. Only the first selected page is used, and
			// an empty or null selection does nothing.
			Project project = (Project)context;
			Page[] pages = project.getSelectedPages();
            if ( pages == null || pages.length == 0 )
                return;

            project.showContactDetails( pages[0].getIndex());
		}
	}

	class PopupMenuButtonsListener implements PopupMenuListener
	{
	    JButton firstButton;
	    JButton secondButton;

	    PopupMenuButtonsListener( JButton fButton, JButton dButton )
	    {
	        firstButton = fButton;
	        secondButton = dButton;
	    }

	    /**
	     * Both halves of the split button get their normal style back whether the menu is
	     * cancelled or simply closed.
	     */
	    public void popupMenuCanceled( PopupMenuEvent e )
	    {
	        applyButtonStyle( firstButton, true );
	        applyButtonStyle( secondButton, true );
	    }

	    public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
	    {
	        applyButtonStyle( firstButton, true );
	        applyButtonStyle( secondButton, true );
	    }

	    public void popupMenuWillBecomeVisible( PopupMenuEvent e )
	    {
	    }
	}

	class StopAction extends AbstractAction
	{
	    public StopAction()
	    {
	        super();

	        URL imageURL = ClassLoader.getSystemResource( "com/evdevel/ui/Stop.png" );
	        putValue( "SmallIcon", new ImageIcon( imageURL ) );

	        URL visitImageURL = ClassLoader.getSystemResource( "com/evdevel/ui/Stop16.png" );
	        putValue( "TINY_ICON", new ImageIcon( visitImageURL ) );

	        putValue( Action.NAME, Message.Arg( resourceBundle, "o.t" ) );
	        putValue( Action.SHORT_DESCRIPTION, Message.Arg( resourceBundle, "o.d" ) );
	        putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_F8, 0 ) );
	        putValue( Action.MNEMONIC_KEY, StringUtils.toMnemonic( KeyEvent.VK_F8 ) );
	        setEnabled( false );
	    }

	    public void actionPerformed( ActionEvent e )
	    {
	        getProject().stopUpdate();
	    }
	}

	class RefreshAction extends AbstractAction
	{
        public RefreshAction()
        {
            super();
            putValue( "SmallIcon", com.evdevel.ui.icons.Icons.REFRESH );
            putValue( "TINY_ICON", com.evdevel.ui.icons.Icons.REFRESH_TINY );
            putValue( Action.NAME, Message.Arg( resourceBundle, "p.t" ) );
            putValue( Action.SHORT_DESCRIPTION, Message.Arg( resourceBundle, "p.d" ) );
            putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_F5, 0 ) );
            putValue( Action.MNEMONIC_KEY, StringUtils.toMnemonic( KeyEvent.VK_F5 ) );
            setEnabled( false );
        }

        /**
         * After a refresh, the update buttons and the shared refresh state are both recomputed
         * from canUpdate, keeping toolbar and state in agreement.
         */
        public void actionPerformed( ActionEvent e )
        {
        	getProject().refresh();
        	setUpdateButtonsState( getProject().canUpdate() );
        	com.evdevel.state.RefreshState.update( getProject().canUpdate() );
        }
	}

    /**
     * The update toolbar pairs a main button with a dropdown arrow button sharing one popup.
     * Refresh and Stop follow, then the contact, referrer and prospect tools after a separator.
     */
    private void buildToolBar( JToolBar bar )
    {
    	// The play action is created once and reused if the toolbar is rebuilt.
    	if ( downstartAction == null )
			downstartAction = new PlayAction();

        JButton btnLeft = createToolButton( downstartAction );
        bar.add( btnLeft );

        URL url = getClass().getClassLoader().getResource( "com/evdevel/ui/downstart.gif" );
		JButton btnRight = new JButton( new ImageIcon( url ) );
		btnRight.setFocusable(false);
		btnRight.setContentAreaFilled( false );
		btnRight.setToolTipText( Message.Arg( resourceBundle, "downstart.tooltip") );
		applyButtonStyle( btnRight, true );
		btnRight.setMargin( getButtonMargin() );
		btnRight.revalidate();

		bar.add( btnRight );

		JPopupMenu popupMenu = new JPopupMenu();

		editAction = new UpdateFromSessionAction();
		checkAction = new SecondUpdateAction();
		checkLinksAction = new FirstUpdateAction();
		closeAction = new ForcedUpdateAction();

		popupMenu.add( new JMenuItem( editAction ) );
		popupMenu.add( new JMenuItem( checkLinksAction ) );
		popupMenu.addSeparator();

        AbstractAction gatherProspects = new GatherProspectsAction();
        JMenuItem mnuItem = new JMenuItem(gatherProspects);
        mnuItem.setIcon( (ImageIcon)gatherProspects.getValue( "TINY_ICON" ) );
		popupMenu.add( mnuItem );
		popupMenu.addSeparator();
		popupMenu.add( new JMenuItem( checkAction ) );
		popupMenu.add( new JMenuItem( closeAction ) );

		// Project-specific update actions are appended after a separator, below the fixed entries.
		AbstractAction[] tubas = getProject().getUpdateActions();

		popupMenu.addSeparator();

		for ( int i = 0; i < tubas.length; i++ )
		    popupMenu.add( tubas[ i ] );
         // restore the look of both buttons when the menu closes
		 PopupMenuButtonsListener popupMenuListener = new PopupMenuButtonsListener( btnLeft, btnRight );
		 popupMenu.addPopupMenuListener( popupMenuListener );

		 // Settings page 1 is cast to LayoutSettings and page 0 to UpdateSettings. These casts
		 // fail with ClassCastException if the settings pages are registered in a different order.
		 LayoutSettings layoutSettings = (LayoutSettings) context.getSettingsPage( 1 );
		 UpdateSettings updateSettings = (UpdateSettings) context.getSettingsPage( 0 );
		 DropdownButtonAction ddAction = new DropdownButtonAction( btnLeft, btnRight, layoutSettings.getDropdownOption(), updateSettings.getUpdateOption(),  popupMenu );
		 btnRight.addActionListener( ddAction );
		 ButtonHoverAdapter buttonHoverAdapter = new ButtonHoverAdapter( btnLeft, btnRight, popupMenu );
		 btnRight.addMouseListener( buttonHoverAdapter );

		// Refresh and Stop both start disabled, from their constructors; their enabled state is
		// driven by update state elsewhere.
		checkLinksForcedAction = new RefreshAction();
        refreshButton = createToolButton( checkLinksForcedAction );
        bar.add( refreshButton );

        checkUpdatesAction = new StopAction();
        bar.add( createToolButton( checkUpdatesAction ) );

        bar.addSeparator();

        bar.add( createToolButton( new ContactDetailsAction() ) );
		bar.add( createToolButton( new AddReferrersAction() ) );
		bar.add( createToolButton( new GatherProspectsAction() ) );

		bar.revalidate();
    }

    private void buildReportsToolBar( JToolBar toolBar )
    {
		JButton btnLeft;
	  	ReportWizardAction newReportAction = new ReportWizardAction( null );
	  	btnLeft = new JButton( newReportAction );
	  	btnLeft.setIcon( new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/reports.png")));
	  	btnLeft.setText( null );
	  	btnLeft.setFocusable(false);
	  	btnLeft.setContentAreaFilled( false );
	  	btnLeft.setToolTipText( Message.Arg( resourceBundle, "new.report") );
	  	applyButtonStyle( btnLeft, true );
	  	ButtonHighlightAdapter btnHLightAdapter = new ButtonHighlightAdapter();
	  	btnLeft.addMouseListener( btnHLightAdapter );
	    btnLeft.setMargin( getButtonMargin() );
	  	btnLeft.revalidate();

	  	toolBar.add( btnLeft );

	  	URL url = getClass().getClassLoader().getResource( "com/evdevel/ui/downstart.gif" );
		final JButton btnRightRep = new JButton( new ImageIcon( url ) );
		btnRightRep.setFocusable(false);
		btnRightRep.setContentAreaFilled( false );
		btnRightRep.setToolTipText( Message.Arg( resourceBundle, "gen.report") );
		applyButtonStyle( btnRightRep, true );
		btnRightRep.setContentAreaFilled( false );
		btnRightRep.setMargin( getButtonMargin() );
		btnRightRep.revalidate();
		toolBar.add( btnRightRep );
		final JPopupMenu reportPopupMenu = new JPopupMenu();

	  	btnLeft.addMouseListener( new ButtonHoverAdapter( btnLeft, btnRightRep, reportPopupMenu ) );
	    btnRightRep.addMouseListener( new ButtonHoverAdapter( btnLeft, btnRightRep, reportPopupMenu ) );

	  	reportPopupMenu.addPopupMenuListener( new PopupMenuListener() {

	        public void popupMenuCanceled( PopupMenuEvent e )
	        {
	        }

	        public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
	        {
	            applyButtonStyle( btnRightRep, true );
	            applyButtonStyle( btnLeft, true );
	        }

	        // The report list is rebuilt each time the menu opens, so templates added since the
	        // last open appear without rebuilding the toolbar. A null list leaves the menu empty.
	        public void popupMenuWillBecomeVisible( PopupMenuEvent e )
	        {
	        	JMenuItem[] aux = GetReports();
	        	reportPopupMenu.removeAll();
	        	if ( aux != null )
	                for ( int i = 0; i < aux.length; i++ )
	                    reportPopupMenu.add( aux[ i ] );
	        }} );

	  	// The report dropdown passes null for both options, unlike the update dropdown, which
	  	// takes its options from settings.
	  	DropdownButtonAction ddAction = new DropdownButtonAction( btnLeft, btnRightRep, null, null, reportPopupMenu );
	  	btnRightRep.addActionListener( ddAction );
    }

    public void ChangeProjectSelection( String projectName )
    {
        if ( projectCombo == null )
            return;

        // Selection listener events are muted while the combo is refilled: removeAllItems, addItem
        // and setSelectedItem all fire item events, and each SELECTED event would otherwise run
        // the open-project action for the item being re-added.
        itemListener.suppressEvents();
        projectCombo.removeAllItems();

        ArrayList str = Application.GetApplicationStorage().getRecentProjects();
        // The current project is appended only when the recent-projects list lacks it, so it
        // always appears once in the combo and setSelectedItem can find it. A null recent list
        // yields a combo holding only the current project.
        boolean addCurrent = true;
		if ( str != null )
			if ( str.contains( projectName ) )
				addCurrent = false;

        for ( int i = 0; str != null && i < str.size(); i++ )
        {
	    	String nume = (String)str.get( i );
	    	projectCombo.addItem( nume );
        }

        if ( addCurrent )
        	projectCombo.addItem( projectName );

        projectCombo.setSelectedItem( projectName );
        // Events resume only after the final selection is set, so rebuilding the list never
        // reopens a project. There is no try/finally here, so an exception thrown between suppress
        // and resume leaves the listener muted.
        itemListener.resumeEvents();

        projectCombo.repaint();
    }

    /**
     * Matching ignores case, so "Site" clashes with an existing "site". This keeps project names
     * unique even on file systems that ignore case.
     */
    private static boolean projectNameExists( String newName )
    {
    	ArrayList projects = Application.GetApplicationStorage().getProjectNames( true );
    	for (int i = 0; i < projects.size(); i++)
    	{
			String prjName = (String) projects.get( i );
			if ( prjName.equalsIgnoreCase( newName ) )
				return true;
		}

        return false;
    }

    public static String ValidateProjectName( String newName )
    {
        boolean illegalName = false;
        boolean existsName = false;
        // The loop repeats until the name is both a valid file name and not already used by a
        // project, compared case-insensitively. Each pass shows a warning and then asks again,
        // seeded with the rejected name.
        while ( ( illegalName = ( ! FileUtils.isValidFileName( newName ) ) ) ||
        		( existsName = projectNameExists( newName ) ) )
        {
            // The illegal-name check comes first. Because of the short-circuit, existsName keeps
            // its value from an earlier pass when the name is illegal; the if/else order means the
            // illegal-name message wins anyway.
            Object message = null;
            if ( illegalName )
				message = Message.Arg(Application.GetResourceBundle(), "illegal.project.name");
            else if ( existsName )
				message = new Object[] { Message.Arg(Application.GetResourceBundle(), "new.prj.name1"), Message.Arg(Application.GetResourceBundle(), "new.prj.name2") };
            JOptionPane.showMessageDialog( GetFrame(), message, Message.Arg(Application.GetResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE );

            newName = JOptionPane.showInputDialog( GetFrame(), Message.Arg(Application.GetResourceBundle(), "rename.newname"), newName );
            // Cancelling the input dialog gives null, and the method returns null so callers can
            // tell an abandoned rename from an accepted name.
            if ( newName == null )
				return null;
        }
        return newName;
    }

	private JPanel createProjectPanel()
    {
    	// The panel is built once and cached; later calls return the same instance with its combo
    	// and listener.
    	if ( projectPanel != null )
    		return projectPanel;

        projectPanel = new JPanel( new GridBagLayout() );
        // The data folder is created on first build if absent. The result of mkdirs is not
        // checked.
        String dataFolder = Application.GetApplicationFolder() + "/data";
        File file = new File( dataFolder );
        if ( ! file.exists() )
        {
            file.mkdirs();
        }

        projectCombo = new JComboBox();
        projectCombo.setFocusable( false );

        ArrayList str = Application.GetApplicationStorage().getProjects( false );
        for ( int i = 0; i < str.size(); i++ )
        {
            projectCombo.addItem( str.get( i ) );
        }
        projectCombo.setSelectedItem( context.getProjectName() );
        itemListener = new GuardedItemListener()
        {
            public void itemStateChanged( ItemEvent e )
            {
                // Only SELECTED events open a project; the DESELECTED event fired for the previous
                // item is ignored, as are events while the listener is muted.
                if ( !isSuppressed() && e.getStateChange() == ItemEvent.SELECTED)
                {
                	UserInterface.unlockUI();

                    String projectName = (String) e.getItem();
                    if ( FileUtils.isValidFileName( projectName ) )
                    {
                    	UserInterface.this.getActions().getOpenProjectAction( projectName ).actionPerformed( null );
                    }
                    else
                    {
                    	UserInterface.this.getActions().getOpenProjectAction( projectName ).actionPerformed( null );
                    }
                }
            }
        };
        projectCombo.addItemListener( itemListener );

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets( 2, 2, 2, 2 );

        JLabel label = new JLabel( Message.Arg(resourceBundle, "prj.menu") + ":" );
        projectPanel.add( label, gbc );

        gbc.gridx = 1;
        projectPanel.add( projectCombo, gbc );
        projectPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        return projectPanel;
    }

    public JButton GetSelectAllButton( final SelectableList list )
    {
        SelectAllAction sa = new SelectAllAction( list );
        JButton btnSelectAll = new JButton( sa ); // SelectAllAction
        btnSelectAll.setMargin( getButtonMargin() );
        btnSelectAll.setBorder( BorderFactory.createCompoundBorder( BorderUtils.createOuterBorder(), BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) ) );
        btnSelectAll.setFocusable( false );

        return btnSelectAll;
    }

    public JPanel GetTargetDomainsHeaderPanel( final SelectableList list, JButton gatherButton, String header, boolean gatherFirst )
    {
		final JPanel jp = new JPanel( new BorderLayout() );
        AbstractAction gatherProspects = new com.evdevel.linkmanager.ui.wizard.prospects.ProspectsAction( getProject() );
        JButton btnGatherProspects = new JButton( gatherProspects );
		btnGatherProspects.setMargin( getButtonMargin() );

		JButton btnSelectAll = GetSelectAllButton( list );
		btnGatherProspects.setText( "" );
		if (gatherButton != null)
	        gatherButton.setMargin( getButtonMargin() );
        btnGatherProspects.setIcon( (ImageIcon)gatherProspects.getValue( "TINY_ICON" ) );
        btnGatherProspects.setBorder( BorderFactory.createCompoundBorder( BorderUtils.createOuterBorder(), BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) ) );
        btnGatherProspects.setFocusable( false );

        if ( header == null )
			header = Message.Arg(Application.GetResourceBundle(), "domains");

        JLabel jl = new JLabel( header );
	    jl.setBorder( BorderFactory.createCompoundBorder( BorderUtils.createOuterBorder(), BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) ) );

	    // The grid gets a third column only when an extra gather button is supplied. gatherFirst
	    // swaps the order of the first two buttons.
	    JPanel bp = new JPanel( new GridLayout( 1, gatherButton != null ? 3 : 2 ) );

	    if ( !gatherFirst )
        {
	        bp.add( btnSelectAll );
	        bp.add( btnGatherProspects );
        }
	    else
        {
	    	bp.add( btnGatherProspects );
		    bp.add( btnSelectAll );
        }

	    if ( gatherButton != null )
	    {
		    gatherButton.setBorder( BorderFactory.createCompoundBorder( BorderUtils.createOuterBorder(), BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) ) );
		    bp.add( gatherButton );
	    }

	    jp.add( bp, BorderLayout.EAST );
	    jp.add( jl, BorderLayout.CENTER );

    	return jp;
    }

    private boolean isModeOne()
    {
    	return getProject().getUpdateMode() == 1;
    }

    private boolean isModeZero()
    {
    	return getProject().getUpdateMode() == 0;
    }

    public static void ShowNewProjectStepByStep( boolean noConfirm )
    {
        // Right 3 gates project creation; without it, an access-denied message is shown and no
        // wizard opens.
        if ( ! AbstractApplication.HasRight( 3 ) )
        {
            DisplayAccessDeniedMessage();
            return;
        }

        new NewProjectWizard( noConfirm );
    }

    /**
     * One menu item is built per report template, and global ones get a localized suffix. A click
     * is refused for non-full licenses and ignored while the project is busy.
     */
    public JMenuItem[] GetReports()
    {
    	ArrayList al = getProject().getReportTemplates();
        JMenuItem[] aux = new JMenuItem[ al.size() ];
        for ( int i = 0; i < aux.length; i++ )
        {
            final ReportTemplate template = (ReportTemplate) al.get( i );
            String global = template.isGlobal() ? " (" + Message.Arg ( "report.template.global" ) + ")" : "";
            aux[ i ] = new JMenuItem( template.getName() + global );
            aux[ i ].addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                	if ( ! LicenseManager.isFullVersion() )
                	{
                		DisplayFeatureNotAvailableMessage();
                		return;
                	}

                    if ( getProject().isBusy() )
                        return;

                    getProject().generateReport( template.getKey(), true );
                }
            } );
        }
        return aux;
    }

    /**
     * Clicking one of these items reopens the report wizard on that report, and is ignored while
     * the context is busy.
     */
    public JMenuItem[] GetEditReports()
    {
    	ArrayList al = getProject().getReports();
        JMenuItem[] aux = new JMenuItem[ al.size() ];
        for ( int i = 0; i < aux.length; i++ )
        {
            final Report report = (Report) al.get( i );
            String global = report.isGlobal() ? " (" + Message.Arg ( "report.template.global" ) + ")" : "";
            aux[ i ] = new JMenuItem( report.getName() + global );
            aux[ i ].setIcon( smallIcon );
            aux[ i ].addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    if ( UserInterface.this.context.isBusy() )
                        return;

                    new ReportWizardAction( report ).actionPerformed( null );
                }
            } );
        }
        return aux;
    }

    @Override
    public void DisplayNewPreferences(int tabIndex)
    {
    	DisplayPreferences(tabIndex);
    }

    public void DisplayAboutBox()
    {
        new AboutActionFactory().createAction().actionPerformed(null);
    }

    @Override
    protected boolean isDefaultEnabled()
	{
		return false;
	}

    /**
     * The action is created lazily and cached, so repeated calls share one instance.
     */
    private Action getCreateAction()
    {
    	if ( newReportAction == null )
    		newReportAction = new NewProjectAction();
    	return newReportAction;
    }

    public static void DisplayFeatureNotAvailableMessage()
    {
        new com.evdevel.registration.RegistrationReminder().show();
	}

    public void CreateReportTemplate()
    {
    	if ( ! LicenseManager.isFullVersion() )
    	{
    		DisplayFeatureNotAvailableMessage();
    		return;
    	}
        // The prompt offers two choices: the first opens the template dialog for a new template
        // (null report), the second calls createReport.
        if( context.isBusy() )
            return;
        com.evdevel.ui.prompt.TwoChoicePrompt createReport = new com.evdevel.ui.prompt.TwoChoicePrompt()
        {
            @Override
            public void onFirstChoice()
            {
                ShowReportTemplateDialog( null );
            }

            @Override
            public void onSecondChoice()
            {
                createReport();
            }
        };

        createReport.showPrompt();
    }

    public void ShowReportTemplateDialog( Report report )
    {
        DataResultSet dbr = Application.GetApplicationStorage().openResultSet((Query) null);
        com.evdevel.linkmanager.ui.wizard.reports.ReportTemplateStep atp = new com.evdevel.linkmanager.ui.wizard.reports.ReportTemplateStep(
                getProject(), this, report, dbr );
        WizardStep[] steps = new WizardStep[] { atp };

        // A null report or an id of -1 means a new template, which gets the generic title;
        // otherwise the report name is used.
        String caption = report == null || report.getId() == -1 ?
        		Message.Arg( Application.GetResourceBundle(), "manager.new.title" ) : report.getName();

        final int DefaultWidth = 530;
        final int DefaultHeight = 510;
        int width = DefaultWidth;
        int height = DefaultHeight;
        // On macOS the dialog is 610x550 and on Linux 610x530, against 530x510 elsewhere, giving
        // room for those platforms' larger default widgets.
        if (Platform.isMac())
        {
        	width = 610;
        	height = 550;
        }
        else if(Platform.isLinux())
        {
        	width = 610;
        	height = 530;
        }

        com.evdevel.ui.wizard.dialog.WizardDialog adp = new com.evdevel.ui.wizard.dialog.WizardDialog( steps, "", width, height, GetFrame(), caption, getContextHelp(), false, true );
        try {
            adp.showWizard();
        } catch (Exception ex) {
            AbstractApplication.Log( Level.INFO, "Error occured while running new report wizard", ex);
        }
    }

    /**
     * The queue is cleared and dropped. After this, the FinishedUpdatingCurrent and
     * FinishedGeneratingCurrent callbacks become no-ops until a new queue is set.
     */
    public void StopMultipleUpdate()
    {
        if (multipleUpdater == null)
            return;
        multipleUpdater.clearQueue();
        multipleUpdater = null;
    }

    /**
     * This is called when one project's update ends. It does nothing unless a multi-project update
     * is queued, and mustContinue is passed on to the queue.
     */
    public void FinishedUpdatingCurrent(boolean mustContinue)
    {
        if (multipleUpdater == null)
            return;
        multipleUpdater.requestUpdate(mustContinue);
    }

    /**
     * This is the counterpart of FinishedUpdatingCurrent for the end of generation or save; it
     * advances the queue through requestUpdateAfterSave instead.
     */
    public void FinishedGeneratingCurrent(boolean mustContinue)
    {
        if (multipleUpdater == null)
            return;
        multipleUpdater.requestUpdateAfterSave(mustContinue);
    }

    /**
     * Membership is decided by equal hashCode values, not equals, so two distinct objects whose
     * hashes collide count as a match. A null element or null obj throws NullPointerException, and
     * an empty list gives false.
     */
    public static boolean ListContainsObjectByHash(Object[] list, Object obj)
    {
        boolean contains = false;
        for (int i = 0; i < list.length; i++)
        {
            Object element = (Object)list[i];
            if (element.hashCode() == obj.hashCode())
            {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public static boolean ListContainsObjectByHash(Collection list, Object obj)
    {
        boolean contains = false;
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            Object element = (Object) it.next();
            if (element.hashCode() == obj.hashCode())
            {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Same hash-only matching as above, against a hash value the caller has already computed. Null
     * elements throw, and an empty list gives false.
     */
    public static boolean ListContainsHash(Object[] list, int hashCode)
    {
        boolean contains = false;
        for (int i = 0; i < list.length; i++)
        {
            Object element = (Object)list[i];
            if (element.hashCode() == hashCode)
            {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public static boolean ListContainsHash(Collection list, int hashCode)
    {
        boolean contains = false;
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            Object element = (Object) it.next();
            if (element.hashCode() == hashCode)
            {
                contains = true;
                break;
            }
        }
        return contains;
    }

	public void SetContactInfoUpdateRunning(boolean running)
	{
		updateRunning = running;
	}

	public boolean IsContactInfoUpdateRunning()
	{
		return updateRunning;
	}

    /**
     * Only one contact-info update may run at a time. A second request while the flag is set shows
     * a warning and is dropped rather than queued.
     */
    public void UpdateContactInfo( ArrayList indexes, ContactDetailsUpdater contactDetailsUpdater )
    {
        if( IsContactInfoUpdateRunning() )
        {
            JOptionPane.showMessageDialog( GetFrame(),
                    Message.Arg(Application.GetResourceBundle(), "update.contact.inprogress"),
                    Message.Arg(Application.GetResourceBundle(), "warning"),
                    JOptionPane.WARNING_MESSAGE );
            return;
        }
        // The flag is set before the update starts so that a re-entrant call during the update is
        // refused. It is cleared only through SetContactInfoUpdateRunning(false).
        updateRunning = true;
		comboBox.update( indexes, contactDetailsUpdater );
    }

    public void ShowLinkPage()
    {
    	if ( ! LicenseManager.isFullVersion() )
    	{
    		DisplayFeatureNotAvailableMessage();
    		return;
    	}

        LinkPageStep linkPageBuilder = new LinkPageStep( getProject() );
        SimpleWizardDialog dlg = new SimpleWizardDialog(
                new WizardStep[] { linkPageBuilder },
                "",
                500, 400,
                GetFrame(),
                Message.Arg(Application.GetResourceBundle(), "gen.linkpages"),
                getContextHelp(), false, false, null );
        try {
            dlg.showWizard();
        } catch (Exception e) {
        }
    }

    public void ShowLinkPageHTMLManager()
	{
    	if ( ! LicenseManager.isFullVersion() )
    	{
    		DisplayFeatureNotAvailableMessage();
    		return;
    	}

		new LinkPageHtmlManager();
    }

    @Override
    public void LoginNewUser( UserProfile profile )
    {
    	// The current session is closed before logging in, so a failed login leaves no session
    	// open and the title and project stay unchanged.
    	Application.GetApplicationStorage().closeSession();

        if ( !Application.GetApplicationStorage().login( profile ) )
            return;

        // -1 is passed to SetTitle on login; onLogin runs only after a successful login.
        SetTitle( getProject(), -1 );
        getProject().onLogin();
    }

    @Override
    protected Action createMainAction()
    {
        return new ProjectActionFactory( getProject(), this ).createAction();
    }

    @Override
    protected com.evdevel.core.Handler createHandler()
    {
        return null;
    }
}
