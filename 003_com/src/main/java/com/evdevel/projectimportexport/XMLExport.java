/*
 * Exports a project to an XML file in a directory the user picks. exportProject shows a directory
 * chooser, nextAvailableFile picks a file name that does not exist yet, and writeProject builds
 * the document by string concatenation. The document holds a project element with the name, an
 * inputs section built from InputEntry and DomainInput objects, then the preferences and client
 * email sections. Success and failure are reported through dialogs rather than returned or thrown.
 * Element and attribute names for inputs come from InputEntry, while those for preferences and
 * emails are declared here.
 */
package com.evdevel.projectimportexport;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ClientEmail;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 *
 * Clasa utilitara pentru salvarea proiectelor in format XML.
 */
public class XMLExport {
    /**
     * referinta pentru proiect
     */
    private AbstractProject project;

    /**
     * Intrebuntare in GUI
     */
    private Window owner;

    /**
     * Tag and attribute names for the preferences section written by writePreferences.
     */
    public static final String TAG_PREFERENCES = "preferences";
    public static final String TAG_PREFERENCE = "preference";
    public static final String ATTR_KEY = "key";

    /**
     * Tag and attribute names for the client emails section written by writeClientEmails.
     */
    public static final String TAG_CLIENT_EMAILS = "clientemails";
    public static final String TAG_CLIENT_EMAIL = "clientemail";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_EMAIL = "email";

    /**
     * Creator
     *
     * @param project projectul
     */
    public XMLExport(AbstractProject project, Window owner) {
        this.project = project;
        this.owner = owner;
    }

    /**
     * exporta proiectul
     */
    public void exportProject() {
        final JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Cancelling or closing the chooser ends the export without writing anything.
        if (fileChooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // The chosen directory becomes the parent, and starting at index -1 makes the search try
        // the plain project name first.
        writeProject(nextAvailableFile(fileChooser.getSelectedFile(), project.getProjectName(), -1));
    }

    /**
     * scrie proiectul
     *
     * @param f fisierul in care va scrie
     */
    private void writeProject(File f) {
        PrintWriter pw = null;
        try {

            // The writer uses UTF-8, matching the encoding declared in the header.
            pw = new PrintWriter(f, "UTF-8");
            pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            pw.println(openTag(InputEntry.TAG_PROJECT, true));
            pw.println(openTag(InputEntry.TAG_NAME, true) + TextEscaper.escape(project.getProjectName()) + closeTag(InputEntry.TAG_NAME));
            pw.println(openTag(InputEntry.TAG_INPUTS, true));
            // Inputs are written grouped by type, in the order GetInputTypes returns the types; a
            // null collection for a type is skipped.
            int[] types = project.GetInputTypes();
            for (int i = 0; i < types.length; i++) {
                Collection inputs = project.GetInputsForType(types[i]);
                if (inputs == null) {
                    continue;
                }
                Iterator it = inputs.iterator();
                while (it.hasNext()) {
                    Object input = it.next();
                    // An InputEntry becomes one complete input element; anything else is cast to
                    // DomainInput and written as an open input element followed by its page and
                    // alias children.
                    if (input instanceof InputEntry) {
                        InputEntry entry = (InputEntry) input;
                        pw.println(inputElement(entry));
                    } else {
                        DomainInput entry = (DomainInput) input;
                        pw.println(domainElement(entry));
                        ArrayList pages = entry.getPages();
                        for (int pageIndx = 0; pageIndx < pages.size(); pageIndx++) {
                            pw.println(pageElement((String) pages.get(pageIndx)));
                        }
                        ArrayList aliases = entry.getAliases();
                        for (int aliasIndx = 0; aliasIndx < aliases.size(); aliasIndx++) {
                            pw.println(aliasElement((String) aliases.get(aliasIndx)));
                        }
                        // Closes the input element that domainElement leaves open, after all pages
                        // and aliases have been written inside it.
                        pw.println(closeTag(InputEntry.TAG_INPUT));
                    }
                }
            }
            pw.println(closeTag(InputEntry.TAG_INPUTS));

            // These sections come after inputs and before the closing project tag; each writes
            // nothing when the project returns null for it.
            writePreferences(pw);
            writeClientEmails(pw);

            pw.println(closeTag(InputEntry.TAG_PROJECT));
            // PrintWriter does not throw on write errors; checkError flushes and reports whether
            // any occurred. Throwing here sends the failure to the error dialog instead of the
            // success message.
            if (pw.checkError()) {
                throw new IOException("Error writing " + f.getPath());
            }

            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.format(AbstractApplication.getResourceBundle(), "export.csv.successful", f.getPath()), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "project.xml.export"), JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            // Reached for any exception, including failure to open the file or an unsupported
            // encoding from the PrintWriter constructor; the message is shown in an error dialog
            // parented to owner.
            AbstractApplication.log(Level.INFO, "Could not export project to XML", ex);
            JOptionPane.showMessageDialog(owner, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "project.xml.export.fail", project.getProjectName(), ex.getMessage()), AbstractUserInterface.GetSimpleResource("error"), JOptionPane.ERROR_MESSAGE);
        } finally {
            // pw is still null when the constructor failed, so only a writer that was actually
            // opened gets closed.
            if (pw != null) {
                try {
                    pw.close();
                } catch (Exception ex) {
                    // ok
                }
            }
        }
    }


    /**
     * Creeaza un ssubtag(copil) de tip paga
     *
     * @param pagename pagina
     * @return tagul
     */
    private String pageElement(String pagename) {
        return "<" + InputEntry.TAG_PAGE + ">" + TextEscaper.escape(pagename) + "</" + InputEntry.TAG_PAGE + ">";
    }

    /**
     * Crteaza subtag(copil)z de tip alias
     *
     * @param aliasname
     * @return tagul alaias
     */
    private String aliasElement(String aliasname) {
        return "<" + InputEntry.TAG_ALIAS + ">" + TextEscaper.escape(aliasname) + "</" + InputEntry.TAG_ALIAS + ">";
    }

    /**
     * Creeaza tagul input pentru o intrare
     *
     * @param entry intrarea de transformat
     * @return tagul
     */
    private String inputElement(InputEntry entry) {
        // The type and the color components are ints, the components ranging from 0 to 255, so
        // only the text is escaped. For example, type 0 with pure red gives type="0"
        // color_red="255" color_green="0" color_blue="0".
        return "<" + InputEntry.TAG_INPUT + " " + InputEntry.ATTR_TYPE + "=\"" + entry.getType() +
                "\" " + InputEntry.ATTR_COLOR_RED + "=\"" + entry.getColor().getRed() +
                "\" " + InputEntry.ATTR_COLOR_GREEN + "=\"" + entry.getColor().getGreen() +
                "\" " + InputEntry.ATTR_COLOR_BLUE + "=\"" + entry.getColor().getBlue() +
                "\">" + TextEscaper.escape(entry.getText()) + "</" + InputEntry.TAG_INPUT + ">";
    }

    /**
     * Creeaza tagul input (neinchis) pentru un domeniu
     *
     * @param entry
     * @return
     */
    private String domainElement(DomainInput entry) {
        // The type attribute is always TYPE_DOMAIN, and the input element is left open after the
        // domain child so writeProject can add pages and aliases before closing it.
        return "<" + InputEntry.TAG_INPUT + " " + InputEntry.ATTR_TYPE + "=\"" + InputEntry.TYPE_DOMAIN +
                "\" " + InputEntry.ATTR_COLOR_RED + "=\"" + entry.getColor().getRed() +
                "\" " + InputEntry.ATTR_COLOR_GREEN + "=\"" + entry.getColor().getGreen() +
                "\" " + InputEntry.ATTR_COLOR_BLUE + "=\"" + entry.getColor().getBlue() +
                "\"><" + InputEntry.TAG_DOMAIN + ">" + TextEscaper.escape(entry.getDomain()) + "</" + InputEntry.TAG_DOMAIN + ">";
    }

    /**
     * Pregateste tagul
     *
     * @param tag
     * @param closeWithBracket
     * @return
     */
    private String openTag(String tag, boolean closeWithBracket) {
        if (closeWithBracket) {
            return "<" + tag + ">";
        }
        // Without the bracket the caller appends attributes and its own ending, as
        // writeClientEmails does for its self-closing elements.
        return "<" + tag;
    }

    /**
     * Pregateste tagul de inchidere
     *
     * @param tag taagul
     * @return tagul
     */
    private String closeTag(String tag) {
        return "</" + tag + ">";
    }

    /**
     * Fisier disponibil
     *
     * @param parent parintele
     * @param prefix prefixul
     * @param index  indexul
     * @return
     */
    private File nextAvailableFile(File parent, String prefix, int index) {
        File f = null;
        // Recursive search: for prefix "Demo", if Demo.xml exists it tries Demo-1.xml, then
        // Demo-2.xml, and so on, returning the first name that does not exist. Each existing file
        // adds one level of call depth.
        if (index == -1) {
            f = new File(parent, prefix + ".xml");
            if (f.exists() == false) {
                return f;
            }
            return nextAvailableFile(parent, prefix, 1);
        }
        f = new File(parent, prefix + "-" + index + ".xml");
        if (f.exists() == false) {
            return f;
        }
        return nextAvailableFile(parent, prefix, index + 1);
    }

    /**
     * scrie preferintele in stream
     *
     * @param out stream-ul de iesire
     */
    private void writePreferences(PrintWriter out) {
        Hashtable text = project.GetExportPreferences();
        // A null table omits the whole section, while an empty table writes an empty preferences
        // element.
        if (text == null) {
            return;
        }
        out.println(openTag(TAG_PREFERENCES, true));

        // Hashtable key order is not defined, so the order of preferences in the file can differ
        // between exports.
        Set keys = text.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            // Keys and values are cast to String, and both pass through TextEscaper.escape before
            // being written.
            String value = (String) text.get(key);
            out.println("<" + TAG_PREFERENCE + " " + ATTR_KEY + "=\"" + TextEscaper.escape(key) + "\">" + TextEscaper.escape(value) + "</" + TAG_PREFERENCE + ">");
        }

        out.println(closeTag(TAG_PREFERENCES));
    }

    /**
     * scrie adresele de email ale clientilor in stream
     *
     * @param out stream-ul de iesire
     */
    private void writeClientEmails(PrintWriter out) {
        Collection clientEmails = project.GetExportClientEmails();
        // A null collection omits the client emails section entirely.
        if (clientEmails == null) {
            return;
        }

        out.println(openTag(TAG_CLIENT_EMAILS, true));

        final Iterator it = clientEmails.iterator();
        while (it.hasNext()) {
            ClientEmail email = (ClientEmail) it.next();
            // Printed without a line break, so the self-closing clientemail elements and the
            // closing clientemails tag all end up on one line.
            out.print(openTag(TAG_CLIENT_EMAIL, false));
            out.print(
                    " " + ATTR_NAME + "=\"" + TextEscaper.escape(email.getName()) + "\" " +
                            ATTR_EMAIL + "=\"" + TextEscaper.escape(email.getAddress()) + "\"/>");
        }

        out.println(closeTag(TAG_CLIENT_EMAILS));
    }

}
