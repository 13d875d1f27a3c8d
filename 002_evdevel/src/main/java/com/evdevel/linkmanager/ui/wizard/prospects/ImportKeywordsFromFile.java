/*
 * Adds keywords read from a user-chosen text file to the keyword list kept in application storage
 * under ProspectsSettingsCard.KEYWORDS_KEY. actionPerformed reads the file, merges the stored
 * keywords with the file's keywords through addLines, writes the merged list back as
 * newline-joined text and reports how many keywords were new. A file that cannot be read leaves
 * the storage untouched and shows a warning instead.
 */
package com.evdevel.linkmanager.ui.wizard.prospects;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Imports the keywords of the prospects search from a text file (one a line): they are added to
 * the keywords the gather-prospects wizard starts with, each once.
 */
public class ImportKeywordsFromFile extends AbstractAction
{
    private final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

    public ImportKeywordsFromFile()
    {
        String name = LocalizedStrings.getString(bundle, "keyimport.fromfile");
        // The menu label gets an ellipsis, while the tooltip shows the plain name; the icon is
        // looked up through the system class loader, so the image must be on the class path.
        putValue(NAME, name + "...");
        putValue(SHORT_DESCRIPTION, name);
        putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/file.png")));
    }

    public void actionPerformed(ActionEvent e)
    {
        JFileChooser chooser = new JFileChooser();
        // Cancelling or closing the chooser returns before anything is read or stored.
        if (chooser.showOpenDialog(AbstractUserInterface.getMainFrame()) != JFileChooser.APPROVE_OPTION)
            return;
        File file = chooser.getSelectedFile();
        String text;
        try
        {
            text = FileUtils.readFile(file);
            // a missing or unreadable file reads as null
            if (text == null)
                throw new FileNotFoundException(file.getPath());
        }
        catch (IOException ex)
        {
            // The failure is logged at INFO level and the user only gets a generic warning; the
            // return keeps the stored keywords as they were.
            AbstractApplication.log(Level.INFO, "Cannot read the keywords file " + file, ex);
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(bundle,
                    "file.import.error"), LocalizedStrings.getString(bundle, "warning"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
        ArrayList keywords = new ArrayList();
        // Stored keywords go in first so they keep their order and position; an absent key reads
        // as "", which splits to one empty line and adds nothing.
        addLines(keywords, storage.getString(ProspectsSettingsCard.KEYWORDS_KEY, ""));
        int before = keywords.size();
        // Example: stored "seo\nlinks", file "links\r\n tools \r\n" gives [seo, links, tools];
        // before is 2, so the dialog reports 1 new keyword.
        addLines(keywords, text);
        // Joined with '\n' and no trailing newline, the same form ProspectsSettingsCard splits and
        // writes.
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < keywords.size(); i++)
        {
            if (i > 0)
                joined.append('\n');
            joined.append(keywords.get(i));
        }
        storage.setString(ProspectsSettingsCard.KEYWORDS_KEY, joined.toString());
        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.format(bundle,
                "keyimport.found", Integer.valueOf(keywords.size() - before)), LocalizedStrings.getString(bundle,
                "keyimport.fromfile"), JOptionPane.INFORMATION_MESSAGE);
    }

    private static void addLines(ArrayList keywords, String text)
    {
        // The pattern accepts both "\n" and "\r\n" endings; trimming then drops blank lines, and
        // the contains test is case-sensitive, so "SEO" and "seo" both stay.
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++)
        {
            String keyword = lines[i].trim();
            if (keyword.length() > 0 && !keywords.contains(keyword))
                keywords.add(keyword);
        }
    }
}
