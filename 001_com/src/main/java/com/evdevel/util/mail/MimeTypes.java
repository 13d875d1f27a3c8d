package com.evdevel.util.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Utility class for MIME type lookup.
 */
public class MimeTypes {

    private Hashtable extensionTypes = new Hashtable();
    private Hashtable typeExtensions = new Hashtable();

    /**
     * Construct a MimeTypes instance using the default mapping file.
     */
    public MimeTypes() {
        loadResource();
    }

    private void loadResource() {
        try {
            load(new InputStreamReader(this.getClass().getClassLoader().getResourceAsStream("com/evdevel/util/mail/MimeTypes.properties")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load a MIME type definition file.
     */
    private void load(Reader reader) throws IOException {
        BufferedReader r = new BufferedReader(reader);
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            // Lines with no space hold no extension and are skipped, so a blank line or a bare
            // type adds nothing.
            int firstSpacePosition = line.indexOf(' ');
            if (firstSpacePosition != -1) {
                String type = line.substring(0, firstSpacePosition).trim();
                Vector extensions = new Vector();
                line = line.substring(firstSpacePosition + 1);
                // Each space ends one extension; the trim after the cut drops runs of spaces, so
                // none of them become empty extensions.
                while ((firstSpacePosition = line.indexOf(' ')) != -1) {
                    String extension = line.substring(0, firstSpacePosition);
                    extensions.add(extension);
                    // A later line naming the same extension overwrites the earlier type.
                    extensionTypes.put(extension, type);
                    line = line.substring(firstSpacePosition + 1).trim();
                }
                // Whatever follows the last space is the final extension, so a type always gets at
                // least one.
                extensions.add(line);
                extensionTypes.put(line, type);
                // A repeated type replaces its earlier extension list rather than merging.
                typeExtensions.put(type, extensions.toArray(new String[0]));
            }
        }
    }

    /**
     * Get a MIME type from a filename.
     *
     * @param file A filename may contain the full path; the extension at the end is used for the lookup.
     * @return The MIME type associated with the file extension, or <code>null</code> if the extension is not found.
     */
    public String GetMimeType(String file) {
        String mimeType = null;
        int lastDotPosition = file.lastIndexOf('.');
        if (lastDotPosition != -1) {
            // Only the text after the last dot is used, so "a.tar.gz" looks up "gz"; the match is
            // case-sensitive.
            String extension = file.substring(lastDotPosition + 1);
            mimeType = (String) extensionTypes.get(extension);
        }
        return mimeType;
    }

}
