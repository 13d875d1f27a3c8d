/*
 * Sends an error report: the given files are copied into a fresh temporary directory, uploaded
 * over FTP through FileUploader, and then the report page is requested with URL-encoded parameters
 * naming the upload. The remote directory name doubles as the report id and is returned. Upload
 * failures propagate as exceptions, while a failed page request only adds a localized message to
 * the caller's error list.
 */
package com.evdevel.util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.ResourceBundle;

public class ErrorReporter {

  public static final String ERROR_REPORT_URL = "http://www.reports.example/errors/report.php?";
  public static final String ERROR_REPORT_HOST = "reports.example";
  public static final String UPLOAD_USER = "<FTP_USER>";
  public static final String UPLOAD_PASSWORD = "<FTP_PASSWORD>";
  public static final int FTP_PORT = 21;
  public static final int RETRY_COUNT = 1;
  public static final int FTP_TIMEOUT = 30000;
  public static final String ID_PARAM = "&id=";
  public static final String EMAIL_PARAM = "&email=";
  public static final String COMMENTS_PARAM= "&comments=";
  public static final String APP_PARAM = "&app=";
  public static final String APP_VERSION_PARAM = "&appver=";
  public static final String SERVER_PARAM = "&sever=";
  public static final String LICENSE_PARAM = "&licid=";
  public static final String NAME_PARAM = "&name=";

  public static final int LONG_DELAY = 30;
  public static final int MEDIUM_DELAY = 15;
  public static final int SHORT_DELAY = 10;
  public static final int MINIMUM_DELAY = 5;

    /**
     * Uploads the given files to the error report server over FTP and
     * then notifies the report page about the upload.
     *
     * @return the remote directory the files were uploaded to
     * @throws Exception any exception raised during the upload
     */
  public static String sendErrorReport(File[] attachments, String licenseId, String message, String sender, String appVersion,
                                      String appName, String serverName, java.util.List errorList,  String userName,
                                      java.util.ResourceBundle bundle) throws Exception {

    // createTempFile reserves a unique name; the file is deleted and recreated as a directory
    // below so the copies go into it.
    File tmpDir = File.createTempFile("err","dir");
    // The id is /aws-trial-<millis> without a license, or /aws-<licenseId>-<millis>; e.g. license
    // L1 at time 1000 gives /aws-L1-1000.
    StringBuffer remoteDir = new StringBuffer("/aws-");
    if (licenseId == null) {
      remoteDir.append("trial-").append(System.currentTimeMillis());
    } else {
      
          remoteDir.append(licenseId== null?"":licenseId).append("-").append(System.currentTimeMillis());
    }

	FileUtils.deleteRecursive(tmpDir);
    tmpDir.mkdir();
    for (int i = 0; i < attachments.length; i++) {
      FileUtils.copyFile(attachments[i], new File(tmpDir, attachments[i].getName()));
    }

    String id = remoteDir.toString();
    FileUploader uploader = new FileUploader(tmpDir.getAbsolutePath(), ERROR_REPORT_HOST, FTP_PORT,
        id, UPLOAD_USER, UPLOAD_PASSWORD, RETRY_COUNT, null, 0, null, null, 0, true, FTP_TIMEOUT, FTP_TIMEOUT,
        bundle, false, 0);
    // These calls run outside the try, so their exceptions leave the method before the report page
    // is requested.
    uploader.connect();
    uploader.upload();
    uploader.keepAlive();
    InputStream in = null;
    try {
      // substring(1) drops the id's leading slash for the query parameter.
      String url = ERROR_REPORT_URL +
                 ID_PARAM + URLEncoder.encode(id.substring(1), "UTF-8") +
                 EMAIL_PARAM + URLEncoder.encode(sender, "UTF-8") +
                 COMMENTS_PARAM + URLEncoder.encode(message, "UTF-8") +
                 APP_PARAM + URLEncoder.encode(appName, "UTF-8") +
                 APP_VERSION_PARAM + URLEncoder.encode(appVersion, "UTF-8") +
                 LICENSE_PARAM + (licenseId==null?"":URLEncoder.encode(licenseId, "UTF-8")) +
                 NAME_PARAM + URLEncoder.encode(serverName, "UTF-8");

      in = HttpUtil.openStream(new URL(url), FTP_TIMEOUT, null);
    } catch (Throwable t) {
      // Any failure building or opening the URL, including a null passed to URLEncoder.encode, is
      // recorded here instead of thrown.
      errorList.add(bundle.getString("send.support.email.failed"));
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Throwable ignore) {}
      }
      // The local copy is removed whether or not the request succeeded.
      FileUtils.deleteDirectory(tmpDir);
    }

    return id;
  }

  /**
   * Private, so the class cannot be instantiated from outside.
   */
  private ErrorReporter() {
  }

}
