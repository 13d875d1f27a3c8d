/*
 * A modal chooser for a report type. The list on the left holds ReportTypeItems, each drawn with
 * its name and thumbnail. Selecting one shows its large preview and description on the right. A
 * double click, or OK with a row selected, stores that item and hides the dialog, while Cancel
 * only hides it. Because the dialog is modal, showDialog blocks until it is hidden, and
 * getSelectedItem then returns the choice or null.
 */
package com.evdevel.ui.chooser;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal chooser of a report type: the types are listed with their thumbnails, the selected one is
 * shown with its large preview and description. getSelectedItem is null when the dialog was
 * cancelled.
 */
public class ReportTypeChooser extends EscapeDialog
{
    private final JList list;
    private final JLabel preview = new JLabel();
    private final JLabel description = new JLabel();
    /**
     * Written only by choose(). showDialog sets it back to null first, so after a Cancel or any
     * other close it stays null.
     */
    private ReportTypeItem selectedItem;

    public ReportTypeChooser(Vector items)
    {
        super(AbstractUserInterface.getMainFrame(),
                LocalizedStrings.format(AbstractApplication.getResourceBundle(), "new.report"), true);
        list = new JList(items);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The default renderer keeps the item's text, which is its name through toString, and adds
        // the thumbnail. The cast means the vector must hold only ReportTypeItems.
        list.setCellRenderer(new DefaultListCellRenderer()
        {
            public Component getListCellRendererComponent(JList l, Object value, int index,
                    boolean isSelected, boolean cellHasFocus)
            {
                JLabel label = (JLabel) super.getListCellRendererComponent(l, value, index, isSelected,
                        cellHasFocus);
                label.setIcon(((ReportTypeItem) value).getThumbnail());
                return label;
            }
        });
        // Keeps the right-hand panel in step with the selection. A selection that becomes empty
        // passes null, which clears it.
        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                showItem((ReportTypeItem) list.getSelectedValue());
            }
        });
        // A double click chooses the type at once.
        list.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // Only a double click with a row selected counts, so a double click on empty list
                // space does nothing.
                if (e.getClickCount() == 2 && list.getSelectedValue() != null)
                    choose();
            }
        });

        preview.setHorizontalAlignment(SwingConstants.CENTER);
        description.setVerticalAlignment(SwingConstants.TOP);
        JPanel right = new JPanel(new BorderLayout(5, 5));
        right.add(preview, BorderLayout.CENTER);
        right.add(description, BorderLayout.SOUTH);

        JButton ok = new JButton(AbstractUserInterface.okLabel);
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // With nothing selected OK does nothing and the dialog stays open.
                if (list.getSelectedValue() != null)
                    choose();
            }
        });
        JButton cancel = new JButton(AbstractUserInterface.cancelLabel);
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Hides without touching selectedItem, so it keeps the null set by showDialog.
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        JPanel content = (JPanel) getContentPane();
        content.setLayout(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        content.add(new JScrollPane(list), BorderLayout.WEST);
        content.add(right, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        // Selecting the first item fires the listener, so its preview is already showing when the
        // dialog opens. An empty vector leaves the panel blank and OK inert.
        if (items.size() > 0)
            list.setSelectedIndex(0);
    }

    private void showItem(ReportTypeItem item)
    {
        // A null item clears both the icon and the text.
        preview.setIcon(item == null ? null : item.getPreview());
        description.setText(item == null ? "" : AbstractUserInterface.wrapHtml(item.getDescription()));
    }

    private void choose()
    {
        // The item is stored before hiding, because hiding the modal dialog returns control to the
        // caller of showDialog, who reads it at once.
        selectedItem = (ReportTypeItem) list.getSelectedValue();
        setVisible(false);
    }

    /**
     * Shows the chooser and blocks until it is closed; an earlier choice is cleared first.
     */
    public void showDialog()
    {
        selectedItem = null;
        // The size is set again on each showing, so a size the user changed does not carry over.
        setSize(640, 460);
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    public ReportTypeItem getSelectedItem()
    {
        return selectedItem;
    }
}
