/*
 * Runs a modal dialog for editing a project's extra websites, each a domain with its list of URLs.
 * The constructor copies the given websites into a table keyed by domain, builds the list view and
 * then shows itself, so it returns only once the user closes the dialog. Add and Remove change the
 * table, and both then rebuild the flat list from it. Remove also records the ids of deleted
 * items. Ok passes those ids and the table to the project, while Cancel only hides the dialog, so
 * callers must check IsOkPressed afterwards.
 */
package com.evdevel.ui;

import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.TextEscaper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AdditionalWebsitesManager extends JDialog
{
	private JList mList;
	private Vector mUIModel;
	private AbstractProject mProject;
	private JButton mAdd;
	private JButton mRemove;
	private JButton mOK;
	private JButton mCancel;
	private boolean mOkPressed;
	/**
	 * One Website per domain. The entries are copies made in BuildModel, so edits stay local until
	 * Ok saves them.
	 */
	private Hashtable mWebsites = new Hashtable(); // Hashtable<String,Website>;
	/**
	 * Holds ids only for removed URLs that were already stored. A URL added in this session keeps
	 * the id Integer.MIN_VALUE and is never recorded here.
	 */
	private IntHashSet mDeletedURLs = new IntHashSet();
	/**
	 * Ids of websites whose last URL was removed.
	 */
	private IntHashSet mDeletedWebsites = new IntHashSet();

	public AdditionalWebsitesManager(Website[] iWebsites, AbstractProject iProject)
	{
		super(AbstractUserInterface.getMainFrame(), AbstractUserInterface.GetSimpleResource("additional.websites"), true);
		mProject = iProject;
		BuildModel(iWebsites);
		BuildUI();
		setSize(600, 500);
		setLocationRelativeTo(AbstractUserInterface.getMainFrame());
		// The dialog is modal, so this call blocks until Ok or Cancel hides it.
		setVisible(true);
	}

	private void BuildUI()
	{
		mUIModel = new Vector();
		// mList is still null on this first call, so FillList skips setListData and the new JList
		// picks up the filled Vector.
		this.FillList();
		mList = new JList(mUIModel);

		mAdd = new JButton(AbstractUserInterface.GetSimpleResource("button.add"));
		mRemove = new JButton(AbstractUserInterface.GetSimpleResource("button.remove"));
		mOK = new JButton(AbstractUserInterface.okLabel);
		mCancel = new JButton(AbstractUserInterface.cancelLabel);

		mAdd.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent aE)
			{
				Add();
			}
		});

		mRemove.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent aE)
			{
				Remove();
			}
		});

		mOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent aE)
			{
				Ok();
			}
		});

		mCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent aE)
			{
				Cancel();
			}
		});

		JPanel panel = (JPanel) this.getContentPane();
		panel.setLayout(new BorderLayout(3, 3));
		panel.add(new JScrollPane(mList), BorderLayout.CENTER);

		JPanel buttonsPanel = new JPanel(new FlowLayout());
		buttonsPanel.add(mOK);
		buttonsPanel.add(mCancel);
		panel.add(buttonsPanel, BorderLayout.SOUTH);

		JPanel buttons1Panel = new JPanel(new BorderLayout());
		JPanel buttons2Panel = new JPanel(new GridLayout(2, 1));
		buttons2Panel.add(mAdd);
		buttons2Panel.add(mRemove);
		buttons1Panel.add(buttons2Panel, BorderLayout.NORTH);

		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		panel.add(buttons1Panel, BorderLayout.EAST);
	}

	private void FillList()
	{
		// Flattens the table into one entry per URL, so a website with no URLs shows no row. Row
		// order follows Hashtable iteration, not insertion.
		mUIModel.removeAllElements();
		for (Iterator it = mWebsites.values().iterator(); it.hasNext();)
		{
			Website ws = (Website) it.next();
			ArrayList list = ws.GetURLs();
			for (int i = 0; i < list.size(); i++)
			{
				WebsiteURL url = (WebsiteURL) list.get(i);
				WebsiteEntry e = this.new WebsiteEntry(ws, url);
				mUIModel.add(e);
			}
		}
		if (mList != null)
			mList.setListData(mUIModel);
	}

	private void Add()
	{
		// Blocks in the modal input dialog and returns null when it was cancelled.
		String str = new AddWebsites().GetString();
		if (str == null)
			return;
		// A blank or whitespace-only input still yields one empty element, which is then skipped
		// like any other empty line.
		String[] websites = str.trim().split("\n");
		if (websites.length == 0)
		{
			return;
		}
		for (String ws : websites)
		{
			ws = ws.trim();
			if (ws.length() == 0)
				continue;
			// Lines are grouped by their extracted domain, so two lines on the same domain end up
			// under one Website. The stored URL is built from the line and that domain.
			String sWebsite = TextEscaper.extractDomain(ws);
			String url = TextEscaper.buildUrl(ws, sWebsite);
			Website website = (Website) mWebsites.get(sWebsite);
			if (website == null)
			{
				website = new Website(sWebsite, Integer.MIN_VALUE, new ArrayList(), Color.black, -1);
				mWebsites.put(sWebsite, website);
			}
			// The match ignores case, so a URL that differs from an existing one only in case is
			// skipped.
			boolean bAlreadyExists = false;
			ArrayList list = website.GetURLs();
			for (int i = 0; i < list.size(); i++)
			{
				WebsiteURL wsURL = (WebsiteURL) list.get(i);
				if (wsURL.GetURL().equalsIgnoreCase(url))
				{
					bAlreadyExists = true;
					break;
				}
			}
			if (!bAlreadyExists)
			{
				website.GetURLs().add(new WebsiteURL(url, Integer.MIN_VALUE));
			}
		}
		FillList();
	}

	private void Remove()
	{
		Object[] rem = mList.getSelectedValues();
		if (rem == null)
			return;
		for (Object itm : rem)
		{
			WebsiteEntry entry = (WebsiteEntry) itm;
			WebsiteURL url = entry.getUrl();
			entry.getWebsite().GetURLs().remove(url);
			// Only URLs that were stored before have a real id whose analysis data needs removing.
			if (url.GetId() != Integer.MIN_VALUE)
			{
				mDeletedURLs.add(url.GetId());
			}
			// A website left with no URLs is dropped from the table so it is not saved, and its id
			// is queued for removal.
			if (entry.getWebsite().GetURLs().size() == 0)
			{
				mDeletedWebsites.add(entry.getWebsite().GetId());
				mWebsites.remove(entry.getWebsite().GetDomain());
			}
		}
		FillList();
	}

	private void Ok()
	{
		// Sends the collected URL and website deletions first, then the edited table.
		mProject.removeKeywordAnalysisData(mDeletedURLs);
		mProject.removeKeywordAnalysisIds(mDeletedWebsites);
		mProject.saveWebsites(mWebsites);
		mOkPressed = true;
		this.setVisible(false);
	}

	public boolean IsOkPressed()
	{
		return mOkPressed;
	}

	private void Cancel()
	{
		this.setVisible(false);
	}

	private void BuildModel(Website[] iWebsites)
	{
		// init model
		if (iWebsites != null)
		{
			for (Website website : iWebsites)
			{
				// A fresh ArrayList keeps Add and Remove from changing the caller's URL lists,
				// although the WebsiteURL objects themselves stay shared.
				mWebsites.put(website.GetDomain(), new Website(website.GetDomain(), website.GetId(),
						new ArrayList(website.GetURLs()), website.GetColor(), website.GetIndex()));
			}
		}
	}

	class WebsiteEntry
	{
		private Website website;
		private WebsiteURL url;

		public WebsiteEntry(Website aWebsite, WebsiteURL aUrl)
		{
			website = aWebsite;
			url = aUrl;
		}

		@Override
		public String toString()
		{
			// Rows show as domain/url.
			return website.GetDomain() + "/" + url.GetURL();
		}

		public Website getWebsite()
		{
			return website;
		}

		public WebsiteURL getUrl()
		{
			return url;
		}
	}

	/**
	 * A modal text area where the user types one website per line.
	 */
	class AddWebsites extends EscapeDialog
	{
		private JTextArea mText;
		/**
		 * Stays false unless OK is clicked, so any other way of closing makes GetString return
		 * null. The name shadows the outer dialog's OK button.
		 */
		private boolean mOK = false;

		public AddWebsites()
		{
			// Uses the Add button's label as the title, so mAdd must already exist. That holds
			// because this dialog is only opened from that button's listener.
			super(AdditionalWebsitesManager.this, AdditionalWebsitesManager.this.mAdd.getText(), true);

			mText = new JTextArea();
			JButton ok = new JButton(AbstractUserInterface.okLabel);
			JButton cancel = new JButton(AbstractUserInterface.cancelLabel);

			ok.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent aE)
				{
					mOK = true;
					setVisible(false);
				}
			});
			cancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent aE)
				{
					mOK = false;
					setVisible(false);
				}
			});
			JPanel panel = new JPanel(new FlowLayout());
			panel.add(ok);
			panel.add(cancel);

			JPanel cp = (JPanel) getContentPane();
			cp.setLayout(new BorderLayout());
			cp.add(panel, BorderLayout.SOUTH);
			cp.add((new JScrollPane(mText)), BorderLayout.CENTER);
			cp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		}

		public String GetString()
		{
			this.setSize(400, 400);
			this.setLocationRelativeTo(AdditionalWebsitesManager.this);
			this.setVisible(true);
			// Reached only after the modal dialog is hidden, so mOK reflects the user's choice.
			return mOK ? mText.getText() : null;
		}
	}
}
