package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BaseThread;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.ApplicationStorage;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectData;
import com.evdevel.linkmanager.registration.RegistrationDialog;
import com.evdevel.linkmanager.reports.Report;
import com.evdevel.linkmanager.ui.categories.CategoryManagerDialog;
import com.evdevel.linkmanager.ui.update.UpdateDialog;
import com.evdevel.linkmanager.ui.update.options.UpdateOptions;
import com.evdevel.reporting.ReportOptions;
import com.evdevel.ui.WindowUtils;
import com.evdevel.ui.chooser.ReportTypeChooser;
import com.evdevel.ui.chooser.ReportTypeItem;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.util.DateUtils;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.LinkMouseListener;
import com.evdevel.util.Message;
import com.evdevel.util.MessageDialog;
import com.evdevel.util.OsUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class UserInterface extends WindowUtils implements
		IMacOSXHandlersImpl, IContextHelpListener {

	public static final ResourceBundle resourceBundle = Application
			.GetResourceBundle();

	ViewSelector viewSelector;

	public static String GetSimpleResource(String resource) {
		return Message.Arg(AbstractApplication.GetResourceBundle(), resource);
	}

	/**
	 * getSystemResource resolves the path through the system class loader, so the image must be on
	 * the application class path.
	 */
	public static ImageIcon GetImageIcon(String resource) {
		return new ImageIcon(ClassLoader.getSystemResource(resource));
	}

	/**
	 * Builds a flat, borderless help button that opens context help when clicked. It is set
	 * non-focusable so that clicking it does not take focus away from the field the help is meant
	 * for.
	 */
	public JButton GetContextHelpButton() {

		JButton contextHelp = new JButton(GetImageIcon("com/evdevel/ui/help16.png")); //$NON-NLS-1$
		contextHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		contextHelp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showContextHelp();
			}
		});
		contextHelp.setFocusable(false);
		contextHelp.setToolTipText(GetSimpleResource("dynamic.help")); //$NON-NLS-1$
		contextHelp.setMargin(new Insets(0, 0, 0, 0));
		contextHelp.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 3));
		contextHelp.setContentAreaFilled(false);
		return contextHelp;
	}

	class ManageCategoriesAction extends AbstractAction {

		public ManageCategoriesAction() {
			super();
			putValue(NAME, Message.Arg(Application.GetResourceBundle(),
					"manage.categories")); //$NON-NLS-1$
		}

		/**
		 * Requires right 5. Project data is read on a BaseThread, and the dialog is then built and
		 * shown back on the event thread through invokeLater.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (!AbstractApplication.HasRight(5)) {
				showNoRightsMessage();
				return;
			}

			// load the categories off the event thread
			new BaseThread() {
				@Override
				public void run() {

					// get categories
					final Vector categories = ((ProjectData) getProject().getProjectData())
							.getCategories();

					// open the Manage Categories dialog
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							CategoryManagerDialog dialog = new CategoryManagerDialog(
									categories, getProject());
							dialog.showDialog();
						}
					});

				}
			}.start();

		}
	}
	
	/*
	 * UPDATE Menu
	 */
	class UpdateMenuAction extends AbstractAction {
		public UpdateMenuAction() {
			super();
			putValue(NAME, Message.Arg(resourceBundle, "update.menu")); //$NON-NLS-1$
			putValue(SHORT_DESCRIPTION, Message.Arg(resourceBundle,
					"update.menu")); //$NON-NLS-1$
		}

		/**
		 * Does nothing while the project is already updating or busy. Otherwise it opens the
		 * update dialog for the current project, owned by dialogOwner.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (getProject().isUpdating() || getProject().isBusy()) {
				return;
			}
			
			new UpdateDialog(
					new UpdateOptions(getProject()),
					true,
					null,
					Message.Arg(resourceBundle, "update.menu"),
					true,
					0,
					0,
					0,
					dialogOwner, null);
			
		}
	}
	
	/**
	 * Runs the update action directly with a null event. actionPerformed never reads the event, so
	 * this is the same as choosing the menu item.
	 */
	public void StartUpdate() {
		new UpdateMenuAction().actionPerformed(null);
	}
	
	/**
	 * Shows the new-version notice at most once per suppression window. The stored value is a day
	 * number before which the dialog stays hidden. A value of 0 means no suppression was ever
	 * stored.
	 */
	public static void ShowNewVersionDialog(String ver){
		
		DateUtils du = new DateUtils();
		int date = du.getDayNumber();
				
		ApplicationStorage store = Application.GetStorage();
		int nextDate = store.getInt("UserInterface.ShowNewVersionDate", 0); //$NON-NLS-1$
		// The dialog stays hidden while today's day number is not past the stored value. For
		// example, with a stored value of 1010 it stays hidden through day 1010 and is shown again
		// from day 1011.
		if (nextDate != 0 && nextDate >= date) 
			return;
		// Becomes true only for a licensed copy whose maintenance has expired. In that case the
		// later block about the companion product is skipped.
		boolean renewLicense = false;
		String renewReason = null;
		
		// Trial copies get their own message (newapp.msg3). Licensed copies get a message about
		// maintenance, with the expiration date filled in as argument 0.
		if(!LicenseManager.isTrial()){
			Object[] objs = new Object[1];
			String dateStr = Application.GetDateFormatter().format(new DateUtils(LicenseManager.getMaintenanceExpiration()).toDate());
			objs[0] = dateStr;
			if( LicenseManager.isMaintenanceExpired()){
				renewReason = Message.Arg(resourceBundle, "newapp.msg2", objs); //$NON-NLS-1$
				renewLicense = true;
			} else{
				renewReason = Message.Arg(resourceBundle, "newapp.msg1", objs); //$NON-NLS-1$
			}
		}else{
			renewReason = Message.Arg(resourceBundle, "newapp.msg3");//$NON-NLS-1$
		}
		
		JLabel msgLabel = new JLabel("<html><b>"+Message.Arg(resourceBundle, "newapp.msg",ver)+"</b></html>");//$NON-NLS-1$ //$NON-NLS-2$
		String title = Message.Arg(resourceBundle,"newapp.title"); //$NON-NLS-1$
		
		JLabel reasonLabel = new JLabel( "<html>"+ renewReason + "</html>");//$NON-NLS-1$ //$NON-NLS-2$
		
		JLabel linkLabel = new JLabel(Message.Arg(Application.GetResourceBundle(),"download.now",ver)); //$NON-NLS-1$
		linkLabel.setForeground(Color.blue.darker());
		linkLabel.addMouseListener(new LinkMouseListener(linkLabel, Application.GetBrowserOpener(), "http://www.product-home.example/download.html")); //$NON-NLS-1$

		JCheckBox doNotShowAgainCheckBox = new JCheckBox(Message.Arg(resourceBundle,"do.not.show.again")); //$NON-NLS-1$ 
		doNotShowAgainCheckBox.setFocusable(false);
		
		JLabel renewLabel = new JLabel(Message.Arg(Application.GetResourceBundle(),"maintenance.purchase")); //$NON-NLS-1$
		renewLabel.setForeground(Color.blue.darker());
		renewLabel.addMouseListener(new LinkMouseListener(renewLabel, Application.GetBrowserOpener(), RegistrationDialog.getMaintenancePurchaseUrl()));
		
		JLabel whatNewLabel = new JLabel(Message.Arg(Application.GetResourceBundle(),"whats.new",ver)); //$NON-NLS-1$
		whatNewLabel.setForeground(Color.blue.darker());
		whatNewLabel.addMouseListener(new LinkMouseListener(whatNewLabel, Application.GetBrowserOpener(), "http://www.product-home.example/version-history.html")); //$NON-NLS-1$
		
		ImageIcon image = new ImageIcon (ClassLoader.getSystemResource("com/evdevel/registration/step4alm.png")); //$NON-NLS-1$
		
		JLabel imageLable = new JLabel(image);
		imageLable.setBorder(BorderFactory.createLineBorder(Color.black));
		final MessageDialog messageDialog = new MessageDialog(GetFrame(), title, true);
		JButton closeButton = new JButton(close);
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				messageDialog.setVisible(false);
			}
		});
		
		JButton helpButton = new JButton(help);
		
		JPanel pButtons = new JPanel(new BorderLayout());
		String west = BorderLayout.WEST;
		pButtons.add(helpButton, west);
		String east = BorderLayout.EAST;
		pButtons.add(closeButton, east);
		
		Color lineColor = new JSeparator().getForeground();
		pButtons.setBorder(BorderFactory.createCompoundBorder(BorderFactory
						.createMatteBorder(1, 0, 0, 0, lineColor), 
						BorderFactory.createEmptyBorder(3, 5, 3, 5)));
		

		JPanel opPanel = (JPanel) messageDialog.getContentPane();
		String source = BorderLayout.SOUTH;
		opPanel.setLayout(new BorderLayout());
		opPanel.add(pButtons, source);
		// set center panel
		JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
		
		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.add(imageLable, BorderLayout.NORTH);
		mainPanel.add(wrapper, BorderLayout.WEST);

		JPanel msgPanel = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = 0;

		c.insets = new Insets(0, 15, 3, 3);

		msgPanel.add(Box.createVerticalStrut(10), c);
		c.gridy++;
		msgPanel.add(msgLabel, c);
		c.gridy++;
		msgPanel.add(Box.createVerticalStrut(10), c);
		c.gridy++;
		c.insets = new Insets(0, 30, 3, 3);
		msgPanel.add(linkLabel, c);
		c.gridy++;
		msgPanel.add( whatNewLabel, c);
		c.gridy++;
		msgPanel.add(Box.createVerticalStrut(10), c);
		
		// Every row below advances gridy before it is added, so each link takes its own row in the
		// single column. Which links appear depends on whether the copy is a trial, whether
		// maintenance has expired, and whether the edition is the top one.
		if( !LicenseManager.isTrial()){
			if( LicenseManager.isMaintenanceExpired()){
				JLabel reasonText = new JLabel(Message.Arg(Application.GetResourceBundle(),"why.renew")); //$NON-NLS-1$
				reasonText.setForeground(Color.blue.darker());
				reasonText.addMouseListener(new LinkMouseListener(reasonText, Application.GetBrowserOpener(), RegistrationDialog.whyRenewUrl));
				c.gridy++;
				msgPanel.add(reasonText, c);
				c.gridy++;
				msgPanel.add(renewLabel, c);
				JLabel maintLink = new JLabel(Message.Arg(Application.GetResourceBundle(),"about.maintenance")); //$NON-NLS-1$
				maintLink.setForeground(Color.blue.darker());
				maintLink.addMouseListener(new LinkMouseListener(maintLink, Application.GetBrowserOpener(), RegistrationDialog.aboutMaintenanceUrl));
				c.gridy++;
				msgPanel.add(maintLink,c );
			}else{
				if( !LicenseManager.isTopEdition() )
				{
					JLabel upgradeLabel = new JLabel(Message.Arg(Application.GetResourceBundle(),"upgrade.my.license"));//$NON-NLS-1$
					upgradeLabel.addMouseListener(new LinkMouseListener(upgradeLabel, Application.GetBrowserOpener(), "http://www.product-home.example/upgrade.html")); //$NON-NLS-1$
					c.gridy++;
					msgPanel.add(upgradeLabel, c);
					
					JLabel diffLink = new JLabel(Message.Arg(Application.GetResourceBundle(),"version.dif")); //$NON-NLS-1$
					diffLink.addMouseListener(new LinkMouseListener(diffLink, Application.GetBrowserOpener(), "http://www.product-home.example/feats-list.html")); //$NON-NLS-1$
					c.gridy++;
					msgPanel.add(diffLink, c );
				}
			}
		}else{
			JLabel purchase = new JLabel(Message.Arg(Application.GetResourceBundle(),"app.purchase")); //$NON-NLS-1$
			purchase.addMouseListener(new LinkMouseListener(purchase, Application.GetBrowserOpener(), RegistrationDialog.purchaseUrl));
			c.gridy++;
			msgPanel.add(purchase, c);
			JLabel purchase2 = new JLabel(Message.Arg(Application.GetResourceBundle(),"why.purchase")); //$NON-NLS-1$
			purchase2.addMouseListener(new LinkMouseListener(purchase2, Application.GetBrowserOpener(), "http://www.product-home.example/testimonials.html")); //$NON-NLS-1$
			c.gridy++;
			msgPanel.add(purchase2, c);
			JLabel purchase3 = new JLabel(Message.Arg(Application.GetResourceBundle(),"lic.policy")); //$NON-NLS-1$
			purchase3.addMouseListener(new LinkMouseListener(purchase3, Application.GetBrowserOpener(), "http://www.product-home.example/licenses.html")); //$NON-NLS-1$ 
			c.gridy++;
			msgPanel.add(purchase3, c);
		}
		
		//add link to faqs
		JLabel faq = new JLabel(Message.Arg(Application.GetResourceBundle(),"faq")); //$NON-NLS-1$
		faq.addMouseListener(new LinkMouseListener(faq, Application.GetBrowserOpener(), "http://www.product-home.example/faqs.html")); //$NON-NLS-1$
		c.gridy++;
		msgPanel.add(faq, c );
		c.gridy++;
		msgPanel.add(Box.createVerticalStrut(10), c);
		// The glue row takes all the extra vertical space (weighty 1, fill BOTH). This keeps the
		// rows above at the top and the rows below at the bottom when the dialog is taller than
		// needed.
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.gridy++;
		msgPanel.add(Box.createVerticalGlue(), c);
		
		// Resets fill, insets and weight after the glue row, so the later rows do not stretch
		// vertically and go back to the outer 15-pixel indent.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 15, 3, 3);
		c.weighty = 0;
		if( !LicenseManager.isTrial())
		{
			c.gridy++;
			msgPanel.add(reasonLabel, c);
		}
		
		if( !renewLicense ){
			c.gridy++;
			msgPanel.add(Box.createVerticalStrut(5), c);
			JLabel awrMessageLabel = new JLabel(toHtml(Message.Arg(Application.GetResourceBundle(),"awr.text"))); //$NON-NLS-1$ 
			c.gridy++;
			msgPanel.add(awrMessageLabel, c);
			JLabel clickHere = new JLabel(toHtml(Message.Arg(Application.GetResourceBundle(),"click.details"))); //$NON-NLS-1$
			clickHere.addMouseListener(new LinkMouseListener(clickHere, Application.GetBrowserOpener(), "http://www.companion-product.example")); //$NON-NLS-1$
			c.gridy++;
			msgPanel.add(clickHere, c);
		}
		
		c.fill = GridBagConstraints.NONE;
		c.gridy++;
		msgPanel.add(Box.createVerticalStrut(10), c);

		c.gridy++;
		doNotShowAgainCheckBox.setBorder(BorderFactory.createEmptyBorder());
		msgPanel.add(doNotShowAgainCheckBox, c);
		
		c.gridy++;
		msgPanel.add(Box.createVerticalStrut(10), c);
		
		mainPanel.add(msgPanel, BorderLayout.CENTER);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		opPanel.add(mainPanel, BorderLayout.CENTER);

		// pack is called first so the height fits the content; the width is then fixed. Outside
		// macOS the width is 550 instead of 500 and 10 pixels of height are added. For example, a
		// packed height of 400 becomes 500 by 400 on macOS and 550 by 410 elsewhere.
		messageDialog.pack();
		int w = 500; 
		int h = messageDialog.getHeight();
		if( !OsUtils.isMacOs()){
			w = 550;
			h += 10;
		}
		messageDialog.setSize(w ,h);
		messageDialog.setLocationRelativeTo(GetFrame());
		// The dialog is modal, so this call blocks until it is closed, and only then is the
		// checkbox state read below.
		messageDialog.setVisible(true);
		
		// Ticking the checkbox hides the dialog for ten more days. For example, if it is shown on
		// day 1000, the stored value becomes 1010 and the dialog next appears on day 1011.
		if(doNotShowAgainCheckBox.isSelected())
			store.setInt("UserInterface.ShowNewVersionDate", date + 10); //$NON-NLS-1$
	}
	
	/**
	 * Requires right 5. The list order below is the order in which report types are offered in the
	 * chooser.
	 */
	private void createReport() {
		if (!AbstractApplication.HasRight(5)) {
			showNoRightsMessage();
			return;
		}
		Vector reportItems = new Vector();
		
		// se2, simple
		reportItems.add(new ReportTypeItem(Message.Arg(Application
				.GetResourceBundle(), "se2.simple"), //$NON-NLS-1$
				Message.Arg(Application.GetResourceBundle(), "se2.simple.desc"), //$NON-NLS-1$
				new ImageIcon(ClassLoader
						.getSystemResource("com/evdevel/linkmanager/ui/se2-th.png")), //$NON-NLS-1$
				new ImageIcon(ClassLoader
						.getSystemResource("com/evdevel/linkmanager/ui/se2-large.png"))) {//$NON-NLS-1$
			@Override
			public ReportOptions createOptions() {
				// Both search-engine reports use Report type 2 and differ only by variant: 0 here
				// and 1 for the se1 item.
				Report report = new Report(-1, 2);
				report.setVariant(0);
				return report;
			}
		});
		
		// verified referrers
		reportItems
				.add(new ReportTypeItem(Message.Arg(Application
						.GetResourceBundle(), "verified.referrers"), //$NON-NLS-1$
						Message.Arg(Application.GetResourceBundle(),
								"verified.referrers.desc"), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/referrers-th.png")), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/referrers-large.png"))) {//$NON-NLS-1$
					@Override
					public ReportOptions createOptions() {
						return new Report(-1, 1);
					}
				});
		// link text simple
		reportItems
				.add(new ReportTypeItem(Message.Arg(Application
						.GetResourceBundle(), "link.text.simple"), //$NON-NLS-1$
						Message.Arg(Application.GetResourceBundle(),
								"link.text.simple.desc"), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/lt-th.png")), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/lt-large.png"))) {//$NON-NLS-1$
					@Override
					public ReportOptions createOptions() {
						return new Report(-1, 3);
					}
				});
		// refered by SE simple
		reportItems
				.add(new ReportTypeItem(
						Message.Arg(Application.GetResourceBundle(),
								"ref.by.se.simple"), //$NON-NLS-1$
						Message.Arg(Application.GetResourceBundle(),
								"ref.by.se.simple.desc"), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/ref-by-se-th.png")), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/ref-by-se-large.png"))) {//$NON-NLS-1$
					@Override
					public ReportOptions createOptions() {
						return new Report(-1, 7);
					}
					
				});
		// link text overview
		reportItems
							.add(new ReportTypeItem(Message.Arg(Application
									.GetResourceBundle(), "link.text.ovr.simple"), //$NON-NLS-1$
									Message.Arg(Application.GetResourceBundle(),
											"link.text.ovr.simple.desc"), //$NON-NLS-1$
									new ImageIcon(
											ClassLoader
													.getSystemResource("com/evdevel/linkmanager/ui/lt-ovr-th.png")), //$NON-NLS-1$
									new ImageIcon(
											ClassLoader
													.getSystemResource("com/evdevel/linkmanager/ui/lt-ovr-large.png"))) {//$NON-NLS-1$
								@Override
								public ReportOptions createOptions() {
									return new Report(-1, 5);
								}
							});
		// verified referrers, advanced
		reportItems
				.add(new ReportTypeItem(Message.Arg(Application
						.GetResourceBundle(), "verified.referrers.adv"), //$NON-NLS-1$
						Message.Arg(Application.GetResourceBundle(),
								"verified.referrers.adv.desc"), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/referrers-adv-th.png")), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/referrers-adv-large.png"))) {//$NON-NLS-1$
					@Override
					public ReportOptions createOptions() {
						// The two advanced referrer reports both use type 1 with URL and text
						// filter types 0. They differ only by path mode, 2 here and 3 in the
						// second variant.
						Report repOpt = new Report(-1, 1);
						repOpt.setAdvanced(true);
						repOpt.setUrlFilterType(0);
						repOpt.setTextFilterType(0);
						repOpt.setPathMode(2);
						return repOpt; 
					}
				});
		
		// verified referrers, advanced (second variant)
				reportItems
						.add(new ReportTypeItem(Message.Arg(Application.GetResourceBundle(),
								"verified.referrers.adv1"), //$NON-NLS-1$
								Message.Arg(Application.GetResourceBundle(),
										"verified.referrers.adv1.desc"), //$NON-NLS-1$
								new ImageIcon(
										ClassLoader
												.getSystemResource("com/evdevel/linkmanager/ui/referrers-adv1-th.png")), //$NON-NLS-1$
								new ImageIcon(
										ClassLoader
												.getSystemResource("com/evdevel/linkmanager/ui/referrers-adv1-large.png"))) {//$NON-NLS-1$
							@Override
							public ReportOptions createOptions() {
								Report repOpt = new Report(-1, 1);
								repOpt.setAdvanced(true);
								repOpt.setUrlFilterType(0);
								repOpt.setTextFilterType(0);
								repOpt.setPathMode(3);
								return repOpt; 
							}
						});			
		// domains info simple
		reportItems
				.add(new ReportTypeItem(Message.Arg(Application
						.GetResourceBundle(), "domains.info.simple"), //$NON-NLS-1$
						Message.Arg(Application.GetResourceBundle(),
								"domains.info.simple.desc"), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/domains-th.png")), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/domains-large.png"))) {//$NON-NLS-1$
					@Override
					public ReportOptions createOptions() {
						return new Report(-1, 6);
					}
				});
		// referrer information simple
		reportItems
				.add(new ReportTypeItem(Message.Arg(Application
						.GetResourceBundle(), "ref.info.simple"), //$NON-NLS-1$
						Message.Arg(Application.GetResourceBundle(),
								"ref.info.simple.desc"), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/ref-info-th.png")), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/ref-info-large.png"))) {//$NON-NLS-1$
					@Override
					public ReportOptions createOptions() {
						return new Report(-1, 8);
					}
				});
		//possible referrers simple 
		reportItems
				.add(new ReportTypeItem(Message.Arg(Application
						.GetResourceBundle(), "possible.referrers"), //$NON-NLS-1$
						Message.Arg(Application.GetResourceBundle(),
								"possible.referrers.desc"), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/unverified-th.png")), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/unverified-large.png"))) {//$NON-NLS-1$
					@Override
					public ReportOptions createOptions() {
						return new Report(-1, 0);
					}
				});
		// se1, simple
		reportItems.add(new ReportTypeItem(Message.Arg(Application
				.GetResourceBundle(), "se1.simple"), //$NON-NLS-1$
				Message.Arg(Application.GetResourceBundle(), "se1.simple.desc"), //$NON-NLS-1$
				new ImageIcon(ClassLoader
						.getSystemResource("com/evdevel/linkmanager/ui/se1-th.png")), //$NON-NLS-1$
				new ImageIcon(ClassLoader
						.getSystemResource("com/evdevel/linkmanager/ui/se1-large.png"))) {//$NON-NLS-1$
			@Override
			public ReportOptions createOptions() {
				Report report = new Report(-1, 2);
				report.setVariant(1);
				return report;
			}
		});
		
		// let the user choose a report type and a name
		ReportTypeChooser chooser = new ReportTypeChooser(reportItems);
		ReportTypeItem item = null;
		String name = null;
		// Reopens the type chooser each time the name prompt is cancelled. The method exits only
		// when the chooser itself returns no selection, and leaves the loop only once both a type
		// and a name have been given.
		while (true) {
			chooser.showDialog();
			item = chooser.getSelectedItem();
			if (item == null) {
				return;
			}
			
			name = askReportName();
			if (name != null) {
				break;
			}
		}

		// create report from selected type
		Report report = (Report) item.createOptions();
		// Default columns are set before initialize, so that initialize sees them along with the
		// project's scope, the stored preferences and the report defaults.
		report.setPrimaryColumn(ReportOptions.DEFAULT_PRIMARY_COLUMN);
		report.setSecondaryColumn(ReportOptions.DEFAULT_SECONDARY_COLUMN);
		report.addColumn(ReportOptions.DEFAULT_PRIMARY_COLUMN);
		report.addColumn(ReportOptions.DEFAULT_SECONDARY_COLUMN);
		report.initialize(
				currentProject.getProjectData().getReportScope(),
				AbstractApplication.GetApplicationStorage().getReportPreferences(),
				currentProject
						.getReportDefaults());
		report.setName(name);
		
		// add report to project
		report.setProject(currentProject);
		((Project) this.currentProject).addReport(report);
	}


	/**
	 * Prompts until the user cancels (null) or enters a non-blank name not already used by a
	 * report in the current project. Each rejected entry shows a warning and recurses, so the call
	 * stack grows by one frame per rejected attempt.
	 */
	private String askReportName() {
		String name = JOptionPane.showInputDialog(WindowUtils.GetFrame(),
				Message.Arg(Application.GetResourceBundle(), "new.report.name")); //$NON-NLS-1$

		// cancel has been pressed
		if (name == null) {
			return null;
		}

		// check empty name
		if (name.trim().length() == 0) {
			JOptionPane.showMessageDialog(GetFrame(), Message
					.Arg(Application
					.GetResourceBundle(), "name.not.empty"), Message
					.Arg(Application.GetResourceBundle(),
							"warning"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
			return askReportName();
		}
		
		// check if the name already exists
		if (((Project) this.currentProject).reportNameExists(name) == true) {
			JOptionPane.showMessageDialog(GetFrame(), Message.Arg(
					Application.GetResourceBundle(), "duplicate.name"), //$NON-NLS-1$
					Message.Arg(
					Application.GetResourceBundle(),
					"warning"), //$NON-NLS-1$
					JOptionPane.WARNING_MESSAGE);
			return askReportName();
		}

		// Returns the trimmed text, so "  Links  " becomes the report name "Links". Empty or blank
		// input never reaches this point.
		return name.trim();
	}

}
