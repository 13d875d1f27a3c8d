package com.evdevel.ui.projectmanager;

import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.AntialiasEditorPane;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A HtmlInfoPanel displays information about a project in a HTML string
 * built for that project
 */

public abstract class HtmlInfoPanel extends ProjectInfoPanel
{
	private AntialiasEditorPane _editorPane;
	private JPanel _panel;
	private volatile int _refreshCount;
	
	/**
	 * Create a new HtmlInfoPanel instance
	 * @param manager the manager that holds the panels
	 */
	public HtmlInfoPanel(ProjectPanelManager manager)
	{
		super(manager);
	}

	/** 
	 * @see com.evdevel.ui.projectmanager.ProjectInfoPanel#createComponent()
	 */
	protected Component createComponent()
	{
		_panel = new JPanel(new BorderLayout());

		_editorPane = new AntialiasEditorPane("text/html", "");
		_editorPane.setEditable(false);
		
		JScrollPane scrollPane = new JScrollPane(_editorPane);
		_panel.add(scrollPane, BorderLayout.CENTER);
		
		return _panel;
	}

	/** 
	 * @see com.evdevel.ui.projectmanager.ProjectInfoPanel#getTitle()
	 */
	public String getTitle() {
		return LocalizedStrings.getString(resources, "detailed.info");
	}
	
	/**
	 * Return the text with which of the _editorPane component should start;
	 * this text is seen while building the rest of the HTML content
	 * @return text that should display as editor pane's content 
	 */
	public abstract String getInitialText();
	
	/**
	 * Builds the html string that will be displayed in the editor pane
	 * @param projectInformation given project information
	 * @return the HTML string
	 */
	public abstract String buildHtml(ProjectInformation projectInformation);

	/** 
	 * @see com.evdevel.ui.projectmanager.ProjectInfoPanel#refreshUI()
	 */
    public void refreshUI() throws ConfigurationException
	{
		// Type 1 requests general data; a missing or reset project blanks the pane.
		final ProjectInformation projectData = getProjectInformation(1);
		final int refreshId = ++_refreshCount;
		if ( projectData == null || projectData.IsReset() )
			_editorPane.setText("");
		else
		{
			// The placeholder is shown at once while the HTML is built off the dispatch thread.
			_editorPane.setText(getInitialText());

			// Each refresh starts a new thread; a build whose refresh has since been superseded
			// discards its result.
			new GroupThread()
			{
				public void run()
				{
					final String strDocument = buildHtml(projectData);
					// Setting text must happen back on the dispatch thread; the caret moves to 0
					// so the view starts at the top.
					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
							if ( refreshId != _refreshCount )
								return;
							_editorPane.setText(strDocument);
							_editorPane.setCaretPosition(0);
						}
					});
				}
			}.start();
		}
	}
}
