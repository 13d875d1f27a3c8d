/*
 * Shows a modal dialog with an image on the left, a red title, a message built from a count, two
 * clickable labels that open the given URLs, and one button below a separator. The constructor
 * assembles the content pane in BorderLayout regions: SetImage fills WEST, the button row fills
 * SOUTH, and SetMessageAndLinks fills CENTER. It then packs, fixes the width at 470 and centres
 * the dialog on screen. Every dialog is owned by one shared, undecorated, zero-size FalseFrame
 * that is created when the class loads and carries the application icon. The overridden setVisible
 * shows and hides that frame together with the dialog.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class TooManyAppsRunningDialog extends JDialog
{
	private JPanel mPanel;
	private String mLicensingPolicyURL;
	private String mPurchaseURL;
	private int mCount;
	private boolean mExitOnClose;

	public TooManyAppsRunningDialog(String licensingPolicyURL, String purchaseURL, int count, boolean exitOnClose)
	{
		// mFalseFrame is already set here because the static block runs when the class loads,
		// before any constructor. Passing true makes the dialog modal, so showing it blocks until
		// it is hidden.
		super(mFalseFrame, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"), true);

		mPurchaseURL = purchaseURL;
		mLicensingPolicyURL = licensingPolicyURL;

		mCount = count;
		mExitOnClose = exitOnClose;

		// mPanel must be assigned before SetImage and SetMessageAndLinks run, because both add
		// their panels to it.
		mPanel = (JPanel) getContentPane();
		mPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		mPanel.setLayout(new BorderLayout(5, 5));

		SetImage();

		// The single button is labelled with the "menu.exit" string when the dialog exits on close
		// and with the "skip.tutorial" string otherwise.
		JButton buttonOK = new JButton(mExitOnClose ? LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "menu.exit") : LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "skip.tutorial"));
		buttonOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// This goes through the overridden setVisible, so the owner frame is hidden too;
				// the application exits only afterwards, and only when mExitOnClose is set.
				TooManyAppsRunningDialog.this.setVisible(false);
				if (mExitOnClose)
					AbstractApplication.Exit(-7);
			}
		});

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttonPanel.add(buttonOK);

		JPanel south = new JPanel(new BorderLayout(3, 3));
		south.add(buttonPanel, BorderLayout.CENTER);
		south.add(new SunkenSeparator(), BorderLayout.NORTH);
		mPanel.add(south, BorderLayout.SOUTH);

		SetMessageAndLinks();
		// pack sets the height from the preferred sizes, and setSize then keeps that height while
		// forcing the width to 470.
		pack();
		setSize(470, getHeight());

		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// On a 1920x1080 screen a 470x300 dialog is placed at (725, 390).
		setLocation((d.width - this.getWidth()) / 2, (d.height - this.getHeight()) / 2);
	}

	private void SetImage()
	{
		String path = "com/evdevel/ui/images/";
		String imageName = "";
		// Application type 0 selects step4.png, and any other type selects step4alm.png from the
		// same classpath folder.
		if (AbstractApplication.GetApplicationType() == 0)
			imageName = path + "step4.png";
		else
			imageName = path + "step4alm.png";

		URL url = ClassLoader.getSystemResource(imageName);
		ImageIcon icon = new ImageIcon(url);

		JLabel label = new JLabel();
		label.setIcon(icon);
		label.setBorder(BorderFactory.createLineBorder(Color.black));
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		label.setVerticalAlignment(SwingConstants.TOP);

		// Placing the label at NORTH of its own panel keeps the image at its natural size at the
		// top, instead of stretching it to the height of the WEST region.
		JPanel imagePanel = new JPanel(new BorderLayout());
		imagePanel.add(label, BorderLayout.NORTH);

		mPanel.add(imagePanel, BorderLayout.WEST);
	}

	private void SetMessageAndLinks()
	{
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new GridBagLayout());
		// One constraints object is reused for every row; this works because GridBagLayout stores
		// a copy of the constraints on each add. Each component therefore lands on its own gridy
		// row in a single column.
		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.weightx = 1;
		gc.gridx = 0;
		gc.gridy = 0;
		gc.insets = new Insets(0, 15, 3, 3);

		contentPanel.add(Box.createVerticalStrut(10), gc);
		JLabel item = new JLabel("<html><b><font color=red>" + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "too.many.users.title") + "</font></b></html>");
		gc.gridy++;
		contentPanel.add(item, gc);
		gc.gridy++;
		contentPanel.add(Box.createVerticalStrut(5), gc);

		String message = "";
		// For a count of 1 the "too.many.users.one" text is inserted into "too.many.users". For a
		// count of 3, "too.many.users.more" is first formatted with 3, and that result is
		// inserted.
		if (mCount == 1)
			message = LocalizedStrings.format(AbstractApplication.getResourceBundle(), "too.many.users", LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "too.many.users.one"));
		else
			message = LocalizedStrings.format(AbstractApplication.getResourceBundle(), "too.many.users", LocalizedStrings.format(AbstractApplication.getResourceBundle(), "too.many.users.more", Integer.valueOf(mCount)));
		JLabel item2 = new JLabel(AbstractUserInterface.wrapHtml(message));
		gc.gridy++;
		contentPanel.add(item2, gc);

		gc.gridy++;
		contentPanel.add(Box.createVerticalStrut(5), gc);

		JLabel item3 = new JLabel(AbstractUserInterface.wrapHtml(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "too.many.users1")));
		gc.gridy++;
		contentPanel.add(item3, gc);

		// Link 1
		JLabel linkLbl = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "lic.policy"));
		linkLbl.addMouseListener(new HyperlinkMouseHandler(linkLbl, AbstractApplication.GetBrowserOpener(), mLicensingPolicyURL));

		gc.gridy++;
		// Link rows get a left inset of 30 instead of 15, so they sit indented under the text
		// above them.
		gc.insets = new Insets(0, 30, 3, 3);
		contentPanel.add(linkLbl, gc);

		gc.gridy++;
		contentPanel.add(Box.createVerticalStrut(10), gc);

		gc.insets = new Insets(0, 15, 3, 3);
		JLabel item4 = new JLabel(AbstractUserInterface.wrapHtml(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "too.many.users2")));
		gc.gridy++;
		contentPanel.add(item4, gc);

		gc.gridy++;
		gc.insets = new Insets(0, 30, 3, 3);
		JLabel linkLbl2 = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "online.store"));
		linkLbl2.addMouseListener(new HyperlinkMouseHandler(linkLbl2, AbstractApplication.GetBrowserOpener(), mPurchaseURL));
		gc.gridy++;
		contentPanel.add(linkLbl2, gc);
		// The text inset is restored so the rows that follow line up with the message rows again.
		gc.insets = new Insets(0, 15, 3, 3);

		gc.gridy++;
		contentPanel.add(Box.createVerticalStrut(5), gc);

		// The final glue row, with weighty 1 and BOTH fill, takes up all spare vertical space,
		// which keeps the rows above packed at the top.
		gc.weightx = 1;
		gc.weighty = 1;
		gc.fill = GridBagConstraints.BOTH;
		contentPanel.add(Box.createGlue(), gc);

		mPanel.add(contentPanel, BorderLayout.CENTER);
	}

	@Override
	public void setVisible(boolean visible)
	{
		// The frame is shown first, because when visible is true the modal super.setVisible does
		// not return until the dialog is hidden.
		mFalseFrame.setVisible(visible);
		super.setVisible(visible);
	}

	private static TooManyAppsRunningDialog.FalseFrame mFalseFrame = null;

	static
	{
		if (mFalseFrame == null)
			mFalseFrame = new FalseFrame();
	}

	public static class FalseFrame extends JFrame
	{
		public FalseFrame()
		{
			super(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "too.many.users.title"));

			Image iconImage = null;

			if (AbstractApplication.GetApplicationType() == 0)
				iconImage = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/ui/images/logo-awr.png"));
			else
				iconImage = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/ui/images/logo-alm.png"));
			this.setIconImage(iconImage);

			// With no decorations and a 0x0 size, the frame shows no area of its own.
			this.setUndecorated(true);
			this.setSize(0, 0);
		}
	}
}
