/*
 * Shows a modal progress dialog for a rank-data import and implements ImportProgressView, so
 * importer threads can drive it. Each setter updates its Swing component directly on the event
 * thread, or queues the update with invokeLater from any other thread. The single button reads
 * Cancel and raises the cancel flag until FinishImporting relabels it OK. After that, a click only
 * hides the dialog. FinishImporting also asks the current project to change database and to notify
 * that everything changed.
 */
package com.evdevel.awebrank.imports.csv;

import com.evdevel.awebrank.Application;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ImportingProjectRankDataDialog
	extends
		JDialog
	implements
		ImportProgressView
{	
	/**
	 * Importers poll this through IsCanceled(); only the button listener sets it.
	 */
	private boolean mProgressCanceled;
	private JLabel mMessageLabel;
	private JProgressBar mProgressBar;
	private JButton mCancelButton;
	
	/**
	 * Both the bundle and the cancel label are loaded once, when the class is loaded.
	 */
	private static ResourceBundle mStrBundle = Application.getResourceBundle();
	private static final String kCancelStr =
				 LocalizedStrings.getString(mStrBundle, "button.cancel");
	
	/**
	 * Builds the modal progress dialog shown while importing.
	 * @param parentWizardStep the wizard step that owns the dialog
	 */
	public ImportingProjectRankDataDialog(CsvImportWizardStep parentWizardStep)
	{
		// The dialog is modal and owned by the wizard's dialog. Its title changes to the updating
		// text when the template does not have import enabled.
		super(parentWizardStep.getDialog(),
					LocalizedStrings.getString(mStrBundle, "importing.project"), true);
		
		if (!parentWizardStep.getTemplate().isImportEnabled()) {
			setTitle(LocalizedStrings.getString(mStrBundle, "updating.project"));
		}
		
		BuildDialogContent();

		mProgressCanceled = false;
	}

	public void Display()
	{
		pack();
		// The fixed size replaces the packed size, so the dialog is always 300x150.
		setSize(new Dimension(300, 150));
		setLocationRelativeTo(getParent());
		// Because the dialog is modal, this call blocks the caller until the dialog is hidden.
		setVisible(true);
	}
	
	public boolean IsCanceled()
	{
		return mProgressCanceled;
	}
	
	/**
	 * Calls from outside the event thread are queued with invokeLater, so the bar changes a little
	 * later but still in call order.
	 */
	public void SetCurrentStep(final int step)
	{
		if (!EventQueue.isDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					mProgressBar.setValue(step);
				}
			});
		}else {
			mProgressBar.setValue(step);
		}
	}
	
	public void SetMaximSteps(final int maxSteps)
	{
		if (!EventQueue.isDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					mProgressBar.setMaximum(maxSteps);
				}
			});
		}else {
			mProgressBar.setMaximum(maxSteps);
		}
	}
	
	public void SetMessage(final String message)
	{
		if (!EventQueue.isDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					mMessageLabel.setText(message);
				}
			});
		}else {
			mMessageLabel.setText(message);
		}
	}
	
	public void SetProgressBarVisible(final boolean aFlag)
	{
		if (!EventQueue.isDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					mProgressBar.setVisible(aFlag);
				}
			});
		}else {
			mProgressBar.setVisible(aFlag);
		}
	}
	
	/**
	 * The relabel may be queued, so a click that lands before it runs still counts as a cancel.
	 */
	public void FinishImporting()
	{
		if (EventQueue.isDispatchThread()) {
			mCancelButton.setText(LocalizedStrings.getString(mStrBundle, "button.ok"));
		}else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					mCancelButton.setText(LocalizedStrings.getString(mStrBundle, "button.ok"));
				}
			});
		}
				
		// These two project calls run on the caller's thread, not on the event thread.
		Application.GetProject().TryChangeDatabase();
		Application.GetProject().NotifyAllChanged();
	}

	// Private methods
	private void BuildDialogContent()
	{
		JPanel dialogPanel = (JPanel) getContentPane();
		dialogPanel.setLayout(new BorderLayout());
		
		mMessageLabel = new JLabel();
		mProgressBar = new JProgressBar();
		mProgressBar.setStringPainted(true);
		mCancelButton = new JButton(kCancelStr);
		mCancelButton.addActionListener(new CancelButtonListener());
		
		JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		labelPanel.add(mMessageLabel);
		dialogPanel.add(labelPanel, BorderLayout.NORTH);
		
		JPanel progressPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = 0;
		gc.gridx = 0;
		gc.insets = new Insets(0, 4, 0, 4);
		gc.weightx = 1.0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		progressPanel.add(mProgressBar, gc);
		dialogPanel.add(progressPanel, BorderLayout.CENTER);
		// The bar stays hidden until SetProgressBarVisible(true) is called.
		mProgressBar.setVisible(false);
	
		
		JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        southPanel.add(mCancelButton);
		dialogPanel.add(southPanel, BorderLayout.SOUTH);	
	}
	
	private class CancelButtonListener
		implements
			ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Only a click while the button still shows the cancel label marks the import
			// canceled. Every click hides the dialog.
			if (mCancelButton.getText().equals(kCancelStr)) {
				mProgressCanceled = true;
			}
			setVisible(false);
		}
	}
}
