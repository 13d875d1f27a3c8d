/*
 * Lists a project's report UI templates as check boxes, sorted by name without regard to case, in
 * a dialog built as modal. Each box starts ticked or not according to ProjectStorage2. The
 * constructor builds the components, loads the items, then lays out and shows the dialog, so code
 * after construction runs once the dialog is closed. Clicking on a row's check box flips that
 * item's own flag, which the shared renderer reads back. OK saves every item's flag to storage,
 * while Cancel just disposes the dialog. buildOkButton, onOk, loadItems and getItemLabel are
 * protected hooks.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * Modal dialog that lets the user choose which report templates of a project are selected.
 */
public class TemplateSelectionDialog
{

    protected Project2 project;

    private JFrame frame;
    private EscapeDialog dialog;
    protected JButton okButton;

    private JButton cancelButton;
    protected JList list;
    protected DefaultListModel listModel;

    /**
     * confirmed is set only by onOk. result stays null until OK and then holds every item, ticked
     * or not.
     */
    private boolean confirmed = false;
    private ArrayList result = null;

    public static final int MIN_WIDTH = 300;
    public static final int HEIGHT = 200;

    private ResourceBundle bundle = AbstractApplication.GetResourceBundle();

    /**
     * Used only to set the OK button's initial enabled state.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean okEnabled;

    public TemplateSelectionDialog(JFrame frame, Project2 project)
    {
        this(frame, project, true);
    }

    /**
     * buildComponents must run before layoutDialog, which needs the dialog, list and buttons.
     * layoutDialog also makes the dialog visible, so it has to come last.
     */
    public TemplateSelectionDialog(JFrame frame, Project2 project, boolean okEnabled)
    {
        this.project = project;
        this.frame = frame;
        this.okEnabled = okEnabled;

        buildComponents();
        layoutDialog();
    }


    protected void buildOkButton()
    {
        okButton = new JButton(AbstractUserInterface.okButtonText);
        okButton.setEnabled(okEnabled);

        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                onOk();
            }
        });
    }

    /**
     * Every item is added, not just the ticked ones, because saveSelection writes true and false
     * flags alike. Saving happens before dispose, while the items are still in memory.
     */
    protected void onOk()
    {
        confirmed = true;
        if (result == null)
            result = new ArrayList();
        for (int i = 0; i < listModel.size(); i++)
        {
            TemplateItem template = (TemplateItem) listModel.elementAt(i);
            result.add(template);
        }
        saveSelection();
        dialog.dispose();
    }

    private void layoutDialog()
    {
        JPanel rootPane = (JPanel) dialog.getContentPane();
        rootPane.setLayout(new BorderLayout());
        rootPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        rootPane.add(new JScrollPane(list), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout());
        buttons.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        buttons.add(okButton);
        buttons.add(cancelButton);

        String string1 = Messages.getString(bundle, "afterupdate.text");
        JLabel firstLabel = new JLabel(string1);
        firstLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        rootPane.add(firstLabel, BorderLayout.NORTH);
        rootPane.add(buttons, BorderLayout.SOUTH);

        // pack gives a natural width, which is then raised to at least MIN_WIDTH. For example, a
        // packed width of 240 becomes 300, while 350 stays 350. The height is fixed at HEIGHT
        // whatever the number of items.
        dialog.pack();

        int minWidth = dialog.getWidth();
        if (minWidth < MIN_WIDTH)
            minWidth = MIN_WIDTH;

        dialog.setSize(minWidth, HEIGHT);
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    private void buildComponents()
    {
        String string1 = Messages.getString(bundle, "choosetemplates.title");

        dialog = new EscapeDialog(frame, string1, true);

        buildOkButton();

        cancelButton = new JButton(AbstractUserInterface.cancelButtonText);
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                onCancel();
            }
        });

        listModel = new DefaultListModel();
        list = new JList(listModel);
        list.setCellRenderer(new MyListCellRenderer());
        list.addMouseListener(new ItemClickListener(list));
        loadItems();
    }

    /**
     * Items are created in sorted order, so the list shows template names alphabetically without
     * regard to case. Each item's initial tick is read from storage by project ID and template ID.
     */
    protected void loadItems()
    {
        ArrayList templates = new ArrayList();
        ArrayList uiTemplates = AbstractApplication.GetApplicationStorage().getUITemplates(project.GetID());
        Collections.sort(uiTemplates, new TemplateNameComparator());
        // Build selection items
        for (int i = 0; i < uiTemplates.size(); i++)
        {
            ReportUITemplate uiTemplate = (ReportUITemplate) uiTemplates.get(i);
            templates.add(new TemplateItem(uiTemplate, ProjectStorage2.isTemplateSelected(project.GetID(),
                                                                uiTemplate.GetId())));
        }
        for (Iterator it = templates.iterator(); it.hasNext();)
        {
            TemplateItem item = (TemplateItem) it.next();
            item.setSelected(item.isSelected());
            listModel.addElement(item);
        }
    }

    /**
     * Does nothing before OK has filled result. After that, it writes each item's flag under the
     * project ID and the template ID.
     */
    public void saveSelection()
    {
        if (result == null)
            return;
        for (int i = 0; i < result.size(); i++)
        {
            TemplateItem item = (TemplateItem) result.get(i);
            ProjectStorage2.setTemplateSelected(project.GetID(),
                                                item.getTemplate().GetId(),
                                                item.isSelected());
        }
    }

    private void onCancel()
    {
        dialog.dispose();
    }

    /**
     * Return true if user clicked ok button
     * @return true if user clicked ok button
     */
    public boolean isConfirmed()
    {
        return confirmed;
    }

    /**
     * Override hook for a row's text; by default it is the template name.
     */
    protected String getItemLabel(TemplateItem item)
    {
        return item.toString();
    }

    /**
     * Pairs a template with its own ticked flag. This flag is separate from the JList's row
     * selection and is the only state that gets saved.
     */
    public static class TemplateItem
    {
        private ReportUITemplate template;
        private boolean selected;

        public TemplateItem(ReportUITemplate template, boolean selected)
        {
            this.template = template;
            this.selected = selected;
        }

        public ReportUITemplate getTemplate()
        {
            return template;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }

        public String toString()
        {
            return template.GetName();
        }
    }

    public static class TemplateNameComparator implements Comparator
    {

        public int compare(Object obj1, Object obj2)
        {
            ReportUITemplate t1 = (ReportUITemplate) obj1;
            ReportUITemplate t2 = (ReportUITemplate) obj2;

            // Case-insensitive, so for example "alpha" sorts before "Beta".
            return t1.GetName().compareToIgnoreCase(t2.GetName());
        }
    }


    /**
     * The check box fills the panel. setEnabled is overridden so that enabling or disabling
     * affects only the check box.
     */
    public class ListItemPanel extends JPanel
    {

        private final JCheckBox mCheckBox = new JCheckBox();

        public ListItemPanel()
        {
            super();
            this.setLayout(new BorderLayout());

            this.add(BorderLayout.CENTER, mCheckBox);
            mCheckBox.setBackground(Color.WHITE);
        }

        public void setText(String txt)
        {
            mCheckBox.setText(txt);
        }

        public JCheckBox getCheckBox()
        {
            return mCheckBox;
        }

        public void setSelected(boolean value)
        {
            mCheckBox.setSelected(value);
        }

        public void setEnabled(boolean enabled)
        {
            mCheckBox.setEnabled(enabled);
        }
    }

    /**
     * Renders each template item as a check box.
     */
    class MyListCellRenderer extends ListItemPanel implements ListCellRenderer
    {
        MyListCellRenderer()
        {
            super();
        }

        /**
         * A single panel instance paints every row. Text, tick and enabled state are reset from
         * the item on each call, so no state carries over from the previous row.
         */
        public Component getListCellRendererComponent(JList list0, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus)
        {
            TemplateItem item = (TemplateItem) value;
            this.setText(getItemLabel(item));
            this.setSelected(item.isSelected());
            this.setEnabled(list0.isEnabled());

            return this;
        }

    }

    /**
     * Turns a mouse click into a toggle of the clicked item's flag, because a rendered check box
     * does not react to input.
     */
    private static class ItemClickListener extends MouseAdapter
    {
        private JList list;

        ItemClickListener(JList list)
        {
            this.list = list;
        }

        public void mouseClicked(MouseEvent event)
        {
            if (!list.isEnabled())
                return;

            if (event.getSource() == list)
            {
                // Relies on the list selection already pointing at the clicked row, and does
                // nothing if no row is selected.
                Object object = list.getSelectedValue();
                if (object == null)
                    return;
                TemplateItem item = (TemplateItem) object;

                // If clicked on the checkbox, toggle the selection
                MyListCellRenderer renderer = (MyListCellRenderer) list.getCellRenderer();
                JCheckBox checkBox = renderer.getCheckBox();
                // The click's x coordinate, with y set to 0, is tested against the shared
                // renderer's check box bounds. For example, with a check box 200 wide, a click at
                // x 150 toggles the item and a click at x 250 does not.
                if (checkBox.contains(event.getX(), 0))
                    item.setSelected(!item.isSelected());

                // Repainting makes the renderer draw the changed flag.
                list.repaint();
            }
        }
    }

}
