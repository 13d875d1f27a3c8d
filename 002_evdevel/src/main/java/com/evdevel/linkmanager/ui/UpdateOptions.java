package com.evdevel.linkmanager.ui;

/**
 * What a project update does, in the order its callers pass it: the full update (step 1: finding
 * the links through the search engines), the update from step 1 on (the check of the found links,
 * "Check links"), the check of the links the full update finds, the link value calculation and
 * the rebuild of the reports.
 */
public class UpdateOptions
{
    private final boolean fullUpdate;
    private final boolean step1Update;
    private final boolean verifyLinks;
    private final boolean calculateValue;
    private final boolean rebuildReports;

    /**
     * Five booleans in a fixed order that callers must keep; swapping two compiles silently.
     */
    public UpdateOptions(boolean fullUpdate, boolean step1Update, boolean verifyLinks, boolean calculateValue,
            boolean rebuildReports)
    {
        this.fullUpdate = fullUpdate;
        this.step1Update = step1Update;
        this.verifyLinks = verifyLinks;
        this.calculateValue = calculateValue;
        this.rebuildReports = rebuildReports;
    }

    public boolean isFullUpdate()
    {
        return fullUpdate;
    }

    public boolean isStep1Update()
    {
        return step1Update;
    }

    public boolean isVerifyLinks()
    {
        return verifyLinks;
    }

    public boolean isCalculateValue()
    {
        return calculateValue;
    }

    public boolean isRebuildReports()
    {
        return rebuildReports;
    }

    /**
     * True when the run looks for links or checks them (a queued multiple update asks this).
     */
    public boolean isUpdateRequested()
    {
        // Value calculation or report rebuilding alone does not count as an update request.
        return fullUpdate || step1Update || verifyLinks;
    }

    /**
     * True when the reports are built again after the update.
     */
    public boolean isGenerateRequested()
    {
        // Same value as isRebuildReports.
        return rebuildReports;
    }
}
