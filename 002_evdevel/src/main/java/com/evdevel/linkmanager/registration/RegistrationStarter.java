package com.evdevel.linkmanager.registration;

/**
 * Opens the page a registration starts with: the key page (for a trial key or a purchased one)
 * when registration is offered, else the first page of the wizard.
 */
public class RegistrationStarter
{
    private static boolean showRegistration = true;
    private static boolean trialMode = false;

    public static void SetShowRegistration(boolean value)
    {
        showRegistration = value;
    }

    public static void setTrialMode(boolean value)
    {
        trialMode = value;
    }

    /**
     * With registration switched off, the first wizard page opens instead. trialMode chooses
     * between the trial page and the purchased-key page.
     */
    static void start()
    {
        if (showRegistration)
            new RegistrationDialog(null, trialMode).ShowDialog();
        else
            new TrialDialog();
    }
}
