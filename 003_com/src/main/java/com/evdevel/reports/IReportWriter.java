package com.evdevel.reports;

/**
 * Interface to be implemented by the report writer of any type
 */
public interface IReportWriter
{
    /**
     * Call order: AddHeader, then the content or AddNoDataMessage, then AddFooter, then Close.
     */
    public void AddHeader();
    public void AddNoDataMessage();
    public void AddFooter();
    public void Close();
}
