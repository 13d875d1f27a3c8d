/*
 * Abstract project-info panel that lists a project's report templates on the left of a split pane
 * and shows the selected one as HTML on the right. createComponent builds the widgets and must run
 * before refreshUI or showTemplateForType, which use them. refreshUI fetches ProjectInformation
 * for reportType, fills the list and selects the first entry. showTemplateForType finds the
 * template by ID and asks the subclass's renderTemplate for the HTML. The divider starts at 150
 * pixels; after that its current position is read back before each reset, so a position the user
 * dragged to survives refreshes.
 */
package com.evdevel.ui.projectmanager;

import com.evdevel.ConfigurationException;
import com.evdevel.project.ProjectInformation;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AntialiasEditorPane;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class ReportsInformationComponent extends ProjectInfoPanel
{
	/**
	 * Passed to getProjectInformation in refreshUI; it is protected, so subclasses can assign a
	 * different type.
	 */
	protected int reportType = 2;
	protected ProjectInformation projectInfo;

	protected final static int DEFAULT_DIVIDER_LOCATION = 150;
	
	/**
	 * The split pane divider location, kept between refreshes
	 */
	protected int dividerLocation = -1 ; 

	protected JSplitPane splitPane;
	private JPanel mainPanel;
	protected JLabel statusLabel;
	protected String templateLabelText;
	/**
	 * Built at construction from the inherited resources bundle and shown in statusLabel when the
	 * project has no templates.
	 */
	protected String noTemplateText =
							LocalizedStrings.getString(resources, "no.rep.template");

	protected DefaultListModel templateModel ;
	private JList templateList;
	protected AntialiasEditorPane htmlPane ;

	protected DefaultListCellRenderer listRenderer ;

	public ReportsInformationComponent(ProjectPanelManager manager)
	{
		super (manager);
		templateLabelText =
								LocalizedStrings.getString(resources, "rep.template");
		// A single renderer is created here and installed on the list by createComponent.
		listRenderer = new TemplateListRenderer ();
	}
	
	@Override
	protected Component createComponent ()
	{
		mainPanel = new JPanel (new BorderLayout ());
		splitPane = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT);

		templateList = new JList ();
		templateList.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
		templateModel = new DefaultListModel ();
		templateList.setModel (templateModel);
		templateList.setCellRenderer (listRenderer);
		// Any selection re-renders the chosen template by ID; an exception from rendering ends the
		// handler without changing the selection.
		templateList.addListSelectionListener (new ListSelectionListener ()
		{
			public void valueChanged (ListSelectionEvent e)
			{
				AbstractReportTemplate template =
								(AbstractReportTemplate) templateList.getSelectedValue ();
				if (template != null)
				{
					try
					{
						showTemplateForType (template.getId ());
					} catch (Exception ex)
					{
						return ;
					}
				}
			}
		});
		JScrollPane jsp = new CustomScrollPane (templateList);
		splitPane.setLeftComponent (jsp);

		// Read-only HTML pane, filled by showTemplateForType with whatever renderTemplate returns.
		htmlPane = new AntialiasEditorPane ("text/html", "");
		htmlPane.setEditable (false);

		jsp = new CustomScrollPane (htmlPane);
		splitPane.setRightComponent (jsp);

		JPanel statusPanel = new JPanel (new FlowLayout (FlowLayout.LEFT, 2, 2));
		statusLabel = new JLabel ();
		statusPanel.add (statusLabel);

		mainPanel.add (statusPanel, BorderLayout.NORTH);
		mainPanel.add (splitPane, BorderLayout.CENTER);
		return mainPanel;
	}

	/**
	 * Walks the project's templates in order and renders the first one whose ID equals type; with
	 * no match the pane is blanked. For example, refreshUI passes -1 when the list is empty, which
	 * matches nothing and leaves the pane empty.
	 */
	public void showTemplateForType (int type) 
	{
		ArrayList templates = projectInfo.GetReportTemplates ();
		// With no template list at all, the pane is cleared, but the divider rule below is still
		// applied so the layout stays consistent.
		if (templates == null) {
			htmlPane.setText ("");
			htmlPane.setCaretPosition (0);
			// On the first layout the divider is set to DEFAULT_DIVIDER_LOCATION; on later calls
			// the current position is read back from the split pane and applied again.
			if (dividerLocation == -1)
				dividerLocation = DEFAULT_DIVIDER_LOCATION;
			else
				dividerLocation = splitPane.getDividerLocation ();
			splitPane.setDividerLocation (dividerLocation);
			return ;
		}
		
		Iterator it = templates.iterator ();
		AbstractReportTemplate template = null;
		String text = null;
		boolean found = false;
		// The found flag stops the loop after the first matching ID, so duplicate IDs after it are
		// never rendered.
		while (it.hasNext () && !found) {
			template = (AbstractReportTemplate) it.next ();
			if (template.getId () != type)
				continue;
			
			text = renderTemplate (template, projectInfo);
			htmlPane.setText (text);
			htmlPane.setCaretPosition (0);
			found = true;
		}
		if (found == false)
			htmlPane.setText ("");
		if (dividerLocation == -1)
			dividerLocation = DEFAULT_DIVIDER_LOCATION;
		else
			dividerLocation = splitPane.getDividerLocation ();
		splitPane.setDividerLocation (dividerLocation);
	}
	
	/**
	 * Subclasses return the HTML text for the template and project; it is set directly into
	 * htmlPane.
	 */
	public abstract String renderTemplate (AbstractReportTemplate template,
												ProjectInformation projInfo);

	@Override
	public String getTitle ()
	{
		return LocalizedStrings.getString(resources, "rep.menu");
	}

	@Override
	public void refreshUI () throws ConfigurationException
	{
		// Cleared first so that templates from an earlier project never stay listed when the early
		// return below is taken.
		templateModel.clear ();
		projectInfo = getProjectInformation (reportType);
		// With no project information, a reset project, or a changed database version, both panes
		// are left empty and the divider rule is applied.
		if( (projectInfo == null) ||
			projectInfo.IsReset() ||
			projectInfo.HasDBVersionChanged() )
		{
			templateList.repaint ();
			htmlPane.setText ("");
			if (dividerLocation == -1)
				dividerLocation = DEFAULT_DIVIDER_LOCATION;
			else
				dividerLocation = splitPane.getDividerLocation ();
			splitPane.setDividerLocation (dividerLocation);
			splitPane.repaint ();

			return;
		}

		populateTemplateList ();
		templateList.repaint ();

		// Selecting index 0 fires the list listener; the call below then renders that template, or
		// passes -1 when the list is empty.
		int size = templateList.getModel ().getSize ();
		if (size > 0)
			templateList.setSelectedIndex (0);

		AbstractReportTemplate temp = (AbstractReportTemplate)
				templateList.getSelectedValue ();
		showTemplateForType (temp != null ? temp.getId () : -1);
	}

	/**
	 * Appends every template in the project's order and switches statusLabel between the template
	 * label and the no-template text, which is used for a null or empty list.
	 */
	protected void populateTemplateList ()
			throws ConfigurationException
	{
		ArrayList templates = projectInfo.GetReportTemplates ();
		int counter = 0;
		if (templates != null && templates.size () > 0)
		{
			statusLabel.setText (templateLabelText);
			for (Iterator it = templates.iterator (); it.hasNext ();)
			{
				AbstractReportTemplate template =
											(AbstractReportTemplate) it.next ();
				templateModel.add (counter++, template);
			}
		}
		else
		{
			statusLabel.setText (noTemplateText);
		}

		templateList.setModel (templateModel);
	}

	/**
	 * Applies the same look as TemplateListRenderer to any given renderer: 1-pixel top and bottom
	 * and 3-pixel side padding, the template name as text, and its base path as the tooltip. A
	 * null value clears both.
	 */
	protected Component configureRenderer (
								DefaultListCellRenderer renderer, JList list,
								Object value,
								int index, boolean isSelected, boolean cellHasFocus)
	{
		Border emptyBorder = BorderFactory.createEmptyBorder(1, 3, 1, 3);
		renderer.setBorder (BorderFactory.createCompoundBorder (null, emptyBorder));

		AbstractReportTemplate template = (AbstractReportTemplate) value;
		if ( template != null)
		{
			renderer.setText (template.getTemplateName ());
			renderer.setToolTipText (template.getBasePath ());
		} else
		{
			renderer.setText ("");
			renderer.setToolTipText("");
		}

		return renderer;
	}
	
	/**
	 * Appends a localized "global" suffix in parentheses to templates whose isTempletizedFlag is
	 * true. For example, a template named Summary is shown as Summary followed by that suffix,
	 * while other templates show only their name.
	 */
	static class TemplateListRenderer extends DefaultListCellRenderer
	{
		/**
		 * Built once per renderer instance from the shared resources bundle, not on every cell
		 * paint.
		 */
		private final String kGlobalStr =
			" (" + LocalizedStrings.getString(resources, "global.template") + ")";

		public TemplateListRenderer ()
		{
		}

		@Override
		public Component getListCellRendererComponent (
				JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			Component comp = super.getListCellRendererComponent (
					list, value, index, isSelected, cellHasFocus);

			Border emptyBorder = BorderFactory.createEmptyBorder (1, 3, 1, 3);
			setBorder (BorderFactory.createCompoundBorder (null, emptyBorder));
			
			AbstractReportTemplate template = (AbstractReportTemplate) value;
			if (template != null)
			{
				if (template.isTempletizedFlag ())
					setText (template.getTemplateName () + kGlobalStr);
				else
					setText (template.getTemplateName ());
				setToolTipText (template.getBasePath ());
			} else
			{
				setText ("");
				setToolTipText("");
			}

			return comp;
		}
	}

}
