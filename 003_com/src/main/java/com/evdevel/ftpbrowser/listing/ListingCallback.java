package com.evdevel.ftpbrowser.listing;

/**
 * Listing callback interface defining the onSuccess and onError methods that <br>
 * will be called after an operation performed by the FTP server completes. <br>
 * When the calling <code>ListingThread</code> task finishes, these two methods will be called. <br>
 * Depending on the success or failure of the execution, one of the two methods  <br>
 * is called - the fact is detected by checking whether the files member field is null. <br>
 * The onError() method will be supplied with the corresponding exception, while the  <br>
 *  onSuccess() one won't.
 * 
 * @see com.evdevel.ftpbrowser.ui.AbstractFtpPanel
 * @see com.evdevel.ftpbrowser.listing.ListingThread
 * @see com.evdevel.util.MyFTPFile
 */
public interface ListingCallback
{

    /**
     * This method is called when a listing operation is done by the server and it was successful.
     */
    public void onSuccess();

    /**
     * This method is called if an error has occurred and the listing failed.
     * @param e The error caused by the exception.
     */
    public void onError(Exception e);
}
