/*
 * Wizard page with a single step. The step collects the folder, the file name and the title of the
 * link page. The page's finish work stores these for next time and writes the page. writePage
 * reads the layout flags and the template from application storage, which LinkPageLayoutDialog and
 * LinkPageHtmlManager maintain. It sorts the project's link partners into case-insensitive
 * category groups, builds an escaped HTML list and puts it into the template. The result of
 * writing is reported in a message box after the finish work returns.
 */
package com.evdevel.linkmanager.ui.wizard.linkpages;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.linkmanager.db.LinkPartner;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The "Generate link pages" wizard: one step asks where the link page goes and its title;
 * finishing writes the page, an HTML list of the project's link partners (a link to each partner
 * with its description) laid out as LinkPageLayoutDialog sets and put into the HTML template that
 * LinkPageHtmlManager edits.
 */
public class LinkPageStep extends WizardPage
{
    /**
     * Remembered page location and title. SettingsStep reads these as its starting values, and the
     * finish work writes them back.
     */
    private static final String FOLDER_KEY = "LinkPages.Folder";

    private static final String FILE_KEY = "LinkPages.File";

    private static final String TITLE_KEY = "LinkPages.Title";

    /** Layout (LinkPageLayoutDialog): the links grouped under their categories. */
    public static final String BY_CATEGORY_KEY = "LinkPages.ByCategory";

    /** Layout: each link followed by the partner's description. */
    public static final String DESCRIPTIONS_KEY = "LinkPages.Descriptions";

    /** Layout: the links open in a new browser window. */
    public static final String NEW_WINDOW_KEY = "LinkPages.NewWindow";

    /** The HTML template (LinkPageHtmlManager); empty for DEFAULT_TEMPLATE. */
    public static final String TEMPLATE_KEY = "LinkPages.Template";

    public static final String TITLE_MARKER = "$TITLE$";

    public static final String LINKS_MARKER = "$LINKS$";

    /**
     * The title marker appears twice (in the title element and the h1) and the links marker once.
     * The charset is declared as UTF-8, the encoding writePage uses. Storage holds an empty string
     * while this default is in use.
     */
    public static final String DEFAULT_TEMPLATE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n"
            + "<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n"
            + "<title>" + TITLE_MARKER + "</title>\n</head>\n<body>\n<h1>" + TITLE_MARKER + "</h1>\n" + LINKS_MARKER
            + "</body>\n</html>\n";

    private final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

    private final Project project;

    private final SettingsStep settingsStep = new SettingsStep();

    public LinkPageStep(Project project)
    {
        // The step list is set after super(...). Field initializers such as settingsStep run only
        // after the superclass constructor, so the field would still be null inside that call.
        super(null);
        this.project = project;
        setSteps(new WizardStep[] { settingsStep });
    }

    /**
     * The wizard's finish work: writes the page and tells the user where it went, or why it
     * could not be written.
     */
    @Override
    public boolean isFinishEnabled()
    {
        final File page = settingsStep.getPageFile();
        ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
        // Location and title are stored before writing, so they are kept even when writing fails.
        storage.setString(FOLDER_KEY, page.getParent());
        storage.setString(FILE_KEY, page.getName());
        storage.setString(TITLE_KEY, settingsStep.getPageTitle());
        String message;
        int type;
        try
        {
            writePage(page, settingsStep.getPageTitle());
            message = LocalizedStrings.format(bundle, "gen.link.pages.done", page.getAbsolutePath());
            type = JOptionPane.INFORMATION_MESSAGE;
        }
        catch (IOException e)
        {
            AbstractApplication.log(Level.INFO, "Could not write the link page " + page, e);
            // For a folder that could not be created, the exception message is that folder's
            // absolute path.
            message = LocalizedStrings.format(bundle, "gen.link.pages.error", e.getMessage());
            type = JOptionPane.WARNING_MESSAGE;
        }
        final String text = message;
        final int messageType = type;
        // The message box is queued to show after this method returns. It uses the wizard's window
        // as parent when there is a wizard, and null otherwise.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                JOptionPane.showMessageDialog(getWizard() == null ? null : getWizard().getWindow(), text,
                        LocalizedStrings.getString(bundle, "gen.linkpages"), messageType);
            }
        });
        // Returns true on success and on failure alike. A failure appears only as the warning
        // message.
        return true;
    }

    /**
     * Writes the link partners as an HTML page, sorted by title; grouped under one heading per
     * category when the layout says so (partners without a category come last).
     */
    void writePage(File page, String title) throws IOException
    {
        ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
        boolean byCategory = storage.getBoolean(BY_CATEGORY_KEY, true);
        boolean descriptions = storage.getBoolean(DESCRIPTIONS_KEY, true);
        String target = storage.getBoolean(NEW_WINDOW_KEY, false) ? " target=\"_blank\"" : "";
        // Case-insensitive keys put "News" and "news" in one group under the spelling seen first.
        // Iteration gives the headings in alphabetical order regardless of case.
        TreeMap groups = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        ArrayList uncategorized = new ArrayList();
        Collection partners = project.getLinkPartners();
        for (Iterator i = partners.iterator(); i.hasNext();)
        {
            LinkPartner partner = (LinkPartner) i.next();
            String category = partner.getCategory();
            // With grouping off, every partner goes into this one list. Blank or null categories
            // always do.
            if (!byCategory || category == null || category.trim().length() == 0)
            {
                uncategorized.add(partner);
                continue;
            }
            // The category is trimmed for the key, so "  News " joins the "News" group.
            ArrayList group = (ArrayList) groups.get(category.trim());
            if (group == null)
            {
                group = new ArrayList();
                groups.put(category.trim(), group);
            }
            group.add(partner);
        }

        StringBuffer html = new StringBuffer();
        for (Iterator i = groups.keySet().iterator(); i.hasNext();)
        {
            String category = (String) i.next();
            html.append("<h2>").append(TextEscaper.escapeHtml(category)).append("</h2>\n");
            appendList(html, (ArrayList) groups.get(category), descriptions, target);
        }
        if (!uncategorized.isEmpty())
        {
            // The localized default heading appears only when there are named groups. With
            // grouping off, the page is a single list without any heading.
            if (!groups.isEmpty())
                html.append("<h2>").append(TextEscaper.escapeHtml(LocalizedStrings.getString(bundle, "default.category")))
                        .append("</h2>\n");
            appendList(html, uncategorized, descriptions, target);
        }
        String template = storage.getString(TEMPLATE_KEY, "");
        if (template.trim().length() == 0)
            template = DEFAULT_TEMPLATE;
        // The title is HTML-escaped before it replaces every title marker. The list is inserted as
        // built, since its parts are escaped already. For example, the title "A & B" appears as "A
        // &amp; B" in both places.
        String text = replace(replace(template, TITLE_MARKER, TextEscaper.escapeHtml(title)), LINKS_MARKER, html.toString());

        File folder = page.getParentFile();
        // Missing parent folders are created. If that fails, the page is not written and the
        // folder's path becomes the error text.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs())
            throw new IOException(folder.getAbsolutePath());
        // Written as UTF-8, which matches the charset in the default template's meta element.
        // FileOutputStream replaces an existing file.
        Writer out = new OutputStreamWriter(new FileOutputStream(page), "UTF-8");
        try
        {
            out.write(text);
        }
        finally
        {
            // Closing in finally releases the file even when write throws.
            out.close();
        }
    }

    /** Every occurrence of marker in text replaced by value, taken literally. */
    private static String replace(String text, String marker, String value)
    {
        // Example: replace("a$X$b$X$", "$X$", "1") finds the marker at 1 and 5 and gives "a1b1".
        // Text without the marker comes back unchanged.
        StringBuffer result = new StringBuffer();
        int from = 0;
        int at;
        while ((at = text.indexOf(marker, from)) >= 0)
        {
            result.append(text.substring(from, at)).append(value);
            from = at + marker.length();
        }
        return result.append(text.substring(from)).toString();
    }

    private void appendList(StringBuffer html, ArrayList partners, boolean descriptions, String target)
    {
        // Sorts the caller's list in place by display title, ignoring case. Within each group, a
        // partner without a title is therefore placed by its URL.
        Collections.sort(partners, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                return displayTitle((LinkPartner) a).compareToIgnoreCase(displayTitle((LinkPartner) b));
            }
        });
        html.append("<ul>\n");
        for (Iterator i = partners.iterator(); i.hasNext();)
        {
            LinkPartner partner = (LinkPartner) i.next();
            // The URL is escaped for use inside the quoted href. target is either empty or the
            // new-window attribute.
            html.append("<li><a href=\"").append(TextEscaper.escapeHtml(partner.getUrl())).append("\"").append(target)
                    .append(">");
            html.append(TextEscaper.escapeHtml(displayTitle(partner))).append("</a>");
            String description = partner.getDescription();
            // Descriptions are shown only when the layout asks for them and they are not blank.
            // They are trimmed and follow the link after " - ".
            if (descriptions && description != null && description.trim().length() > 0)
                html.append(" - ").append(TextEscaper.escapeHtml(description.trim()));
            html.append("</li>\n");
        }
        html.append("</ul>\n");
    }

    /** A partner without a title is listed under its URL. */
    private static String displayTitle(LinkPartner partner)
    {
        String title = partner.getTitle();
        // The title is trimmed. The URL fallback is returned as it stands.
        return title == null || title.trim().length() == 0 ? partner.getUrl() : title.trim();
    }

    @Override
    public boolean isBackEnabled()
    {
        // The finish work runs (WizardPage contract of StepByStepWizard).
        return true;
    }

    @Override
    public String getTitle()
    {
        return LocalizedStrings.getString(bundle, "gen.link.pages");
    }

    @Override
    public String getDescription()
    {
        return LocalizedStrings.getString(bundle, "gen.link.pages.desc");
    }

    @Override
    public boolean isHelpEnabled()
    {
        return false;
    }

    @Override
    public String getHelpTopic()
    {
        return "";
    }

    /**
     * This page is identified as "linkpages", with index 0 and no next page name.
     */
    @Override
    public String getName()
    {
        return "linkpages";
    }

    @Override
    public int getPageIndex()
    {
        return 0;
    }

    @Override
    public String getNextPageName()
    {
        return "";
    }

    @Override
    public String getSummary()
    {
        return "linkpages";
    }

    /**
     * Where the page goes (folder and file name) and its title.
     */
    private class SettingsStep implements WizardStep
    {
        private JPanel panel;

        private final JTextField folderField = new JTextField(25);

        private final JTextField fileField = new JTextField(25);

        private final JTextField titleField = new JTextField(25);


        SettingsStep()
        {
            ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
            // First use starts with the user's home folder, "links.html" and the localized default
            // title. Later uses start with the stored values.
            folderField.setText(storage.getString(FOLDER_KEY, System.getProperty("user.home")));
            fileField.setText(storage.getString(FILE_KEY, "links.html"));
            titleField.setText(storage.getString(TITLE_KEY, LocalizedStrings.getString(bundle, "link.page.default.title")));
        }

        File getPageFile()
        {
            // Both parts are trimmed. The folder becomes the parent that the finish work stores
            // and writePage creates if it is missing.
            return new File(folderField.getText().trim(), fileField.getText().trim());
        }

        String getPageTitle()
        {
            return titleField.getText().trim();
        }


        public boolean isCompleted()
        {
            // Only the folder and the file name are required. An empty title puts empty text where
            // the title markers were.
            return folderField.getText().trim().length() > 0 && fileField.getText().trim().length() > 0;
        }

        /** The message shown while the step is not completed. */
        public Object getMessage()
        {
            return LocalizedStrings.getString(bundle, "link.page.no.file");
        }

        public int getMessageType()
        {
            return JOptionPane.WARNING_MESSAGE;
        }

        public String getMessageTitle()
        {
            return LocalizedStrings.getString(bundle, "warning");
        }

        public boolean isVisible()
        {
            return true;
        }

        public void onActivate()
        {
        }

        public JPanel getPanel()
        {
            // The form is built once, and later calls return the same panel.
            if (panel != null)
                return panel;
            JPanel form = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(3, 3, 3, 3);
            c.anchor = GridBagConstraints.WEST;

            c.gridx = 0;
            c.gridy = 0;
            form.add(new JLabel(LocalizedStrings.getString(bundle, "dest.folder") + ":"), c);
            c.gridx = 1;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            form.add(folderField, c);
            JButton browse = new JButton(LocalizedStrings.getString(bundle, "button.choose"));
            browse.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The chooser starts in the typed folder and accepts only folders. Approving
                    // replaces the field with the chosen folder's absolute path.
                    JFileChooser chooser = new JFileChooser(folderField.getText().trim());
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION)
                        folderField.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            });
            c.gridx = 2;
            // The constraints object is reused for every add, so weight and fill are reset before
            // the button. Otherwise the button would stretch like the field.
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            form.add(browse, c);

            c.gridx = 0;
            c.gridy = 1;
            form.add(new JLabel(LocalizedStrings.getString(bundle, "link.page.file.name") + ":"), c);
            c.gridx = 1;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            form.add(fileField, c);

            c.gridx = 0;
            c.gridy = 2;
            // Reset again because the file field row left weightx at 1.0 and HORIZONTAL fill set.
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            form.add(new JLabel(LocalizedStrings.getString(bundle, "link.page.title") + ":"), c);
            c.gridx = 1;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            form.add(titleField, c);

            // The form sits in the north of a border layout, so its rows keep their preferred
            // height at the top of the step.
            panel = new JPanel(new BorderLayout());
            panel.add(form, BorderLayout.NORTH);
            return panel;
        }

        public String getTitle()
        {
            return LocalizedStrings.getString(bundle, "gen.link.pages");
        }

        public String getDescription()
        {
            return LocalizedStrings.getString(bundle, "gen.link.pages.desc");
        }

        public String getHelpText()
        {
            return "linkpages";
        }

        /** Shown while it is the only step. */
        public boolean isLastPage()
        {
            return true;
        }

        public void setActive(boolean active)
        {
        }

        public LinkList getHelpContext()
        {
            return null;
        }

        public Icon getIcon()
        {
            return null;
        }
    }
}
