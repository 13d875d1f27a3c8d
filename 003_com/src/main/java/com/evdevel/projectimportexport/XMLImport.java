package com.evdevel.projectimportexport;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ClientEmail;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.XmlUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Clasa utilitara pentru restaurarea proiectelor dintr-un format xml
 */
public class XMLImport {
    /**
     * Referinta la proiect
     */
    private AbstractProject project;
    /**
     * Tine numele proiectelor sarite pentru ca exista deja
     */
    private ArrayList existingProjects;
    /**
     * Tine numele (cu litere mici) ale proiectelor existente
     */
    private HashSet existingNames;
    /**
     * Fereastra parinte pentru dialoguri
     */
    private Window owner;


    /**
     * CCreator
     *
     * @param project projectul
     */
    public XMLImport(AbstractProject project, Window owner) {
        this.project = project;
        this.owner = owner;
        // existingNames is created only in importFiles, so importFile must not run before it.
        existingProjects = new ArrayList();
    }

    /**
     * importa fisierul in sistem
     */
    public void importFiles() {
        final JFileChooser fileChooser = new JFileChooser();
        fileChooser.setMultiSelectionEnabled(true);
        if (fileChooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        final File[] selectedFiles = fileChooser.getSelectedFiles();
        // Guards against a null selection even after the dialog was approved.
        if (selectedFiles == null) {
            return;
        }

        existingNames = new HashSet();
        // Names are lowercased so the duplicate check in importFile ignores case, e.g. "Shop"
        // matches "shop".
        ArrayList existingProjectsList = AbstractApplication.GetApplicationStorage().getAvailableProjectNamesFiltered(true);
        if (existingProjectsList != null) {
            for (int projIndx = 0; projIndx < existingProjectsList.size(); projIndx++) {
                existingNames.add(((String) existingProjectsList.get(projIndx)).toLowerCase());
            }
        }

        final ProgressDialog dlg = new ProgressDialog(AbstractUserInterface.getMainFrame(),
                AbstractUserInterface.GetSimpleResource("import.xml.title"), true, AbstractApplication.getResourceBundle());
        // One progress step per selected file.
        dlg.SetMaxProgress(selectedFiles.length);
        // Imports run off the event thread so the modal progress dialog opened at the end can show
        // and repaint.
        GroupThread workerThread = new GroupThread() {
            public void run() {

                for (int fileIndex = 0; fileIndex < selectedFiles.length; fileIndex++) {
                    final int fileIndexInLambda = fileIndex;
                    // The cancel flag is read before the file is imported, so the file current at
                    // cancel time is still imported, as the last one.
                    boolean cancel = dlg.isCanceled();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The index passed is zero-based, so the first file is shown with 0.
                            dlg.setMessage(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "import.xml.progress", selectedFiles[fileIndexInLambda].getName(), fileIndexInLambda, selectedFiles.length));
                        }
                    });
                    // The last argument is true for the final file or when cancelling, letting
                    // CreateProject know this is the last project of the batch.
                    importFile(selectedFiles[fileIndex], (fileIndex == selectedFiles.length - 1) || cancel);
                    if (cancel) {
                        break;
                    }
                }

                // Hides the dialog and lists projects skipped as duplicates; this runs on the
                // event thread after every file has been handled.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dlg.setVisible(false);
                        if (existingProjects.size() > 0) {
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < existingProjects.size(); i++) {
                                sb.append((String) existingProjects.get(i));
                                sb.append("\n");
                            }
                            JLabel lab = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "import.xml.existing.projects"));
                            JTextArea txt = new JTextArea(sb.toString());
                            txt.setEditable(false);
                            JScrollPane scroller = new JScrollPane(txt) {
                                public Dimension getMaximumSize() {
                                    return new Dimension(400, 400);
                                }
                            };
                            scroller.setPreferredSize(new Dimension(300, 150));

                            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), new Object[]{lab, scroller});
                        }
                    }
                });
            }
        };
        workerThread.start();

        // The dialog is modal, so this call blocks until the worker hides it.
        dlg.setVisible(true);
    }

    /**
     * Importa un fisier specificat in sistem
     *
     * @param f fisierul de importat
     */
    private void importFile(File f, boolean updateProgress) {
        Document doc = null;
        try {
            // Any load failure shows an error and skips only this file; the batch continues.
            doc = XmlUtils.loadDocument(f);
        } catch (Exception ex) {
            AbstractApplication.log(Level.INFO, "Could not create XML document for xml export file", ex);
            JOptionPane.showMessageDialog(owner, AbstractUserInterface.GetSimpleResource("project.xml.export.invalid.file"), AbstractUserInterface.GetSimpleResource("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (doc == null) {
            JOptionPane.showMessageDialog(owner, AbstractUserInterface.GetSimpleResource("project.xml.export.invalid.file"), AbstractUserInterface.GetSimpleResource("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        Element root = doc.getDocumentElement();
        if (root == null) {
            JOptionPane.showMessageDialog(owner, AbstractUserInterface.GetSimpleResource("project.xml.export.invalid.file"), AbstractUserInterface.GetSimpleResource("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        String projectName = XmlUtils.getElementText(root, InputEntry.TAG_NAME);
        // A project whose name already exists, in any case, is recorded for the summary and not
        // imported.
        if (existingNames.contains(projectName.toLowerCase())) {
            existingProjects.add(projectName);
            return;
        }
        ArrayList textInputs = new ArrayList();
        ArrayList listInputs = new ArrayList();
        ArrayList domainInputs = new ArrayList();
        Hashtable preferences = new Hashtable();
        ArrayList clientEmails = new ArrayList();
        try {
            Element inputsNode = XmlUtils.findFirstElement(root, InputEntry.TAG_INPUTS);
            if (inputsNode != null) {
                NodeList inputs = XmlUtils.findElements(inputsNode, InputEntry.TAG_INPUT);

                for (int index = 0; index < inputs.getLength(); index++) {
                    Node inputNode = inputs.item(index);
                    if (!(inputNode instanceof Element)) {
                        continue;
                    }
                    Element input = (Element) inputNode;
                    // Missing or non-numeric type or color attributes throw NumberFormatException,
                    // caught below.
                    int type = Integer.parseInt(input.getAttribute(InputEntry.ATTR_TYPE));
                    int red = Integer.parseInt(input.getAttribute(InputEntry.ATTR_COLOR_RED));
                    int green = Integer.parseInt(input.getAttribute(InputEntry.ATTR_COLOR_GREEN));
                    int blue = Integer.parseInt(input.getAttribute(InputEntry.ATTR_COLOR_BLUE));
                    InputEntry entry = null;
                    switch (type) {
                        case InputEntry.TYPE_DOMAIN: {
                            // The domain text is the first child of the domain element; a missing
                            // or empty domain element throws and is caught below.
                            String inputText = XmlUtils.findFirstElement(input, InputEntry.TAG_DOMAIN).getFirstChild().getNodeValue();
                            // Inputs with blank text are skipped rather than stored.
                            if (inputText.trim().length() == 0) {
                                continue;
                            }
                            DomainInput domainInput = new DomainInput(inputText, new Color(red, green, blue));
                            NodeList pages = XmlUtils.findElements(input, InputEntry.TAG_PAGE);
                            for (int pageIndx = 0; pageIndx < pages.getLength(); pageIndx++) {
                                Node pageNode = pages.item(pageIndx);
                                if (!(pageNode instanceof Element)) {
                                    continue;
                                }
                                // Empty page elements have no child node and are skipped.
                                if (pageNode.getFirstChild() == null) {
                                    continue;
                                }
                                inputText = pageNode.getFirstChild().getNodeValue();
                                if (inputText.trim().length() == 0) {
                                    continue;
                                }
                                domainInput.addPage(inputText);
                            }
                            NodeList aliases = XmlUtils.findElements(input, InputEntry.TAG_ALIAS);
                            for (int aliasIndx = 0; aliasIndx < aliases.getLength(); aliasIndx++) {
                                Node aliasNode = aliases.item(aliasIndx);
                                if (!(aliasNode instanceof Element)) {
                                    continue;
                                }
                                if (aliasNode.getFirstChild() == null) {
                                    continue;
                                }
                                inputText = aliasNode.getFirstChild().getNodeValue();
                                if (inputText.trim().length() == 0) {
                                    continue;
                                }
                                domainInput.addAlias(inputText);
                            }
                            domainInputs.add(domainInput);
                            break;
                        }
                        case InputEntry.TYPE_LIST: {
                            // List and text inputs keep their value as the direct text of the
                            // input element.
                            String inputText = input.getFirstChild().getNodeValue();
                            if (inputText.trim().length() == 0) {
                                continue;
                            }
                            entry = new InputEntry(type, inputText, new Color(red, green, blue));
                            listInputs.add(entry);
                            break;
                        }
                        case InputEntry.TYPE_TEXT: {
                            String inputText = input.getFirstChild().getNodeValue();
                            if (inputText.trim().length() == 0) {
                                continue;
                            }
                            entry = new InputEntry(type, inputText, new Color(red, green, blue));
                            textInputs.add(entry);
                            break;
                        }
                        // Unknown type codes are ignored silently.
                        default: {
                            break;
                        }
                    }
                }
            }
            Element preferencesNode = XmlUtils.findFirstElement(root, XMLExport.TAG_PREFERENCES);
            if (preferencesNode != null) {
                NodeList preferenceList = XmlUtils.findElements(preferencesNode, XMLExport.TAG_PREFERENCE);
                for (int pref = 0; pref < preferenceList.getLength(); pref++) {
                    Node prefNode = preferenceList.item(pref);
                    if (!(prefNode instanceof Element)) {
                        continue;
                    }
                    Element prefElem = (Element) prefNode;
                    String key = prefElem.getAttribute(XMLExport.ATTR_KEY);
                    String value = prefElem.getTextContent();
                    // A preference with no key attribute gives an empty string, not null, and is
                    // still stored.
                    if (key == null || value == null) continue;
                    preferences.put(key, value);
                }
            }

            Element clientEmailsNode = XmlUtils.findFirstElement(root, XMLExport.TAG_CLIENT_EMAILS);
            if (clientEmailsNode != null) {
                NodeList cleList = XmlUtils.findElements(clientEmailsNode, XMLExport.TAG_CLIENT_EMAIL);
                for (int i = 0; i < cleList.getLength(); i++) {
                    Node cleNode = cleList.item(i);
                    if (!(cleNode instanceof Element)) {
                        continue;
                    }
                    Element cleElem = (Element) cleNode;
                    // Missing name or email attributes become empty strings.
                    clientEmails.add(new ClientEmail(
                            cleElem.getAttribute(XMLExport.ATTR_NAME),
                            cleElem.getAttribute(XMLExport.ATTR_EMAIL)));
                }
            }

        } catch (Throwable ex) {
            AbstractApplication.log(Level.INFO, "Could not create XML document for xml export file", ex);
            JOptionPane.showMessageDialog(owner, AbstractUserInterface.GetSimpleResource("project.xml.export.invalid.file"), AbstractUserInterface.GetSimpleResource("error"), JOptionPane.ERROR_MESSAGE);
        }


        // Passes the collected lists, any of which may be empty, to the project.
        project.CreateProject(projectName, textInputs, domainInputs, listInputs, preferences, clientEmails, updateProgress);
    }
}
