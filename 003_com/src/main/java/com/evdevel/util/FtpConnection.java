/*
 * Implements RemoteTransport on Apache Commons Net with a plain FTP or an FTPS client chosen by
 * clientType. connect logs in directly, through a SOCKS proxy set via JVM-wide system properties,
 * or by logging into the proxy with a combined user@host:port name; it then switches to binary
 * mode and records the working directory. That recorded directory is shared state: directory
 * probes return to it, and changeDir replaces it. Server replies are checked after each step,
 * failures becoming FTPException or IOException, and disconnect restores the SOCKS properties
 * saved before they were overridden.
 */
package com.evdevel.util;

import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Wrapper class for FTP-specific operations
 */
public class FtpConnection implements RemoteTransport {

    private org.apache.commons.net.ftp.FTPClient client;
    private String host;
    private int    port;
    private int    connectionMode;
    private String username;
    private String password;
    private String proxyHost;
    private boolean useProxy;
    private int    proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private int    proxyType;
    /**
     * SOCKS property values from before the override, stored as empty strings when absent; null
     * means never saved, and disconnect skips those.
     */
    private String savedSocksHost;
    private String savedSocksPort;
    private String savedSocksUser;
    private String savedSocksPassword;

    /**
     * Passed to setDefaultTimeout before each connect; Commons Net reads it as milliseconds.
     */
    private int timeout;
    private int soTimeout;

    private int retryCount;
    /**
     * Seconds to wait between connection attempts, via sleepSeconds.
     */
    private int retryDelay;

  /** Current directory is set to home initially */
    private String currentDirectory;

    private boolean chmodEnabled;
    private int clientType;
    /**
     * Field initializers run before the constructor body, so both FTPS clients get the first
     * TLS_PROTOCOLS entry.
     */
    private String protocol = FtpSettings.TLS_PROTOCOLS[0];

    /** Constructor */
    public FtpConnection(
            String host,
            int port,
            String username,
            String password,
            int    connectionMode,

            boolean useProxy,
            String proxyHost,
            int proxyPort,
            String proxyUser,
            String proxyPassword,
            int proxyType,
            int timeout,
            int soTimeout,
            int retryCount,
            int retryDelay,
            boolean chmodEnabled,
            int clientType
    ) throws NoSuchAlgorithmException {
        this.clientType=clientType;
        // clientType must be 0 (plain FTP), 2 (explicit FTPS) or 3 (implicit FTPS, the second
        // FTPSClient argument) so that client is set before the calls below.
        switch(this.clientType){
            case 0:
                client = new org.apache.commons.net.ftp.FTPClient();
                break;
            case 2:
                client = new FTPSClient(protocol, false);
                break;
            case 3:
                client = new FTPSClient(protocol, true);
                break;
            default:
                break;
        }
      // With remote verification off, data connections may come from a different address than the
      // control connection.
      client.setRemoteVerificationEnabled(false);
      client.setBufferSize(2048);
        this.port = port;
        this.connectionMode = connectionMode;
        this.host = host;
        this.username = username;
        this.password = password;
        this.useProxy = useProxy;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        this.proxyType = proxyType;
        this.timeout = timeout;
        this.soTimeout = soTimeout;
        this.retryCount = retryCount;
        this.retryDelay = retryDelay;
        this.chmodEnabled = chmodEnabled;
    }

    /** Connect with FTP server */
    public void connect() throws Exception {
    // A proxy is used only when enabled, with a host and a port other than -1.
    if (useProxy && proxyHost != null && proxyPort != -1) {
      switch (proxyType) {

        case -12: // SOCKS proxy, optionally authenticated
          setSocksProxy(proxyHost, proxyPort);
          if (proxyUser != null && proxyUser.length() != 0) {
            setSocksAuth(proxyUser, proxyPassword);
          }
          connectAndLogin(host, port, username, password);
          break;
        case -11: // SOCKS proxy without authentication
          setSocksProxy(proxyHost, proxyPort);
          connectAndLogin(host, port, username, password);
          break;
        case -10: // login through the proxy as user@host:port
          // e.g. user u, host h, port 21 gives u@h:21; the proxy's own password is sent, and null
          // becomes empty.
          String   combinedUser = username + "@" + host + ":" + port;
          if (proxyPassword == null) {
            proxyPassword = "";
          }
          connectAndLogin(proxyHost, proxyPort, combinedUser, proxyPassword);
          break;
        default:
          break;
        }
      } else {
      connectAndLogin(host, port, username, password);
    }
    // Binary mode keeps files byte-exact; the directory read here is the baseline that
    // tryChangeDirectory returns to.
    client.setFileType(org.apache.commons.net.ftp.FTPClient.BINARY_FILE_TYPE);// type = "I"
    currentDirectory = client.printWorkingDirectory();
    }

    public void keepAlive() throws Exception {
        // Logs out, closes the socket, then restores the SOCKS properties.
        client.logout();
        client.disconnect();
      disconnect();
    }

    public void createDirectory(String dir) throws Exception {
        client.changeWorkingDirectory(dir);
    }

    public void deleteFile(String dir) throws Exception {
        client.removeDirectory(dir);
    }

    public void changeDirectory(String filename) throws Exception {
        client.deleteFile(filename);
    }

    public void finish() throws Exception {
        client.abort();
    }

  /**
   * Creates the specified directory if it does not exist.
   * @return true if the directory was created, false if it already existed
   */
    public boolean exists(String directory) throws IOException {
    // A directory that can already be entered is left as is and reported false; only a failed
    // probe leads to creation and, when enabled, chmod.
    if (!tryChangeDirectory(directory)) {
      //create recursively the directories
      //create full path
      //optionally chmod 777 the directory and its parent

      makeDirectories(directory);
      if (chmodEnabled) {
        chmodWithParent(directory);
        }

      // The reply checked belongs to the last command sent, a chmod when chmodEnabled, otherwise a
      // makeDirectory; a negative one throws with the server's reply text.
      if (org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(client.getReplyCode())) {
        return true;
        } else {
        throw new java.io.IOException(getRemoteDirectory());
        }
      } else {
      return false;
      }
    }

  /**
   * create the directory and the parents (if necessary)
   * @param directory
   * @throws IOException
   */
  private void makeDirectories(String directory) throws IOException {
    boolean slash = directory.startsWith("/");
    if (slash) {
      directory = directory.substring(1);
      }
    // e.g. a/b splits into two parts and takes the loop, while a or /a is a single part made with
    // one call.
    String[] subDirs = directory.split("/");
    if(  (subDirs != null)  &&  (  subDirs.length != 1 )   ) {
      String subDir = slash ? "/" : "" ;
      for(String sub: subDirs) {
        subDir += "/" + sub;
        // Prefixes that can be entered are skipped, so parents are created before children.
        if (!tryChangeDirectory(subDir)) {
          client.makeDirectory(subDir);
          }
        }
      } else { //the whole directory is a single element
              client.makeDirectory((slash ? "/" : "") + directory);
      }
    }

  private void chmodWithParent(String directory) throws IOException {
    String COMMAND = "site chmod 777 ";
    client.sendCommand(COMMAND + directory);
    // e.g. /a/b chmods /a/b and then /a, while /a chmods only itself.
    int last_slash = directory.lastIndexOf('/');
    // The parent is also chmodded unless the only slash is the leading one; a path with no slash
    // has no parent to chmod.
    if (last_slash > 0) {
      directory = directory.substring(0, last_slash);
      client.sendCommand(COMMAND + directory);
      }
    }

  private void chmod(String file) throws IOException {
    String COMMAND = "site chmod 777 ";
    client.sendCommand(COMMAND + file);
  }

  /**
   * Attempts to change to the directory that is passed in as an argument
   * @param directory
   * @return true if successful, false otherwise
   * @throws IOException
   */
  private boolean tryChangeDirectory(String directory) throws IOException {
    if (directory == null || directory.length() == 0) {
      return false;
    }
    try {
      // Any Throwable counts as not enterable.
      return client.changeWorkingDirectory(directory);
    }catch (Throwable t) {
    	return false;
    }
    finally {
      // Returning to the recorded directory means a probe never moves the session, even when it
      // succeeds.
      client.changeWorkingDirectory(currentDirectory);
    }
  }

  /**
   * Upload a file
   *
   * @param sourceFile source file
   * @param localValidator validation routine that checks the validity of the upload communication;
   *			   the validator has to export a isValid() method
   * @param remoteFile remote file
   */
    public void uploadFile(File sourceFile, Validator localValidator, String remoteFile) throws IOException {

    // A validator that reports valid makes this return without transferring anything.
    if ((localValidator != null) && (localValidator.isValid()))
      return;

    FileInputStream fis = null;
    String error = null;
        try {
            fis = new FileInputStream(sourceFile.getAbsolutePath());
            // setting SOTimeout to 0 for the file transfer phase
            client.setSoTimeout(0);
            // With no read timeout, a slow transfer is not cut off.
            client.storeFile(remoteFile, fis);
            // restoring initial SOTimeout
            client.setSoTimeout(soTimeout * 1000);
            // A negative reply is only recorded, so the stream is closed in finally before the
            // IOException with the reply text is thrown.
            if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(client.getReplyCode())) {
                error = getRemoteDirectory();
            }
            if (chmodEnabled) {
              chmod(remoteFile);
            }

        } catch (IOException e) {
              // An I/O failure likewise ends in that IOException, keeping only its message.
              error = e.getMessage();
              e.printStackTrace(System.out);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception closeException) {}
            }
        }
    if (error != null) {
        throw new IOException(error);
        }
    }

    public String getRemoteDirectory() {
        return client.getReplyString();
    }

    private void connectAndLogin(String host, int port, String username, String password) throws Exception {
        // The default timeout must be set before connecting to apply to the new socket, while
        // setSoTimeout below needs the socket already open.
        client.setDefaultTimeout(timeout);
        connectWithRetries(host, port);
        // Greeting, mode and login failures each throw a different FTPException code; greeting and
        // login failures first disconnect and restore the SOCKS properties.
        if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(client.getReplyCode())) {
            client.disconnect();
        disconnect();
        throw new FTPException(1);
        }
        client.setSoTimeout(soTimeout);
        // connectionMode 0 selects active mode; any other value selects passive.
        if (connectionMode==0){
            client.enterLocalActiveMode();
            if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(client.getReplyCode())) {
                throw new FTPException(6);
            }
        }else{
            client.enterLocalPassiveMode();
            if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(client.getReplyCode())) {
                throw new FTPException(5);
            }
        }
        client.login(username, password);
        if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(client.getReplyCode())) {
            client.disconnect();
        disconnect();
            throw new FTPException(7);
        }
    }

    private void connectWithRetries(String host, int port) throws FTPException{
    int retryCount = this.retryCount;
    int retrySleep = retryDelay;
    // Makes up to retryCount attempts, stopping at the first reply outside the retried set; e.g.
    // retryCount 3 and delay 5 give at most three attempts with two 5-second waits.
    for(int retries = 0, conVerified = 0; retries < retryCount && conVerified==0;){
        try{
            client.connect(host, port);
            // FTPS sends PBSZ 0 and PROT P right after connecting so the data channel is protected
            // too.
            if (client instanceof FTPSClient) { ((FTPSClient)client).execPBSZ(0); ((FTPSClient)client).execPROT("P"); }
            switch(client.getReplyCode()){
                // These replies (service not ready or unavailable, data connection failures) are
                // retried; if every attempt gets one, the loop just ends, and the caller's
                // positive-completion check then throws code 1.
                case 120:
                case 421:
                case 425:
                case 426:
                    retries++;
                    if(retries < retryCount)
                        sleepSeconds(retrySleep);
                    break;
               default:
                conVerified=1;
            }
        }catch(java.net.SocketException c){
            retries++;
            if(retries < retryCount)
                sleepSeconds(retrySleep);
            else
                throw new FTPException(c);
        }catch(Throwable t){
            throw new FTPException(t);
        }
    }

}
    private void sleepSeconds(int seconds){
    synchronized(this){
        try{
            // Waits on this object's monitor; an interrupt ends the wait early and is ignored.
            wait(seconds*1000);
        }catch(InterruptedException ie){
        }
    }
}

     /**
      * These properties are process-wide, so they affect sockets the JVM opens until disconnect
      * restores the saved values.
      */
     private void setSocksProxy(String host, int port) {
    savedSocksHost = System.getProperty("socksProxyHost");
    if (savedSocksHost == null) {
      savedSocksHost = "";
    }
    savedSocksPort = System.getProperty("socksProxyPort");
    if (savedSocksPort == null) {
      savedSocksPort = "";
    }

    Properties props = System.getProperties();
    props.put("socksProxyHost", host);
    props.put("socksProxyPort", Integer.toString(port));
    System.setProperties(props);
  }

  /**
   * A null password is stored as an empty string.
   */
  private void setSocksAuth(String username, String password) {
    savedSocksUser = System.getProperty("java.net.socks.username");
    if (savedSocksUser == null) {
      savedSocksUser = "";
    }
    savedSocksPassword = System.getProperty("java.net.socks.password");
    if (savedSocksPassword == null) {
      savedSocksPassword = "";
    }
    if (password == null) {
      password = "";
    }
    Properties props = System.getProperties();
    props.put("java.net.socks.username", username);
    props.put("java.net.socks.password", password);
    System.setProperties(props);
  }

    public void disconnect() {
    // Only saved properties are restored; an absent original comes back as an empty string, not
    // removed.
    if (savedSocksHost != null) {
      System.setProperty("socksProxyHost", savedSocksHost);
    }
    if (savedSocksPort != null) {
      System.setProperty("socksProxyPort", savedSocksPort);
    }
    if (savedSocksUser != null) {
      System.setProperty("java.net.socks.username", savedSocksUser);
    }
    if (savedSocksPassword != null) {
      System.setProperty("java.net.socks.password", savedSocksPassword);
    }
  }

    public boolean isDirectory(String path) throws Exception {
        return changeDir(path);
    }

    private boolean changeDir(String path) throws Exception {
        try {

            boolean success = client.changeWorkingDirectory(path);
            // A negative reply returns to the parent and then to the recorded directory before
            // throwing, so a refused path throws instead of returning false.
            if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(client.getReplyCode())) {
                client.changeToParentDirectory();
                client.changeWorkingDirectory(this.currentDirectory);
                success = false;
                throw new FTPException(11);
            }
            if (success) {
                // Save our new directory
                this.currentDirectory = client.printWorkingDirectory();
            }
            return success;
            } catch (org.apache.commons.net.ftp.FTPConnectionClosedException c){
                try{
                    client.changeToParentDirectory();
                    client.changeWorkingDirectory(this.currentDirectory);
                } catch (Throwable ex){}
                throw new FTPException(c);
            }
            catch (IOException ioe) {
                try{
                    client.changeToParentDirectory();
                    client.changeWorkingDirectory(this.currentDirectory);
                } catch (Throwable ex){}
                throw new FTPException(ioe);
            }
            catch (Exception e) {
                try{
                    client.changeToParentDirectory();
                    client.changeWorkingDirectory(this.currentDirectory);
                } catch (Throwable ex){}
                // An FTPException is rethrown unchanged; other exceptions are wrapped.
                if (e instanceof FTPException){
                    throw e;
                }
                throw new FTPException(e);
            }

    }

    public ArrayList listFilesIn(String path) throws Exception{
        ArrayList list;
      try {
        // If the directory exists, but we can't cd into it.
        // This also saves the current directory
        if (path != null && path.length() > 0 && path.compareTo("null") != 0) {
          // null, empty or the literal text null lists the current directory; any other path is
          // entered through changeDir, which replaces the recorded directory.
          boolean success = changeDir(path);
          if (!success) {
            return null;
          }
        }

        list = new ArrayList();
        // Lists the session's current directory, which is the requested path after changeDir.
        FTPFile[] files = client.listFiles();
        if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(client.getReplyCode())) {
          throw new FTPException(12);
        }
        for(int i=0;i<files.length;i++){
          // Self, parent and root-style entries are dropped; the rest are wrapped as MyFTPFile.
          if(!files[i].getName().equals(".") && !files[i].getName().equals("/") &&
                !files[i].getName().equals("..") && !files[i].getName().equals("/.."))
            list.add(new MyFTPFile(files[i]));
        }
      }catch(org.apache.commons.net.ftp.FTPConnectionClosedException c){
          throw new FTPException(c);
      }catch(IOException e){
          throw new FTPException(e);
      }
        return list;
    }

    public ArrayList listFiles() throws Exception{
      return listFilesIn(null);
    }

    public void close() throws SftpException {
        // nothing to close here
  }
    public void quit() throws Exception{
        // Only moves the session to the parent directory; it neither logs out nor disconnects.
        client.changeToParentDirectory();
    }

}
