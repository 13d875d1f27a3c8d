/*
 * Holds one FTP connection profile: host, port, user, directories, transfer mode, timeouts and key
 * data. The remote path and the private key are each held twice, as plain text and in a
 * DesCipher-encoded form. The plain setters fill in both values. The encoded setters clear the
 * plain value, and the getters then decode it lazily and cache it. getId and setId share the
 * socketTimeout field, so setting either one changes the other.
 */
package com.evdevel.util;

import java.util.ResourceBundle;

import javax.crypto.IllegalBlockSizeException;

public class FtpSettings {

    public static final int SECURITY_NONE = 0;
    public static final String MODE_ACTIVE = "Active";
    public static final int SECURITY_EXPLICIT = 1;
    private static final String MODE_PASSIVE = "Passive";
    public static final String ANONYMOUS_USER = "anonymous";
    public static final String ROOT_PATH = "/";
    public static final int FTP_PORT = 21;
    public static final int FTP_DEFAULT_PORT = FTP_PORT;
    public static final int IMPLICIT_FTPS_PORT = 990;
    public static final int SFTP_PORT = 22;

    public final static int PROTOCOL_FTP_ID = 0;
    public final static int PROTOCOL_SFTP_ID = 1;
    public final static int PROTOCOL_FTPS_ID = 2;
    public final static int PROTOCOL_FTPES_ID = 3;

    public final static String SCHEME_FTP = "FTP";
    public final static String SCHEME_SFTP = "SFTP";
    public final static String SCHEME_FTPS = "FTPS";
    public final static String SCHEME_FTPES = "FTPES";

    public final static int SECURITY_DEFAULT = 0;
    public final static String TLS_PROTOCOLS[] = {"TLS", "SSL"};

    private String name;
    private String host;
    // port of the remote host
    private int port = FTP_PORT;
    private String user;
    private String remotePath;
    private String encodedRemotePath;
    private String remoteDir;
    private int transferMode;
    private int retries;
    private boolean keepAliveEnabled;
    private String keyFile;
    /**
     * Starts at 21, the same default as the remote port.
     */
    private int localPort = FTP_PORT;
    private String passphrase;
    private String privateKey;
    private String encodedPrivateKey;
    private int connectTimeout;

    /**
     * -1 is the starting value and is returned unchanged by getSocketTimeout; it is also what
     * getId reports before an id is set.
     */
    private int socketTimeout = -1;
    private boolean enabled = true;
    private int dataTimeout;
    private int controlTimeout;
    private ResourceBundle messages;

    public FtpSettings(ResourceBundle messages) {
        this.messages = messages;
    }

    /**
     * The port is always reset to 21 here, and retries, key file, keep-alive and passphrase keep
     * their field defaults. remoteDir is assigned directly, so a null value stays null instead of
     * becoming "/" as it would through setRemoteDir.
     */
    public FtpSettings(String name, String host, String user, String remotePath, String remoteDir, int transferMode, int connectTimeout, boolean enabled, int dataTimeout, int controlTimeout, ResourceBundle messages) {
        this.name = name;
        this.host = host;
        setPort(FTP_PORT);
        this.user = user;

        setRemotePath(remotePath);

        this.remoteDir = remoteDir;
        setTransferMode(transferMode);
        this.enabled = enabled;
        this.dataTimeout = dataTimeout;
        this.controlTimeout = controlTimeout;
        this.messages = messages;
        this.connectTimeout = connectTimeout;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDataTimeout(int dataTimeout) {
        this.dataTimeout = dataTimeout;
    }

    public int getDataTimeout() {
        // -1 marks an unset value and yields 30. Any other value, including 0, is returned as
        // stored; for example, 45 returns 45.
        if (dataTimeout != -1)
            return dataTimeout;
        else
            return 30;
    }

    public void setControlTimeout(int controlTimeout) {
        this.controlTimeout = controlTimeout;
    }

    public int getControlTimeout() {
        // -1 yields 15, otherwise the stored value is returned.
        if (controlTimeout != -1)
            return controlTimeout;
        else
            return 15;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setEncodedRemotePath(String remotePath) {
        this.encodedRemotePath = remotePath;
        // Clearing the plain copy makes the next getRemotePath call decode the new encoded value
        // instead of returning a stale path.
        this.remotePath = null;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
        try {
            // If encoding throws, the encoded field holds the plain path, so both fields end up
            // equal.
            this.encodedRemotePath = DesCipher.encrypt(this.remotePath);
        } catch (Exception e) {
            this.encodedRemotePath = this.remotePath;
        }
    }

    public void setRemoteDir(String remoteDir) {
        // A null directory falls back to "/".
        if (remoteDir != null)
            this.remoteDir = remoteDir;
        else
            this.remoteDir = ROOT_PATH;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getRetries() {
        return retries;
    }

    public void setTransferMode(int transferMode) {
        this.transferMode = transferMode;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }


    public String getRemotePath() throws Exception {
        // Decodes only on first use and caches the result. A null encoded value gives "", and an
        // encoded value of one character or none throws IllegalBlockSizeException.
        if (remotePath == null) {
            remotePath = decryptValue(this.encodedRemotePath);
        }

        return remotePath;
    }

    public String getEncodedRemotePath() {
        return encodedRemotePath;
    }

    public String getRemoteDir() {
        return remoteDir;
    }

    public int getTransferModeId() {
        return transferMode;
    }

    public String getTransferModeName() {
        // Only 0 maps to "Active"; every other id, including negative ones, maps to "Passive".
        return (transferMode == 0) ?
               MODE_ACTIVE : MODE_PASSIVE;
    }

    public int getPort() {
        return port;
    }

    public void setKeepAliveEnabled(boolean keepAliveEnabled) {
        this.keepAliveEnabled = keepAliveEnabled;
    }

    public boolean isKeepAliveEnabled() {
        return keepAliveEnabled;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPrivateKey(String newKey) {
        this.privateKey = newKey;
        try {
            // Same encode-or-fall-back-to-plain rule as setRemotePath.
            this.encodedPrivateKey = DesCipher.encrypt(this.privateKey);
        } catch (Exception ex) {
            this.encodedPrivateKey = this.privateKey;
        }
    }

    public String getPrivateKey() throws Exception {
        // Lazy decode with the same rules as getRemotePath: null gives "", and a value of one
        // character or none throws.
        if (privateKey == null) {
            privateKey = decryptValue(this.encodedPrivateKey);
        }

        return privateKey;
    }

    public void setEncodedPrivateKey(String newKey) {
        this.encodedPrivateKey = newKey;
        this.privateKey = null;
    }

    public String getEncodedPrivateKey() {
        return encodedPrivateKey;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    /** The profile's row id in FTPProfiles (-1 while not stored): the socketTimeout value. */
    public int getId() {
        return socketTimeout;
    }

    public void setId(int id) {
        this.socketTimeout = id;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getUrl() {
        return "ftp://" + host + "/" + remoteDir;
    }

    public FtpSettings copy() {
        // Both plain and encoded fields are copied as they stand, so the copy decodes lazily only
        // if the source had not yet done so. The resource bundle is passed through the
        // constructor.
        FtpSettings copy = new FtpSettings(messages);
        copy.name = name;
        copy.encodedRemotePath = getEncodedRemotePath();
        copy.remoteDir = remoteDir;
        copy.socketTimeout = socketTimeout;
        copy.transferMode = transferMode;
        copy.remotePath = remotePath;
        copy.port = port;
        copy.encodedPrivateKey = getEncodedPrivateKey();
        copy.keyFile = keyFile;
        copy.localPort = localPort;
        copy.connectTimeout = connectTimeout;
        copy.privateKey = privateKey;
        copy.passphrase = passphrase;
        copy.host = host;
        copy.keepAliveEnabled = keepAliveEnabled;
        copy.user = user;
        copy.enabled = enabled;
        copy.controlTimeout = controlTimeout;
        copy.dataTimeout = dataTimeout;
        copy.retries = retries;
        return copy;
    }

    private String decryptValue(String value) throws Exception {
        if (value == null) return "";

        String result = null;
        // A non-null value of length 0 or 1 is rejected before DesCipher.decrypt is called.
        if (value.length() <= 1) {
            throw new IllegalBlockSizeException();
        }
        result = DesCipher.decrypt(value);

        return result;
    }
}
