package com.evdevel.linkmanager.ui.server;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.linkmanager.ui.ProjectChooserDialog;

import javax.swing.JFrame;

/**
 * The project chooser of a server licence: the projects are those of the program's server (the
 * application storage then is the server's), so the server must answer before the list is shown.
 */
public class ServerProjectChooser extends ProjectChooserDialog
{
    /**
     * @param frame the owner, null before the main window exists
     * @param selected the project to preselect, null for the last one used
     * @throws ConfigurationException when the server does not answer
     */
    public ServerProjectChooser(JFrame frame, String selected) throws ConfigurationException
    {
        super(frame);
        // The check runs only with remote database access. A local storage needs no server.
        if (AbstractApplication.IsRemoteDatabaseAccess()
                && AbstractApplication.CanConnectToServer(AbstractApplication.GetApplicationServer(),
                        AbstractApplication.GetApplicationServerPort()).getType() != 1)
        {
            // Releases the dialog the superclass built, since the caller gets no reference to it
            // once the constructor throws.
            dispose();
            throw new ConfigurationException("Cannot connect to the server " + AbstractApplication.GetApplicationServer(),
                    ConfigurationException.kCannotConnectToAWRServer);
        }
        // With null, the superclass's own choice of project stays selected.
        if (selected != null)
        {
            mProjectsList.setSelectedValue(selected, true);
        }
    }
}
